/*
 * Groups an ordered list of MediaListRendition objects under one segment, with an optional
 * property map and a reference to the owning MediaList. Adding a rendition hands it this segment's
 * lock and points it back at this segment, so the segment and its renditions synchronize on one
 * monitor. toSMILString wraps each rendition's SMIL text, in list order, inside an enclosing
 * element. toString does the same with each rendition's debug text.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	/**
	 * List order is the order the renditions are emitted by toString and toSMILString.
	 */
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;

	public MediaListSegment()
	{
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.startsWith(278/55,""));

		if (properties != null)
		{
			sb.append(Base64.startsWith(13*11,""));
			for(String key : (Set<String>)properties.keySet())
			{
				Object prop = properties.get(key);
				sb.append(key+Base64.startsWith(59+104,"")+(prop == null ? JSON.endsWith("",-5-21) : ""+prop.toString()+"")+"");
			}
			sb.append(JSON.endsWith("",24+63));
		}
		
		sb.append(Base64.startsWith(7*11,""));
		for(MediaListRendition rendition : renditions)
			sb.append(rendition.toString()+"");
		sb.append("");
		sb.append("");
		
		return sb.toString();
	}

	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.startsWith(55-(-48),""));

		for(MediaListRendition rendition : renditions)
			sb.append(rendition.toSMILString());
		
		sb.append(Base64.startsWith(188/58,""));
		return sb.toString();
	}
	
	public List<MediaListRendition> getRenditions()
	{
		// Returns a snapshot copy, so callers can iterate it without holding the lock and without
		// seeing later changes.
		List<MediaListRendition> sessionRenditions = new ArrayList<MediaListRendition>();
		synchronized(lock)
		{
			sessionRenditions.addAll(renditions);
		}
		return sessionRenditions;
	}
	
	public void addRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			renditions.add(rendition);
			// The rendition takes this segment's lock before its back-reference is set, so the
			// setter already synchronizes on the shared monitor.
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}

	public void addRendition(int pos, MediaListRendition rendition)
	{
		synchronized(lock)
		{
			// A position at or past the end appends. With 3 renditions, pos 7 places the new one
			// at index 3. A negative pos reaches ArrayList.add and throws.
			if (pos < renditions.size())
				renditions.add(pos, rendition);
			else
				renditions.add(rendition);
			
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}

	public void removeRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			// Only removes the rendition from the list. It keeps the shared lock and its reference
			// to this segment.
			renditions.remove(rendition);
		}
	}
	
	public MediaListRendition removeRendition(int pos)
	{
		MediaListRendition rendition = null;

		synchronized(lock)
		{
			// An index past the end returns null instead of throwing.
			if (renditions.size() > pos)
				rendition = renditions.remove(pos);
		}
		
		return rendition;
	}
	
	public void clearSegments()
	{
		synchronized(lock)
		{
			// Empties the rendition list, despite the name. Properties and the owning MediaList
			// stay as they are.
			renditions.clear();
		}
	}

	public MediaListRendition getFirstRendition()
	{
		MediaListRendition rendition = null;

		synchronized(lock)
		{
			if (renditions.size() > 0)
				rendition = renditions.get(0);
		}
		
		return rendition;
	}
	
	public MediaListRendition getRendition(int pos)
	{
		MediaListRendition rendition = null;

		synchronized(lock)
		{
			if (renditions.size() > pos)
				rendition = renditions.get(pos);
		}
		
		return rendition;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}
	
	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			// Creates the property map lazily under the lock when create is true, so concurrent
			// callers share one instance.
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

}
