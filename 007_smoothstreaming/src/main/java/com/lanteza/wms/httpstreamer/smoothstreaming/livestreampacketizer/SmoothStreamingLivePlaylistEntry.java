/*
 * A plain bean for one rendition; nothing here checks or derives any value. The string bitrate is
 * the key under which the playlist stores the entry and is rewritten when the playlist remaps
 * bitrates, while the index is set by the playlist's put to the entry's position.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * One video rendition of a live Smooth Streaming media list: its bitrate key, stream name and bitrates, and its
 * position in the list.
 */
public class SmoothStreamingLivePlaylistEntry
{
	private String bitrate = null;
	/**
	 * Kept apart from the key bitrate, so a remap of the key leaves this value and bitrateNum
	 * untouched.
	 */
	private String playlistBitrate = null;
	private int bitrateNum = 0;
	private String streamName = null;
	private String streamExt = null;
	/**
	 * The playlist's put always overwrites this, so a value set by hand before put does not last.
	 */
	private int index = 0;
	/**
	 * These per-entry bitrate totals and the type have list-level fields of the same names in the
	 * playlist, and nothing here keeps the two in step.
	 */
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public int getBitrateNum()
	{
		return bitrateNum;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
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
