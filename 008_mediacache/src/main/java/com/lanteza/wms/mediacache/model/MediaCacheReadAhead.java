package com.lanteza.wms.mediacache.model;

/**
 * Work item of the media cache's read-ahead pool: reads the item's next pending read-ahead (or preload) block.
 */
public class MediaCacheReadAhead implements Runnable
{
	private IMediaCacheItem item = null;

	public MediaCacheReadAhead(IMediaCacheItem item)
	{
		this.item = item;
	}

	public void run()
	{
		item.readAhead();
	}
}
