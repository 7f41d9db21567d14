package com.lanteza.wms.mediacache.model;

/**
 * Work item of the media cache's writer pool: saves a block that was read from the source into the item's store file.
 */
public class MediaCacheWriter implements Runnable
{
	private IMediaCacheItem item = null;
	private MediaCacheBlockPtr blockPtr = null;

	public MediaCacheWriter(IMediaCacheItem item, MediaCacheBlockPtr blockPtr)
	{
		this.item = item;
		this.blockPtr = blockPtr;
	}

	public void run()
	{
		item.saveBlock(blockPtr);
	}
}
