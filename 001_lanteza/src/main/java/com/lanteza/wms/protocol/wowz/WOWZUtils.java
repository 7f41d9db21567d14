package com.lanteza.wms.protocol.wowz;

/**
 * Reads the WOWZ protocol version that a peer announces in its RTMP handshake block: the block's version
 * field (bytes 4 to 7 of the block) holds 'W','Z',0,version; any other block is plain RTMP (0).
 */
public class WOWZUtils
{
	public static int getWOWZVersion(byte[] data, int offset)
	{
		if (data == null || data.length < offset + 8)
			return 0;
		if (data[offset + 4] != 'W' || data[offset + 5] != 'Z')
			return 0;
		return data[offset + 7] & 0xFF;
	}

	public static int getWOWZClientVersion(byte[] data, int offset)
	{
		return getWOWZVersion(data, offset);
	}

	public static int getWOWZServerVersion(byte[] data, int offset)
	{
		return getWOWZVersion(data, offset);
	}
}
