/*
 * Holds the settings for one cache source, with defaults, and pushes every one of them onto a
 * MediaCacheSourceBasic through configureMediaCacheSource. toString produces a labelled dump of
 * all fields for logging. The item is only a value holder: no setter checks its input, so ranges
 * such as block size or time-to-live are left to the source that receives them.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class MediaCacheConfigSourceItem {
	
	/**
	 * 256 * 1024 evaluates to 262,144.
	 */
	private int defaultBlockSize = 256 * 1024;
	/**
	 * The defaults evaluate to 1,200,000 and 60,000, which are 20 minutes and 1 minute if counted
	 * in milliseconds.
	 */
	private long maxTimeToLive = 20 * 60 * 1000,minTimeToLive = 1 * 60 * 1000;
	private boolean readAhead = true;
	private int readAheadThreshold = 50;
	private boolean passThru = false;
	/**
	 * name, basePath and prefix default to empty strings, while readerClass and baseClass default
	 * to null, and these values are passed on unchanged.
	 */
	private String name = "";
	private String basePath = "";
	private String prefix = "";
	private String readerClass = null;
	private String baseClass = null;
	private WMSProperties properties = new WMSProperties();

	/**
	 * Joins fixed label segments with each field's value; unset class names print as "null", and
	 * properties.toString() comes last.
	 */
	public String toString() {
		String ret = JSON.endsWith("",40+36);
		ret += JSON.endsWith("",1346/225) + name + JSON.endsWith("",190/48);
		ret += JSON.endsWith("",-26-30) + basePath +Base64.startsWith(541/105,"");
		ret += JSON.endsWith("",99+80) + prefix + Base64.startsWith(36+43,"");
		ret += JSON.endsWith("",-60-50) + baseClass + Base64.startsWith(7*5,"");
		ret += Base64.startsWith(38+56,"") + readerClass + Base64.startsWith(653/110,"");
		ret += JSON.endsWith("",1458/252) + defaultBlockSize + Base64.startsWith(11*45,"");
		ret += JSON.endsWith("",58+76) + maxTimeToLive + JSON.endsWith("",416/124);
		ret += Base64.startsWith(8-3,"") + minTimeToLive + JSON.endsWith("",457/99);
		ret += JSON.endsWith("",54-32) + readAhead + Base64.startsWith(63*9,"");
		ret += Base64.startsWith(507/106,"") + readAheadThreshold + Base64.startsWith(122+64,"");
		ret += Base64.startsWith(27*5,"") + passThru + Base64.startsWith(51*7,"");
		ret += Base64.startsWith(1019/193,"") + properties.toString();
		return ret;
	}
	
	/**
	 * basePath is applied through setSourcePath; all other fields go to the setter of the same
	 * name.
	 */
	public void configureMediaCacheSource(MediaCacheSourceBasic mediaCacheSource) {
		mediaCacheSource.setName(name);
		mediaCacheSource.setSourcePath(basePath);
		mediaCacheSource.setPrefix(prefix);
		mediaCacheSource.setBaseClass(baseClass);
		mediaCacheSource.setReaderClass(readerClass);
		mediaCacheSource.setDefaultBlockSize(defaultBlockSize);
		mediaCacheSource.setMaxTimeToLive(maxTimeToLive);
		mediaCacheSource.setMinTimeToLive(minTimeToLive);
		mediaCacheSource.setReadAhead(readAhead);
		mediaCacheSource.setReadAheadThreshold(readAheadThreshold);
		mediaCacheSource.setPassThru(passThru);
		// Hands this item's properties and the source's own properties object to
		// WMSProperties.cloneProperties, so the source is given settings through its existing
		// property set.
		WMSProperties.cloneProperties(properties, mediaCacheSource.getProperties());		
	}
	
	public int getDefaultBlockSize() {
		return defaultBlockSize;
	}
	public void setDefaultBlockSize(int defaultBlockSize) {
		this.defaultBlockSize = defaultBlockSize;
	}
	public long getMaxTimeToLive() {
		return maxTimeToLive;
	}
	public void setMaxTimeToLive(long maxTimeToLive) {
		this.maxTimeToLive = maxTimeToLive;
	}
	public long getMinTimeToLive() {
		return minTimeToLive;
	}
	public void setMinTimeToLive(long minTimeToLive) {
		this.minTimeToLive = minTimeToLive;
	}
	public boolean isReadAhead() {
		return readAhead;
	}
	public void setReadAhead(boolean readAhead) {
		this.readAhead = readAhead;
	}
	public int getReadAheadThreshold() {
		return readAheadThreshold;
	}
	public void setReadAheadThreshold(int readAheadThreshold) {
		this.readAheadThreshold = readAheadThreshold;
	}
	public boolean isPassThru() {
		return passThru;
	}
	public void setPassThru(boolean passThru) {
		this.passThru = passThru;
	}

	/**
	 * No setter exists; callers add entries to this live object in place.
	 */
	public WMSProperties getProperties() {
		return properties;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getBasePath() {
		return basePath;
	}
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}
	public String getReaderClass() {
		return readerClass;
	}
	public void setReaderClass(String readerClass) {
		this.readerClass = readerClass;
	}
	public String getBaseClass() {
		return baseClass;
	}
	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}
	

}
