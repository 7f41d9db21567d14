/*
 * Keeps a name-keyed map of started streams, each tied to an item acquired from the shared
 * MediaCasterStreamMap. startStream acquires and records one, stopStream removes and releases it,
 * and every access to the map is synchronized on the map itself.
 */
package com.lanteza.wms.mediacaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Streams started on purpose (stream manager, startup streams): each holds one lock on its media caster
 * stream until it is stopped.
 */
public class MediaCasterStreamManager
{
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	private Map<String, MediaCasterStreamItem> streams = new HashMap<String, MediaCasterStreamItem>();

	public MediaCasterStreamManager(MediaCasterStreamMap mediaCasterStreamMap)
	{
		this.mediaCasterStreamMap = mediaCasterStreamMap;
	}

	public boolean startStream(String streamName, String mediaCasterType)
	{
		// An unknown media caster type fails here, before the lock is taken.
		MediaCasterItem mediaCasterDef = mediaCasterStreamMap.getApplicationInstance().getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
			return false;
		synchronized(streams)
		{
			// A name that is already started is refused, so each name holds at most one acquired
			// item.
			if (streams.containsKey(streamName))
				return false;
			MediaCasterStreamItem item = mediaCasterStreamMap.acquire(streamName, mediaCasterDef);
			if (item == null)
				return false;
			streams.put(streamName, item);
		}
		return true;
	}

	public boolean stopStream(String streamName)
	{
		MediaCasterStreamItem item = null;
		synchronized(streams)
		{
			item = streams.remove(streamName);
		}
		if (item == null)
			return false;
		// The release happens outside the lock, after the item has left the map.
		mediaCasterStreamMap.release(item, true);
		return true;
	}

	public List<String> getStreamList()
	{
		synchronized(streams)
		{
			// Returns a copy, so callers can iterate over it while streams start and stop.
			return new ArrayList<String>(streams.keySet());
		}
	}
}
