/*
 * Callback given each store item during a walk of a cache store.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheStoreTraverseItem
{
	public void onItem(IMediaCacheStoreItem storeItem);
}
