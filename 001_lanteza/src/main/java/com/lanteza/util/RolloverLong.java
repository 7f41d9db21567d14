package com.lanteza.util;

/**
 * Extends a counter of a given bit width (such as a 32 bit RTP timestamp or a 33 bit MPEG-TS
 * PTS) that rolls over into a long that keeps counting.
 */
public class RolloverLong
{
	private final int bits;
	private final long mask;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.bits = bits;
		this.mask = bits >= 64 ? -1L : (1L << bits) - 1;
	}

	/**
	 * Sets the low bits; when they jumped by more than half their range, the counter rolled over
	 * (forward or back) and the high bits follow.
	 */
	public void set(long lowBits)
	{
		lowBits &= mask;
		if (!isSet)
		{
			value = lowBits;
			isSet = true;
			return;
		}
		long high = value & ~mask;
		long diff = lowBits - (value & mask);
		long half = mask >>> 1;
		if (diff < -half)
			high += mask + 1;
		else if (diff > half && high != 0)
			high -= mask + 1;
		value = high | lowBits;
	}

	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public void setHighBits(long highBits)
	{
		value = (highBits & ~mask) | (value & mask);
	}

	public long get()
	{
		return value;
	}
}
