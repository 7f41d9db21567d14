/*
 * Media cache source that claims request paths by a string prefix and keeps a synchronized map of
 * per-source info objects keyed by full path. Adding or removing an entry notifies registered
 * listeners. Listeners are called on a snapshot of the listener list, outside both locks, so they
 * may register or unregister during a callback.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCacheSourceBasic extends MediaCacheSourceBase
{
	protected String prefix = null;
		
	protected Map<String, IMediaCacheSourceBasicPerSourceInfo> perSourceInfos = new HashMap<String, IMediaCacheSourceBasicPerSourceInfo>();
	protected List<IMediaCacheSourceBasicPerSourceInfoListener> perSourceInfoListeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>();

	/**
	 * A path is handled when it starts with the prefix, and an empty prefix matches every path.
	 * For example, with prefix "vod/" the path "vod/a.mp4" gives true and "live/a" gives false.
	 * Each decision is logged at debug level.
	 */
	@Override
	public boolean canHandle(String path)
	{	
		boolean ret = path.startsWith(prefix);
		if (!ret && prefix.length() == 0)
			ret = true;
		
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).debug(Base64.startsWith(5 - -37, "") + this.getName() + JSON.endsWith("", 93-34) + ret + JSON.endsWith("", 855/249) + path + Base64.startsWith(1329/211, "") + prefix);
		return ret;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}
	
    /**
     * Exposes the map itself as the monitor, so callers can hold the same lock that the get, add
     * and remove methods use.
     */
    public Object getPerSourceInfoLock()
    {
    	return perSourceInfos;
    }   
    
    public IMediaCacheSourceBasicPerSourceInfo getPerSourceInfo(String fullPath)
    {
		synchronized(perSourceInfos)
		{
			return perSourceInfos.get(fullPath);
		}	    	
    }
    
    /**
     * Replaces any earlier entry for the same path. Listeners are told of the add after the map
     * lock is released, even when the put replaced an entry.
     */
    public void addPerSourceInfo(String fullPath, IMediaCacheSourceBasicPerSourceInfo info)
    {
		synchronized(perSourceInfos)
		{
			perSourceInfos.put(fullPath, info);
		}
		
		notifyPerSourceListenerAdd(info);
    }    

    /**
     * Listeners are notified only when an entry was actually removed; otherwise null is returned
     * and nothing is notified.
     */
    public IMediaCacheSourceBasicPerSourceInfo removePerSourceInfo(String fullPath)
    {
    	IMediaCacheSourceBasicPerSourceInfo info = null;
		synchronized(perSourceInfos)
		{
			info = perSourceInfos.remove(fullPath);
		}	
		if (info != null)
			notifyPerSourceListenerRemove(info);
		
		return info;
    }       
   
    public void notifyPerSourceListenerAdd(IMediaCacheSourceBasicPerSourceInfo info)
    {
		// The list is copied under its lock and the copy is iterated, which keeps callbacks
		// outside the lock and unaffected by concurrent add or remove.
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> listeners = null;
		synchronized(perSourceInfoListeners)
		{
			listeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);		
		}
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : listeners)
		{
			listener.onPerSourceInfoAdd(info);
		}
    }
    
    public void notifyPerSourceListenerRemove(IMediaCacheSourceBasicPerSourceInfo info)
    {
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> listeners = null;
		synchronized(perSourceInfoListeners)
		{
			listeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);		
		}
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : listeners)
		{
			listener.onPerSourceInfoRemove(info);
		}    	
    }
      
    public void addPerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
    {
		// Duplicates are allowed, so a listener added twice is notified twice. Removing it drops
		// only its first occurrence.
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.add(listener);
		}    	
    }
    
    public void removePerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
    {
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.remove(listener);
		}     	
    }	
}
