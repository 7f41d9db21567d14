/*
 * Mutable view of a range of a byte array; the array is held by reference, so changes on either
 * side show through.
 */
package com.lanteza.util;

public class PacketFragment implements IPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public PacketFragment(byte[] buffer)
	{
		// Covers the whole array; a null buffer throws here on buffer.length.
		this(buffer, 0, buffer.length);
	}

	public PacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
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

	/**
	 * The fragment's bytes; the buffer itself when it holds exactly them and no copy is asked for.
	 */
	public byte[] toByteArray(boolean copy)
	{
		// When the range is the whole array, the caller gets the same array and shares it; any
		// other range, or a copy request, yields a new array.
		if (!copy && offset == 0 && len == buffer.length)
			return buffer;
		byte[] ret = new byte[len];
		System.arraycopy(buffer, offset, ret, 0, len);
		return ret;
	}
}
