package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

/**
 * A span of time, in one time scale, that a rendition has no chunks for. Gaps sort by start, then end time.
 */
public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;

	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public int compareTo(DvrSpanGap that)
	{
		if (this.startTime != that.startTime)
			return this.startTime < that.startTime ? -1 : 1;
		if (this.endTime != that.endTime)
			return this.endTime < that.endTime ? -1 : 1;
		return 0;
	}

	@Override
	public String toString()
	{
		return "{timeScale:" + timeScale + ", startTime:" + startTime + ", endTime:" + endTime + "}";
	}
}
