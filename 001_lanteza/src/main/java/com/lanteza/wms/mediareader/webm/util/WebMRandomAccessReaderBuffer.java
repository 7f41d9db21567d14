/*
 * Reads EBML ids, sizes and values from a window of a byte array. Every pointer it takes or
 * returns is relative to start, single-byte reads at the end return -1, and readBytes returns only
 * the bytes that are left.
 */
package com.lanteza.wms.mediareader.webm.util;

// reads EBML data from the bytes of a buffer between start and end
public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer = null;
	private int start = 0;
	private int end = 0;
	private int position = 0;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int start, int end)
	{
		this.buffer = buffer;
		this.start = start;
		// end is clamped to the array length; for example, a window of 0 to 100 over a 64-byte
		// array ends at 64.
		this.end = Math.min(end, buffer.length);
		this.position = start;
	}

	public long getFilePointer()
	{
		return position - start;
	}

	public void seek(long pos)
	{
		// pos is relative to start, as getFilePointer returns it.
		position = start + (int)pos;
	}

	public long length()
	{
		return end - start;
	}

	public int read()
	{
		return position < end ? (buffer[position++] & 0xff) : -1;
	}

	public byte[] readBytes(int len)
	{
		// Copies at most the bytes left before end; a negative length, or a pointer at or past
		// end, yields an empty array.
		byte[] data = new byte[Math.max(0, Math.min(len, end - position))];
		System.arraycopy(buffer, position, data, 0, data.length);
		position += data.length;
		return data;
	}

	// EBML element id, its length marker kept; -1 at the end
	public long readId()
	{
		int first = read();
		// A zero first byte has no length marker and is treated like the end of data.
		if (first <= 0)
			return -1;
		// The int's leading zeros minus 23 give the byte count: 0xAE gives 1, and 0x16 gives 4.
		int len = Integer.numberOfLeadingZeros(first) - 23;
		long id = first;
		for (int i = 1; i < len; i++)
			id = (id << 8) | read();
		return id;
	}

	// EBML variable length integer; -1 for an unknown size (all value bits set)
	public long readSize()
	{
		int first = read();
		if (first <= 0)
			return -1;
		int len = Integer.numberOfLeadingZeros(first) - 23;
		// Masks off the marker bit. For example, 0x82 gives len 1 and value 2, and 0x40 0x7F gives
		// len 2 and value 127.
		long value = first & (0xff >> len);
		// Unknown size needs every value bit set: 0xFF alone, or 0x7F followed by 0xFF.
		boolean allOnes = value == (0xff >> len);
		for (int i = 1; i < len; i++)
		{
			int b = read();
			allOnes &= b == 0xff;
			value = (value << 8) | b;
		}
		return allOnes ? -1 : value;
	}

	public long readUnsigned(int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | read();
		return value;
	}

	public double readFloat(int len)
	{
		long bits = readUnsigned(len);
		return len == 4 ? Float.intBitsToFloat((int)bits) : Double.longBitsToDouble(bits);
	}
}
