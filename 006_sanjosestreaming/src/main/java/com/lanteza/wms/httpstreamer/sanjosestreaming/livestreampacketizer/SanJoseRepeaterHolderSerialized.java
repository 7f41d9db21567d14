package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * A repeater item ready to be sent: its header bytes, optional data bytes, timecode and packet type.
 */
public class SanJoseRepeaterHolderSerialized
{
	byte[] header = null;
	int hoffset = 0;
	int hlen = 0;
	byte[] data = null;
	int doffset = 0;
	int dlen = 0;
	long timecode = 0;
	int type = 0;

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}
}
