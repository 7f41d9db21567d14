/*
 * Holds a cache source's settings (block size, item time-to-live bounds, read-ahead, pass-through,
 * names, paths and properties) and builds cache items from them. loadCacheItem instantiates the
 * class named by baseClass through reflection, links the new item to this source, applies optional
 * size and time hints, runs its init and then copies the time-to-live bounds onto it. Subclasses
 * decide through canHandle which source paths they serve.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class MediaCacheSourceBase implements IMediaCacheSource
{
	/**
	 * The default block size is 256 * 1024 = 262144 bytes, returned by getDefaultBlockSize.
	 */
	private int blockSize = 256*1024;
	/**
	 * Time-to-live bounds are in milliseconds: the max is 20 * 60 * 1000 = 1200000 (20 minutes)
	 * and the min is 60000 (one minute).
	 */
	private long maxTimeToLive = 20*60*1000;
	private long minTimeToLive = 1*60*1000;
	/**
	 * Read-ahead is on by default; the cached reader checks it and passes readAheadThreshold to
	 * the item's trigger test.
	 */
	private boolean readAhead = true;
	private int readAheadThreshold = 50;
	private boolean passThru = false;
    private String name = null;
    private String description = null;
    private String baseClass = null;
    private String readerClass = null;
    private String sourcePath = null;
    private WMSProperties properties = new WMSProperties();
    private com.lanteza.wms.mediacache.model.MediaCache mediaCache = null;
    /**
     * These per-source counters are updated by readers alongside the cache-wide counter.
     */
    private MediaCachePerformanceCounter performanceCount = new MediaCachePerformanceCounter();
    
	public MediaCacheSourceBase()
	{
		
	}
	
	public abstract boolean canHandle(String sourcePath);

	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCount;
	}
	
    public String getName()
    {
    	return name;
    }
    
    public void setName(String name)
    {
    	this.name = name;
    }

    public String getDescription()
    {
    	return description;
    }
    
    public void setDescription(String description)
    {
    	this.description = description;
    }

    public String getBaseClass()
    {
        return baseClass;
    }

    public void setBaseClass(String baseClass)
    {
    	this.baseClass = baseClass;
    }
    
    public String getSourcePath()
    {
    	return sourcePath;
    }
    
    public void setSourcePath(String sourcePath)
    {
    	this.sourcePath = sourcePath;
    }

    public int getDefaultBlockSize()
    {
    	return blockSize;
    }
    
    public void setDefaultBlockSize(int defaultBlockSize)
    {
    	this.blockSize = defaultBlockSize;
    }

    public WMSProperties getProperties()
    {
    	return properties;
    }
    
    public void setProperties(WMSProperties properties)
    {
    	this.properties = properties;
    }

    public String getReaderClass()
    {
    	return readerClass;
    }
    
    public void setReaderClass(String readerClass)
    {
    	this.readerClass = readerClass;
    }
    
    public MediaCache getMediaCache()
    {
    	return mediaCache;
    }
    
    public void setMediaCache(MediaCache mediaCache)
    {
    	this.mediaCache = mediaCache;
    }
    
    public long getMinTimeToLive()
    {
    	return minTimeToLive;
    }
    
    public void setMinTimeToLive(long minTimeToLive)
    {
    	this.minTimeToLive = minTimeToLive;
    }

    public long getMaxTimeToLive()
    {
    	return maxTimeToLive;
    }
    
    public void setMaxTimeToLive(long maxTimeToLive)
    {
    	this.maxTimeToLive = maxTimeToLive;
    }

    public IMediaCacheItem loadCacheItem(String name, IMediaCacheStoreItem storeItem)
	{
    	// Passing -1 for both hints means neither size nor last-modified is applied to the item.
    	return loadCacheItem(name, storeItem, -1, -1);
	}

    /**
     * Creates an item of the configured base class and initializes it.
     * Returns null if the item could not be created or initialized.
     */
    public IMediaCacheItem loadCacheItem(String name, IMediaCacheStoreItem storeItem, long fileSize, long fileLastModified)
	{
    	IMediaCacheItem item = null;
    	
    	String baseClass = getBaseClass();
    	try
		{
    		// newInstance needs an accessible no-argument constructor, and any reflection or cast
    		// failure is caught below and logged.
    		Class<?> cls = Class.forName(baseClass);
    		if (cls == null)
    		{
    			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(37-58, "")+baseClass);
    			return null;
    		}

			item = (IMediaCacheItem)cls.newInstance();
    		if (item == null)
    		{
    			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(99+25, "")+baseClass);
    			return null;
    		}
    		
    		// The item is linked to this source before init runs.
    		item.setMediaCacheSource(this);
    		// A size of 0 is applied, but a last-modified of 0 is not, because size only needs to
    		// be non-negative while time must be positive.
    		if (fileSize >= 0)
    			item.setLength(fileSize);
    		if (fileLastModified > 0)
    			item.setLastModified(fileLastModified);
    		// A false from init discards the item, so the bounds below are copied only onto items
    		// that pass init.
    		if (!item.init(name, storeItem))
    			item = null;
    		if (item != null)
    		{
    			item.setMaxTimeToLive(getMaxTimeToLive());
    			item.setMinTimeToLive(getMinTimeToLive());
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 57-27)+baseClass+JSON.endsWith("", 9*17), e);
		}
    	return item;
	}
    
    public IMediaCacheItem newCacheItem(String mediaName)
    {
    	// Passes a null store item and no size or time hints.
    	return this.loadCacheItem(mediaName, null);
    }

	public boolean isReadAhead()
	{
		return readAhead;
	}
	
	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}
	
	public void setReadAheadThreshold(int readAheadWindow)
	{
		this.readAheadThreshold = readAheadWindow;
	}
	
	public boolean isPassThru()
	{
		return passThru;
	}

	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}
	
}
