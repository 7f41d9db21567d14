package com.lanteza.wms.dvr;

/**
 * The result of storing a chunk set: its chunk index (-1 when nothing was stored) and the DVR, packet
 * and UTC start times of its audio, video and data chunks.
 */
public class DvrChunkStorageInfo
{
	public long index = -1;

	public long aDvrStartTime = -1;
	public long aPacketTime = -1;
	public long aUtcTime = -1;

	public long vDvrStartTime = -1;
	public long vPacketTime = -1;
	public long vUtcTime = -1;

	public long dDvrStartTime = -1;
	public long dPacketTime = -1;
	public long dUtcTime = -1;

	public DvrChunkStorageInfo()
	{
	}

	public DvrChunkStorageInfo(long index)
	{
		this.index = index;
	}

	@Override
	public String toString()
	{
		return "{index:" + index + ", a:" + aDvrStartTime + "/" + aPacketTime + "/" + aUtcTime + ", v:" + vDvrStartTime + "/" + vPacketTime + "/" + vUtcTime + ", d:" + dDvrStartTime + "/" + dPacketTime + "/" + dUtcTime + "}";
	}
}
