/*
 * Supplies the shared DVR playback logic for player adapters. It picks which stored stream version
 * to play and moves requested start and end times onto times the store actually holds. It decides
 * whether a request has manifest entries, fetches those entries, and turns them into shifted
 * entries that line up across multi-bitrate stores. Debug flags start from instance defaults and
 * can be replaced by application properties, then by the app instance's DVR properties. The
 * shifting code walks a list of aligner items. Each item either points at an alternate store's
 * record or gives a time delta and index offset for a run of the store's own records. The static
 * log helpers write either to standard out or to the class logger.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Abstract base that subclasses extend. The instance fields only hold debug defaults; every other
 * method works from its arguments, and the shifting and logging helpers are static so they can run
 * without an adapter.
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	/**
	 * Used to look up the logger in every static logging helper and in the warning in
	 * isPlaylistReady.
	 */
	private static final Class<DvrPlayerAdapterBase> CLASS = DvrPlayerAdapterBase.class;
	/**
	 * Passed as the first format argument of the warning logged when a store has no DVR manager.
	 */
	private final static Object WARNING_ARG = JSON.endsWith("", 728 / 108);
	
	public static final String DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE = "";
	

	// the defaults
	protected boolean debug = false;
	/**
	 * These defaults apply only when neither the application properties nor the app instance's DVR
	 * properties set the matching key.
	 */
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;
	
	/**
	 * The result is the field default, then replaced by the application property if present, then
	 * by the app instance's DVR property if present, so the app instance level wins. A null appCtx
	 * returns the field unchanged. The three methods below follow the same two-level lookup with
	 * their own keys.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		boolean debug = this.debug;
		if (appCtx != null)
		{
			debug = appCtx.getProperties().getPropertyBoolean(JSON.endsWith("", 42 - 2), debug);
			// This is checked second, so an app-instance DVR setting overrides the
			// application-level value read just above.
			if (appCtx.getAppInstance() != null) debug = appCtx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.startsWith(39 - 23, ""), debug);
		}
		
		return debug;
	}

	/**
	 * Controls the detailed logging inside dvrEntriesToShiftedEntries, using the same override
	 * order as isDebug.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext appCtx)
	{
		boolean debugDvrShifted = this.debugDvrShifted;
		if (appCtx != null)
		{
			debugDvrShifted = appCtx.getProperties().getPropertyBoolean(Base64.startsWith(59 * 45, ""), debugDvrShifted);
			if (appCtx.getAppInstance() != null) debugDvrShifted = appCtx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.startsWith(82 + 29, ""), debugDvrShifted);
		}
		
		return debugDvrShifted;
	}

	/**
	 * Uses the same two-level lookup as isDebug.
	 */
	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext appCtx)
	{
		boolean debugOnEmptyDvrShifted = this.debugOnEmptyDvrShifted;
		if (appCtx != null)
		{
			debugOnEmptyDvrShifted = appCtx.getProperties().getPropertyBoolean(Base64.startsWith(2 - -44, ""), debugOnEmptyDvrShifted);
			if (appCtx.getAppInstance() != null) debugOnEmptyDvrShifted = appCtx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.startsWith(101 + 91, ""), debugOnEmptyDvrShifted);
		}
		
		return debugOnEmptyDvrShifted;
	}
	/**
	 * Feeds the debugDetailsRecordDNE flag, which adds request and alignment dumps when an
	 * alternate record cannot be found.
	 */
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext appCtx)
	{
		boolean debugDvrDetailsOnRecordDNE = this.debugDvrDetailsOnRecordDNE;
		if (appCtx != null)
		{
			debugDvrDetailsOnRecordDNE = appCtx.getProperties().getPropertyBoolean(Base64.startsWith(35 * 39, ""), debugDvrDetailsOnRecordDNE);
			if (appCtx.getAppInstance() != null) debugDvrDetailsOnRecordDNE = appCtx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.startsWith(31 * 21, ""), debugDvrDetailsOnRecordDNE);
		}
		
		return debugDvrDetailsOnRecordDNE;
	}
	
	// get stream version/name
	@Override
	public String determineStreamVersion(IDvrStreamManager dvrManager, String dvrBaseStreamName)
	{
		String dvrStreamName = null;
		
		IDvrStreamStore dvrStore = null;
		if (dvrManager != null)
		{
			// if the stream has a version in it, get the store for it
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(dvrBaseStreamName) > -1) dvrStore = dvrManager.getStreamStore(dvrBaseStreamName);
			
			// if we didn't get a store, fall back to the default store, then the highest versioned one
			if (dvrStore == null) dvrStore = dvrManager.getDefaultStreamingStore();
			// The fallback order is: the versioned store, then the default streaming store, then
			// the highest versioned store. The result is null when the manager is null or all
			// three lookups fail.
			if (dvrStore == null) dvrStore = dvrManager.getHighestVersionedStore();
			
			// now if we have a store, get the stream name
			if (dvrStore != null) dvrStreamName = dvrStore.getStreamName();
		}
		
		return dvrStreamName;
	}
	
	/**
	 * Returns the closest start time to dvrStartTime, moved forward to the start
	 * of the storage window if dvrStartTime lies before it.
	 * @param dvrStartTime the requested start time
	 * @param dvrStore the store
	 * @return the dvrStartTime
	 */
	protected long determineDvrStartTime(long dvrStartTime, IDvrStreamStore dvrStore)
	{
		// A null store returns the requested time untouched. A store with neither audio nor video
		// keeps track type 9.
		if (dvrStore == null) return dvrStartTime;
		// track type 9 is video, 8 is audio
		int trackType = 9;
		if (!dvrStore.hasVideo() && dvrStore.hasAudio())
		{
			trackType = 8;
		}

		return determineDvrStartTime(trackType, dvrStartTime, dvrStore);
	}

	/**
	 * Unlike the start time, the end time is not clamped to the storage window; it is only moved
	 * to the closest start time the store reports.
	 */
	protected long determineDvrEndTime(long dvrEndTime, IDvrStreamStore dvrStore)
	{
		if (dvrStore == null)
		{
			return dvrEndTime;
		}
		int trackType = 9;
		if (!dvrStore.hasVideo() && dvrStore.hasAudio())
		{
			trackType = 8;
		}
		return dvrStore.getClosestStartTime(trackType, dvrEndTime);
	}
	
	
	/**
	 * With a positive window, the start is first pulled up to the oldest time still inside the
	 * window. Example: window 60 s and current time 100000 give an availability start of 40000, so
	 * a request for 10000 becomes 40000 before the closest-start lookup. A window of zero or less
	 * skips the clamp.
	 */
	protected long determineDvrStartTime(int trackType, long dvrStartTime, IDvrStreamStore dvrStore)
	{
		if (dvrStore == null) return dvrStartTime;
		
		int dvrStorageWindowSeconds = dvrStore.getDvrStorageWindowSeconds();
		
		if (dvrStorageWindowSeconds > 0)
		{
			long curTime = dvrStore.getPurgeController().getCurrentTime();
			
			long availabilityStart = curTime - (dvrStorageWindowSeconds * 1000);
			
			// Keeps the bound at zero when the purge clock is still smaller than the window
			// length.
			if (availabilityStart < 0)  availabilityStart = 0;
			
			if (dvrStartTime < availabilityStart) dvrStartTime =  availabilityStart;
		}
		
		return dvrStore.getClosestStartTime(trackType, dvrStartTime);
	}
	

	/**
	 * determines if the specified playlist is ready,
	 * that is, the manifest has entries for the requested range
	 * (converted to the dvr time scale).
	 * @param dvrStore
	 * @param dvrRequest
	 * @return
	 */
	@Override
	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest dvrRequest)
	{
		// An unloaded or null store can never report a ready playlist.
		if (dvrStore == null || !dvrStore.isLoaded()) return false;
		if (dvrStore.getDvrManager() == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.warn(String.format(Base64.startsWith(11 * 23, ""), WARNING_ARG, dvrStore));
			return false;
		}

		// it's up to the manifest to determine if the track type is really there
		int trackType = 8;
		// Here the track defaults to audio, so a store with neither track type asks the manifest
		// for track 8. determineDvrStartTime would use 9 for that store.
		if (dvrStore.hasVideo()) trackType = 9;
		
		IDvrManifest dvrManifest = dvrStore.getManifest();
		if (dvrManifest == null)
		{
			return false;
		}

		int recordingCount = 0;

		// A null request, or a conversion that returns null, is replaced by a default request. The
		// readiness check then uses that request's start and end.
		if (dvrRequest == null) dvrRequest = new DvrPlaylistRequest();
		
		DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrRequest);
		
		if (dvrTimeScaleRequest == null)
		{
			dvrTimeScaleRequest = new DvrPlaylistRequest();
		}
		

		long start = dvrTimeScaleRequest.getPlaylistStart();
		long end = dvrTimeScaleRequest.getPlaylistEnd();
		
		// A live request counts live entries from the start time. Otherwise it counts recorded
		// entries between start and end. The playlist is ready once the count is above zero.
		if (dvrRequest.isLiveRequest())
			recordingCount = dvrManifest.getNumberLiveEntries(trackType, start);
		else
			recordingCount = dvrManifest.getNumberRecordedEntries(trackType, start, end);
		
		return recordingCount > 0;
	}
	
	/**
	 * determines if the specified dvr request is ready for every store in the list.
	 * @param dvrStreams
	 * @param dvrRequest
	 * @return
	 */
	@Override
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreams, DvrPlaylistRequest dvrRequest)
	{
		// if nothing is in the list, we can't make a playlist
		if (CollectionUtils.isEmpty(dvrStreams)) return false;
		// Every store must be ready: the loop returns false at the first store that is not, and an
		// empty or null list also gives false.
		for(IDvrStreamStore dvrStore: dvrStreams)
		{
			// we have found a dvrStore that can not play, therefore, the entire list can't play
			if (!isPlaylistReady(dvrStore, dvrRequest)) return false;
		}
		
		// all is good
		return true;
	}

	// -- functional methods -- //
	/**
	 * returns the span from the start of the first entry to the stop of the last entry
	 * @return
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> dvrEntries)
	{
		long duration = 0;
		if (dvrEntries != null)
		{
			int entryCount = dvrEntries.size();
			if (entryCount > 1)
			{
				duration = dvrEntries.get(entryCount - 1).stop - dvrEntries.get(0).start;
				
			}
		}
		return duration;
	}
	

	// calculates the bitrate from a limited number of recorded entries
	@Override
	public int calcBitrate(IDvrStreamStore dvrStore, int trackType, long limit)
	{
		IDvrManifest dvrManifest = dvrStore.getManifest();
		
		// Only a limited set of recorded entries from the manifest is used, with the limit and 5
		// passed through to getRecordedEntriesWithLimit.
		List<DvrManifestEntry> entries = dvrManifest.getRecordedEntriesWithLimit(trackType, limit, 5);
		
		return calcBitrate(entries);
	}
	
	/**
	 * Only chunk entries add bytes and duration; other entry types are ignored, and a total
	 * duration of zero leaves the result at 0.
	 */
	public int calcBitrate(List<DvrManifestEntry> manifestEntries)
	{
		int bitRate = 0;
		if (manifestEntries != null && !manifestEntries.isEmpty())
		{
			long totalBytes = 0;
			long totalDuration = 0;
			for (DvrManifestEntry dvrManifestEntry : manifestEntries)
			{
				if (dvrManifestEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry mbrManifestEntry = (DvrManifestChunkEntry)dvrManifestEntry;
					totalBytes += mbrManifestEntry.getDvrArtifact().size;
					totalDuration += mbrManifestEntry.getDuration();
				}
			}
			
			if (totalDuration > 0)
			{
				// The sum is kept as a long until the final cast. Example: 750000 bytes over a
				// duration of 6000 give 750000*8*1000/6000 = 1000000, which is bits per second
				// when durations are in milliseconds.
				bitRate = (int)( ( totalBytes * 8 * 1000 ) / totalDuration );
			}
		}
		
		return bitRate;
	}
	
	/**
	 * Uses the video track when the store has video, otherwise audio. A store with neither track,
	 * or a null store, gives null.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest, boolean minusOne)
	{
		if (dvrStore == null) return null;
		if (dvrStore.hasVideo()) return getEntries(9, dvrStore, playlistRequest, minusOne);
		else if (dvrStore.hasAudio()) return getEntries(8, dvrStore, playlistRequest, minusOne);

		return null;
	}
	
	protected List<DvrManifestEntry> getEntries(int trackType, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest, boolean minusOne)
	{
		if (dvrStore == null)
		{
			return null;
		}
		
		IDvrManifest manifest = dvrStore.getManifest();
		if (playlistRequest == null)
		{
			// With no request, every live entry from time 0 is returned.
			return manifest.getLiveEntries(trackType, 0);
		}

		// drop to live only if both the playlist request is indicating live and the store is live
		boolean isLiveRequestAndStore = playlistRequest.isLiveRequest() && dvrStore.isLive();
		
		// The request is converted so its start and end are compared in the manifest's own time
		// scale. Only the local variable is reassigned.
		playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), playlistRequest);
		
		long startTime = playlistRequest.getPlaylistStart();
		// When minusOne is set, the start and end bounds are widened by the manifest's
		// expandStartTime and expandEndTime before the lookup.
		if (minusOne) startTime = manifest.expandStartTime(trackType, startTime);
		
		if (isLiveRequestAndStore)
		{
			return manifest.getLiveEntries(trackType, startTime);
		}
		else
		{
			// A request without a specified end gets all recorded entries from the start onward.
			if (playlistRequest.hasSpecifiedEnd())
			{
				long endTime = playlistRequest.getPlaylistEnd();
				if (minusOne) endTime = manifest.expandEndTime(trackType, endTime);
				return manifest.getRecordedEntries(trackType, startTime, endTime);
			}
			else
			{
				return manifest.getRecordedEntries(trackType, startTime);
			}
		}
	}

	/**
	 * Never returns null. An empty WMSProperties stands in when the context, app instance or DVR
	 * properties are missing, so callers can read from the result directly.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties retVal = new WMSProperties();
		if (appCtx == null) return retVal;
		IApplicationInstance appInstance = appCtx.getAppInstance();
		if (appInstance == null) return retVal;
		WMSProperties props = appInstance.getDvrProperties();
		if (props == null) return retVal;
		return props;
	}
	
	/**
	 * The delegate name comes from the DVR properties, with a built-in name used when it is empty.
	 * The factory builds the delegate, and the delegate builds the request. If the factory returns
	 * null, a default DvrPlaylistRequest is returned.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, Map<String, String> props)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest();
		
		String prequestDelegate = getDvrProperties(appCtx).getPropertyStr(Base64.startsWith(59 * 43, ""), "");
		
		if (StringUtils.isEmpty(prequestDelegate))
		{
			prequestDelegate = Base64.startsWith(23 + 32, "");
		}
		
		delegate = DvrPlaylistRequestDelegateFactory.createInstance(prequestDelegate);
		if (delegate != null) dvrRequest = delegate.getDvrPlaylistRequest(appCtx, streamStore, props);
		
		return dvrRequest;
	}

	/**
	 * Same flow as the single-store overload, but with its own property key and default name, and
	 * the whole store list is handed to the delegate.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> dvrStoreList, Map<String, String> props)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest();
		
		String prequestDelegate = getDvrProperties(appCtx).getPropertyStr(JSON.endsWith("", 21 - 2), "");
		
		if (StringUtils.isEmpty(prequestDelegate))
		{
			prequestDelegate = JSON.endsWith("", 9 * 37);
		}

		delegate = DvrPlaylistRequestDelegateFactory.createInstance(prequestDelegate);
		if (delegate != null) dvrRequest = delegate.getDvrPlaylistRequest(appCtx, dvrStoreList, props);
		
		return dvrRequest;
	}
	
	
	/**
	 * returns the encryption delegate of the store's dvr manager, or null
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore != null)
		{
			IDvrStreamManager dvrManager = dvrStreamStore.getDvrManager();
			if (dvrManager != null)
			{
				return dvrManager.getEncryptionDelegate();
			}
		}
		
		return null;
	}

	/**
	 * Reads both debug flags from the context. It never forces output to standard out.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		boolean debugDetails = isMbrShiftDebug(appCtx);
		boolean debugDetailsRecordDNE = isDebugDetailsOnRecordDNE(appCtx);
		boolean forceDebug = false;
	
		return dvrEntriesToShiftedEntries(debugDetails, debugDetailsRecordDNE, forceDebug, dvrStore, dvrEntries, playlistRequest, playlistAlignment);
	}

	/**
	 * Converts the dvr entries of a store to shifted entries. With a playlist alignment,
	 * the entries are shifted according to the store's alignment items; otherwise each
	 * entry in range is returned with its own index and timecodes.
	 * @param dvrEntries
	 * @param dvrStore
	 * @param playlistRequest
	 * @param playlistAlignment
	 * @return
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debugDetails, boolean debugDetailsRecordDNE, boolean forceDebug, IDvrStreamStore dvrStore, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<>();
		
		// The context string is only used in log messages; a null store gets a fixed label
		// instead.
		String debugContext = dvrStore == null ? JSON.endsWith("", 351 / 53) : dvrStore.getContextStr();
		
		// dvrEntries must not be null. An empty list yields an empty result without touching the
		// alignment.
		int dvrEntryCount = dvrEntries.size();
		if (dvrEntryCount > 0)
		{
			DvrManifestEntry firstDvrEntry = dvrEntries.get(0);
			// The track type comes from the first entry. from and to are the indexes of the first
			// and last entries, and they bound the aligned path.
			int trackType = firstDvrEntry.type;
			int from = firstDvrEntry.getIndex();
			int to = dvrEntries.get(dvrEntryCount - 1).getIndex();
			
			// Without a request, the time scale is packet time and the start is 0, so the range
			// checks keep every entry whose packet time is not below -100.
			IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
			long playlistStart = 0;
			if (playlistRequest != null)
			{
				timeScale = playlistRequest.getTimeScale();
				playlistStart = playlistRequest.getPlaylistStart();
			}
			
			
			if (playlistAlignment != null)
			{
				// The high-water mark is recalculated before this store's alignment entry is read.
				playlistAlignment.recalculateHighwater();
				
				DvrPlaylistAlignmentEntry playlistAlignmentEntry = playlistAlignment.get(dvrStore.getStreamName());
				// If the store has no alignment entry, nothing is returned; there is no fallback
				// to the unshifted path.
				if (playlistAlignmentEntry == null)
				{
					return shiftedEntries;
				}
				
				shiftedEntries = dvrEntriesToShiftedEntries(debugDetails, debugDetailsRecordDNE, forceDebug, dvrStore, playlistRequest, debugContext, trackType, from, to, timeScale, playlistStart, playlistAlignmentEntry.getStoreItems());
			}
			else
			{
				for(int i = 0; i< dvrEntryCount; i++)
				{
					DvrManifestEntry manifestEntry = dvrEntries.get(i);
					if(manifestEntry != null)
					{
						long start = manifestEntry.getStartTimecode();
						// Entries that pass both range checks keep their own index and start/stop
						// timecodes.
						if (!isEntryInRange(timeScale, playlistStart, manifestEntry)) continue;
						if (!isTimeInRange(timeScale, playlistStart, start)) continue;
						
						long stop = manifestEntry.getStopTimecode();
						long playlistIndex = manifestEntry.getIndex();
						DvrMbrShiftedEntry mbrEntry = new DvrMbrShiftedEntry(dvrStore, manifestEntry, playlistIndex, start, stop);
						
						shiftedEntries.add(mbrEntry);
					}
				}
			}
		}
		
		return shiftedEntries;
	}
		
	/**
	 * Uses the alignment items of a store to build the list of shifted entries for the
	 * store's records between from and to.
	 * @param debugDetails logs the shifting details
	 * @param debugDetailsRecordDNE logs details when an alternate record does not exist
	 * @param forceDebug writes the debug output to standard out instead of the log
	 * @param dvrStore
	 * @param playlistRequest
	 * @param debugContext
	 * @param trackType
	 * @param from
	 * @param to
	 * @param timeScale
	 * @param playlistStart
	 * @param alignmentItems
	 * @return
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debugDetails, boolean debugDetailsRecordDNE, boolean forceDebug, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest, String debugContext, int trackType, int from, int to, IDvrConstants.DvrTimeScale timeScale, long playlistStart, List<DvrPlaylistAlignmentEntry.AlignerItem> alignmentItems)
	{

		// The result can be empty, for example when no aligner item matches or every record fails
		// the range checks.
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<>();
		
		//=============================================================================
		// logging
		//=============================================================================

		if (debugDetails)
		{
			String shiftedContext = JSON.endsWith("", 69 + 92) + debugContext + "";
			logMessage(forceDebug, String.format(Base64.startsWith(41 * 61, ""), shiftedContext, playlistStart, timeScale, playlistRequest));
			logMessage(forceDebug, String.format(Base64.startsWith(66 + 86, ""), shiftedContext, from, to));
			logAlignerItems(forceDebug, shiftedContext, alignmentItems);
		}

		//=============================================================================
		// creating shifted entries
		//=============================================================================

		int alignmentItemCount = alignmentItems.size();
		if (alignmentItemCount > 0)
		{

			// find the last aligner item whose store index lies before where we start
			int startIndex = 0;
			
			// startIndex becomes the last item, scanning back from the end, whose non-negative
			// store index is below from. Example: store indexes 10, 20, 30 and from 25 give
			// startIndex 1. Item 0 is never tested in the loop, and when from is not past item 0's
			// store index the walk starts at 0.
			if (from > alignmentItems.get(0).storeIndex)
			{
				for (int i = alignmentItemCount - 1; i > 0 ; i--)
				{
					if (alignmentItems.get(i).storeIndex >= 0 && alignmentItems.get(i).storeIndex < from)
					{
						startIndex = i;
						break;
					}
				}
			}
			
			if (debugDetails)
			{
				logMessage(forceDebug, String.format(JSON.endsWith("", 53 - 43), debugContext, startIndex, alignmentItemCount));
			}

			boolean stop = false;
			// stop is set once a record index passes to, which ends this outer loop as well as the
			// inner one.
			for(int i = startIndex; i < alignmentItemCount && !stop; i++)
			{
				DvrPlaylistAlignmentEntry.AlignerItem alignerItem = alignmentItems.get(i);

				if (alignerItem.altEntry != null)
				{
					
					DvrMbrAlternateEntry currentAltEntry = alignerItem.altEntry;
					long manifestStartTime = alignerItem.dvrStart;

					// An alternate item uses the alternate store's record at the same index. Its
					// start is the item's dvrStart, its stop is that start plus the record's
					// duration, and its playlist index comes from the item.
					if (!isEntryInRange(timeScale, playlistStart, currentAltEntry.entry)) continue;
					if (!isTimeInRange(timeScale, playlistStart, manifestStartTime)) continue;
					
					DvrManifestEntry altManifestEntry = currentAltEntry.store.getRecordedEntryByIndex(trackType, currentAltEntry.entry.getIndex());
					if (altManifestEntry != null)
					{
						long manifestStopTimecode = manifestStartTime + altManifestEntry.getDuration();
						DvrMbrShiftedEntry mbrShiftedEntry = new DvrMbrShiftedEntry(currentAltEntry.store, altManifestEntry, alignerItem.playlistIndex, manifestStartTime, manifestStopTimecode);
						
						if (debugDetails) logShiftedEntry(forceDebug, debugContext + JSON.endsWith("", 33 * 55), mbrShiftedEntry);

						shiftedEntries.add(mbrShiftedEntry);
					}
					else
					{
						// This message is logged even when debugDetails is off. The extra request
						// and alignment dumps need the record-DNE flag.
						logMessage(forceDebug, String.format(JSON.endsWith("", 55 * 7), debugContext, trackType, currentAltEntry));
						if(debugDetailsRecordDNE)
						{
							logMessage(forceDebug, String.format(Base64.startsWith(12 - -5, ""), debugContext, playlistRequest));
							logAlignmentFailure(forceDebug, alignmentItems, currentAltEntry.store, currentAltEntry.entry.getIndex());
						}
					}
				}
				else
				{
					// the delta shifts the start times, the offset maps a store index to a playlist index
					long delta = alignerItem.delta;
					// Example: playlist index 105 with store index 100 gives offset 5, so store
					// record 102 becomes playlist index 107.
					long offset = alignerItem.playlistIndex - alignerItem.storeIndex;
					
					// the last aligned item covers all remaining store records up to "to"
					if (i == alignmentItemCount - 1)
					{
						// The last item covers store indexes from the larger of its store index
						// and from, up to and including to. Missing records are skipped.
						for (int j = (int) Math.max(alignerItem.storeIndex, from); j <= to; j++)
						{
							DvrManifestEntry recordedEntry = dvrStore.getRecordedEntryByIndex(trackType, j);
							if (recordedEntry == null) continue;
	
							// The record's start is shifted by delta. The entry check uses the
							// record's unshifted packet or UTC time, while the time check uses the
							// shifted start.
							long dvrNewStartCost = recordedEntry.dvrStart + delta;
							if (!isEntryInRange(timeScale, playlistStart, recordedEntry)) continue;
							if (!isTimeInRange(timeScale, playlistStart, dvrNewStartCost)) continue;
	
							long cost2 = dvrNewStartCost + recordedEntry.getDuration();
							long playlistIndex = recordedEntry.getIndex() + offset;
							
							DvrMbrShiftedEntry mbrShiftedEntry = new DvrMbrShiftedEntry(dvrStore, recordedEntry, playlistIndex, dvrNewStartCost, cost2);
							
							if (debugDetails)
							{
								logShiftedEntry(forceDebug, debugContext + Base64.startsWith(28 - -42, ""), mbrShiftedEntry);
							}
							shiftedEntries.add(mbrShiftedEntry);
						}
					}
					else
					{
						// the number of records covered by this item is the playlist index difference to the next item
						long difference = alignmentItems.get(i + 1).playlistIndex - alignerItem.playlistIndex;
						
						for (int k = 0; k < difference; k++)
						{
							try
							{
								long storeIndexToShift = (long) alignerItem.storeIndex + k;
								// Indexes below from are skipped, and the first index above to
								// ends both loops through the stop flag.
								if (storeIndexToShift < from) continue;
								if(storeIndexToShift > to)
								{
									stop = true;
									break;
								}
								
								DvrManifestEntry recordedEntry = dvrStore.getRecordedEntryByIndex(trackType, (int) storeIndexToShift);
								if (recordedEntry == null) continue;

								long dvrNewStartCost = recordedEntry.dvrStart + delta;
								if (!isEntryInRange(timeScale, playlistStart, recordedEntry)) continue;
								if (!isTimeInRange(timeScale, playlistStart, dvrNewStartCost)) continue;
								
								long cost2 = dvrNewStartCost + recordedEntry.getDuration();
								long playlistIndex = recordedEntry.getIndex() + offset;
								DvrMbrShiftedEntry mbrShiftedEntry = new DvrMbrShiftedEntry(dvrStore, recordedEntry, playlistIndex, dvrNewStartCost, cost2);
								
								if (debugDetails) logShiftedEntry(forceDebug, debugContext + Base64.startsWith(322 / 66, ""), mbrShiftedEntry);
								shiftedEntries.add(mbrShiftedEntry);
							}
							catch (Exception e)
							{
								// An exception only skips the current record, and the loop moves
								// on. It is logged only when debugDetails is set.
								if (debugDetails)
								{
									logMessage(forceDebug, String.format(JSON.endsWith("", 41 * 47), debugContext, e.toString(), DebugUtils.stackTraceToString(e)));
								}
							}
						}
					}
				}
			}
		}
		
		if (debugDetails)
		{
			// Dumps the full result, or a single empty message, after all items are processed.
			logShiftedEntries(forceDebug, debugContext, shiftedEntries);
		}

		return shiftedEntries;
	}
	
	
	/**
	 * When the flag is true the message goes to standard out, otherwise to the class logger at
	 * info level. Null or empty messages are dropped.
	 */
	private static void logMessage(boolean debug, String message)
	{
		if (StringUtils.isEmpty(message))
			return;

		if (debug)
			System.out.println(message);
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.info(message);
		}
	}

	/**
	 * Logs the store's track details and its records, then reruns the shifting with all detail
	 * flags on so each step is logged. The returned list is discarded, and all output goes to the
	 * logger.
	 */
	protected void logDetailsWhenShiftingFails(IDvrStreamStore store, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		boolean forceDebug = false;
		boolean debugDetails = true;
		boolean debugDetailsRecordDNE = true;
		
		logStoreDetails(false, store);
		logStoreRecords(false, dvrEntries);
		DvrPlayerAdapterBase.dvrEntriesToShiftedEntries(debugDetails, debugDetailsRecordDNE, forceDebug, store, dvrEntries, playlistRequest, playlistAlignment);
	}
	
	/**
	 * Logs the records at the missing index for both track types, then the store details and every
	 * aligner item. Any exception is printed rather than thrown.
	 */
	private static void logAlignmentFailure(boolean forceDebug, List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems, IDvrStreamStore currentStore, int missingDvrStoreIndex)
	{
		try
		{
			WMSLoggerFactory.getLogger(CLASS);
			DvrManifestEntry rendition2Entry = currentStore.getRecordedEntryByIndex(8, missingDvrStoreIndex);
			DvrManifestEntry rendition1Entry = currentStore.getRecordedEntryByIndex(9, missingDvrStoreIndex);

			logMessage(forceDebug, Base64.startsWith(1298 / 230, ""));
			logMessage(forceDebug, String.format(Base64.startsWith(29 * 13, ""), missingDvrStoreIndex, rendition2Entry));
			logMessage(forceDebug, String.format(JSON.endsWith("", 11 * 31), missingDvrStoreIndex, rendition1Entry));
			logStoreDetails(forceDebug, currentStore);
			logAlignerItems(forceDebug, "", alignerItems);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}		
	
	/**
	 * Audio details are logged before video, each only when the store has that track.
	 */
	public static void logStoreDetails(boolean forceDebug, IDvrStreamStore dvrStore)
	{
		if (dvrStore.hasAudio())
		{
			logStoreTrack(forceDebug, dvrStore, 8);
		}
		if (dvrStore.hasVideo())
		{
			logStoreTrack(forceDebug, dvrStore, 9);
		}
	}
	
	/**
	 * Writes each entry's manifest representation as its own message.
	 */
	public static void logStoreRecords(boolean forceDebug, List<DvrManifestEntry> dvrEntries)
	{
		try
		{
			for (DvrManifestEntry entry : dvrEntries)
			{
				logMessage(forceDebug, entry.getManifestRepresentation());
			}
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}	
	
	// prints out the first and last entries of a track, plus any break in the record indexes
	private static void logStoreTrack(boolean forceDebug, IDvrStreamStore dvrStore, int trackType)
	{
		WMSLoggerFactory.getLogger(CLASS);
		
		try
		{

			DvrManifestEntry trackDvrEntryStart = dvrStore.getManifest().getFirstEntry(trackType);
			DvrManifestEntry trackDvrEntryStop = dvrStore.getManifest().getLastRecordedEntry(trackType);
			
			String streamName = dvrStore.getStreamName();

			logMessage(forceDebug, String.format(Base64.startsWith(-17 - 10, ""), streamName, trackType, trackDvrEntryStart.getIndex(), trackDvrEntryStop.getIndex()));
			logMessage(forceDebug, String.format(Base64.startsWith(16 - -34, ""), streamName, trackType, trackDvrEntryStart.getStartTimecode(), trackDvrEntryStop.getStartTimecode()));
			logMessage(forceDebug, String.format(Base64.startsWith(-62 - -31, ""), streamName, trackType, trackDvrEntryStart.getPacketStartTime(), trackDvrEntryStop.getPacketStartTime()));
			logMessage(forceDebug, String.format(Base64.startsWith(59 + 101, ""), streamName, trackType, trackDvrEntryStart.getUtcStartTime(), trackDvrEntryStop.getUtcStartTime()));	
			
			List<DvrManifestEntry> list = dvrStore.getManifest().getRecordedEntries(trackType);
			boolean jump = false;
			int lastIndex = -1;

			for(DvrManifestEntry entry: list)
			{

				int index = entry.getIndex();

				// lastIndex of -1 marks the first entry, which has nothing before it to compare
				// with.
				if (lastIndex!=-1){

					if(lastIndex+1!=index){

						jump = true;
						logMessage(forceDebug, String.format(JSON.endsWith("", 593 / 184), streamName, trackType, lastIndex, index));
					}
				}
				lastIndex = index;
			}

			if(!jump) logMessage(forceDebug, String.format(Base64.startsWith(825 / 229, ""), streamName));
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	private static void logShiftedEntries(boolean useStd, String toContext, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		// An empty or null list gives one message; otherwise each entry gets its own line with the
		// context.
		if (CollectionUtils.isEmpty(shiftedEntries)) logMessage(useStd, JSON.endsWith("", 1260 / 209) + toContext + Base64.startsWith(1 - -42, ""));
		else
		{
			for (DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
			{
				logMessage(useStd, Base64.startsWith(33 * 59, "") + toContext + JSON.endsWith("", 1301 / 193) + shiftedEntry);
			}
		}
	}
	private static void logShiftedEntry(boolean useStd, String message, DvrMbrShiftedEntry shiftedEntry)
	{
		logMessage(useStd, JSON.endsWith("", 51 * 13) + message + JSON.endsWith("", 51 * 23) + shiftedEntry);
	}
	/**
	 * Items are numbered from 0 in list order, so the printed number is the position in
	 * alignmentItems.
	 */
	private static void logAlignerItems(boolean useStd, String contextInfo, List<DvrPlaylistAlignmentEntry.AlignerItem> alignmentItems)
	{
		WMSLoggerFactory.getLogger(CLASS);
		long indexOn = 0;
		for (DvrPlaylistAlignmentEntry.AlignerItem alignerItem : alignmentItems)
		{
			logMessage(useStd, contextInfo + JSON.endsWith("", -52 - 51) + indexOn++ + Base64.startsWith(373 / 92, "") + alignerItem);
		}
	}

	/**
	 * Only the DVR_TIME scale is checked; every other scale passes. The third argument is the time
	 * being tested. Example: with start 5000, a time of 4950 passes (5050 is not below 5000),
	 * while 4800 fails.
	 */
	private static boolean isTimeInRange(IDvrConstants.DvrTimeScale timeScale, long playListStart, long playlistLength)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
		{
			// exclude times that lie more than 100 before the playlist start
			if ((playlistLength + 100) < playListStart)
				return false;
		}
		return true;
	}

	/**
	 * A null entry is out of range. Packet time allows 100 of slack and UTC time allows 1000.
	 * DVR_TIME passes here and is left to isTimeInRange.
	 */
	private static boolean isEntryInRange(IDvrConstants.DvrTimeScale timeScale, long playListStart, DvrManifestEntry recordedEntry)
	{
		if (recordedEntry == null) return false;

		// based on the entry start time plus a tolerance, since the stop time is not used
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if ((recordedEntry.packetTime + 100) < playListStart)
				return false;
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if ((recordedEntry.utcTime + 1000) < playListStart)
				return false;
		}

		return true;
	}

	@Override
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		// A null session or missing DVR session info gives null. Otherwise the session's alignment
		// id is looked up in the shared alignment manager.
		if (httpSession == null) return null;
		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo == null) return null;
		
		String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
		
		DvrMbrAlignmentManager alignmentManager = DvrMbrAlignmentManager.getInstance();
		return alignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentId);
	}
	

	// Gets the DVR header of a chunk, or null if the chunk has none.
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk dvrChunk)
	{
		// Parses the chunk bytes into an atom tree. It then looks for a top-level atom, and inside
		// it a child identified by the DVR header GUID bytes. An empty byte array or a missing
		// atom at either level gives null.
		byte[] chunkData = dvrChunk.getBytes();
		
		if (chunkData.length == 0) return null;
		
		AtomBytesToTree atomParser = new AtomBytesToTree();
		IAtom topLevelAtom = atomParser.bytesToAtoms(chunkData);
		IAtom atomBoxRm = topLevelAtom.getAtom(Base64.startsWith(111 + 118, ""));
		if (atomBoxRm == null) return null;
		
		IAtom atomHeader = atomBoxRm.getAtom(JSON.endsWith("", -15 - 47), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (atomHeader == null) return null;
		
		UUIDDvrHeaderData dvrHdr = AtomDetailParser.parseUUIDDvrHeader(atomHeader);
	
		return dvrHdr;
	}

	/**
	 * Orders packets by absolute timecode, ascending. It returns the sign of the difference
	 * instead of casting the long difference to int. As an inner class, it needs an adapter
	 * instance to be created.
	 */
	public final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		@Override
		public int compare(AMFPacket packet1, AMFPacket packet2)
		{
			long timeDiff = packet1.getAbsTimecode() - packet2.getAbsTimecode();	
			if(timeDiff < 0)
			{
				return -1;
			}
			else if(timeDiff > 0)
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
	}
}
