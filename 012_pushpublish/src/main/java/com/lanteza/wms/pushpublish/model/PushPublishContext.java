package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The push publishing state of a virtual host (the vhost): the profiles of its push publishing
 * profile file and the state that sessions share across reconnects, which its watchdog drops
 * once it is stale.
 */
public class PushPublishContext
{
	private IVHost vhost = null;
	private Map<String, HashMap<String, String>> profiles = new HashMap<String, HashMap<String, String>>();
	private Map<String, IPushPublishCrossSession> crossSessions = new HashMap<String, IPushPublishCrossSession>();
	private Object crossSessionLock = new Object();
	private int mapIndex = 0;

	public PushPublishContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/** @return a number that is unique among the push publishing map entries of the virtual host */
	public synchronized int getNextMapIndex()
	{
		return ++mapIndex;
	}

	public void putProfileData(String profileName, HashMap<String, String> profileData)
	{
		synchronized (profiles)
		{
			profiles.put(profileName, profileData);
		}
	}

	public HashMap<String, String> getProfileData(String profileName)
	{
		synchronized (profiles)
		{
			return profiles.get(profileName);
		}
	}

	public Object getCrossSessionLock()
	{
		return crossSessionLock;
	}

	public IPushPublishCrossSession getCrossSession(String name)
	{
		synchronized (crossSessionLock)
		{
			return crossSessions.get(name);
		}
	}

	public void putCrossSession(String name, IPushPublishCrossSession crossSession)
	{
		synchronized (crossSessionLock)
		{
			crossSessions.put(name, crossSession);
		}
	}

	/** Drops the shared state that is no longer valid */
	public void doWatchdog()
	{
		synchronized (crossSessionLock)
		{
			Iterator<IPushPublishCrossSession> iter = crossSessions.values().iterator();
			while (iter.hasNext())
			{
				if (!iter.next().isSessionValid())
					iter.remove();
			}
		}
	}

	@Override
	public String toString()
	{
		return "{PushPublishContext: vhost:" + (vhost == null ? null : vhost.getName()) + " profiles:" + profiles.keySet() + "}";
	}
}
