/*
 * Describes one TS payload as a view into a byte array (block, offset, len), together with its
 * type, codec, timecode, timecode90, data length and key flag. The array is stored by reference.
 * The setters for block, offset and len re-point the view without touching the bytes, so whoever
 * owns the array decides how long the view stays valid.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class CupertinoTSHolder
{
	private int type = 0;
	private int codec = 0;
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	private long timecode90 = 0;
	/**
	 * Kept apart from len. When deserialized, len is the rest of the input range, while dataLen is
	 * the value read from the header.
	 */
	private int dataLen = 0;
	private boolean key = false;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
}
