/*
 * Callbacks for the creation and teardown of a media cache source.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheSourceNotify
{
	public void onMediaCacheSourceCreate(IMediaCacheSource cacheSource);
	public void onMediaCacheSourceDestory(IMediaCacheSource cacheSource);
}
