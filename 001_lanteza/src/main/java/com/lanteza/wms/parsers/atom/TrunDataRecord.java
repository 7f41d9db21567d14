/*
 * Holds one entry of a trun record list (duration, size, flags and ctts), all set by the
 * constructor and printed as one braced group.
 */
package com.lanteza.wms.parsers.atom;

public class TrunDataRecord
{
	public long duration = 0;
	public int size = 0;
	public int flags = 0;
	public long ctts = 0;

	public TrunDataRecord(long duration, int size, int flags, long ctts)
	{
		this.duration = duration;
		this.size = size;
		this.flags = flags;
		this.ctts = ctts;
	}

	public String toString()
	{
		return "{duration:" + duration + " size:" + size + " flags:" + flags + " ctts:" + ctts + "}";
	}
}
