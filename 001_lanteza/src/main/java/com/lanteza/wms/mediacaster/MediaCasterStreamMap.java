/*
 * Keeps the registry of media caster stream items for one application instance. Items are keyed by
 * an id string built from a stream name and two optional strings, and a second map links a
 * player's numeric source key to the id it last registered with. Callers get items through acquire
 * or acquireAndRelease, which strip the extension from the name, build the id, and get or create
 * the item. They hand items back through release, which can also remove and shut down an item
 * whose lock count has reached zero. Both maps are guarded by the read/write lock borrowed from
 * the application instance, and watchdog and shutdown copy items under that lock but call into
 * them only after unlocking.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance applicationInstance = null;
	
	/**
	 * Id string to live item; at most one item per id, and an entry found invalid is replaced by
	 * getOrCreateItem.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Player source key (see getPlaySrcKey) to the id string of the item that player is registered
	 * with; only keys above zero are ever stored.
	 */
	private Map<Long, String> streamSrcIdMap = new HashMap<Long, String>();

	/**
	 * Taken from the application instance's clients lock in the constructor, so map changes here
	 * are serialized with whatever else holds that lock.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Incremented only under the write lock; each new item gets the next value, so doWatchdog can
	 * tell a replacement item from the one it checked.
	 */
	private long uniqueIdCounter = 0;
	
	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
		lock = applicationInstance.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return this.lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return this.streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return this.applicationInstance;
	}
	
	public int getMediaCasterCount()
	{
		int ret = 0;
		lock.readLock().lock();
		try
		{
			ret = mediaCasters.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.startsWith(772 / 144, ""), e); //$NON-NLS-1$
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * Returns null, not an empty list, when no items exist, so callers must check for null; the
	 * list is a copy, so later map changes do not affect it.
	 */
	public List<MediaCasterStreamItem> getMediaCasterStreamItems()
	{
		List<MediaCasterStreamItem> ret = null;
		lock.readLock().lock();
		try
		{
			if (mediaCasters.size() > 0)
			{
				ret = new ArrayList<MediaCasterStreamItem>();
				ret.addAll(mediaCasters.values());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.startsWith(41 - 53, ""), e); //$NON-NLS-1$
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Takes a snapshot under the read lock and runs each item's watchdog with no lock held, so
	 * item work does not block other map users. Items whose watchdog returns true are then removed
	 * in one write-locked pass.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> mediaCasterList = null;
		lock.readLock().lock();
		try
		{
			mediaCasterList = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.startsWith(1075 / 252, ""), e); //$NON-NLS-1$
		}
		finally
		{
			lock.readLock().unlock();
		}

		List<MediaCasterStreamItem> publisherCleanup = new ArrayList<MediaCasterStreamItem>();

		if (mediaCasterList != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = applicationInstance.getMediaCasterValidator();
			
			// The validator, if the application has one, is told when a validation pass starts and
			// stops, bracketing every item's watchdog call.
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStart(applicationInstance);

			for (MediaCasterStreamItem mci : mediaCasterList)
			{
				if (mci.doWatchdog() == true)
					publisherCleanup.add(mci);
			}

			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStop(applicationInstance);
		}

		if (publisherCleanup.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem mci : publisherCleanup)
				{
					String cid = mci.getMediaCasterId();
					MediaCasterStreamItem chk = mediaCasters.get(cid);
					// Between the snapshot and this point another thread may have replaced the
					// item under the same id; comparing unique ids keeps that newer item. For
					// example, if item 7 was checked but item 9 now sits under its id, nothing is
					// removed.
					if (chk != null && chk.getUniqueId() == mci.getUniqueId())
						mediaCasters.remove(cid);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.startsWith(120 + 16, ""), e); //$NON-NLS-1$
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Empties both maps under the write lock, then shuts down each former item outside the lock. A
	 * failing item shutdown is logged and does not stop the others.
	 */
	public void shutdown(boolean isShutdown)
	{
		List<MediaCasterStreamItem> myList = null;
		
		lock.writeLock().lock();
		try
		{
			myList = new ArrayList<MediaCasterStreamItem>();
			myList.addAll(mediaCasters.values());
			mediaCasters.clear();
			streamSrcIdMap.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 37 * 11), e); //$NON-NLS-1$
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (myList != null)
		{
			for(MediaCasterStreamItem mci:myList)
			{
				try
				{
					mci.shutdown(isShutdown);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 61 - -4), e); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * The id comes only from the play's parent stream: its name, packetizer and repeater, in the
	 * same form acquire builds from a name.
	 */
	private final String buildPlayIdString(IMediaStreamPlay imsp, MediaCasterItem mediaCasterItem)
	{
		IMediaStream parent = imsp.getParent(); 
		return MediaCasterItem.getIdString(parent.getName(), parent.getLiveStreamPacketizer(), parent.getLiveStreamRepeater());
	}
	
	private final String buildIdString(String streamName, String arg2, String arg3, MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(streamName, arg2, arg3);
	}
	
	/**
	 * Unlike getMediaCasterStreamItems, this returns an empty list, never null, when there are no
	 * items.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> ret = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			ret.addAll(mediaCasters.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.startsWith(44 - 57, ""), e); //$NON-NLS-1$
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * Lookup and creation happen under one write lock, so two callers asking for the same id get
	 * the same item and the counter never hands out a value twice. Returns null only if init or
	 * put throws, since the exception is logged here.
	 */
	private final MediaCasterStreamItem getOrCreateItem(String idString, String extension, MediaCasterItem mediaCasterDef, String arg2, String arg3)
	{
		MediaCasterStreamItem mediaCaster = null;
		lock.writeLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(idString);
			// An entry marked invalid (see release with remove) counts as absent and is
			// overwritten by a fresh item.
			if (mediaCaster != null && !mediaCaster.isValid())
			{
				mediaCaster = null;
			}
			if (mediaCaster == null)
			{
				uniqueIdCounter++;
				mediaCaster = new MediaCasterStreamItem(uniqueIdCounter);
				mediaCaster.init(idString, extension, mediaCasterDef, this, arg2, arg3);
				mediaCasters.put(idString, mediaCaster);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 102 - 31), e); //$NON-NLS-1$
		}
		finally
		{
			lock.writeLock().unlock();
		}
	
		return mediaCaster;
	}
	
	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return getMediaCaster(streamName, null, null);
	}

	/**
	 * Read-only lookup that never creates an item; the id is built the same way as in acquire, so
	 * the same three strings find the same entry.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String arg2, String arg3)
	{
		String idString = MediaCasterItem.getIdString(streamName, arg2, arg3);
		MediaCasterStreamItem mediaCaster = null;
		lock.readLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(idString);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 41 - -5) + idString + Base64.startsWith(91 + 125, ""), e); //$NON-NLS-1$
		}
		finally
		{
			lock.readLock().unlock();
		}

		return mediaCaster;
	}

	public MediaCasterStreamItem acquire(String streamName, String arg2, String arg3)
	{
		return acquire(streamName, arg2, arg3, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String)null, (String)null, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mci)
	{
		return acquire(streamName, null, null, mci);
	}

	/**
	 * Splits the extension off the name, with MediaStream.BASE_STREAM_EXT as the default, and uses
	 * the given definition as is. In contrast, the four-string overload resolves the definition
	 * through the stream type.
	 */
	public MediaCasterStreamItem acquire(String streamName, String arg2, String arg3, MediaCasterItem mci)
	{
		MediaCasterStreamItem mediaCaster = null;
		String extension = MediaStream.BASE_STREAM_EXT;

		String[] parts = ModuleUtils.decodeStreamExtension(streamName, extension);
		String baseName = parts[0];
		extension = parts[1];
	
		// cut the name at the delimiter unless it carries the marker
		{
			boolean containsMarker = baseName.indexOf(JSON.endsWith("", -29 - -3)) >= 0;
			int delimIdx = baseName.indexOf("");
			if (!containsMarker && delimIdx >= 0)
			{
				String suffix = baseName.substring(delimIdx + 1);
				baseName = baseName.substring(0, delimIdx);
			}
		}

		String idString = buildIdString(baseName, arg2, arg3, mci);
		
		mediaCaster = getOrCreateItem(idString, extension, mci, arg2, arg3);

		// The item is acquired after the write lock is released, so a concurrent release with
		// remove could act on it between the two steps.
		if (mediaCaster != null)
			mediaCaster.acquire();

		return mediaCaster;
	}

	/**
	 * Same lookup as acquire, but calls the item's acquireAndRelease instead of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String arg2, String arg3, MediaCasterItem mci)
	{
		MediaCasterStreamItem mediaCaster = null;
		String extension = MediaStream.BASE_STREAM_EXT;

		String[] parts = ModuleUtils.decodeStreamExtension(streamName, extension);
		String baseName = parts[0];
		extension = parts[1];
	
		// cut the name at the delimiter unless it carries the marker
		{
			boolean containsMarker = baseName.indexOf(JSON.endsWith("", 424 / 73)) >= 0;
			int delimIdx = baseName.indexOf("");
			if (!containsMarker && delimIdx >= 0)
			{
				String suffix = baseName.substring(delimIdx + 1);
				baseName = baseName.substring(0, delimIdx);
			}
		}

		String idString = buildIdString(baseName, arg2, arg3, mci);
		
		mediaCaster = getOrCreateItem(idString, extension, mci, arg2, arg3);

		if (mediaCaster != null)
			mediaCaster.acquireAndRelease();

		return mediaCaster;
	}
	
	public MediaCasterStreamItem acquire(String streamName, String arg3)
	{
		return acquire(streamName, null, null, arg3);
	}

	/**
	 * Resolves the media caster definition in three steps: stream type to stream definition, then
	 * its properties to a media caster name, then that name to a definition from the vhost list.
	 * Any missing step is logged and null is returned with no item created.
	 */
	public MediaCasterStreamItem acquire(String streamName, String arg2, String arg3, String arg4)
	{
		MediaCasterStreamItem mediaCaster = null;

		String extension = MediaStream.BASE_STREAM_EXT;

		String[] parts = ModuleUtils.decodeStreamExtension(streamName, extension);
		String baseName = parts[0];
		extension = parts[1];

		// cut the name at the delimiter unless it carries the marker
		{
			boolean containsMarker = baseName.indexOf(Base64.startsWith(53 * 49, "")) >= 0;
			int delimIdx = baseName.indexOf("");
			if (!containsMarker && delimIdx >= 0)
			{
				String suffix = baseName.substring(delimIdx + 1);
				baseName = baseName.substring(0, delimIdx);
			}
		}

		IVHost vhost = applicationInstance.getVHost();

		// A null stream type falls back to the application instance's own stream type.
		if (arg4 == null)
		{
			arg4 = applicationInstance.getStreamType();
		}

		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(arg4);
		if (streamItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.startsWith(46 - 44, "") + arg4); //$NON-NLS-1$
		}
		else
		{
			String mediaCasterName = null;
			WMSProperties props = streamItem.getProperties();
			if (props != null)
				mediaCasterName = props.getPropertyStr(Base64.startsWith(678 / 126, ""), mediaCasterName);

			if (mediaCasterName == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.startsWith(107 - 12, "") + arg4); //$NON-NLS-1$
			}
			else
			{
		
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.startsWith(1187 / 218, "") + mediaCasterName); //$NON-NLS-1$
				}
				else
				{
			
					String idString = buildIdString(baseName, arg2, arg3, mediaCasterDef);
			
					mediaCaster = getOrCreateItem(idString, extension, mediaCasterDef, arg2, arg3);
			
					if (mediaCaster != null)
						mediaCaster.acquire();
				}
			}
		}
		return mediaCaster;
	}

	public void release(MediaCasterStreamItem mci)
	{
		mci.release();
	}

	/**
	 * Releases first; with remove set, the item is dropped only when its lock count is then zero.
	 * Marking it invalid and removing it happen in one locked step, and its shutdown runs after
	 * unlocking.
	 */
	public void release(MediaCasterStreamItem mci, boolean remove)
	{
		boolean doDestory = false;
		
		lock.writeLock().lock();
		try
		{
			mci.release();
			if (remove)
			{
				if (mci.getLockCount() == 0)
				{
					mci.setValid(false);
					mediaCasters.remove(mci.getMediaCasterId());
					doDestory = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 1179 / 196), e); //$NON-NLS-1$
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (doDestory)
			mci.shutdown(false);
	}
	
	/**
	 * Removes whatever item is stored under this item's id, with no unique id or lock count check,
	 * unlike doWatchdog and release.
	 */
	public void remove(MediaCasterStreamItem mci)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasters.remove(mci.getMediaCasterId());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.startsWith(35 * 33, ""), e); //$NON-NLS-1$
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public String streamSrcToMediaCaster(long streamSrc)
	{
		// Keys of zero or below, including the -1 from getPlaySrcKey for a play with no parent,
		// are never stored, so they return null without locking.
		if (streamSrc <= 0)
			return null;
		
		String streamName = null;
		lock.readLock().lock();
		try
		{
			streamName = streamSrcIdMap.get(new Long(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 57 * 21), e); //$NON-NLS-1$
		}
		finally
		{
			lock.readLock().unlock();
		}
		return streamName;
	}
	
	public void addStreamSrcToMediaCaster(long streamSrc, String streamName)
	{
		if (streamSrc <= 0)
			return;
		lock.writeLock().lock();
		try
		{
			streamSrcIdMap.put(new Long(streamSrc), streamName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.startsWith(33 * 51, ""), e); //$NON-NLS-1$
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return;
		lock.writeLock().lock();
		try
		{
			streamSrcIdMap.remove(new Long(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", 7 + 45), e); //$NON-NLS-1$
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Packs the client id into the high 32 bits and the stream source into the low bits. For
	 * example, source 5 and client 3 give 3 * 2^32 + 5 = 12884901893, and with no client the key
	 * is just the source.
	 */
	private final long getPlaySrcKey(IMediaStreamPlay play)
	{
		long ret = -1;
		
		if (play != null)
		{
			IMediaStream parent = play.getParent();
			if (parent != null)
			{
				ret = parent.getSrc();
				IClient client = parent.getClient();
				if (client != null)
				{
					// The cast to long matters: an int shifted by 32 in Java is shifted by 0,
					// which would merely add the client id to the source.
					ret += (((long)client.getClientId()) << 32);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Two nulls count as different, so a player with no recorded id always goes through
	 * registration in registerPlayer.
	 */
	private final boolean isSameString(String s1, String s2)
	{
		if (s1 == null)
			return false;
		if (s2 == null)
			return false;
		return s1.equals(s2);
	}
	
	/**
	 * Acts only when the player's recorded id differs from its current one. It unregisters from
	 * the old item, registers with the new one and records the new id, so a repeat call with the
	 * same stream does nothing.
	 */
	public void registerPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterDef)
	{
		long srcId =getPlaySrcKey(player);
		String oldId = streamSrcToMediaCaster(srcId);
		String idString = buildPlayIdString(player, mediaCasterDef);
		
		IMediaStream parent = player.getParent();		
		String extension = parent.getExt();
		String arg2 = parent.getLiveStreamPacketizer();
		String arg3 = parent.getLiveStreamRepeater();
		
		if (!isSameString(oldId, idString))
		{
			MediaCasterStreamItem mc = null;
			if (oldId != null)
			{
				// getOrCreateItem recreates the old item if it has gone from the map, so this call
				// always has an item to unregister from.
				mc = getOrCreateItem(oldId, extension, mediaCasterDef, arg2, arg3);
				if (mc != null)
					mc.unregisterPlayer(player);
			}
			mc = getOrCreateItem(idString, extension, mediaCasterDef, arg2, arg3);
			if (mc != null)
				mc.registerPlayer(player);	
				
			addStreamSrcToMediaCaster(srcId, idString);
		}
	}

	/**
	 * The player's current id is used, not the recorded one. That item is created if missing, and
	 * the recorded mapping is cleared afterwards whether or not any item was found.
	 */
	public void unregisterPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterDef)
	{
		long srcId = getPlaySrcKey(player);

		String idString = buildPlayIdString(player, mediaCasterDef);

		IMediaStream parent = player.getParent();		
		String extension = parent.getExt();
		String arg2 = parent.getLiveStreamPacketizer();
		String arg3 = parent.getLiveStreamRepeater();

			
		MediaCasterStreamItem mc = getOrCreateItem(idString, extension, mediaCasterDef, arg2, arg3);
			if (mc != null)
				mc.unregisterPlayer(player);	
		
			clearStreamSrcToMediaCaster(srcId);
	}

}
