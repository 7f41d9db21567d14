package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

/**
 * A growable byte buffer that boxes (bootstrap info, fragments) are written into; a box's size is written back into
 * its first 4 bytes once the box is complete.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int position = 0;

	public SanJoseRandomAccessBuffer(int size)
	{
		buffer = new byte[Math.max(size, 16)];
	}

	private void ensureCapacity(int len)
	{
		if (position + len > buffer.length)
		{
			byte[] bigger = new byte[Math.max(buffer.length * 2, position + len)];
			System.arraycopy(buffer, 0, bigger, 0, position);
			buffer = bigger;
		}
	}

	public long getFilePointer()
	{
		return position;
	}

	public void write(int b)
	{
		ensureCapacity(1);
		buffer[position++] = (byte)b;
	}

	public void write(byte[] bytes)
	{
		write(bytes, 0, bytes.length);
	}

	public void write(byte[] bytes, int offset, int len)
	{
		ensureCapacity(len);
		System.arraycopy(bytes, offset, buffer, position, len);
		position += len;
	}

	/**
	 * Writes the size of the box that starts at boxStart (up to the current position) into its first 4 bytes.
	 */
	public void writeAtomSize(long boxStart)
	{
		int start = (int)boxStart;
		int size = position - start;
		buffer[start] = (byte)((size >> 24) & 0xFF);
		buffer[start+1] = (byte)((size >> 16) & 0xFF);
		buffer[start+2] = (byte)((size >> 8) & 0xFF);
		buffer[start+3] = (byte)(size & 0xFF);
	}

	public byte[] toArray()
	{
		byte[] ret = new byte[position];
		System.arraycopy(buffer, 0, ret, 0, position);
		return ret;
	}

	public void close()
	{
	}
}
