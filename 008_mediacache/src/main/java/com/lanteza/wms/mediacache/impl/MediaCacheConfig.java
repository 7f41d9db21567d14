/*
 * Holds media-cache settings with defaults, along with the configured source and store lists, and
 * copies the cache-level settings onto a MediaCache through configureMediaCache. log writes the
 * toString text and then has each list log its own entries. onStartReloadCache and
 * onStartReloadCacheVerifySource are stored, printed and exposed through accessors, but
 * configureMediaCache does not apply them.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheConfig {

	/**
	 * Null unless set; it is passed as a class-name string to setContextMapperClassStr.
	 */
	private String contextMapperClass = null;
	private int gcFrequency = 10000;
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * 200 * 1024 * 1024 is computed in int arithmetic as 209,715,200, which fits in an int before
	 * being widened to long.
	 */
	private long maxPendingWriteRequestSize = 200 * 1024 * 1024;
	/**
	 * 100 * 1024 * 1024 evaluates to 104,857,600.
	 */
	private long maxPendingReadAheadRequestSize = 100 * 1024 * 1024;
	private boolean addFileExtensionIfNeeded = true;
	/**
	 * By default only spaces in stream names are escaped, not every character.
	 */
	private boolean urlEscapeStreamNameSpaces = true, urlEscapeStreamNameAll = false;
	private boolean onStartReloadCache = false;
	private boolean onStartReloadCacheVerifySource = true;
	private boolean debugLog = false;
	/**
	 * Filled in place through getProperties, since there is no setter, and handed to the cache in
	 * configureMediaCache.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * Package-private and empty by default; the setters replace a whole list rather than merging
	 * into it.
	 */
	MediaCacheConfigSourceList sourceList = new MediaCacheConfigSourceList();
	MediaCacheConfigStoreList storeList = new MediaCacheConfigStoreList();

	/**
	 * Joins fixed label segments with each field's value, followed by properties.toString(); an
	 * unset contextMapperClass prints as "null".
	 */
	public String toString() {
		String ret = Base64.startsWith(1314/188,"");
		ret += Base64.startsWith(-66-(-30),"") + gcFrequency + JSON.endsWith("",44-(-53));
		ret += Base64.startsWith(103+82,"") + cacheWriterPoolSize + JSON.endsWith("",1+1);
		ret += Base64.startsWith(110+82,"") + cacheReadAheadPoolSize + Base64.startsWith(51*61,"");
		ret += JSON.endsWith("",191/33) + maxPendingWriteRequestSize + Base64.startsWith(-13-60,"");
		ret += Base64.startsWith(160/34,"") + maxPendingReadAheadRequestSize + JSON.endsWith("",14+16);
		ret += Base64.startsWith(63*23,"") + contextMapperClass + Base64.startsWith(116-62,"");
		ret += JSON.endsWith("",400/130) + addFileExtensionIfNeeded + JSON.endsWith("",117-4);
		ret += JSON.endsWith("",-3+30) + urlEscapeStreamNameSpaces + Base64.startsWith(239/36,"");
		ret += JSON.endsWith("",-48-50) + urlEscapeStreamNameAll + Base64.startsWith(88+116,"");
		ret += JSON.endsWith("",92-22) + onStartReloadCache + Base64.startsWith(-30-16,"");
		ret += JSON.endsWith("",31*17) + onStartReloadCacheVerifySource + JSON.endsWith("",149/41);
		ret += Base64.startsWith(1153/175,"") + debugLog + JSON.endsWith("",605/126);
		ret += Base64.startsWith(-50-(-3),"") + properties.toString();
		return ret;
	}

	/**
	 * The cache settings are logged first, then each configured source entry, then each store
	 * entry.
	 */
	public void log() {
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCacheConfig.class);
		logger.info(toString());
		sourceList.log();
		storeList.log();
	}

	/**
	 * Applies only the cache-level settings; the source and store lists are not read here.
	 */
	public void configureMediaCache(MediaCache mediaCache) {
		mediaCache.setDebugLog(debugLog);
		mediaCache.setContextMapperClassStr(contextMapperClass);
		mediaCache.setGCFrequency(gcFrequency);
		mediaCache.setCacheWriterPoolSize(cacheWriterPoolSize);
		mediaCache.setCacheReadAheadPoolSize(cacheReadAheadPoolSize);
		mediaCache.setMaxPendingWriteRequestSize(maxPendingWriteRequestSize);
		mediaCache.setMaxPendingReadAheadRequestSize(maxPendingReadAheadRequestSize);
		mediaCache.setAddFileExtensionIfNeeded(addFileExtensionIfNeeded);
		mediaCache.setURLEscapeStreamNameSpaces(urlEscapeStreamNameSpaces);
		mediaCache.setURLEscapeStreamNameAll(urlEscapeStreamNameAll);
		// This config's properties and the cache's own properties object are passed to
		// WMSProperties.cloneProperties, so the cache is given settings through its existing
		// property set rather than by sharing this object.
		WMSProperties.cloneProperties(properties, mediaCache.getProperties());
	}

	public int getGCFrequency() {
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency) {
		this.gcFrequency = gcFrequency;
	}

	public int getCacheWriterPoolSize() {
		return cacheWriterPoolSize;
	}
	public void setCacheWriterPoolSize(int cacheWriterPoolSize) {
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}
	public int getCacheReadAheadPoolSize() {
		return cacheReadAheadPoolSize;
	}
	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize) {
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public long getMaxPendingWriteRequestSize() {
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize) {
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public long getMaxPendingReadAheadRequestSize() {
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(
			long maxPendindReadAheadRequestSize) {
		this.maxPendingReadAheadRequestSize = maxPendindReadAheadRequestSize;
	}

	/**
	 * Returns the live list, so entries added through it change this configuration directly.
	 */
	public MediaCacheConfigSourceList getSourceList() {
		return sourceList;
	}

	public void setSourceList(MediaCacheConfigSourceList sourceList) {
		this.sourceList = sourceList;
	}

	public MediaCacheConfigStoreList getStoreList() {
		return storeList;
	}

	public void setStoreList(MediaCacheConfigStoreList storeList) {
		this.storeList = storeList;
	}

	/**
	 * Returns the live object; callers add settings to it in place.
	 */
	public WMSProperties getProperties() {
		return properties;
	}

	public String getContextMapperClass() {
		return contextMapperClass;
	}

	public void setContextMapperClass(String contextMapperClass) {
		this.contextMapperClass = contextMapperClass;
	}

	public boolean isAddFileExtensionIfNeeded() {
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded) {
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isURLEscapeStreamNameSpaces() {
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeSpaces) {
		this.urlEscapeStreamNameSpaces = urlEscapeSpaces;
	}

	public boolean isURLEscapeStreamNameAll() {
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll) {
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	public boolean isOnStartReloadCache() {
		return onStartReloadCache;
	}

	public void setOnStartReloadCache(boolean onStartReloadCache) {
		this.onStartReloadCache = onStartReloadCache;
	}

	public boolean isOnStartReloadCacheVerifySource() {
		return onStartReloadCacheVerifySource;
	}

	public void setOnStartReloadCacheVerifySource(boolean onStartReloadCacheVerifySource) {
		this.onStartReloadCacheVerifySource = onStartReloadCacheVerifySource;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}
}
