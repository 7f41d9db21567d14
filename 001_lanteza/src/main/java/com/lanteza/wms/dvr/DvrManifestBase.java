/*
 * Keeps a DVR manifest in memory as one DvrChannelManifest per entry type, held in a TreeMap keyed
 * by type and guarded by synchronizing on the manifest object. Added entries are routed to the
 * channel of their type, and queries look up a channel and delegate to it, answering with an empty
 * list, 0, -1 or the given time when the type has no channel. Type 998 holds the DvrTimeMap that
 * getTimeMap hands out, 999 holds the codec entries, 0 the onMetaData entries, and 8, 9 and 18 the
 * audio, video and data chunks. The whole manifest serializes to a versioned layout of per-channel
 * blocks, and deserialize rebuilds the channels from that layout.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A DVR manifest kept in memory, one channel per entry type. Subclasses that keep the manifest
 * somewhere else extend addToManifest and onRefreshManifest.
 */
public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * Because the map is a TreeMap, serialize, toString and getEntriesToPurge walk the channels in
	 * ascending type order.
	 */
	public static final int[] CHANNEL_TYPES = { 0, 8, 9, 18, 998, 999 };

	protected Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	protected boolean refreshDisabled = false;

	public DvrManifestBase()
	{
		// createChannels and createChannel are called from the constructor, so an override runs
		// before the subclass's own fields are initialized.
		createChannels();
	}

	protected void createChannels()
	{
		synchronized (this)
		{
			// Clearing the map drops every entry held; initialize and deserialize both start from
			// fresh, empty channels through this call.
			channels.clear();
			for (int type : CHANNEL_TYPES)
				channels.put(type, createChannel(type));
		}
	}

	protected DvrChannelManifest createChannel(int type)
	{
		// The time map channel must be a DvrTimeMap because getTimeMap casts it to IDvrTimeMap;
		// every other type gets a plain DvrChannelManifest.
		if (type == 998)
			return new DvrTimeMap();
		return new DvrChannelManifest(type, false, 10, 0);
	}

	@Override
	public void initialize()
	{
		createChannels();
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.refreshDisabled = disable;
	}

	@Override
	public void refreshManifest()
	{
		// After disableManifestRefresh(true), refreshManifest returns without calling
		// onRefreshManifest.
		if (!refreshDisabled)
			onRefreshManifest();
	}

	/**
	 * Called when the state of the store changed; the in-memory manifest has nothing to update.
	 */
	protected void onRefreshManifest()
	{
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// addToManifest is the overridable entry point that a subclass can extend to persist
		// entries, while addEntries only updates memory; importManifest chooses between the two.
		addEntries(entries);
	}

	protected void addEntries(List<DvrManifestEntry> entries)
	{
		// A null list is ignored, null entries are skipped, and an entry whose type has no channel
		// is logged and dropped; every other entry is handed to its channel.
		if (entries == null)
			return;

		synchronized (this)
		{
			for (DvrManifestEntry entry : entries)
			{
				if (entry == null)
					continue;
				DvrChannelManifest channel = channels.get(entry.getType());
				if (channel == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn("addEntries: unknown entry type: " + entry);
					continue;
				}
				channel.addToManifest(entry);
			}
		}
	}

	@Override
	public void importManifest(IDvrManifest manifest, boolean persist)
	{
		if (manifest == null)
			return;

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Only the types in CHANNEL_TYPES are copied, gathered type by type in that array's order,
		// starting with 0 and ending with 999.
		for (int type : CHANNEL_TYPES)
			entries.addAll(manifest.getRecordedEntries(type));

		// With persist, the entries go through addToManifest so that a subclass can store them;
		// otherwise they only enter memory.
		if (persist)
			addToManifest(entries);
		else
			addEntries(entries);
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup toPurge)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		// A null group purges nothing and returns an empty list; a range whose type has no channel
		// is skipped.
		if (toPurge == null)
			return removed;

		synchronized (this)
		{
			for (DvrManifestEntryRange range : toPurge.getRanges())
			{
				DvrChannelManifest channel = channels.get(range.getType());
				if (channel != null)
					removed.addAll(channel.remove(range));
			}
		}
		return removed;
	}

	/**
	 * The entries that end before the given DVR time; of the codec, onMetaData and time map entries
	 * the last one before that time stays, since it still applies to the chunks that follow.
	 */
	@Override
	public DvrManifestEntryRangeGroup getEntriesToPurge(long dvrTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		synchronized (this)
		{
			for (DvrChannelManifest channel : channels.values())
			{
				int type = channel.getType();
				boolean keepLast = !(type == 8 || type == 9 || type == 18);
				// addRange drops null and empty ranges, so a channel with nothing to purge leaves
				// no range in the group.
				group.addRange(channel.getLiveRangeEndingBeforeTime(dvrTime, keepLast));
			}
		}
		return group;
	}

	@Override
	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized (this)
		{
			return channels.get(type);
		}
	}

	@Override
	public IDvrTimeMap getTimeMap()
	{
		// The cast holds because createChannel, which deserialize also uses, makes the 998 channel
		// a DvrTimeMap.
		return (IDvrTimeMap) getManifestChannel(998);
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// False both when the type has no channel and when its channel holds no entries.
		return channel != null && !channel.isEmpty();
	}

	@Override
	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	@Override
	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	@Override
	public boolean hasData()
	{
		return hasEntries(18);
	}

	@Override
	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	@Override
	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getDvrTime();
	}

	/**
	 * The next index is one past the highest last recorded index over the given channels, or 0
	 * when they are all empty. For example, audio ending at index 41 and video at 42 give 43, so
	 * audio, video and data chunks share one index sequence.
	 */
	private final int getNextIndex(int... types)
	{
		int next = 0;
		synchronized (this)
		{
			for (int type : types)
			{
				DvrChannelManifest channel = channels.get(type);
				if (channel != null && !channel.isEmpty())
					next = Math.max(next, channel.getLastRecordedIndex() + 1);
			}
		}
		return next;
	}

	@Override
	public int getNextChunkIndex()
	{
		return getNextIndex(8, 9, 18);
	}

	@Override
	public int getNextTimeMapIndex()
	{
		return getNextIndex(998);
	}

	@Override
	public int getNextCodecIndex()
	{
		return getNextIndex(999);
	}

	@Override
	public int getNextMetadataIndex()
	{
		return getNextIndex(0);
	}

	@Override
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(999);
		// Any entry from the 999 channel that is not a DvrManifestCodecEntry, or no entry at all,
		// yields null.
		DvrManifestEntry entry = channel == null ? null : channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		return entry instanceof DvrManifestCodecEntry ? (DvrManifestCodecEntry) entry : null;
	}

	@Override
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(0);
		DvrManifestEntry entry = channel == null ? null : channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		return entry instanceof DvrManifestOnMetadataEntry ? (DvrManifestOnMetadataEntry) entry : null;
	}

	@Override
	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(timeKey);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, endTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(startTime, limit);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(startTime);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(startTime, limit);
	}

	@Override
	public int getNumberLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(startTime);
	}

	@Override
	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTime, endTime);
	}

	@Override
	public long getRecordedDuration(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel gives -1, which callers can tell apart from a duration of 0.
		return channel == null ? -1 : channel.getRecordedDuration();
	}

	@Override
	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Without a channel the time is returned unchanged, here and in both expand methods.
		return channel == null ? time : channel.getClosestStartTime(time);
	}

	@Override
	public long expandStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? time : channel.expandStartTime(time);
	}

	@Override
	public long expandEndTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? time : channel.expandEndTime(time);
	}

	/**
	 * format: version(1), channel count(4), then per channel: type(4), length(4), the channel's serialized bytes
	 */
	@Override
	public byte[] serialize(boolean excludeEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			// The lock is held for the whole write, so the channel count cannot disagree with the
			// number of blocks that follow.
			synchronized (this)
			{
				dos.writeByte(1);
				dos.writeInt(channels.size());
				for (Map.Entry<Integer, DvrChannelManifest> channel : channels.entrySet())
				{
					// excludeEntries is passed on to each channel, which decides what to leave
					// out.
					byte[] channelBytes = channel.getValue().serialize(excludeEntries);
					dos.writeInt(channel.getKey());
					dos.writeInt(channelBytes.length);
					dos.write(channelBytes);
				}
			}
		}
		catch (Exception e)
		{
			// On failure the error is logged and the bytes written so far are returned.
			WMSLoggerFactory.getLogger(logClass).error("serialize", e);
		}
		return baos.toByteArray();
	}

	@Override
	public void deserialize(byte[] data)
	{
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.get(); // version
			int count = buffer.getInt();
			synchronized (this)
			{
				// After the reset, each channel in the data replaces the default of its type;
				// types absent from the data stay as empty channels, and types outside
				// CHANNEL_TYPES are added as well.
				createChannels();
				for (int i = 0; i < count; i++)
				{
					int type = buffer.getInt();
					int len = buffer.getInt();
					// Each channel is read through its length prefix, so the channel's own format
					// does not have to mark where it ends.
					byte[] channelBytes = new byte[len];
					buffer.get(channelBytes);

					DvrChannelManifest channel = createChannel(type);
					channel.deserialize(channelBytes);
					channels.put(type, channel);
				}
			}
		}
		catch (Exception e)
		{
			// On an exception the channels read so far stay in place, the others are empty
			// defaults, and nothing is thrown.
			WMSLoggerFactory.getLogger(logClass).error("deserialize", e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		synchronized (this)
		{
			for (DvrChannelManifest channel : channels.values())
				sb.append(sb.length() > 0 ? ", " : "").append(channel.getType()).append(':').append(channel.getIndexMap().size());
		}
		return "{" + sb + "}";
	}
}
