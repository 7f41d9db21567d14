/*
 * Builds a per-bitrate playlist map for a multi-bitrate DVR alignment. Each bitrate's recorded
 * chunk ranges are laid on one shared timeline, and holes are filled with chunks borrowed from
 * other bitrates. createAlignment and updateAlignment run the same pipeline: collect spans per
 * bitrate from each store's time map, add interior gaps between consecutive spans, add exterior
 * gaps measured against the combined begin and end of all bitrates, strip gaps that every bitrate
 * shares, and walk the remaining spans and gaps into DvrPlaylistAlignmentEntry objects. The span
 * array is indexed by the iteration order of alignment.getBitRates(), so every stage relies on
 * that set iterating in the same order each time it is fetched.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds only logging flags, the tolerance and minimum gap size, and the alignment it writes into;
 * spans and gaps are passed between steps as arrays rather than kept as state.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private boolean logAlignment = false;
	private boolean logDebug = false;
	private boolean logGaps = false;
	private boolean logToSystem = false;
	private static final Class<DvrMbrAlignmentResolver> logClass = DvrMbrAlignmentResolver.class;
	private IDvrMbrPlaylistAlignment alignment;
	/**
	 * Largest distance between a requested time and a chunk start that still counts as a direct
	 * match in findClosestEntry and findAlternateEntry; 1000 unless a property overrides it.
	 */
	private int timeTolerance = 1000;
	/**
	 * Copied once here and used by isGapLongEnough and the gap-fill loops, while the deduce and
	 * playlist methods call alignment.getMinimumGapSize() again on each run.
	 */
	private int minimumGapSize;
		
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;
		// Read before the properties so it is set even when the property lookups below change
		// nothing.
		this.minimumGapSize = alignment.getMinimumGapSize();
		WMSProperties props = alignment.getProperties();
		// Each flag is read from the alignment's properties, passing the field's current value as
		// the default.
		logAlignment = props.getPropertyBoolean(JSON.endsWith("", -45 - 59), logAlignment);
		logDebug = props.getPropertyBoolean(JSON.endsWith("", -46 - 62), logDebug);
		logGaps = props.getPropertyBoolean(JSON.endsWith("", 41 - -40), logGaps);
		logToSystem = props.getPropertyBoolean(JSON.endsWith("", 1238 / 202), logToSystem);
		// The tolerance is the only numeric setting read from properties; the minimum gap size
		// comes from the alignment itself.
		timeTolerance = props.getPropertyInt(Base64.startsWith(60 + 112, ""), timeTolerance);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Replaces all four flags at once, overriding whatever the constructor read from properties.
	 */
	public void setLogging(boolean logToSystem, boolean logAlignment, boolean logDebug, boolean logGaps)
	{
		this.logToSystem = logToSystem;
		this.logAlignment = logAlignment;
		this.logDebug = logDebug;
		this.logGaps = logGaps;
	}

	/**
	 * The order is required: interior and exterior gaps must both exist before removeDuplicateGaps
	 * intersects them, and createPlaylistMap reads the final gaps through getSpansAndGaps.
	 */
	@Override
	public void createAlignment()
	{
		DvrChunkSpans[] chunkSpans = getStoreSpans();
		deduceInteriorGaps(chunkSpans);
		deduceExteriorGaps(chunkSpans);
		removeDuplicateGaps(chunkSpans);
		createPlaylistMap(chunkSpans);
	}
	
	/**
	 * Same pipeline, but only chunks recorded after each bitrate's last alignment are collected,
	 * and they are appended to the existing entries; buildSpansSinceAlignment and
	 * updatePlaylistMap both call methods on the entry from getAlignmentByBitrate without a null
	 * check, so createAlignment must have run first.
	 */
	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] chunkSpans = getStoreSpansUpdate();
		deduceInteriorGaps(chunkSpans);
		deduceExteriorGaps(chunkSpans);
		removeDuplicateGaps(chunkSpans);
		updatePlaylistMap(chunkSpans);
	}
	
	/**
	 * Returns one slot per bitrate in set iteration order; a bitrate with no store keeps its slot
	 * as null so the indices stay aligned, and every later stage skips null slots.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRateSet = alignment.getBitRates();
		
		DvrChunkSpans[] chunkSpans = new DvrChunkSpans[bitRateSet.size()];
		int i = 0;
		for(Long bitRate : bitRateSet)
		{
			IDvrStreamStore store = alignment.getStore(bitRate);
			if (store == null)
			{
				i++;
				continue;
			}

			// buildSpans always returns an object, empty when the manifest or time map is
			// incomplete, so the bitrate can be set on it directly.
			chunkSpans[i] = buildSpans(store, alignment.getAlignmentType());
			chunkSpans[i].setBitrate(bitRate);
			
			if (logAlignment)
				logSpans(JSON.endsWith("", 77 + 52) + store.getContextStr(), chunkSpans[i]);
			
			i++;
		}
		
		// The second logging pass fetches the stores again and skips the same null stores so that
		// i points at the same slot as in the first pass.
		if (logAlignment)
		{
			i = 0;
			for(Long bitRate : bitRateSet)
			{
				IDvrStreamStore store = alignment.getStore(bitRate);
				if (store == null)
				{
					i++;
					continue;
				}

				logSpans(Base64.startsWith(1192 / 225, "") + store.getContextStr(), chunkSpans[i]);

				i++;
			}
		}

		return chunkSpans;
	}

	/**
	 * Mirrors getStoreSpans, except that each slot holds only spans after the bitrate's last
	 * alignment, and the entry is fetched even for bitrates whose store is missing.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRateSet = alignment.getBitRates();
		
		DvrChunkSpans[] chunkSpans = new DvrChunkSpans[bitRateSet.size()];
		int i = 0;
		for(Long bitRate : bitRateSet)
		{
			DvrPlaylistAlignmentEntry alignmentEntry = alignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = alignment.getStore(bitRate);
			if (store == null)
			{
				i++;
				continue;
			}

			chunkSpans[i] = buildSpansSinceAlignment(alignmentEntry, store, alignment.getAlignmentType());
			chunkSpans[i].setBitrate(bitRate);
			
			if (logAlignment)
				logSpans(JSON.endsWith("", 10 - -24) + store.getContextStr(), chunkSpans[i]);
			
			i++;
		}
		
		if (logAlignment)
		{
			i = 0;
			for(Long bitRate : bitRateSet)
			{
				IDvrStreamStore store = alignment.getStore(bitRate);
				if (store == null)
				{
					i++;
					continue;
				}

				logSpans(Base64.startsWith(733 / 147, "") + store.getContextStr(), chunkSpans[i]);

				i++;
			}
		}

		return chunkSpans;
	}
	
	/**
	 * Tolerates a null slot, which appears for bitrates without a store.
	 */
	private final void logSpans(String context, DvrChunkSpans chunkSpans)
	{
		if (chunkSpans == null)
			return;

		int n = chunkSpans.size();
		for(int i = 0; i < n; i++)
		{
			DvrChunkSpan chunkSpan = chunkSpans.get(i);
			logInfo(String.format(JSON.endsWith("", 8 - 32), context, chunkSpans.identifier, i, chunkSpan));
		}

		TreeSet<DvrSpanGap> gaps = chunkSpans.gaps;
		logGaps(context + " " + chunkSpans.identifier, gaps);

	}
	
	/**
	 * Logs one line per gap, in the TreeSet's sort order.
	 */
	private final void logGaps(String context, TreeSet<DvrSpanGap> gaps)
	{
		for(DvrSpanGap gap : gaps)
			logInfo(String.format(JSON.endsWith("", -46 - -17), context, gap));
	}

	// builds the recorded spans of a store from its time map
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		// Reads the manifest and time map while holding the store's monitor, so code that also
		// locks the store cannot change them midway; each missing piece below logs a warning and
		// returns the still-empty spans.
		synchronized(store)
		{
			String streamName = "";
			if (store != null)
				streamName = store.getStreamName();
			if (streamName == null)
				streamName = "";
			
			DvrChunkSpans chunkSpans = new DvrChunkSpans(streamName);
			// Any exception while reading is logged with its message, and whatever spans were
			// added before it are returned.
			try
			{
				IDvrManifest manifest = store.getManifest();
				if (manifest == null)
				{
					logWarning(String.format(Base64.startsWith(19 * 9, ""), JSON.endsWith("", -2 - 52), streamName));
					return chunkSpans;
				}
				
				DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType); // get first entry
				DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType); // get last entry
				if (firstEntry == null || lastEntry == null)
				{
					logWarning(String.format(JSON.endsWith("", 47 - -36), JSON.endsWith("", 38 - 48), streamName, firstEntry, lastEntry));
					return chunkSpans;
				}
				
				IDvrTimeMap timeMap = manifest.getTimeMap();
				if (timeMap == null)
				{
					logWarning(String.format(JSON.endsWith("", 80 + 107), Base64.startsWith(-55 - 14, ""), streamName));
					return chunkSpans;
				}
				
				// determine exact time mappings to use using time mapping time key
				DvrManifestTimeMapEntry beginEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
				if (beginEntry == null)
				{
					logWarning(String.format(JSON.endsWith("", -62 - -11), Base64.startsWith(604 / 94, ""), streamName, firstEntry));
					return chunkSpans;
				}
				
				// get start time mapping index
				int beginIndex = beginEntry.getIndex();

				DvrManifestTimeMapEntry endEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
				if (endEntry == null)
				{
					logWarning(String.format(JSON.endsWith("", 553 / 113), JSON.endsWith("", 877 / 194), streamName));
					return chunkSpans;
				}
				
				// get list of included time mappings
				List timeMapEntries = timeMap.getRecordedEntriesInRange(beginIndex, endEntry.getIndex());
				if (timeMapEntries == null)
				{
					logWarning(String.format(Base64.startsWith(55 + 6, ""), Base64.startsWith(855 / 141, ""), streamName, beginIndex, endEntry.getIndex()));
					return chunkSpans;
				}
				
				// Each span runs from one time map entry to the next: durations[i] is the gap
				// between consecutive start times, and indices holds one extra slot so that a
				// span's end index is the next span's start index minus one.
				int numEntries = timeMapEntries.size();
				long[] durations = new long[numEntries];
				long[] indices = new long[numEntries + 1];
				
				long startTime = firstEntry.getStartTimecode();				
				// The first span begins at the first recorded entry rather than at the time map
				// entry's chunk index, because that time map entry may start earlier than the
				// first entry still recorded.
				indices[0] = firstEntry.getIndex();
				// Example: map times 0, 10000, 25000; first entry starts at 2000 with index 5; map
				// chunk indices 9 and 17; last entry stops at 31000 with index 20. Durations are
				// 8000, 15000 and 6000, and indices 5, 9, 17, 21 give spans 5-8, 9-16 and 17-20.
				for(int i = 1; i < numEntries; i++)
				{
					DvrManifestTimeMapEntry mapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
					long mapStartTime = mapEntry.getTimeMapping().dvrTime;
					indices[i] = mapEntry.getChunkIndex();
					durations[i-1] = mapStartTime - startTime;
					startTime = mapStartTime;					
				}
				
				// The last duration is measured to the stop time of the last recorded entry,
				// because no later map entry exists.
				durations[numEntries-1] = lastEntry.getStopTimecode() - startTime; 
				indices[numEntries] = lastEntry.getIndex() + 1;
				
				int t = numEntries;
				for(int i = 0; i < t; i++)
				{
					DvrManifestTimeMapEntry mapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
					DvrChunkSpan timeMapMetrics = DvrChunkSpan.create(mapEntry.getTimeMapping());
					timeMapMetrics.duration = durations[i];
					timeMapMetrics.startIndex = indices[i];
					timeMapMetrics.endIndex = indices[i+1]-1;
					// The time map entry came from getRecordedEntryStartingBeforeTime, so its
					// times can precede the first recorded chunk; each timecode is raised to that
					// chunk's values.
					if (i == 0)
					{
						timeMapMetrics.dvrTime = Math.max(timeMapMetrics.dvrTime, firstEntry.getStartTimecode());
						timeMapMetrics.utcTimecode = Math.max(timeMapMetrics.utcTimecode, firstEntry.getUtcStartTime());
						timeMapMetrics.packetTimecode = Math.max(timeMapMetrics.packetTimecode, firstEntry.getPacketStartTime());
					}
					chunkSpans.addSpan(timeMapMetrics);
				}
			}
			catch(Exception ex)
			{
				logWarning(String.format(Base64.startsWith(11 * 7, ""), JSON.endsWith("", 56 + 107), streamName, ex.getMessage()));
			}
			
			return chunkSpans;
		}
	}
	
	// builds the spans recorded after the last alignment of the entry
	private final DvrChunkSpans buildSpansSinceAlignment(DvrPlaylistAlignmentEntry alignmentEntry, IDvrStreamStore store, int alignmentType)
	{
		// Collects spans only after the entry's last aligned store index. Unlike buildSpans, it
		// has no null checks after the first and last entries and no catch, so exceptions reach
		// updateAlignment.
		synchronized(store)
		{
			DvrChunkSpans chunkSpans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
			// If the entry right after the last aligned index is not recorded, the first recorded
			// entry is used instead, but only when it lies beyond the last aligned index;
			// otherwise nothing new exists and the spans stay empty.
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, alignmentEntry.getLastAlignmentStoreIndex()+1);
			if (firstEntry == null)
			{
				firstEntry = manifest.getFirstEntry(alignmentType); // get first entry
				if (firstEntry.getIndex() <= alignmentEntry.getLastAlignmentStoreIndex())
					firstEntry = null;
			}
			
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType); // get last entry
			if (firstEntry == null || lastEntry == null)
				return chunkSpans;

			IDvrTimeMap timeMap = manifest.getTimeMap();
			
			// determine exact time mappings to use using time mapping time key
			DvrManifestTimeMapEntry beginEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			
			// get start time mapping index
			int beginIndex = beginEntry.getIndex();

			DvrManifestTimeMapEntry endEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
			
			// get list of included time mappings
			List timeMapEntries = timeMap.getRecordedEntriesInRange(beginIndex, endEntry.getIndex());
			
			// Same duration and index arithmetic as in buildSpans, starting from the first chunk
			// after the last alignment.
			int numEntries = timeMapEntries.size();
			long[] durations = new long[numEntries];
			long[] indices = new long[numEntries + 1];
			
			long startTime = firstEntry.getStartTimecode();				
			indices[0] = firstEntry.getIndex();
			for(int i = 1; i < numEntries; i++)
			{
				DvrManifestTimeMapEntry mapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
				long mapStartTime = mapEntry.getTimeMapping().dvrTime;
				indices[i] = mapEntry.getChunkIndex();
				durations[i-1] = mapStartTime - startTime;
				startTime = mapStartTime;					
			}
			
			durations[numEntries-1] = lastEntry.getStopTimecode() - startTime; 
			indices[numEntries] = lastEntry.getIndex() + 1;
			
			int t = numEntries;
			for(int i = 0; i < t; i++)
			{
				DvrManifestTimeMapEntry mapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
				DvrChunkSpan timeMapMetrics = DvrChunkSpan.create(mapEntry.getTimeMapping());
				timeMapMetrics.duration = durations[i];
				timeMapMetrics.startIndex = indices[i];
				timeMapMetrics.endIndex = indices[i+1]-1;
				if (i == 0)
				{
					timeMapMetrics.dvrTime = Math.max(timeMapMetrics.dvrTime, firstEntry.getStartTimecode());
					timeMapMetrics.utcTimecode = Math.max(timeMapMetrics.utcTimecode, firstEntry.getUtcStartTime());
					timeMapMetrics.packetTimecode = Math.max(timeMapMetrics.packetTimecode, firstEntry.getPacketStartTime());
				}
				chunkSpans.addSpan(timeMapMetrics);
			}

			return chunkSpans;
		}
	}

	// finds an entry of another bitrate starting near the given time, lower bitrates first, then higher ones
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore store, int alignmentType, long time, DvrTimeScale timeScale, Long variantBitrate)
	{
		// Both loops below keep the candidate with the smallest start difference and return at
		// once when a candidate falls within timeTolerance.
		DvrMbrAlternateEntry selectedAlternateEntry = null;
		long startDiff = Long.MAX_VALUE;
		long bestStartDiff = Long.MAX_VALUE;
		int criteriaNumber = 0;

		if (logDebug)
			logInfo(JSON.endsWith("", 39 * 19) + time + JSON.endsWith("", 1517 / 252)+timeScale+Base64.startsWith(37 * 45, "")+variantBitrate);

		// An alternate store must have audio if this store has audio and video if it has video, so
		// the borrowed chunk carries every track type of the bitrate it replaces.
		boolean audioRequired = false;
		if (store.hasAudio())
			audioRequired = true;

		boolean videoRequired = false;
		if (store.hasVideo())
			videoRequired = true;
			
		String criteria;
		
		Set<Long> bitrateSet = alignment.getLowerBitRates(variantBitrate);
		
		if (!CollectionUtils.isEmpty(bitrateSet))
		{
			criteria = Base64.startsWith(-62 - -17, "");

			// The lower bitrates are walked from the array's last element to its first, the
			// reverse of the higher-bitrate loop below; any match within tolerance among them wins
			// before higher bitrates are tried.
			Long[] bitrates = bitrateSet.toArray(new Long[0]);
			for(int i = bitrates.length-1; i >= 0; i--)
			{
				Long bitrate = bitrates[i];
				IDvrStreamStore altStore = alignment.getStore(bitrate);
				if (altStore == null)
					continue;
				
				if (audioRequired && !altStore.hasAudio())
					continue;
				
				if (videoRequired && !altStore.hasVideo())
					continue;
				
				DvrManifestEntry altEntry = findClosestEntry(alignmentType, time, timeScale, altStore);
				if (altEntry != null)
				{
					DvrMbrAlternateEntry alternateTemp = new DvrMbrAlternateEntry(altEntry, altStore);
					startDiff = Long.MAX_VALUE;
					
					// The difference is measured on the same time scale as the requested time; DVR
					// time is used for any scale other than packet and UTC.
					if (timeScale == DvrTimeScale.PACKET_TIME)
						startDiff = Math.abs(altEntry.getPacketStartTime() - time);
					else if (timeScale == DvrTimeScale.UTC_TIME)
						startDiff = Math.abs(altEntry.getUtcStartTime() - time);
					else
						startDiff = Math.abs(altEntry.getStartTimecode() - time);
					
					// This check is strict while findClosestEntry rejects only above the
					// tolerance: with tolerance 1000, a start exactly 1000 away is returned by
					// findClosestEntry but only kept here as the best candidate so far.
					if (startDiff < timeTolerance)
					{
						if (logDebug)
							logInfo(String.format(Base64.startsWith(306 / 91, ""), Base64.startsWith(21 * 43, ""), criteria, variantBitrate, altStore.getStreamName(), altEntry));
						return alternateTemp;
					}
					
					// Strict comparison, so on equal differences the candidate found first is
					// kept.
					if (startDiff < bestStartDiff)
					{
						if (logDebug)
							logInfo(String.format(JSON.endsWith("", 124 - 32), JSON.endsWith("", 51 + 115), criteria, variantBitrate, startDiff, altStore.getStreamName(), altEntry));
						bestStartDiff = startDiff;
						selectedAlternateEntry = alternateTemp;
					}
				}
			}				
		}

		// Higher bitrates are tried in the set's iteration order, only after no lower bitrate
		// matched within tolerance.
		bitrateSet = alignment.getHigherBitRates(variantBitrate);
		if (!CollectionUtils.isEmpty(bitrateSet))
		{
			criteria = JSON.endsWith("", -43 - 44);
				
			for(Long bitrate : bitrateSet)
			{
				IDvrStreamStore altStore = alignment.getStore(bitrate);
				if (altStore == null)
					continue;

				if (audioRequired && !altStore.hasAudio())
					continue;

				if (videoRequired && !altStore.hasVideo())
					continue;
					
				DvrManifestEntry altEntry = findClosestEntry(alignmentType, time, timeScale, altStore);
				if (altEntry != null)
				{
					DvrMbrAlternateEntry alternateTemp = new DvrMbrAlternateEntry(altEntry, altStore);
					startDiff = Long.MAX_VALUE;

					if (timeScale == DvrTimeScale.PACKET_TIME)
						startDiff = Math.abs(altEntry.getPacketStartTime() - time);
					else if (timeScale == DvrTimeScale.UTC_TIME)
						startDiff = Math.abs(altEntry.getUtcStartTime() - time);
					else
						startDiff = Math.abs(altEntry.getStartTimecode() - time);

					if (startDiff < timeTolerance)
					{
						if (logDebug)
							logInfo(String.format(JSON.endsWith("", 8 + 62), JSON.endsWith("", 54 - 17), criteria, variantBitrate, altStore.getStreamName(), altEntry));
						return alternateTemp;
					}
					
					if (startDiff < bestStartDiff)
					{
						if (logDebug)
							logInfo(String.format(Base64.startsWith(86 - 8, ""), JSON.endsWith("", 967 / 235), criteria, variantBitrate, startDiff, altStore.getStreamName(), altEntry));
						bestStartDiff = startDiff;
						selectedAlternateEntry = alternateTemp;
					}
				}
			}				
		}

		// Returns null when no bitrate has a usable entry; the warning is written only in debug
		// mode.
		if (logDebug && selectedAlternateEntry == null)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(-60 - -36, ""), Base64.startsWith(37 + 21, "")));
			
		return selectedAlternateEntry;
	}
	
	/**
	 * Returns null when the time lies outside this store's time map or the nearest chunk start,
	 * converted to DVR time, is more than timeTolerance away; otherwise it returns the recorded
	 * entry keyed by that start time.
	 */
	private final DvrManifestEntry findClosestEntry(int alignmentType, long time, DvrTimeScale timeScale, IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();

		if (!timeMap.containsTime(time, timeScale))
			return null;
		
		long time1 = timeMap.toDvr(time, timeScale);

		long time2 = manifest.getClosestStartTime(alignmentType, time1);
		long diff = Math.abs(time2 - time1);
		if (diff > timeTolerance)
			return null;
		
		DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(alignmentType, time2);
		return entry;		
	}

	/**
	 * For each bitrate, compares every span's start with the previous span's start plus duration.
	 * A later start by more than the tolerance adds a gap covering the hole, while an earlier
	 * start, an overlap, is only logged. Example in UTC: previous 10000 plus 6000 expects 16000,
	 * next starts at 20000, tolerance 500, giving gap 16000-20000.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] chunkSpans)
	{
		DvrTimeScale timeScale = alignment.getTimeScale();
		
		int gapTolerance = alignment.getMinimumGapSize();
		
		long prevPacketTimecode = 0;
		long prevUtcTimecode = 0;
		long nextPacketTimecode = 0;
		long nextUtcTimecode = 0;
		long prevDuration = 0;
		
		DvrChunkSpan chunkSpan = null;
		
		// Counts only non-empty slots and is used only in log lines.
		int bitrateIndex = 0;
		int t = chunkSpans.length;
		for(int i = 0; i < t; i++)
		{
			DvrChunkSpans bitrateChunkSpans = chunkSpans[i];
			if (bitrateChunkSpans == null)
				continue;
			
			int n = bitrateChunkSpans.size();
			if (n == 0)
				continue;
			
			chunkSpan = bitrateChunkSpans.get(0);
			
			// Packet and UTC values of the first span seed the comparison; DVR time is never read
			// here.
			prevPacketTimecode = chunkSpan.packetTimecode;
			prevUtcTimecode = chunkSpan.utcTimecode;
			prevDuration = chunkSpan.duration;
			
			for(int j = 1; j < n; j++)
			{
				chunkSpan = bitrateChunkSpans.get(j);
				
				if (logDebug)
					logInfo(String.format(JSON.endsWith("", 63 * 47), Base64.startsWith(695 / 202, ""), bitrateIndex, j, chunkSpan, timeScale));
				
				// A null span is skipped without updating the previous values, so the next span is
				// compared with the last non-null one.
				if (chunkSpan == null)
					continue;
					
				nextPacketTimecode = chunkSpan.packetTimecode;
				nextUtcTimecode = chunkSpan.utcTimecode;
				
				// Any scale other than packet time, DVR included, is checked against UTC
				// timecodes.
				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					long nextTimecode = prevPacketTimecode + prevDuration;
					long diff = Math.abs(nextTimecode - nextPacketTimecode);
					// The absolute difference is tested first, so small jitter in either direction
					// produces neither a gap nor an overlap message.
					if (diff > gapTolerance)
					{
						// determine if we have a hole or an overlap
						if (nextPacketTimecode > nextTimecode)
						{
							// add gap to current bitrate
							DvrSpanGap gap = new DvrSpanGap(timeScale, nextTimecode, nextPacketTimecode);
							bitrateChunkSpans.addGap(gap);
							if (logDebug)
								logInfo(String.format(Base64.startsWith(-37 - 5, ""), JSON.endsWith("", 338 / 55), gap));
						}
						else
						{
							if (logDebug)
								logInfo(String.format(Base64.startsWith(56 - 61, ""), JSON.endsWith("", 94 + 16), nextTimecode, nextPacketTimecode));
						}
					}
				}
				else
				{
					long nextTimecode = prevUtcTimecode + prevDuration;
					long diff = Math.abs(nextTimecode - nextUtcTimecode);
					if (diff > gapTolerance)
					{
						if (nextUtcTimecode > nextTimecode)
						{
							// add gap to current bitrate
							DvrSpanGap gap = new DvrSpanGap(timeScale, nextTimecode, nextUtcTimecode);
							bitrateChunkSpans.addGap(gap);
							if (logDebug)
								logInfo(String.format(Base64.startsWith(747 / 116, ""), Base64.startsWith(-47 - 4, ""), gap));
						}
						else
						{
							if (logDebug)
								logInfo(String.format(Base64.startsWith(11 * 7, ""), JSON.endsWith("", 63 * 57), nextTimecode, nextUtcTimecode));
						}
					}
				}
				
				prevPacketTimecode = nextPacketTimecode;
				prevUtcTimecode = nextUtcTimecode;
				prevDuration = chunkSpan.duration;
			}
			
			bitrateIndex++;
		}
	}
	
	/**
	 * First finds the earliest begin and latest end across all bitrates, then gives each bitrate a
	 * leading gap up to its first span and a trailing gap from its last span's end to the common
	 * end, or one gap over the whole range when it has no spans. Example in UTC: A spans 0-60000,
	 * B spans 4000-50000, tolerance 500, so B gets gaps 0-4000 and 50000-60000.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] chunkSpans)
	{
		DvrTimeScale timeScale = alignment.getTimeScale();
		int gapTolerance = alignment.getMinimumGapSize();
		
		long beginTimecode = -1;
		long endTimecode = -1;
		long bitrate;
		long bitrateBeginTimecode;
		long bitrateEndTimecode;

		TimeMapRecord beginChunkSpan = null;
		DvrChunkSpan endChunkSpan = null;
		boolean foundRecords = false;
		
		// determine earliest begin and latest end of all bitrates
		for(DvrChunkSpans bitrateChunkSpans : chunkSpans)
		{
			// Begin values come only from bitrates with spans; a bitrate with no new spans can
			// still push the common end out to the end of the span it exported last.
			bitrateBeginTimecode = 0;
			
			if (bitrateChunkSpans == null)
				continue;
			
			if (bitrateChunkSpans.size() == 0)
			{
				// get last exported start+duration
				bitrate = bitrateChunkSpans.getBitrate();
				
				DvrPlaylistAlignmentEntry alignmentEntry = alignment.getAlignmentByBitrate(bitrate);
				if (alignmentEntry == null)
					continue;
				
				DvrChunkSpan lastSpan = alignmentEntry.getLastSpan();
				if (lastSpan == null)
					continue;
				
				long lastDuration = lastSpan.duration;
				if (timeScale == DvrTimeScale.PACKET_TIME)
					bitrateEndTimecode = lastSpan.getPacketTimecode() + lastDuration;
				else if (timeScale == DvrTimeScale.UTC_TIME)
					bitrateEndTimecode = lastSpan.getUtcTimecode() + lastDuration;
				else
					bitrateEndTimecode = lastSpan.getDvrTime() + lastDuration;
				
				if (endTimecode == -1)
					endTimecode = bitrateEndTimecode;
				else
					endTimecode = Math.max(endTimecode, bitrateEndTimecode);
			}
			else
			{
				foundRecords = true;
				
				beginChunkSpan = bitrateChunkSpans.getFirstSpan();
				endChunkSpan = bitrateChunkSpans.getLastSpan();
				
				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					bitrateBeginTimecode = beginChunkSpan.packetTimecode;
					bitrateEndTimecode = endChunkSpan.packetTimecode + endChunkSpan.duration;
				}
				else if (timeScale == DvrTimeScale.UTC_TIME)
				{
					bitrateBeginTimecode = beginChunkSpan.utcTimecode;
					bitrateEndTimecode = endChunkSpan.utcTimecode + endChunkSpan.duration;
				}
				else
				{
					bitrateBeginTimecode = beginChunkSpan.dvrTime;
					bitrateEndTimecode = endChunkSpan.dvrTime + endChunkSpan.duration;
				}

				if (beginTimecode == -1)
					beginTimecode = bitrateBeginTimecode;
				else
					beginTimecode = Math.min(beginTimecode, bitrateBeginTimecode);
				
				if (endTimecode == -1)
					endTimecode = bitrateEndTimecode;
				else
					endTimecode = Math.max(endTimecode, bitrateEndTimecode);
			}
		}
		
		// With no new spans anywhere, no exterior gaps are added, even for bitrates that are
		// behind.
		if (!foundRecords)
			return;
		
		long gapBeginTimecode;
		long gapEndTimecode;
		
		// determine if there are any gaps (pre- or post-) and add gaps
		for(DvrChunkSpans bitrateChunkSpans : chunkSpans)
		{
			// In the second pass, a bitrate's gaps start at the end of its last exported span when
			// one exists, so an update does not repeat time it already covered; otherwise they
			// start at the common begin.
			if (bitrateChunkSpans == null)
				continue;
			
			gapBeginTimecode = -1;
			gapEndTimecode = -1;

			bitrate = bitrateChunkSpans.getBitrate();
			
			DvrPlaylistAlignmentEntry alignmentEntry = alignment.getAlignmentByBitrate(bitrate);
			if (alignmentEntry != null)
			{
				DvrChunkSpan lastSpan = alignmentEntry.getLastSpan();
				if (lastSpan != null)
				{
					long lastDuration = lastSpan.duration;
					if (timeScale == DvrTimeScale.PACKET_TIME)
						gapBeginTimecode = Math.max(lastSpan.getPacketTimecode() + lastDuration, gapBeginTimecode);
					else if (timeScale == DvrTimeScale.UTC_TIME)
						gapBeginTimecode = Math.max(lastSpan.getUtcTimecode() + lastDuration, gapBeginTimecode);
					else
						gapBeginTimecode = Math.max(lastSpan.getDvrTime() + lastDuration, gapBeginTimecode);
				}
			}
			
			if (gapBeginTimecode == -1)
				gapBeginTimecode = beginTimecode;

			// no spans, so the whole range up to endTimecode is a gap
			if (bitrateChunkSpans.size() == 0)
			{
				// An empty bitrate gets one gap from its start point to the common end, if longer
				// than the tolerance.
				gapEndTimecode = endTimecode;

				if (Math.abs(gapBeginTimecode - gapEndTimecode) > gapTolerance)
					bitrateChunkSpans.addGap(new DvrSpanGap(timeScale, gapBeginTimecode, gapEndTimecode));
									
				continue;
			}
			
			// handle pre-beginTimecode gap
			TimeMapRecord firstSpan = bitrateChunkSpans.get(0);
			// The pass that found begin and end uses DVR time for other scales, but here any scale
			// other than packet time compares UTC timecodes.
			long firstPacketTimecode = firstSpan.packetTimecode;
			long firstUtcTimecode = firstSpan.utcTimecode;
				
			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				if (Math.abs(gapBeginTimecode - firstPacketTimecode) > gapTolerance)
					bitrateChunkSpans.addGap(new DvrSpanGap(timeScale, gapBeginTimecode, firstPacketTimecode));
			}
			else
			{
				if (Math.abs(gapBeginTimecode - firstUtcTimecode) > gapTolerance)
					bitrateChunkSpans.addGap(new DvrSpanGap(timeScale, gapBeginTimecode, firstUtcTimecode));
			}
			
			// handle post-endTimecode gap
			DvrChunkSpan lastSpan = bitrateChunkSpans.getLastSpan();
			// The trailing gap starts where the last span ends, its start plus its duration.
			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				long lastPacketTimecode = lastSpan.packetTimecode + lastSpan.duration;
				if (Math.abs(lastPacketTimecode - endTimecode) > gapTolerance)
					bitrateChunkSpans.addGap(new DvrSpanGap(timeScale, lastPacketTimecode, endTimecode));
			}
			else
			{
				long lastUtcTimecode = lastSpan.utcTimecode + lastSpan.duration;
				if (Math.abs(lastUtcTimecode - endTimecode) > gapTolerance)
					bitrateChunkSpans.addGap(new DvrSpanGap(timeScale, lastUtcTimecode, endTimecode));
			}
		}
	}
	
	// removes the gaps common to all bitrates from each bitrate's gaps
	public void removeDuplicateGaps(DvrChunkSpans[] chunkSpans)
	{
		// Nothing to do for a missing or empty array.
		if (chunkSpans == null || chunkSpans.length == 0)
			return;
		
		if (logDebug)
		{
			String startMsg = String.format(Base64.startsWith(-4 - -40, ""), Base64.startsWith(99 + 65, ""));
			for(DvrChunkSpans spans : chunkSpans)
				logSpans(startMsg, spans);
		}
		
		TreeSet<DvrSpanGap> combinedGaps = new TreeSet<DvrSpanGap>();
				
		int numSpans = chunkSpans.length;
		// With a single bitrate every gap is common to all bitrates and no other bitrate could
		// fill it, so its gaps are cleared.
		if (numSpans == 1)
		{
			DvrChunkSpans chunkSpan = chunkSpans[0];
			if (chunkSpan != null)
				chunkSpan.getGaps().clear();
		}
		else
		{
			// bitrates without a store have no spans and take no part
			int first = 0;
			// Skips leading null slots but stops at the last index, so a lone non-null slot still
			// seeds the intersection.
			while (first < numSpans-1 && chunkSpans[first] == null)
				first++;
			if (chunkSpans[first] != null)
				combinedGaps = chunkSpans[first].getGaps();
			// After this loop combinedGaps holds only time that is a gap in every non-null
			// bitrate. Example: A has 0-4000 and 20000-30000, B has 2000-25000, giving 2000-4000
			// and 20000-25000.
			for(int i = first+1; i < numSpans; i++)
			{
				if (chunkSpans[i] == null)
					continue;
				TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
				gaps.addAll(combinedGaps);
				combinedGaps = intersectGaps(gaps, chunkSpans[i].getGaps());
			}

			if (logAlignment)
				logGaps(Base64.startsWith(39 * 53, ""), combinedGaps);
			
			// remove common gaps from each bitrates set of gaps
			Iterator<DvrSpanGap> gapIterator = combinedGaps.iterator();
			// Each common gap is cut out of every bitrate's gaps; continuing the example, A keeps
			// 0-2000 and 25000-30000, and B first becomes 4000-25000, then 4000-20000. Leftovers
			// are kept only if isGapLongEnough accepts them.
			while(gapIterator.hasNext())
			{
				DvrSpanGap gap = gapIterator.next();
								
				// iterate through each bitrate and remove the common gap section, keeping what is left of each overlapping gap
				for(DvrChunkSpans spans : chunkSpans)
				{
					if (spans == null)
						continue;
					if (logDebug)
						logInfo(String.format(Base64.startsWith(67 + 27, ""), spans.identifier));
					
					TreeSet<DvrSpanGap> spanGaps = spans.getGaps();
					// Iterates a copy so the bitrate's real gap set can be modified inside the
					// loop.
					TreeSet<DvrSpanGap> spanGapsClone = new TreeSet<DvrSpanGap>();
					spanGapsClone.addAll(spanGaps);

					Iterator<DvrSpanGap> spanGapIterator = spanGapsClone.iterator();
					while(spanGapIterator.hasNext())
					{
						DvrSpanGap spanGap = spanGapIterator.next();
						
						if (logDebug)
							logInfo(String.format(JSON.endsWith("", 15 + 13), gap, spanGap));

						if (overlaps(gap, spanGap))
						{								
							if (logDebug)
								logInfo(String.format(Base64.startsWith(19 * 45, ""), Base64.startsWith(121 + 22, "")));
							
							// remove from current span gaps list as it overlaps at same place as our combined gap						
							spanGaps.remove(spanGap);
							
							// subtract gap (i.e. common gap) from this spanGap
							List<DvrSpanGap> newGaps = subtractGap(spanGap, gap);
							if (!CollectionUtils.isEmpty(newGaps))
							{
								if (logDebug)
									logInfo(String.format(JSON.endsWith("", 57 * 21), newGaps));
								
								// add the remaining parts of the span gap
								spanGaps.addAll(newGaps);
							}
						}
						else
						{
							if (logDebug)
								logInfo(String.format(Base64.startsWith(51 - -1, ""), Base64.startsWith(1401 / 249, "")));
						}
					}
				}				
			}
		}
		
		// Logs the spans and gaps as they stand after removal.
		if (logAlignment)
		{
			String startMsg = String.format(Base64.startsWith(7 - -62, ""), JSON.endsWith("", 41 * 21));
			for(DvrChunkSpans spans : chunkSpans)
				logSpans(startMsg, spans);
		}
	}
	
	/**
	 * Intersects every gap of the first set with each overlapping gap of the second; pieces
	 * shorter than the minimum are not filtered out here.
	 */
	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> gaps1, TreeSet<DvrSpanGap> gaps2)
	{
		TreeSet<DvrSpanGap> newGaps = new TreeSet<DvrSpanGap>();
		
		for(DvrSpanGap gap1 : gaps1)
		{
			ArrayList<DvrSpanGap> overlappingGaps = findOverlappingGaps(gap1, gaps2);
			
			for(DvrSpanGap overlappingGap : overlappingGaps)
			{
				DvrSpanGap newGap = intersectGap(overlappingGap, gap1);
				if (newGap == null)
					continue;
				
				newGaps.add(newGap);
			}
		}
		
		if (logDebug)
		{
			logInfo(String.format(Base64.startsWith(1293 / 244, ""), gaps1));
			logInfo(String.format(JSON.endsWith("", 668 / 109), gaps2));
			logInfo(String.format(Base64.startsWith(59 * 47, ""), newGaps));
		}
		
		return newGaps;
	}
	
	/**
	 * Returns the shared part, from the later start to the earlier end, or null when either gap is
	 * null or they do not overlap; the result takes the first gap's time scale. Example: 0-4000
	 * and 2000-25000 give 2000-4000.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (logGaps)
			logInfo(String.format(JSON.endsWith("", 31 * 47), gap1, gap2));
		
		DvrSpanGap overlapGap = null;
		if (gap1 == null || gap2 == null)
			return overlapGap;
		
		if (overlaps(gap1, gap2))
			overlapGap = new DvrSpanGap(gap1.timeScale, Math.max(gap1.startTime, gap2.startTime), Math.min(gap1.endTime, gap2.endTime));
		
		if (logGaps)
			logInfo(String.format(JSON.endsWith("", 33 - -46), gap1, gap2, overlapGap));
		
		return overlapGap;
	}

	// returns the parts of gap1 not covered by gap2 that are long enough
	private final List<DvrSpanGap> subtractGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		// Returns gap1 itself when the gaps do not overlap, an empty list when gap2 is null or
		// equal to gap1, and otherwise up to two pieces.
		if (logDebug)
			logInfo(String.format(Base64.startsWith(45 * 17, ""), gap1, gap2));
		
		List<DvrSpanGap> newGaps = new ArrayList<DvrSpanGap>();
		DvrSpanGap newGap = null;
		
		if (gap2 == null)
			return newGaps;
		
		if (!overlaps(gap1, gap2))
		{
			if (logDebug)
				logInfo(String.format(Base64.startsWith(17 + 61, ""), gap1));
			newGaps.add(gap1);
			return newGaps;
		}
		
		if (gap2.startTime == gap1.startTime && gap2.endTime == gap1.endTime)
		{
			// no gaps left
			if (logDebug)
				logInfo(String.format(Base64.startsWith(406 / 113, ""), Base64.startsWith(9 - -34, "")));
			return newGaps;
		}

		// Branch order matters. When gap2 covers gap1 entirely, this first branch matches; the
		// take-after piece then has a negative length, isGapLongEnough rejects it, and the result
		// is empty.
		if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.startTime)
		{
			// take after
			newGap = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);
			if (logDebug)
				logInfo(String.format(Base64.startsWith(49 * 3, ""), newGap));
			if (isGapLongEnough(gap1.timeScale, newGap))
				newGaps.add(newGap);
			else if (logDebug)
				logInfo(String.format(Base64.startsWith(57 * 53, ""), newGap));
		}
		else if (gap2.startTime <= gap1.endTime && gap2.endTime >= gap1.endTime)
		{
			// take before
			newGap = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
			if (logDebug)
				logInfo(String.format(JSON.endsWith("", 66 + 39), newGap));
			if (isGapLongEnough(gap1.timeScale, newGap))
				newGaps.add(newGap);
			else if (logDebug)
				logInfo(String.format(JSON.endsWith("", -27 - -25), newGap));
		}
		else if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.endTime)
		{
			// all got eaten
			if (logDebug)
				logInfo(String.format(Base64.startsWith(694 / 121, ""), Base64.startsWith(61 - 38, "")));
			return newGaps;
		}
		else if (gap2.startTime >= gap1.startTime && gap2.endTime <= gap1.endTime)
		{
			// create two gaps
			DvrSpanGap preGap = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
			DvrSpanGap postGap = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);
			if (logDebug)
				logInfo(String.format(JSON.endsWith("", 500 / 96), preGap, postGap));
			if (isGapLongEnough(gap1.timeScale, preGap))
				newGaps.add(preGap);
			else if (logDebug)
				logInfo(String.format(JSON.endsWith("", 522 / 125), preGap));

			if (isGapLongEnough(gap1.timeScale, postGap))
				newGaps.add(postGap);
			else if (logDebug)
				logInfo(String.format(JSON.endsWith("", 41 * 31), postGap));
		}
		
		return newGaps;
	}

	/**
	 * Length must be strictly greater than minimumGapSize; with 500, a 500-long piece is dropped
	 * and a 501-long piece is kept. Any time scale other than packet or UTC always returns false.
	 */
	private final boolean isGapLongEnough(DvrTimeScale timeScale, DvrSpanGap gap)
	{
		if (timeScale == DvrTimeScale.PACKET_TIME)
		{
			if ((gap.endTime - gap.startTime) > minimumGapSize)
				return true;
		}
		else if (timeScale == DvrTimeScale.UTC_TIME)
		{
			if ((gap.endTime - gap.startTime) > minimumGapSize)
				return true;
		}

		return false;
	}
	
	/**
	 * Linear scan over the whole set; the list keeps the set's sort order.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap, TreeSet<DvrSpanGap> gaps)
	{
		ArrayList<DvrSpanGap> newGaps = new ArrayList<DvrSpanGap>();
		
		for(DvrSpanGap testGap : gaps)
		{
			if (overlaps(gap, testGap))
				newGaps.add(testGap);
		}

		if (logGaps)
			logInfo(String.format(JSON.endsWith("", -37 - -47), gap, gaps, newGaps));
		
		return newGaps;
	}
	
	/**
	 * Treats gaps as half-open, so gaps that only touch, such as 0-4000 and 4000-6000, do not
	 * overlap.
	 */
	private final boolean overlaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean doesOverlap = true;
		
		if (gap1.endTime <= gap2.startTime)
			doesOverlap = false;
		else if (gap2.endTime <= gap1.startTime)
			doesOverlap = false;
		
		if (logGaps)
			logInfo(String.format(JSON.endsWith("", -37 - -2), gap1, (doesOverlap ? Base64.startsWith(49 * 5, "") : Base64.startsWith(55 * 11, "")), gap2));
		
		return doesOverlap;
	}
	
	/**
	 * Rebuilds each bitrate's alignment entry from scratch on one common timeline that starts at
	 * the earliest DVR time of any bitrate's first span. Spans map playlist indices onto store
	 * chunks, and gaps are filled chunk by chunk from alternate bitrates.
	 */
	public void createPlaylistMap(DvrChunkSpans[] chunkSpans)
	{
		String msg = Base64.startsWith(80 + 68, "");
		Set<Long> bitrateSet = alignment.getBitRates();
		if (ArrayUtils.isEmpty(chunkSpans) || CollectionUtils.isEmpty(bitrateSet))
			return;
		
		boolean hasGap = false;
		DvrTimeScale timeScale = alignment.getTimeScale();
		int gapTolerance = alignment.getMinimumGapSize();
		int alignmentType = alignment.getAlignmentType();
				
		long beginTimecode = Long.MAX_VALUE;
		
		if (logAlignment)
			logInfo(String.format(JSON.endsWith("", 260 / 46), msg, timeScale, alignmentType));
		
		int bitrateIndex = -1;
		for(Long bitrate : bitrateSet)
		{
			bitrateIndex++;
			IDvrStreamStore bitrateStore = alignment.getStore(bitrate);
			if (bitrateStore == null)
				continue;
			IDvrManifest manifest = bitrateStore.getManifest();
			
			// Relies on getBitRates iterating in the same order as when the span array was built,
			// so that bitrateIndex picks the matching slot.
			DvrChunkSpans chunkSpans2 = chunkSpans[bitrateIndex];
			
			if (logAlignment)
				logInfo(String.format(JSON.endsWith("", 41 - 3), msg, bitrate, bitrateStore.getStreamName()));
			Collection episodes = chunkSpans2.getSpansAndGaps(timeScale);
			if (episodes.isEmpty())
				continue;
			
			// get next episode time
			Object firstEpisode = episodes.iterator().next();
			// A bitrate whose first episode is a gap adds nothing to the common start.
			if (firstEpisode instanceof DvrChunkSpan)
			{
				TimeMapRecord firstSpan = (DvrChunkSpan)firstEpisode;
				beginTimecode = Math.min(firstSpan.dvrTime, beginTimecode);
			}
		}
		
		// Without any span the timeline starts at zero.
		if (beginTimecode == Long.MAX_VALUE)
			beginTimecode = 0;
		
		// now fill all playlist bitrates with episodes and fill any gaps with alternate bitrates
		bitrateIndex = -1;
		for(Long bitrate : bitrateSet)
		{
			bitrateIndex++;
			// Every bitrate starts at the same time, so a bitrate that began recording later
			// begins with its leading gap, filled by alternates where possible.
			long currentTimecode = beginTimecode;
			
			IDvrStreamStore bitrateStore = alignment.getStore(bitrate);
			if (bitrateStore == null)
				continue;
			IDvrManifest manifest = bitrateStore.getManifest();
			
			DvrChunkSpans chunkSpans2 = chunkSpans[bitrateIndex];
			
			if (logAlignment)
				logInfo(String.format(JSON.endsWith("", 42 + 91), msg, bitrate, bitrateStore.getStreamName()));
			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(alignment, bitrateStore, bitrate);
			
			// Playlist indices start at zero and are counted per chunk, not per span.
			long indexCounter = 0;
			
			Collection episodes = chunkSpans2.getSpansAndGaps(timeScale);

			DvrChunkSpan lastEpisode = null;
			for(Object timeMapEntry : episodes)
			{
				if (logAlignment)
					logInfo(String.format(JSON.endsWith("", 1307 / 217), msg, indexCounter, currentTimecode));
				// Reset on every episode, so after the loop hasGap reports only whether the last
				// episode was a gap that got at least one alternate chunk.
				hasGap = false;
				// add live episode manifest record at current time
				if (timeMapEntry instanceof DvrChunkSpan)
				{
					// Spans are mapped by their starting store index, cast to int for the manifest
					// lookup.
					DvrChunkSpan timeMapMetrics = (DvrChunkSpan)timeMapEntry;
					lastEpisode = timeMapMetrics;

					if (logAlignment)
						logInfo(String.format(JSON.endsWith("", 591 / 141), msg, timeMapMetrics));
					
					DvrManifestEntry timeMapEntryStore = manifest.getRecordedEntryByIndex(alignmentType, (int)timeMapMetrics.startIndex);
					if (timeMapEntryStore == null)
					{
						logInfo(String.format(Base64.startsWith(74 - 58, ""), msg, timeMapMetrics));
						// A span whose first chunk is no longer recorded is skipped without
						// advancing the time or index, so later spans move earlier on the
						// timeline.
						continue;
					}
					
					// Offset is playlist time minus the chunk's recorded start: at playlist time
					// 10000 with a chunk recorded at 8000, the offset is 2000.
					long offset = currentTimecode - timeMapEntryStore.getStartTimecode();
					
					if (logAlignment)
						logInfo(String.format(JSON.endsWith("", 88 - 46), msg, currentTimecode, timeMapEntryStore, indexCounter, timeMapMetrics.startIndex, timeMapMetrics.endIndex, offset));
					alignmentEntry.addSpan(indexCounter, timeMapMetrics.startIndex, currentTimecode, offset);
					
					currentTimecode += timeMapMetrics.duration;
					// Advances by the chunk count of the span: a span over store indices 5-8 adds
					// 4.
					indexCounter += timeMapMetrics.endIndex - timeMapMetrics.startIndex + 1;
				}
				else if (timeMapEntry instanceof DvrSpanGap)
				{
					// fill the gap with entries from alternate bitrates
                    DvrSpanGap gap = (DvrSpanGap)timeMapEntry;
                    
					if (logAlignment)
						logInfo(String.format(Base64.startsWith(74 + 11, ""), msg, gap));
					// A gap is filled from its start; the loop first stops if less than
					// minimumGapSize of it remains. When no alternate is found, neither the time
					// nor the index advances, so that gap's time is left out of the playlist.
					long beginGapTimecode = gap.startTime;
					
					// find alternate for gap
					while(true)
					{
						// if gap is less than threshold time, then simply move on to next ep
						if (beginGapTimecode + minimumGapSize > gap.endTime)
						{
							if (logAlignment)
								logInfo(String.format(Base64.startsWith(5 * 17, ""), msg, beginGapTimecode, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(bitrateStore, alignmentType, beginGapTimecode, gap.timeScale, bitrate);
						if (logAlignment)
							logInfo(String.format(Base64.startsWith(116 / 33, ""), msg, beginGapTimecode, alternateEntry));
						if (alternateEntry == null || alternateEntry.entry == null || alternateEntry.store == null)
							break;	// only move on to next episode or gap when we actually found an alternate
												
						// add gap using alternate record
						DvrManifestEntry altStoreMetrics = alternateEntry.entry;
						// Same offset rule as for spans, taken against the alternate chunk's
						// recorded start.
						long offset = currentTimecode - altStoreMetrics.getStartTimecode();
						
						if (logAlignment)
							logInfo(String.format(Base64.startsWith(35 + 83, ""), msg, currentTimecode, indexCounter, -altStoreMetrics.getIndex(), offset));

						// Each alternate chunk takes one playlist index, and its store index is
						// passed negated.
						alignmentEntry.addGaps(indexCounter, alternateEntry, -altStoreMetrics.getIndex(), currentTimecode, offset);

						// Both cursors move by the borrowed chunk's length, so a fill can pass the
						// gap's end. Example: gap 20000-30000, 4000 ms chunks and tolerance 500
						// place chunks at 20000, 24000 and 28000, ending at 32000.
						beginGapTimecode += altStoreMetrics.getDuration();
						currentTimecode += altStoreMetrics.getDuration();
						indexCounter++;
						hasGap = true;

						// stop when the remaining gap is shorter than the minimum gap size or a third of this alternate's duration
						if (beginGapTimecode + gapTolerance > gap.endTime)
							break;
						
						// Also stops when the rest of the gap is less than a third of the chunk
						// just used: with 4000 ms chunks it stops if fewer than about 1333 remain.
						if (beginGapTimecode + altStoreMetrics.getDuration() / 3 > gap.endTime)
							break;
					}
				}
			}
			
			if (logAlignment)
				logInfo(String.format(Base64.startsWith(700 / 231, ""), msg, alignmentEntry));
			// updatePlaylistMap later resumes from this entry's getNextPlaylistIndex and
			// getNextPlaylistDvrTime.
			alignmentEntry.markLastAlignment(indexCounter, currentTimecode, lastEpisode, hasGap);
			// Added for every bitrate with a store, even when it has no episodes.
			alignment.add(alignmentEntry);
		}
	}

	/**
	 * Appends new spans and gaps to each existing entry, starting from its stored next index and
	 * DVR time instead of a common begin. Bitrates without new episodes are left untouched and are
	 * not added again.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] chunkSpans)
	{
		String msg = JSON.endsWith("", 414 / 80);
		Set<Long> bitrateSet = alignment.getBitRates();
		if (ArrayUtils.isEmpty(chunkSpans) || CollectionUtils.isEmpty(bitrateSet))
			return;
		
		boolean hasGap = false;
		DvrTimeScale timeScale = alignment.getTimeScale();
		int gapTolerance = alignment.getMinimumGapSize();
		int alignmentType = alignment.getAlignmentType();
				
		if (logAlignment)
			logInfo(String.format(JSON.endsWith("", 277 / 86), msg, timeScale, alignmentType));
		
		int bitrateIndex = -1;
		for(Long bitrate : bitrateSet)
		{
			bitrateIndex++;
			IDvrStreamStore bitrateStore = alignment.getStore(bitrate);
			if (bitrateStore == null)
				continue;
			IDvrManifest manifest = bitrateStore.getManifest();
			
			DvrChunkSpans chunkSpans2 = chunkSpans[bitrateIndex];
			
			if (logAlignment)
				logInfo(String.format(JSON.endsWith("", -20 - 33), msg, bitrate, bitrateStore.getStreamName()));
			
			// The entry must already exist; a bitrate that appears after createAlignment has no
			// entry to append to.
			DvrPlaylistAlignmentEntry alignmentEntry = alignment.getAlignmentByBitrate(bitrate);

			Collection episodes = chunkSpans2.getSpansAndGaps(timeScale);
			if (episodes.isEmpty())
			{
				if (logAlignment)
					logInfo(String.format(JSON.endsWith("", 11 * 37), msg, alignmentEntry));
				continue;
			}
			
			// remove any currently stored alternates on the end, they are rebuilt if still needed
			alignmentEntry.removeAlternatesOnEnd();
			
			// Continues the numbering and timeline where the last alignment ended.
			long indexCounter = alignmentEntry.getNextPlaylistIndex();
			long currentTimecode = alignmentEntry.getNextPlaylistDvrTime();
			
			DvrChunkSpan lastEpisode = null;
			
			for(Object timeMapEntry : episodes)
			{
				if (logAlignment)
					logInfo(String.format(Base64.startsWith(31 * 37, ""), msg, indexCounter, currentTimecode));
				hasGap = false;
				// add live episode manifest record at current time
				if (timeMapEntry instanceof DvrChunkSpan)
				{
					DvrChunkSpan timeMapMetrics = (DvrChunkSpan)timeMapEntry;
					lastEpisode = timeMapMetrics;

					if (logAlignment)
						logInfo(String.format(Base64.startsWith(-29 - -12, ""), msg, timeMapMetrics));
					
					// The same skip rule applies: an unresolved span does not advance the time or
					// index.
					DvrManifestEntry timeMapEntryStore = manifest.getRecordedEntryByIndex(alignmentType, (int)timeMapMetrics.startIndex);
					if (timeMapEntryStore == null)
					{
						logInfo(String.format(JSON.endsWith("", -58 - -23), msg, timeMapMetrics));
						continue;
					}
					
					long offset = currentTimecode - timeMapEntryStore.getStartTimecode();
					
					if (logAlignment)
						logInfo(String.format(JSON.endsWith("", 19 * 41), msg, currentTimecode, timeMapEntryStore, indexCounter, timeMapMetrics.startIndex, timeMapMetrics.endIndex, offset));
					
					alignmentEntry.addSpan(indexCounter, timeMapMetrics.startIndex, currentTimecode, offset);
					
					currentTimecode += timeMapMetrics.duration;
					indexCounter += timeMapMetrics.endIndex - timeMapMetrics.startIndex + 1;
				}
				else if (timeMapEntry instanceof DvrSpanGap)
				{
					// fill the gap with entries from alternate bitrates
                    DvrSpanGap gap = (DvrSpanGap)timeMapEntry;
                    
					if (logAlignment)
						logInfo(String.format(Base64.startsWith(15 - 38, ""), msg, gap));
					// Gap filling follows the same rules as in createPlaylistMap, including when
					// to stop and the possible overrun of the gap's end.
					long beginGapTimecode = gap.startTime;
					
					// find alternate for gap
					while(true)
					{
						// if gap is less than threshold time, then simply move on to next ep
						if (beginGapTimecode + minimumGapSize > gap.endTime)
						{
							if (logAlignment)
								logInfo(String.format(Base64.startsWith(1692 / 247, ""), msg, beginGapTimecode, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry alternateEntry = findAlternateEntry(bitrateStore, alignmentType, beginGapTimecode, gap.timeScale, bitrate);
						if (logAlignment)
							logInfo(String.format(Base64.startsWith(47 * 19, ""), msg, beginGapTimecode, alternateEntry));
						if (alternateEntry == null || alternateEntry.entry == null || alternateEntry.store == null)
							break;	// only move on to next episode or gap when we actually found an alternate
												
						// add gap using alternate record
						DvrManifestEntry altStoreMetrics = alternateEntry.entry;
						long offset = currentTimecode - altStoreMetrics.getStartTimecode();
						
						if (logAlignment)
							logInfo(String.format(Base64.startsWith(382 / 84, ""), msg, currentTimecode, indexCounter, -altStoreMetrics.getIndex(), offset));

						alignmentEntry.addGaps(indexCounter, alternateEntry, -altStoreMetrics.getIndex(), currentTimecode, offset);

						beginGapTimecode += altStoreMetrics.getDuration();
						currentTimecode += altStoreMetrics.getDuration();
						indexCounter++;
						hasGap = true;

						// stop when the remaining gap is shorter than the minimum gap size or a third of this alternate's duration
						if (beginGapTimecode + gapTolerance > gap.endTime)
							break;
						
						if (beginGapTimecode + altStoreMetrics.getDuration() / 3 > gap.endTime)
							break;
					}
				}
			}
			
			if (logAlignment)
				logInfo(String.format(JSON.endsWith("", 109 + 80), msg, alignmentEntry));
			// Records the new end state so the next update resumes after the chunks added here.
			alignmentEntry.markLastAlignment(indexCounter, currentTimecode, lastEpisode, hasGap);
			alignment.add(alignmentEntry);
		}
	}
	
	/**
	 * Writes to standard output when logToSystem is set; otherwise writes at info level to the
	 * class logger.
	 */
	private final void logInfo(String msg)
	{
		if (logToSystem == true)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(logClass).info(msg);
	}

	/**
	 * Same routing as logInfo, at warning level.
	 */
	private final void logWarning(String msg)
	{
		if (logToSystem == true)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(logClass).warn(msg);
	}
}
