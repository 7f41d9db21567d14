/*
 * Contract of one cached media file whose bytes are addressed in blocks of blockSize() and kept
 * through a store item. Blocks fetched from the source wait as pending writes until a
 * MediaCacheWriter task calls saveBlock, while MediaCacheReadAhead tasks call readAhead to fetch
 * queued blocks. lock and unlock return an int count that getLockCount also reports.
 */
package com.lanteza.wms.mediacache.model;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.Properties;

public interface IMediaCacheItem
{
	public String getMediaName();
	public WMSReadWriteLock getSyncLock();
	public IMediaCacheSource getMediaCacheSource();
	public void setMediaCacheSource(IMediaCacheSource source);
	public void incPendingWriteCount();
	public void decPendingWriteCount();
	public long getPendingWriteCount();
	/**
	 * Pending writes are keyed by block id: removePendingWrites, isPendingWrites and
	 * getPendingWrites all take the blockId of a MediaCacheBlockPtr.
	 */
	public void addPendingWrites(MediaCacheBlockPtr ptr);
	public MediaCacheBlockPtr removePendingWrites(long blockId);
	public boolean isPendingWrites(long blockId);
	public MediaCacheBlockPtr getPendingWrites(long blockId);
	public int lock();
	public int unlock();
	public int getLockCount();
	public MediaCacheItemInfo getInfo();
	public IMediaCacheStoreItem getStoreItem();
	public IMediaCacheStoreItem getStoreItem(boolean create);
	public boolean init(String mediaName, IMediaCacheStoreItem storeItem);
	public boolean validate();
	public boolean validate(Properties propsIn);
	public long blockSize();
	public boolean isBlockInCache(long blockId);
	/**
	 * Maps a byte range to a MediaCacheBlockPtr; a block's byte offset is blockId * blockSize, so
	 * with 65536-byte blocks block 3 starts at 196608.
	 */
	public MediaCacheBlockPtr getBlockPtr(long offset, long len);
	public void startReadAhead();
	public boolean isPendingReadAhead(long blockId);
	public void addReadAhead(long blockId);
	public void preload();
	public long posToBlock(long pos);
	public boolean isReadAheadTrigger(long pos, int triggerPercent);
	public void tiggerReadAhead(long pos);
	/**
	 * Called by MediaCacheReadAhead.run on the read-ahead pool.
	 */
	public void readAhead();
	/**
	 * Called by MediaCacheWriter.run with a block that was read from the source.
	 */
	public void saveBlock(MediaCacheBlockPtr blockPtr);
	public File getMediaFile();
	public void close();
	public long getMinTimeToLive();
	public void setMinTimeToLive(long minTimeToLive);
	public long getMaxTimeToLive();
	public void setMaxTimeToLive(long maxTimeToLive);
	public long getBlockSize();
	public long getBlockCount();
	public String getLocalPath();
	public void setLocalPath(String localPath);
	public boolean isLocal();
	public void setLocal(boolean isLocal);
	public long length();
	public void setLength(long length);
	public long lastModified();
	public void setLastModified(long lastModified);
	public boolean exists();
	/**
	 * Two read forms: this one returns a MediaCacheReadResult, the next copies into the caller's
	 * buffer at bufferOffset and returns a long count.
	 */
	public MediaCacheReadResult read(MediaCacheReadContext ctx, long offset, long len);
	public long read(MediaCacheReadContext ctx, long offset, byte[] buffer, long bufferOffset, long length);
}
