package com.lanteza.wms.mediacache.model;

/**
 * What every cache reader shares: its cache item, its read position and the object its item keeps per reader.
 */
public abstract class MediaCacheReaderBase
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected long pos = 0;
	protected Object opaqueObject = null;

	public MediaCacheReaderBase()
	{
	}

	public IMediaCacheItem getMediaCacheItem()
	{
		return mediaCacheItem;
	}

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public Object getOpaqueObject()
	{
		return opaqueObject;
	}

	public void setOpaqueObject(Object opaqueObject)
	{
		this.opaqueObject = opaqueObject;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	public long getFilePointer()
	{
		return pos;
	}
}
