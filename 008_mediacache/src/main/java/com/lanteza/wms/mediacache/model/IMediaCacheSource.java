/*
 * Contract of a configured origin of media for the cache: its name, source path, reader class,
 * default block size, time-to-live bounds, read-ahead and pass-through switches, and the methods
 * that make its cache items.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaCacheSource
{
	/**
	 * MediaCacheSources.getSource asks each source in the order it was added and takes the first
	 * one that returns true.
	 */
	public boolean canHandle(String sourcePath);
	public MediaCachePerformanceCounter getPerformanceCount();
	public String getName();
	public void setName(String name);
	public String getDescription();
	public void setDescription(String description);
	public String getBaseClass();
	public void setBaseClass(String baseClass);
	public String getSourcePath();
	public void setSourcePath(String sourcePath);
	public int getDefaultBlockSize();
	public void setDefaultBlockSize(int defaultBlockSize);
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	public String getReaderClass();
	public void setReaderClass(String readerClass);
	public MediaCache getMediaCache();
	public void setMediaCache(MediaCache mediaCache);
	public long getMinTimeToLive();
	public void setMinTimeToLive(long minTimeToLive);
	public long getMaxTimeToLive();
	public void setMaxTimeToLive(long maxTimeToLive);
	/**
	 * loadCacheItem takes an existing store item, and its longer form also takes a file size and
	 * last-modified time; newCacheItem takes only a media name.
	 */
	public IMediaCacheItem loadCacheItem(String name, IMediaCacheStoreItem storeItem);
	public IMediaCacheItem loadCacheItem(String name, IMediaCacheStoreItem storeItem, long fileSize, long fileLastModified);
	public IMediaCacheItem newCacheItem(String mediaName);
	public boolean isReadAhead();
	public void setReadAhead(boolean readAhead);
	public int getReadAheadThreshold();
	public void setReadAheadThreshold(int readAheadWindow);
	public boolean isPassThru();
	public void setPassThru(boolean passThru);
}
