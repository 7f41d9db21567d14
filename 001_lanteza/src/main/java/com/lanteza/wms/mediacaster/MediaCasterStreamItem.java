/*
 * init must run before any other call, because every start and notification goes through the
 * stored stream map. Callers pin the item with acquire/release and register players.
 * startMediaCaster creates the caster under the lock and notifies the application instance outside
 * it. doWatchdog, called periodically, shuts the item down once the caster asks for it or the item
 * has been idle too long. Shutdown clears the caster and marks the item invalid, after which no
 * new caster is created unless setValid(true) is called.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

/**
 * One media caster stream of an application instance: counts the locks and players on it, creates its
 * media caster when it is first wanted and shuts it down once it has been idle past its idle timeout.
 */
public class MediaCasterStreamItem
{
	private long uniqueId = 0;
	private String mediaCasterId = null;
	private String streamExt = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterDef = null;
	private MediaCasterStreamMap mediaCasterStreamMap = null;
	private IMediaCaster mediaCaster = null;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	private int lockCount = 0;
	private boolean valid = true;
	/**
	 * Refreshed by start attempts, release and unregisterPlayer. doWatchdog measures idle time
	 * from this value in milliseconds.
	 */
	private long lastActivity = System.currentTimeMillis();
	/**
	 * Guards the caster, players, lockCount, valid and lastActivity. Calls into the media caster
	 * and the application instance are made outside it.
	 */
	private Object lock = new Object();

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, MediaCasterStreamMap mediaCasterStreamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterStreamMap = mediaCasterStreamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	private final ApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = mediaCasterStreamMap.getApplicationInstance();
		// Null when the map's instance is not the concrete ApplicationInstance; notifications are
		// then skipped.
		return appInstance instanceof ApplicationInstance ? (ApplicationInstance)appInstance : null;
	}

	private final IMediaCaster startMediaCaster()
	{
		IMediaCaster newMediaCaster = null;
		synchronized(lock)
		{
			lastActivity = System.currentTimeMillis();
			// Returns the existing caster, or null when the item is invalid or has no definition.
			// Creating under the lock ensures two callers cannot both create one.
			if (mediaCaster != null || !valid || mediaCasterDef == null)
				return mediaCaster;
			newMediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterDef, mediaCasterStreamMap.getApplicationInstance(), mediaCasterId, streamExt);
			// If the factory returns null, the field stays null and the next call tries again.
			mediaCaster = newMediaCaster;
		}
		ApplicationInstance appInstance = getAppInstance();
		// Only the call that created the caster sends the create notification.
		if (newMediaCaster != null && appInstance != null)
			appInstance.notifyMediaCasterCreate(newMediaCaster);
		return newMediaCaster;
	}

	/**
	 * Each acquire should be paired with a release. While the count is above 0, doWatchdog will
	 * not shut the item down for idleness.
	 */
	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
		}
		startMediaCaster();
	}

	/**
	 * Starts the caster and restarts the idle clock without changing the lock count.
	 */
	public void acquireAndRelease()
	{
		startMediaCaster();
	}

	public void release()
	{
		synchronized(lock)
		{
			// Extra releases cannot push the count below 0.
			if (lockCount > 0)
				lockCount--;
			lastActivity = System.currentTimeMillis();
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		synchronized(lock)
		{
			// The list holds each player once, but the caster registration and notification below
			// still run on every call.
			if (!players.contains(player))
				players.add(player);
		}
		IMediaCaster mediaCaster = startMediaCaster();
		// With no caster, the player stays listed and no registration happens.
		if (mediaCaster == null)
			return;
		mediaCaster.registerPlayer(player);
		ApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
			appInstance.notifyMediaCasterRegisterPlayer(mediaCaster, player);
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mediaCaster = null;
		synchronized(lock)
		{
			// An unknown player is ignored, with no callbacks.
			if (!players.remove(player))
				return;
			lastActivity = System.currentTimeMillis();
			mediaCaster = this.mediaCaster;
		}
		if (mediaCaster == null)
			return;
		mediaCaster.unregisterPlayer(player);
		ApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
			appInstance.notifyMediaCasterUnRegisterPlayer(mediaCaster, player);
	}

	// true once the item has shut its media caster down and leaves the map
	public boolean doWatchdog()
	{
		IMediaCaster mediaCaster = getMediaCaster();
		boolean doShutdown = false;
		if (mediaCaster != null)
		{
			// The caster's own watchdog result can request shutdown by itself.
			doShutdown = mediaCaster.doWatchdog();
			synchronized(lock)
			{
				long idleTimeout = mediaCaster.getIdleTimeout();
				// Idle shutdown needs no locks, no players, and more than idleTimeout ms since
				// last activity. For example, a 60000 ms timeout is passed 61 s after the last
				// release.
				if (lockCount <= 0 && players.size() <= 0 && System.currentTimeMillis() - lastActivity > idleTimeout)
					doShutdown = true;
			}
		}
		else if (!isValid())
			doShutdown = true;

		if (doShutdown)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).info("MediaCasterStreamItem.doWatchdog: shutdown: " + mediaCasterId);
			shutdown(false);
		}
		return doShutdown;
	}

	public void reset()
	{
		IMediaCaster mediaCaster = getMediaCaster();
		if (mediaCaster != null)
			mediaCaster.forceReset();
	}

	/**
	 * Marks the item invalid first so no new caster starts. Clearing the field under the lock
	 * means only one caller shuts down and reports a given caster.
	 */
	public void shutdown(boolean isShutdown)
	{
		IMediaCaster oldMediaCaster = null;
		synchronized(lock)
		{
			valid = false;
			oldMediaCaster = mediaCaster;
			mediaCaster = null;
		}
		if (oldMediaCaster == null)
			return;
		oldMediaCaster.shutdown(isShutdown);
		ApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
			appInstance.notifyMediaCasterDestroy(oldMediaCaster);
	}

	public IMediaCaster getMediaCaster()
	{
		synchronized(lock)
		{
			return mediaCaster;
		}
	}

	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}

	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}

	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}

	/**
	 * Setting this to true after a shutdown lets the next start create a new caster.
	 */
	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}
}
