package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

// a splice time (SCTE 35 splice_time(): optional 33 bit PTS), or the UTC splice time of a schedule command
public class SpliceTime
{
	public boolean timeSpecified = false;
	public long ptsTime = -1;
	public long utcSpliceTime = -1;

	public SpliceTime(ByteBuffer buffer)
	{
		int b = buffer.get() & 0xff;
		timeSpecified = (b & 0x80) == 0x80;
		if (timeSpecified)
			ptsTime = ((long)(b & 0x01) << 32) | (buffer.getInt() & 0xffffffffL);
	}

	public SpliceTime(long utcSpliceTime)
	{
		this.timeSpecified = true;
		this.utcSpliceTime = utcSpliceTime & 0xffffffffL;
	}

	@Override
	public String toString()
	{
		return "SpliceTime[timeSpecified:" + timeSpecified + " ptsTime:" + ptsTime + " utcSpliceTime:" + utcSpliceTime + "]";
	}
}
