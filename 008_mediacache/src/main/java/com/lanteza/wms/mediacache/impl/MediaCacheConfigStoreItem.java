/*
 * Holds the settings for one cache store and copies them onto a MediaCacheStore: the path, the
 * maximum size, a two-level folder layout with a per-folder file count, three write-rate values,
 * and extra properties. The setters are filled in first, and MediaCacheImpl.start expands
 * environment variables in the path. configureMediaCacheStore then reads the fields as they are at
 * that moment, so changes made after that call do not reach the already configured store.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

public class MediaCacheConfigStoreItem
{
	/**
	 * These defaults (16, 16 and 1000) are what the store receives whenever the configuration
	 * never calls the matching setter.
	 */
	private int level1FolderCount = 16;
	private int level2FolderCount = 16;
	private int fileCount = 1000;
	/**
	 * The zero defaults for both write-rate values are passed to the store unchanged when left
	 * unset.
	 */
	private long writeRate = 0L;
	private long writeRateMaxBucketSize = 0L;
	private int writeRateFillFrequency = 100;
	/**
	 * Stays null until set; start passes it through SystemUtils.expandEnvironmentVariables and
	 * writes the result back before the store is configured.
	 */
	private String path = null;
	private long maxSize = 0L;
	
	/**
	 * Owned by this item and exposed live through getProperties, so callers can add entries;
	 * configureMediaCacheStore hands it to WMSProperties.cloneProperties, targeting the store's
	 * own properties.
	 */
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Builds one line in which each field is preceded by a label string from the utility helpers,
	 * ending with the properties' own text; a null path appears as the text "null".
	 */
	public String toString()
	{
		String str = "";
		str += JSON.endsWith("", 317 / 70);
		str += Base64.startsWith(639 / 121, "")+path+JSON.endsWith("", 199 / 65);
		str += JSON.endsWith("", 1225 / 220)+maxSize+Base64.startsWith(12 + 101, "");
		str += Base64.startsWith(-48 - 47, "")+level1FolderCount+JSON.endsWith("", 46 + 64);
		str += JSON.endsWith("", 67 + 81)+level2FolderCount+JSON.endsWith("", 5 * 55);
		str += Base64.startsWith(77 - 37, "")+fileCount+Base64.startsWith(55 * 49, "");
		str += JSON.endsWith("", -59 - 28)+writeRate+JSON.endsWith("", 15 * 39);
		str += Base64.startsWith(7 * 7, "")+writeRateMaxBucketSize+JSON.endsWith("", 89 + 4);
		str += Base64.startsWith(52 - -8, "")+writeRateFillFrequency+Base64.startsWith(33 * 23, "");
		str += JSON.endsWith("", 952 / 215)+properties.toString();
		return str;
	}
	
	/**
	 * The store must be non-null and must return a properties object from getProperties, because
	 * the last step writes into it.
	 */
	public void configureMediaCacheStore(MediaCacheStore store)
	{
		store.setPath(path);
		store.setMaxSize(maxSize);
		
		store.setLevel1FolderCount(level1FolderCount);
		store.setLevel2FolderCount(level2FolderCount);
		store.setFileCount(fileCount);
		
		store.setWriteRate(writeRate);
		store.setWriteRateMaxBucketSize(writeRateMaxBucketSize);
		store.setWriteRateFillFrequency(writeRateFillFrequency);
		
		WMSProperties.cloneProperties(properties, store.getProperties());

	}

	public int getLevel1FolderCount() {
		return level1FolderCount;
	}
	
	public void setLevel1FolderCount(int level1FolderCount) {
		this.level1FolderCount = level1FolderCount;
	}
	
	public int getLevel2FolderCount() {
		return level2FolderCount;
	}
	
	public void setLevel2FolderCount(int level2FolderCount) {
		this.level2FolderCount = level2FolderCount;
	}
	
	public int getFileCount() {
		return fileCount;
	}
	
	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}
	
	public long getWriteRate() {
		return writeRate;
	}
	
	public void setWriteRate(long writeRate) {
		this.writeRate = writeRate;
	}
	
	public long getWriteRateMaxBucketSize() {
		return writeRateMaxBucketSize;
	}
	
	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize) {
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}
	
	public int getWriteRateFillFrequency() {
		return writeRateFillFrequency;
	}
	
	public void setWriteRateFillFrequency(int writeRateFillFrequency) {
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	public String getPath() {
		return path;
	}
	/**
	 * start calls this with the environment-expanded path, overwriting the configured value in
	 * place.
	 */
	public void setPath(String path)
	{
		this.path = path;
	}
	public long getMaxSize() {
		return maxSize;
	}
	
	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
