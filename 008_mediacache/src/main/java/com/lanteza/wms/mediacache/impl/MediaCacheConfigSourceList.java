/*
 * Maps source names to their configuration items in a HashMap. putSource with a name that is
 * already present replaces the earlier item, and log writes one line per entry in HashMap
 * iteration order, which is unspecified.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaCacheConfigSourceList
{
	Map<String,MediaCacheConfigSourceItem> items = new HashMap<String,MediaCacheConfigSourceItem>();
	
	public MediaCacheConfigSourceList() {
	}
	
	/**
	 * Returns the live map, so changes made through it affect this list.
	 */
	public Map<String,MediaCacheConfigSourceItem> getItems() {
		return items;
	}
	
	public void putSource(String name,MediaCacheConfigSourceItem srcItem) {
		items.put(name, srcItem);
	}
	
	public  MediaCacheConfigSourceItem getSource(String name) {
		return items.get(name);
	}
	
	public boolean containsKey(String name) {
		return items.containsKey(name);
	}
	
	public void log() {
		Iterator<String> iter = items.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			MediaCacheConfigSourceItem item = items.get(key);
			// Each line wraps the key and item.toString() in braces, joined by a fixed segment.
			WMSLoggerFactory.getLogger(MediaCacheConfigSourceList.class).info("{"+key+JSON.endsWith("50",17*31)+item.toString()+"}");
		}
	}
}
