/*
 * Contract of a positioned reader over one cache item; MediaCacheReaderBase has matching item,
 * position and opaque-object members.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheReader
{
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);
	public IMediaCacheItem getMediaCacheItem();
	public void setOpaqueObject(Object opaqueObject);
	public Object getOpaqueObject();
	public void open();
	public void close();
	public long length();
	public long lastModified();
	public void seek(long pos);
	public long getFilePointer();
	public int read(byte[] buffer, int offset, int length);
}
