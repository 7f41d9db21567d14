/*
 * Gathers the per-type channels of a store's DVR manifest behind type-keyed queries, next-index
 * counters for chunk, time map, codec and metadata entries, and a byte form. Purging is a two-step
 * exchange: getEntriesToPurge picks a range group for a DVR time, which DvrPurgeControllerBase
 * passes to the store's purgeEntries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The manifest of a DVR stream store: one channel of entries per type (0 onMetaData, 8 audio,
 * 9 video, 18 data, 998 time map, 999 codec).
 */
public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void addToManifest(List<DvrManifestEntry> entries);
	public void importManifest(IDvrManifest manifest, boolean persist);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup toPurge);
	/**
	 * DvrRepeaterItemsHolder derives from such a range group the lowest audio or video index left
	 * after the purge.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long dvrTime);
	public DvrChannelManifest getManifestChannel(int type);
	/**
	 * DvrTimeScaleUtils uses this map to move packet or UTC times onto DVR time.
	 */
	public IDvrTimeMap getTimeMap();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public long getDvrTime(int type);
	public int getNextChunkIndex();
	public int getNextTimeMapIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit);
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit);
	public int getNumberLiveEntries(int type, long startTime);
	public int getNumberRecordedEntries(int type, long startTime, long endTime);
	public long getRecordedDuration(int type);
	public long getClosestStartTime(int type, long time);
	public long expandStartTime(int type, long time);
	public long expandEndTime(int type, long time);
	public byte[] serialize(boolean excludeEntries);
	public void deserialize(byte[] data);
}
