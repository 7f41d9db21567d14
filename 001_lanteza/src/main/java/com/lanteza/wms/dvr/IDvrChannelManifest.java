/*
 * Declares the entries of one manifest channel, of the single type getType reports, split into
 * recorded and live sets that can be queried by index, time key or time range, purged, serialized
 * with or without entries, and restored. IDvrManifest hands out such a channel per type through
 * getManifestChannel, typed as the DvrChannelManifest class.
 */
package com.lanteza.wms.dvr;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public interface IDvrChannelManifest
{
	public void setContextStr(String str);
	public void addToManifest(DvrManifestEntry entry);
	/**
	 * Purges by an int index, while the manifest-level purgeEntries takes a range group; both
	 * return a list of entries.
	 */
	public List<DvrManifestEntry> purge(int oldestIndexToKeep);
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range);
	public boolean isEmpty();
	public long getDvrTime();
	public int getType();
	public void setDvrTime(long dvrTime);
	public int getLastRecordedIndex();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey);
	public DvrManifestEntry getRecordedEntryByIndex(int index);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long millis, boolean returnSingle);
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode);
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long millis, int maxCount);
	public long getRecordedDuration();
	public long getLiveDuration();
	public long getClosestStartTime(long time);
	public List<DvrManifestEntry> getLiveEntries();
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex);
	public int getNumberLiveEntries(long startTimecode);
	public int getNumberLiveEntries(long startTimecode, long endTimecode);
	public int getNumberRecordedEntries(long startTimecode);
	public int getNumberRecordedEntries(long startTimecode, long endTimecode);
	public List<DvrManifestEntry> getLiveEntries(long startTimecode);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long millis, int maxCount);
	public int getFirstIndex();
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode, boolean fullChunkOnly);
	/**
	 * The two serialize forms, into a stream or as bytes, pair with the two deserialize forms
	 * taking bytes or a buffer.
	 */
	public void serialize(DataOutputStream data, boolean excludeEntries);
	public byte[] serialize(boolean excludeEntries);
	public void deserialize(byte[] data);
	public void deserialize(ByteBuffer buffer);
	public long expandStartTime(long absoluteTime);
	public long expandEndTime(long absoluteTime);
}
