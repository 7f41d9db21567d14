package com.lanteza.util;

/**
 * Writes values bit by bit into a byte array, most significant bit first.
 */
public class BitWriter
{
	private byte[] buffer = null;
	private int offset = 0;
	private int bitPos = 0;

	public BitWriter(byte[] buffer)
	{
		this(buffer, 0);
	}

	public BitWriter(byte[] buffer, int offset)
	{
		this.buffer = buffer;
		this.offset = offset;
	}

	// writes the low 'bits' bits of value
	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int index = offset + (bitPos >> 3);
			int mask = 0x80 >> (bitPos & 7);
			if (((value >> i) & 1) != 0)
				buffer[index] |= mask;
			else
				buffer[index] &= ~mask;
			bitPos++;
		}
	}

	public int count()
	{
		return bitPos;
	}
}
