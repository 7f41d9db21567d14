/*
 * Callbacks for the creation and teardown of a media cache store.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheStoreNotify
{
	public void onMediaCacheStoreCreate(MediaCacheStore cacheStore);
	public void onMediaCacheStoreDestory(MediaCacheStore cacheStore);
}
