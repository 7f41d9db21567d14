/*
 * Carries the issuing reader into IMediaCacheItem.read; the reader is fixed at construction.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCacheReadContext
{
	private IMediaCacheReader reader = null;

	public MediaCacheReadContext(IMediaCacheReader reader)
	{
		this.reader = reader;
	}

	public IMediaCacheReader getReader()
	{
		return reader;
	}
}
