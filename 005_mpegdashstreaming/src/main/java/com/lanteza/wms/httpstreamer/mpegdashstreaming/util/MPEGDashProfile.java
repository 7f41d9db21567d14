/*
 * Groups the manifest templates for one DASH profile code, keyed by integer manifest type,
 * together with a lock object. The class never synchronizes itself, and the lock is only handed
 * out through getLock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.HashMap;
import java.util.Map;

public class MPEGDashProfile
{
	/**
	 * Keys are boxed manifest types, and HashMap compares them by value, so separately created
	 * Integer instances still match.
	 */
	protected Map<Integer, MPEGDashProfileManifest> manifests = new HashMap<Integer, MPEGDashProfileManifest>();
	protected Object lock = new Object();
	/**
	 * Starts at -1, the same value as PROFILE_UNKNOWN, until the constructor sets it.
	 */
	protected int profile = -1;
	
	public MPEGDashProfile(int profile)
	{
		this.profile = profile;
	}

	/**
	 * Returns null when no manifest has been stored for this type.
	 */
	public MPEGDashProfileManifest getManifest(int type)
	{
		return manifests.get(new Integer(type));
	}
	
	public void putManifest(int type, MPEGDashProfileManifest manifest)
	{
		manifests.put(new Integer(type), manifest);
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * If the lock is replaced while code still synchronizes on the old object, the two no longer
	 * exclude each other.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public int getProfile()
	{
		return profile;
	}

	public void setProfile(int profile)
	{
		this.profile = profile;
	}

}
