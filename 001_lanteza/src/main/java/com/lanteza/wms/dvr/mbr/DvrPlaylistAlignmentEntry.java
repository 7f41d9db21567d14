/*
 * Per-bitrate alignment record that translates between playlist positions, playlist DVR times and
 * store indexes. Three TreeMaps are kept in step by addSpan, addGaps and removeItem, and floor
 * lookups let any index or time inside a span resolve through the item that starts it. Items
 * carrying an alternate entry mark gaps; they are never entered in the store-index map.
 * markLastAlignment records where the next playlist index and time continue and the store position
 * last aligned. Most map accessors synchronize on the entry.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	private String streamName;
	private IDvrStreamStore store;
	private long bitRate;

	/**
	 * One aligned run: its first playlist index, matching store index, playlist DVR start, and
	 * delta, which the resolver sets to playlist time minus the store entry's start timecode.
	 */
	public class AlignerItem
	{
		public long playlistIndex = 0;
		public long storeIndex = 0;
		public long dvrStart = 0;
		public long delta = 0;

		public DvrMbrAlternateEntry altEntry = null;

		public AlignerItem(long playlistIndex, long storeIndex, long start, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = start;
			this.delta = delta;
			this.altEntry = altEntry;
		}

		@Override
		public String toString()
		{
			if (this.altEntry == null)
				return String.format(JSON.endsWith("", 36 + 22), this.playlistIndex, this.storeIndex, this.dvrStart, this.delta);
			else
				return String.format(Base64.startsWith(22 - -25, ""), this.playlistIndex, this.dvrStart, this.delta, this.altEntry);
		}
	}

	/**
	 * Keyed by the playlist index at which each item starts.
	 */
	private final TreeMap<Long, DvrPlaylistAlignmentEntry.AlignerItem> items = new TreeMap<Long, DvrPlaylistAlignmentEntry.AlignerItem>();
	/**
	 * Maps each item's playlist DVR start time to its playlist index.
	 */
	private final TreeMap<Long, Long> timeToPlaylistIndex = new TreeMap<Long, Long>();
	/**
	 * Maps absolute store index to playlist index, filled only for regular spans.
	 */
	private final TreeMap<Long, Long> storeToPlaylistIndex = new TreeMap<Long, Long>();

	private IDvrMbrPlaylistAlignment playlistAlignment;
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	private long nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;
	private DvrChunkSpan lastSpan;

	private boolean endedOnGap = false;

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment playlistAlignment, IDvrStreamStore store, long bitRate)
	{
		this.playlistAlignment = playlistAlignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public synchronized List<DvrPlaylistAlignmentEntry.AlignerItem> getStoreItems()
	{
		List<DvrPlaylistAlignmentEntry.AlignerItem> res = new ArrayList<DvrPlaylistAlignmentEntry.AlignerItem>();
		res.addAll(this.items.values());
		return res;
	}

	public Long getBitRate()
	{
		return bitRate;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	public void setLastAlignmentTime(long time)
	{
		this.lastAlignmentTime = time;
	}

	public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrTime, long adjustedTime)
	{
		this.items.put(playlistIndex, new DvrPlaylistAlignmentEntry.AlignerItem(playlistIndex, storeIndex, dvrTime, adjustedTime, null));
		this.timeToPlaylistIndex.put(dvrTime, playlistIndex);
		// The store key is the absolute value of the store index.
		this.storeToPlaylistIndex.put(Math.abs(storeIndex), playlistIndex);
	}

	/**
	 * Gap items are not entered in storeToPlaylistIndex, so getPlaylistIndex never resolves a
	 * store index through one.
	 */
	public synchronized void addGaps(long playlistItem, DvrMbrAlternateEntry altEntry, long storeIndex, long dvrTime, long adjustedTime)
	{

		this.items.put(playlistItem, new DvrPlaylistAlignmentEntry.AlignerItem(playlistItem, storeIndex, dvrTime, adjustedTime, altEntry));
		this.timeToPlaylistIndex.put(dvrTime, playlistItem);
	}

	public synchronized void removeItem(DvrPlaylistAlignmentEntry.AlignerItem item)
	{
		long playlistIndex = item.playlistIndex;
		long dvrTime = item.dvrStart;
		long storeIndex = item.storeIndex;

		this.items.remove(playlistIndex);
		this.timeToPlaylistIndex.remove(dvrTime);

		if (storeIndex >= 0)
			this.storeToPlaylistIndex.remove(storeIndex);
	}

	/**
	 * Pops trailing gap items one by one, rewinding the next playlist index and time to the last
	 * popped item's start; stops at the first regular item or when the map empties.
	 */
	public synchronized void removeAlternatesOnEnd()
	{
		while (!this.items.isEmpty())
		{
			Long lastKey = this.items.lastKey();
			DvrPlaylistAlignmentEntry.AlignerItem item = this.items.get(lastKey);
			if (item == null || item.altEntry == null)
				break;

			this.nextPlaylistDvrTime = item.dvrStart;
			this.nextPlaylistIndex = item.playlistIndex;

			// remove the playlist entry
			this.removeItem(item);
		}
	}

	/**
	 * Uses the floor item, so an index inside a span counts when the span's starting item is not a
	 * gap; false below the first item.
	 */
	public synchronized boolean hasEntry(long playlistIndex)
	{
		boolean res = false;

		DvrPlaylistAlignmentEntry.AlignerItem floorItem = CollectionUtils.floorValue(this.items, playlistIndex);
		if (floorItem != null)
			res = floorItem.altEntry == null;

		return res;
	}

	/**
	 * Exact-key lookup: only an index where a gap item starts returns true.
	 */
	public synchronized boolean hasAlternative(long playlistIndex)
	{
		boolean res = false;

		DvrPlaylistAlignmentEntry.AlignerItem floorItem = this.items.get(playlistIndex);
		if (floorItem != null)
			res = floorItem.altEntry != null;

		return res;
	}

	public synchronized boolean hasEntryByTime(long dvrTime)
	{
		boolean res = false;

		Long dvrStart = CollectionUtils.floorKey(this.timeToPlaylistIndex, dvrTime);
		if (dvrStart == null)
			return res;

		Long playlistIndex = this.timeToPlaylistIndex.get(dvrStart);
		if (playlistIndex == null)
			return res;

		DvrPlaylistAlignmentEntry.AlignerItem item = this.items.get(playlistIndex);
		if (item != null)
			res = item.altEntry == null;

		return res;
	}

	public synchronized boolean hasAlternativeByTime(long dvrTime)
	{
		boolean res = false;

		Long dvrStart = CollectionUtils.floorKey(this.timeToPlaylistIndex, dvrTime);
		if (dvrStart == null)
			return res;

		Long playlistIndex = this.timeToPlaylistIndex.get(dvrStart);
		if (playlistIndex == null)
			return res;

		DvrPlaylistAlignmentEntry.AlignerItem item = this.items.get(playlistIndex);
		if (item != null)
			res = item.altEntry != null;

		return res;
	}

	/**
	 * Example: an item at playlist 10 with store index 25 gives diff -15, so playlist 13 maps to
	 * store 28. With no item at or below, the index is returned unchanged.
	 */
	public synchronized long getStoreIndex(long playlistIndex)
	{
		long res = playlistIndex;

		Long floor = CollectionUtils.floorKey(this.items, playlistIndex);
		if (floor == null)
			return res;

		DvrPlaylistAlignmentEntry.AlignerItem item = this.items.get(floor);
		long diff = floor - item.storeIndex;
		res = playlistIndex - diff;

		return res;
	}

	/**
	 * Inverse of getStoreIndex: store floor 25 mapping to playlist 10 turns store 28 into playlist
	 * 13; -1 when no store key is at or below.
	 */
	public synchronized long getPlaylistIndex(long storeIndex)
	{
		long res = -1;
		Long storeFloor = CollectionUtils.floorKey(this.storeToPlaylistIndex, storeIndex);
		if (storeFloor == null)
			return res;

		Long playlistFloor = this.storeToPlaylistIndex.get(storeFloor);
		if (playlistFloor == null)
			return res;

		long diff = storeIndex - storeFloor.longValue();
		res = playlistFloor + diff;

		return res;
	}

	/**
	 * Subtracts the delta of the item starting at or before the time: with delta -1000, time 500
	 * becomes 1500; the time is returned unchanged when no item is at or below it.
	 */
	public synchronized long getStoreAdjustedTime(long dvrTime)
	{
		long res = dvrTime;

		Long dvrTimeFloor = CollectionUtils.floorKey(this.timeToPlaylistIndex, dvrTime);
		if (dvrTimeFloor == null)
			return res;

		Long playlistFloor = this.timeToPlaylistIndex.get(dvrTimeFloor);
		if (playlistFloor == null)
			return res;

		DvrPlaylistAlignmentEntry.AlignerItem playlistItem = this.items.get(playlistFloor);
		res = dvrTime - playlistItem.delta;

		return res;
	}

	public synchronized long getStoreDelta(long playlistIndex)
	{
		DvrPlaylistAlignmentEntry.AlignerItem floor = CollectionUtils.floorValue(this.items, playlistIndex);
		if (floor == null)
			return 0;

		return floor.delta;
	}

	/**
	 * Not synchronized: reads the manifest's DVR time for the index and subtracts the stop
	 * timecode saved by markLastAlignment or setLastAlignmentTime.
	 */
	public long getDeltaSinceLastAlignment(int index)
	{
		long timecode = this.store.getManifest().getDvrTime(index);
		long delta = timecode - this.lastAlignmentTime;
		return delta;
	}

	/**
	 * The last alignment time and store index keep their previous values when the manifest has no
	 * last recorded entry, and a null span leaves the stored lastSpan unchanged.
	 */
	public void markLastAlignment(long nextPlaylistIndex, long nextPlaylistDvrTime, DvrChunkSpan lastSpan, boolean endedOnGap)
	{
		this.endedOnGap = endedOnGap;
		this.nextPlaylistIndex = nextPlaylistIndex;
		this.nextPlaylistDvrTime = nextPlaylistDvrTime;

		DvrManifestEntry lastEntry = this.store.getManifest().getLastRecordedEntry(this.playlistAlignment.getAlignmentType());
		if (lastEntry != null)
		{
			this.lastAlignmentTime = lastEntry.getStopTimecode();
			this.lastAlignmentStoreIndex = lastEntry.getIndex();
		}

		if (lastSpan != null)
			this.lastSpan = lastSpan;
	}

	public boolean endedOnGap()
	{
		return this.endedOnGap;
	}

	public DvrChunkSpan getLastSpan()
	{
		return this.lastSpan;
	}

	/**
	 * Returns -1 when there are no items; otherwise the highest starting playlist index.
	 */
	public synchronized long getLastPlaylistIndex()
	{
		if (this.items == null || this.items.isEmpty())
			return -1;
		return this.items.lastKey();
	}

	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	public long getNextPlaylistIndex()
	{
		return this.nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime()
	{
		return this.nextPlaylistDvrTime;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.playlistAlignment.getTimeScale();
	}

	/**
	 * Appends one formatted line per item in ascending playlist-index order after the bitrate and
	 * stream name.
	 */
	@Override
	public synchronized String toString()
	{
		String res = Base64.startsWith(898 / 212, "") + this.bitRate + JSON.endsWith("", 0x2D) + this.streamName + JSON.endsWith("", 564 / 88);

		if (this.items != null && !this.items.isEmpty())
		{
			Set<Long> keys = this.items.keySet();
			for (Long key : keys)
			{
				DvrPlaylistAlignmentEntry.AlignerItem alignerItem = this.items.get(key);
				res += String.format(JSON.endsWith("", -13 - -14), key, alignerItem);
			}
		}

		return res;
	}
}
