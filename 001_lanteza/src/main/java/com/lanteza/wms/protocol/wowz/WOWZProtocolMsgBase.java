/*
 * Reads and writes a six-byte message header of version, flags and msgId at a given offset in a
 * byte array, returning the offset just past it. parse builds a message only when at least SIZE
 * bytes were received and otherwise returns null. Subclasses extend serialize and deserialize by
 * calling these first, so the header always comes before their body.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgBase
{
	/**
	 * 1 byte version + 3 bytes flags + 2 bytes msgId.
	 */
	public static final int SIZE = 6;
	
	public int version = 0;
	public int flags = 0;
	public int msgId = -1;
	
	public WOWZProtocolMsgBase()
	{
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.startsWith(115 - 14, ""));
		sb.append(version);
		sb.append(Base64.startsWith(19 * 51, ""));
		sb.append(flags);
		sb.append(JSON.endsWith("", 51 - 5));
		sb.append(msgId);
		sb.append("");
		return sb.toString();
	}

	public int serialize(byte[] destBuffer, int datai)
	{
		BufferUtils.intToByteArray(version, destBuffer, datai, 1);
		datai += 1;
		BufferUtils.intToByteArray(flags, destBuffer, datai, 3);
		datai += 3;
		BufferUtils.intToByteArray(msgId, destBuffer, datai, 2);
		datai += 2;
		return datai;
	}

	public int deserialize(byte[] srcBuffer, int datai)
	{
		version = BufferUtils.byteArrayToInt(srcBuffer, datai, 1);
		datai += 1;
		flags = BufferUtils.byteArrayToInt(srcBuffer, datai, 3);
		datai += 3;
		msgId = BufferUtils.byteArrayToInt(srcBuffer, datai, 2);
		datai += 2;
		return datai;
	}
	
	public static WOWZProtocolMsgBase parse(byte[] buff, int datai, int bytesRecevied)
	{
		if (bytesRecevied < SIZE)
			return null;

		WOWZProtocolMsgBase msg = new WOWZProtocolMsgBase();
		msg.deserialize(buff, datai);
		return msg;
	}
}
