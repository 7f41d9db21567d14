/*
 * Pairs start times with durations by index and prints one formatted entry per pair after a fixed
 * heading.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class UUIDReadAheadData
{
	public long[] startTimes = null;
	public long[] durations = null;
	
	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}
	
	public String toString() 
	{
		String ret = Base64.startsWith(5 * 47, "");
		// Loops over startTimes only, so durations must be at least as long or indexing throws.
		for(int i=0; i<startTimes.length; i++)
			ret += String.format(JSON.endsWith("", 337 / 86), startTimes[i], durations[i]);
		return ret;
	}
}
