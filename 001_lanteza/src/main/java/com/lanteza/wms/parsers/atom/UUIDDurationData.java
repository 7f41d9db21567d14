/*
 * Holds a start time and a duration as two longs, both set by the constructor and printed together
 * by toString.
 */
package com.lanteza.wms.parsers.atom;

public class UUIDDurationData
{
	public long startTime = 0;
	public long duration = 0;

	public UUIDDurationData(long startTime, long duration)
	{
		this.startTime = startTime;
		this.duration = duration;
	}

	public String toString()
	{
		return "duration start:" + startTime + " duration:" + duration;
	}
}
