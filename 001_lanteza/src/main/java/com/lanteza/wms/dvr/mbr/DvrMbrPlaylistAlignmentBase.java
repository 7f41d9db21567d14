/*
 * Keeps an alignment table that maps playlist indexes and timestamps of one multi-bitrate
 * rendition onto recorded chunks of that rendition or of another bitrate. The constructor pairs
 * bitrates with stores, subscribes to each store's recording events, and reads gap sizes, debug
 * flags and the time scale from the application's DVR properties. Subclasses fill the per-stream
 * entries through add and rebuild them in recalculateAlignment. Both aligned-entry lookups first
 * refresh the table when it looks stale, then try the requested stream's own entry, and otherwise
 * search lower bitrates nearest-first, then higher ones. The two entry maps are guarded by the
 * object's lock, and the staleness checks work on snapshots taken under it.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

abstract public class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> logClass = DvrMbrPlaylistAlignmentBase.class;
	
	/**
	 * Default gap thresholds. The constructor replaces them from properties, and getMinimumGapSize
	 * picks one according to timeScale.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;
	/**
	 * Holds the same entries as sortedMap, keyed by stream name instead of bitrate. A second entry
	 * with an existing bitrate replaces the first in sortedMap, while both stay here under their
	 * own names.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	/**
	 * Bitrate-to-store pairs fixed by the constructor. This map is separate from sortedMap, which
	 * only fills through add.
	 */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	/**
	 * Manifest channel used for every store lookup. It becomes 8 in the constructor when any store
	 * lacks video.
	 */
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

	protected String id;
	
	// enables verbose alignment logging
	protected boolean doDebug = false;
	// turns on resolution level debugging
	protected boolean doAlignmentResolutionDebug = false;

	protected WMSProperties properties = new WMSProperties();

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Pairs bitRates and stores by position, so stores must have at least as many elements as
	 * bitRates. A repeated bitrate keeps only the later store. The id is derived from the stores
	 * in ascending bitrate order.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		int i = 0;
		for (Long bitRate : bitRates)
			orderedStores.put(bitRate, stores.get(i++));

		id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());

		for(IDvrStreamStore store : stores)
		{
			store.getDvrManager().addDvrRecordingListener(this);
		}
		
		// The first store that returns a non-null application instance supplies the DVR
		// properties.
		IApplicationInstance appInstance = null;
		for(IDvrStreamStore store : stores)
		{
			if(appInstance == null)
				appInstance = store.getAppInstance();
			
			// audio-only renditions force alignment on the audio channel
			if(!store.hasVideo())
				alignmentType = 8;
		}
		
		if(appInstance != null)
		{
			WMSProperties astreamProps = appInstance.getDvrProperties();
			properties.putAll(astreamProps);
		}
		
		// Each setting falls back to the current field value when its property is absent. The
		// resolution-debug flag is read before doDebug, so its default is false.
		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.endsWith("", 687 / 142), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(JSON.endsWith("", -48 - -45), minimumUtcTimeGapSize);		
		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.endsWith("", 1105 / 239), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.startsWith(8 + 31, ""), doDebug);
		
		// A true property forces UTC alignment. Otherwise DvrMbrUtils chooses the time scale from
		// the stores.
		if (properties.getPropertyBoolean(Base64.startsWith(113 - 80, ""), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}
	
	@Override
	public synchronized void add(DvrPlaylistAlignmentEntry groomer)
	{
		streamMap.put(groomer.getStreamName(), groomer);
		sortedMap.put(groomer.getBitRate(), groomer);
	}


	@Override
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}

	@Override
	public synchronized int size()
	{
		return streamMap.size();
	}
	
	/**
	 * Walks entries in ascending bitrate order and stops at the one named like dvrStore, so only
	 * lower bitrates are returned. If the store has no entry, every entry is returned.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore dvrStore)
	{
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if(entry.getStreamName().equals(dvrStore.getStreamName()))
				break;
			entries.add(entry);
		}
		return entries;
	}

	/**
	 * Collects the entries after the store's own entry, which are the higher bitrates. If the
	 * store has no entry, the result is empty.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore dvrStore)
	{
		boolean startCollecting = false;
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
		for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if(entry.getStreamName().equals(dvrStore.getStreamName()))
			{
				startCollecting = true;				
				continue;
			}
			if(startCollecting)
				entries.add(entry);
		}
		return entries;
	}

	/**
	 * Returns -1 when the stream has no alignment entry. The debug dump holds the lock so that the
	 * logged table is consistent.
	 */
	@Override
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore dvrStore, long storeIndex)
	{
		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(446 / 103, ""), dvrStore.getStreamName(), storeIndex));
				for (DvrPlaylistAlignmentEntry tableEntry : sortedMap.values())
				{
					logManifestEntries(tableEntry.getStore());
					WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", -9 - 38) + tableEntry);
				}
			}
		}
		DvrPlaylistAlignmentEntry entry = get(dvrStore.getStreamName());
		if (entry == null)
			return -1;
		return entry.getPlaylistIndex(storeIndex);
	}

	/**
	 * Resolves a playlist index to a store, a store index and a time delta. If the stream has no
	 * entry, the result carries a null store, the unchanged index and delta 0.
	 */
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore dvrStore, long playlistIndex)
	{
		IDvrStreamStore aStore = null;
		long aPlaylistIndex = playlistIndex;
		long timeAdjustment = 0;
		
		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 50 + 91), dvrStore.getStreamName(), playlistIndex));
				for (DvrPlaylistAlignmentEntry tableEntry : sortedMap.values())
				{
					logManifestEntries(tableEntry.getStore());
					WMSLoggerFactory.getLogger(logClass).info(Base64.startsWith(-36 - -3, "") + tableEntry);
				}
			}
		}
		
		
		// Runs before the lookup so that an index past any entry's recorded range triggers a
		// partial recalculation first.
		recalculateIfMissing(playlistIndex);
		// attempt to shortcut resolution first
		DvrPlaylistAlignmentEntry entry = get(dvrStore.getStreamName());
		
		boolean doAttemptAlternative = false;

		if (entry != null)
		{
			doAttemptAlternative = entry.hasAlternative(playlistIndex);
			
			if (!doAttemptAlternative)
			{
				// A negative store index is passed through with dvrStore as the store, and no
				// manifest check or fallback is done.
				aPlaylistIndex = entry.getStoreIndex(playlistIndex);
				timeAdjustment = entry.getStoreDelta(playlistIndex);
				aStore = dvrStore;
				
				
				if (aPlaylistIndex >= 0)
				{
					// if we cannot find the store entry for the calculated playlist index we have to recalculate the alignment
					DvrManifestEntry storeEntry = aStore.getRecordedEntryByIndex(alignmentType, (int)aPlaylistIndex);
					if (storeEntry == null)
					{
						doAttemptAlternative = true;
						
						if(doDebug)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 61 * 3), playlistIndex, dvrStore.getStreamName(), aPlaylistIndex));
						
						// The recalculation keeps expired entries. The fallback below still
						// resolves against the other bitrates.
						recalculateAlignment(false);
						
						aStore = null;
						aPlaylistIndex = -1;
						timeAdjustment = 0;
					}
				}
			}
		
		}
		
		// Fallback resolution when entry is out of whack
		if (doAttemptAlternative)
		{
			// Searches the nearest lower bitrate first, then higher bitrates in ascending order. A
			// found entry whose store lacks the computed chunk yields a null store and index -1.
			DvrPlaylistAlignmentEntry targetEntry = findAlignmentByIndex(dvrStore, playlistIndex);
			if (targetEntry != null)
			{
				aStore = targetEntry.getStore();
				aPlaylistIndex = targetEntry.getStoreIndex(playlistIndex);
				timeAdjustment = targetEntry.getStoreDelta(playlistIndex);
				
				DvrManifestEntry storeEntry = aStore.getRecordedEntryByIndex(alignmentType, (int)aPlaylistIndex);
				if(doDebug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 2 + 5), playlistIndex, aStore, aPlaylistIndex, timeAdjustment, storeEntry));
				if (storeEntry == null)
				{
					aStore = null;
					aPlaylistIndex = -1;
					timeAdjustment = 0;
				}
			}
			else
			{
				if(doDebug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 462 / 82), dvrStore, playlistIndex));
			}
		}
		
		DvrMbrAlignedEntry aligned = new DvrMbrAlignedEntry(dvrStore, playlistIndex, aStore, aPlaylistIndex, timeAdjustment);
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(11 * 47, ""), dvrStore.getStreamName(), playlistIndex, aligned));
		
		return aligned;
	}
	
	/**
	 * The adjustment stored in the result is timestamp minus the store-adjusted time. For example,
	 * a request at 10000 adjusted to 9800 gives 200.
	 */
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore dvrStore, long timestamp)
	{
		IDvrStreamStore aStore = null;
		long aTimestamp = timestamp;
		int playlistIndex = -1;
		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(14 - -42, ""), dvrStore.getStreamName(), timestamp));
				for (DvrPlaylistAlignmentEntry tableEntry : sortedMap.values())
				{
					logManifestEntries(tableEntry.getStore());
					WMSLoggerFactory.getLogger(logClass).info(Base64.startsWith(2 - -64, "") + tableEntry);
				}
			}
		}

		// make sure the highwater calculations are current before we try to calculate an alignment
		recalculateHighwater();
		// attempt to shortcut resolution first
		DvrPlaylistAlignmentEntry targetEntry = get(dvrStore.getStreamName());
		
		boolean doAttemptAlternative = false;
		if (targetEntry != null)
		{
			doAttemptAlternative =  targetEntry.hasAlternativeByTime(timestamp);
			
			if (!doAttemptAlternative)
			{
				aTimestamp = targetEntry.getStoreAdjustedTime(timestamp);
				
				// look up the store entry at the adjusted time, falling back to the closest start time
				DvrManifestEntry entry = dvrStore.getRecordedEntryByTime(alignmentType, aTimestamp);
				if (entry == null)
				{
					// When no chunk covers the exact adjusted time, the closest chunk start time
					// is tried before giving up on this store.
					long adjustedTStamp = dvrStore.getClosestStartTime(alignmentType, aTimestamp);
					entry = dvrStore.getRecordedEntryByTime(alignmentType, adjustedTStamp);
				}
				
				if (entry != null)
				{
					playlistIndex = entry.getIndex();
					aStore = dvrStore;
				}
				else
				{
					if(doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(14 + 101, ""), timestamp, dvrStore.getStreamName(), aTimestamp));
					doAttemptAlternative = true;
					recalculateAlignment(false);
					aStore = null;
				}
			}
		}
		
		// fall back to the other bitrates
		if (doAttemptAlternative)
		{
			// findAlignmentByTime receives the timestamp through its playlistIndex parameter and
			// matches entries by time, not by index.
			targetEntry = findAlignmentByTime(dvrStore, timestamp);
			if (targetEntry != null)
			{
				aTimestamp = targetEntry.getStoreAdjustedTime(timestamp);
				aStore = targetEntry.getStore();
				DvrManifestEntry entry = aStore.getRecordedEntryByTime(alignmentType, aTimestamp);
				if(entry == null)
				{
					aStore = null;
					playlistIndex = -1;
				}
				else
					playlistIndex = entry.getIndex();
				if(doDebug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(-58 - -60, ""), timestamp, aStore, aTimestamp, entry));
			}
			else if(doDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(915 / 133, ""), dvrStore, timestamp));
			}
		}
		
		DvrMbrAlignedEntry aligned = new DvrMbrAlignedEntry(dvrStore, timestamp, aStore, playlistIndex, timestamp-aTimestamp);
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(57 * 29, ""), dvrStore.getStreamName(), timestamp, aligned));
		
		return aligned;
	}

	
	private final void logManifestEntries(IDvrStreamStore store)
	{
		if(doDebug)
		{
			// Always dumps manifest channel 9, whatever alignmentType is.
			DvrChannelManifest channelManifest = store.getManifest().getManifestChannel(9);
			DvrManifestEntry entry = channelManifest.getFirstEntry();
			DvrManifestEntry e2 = channelManifest.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 113 - 109), store.getStreamName(), entry.getIndex(), e2.getIndex(), entry, e2));
		}
	}
	
	
	/**
	 * Works on a snapshot taken under the lock and then checks without it. It only acts when two
	 * or more entries exist, and it always requests a partial recalculation.
	 */
	private final void recalculateIfMissing(long playlistIndex)
	{
		DvrPlaylistAlignmentEntry[] entries = new DvrPlaylistAlignmentEntry[0];
		
		synchronized(this)
		{
			entries = sortedMap.values().toArray(entries);
		}
		
		boolean doRecalculateFull = false;	
		boolean doRecalculate = false;
		if (entries.length > 1)
		{
			for (DvrPlaylistAlignmentEntry entry : entries)
			{
				// Recalculates when the requested index lies beyond an entry's last playlist index
				// and that entry cannot serve it. The first such entry ends the scan.
				doRecalculate = playlistIndex > entry.getLastPlaylistIndex() && !entry.hasEntry(playlistIndex);
				if (doRecalculate)
					break;
			}
		}
		
		if (doRecalculate)
			recalculateAlignment(doRecalculateFull);
		
	}

	@Override
	public void recalculateHighwater()
	{
		if (needsFullRebuild())
			recalculateAlignment(true);
		else if (needsRecalculated())
			recalculateAlignment(false);
	}
	

	/**
	 * Rebuilds the alignment entries. The argument is true only when recalculateHighwater finds a
	 * full rebuild is needed.
	 */
	public abstract void recalculateAlignment(boolean clearExpired);

	/**
	 * Looks at the stream timing of all aligned entries to see if the alignment needs to be recalculated.
	 * 
	 * 	1. An entry has ended on a timing gap and an entry has drifted more than 500 since the last alignment, or
	 *  2. Two entries differ by more than 100 in their drift since the last alignment.
	 *  
	 * @return true if we need to recalculate the offset and false otherwise
	 */
	public boolean needsRecalculated()
	{
		// Both flags accumulate across entries, so a gap in one entry and a drift over 500 in
		// another also return true.
		boolean shiftInTiming = false;
		boolean hitGap = false;
		DvrPlaylistAlignmentEntry[] entries = new DvrPlaylistAlignmentEntry[0];
		
		synchronized(this)
		{	
			entries = sortedMap.values().toArray(entries);
			if (entries.length <= 1)
				return false;
		}
		for (int i=0; i < entries.length; i++)
		{
			DvrPlaylistAlignmentEntry entry = entries[i];
			
			if (entry.endedOnGap())
				hitGap = true;
			
			long deltaSinceAlignment = entry.getDeltaSinceLastAlignment(alignmentType);			
			if (Math.abs(deltaSinceAlignment) > 500)
				shiftInTiming = true;
			
			if (hitGap && shiftInTiming)
				return true;

			// compare our stored timing for each bitrate to see if they have drifted out of alignment
			for (int j=i+1; j < entries.length; j++)
			{				
				long otherDelta = entries[j].getDeltaSinceLastAlignment(alignmentType);
				long diff = Math.abs(deltaSinceAlignment - otherDelta);
				if (diff > 100)
					return true;
			}
		}
		
		return false;
	}

	
	/**
	 * With no entries no rebuild is needed. With one entry a rebuild is needed when it has no
	 * store items. With more, any entry whose last aligned store index is no longer in its store's
	 * manifest forces a rebuild.
	 */
	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry[] latestEntries = new DvrPlaylistAlignmentEntry[0];

		
		synchronized(this)
		{
			latestEntries = sortedMap.values().toArray(latestEntries);
			
			if (latestEntries.length < 1)
				return false;
			else if (latestEntries.length == 1)
				return latestEntries[0].getStoreItems().isEmpty();
		}
		for (DvrPlaylistAlignmentEntry entry : latestEntries)
		{
			long lastChunk = entry.getLastAlignmentStoreIndex();
			try
			{
				DvrManifestEntry manifestEntry = entry.getStore().getManifest().getManifestChannel(alignmentType).getRecordedEntryByIndex((int)lastChunk);
				if (manifestEntry == null)
					return true;
				
			}
			catch(Exception e)
			{
			}
		}
		
		return false;
	}

	
	/**
	 * Lower bitrates come back in ascending order and are reversed, so the closest lower bitrate
	 * is checked first. Higher bitrates are searched only when no lower one holds the index.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentByIndex(IDvrStreamStore dvrStore, long playlistIndex)
	{
		DvrPlaylistAlignmentEntry foundEntry = null;
		List<DvrPlaylistAlignmentEntry> bitrateEntries = getAlignmentsBefore(dvrStore);
		if(!bitrateEntries.isEmpty())
		{
			Collections.reverse(bitrateEntries);
			foundEntry = findEntryByIndex(playlistIndex, bitrateEntries);
		}
		
		if(foundEntry == null)
		{
			bitrateEntries = getAlignmentsAfter(dvrStore);
			if(!bitrateEntries.isEmpty())
				foundEntry = findEntryByIndex(playlistIndex, bitrateEntries);
		}
		
		return foundEntry;
	}

	private final DvrPlaylistAlignmentEntry findAlignmentByTime(IDvrStreamStore dvrStore, long playlistIndex)
	{
		DvrPlaylistAlignmentEntry foundEntry = null;
		List<DvrPlaylistAlignmentEntry> bitrateEntries = getAlignmentsBefore(dvrStore);
		if(!bitrateEntries.isEmpty())
		{
			Collections.reverse(bitrateEntries);
			foundEntry = findEntryByTime(playlistIndex, bitrateEntries);
		}
		
		if(foundEntry == null)
		{
			bitrateEntries = getAlignmentsAfter(dvrStore);
			if(!bitrateEntries.isEmpty())
				foundEntry = findEntryByTime(playlistIndex, bitrateEntries);
		}
		return foundEntry;
	}
	
	/**
	 * Returns the first entry in list order that holds the time, or null when none does.
	 */
	private final DvrPlaylistAlignmentEntry findEntryByTime(long timeScameStamp, List<DvrPlaylistAlignmentEntry> bitrateEntries)
	{
		DvrPlaylistAlignmentEntry foundEntry = null;
		for(DvrPlaylistAlignmentEntry entry : bitrateEntries)
		{
			if(entry.hasEntryByTime(timeScameStamp))
			{
				foundEntry = entry;
				break;
			}
		}
		return foundEntry;
	}
	
	private final DvrPlaylistAlignmentEntry findEntryByIndex(long playlistIndex, List<DvrPlaylistAlignmentEntry> bitrateEntries)
	{
		DvrPlaylistAlignmentEntry foundEntry = null;
		for(DvrPlaylistAlignmentEntry entry : bitrateEntries)
		{
			if(entry.hasEntry(playlistIndex))
			{
				foundEntry = entry;
				break;
			}
		}
		return foundEntry;
	}


	@Override
	public String getId()
	{
		return id;
	}


	@Override
	public int getAlignmentType()
	{
		return alignmentType;
	}


	/**
	 * Returns the key view of orderedStores itself. The lock covers only the call, not later
	 * iteration by the caller.
	 */
	@Override
	public synchronized Set<Long> getBitRates()
	{
		return orderedStores.keySet();
	}


	@Override
	public synchronized Set<Long> getLowerBitRates(Long bitRate)
	{
		// headMap excludes bitRate, so only strictly lower rates are copied into a fresh set. For
		// {400, 800, 1600} and 800, the result is {400}.
		Set<Long> subset = orderedStores.headMap(bitRate).keySet();
		Set<Long> result = new TreeSet<Long>();
		result.addAll(subset);
		return result;
	}


	@Override
	public synchronized Set<Long> getHigherBitRates(Long bitRate)
	{
		// tailMap includes bitRate, so it is removed after copying. For {400, 800, 1600} and 800,
		// the result is {1600}.
		Set<Long> subset = orderedStores.tailMap(bitRate).keySet();
		Set<Long> result = new TreeSet<Long>();
		result.addAll(subset);
		result.remove(bitRate);
		return result;
	}


	@Override
	public synchronized IDvrStreamStore getStore(Long bitRate)
	{
		return orderedStores.get(bitRate);
	}

	@Override
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}

	
	@Override
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale ts)
	{
		timeScale = ts;
	}
	
	@Override
	public int getMinimumGapSize()
	{
		// With the defaults, UTC alignment uses 750 and packet-time alignment uses 100.
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minimumUtcTimeGapSize : minimumPacketTimeGapSize; 
	}

	/**
	 * Of the recording events, only timeReset acts. It refreshes the alignment, and the other
	 * callbacks do nothing.
	 */
	@Override
	public void recordingResumed(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingReset(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingPaused(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingStopped(IDvrStreamStore store)
	{
		
	}

	@Override
	public void timeReset(IDvrStreamStore store, long timecode, long wallclock, TimeMapRecord timeMapEntry)
	{
		recalculateHighwater();
	}
	@Override
	public void recordingStarted(IDvrStreamStore store)
	{
	}
}
