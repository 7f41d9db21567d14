/*
 * What IMediaCacheItem.read(ctx, offset, len) returns: a buffer with an offset and a length.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCacheReadResult
{
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
}
