package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

/**
 * HDS helpers: the FLV tag (11 byte header, body, 4 byte previous tag size) that a packet is stored as inside an F4F
 * fragment's mdat box, and the size of a null terminated string in a bootstrap info box.
 */
public class SanJoseUtilities
{
	public static int getABSTStringLength(String str)
	{
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getData() == null)
			return null;

		int dataSize = packet.getSize();
		long timecode = holder.getTimecode();
		byte[] block = new byte[11 + dataSize + 4];
		int pos = 0;
		block[pos++] = (byte)holder.getType();
		block[pos++] = (byte)((dataSize >> 16) & 0xFF);
		block[pos++] = (byte)((dataSize >> 8) & 0xFF);
		block[pos++] = (byte)(dataSize & 0xFF);
		block[pos++] = (byte)((timecode >> 16) & 0xFF);
		block[pos++] = (byte)((timecode >> 8) & 0xFF);
		block[pos++] = (byte)(timecode & 0xFF);
		block[pos++] = (byte)((timecode >> 24) & 0xFF);
		pos += 3;
		System.arraycopy(packet.getData(), 0, block, pos, dataSize);
		pos += dataSize;
		int tagSize = 11 + dataSize;
		block[pos++] = (byte)((tagSize >> 24) & 0xFF);
		block[pos++] = (byte)((tagSize >> 16) & 0xFF);
		block[pos++] = (byte)((tagSize >> 8) & 0xFF);
		block[pos] = (byte)(tagSize & 0xFF);
		return block;
	}
}
