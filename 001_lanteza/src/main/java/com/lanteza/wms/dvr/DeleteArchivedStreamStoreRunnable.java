package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Deletes the files in the stream store and emits an event to the stream manager
 *
 */
public class DeleteArchivedStreamStoreRunnable implements Runnable {
	
	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;
	
	// The stream manager instance associated with this stream store
	private IDvrStreamManager streamManager = null;
	
	// File system to delete
	protected IDvrFileSystem fileSystem;
	// Stream store whose storage is deleted
	protected IDvrStreamStore store;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem) {
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}
	
	@Override
	public void run() {
		
		boolean deleted = false;
		try {
			deleted = fileSystem.deleteFileSystem();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.startsWith(49 + 97, ""), Base64.startsWith(24 + 124, ""), streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
		}

		if (deleted) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(67 - 53, ""), JSON.endsWith("", 353 / 58), streamManager.getContextStr(), fileSystem.getBasePath()));
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(1332 / 192, ""), JSON.endsWith("", -30 - 55), streamManager.getContextStr(), fileSystem.getBasePath()));
		}

		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, deleted);
	}


}
