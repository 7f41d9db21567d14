/*
 * Plain holder of a cache item's state, the type that IMediaCacheItem.getInfo returns; each field
 * changes only through its setter, and no setter checks its value.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCacheItemInfo
{
	/**
	 * active and inStore both start false, and length and the counts start at zero.
	 */
	private boolean active = false;
	private boolean inStore = false;
	private long length = 0;
	/**
	 * Starts at -1 until setLastRelease is called, unlike the other numeric fields, which start at
	 * 0.
	 */
	private long lastRelease = -1;
	private int readerSize = 0;
	/**
	 * A long, like IMediaCacheItem.getPendingWriteCount, while the read-ahead count below is an
	 * int.
	 */
	private long pendingWriteCount = 0;
	private int pendingReadAheadCount = 0;
	/**
	 * Time-to-live bounds mirror the min and max getters and setters of IMediaCacheItem and
	 * IMediaCacheSource; both start at 0.
	 */
	private long minTimeToLive = 0;
	private long maxTimeToLive = 0;

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isInStore()
	{
		return inStore;
	}

	public void setInStore(boolean inStore)
	{
		this.inStore = inStore;
	}

	public long getLength()
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long getLastRelease()
	{
		return lastRelease;
	}

	public void setLastRelease(long lastRelease)
	{
		this.lastRelease = lastRelease;
	}

	public int getReaderSize()
	{
		return readerSize;
	}

	public void setReaderSize(int readerSize)
	{
		this.readerSize = readerSize;
	}

	public long getPendingWriteCount()
	{
		return pendingWriteCount;
	}

	public void setPendingWriteCount(long pendingWriteCount)
	{
		this.pendingWriteCount = pendingWriteCount;
	}

	public int getPendingReadAheadCount()
	{
		return pendingReadAheadCount;
	}

	public void setPendingReadAheadCount(int pendingReadAheadCount)
	{
		this.pendingReadAheadCount = pendingReadAheadCount;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}
}
