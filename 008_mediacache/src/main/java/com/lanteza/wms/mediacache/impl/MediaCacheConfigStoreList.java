/*
 * Collects store config items in the order they are added and writes them to the log.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaCacheConfigStoreList
{
	List<MediaCacheConfigStoreItem> items = new ArrayList<MediaCacheConfigStoreItem>();

	/**
	 * Returns the live list itself, so a caller's changes show up here.
	 */
	public List<MediaCacheConfigStoreItem> getItems()
	{
		return items;
	}

	public void addItem(MediaCacheConfigStoreItem item)
	{
		items.add(item);
	}

	/**
	 * Writes one info line per item, its toString wrapped in braces; an empty list writes nothing.
	 */
	public void log()
	{
		for(MediaCacheConfigStoreItem item : items)
			WMSLoggerFactory.getLogger(MediaCacheConfigStoreList.class).info("{" + item.toString() + "}");
	}
}
