/*
 * Keeps a bit cursor over buffer[offset, offset+length): peekInt builds a value up to eight bits
 * at a time without moving it, while getInt, the signed and the Exp-Golomb readers build on it and
 * advance.
 */
package com.lanteza.util;

/**
 * Reads a byte array bit by bit, most significant bit first. Bits past the end read as 0 and make remaining()
 * negative.
 */
public class BitReader implements IBitReader
{
	protected byte[] buffer = null;
	protected int offset = 0;
	protected int length = 0;
	protected int bitPos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitReader(byte[] buffer, int length)
	{
		this(buffer, 0, length);
	}

	public BitReader(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
	}

	public int getInt(int bits)
	{
		int value = peekInt(bits);
		bitPos += bits;
		return value;
	}

	/**
	 * Example: byte 0xB4 (10110100) at bitPos 0, peekInt(3) gives 101 = 5; from bitPos 6,
	 * peekInt(4) takes this byte's last 2 bits and the next byte's first 2.
	 */
	public int peekInt(int bits)
	{
		int value = 0;
		int pos = bitPos;
		int left = bits;
		while (left > 0)
		{
			int byteIndex = pos >> 3;
			int bitInByte = pos & 7;
			int take = Math.min(left, 8 - bitInByte);
			int b = byteIndex < length ? buffer[offset + byteIndex] & 0xFF : 0;
			int part = (b >> (8 - bitInByte - take)) & ((1 << take) - 1);
			value = (value << take) | part;
			pos += take;
			left -= take;
		}
		return value;
	}

	public int getBit()
	{
		return getInt(1);
	}

	// an n bit two's complement value
	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Example: 4 bits 1110 read as 14, and 14 - 16 gives -2.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= 1 << bits;
		return value;
	}

	// an unsigned Exp-Golomb code (ue(v))
	public int readExpGolomb()
	{
		// Example: bits 00101 give 2 zeros, the loop consumes the 1, then 01 is read: 2^2 - 1 + 1
		// = 4; a lone 1 gives 0. The loop also stops at 32 zeros or past the end.
		int zeros = 0;
		while (getBit() == 0 && zeros < 32 && remaining() >= 0)
			zeros++;
		if (zeros == 0)
			return 0;
		return (int)((1L << zeros) - 1 + (getInt(zeros) & 0xFFFFFFFFL));
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	public int remaining()
	{
		return (length << 3) - bitPos;
	}

	public int count()
	{
		return bitPos;
	}
}
