/*
 * Extends the six-byte header with four four-byte interval values, giving a fixed 22-byte message
 * whose defaults are 250 and 2500 for both send and receive. Body fields are written and read in
 * the same order after the base header, and parse returns null below 22 received bytes.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

/**
 * Protocol start message (msgId 1) carrying the send and receive intervals.
 */
public class WOWZProtocolMsgStart extends WOWZProtocolMsgBase
{
	/**
	 * 16 = four ints of 4 bytes each.
	 */
	public static final int SIZE = WOWZProtocolMsgBase.SIZE + 16;
	
	public int sendMsgInterval = 250;
	public int sendTimeInterval = 2500;
	public int recvMsgInterval = 250;
	public int recvTimeInterval = 2500;
	
	public WOWZProtocolMsgStart()
	{
		// Set only for newly built messages; deserialize overwrites it with the msgId found in the
		// buffer.
		msgId = 1;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(JSON.endsWith("", -35 - 39));
		sb.append(sendMsgInterval);
		sb.append(JSON.endsWith("", -28 + 61));
		sb.append(sendTimeInterval);
		sb.append(JSON.endsWith("", 67 + 18));
		sb.append(recvMsgInterval);
		sb.append(Base64.startsWith(-49 - 57, ""));
		sb.append(recvTimeInterval);
		sb.append("");
		return sb.toString();
	}

	/**
	 * For example, starting at offset 10 this writes bytes 10 to 31 and returns 32.
	 */
	public int serialize(byte[] destBuffer, int datai)
	{
		datai = super.serialize(destBuffer, datai);
		BufferUtils.intToByteArray(sendMsgInterval, destBuffer, datai, 4);
		datai += 4;
		BufferUtils.intToByteArray(sendTimeInterval, destBuffer, datai, 4);
		datai += 4;
		BufferUtils.intToByteArray(recvMsgInterval, destBuffer, datai, 4);
		datai += 4;
		BufferUtils.intToByteArray(recvTimeInterval, destBuffer, datai, 4);
		datai += 4;
		return datai;
	}

	public int deserialize(byte[] srcBuffer, int datai)
	{
		datai = super.deserialize(srcBuffer, datai);
		sendMsgInterval = BufferUtils.byteArrayToInt(srcBuffer, datai, 4);
		datai += 4;
		sendTimeInterval = BufferUtils.byteArrayToInt(srcBuffer, datai, 4);
		datai += 4;
		recvMsgInterval = BufferUtils.byteArrayToInt(srcBuffer, datai, 4);
		datai += 4;
		recvTimeInterval = BufferUtils.byteArrayToInt(srcBuffer, datai, 4);
		datai += 4;
		return datai;
	}
	
	public static WOWZProtocolMsgStart parse(byte[] buff, int datai, int bytesRecevied)
	{
		// Only bytesRecevied is compared with SIZE; datai does not enter the check.
		if (bytesRecevied < SIZE)
			return null;

		WOWZProtocolMsgStart msg = new WOWZProtocolMsgStart();
		msg.deserialize(buff, datai);
		return msg;
	}
}
