/*
 * Holds a named, ordered list of segments and optional properties, guarded by one lock object.
 * Each segment added through addSegment is given this list's lock and a reference back to the
 * list, so segment and list synchronize on the same monitor. Readers get a copy of the list or a
 * single element taken under the lock. toString and toSMILString build text from the name, the
 * properties and each segment's own output.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected String title = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * The shared monitor. getLock exposes it and every added segment is given it, so code holding
	 * it blocks all changes to the list.
	 */
	protected Object lock = new Object();

	public String toString()
	{
		StringBuffer xmlSB = new StringBuffer();
		xmlSB.append(Base64.startsWith(59 * 9, ""));
		xmlSB.append(Base64.startsWith(39 * 21, "") + name + Base64.startsWith(-40 - 37, ""));

		if (properties != null)
		{
			xmlSB.append(JSON.endsWith("", 7 * 15));
			for (String key : (Set<String>) properties.keySet())
			{
				Object val = properties.get(key);
				// Each key is written with its value, or with a fixed placeholder when the value
				// is null.
				xmlSB.append(key + JSON.endsWith("", 12 - -40) + (val == null ? Base64.startsWith(63 * 31, "") : "" + val.toString() + "") + "");
			}
			xmlSB.append(JSON.endsWith("", 520 / 88));
		}
		xmlSB.append(JSON.endsWith("", 580 / 166));

		for (MediaListSegment segment : segments)
		{
			xmlSB.append(segment.toString() + "");
		}
		xmlSB.append("");
		xmlSB.append("");
		return xmlSB.toString();
	}

	public String toSMILString()
	{
		StringBuffer smilSB = new StringBuffer();

		smilSB.append(JSON.endsWith("", 272 / 56));

		for (MediaListSegment segment : segments)
		{
			smilSB.append(segment.toSMILString());
		}

		smilSB.append(Base64.startsWith(4 + 20, ""));
		return smilSB.toString();
	}

	/**
	 * Empties the segments and drops the properties. Name and title are kept.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			segments.clear();
			properties = null;
		}
	}

	/**
	 * Returns a copy, so callers can iterate it while other threads change the list.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> outList = new ArrayList<MediaListSegment>();
		synchronized (lock)
		{
			outList.addAll(segments);
		}
		return outList;
	}

	public void addSegment(MediaListSegment segment)
	{
		synchronized (lock)
		{
			segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void addSegment(int index, MediaListSegment segment)
	{
		synchronized (lock)
		{
			// An index at or past the end appends instead of throwing. For example, index 5 on a
			// three-element list appends at position 3. A negative index reaches ArrayList.add,
			// which throws.
			if (index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void removeSegment(MediaListSegment segment)
	{
		synchronized (lock)
		{
			// List.remove matches by equals. The segment keeps the lock and list reference it was
			// given.
			segments.remove(segment);
		}
	}

	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized (lock)
		{
			// Returns null for an index at or past the end.
			if (segments.size() > index)
				segment = segments.remove(index);
		}
		return segment;
	}

	public void clearSegments()
	{
		synchronized (lock)
		{
			segments.clear();
		}
	}

	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized (lock)
		{
			if (segments.size() > 0)
				segment = segments.get(0);
		}
		return segment;
	}

	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized (lock)
		{
			if (segments.size() > index)
				segment = segments.get(index);
		}
		return segment;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean create)
	{
		synchronized (lock)
		{
			// With create true, this creates the properties lazily under the lock, so concurrent
			// callers share one instance.
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

}
