/*
 * Keeps the write position separate from the written length, so a caller can move back, overwrite
 * bytes and return; the array grows on demand.
 */
package com.lanteza.wms.mediawriter.webm;

import java.util.Arrays;

// growing byte buffer that EBML elements are written to
public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public WebMWriterOutputStream(int size)
	{
		// At least 16 bytes, so a zero or negative size still gives a usable array.
		buffer = new byte[Math.max(size, 16)];
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		ensure(position);
		this.position = position;
		// length is a high-water mark that moving back does not shrink, so getBuffer(true) keeps
		// bytes written past the current position.
		length = Math.max(length, position);
	}

	public void write(int value)
	{
		ensure(position + 1);
		buffer[position++] = (byte)value;
		length = Math.max(length, position);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	// trim: a copy of the written bytes, else the backing buffer
	public byte[] getBuffer(boolean trim)
	{
		return trim ? Arrays.copyOf(buffer, length) : buffer;
	}

	private void ensure(int size)
	{
		if (size > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(size, buffer.length * 2));
	}
}
