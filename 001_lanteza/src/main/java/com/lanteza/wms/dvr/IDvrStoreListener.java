/*
 * Follows a store through creation, init and destruction, the loading of its storage by a manager,
 * and the deletion of its storage from a file system.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore dvrStore);
	public void dvrStreamStoreInit(IDvrStreamStore dvrStore);
	public void dvrStreamStoreDestroy(IDvrStreamStore dvrStore);
	public void dvrStreamStorageLoaded(IDvrStreamManager dvrManager, IDvrStreamStore dvrStore);
	public void dvrStreamStorageDeleted(IDvrStreamStore dvrStore, IDvrFileSystem fileSystem, boolean fullDelete);
}
