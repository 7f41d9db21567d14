package com.lanteza.wms.mediacache.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Byte counts of the reads through a media cache or one of its sources: bytes read from the source and from the
 * cache, and how each read was served (store hit, pending write hit, or a miss).
 */
public class MediaCachePerformanceCounter
{
	private AtomicLong readSource = new AtomicLong();
	private AtomicLong readCache = new AtomicLong();
	private AtomicLong hitStore = new AtomicLong();
	private AtomicLong hitPendingWrites = new AtomicLong();
	private AtomicLong missNotInCache = new AtomicLong();
	private AtomicLong missWriteFull = new AtomicLong();
	private AtomicLong missStoreFull = new AtomicLong();

	public void incReadSource(long len)
	{
		readSource.addAndGet(len);
	}

	public void incReadCache(long len)
	{
		readCache.addAndGet(len);
	}

	public void incHitStore(long len)
	{
		hitStore.addAndGet(len);
	}

	public void incHitPendingWrites(long len)
	{
		hitPendingWrites.addAndGet(len);
	}

	public void incMissNotInCache(long len)
	{
		missNotInCache.addAndGet(len);
	}

	public void incMissWriteFull(long len)
	{
		missWriteFull.addAndGet(len);
	}

	public void incMissStoreFull(long len)
	{
		missStoreFull.addAndGet(len);
	}

	public long getReadSource()
	{
		return readSource.get();
	}

	public long getReadCache()
	{
		return readCache.get();
	}

	public long getHitStore()
	{
		return hitStore.get();
	}

	public long getHitPendingWrites()
	{
		return hitPendingWrites.get();
	}

	public long getMissNotInCache()
	{
		return missNotInCache.get();
	}

	public long getMissWriteFull()
	{
		return missWriteFull.get();
	}

	public long getMissStoreFull()
	{
		return missStoreFull.get();
	}
}
