/*
 * Keeps a live media list's video renditions in a LinkedHashMap keyed by bitrate string, so
 * iteration follows insertion order, and each entry carries an index giving its position. put
 * assigns that index, get(int) finds an entry by scanning for it, and remapBitrates renames keys
 * while keeping their order. The audio stream name and bitrate sit outside the map, and the
 * list-level bitrate totals and type are plain fields.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The renditions of a live Smooth Streaming media list: the video entries by bitrate key in list order, and the stream
 * and bitrate of its audio.
 */
public class SmoothStreamingLivePlaylist
{
	private LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// A new key gets the map size before insertion as its position, so the first entry is 0. A
		// replaced key keeps its old position, and LinkedHashMap keeps its old place in the order.
		// Example: put "800" then "400" gives indexes 0 and 1; putting "800" again reuses 0.
		if (!entries.containsKey(bitrate))
			entry.setIndex(entries.size());
		else
			entry.setIndex(entries.get(bitrate).getIndex());
		entries.put(bitrate, entry);
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(int index)
	{
		// Linear scan over the entries; returns null when no entry has that index, for example an
		// index equal to the map size.
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			if (entry.getIndex() == index)
				return entry;
		}
		return null;
	}

	public List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			streamNames.add(entry.getStreamName());
		// The audio stream is added last, and only when no video entry already uses that name, so
		// a stream shared by audio and video is listed once.
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	/**
	 * Renames the bitrate keys (old to new), keeping the list order.
	 */
	public void remapBitrates(Map<String, String> bitratesRemap)
	{
		// Builds a fresh map instead of renaming in place, so the original order is kept; keys
		// missing from the remap stay as they are. Each entry's own bitrate is rewritten too,
		// while its index is left unchanged. If two old keys map to the same new key, the later
		// entry replaces the earlier one.
		LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> item : entries.entrySet())
		{
			String bitrate = bitratesRemap.containsKey(item.getKey()) ? bitratesRemap.get(item.getKey()) : item.getKey();
			item.getValue().setBitrate(bitrate);
			remapped.put(bitrate, item.getValue());
		}
		entries = remapped;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
