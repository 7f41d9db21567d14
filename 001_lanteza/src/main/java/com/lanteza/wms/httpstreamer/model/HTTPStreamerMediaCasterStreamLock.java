/*
 * Tracks which media caster streams a holder has acquired, with at most one item per stream name,
 * so that each is acquired once and released once. lockRepeaterStreams acquires the names not yet
 * held through the application instance's media caster streams, and unlockRepeaterStreams empties
 * the map and releases what it held. The map is guarded by synchronizing on itself, while acquire
 * and release run outside that lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the media caster streams that a session or repeater player keeps acquired while it plays them.
 */
public class HTTPStreamerMediaCasterStreamLock
{
	private Map<String, MediaCasterStreamItem> lockedStreams = new HashMap<String, MediaCasterStreamItem>();

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String packetizerName, String repeaterName, String contextStr)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		// Wraps the single name in a list so both overloads share one acquire path.
		lockRepeaterStreams(streamNames, appInstance, packetizerName, repeaterName, contextStr);
	}

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String packetizerName, String repeaterName, String contextStr)
	{
		if (appInstance == null || streamNames == null)
			return;

		for (String streamName : streamNames)
		{
			if (streamName == null)
				continue;

			// A quick check under the lock skips names already held, avoiding an acquire whose
			// item would only be released again.
			synchronized (lockedStreams)
			{
				if (lockedStreams.containsKey(streamName))
					continue;
			}

			try
			{
				MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire(streamName, packetizerName, repeaterName);
				if (item != null)
				{
					boolean added = false;
					// The map is checked again because another thread may have stored the same
					// name while acquire ran unlocked; the losing thread releases its extra item
					// so every acquisition is matched by a release.
					synchronized (lockedStreams)
					{
						if (!lockedStreams.containsKey(streamName))
						{
							lockedStreams.put(streamName, item);
							added = true;
						}
					}
					if (!added)
						appInstance.getMediaCasterStreams().release(item);
				}
			}
			catch (Exception e)
			{
				// A failure for one name is logged and the loop goes on with the remaining names.
				WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("lockRepeaterStreams[" + contextStr + "]: " + streamName, e);
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		List<MediaCasterStreamItem> items;
		// Snapshot and clear under the lock, then release outside it; with a null instance the
		// items leave the map without being released.
		synchronized (lockedStreams)
		{
			items = new ArrayList<MediaCasterStreamItem>(lockedStreams.values());
			lockedStreams.clear();
		}

		if (appInstance == null)
			return;

		for (MediaCasterStreamItem item : items)
		{
			try
			{
				appInstance.getMediaCasterStreams().release(item);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("unlockRepeaterStreams", e);
			}
		}
	}
}
