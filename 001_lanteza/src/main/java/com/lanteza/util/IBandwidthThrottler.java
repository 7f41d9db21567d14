package com.lanteza.util;

public interface IBandwidthThrottler
{
	/**
	 * Returns how many of the requested bytes may be sent (or written) now, and takes them from the allowance.
	 */
	public long getByteAllocation(long requested);
}
