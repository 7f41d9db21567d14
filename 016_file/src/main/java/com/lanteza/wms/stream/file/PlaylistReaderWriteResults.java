package com.lanteza.wms.stream.file;

// what a media reader's write sent: packets by type, the first and last timecode, the bytes and whether it hit the end
public class PlaylistReaderWriteResults
{
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;
	private boolean hitEnd = false;
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}


	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public void setLastTC(long lastTC)
	{
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}
}
