/*
 * Callback given each File during a walk of a cache store.
 */
package com.lanteza.wms.mediacache.model;

import java.io.File;

public interface IMediaCacheStoreTraverseFile
{
	public void onFile(File file);
}
