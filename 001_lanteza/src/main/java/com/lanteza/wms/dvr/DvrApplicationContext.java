/*
 * Mutable holder for one application instance's DVR settings: store name, storage directory,
 * archive strategy, window duration and repeater chunk origin URL. Each setting has a getter and
 * setter, and toString formats all five of them. Until a setter runs, the store name is empty, the
 * window duration is 0 and the origin URL is null. The storage directory and archive strategy
 * start from fixed constant strings.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext {

	/**
	 * Set only by the constructor.
	 */
	private IApplicationInstance applicationInstance = null;
	
	private String storeName = "";
	// Where the file system is located
	private String storageDir = JSON.endsWith("", 27 - -47);
	private String archiveStrategy = JSON.endsWith("", 115 / 32);
	/**
	 * Stays 0 until setWindowDuration is called. Any int is accepted, because the setter does no
	 * range check.
	 */
	private int windowDuration = 0;

	/**
	 * Null until setRepeaterChunkOriginUrl is called.
	 */
	private String repeaterChunkOriginUrl;
	
	public DvrApplicationContext(IApplicationInstance appInst) {
		this.applicationInstance = appInst;
	}

	public String getStorageDir() {
		return this.storageDir;
	}
	
	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}
	
	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getArchiveStrategy() {
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}
	
	public int getWindowDuration() {
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl() {
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl) {
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}
	
	@Override
	public String toString() {
		
		// The fields are passed in this order: store name, storage directory, archive strategy,
		// window duration, origin URL.
		return String.format(Base64.startsWith(47 * 47, ""),
				this.storeName,
				this.storageDir, 
				this.archiveStrategy,
				this.windowDuration,
				this.repeaterChunkOriginUrl);

	}

}
