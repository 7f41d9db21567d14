package com.lanteza.wms.dvr;

/**
 * Maps the packet time of a recorded stream onto the DVR time line: a packet time maps to
 * dvrTime + (packetTime - mapped packet time). After a reset the next packet that is mapped
 * starts at the given DVR time.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = -1;

	public DvrTimeMapper(long baseDvrTime)
	{
		this.dvrTime = baseDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	public synchronized long getDvrTime(long packetTime)
	{
		if (this.packetTime < 0)
			this.packetTime = packetTime;
		return dvrTime + (packetTime - this.packetTime);
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	@Override
	public synchronized String toString()
	{
		return "{dvrTime:" + dvrTime + ", packetTime:" + packetTime + "}";
	}
}
