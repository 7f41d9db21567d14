/*
 * Accumulates one HLS chunk: byte blocks appended by addBlock with a running total in size,
 * counters for audio, video and key video frames, and the chunk's encryption settings and codec
 * info. startTimecode is set by the first call of newAudioTimecode or newVideoTimecode, whichever
 * comes first, and changes afterwards only through setStartTimecode. Playlist numbering uses
 * chunkIndexByTime once it holds a value of 0 or more, and the plain chunkIndex otherwise.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	/**
	 * -1 means unset, and getChunkIndexForPlaylist then falls back to chunkIndex.
	 */
	private long chunkIndexByTime = -1;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	/**
	 * Sum of every len passed to addBlock. setBlockList does not change it.
	 */
	private int size = 0;
	/**
	 * Separate total, changed only through incDataSize.
	 */
	private int dataSize = 0;
	/**
	 * -1 until the first audio or video timecode arrives.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	/**
	 * Starts as no encryption until setEncMethod is called.
	 */
	private int encMethod = CupertinoEncInfo.METHOD_NONE;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * Starts at 1 until setStreamMode changes it.
	 */
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private boolean newCodecInfo = false;
	/**
	 * Starts true and is cleared only through setFillSuccessful.
	 */
	private boolean fillSuccessful = true;
	/**
	 * Overwritten on every newAudioTimecode call, unlike startTimecode.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * Example: chunkIndex 7 with chunkIndexByTime -1 gives 7; after setChunkIndexByTime(120) it
	 * gives 120.
	 */
	public long getChunkIndexForPlaylist()
	{
		return chunkIndexByTime >= 0 ? chunkIndexByTime : chunkIndex;
	}

	/**
	 * size grows by len on every call, including a len of 0, which still adds a block to the list.
	 */
	public void addBlock(byte[] bytes, int offset, int len)
	{
		blockList.add(new LiveStreamingCupertinoBlock(bytes, offset, len));
		size += len;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public int getSize()
	{
		return size;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int data)
	{
		dataSize += data;
	}

	/**
	 * Same value as getStartTimecode.
	 */
	public long getTimecode()
	{
		return startTimecode;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	/**
	 * Only the first timecode becomes the start. Example: audio 1000, then video 990, leaves
	 * startTimecode at 1000.
	 */
	public void newAudioTimecode(long timecode)
	{
		lastAudioTimecode = timecode;
		if (startTimecode < 0)
			startTimecode = timecode;
	}

	public void newVideoTimecode(long timecode)
	{
		lastVideoTimecode = timecode;
		if (startTimecode < 0)
			startTimecode = timecode;
	}

	public long getChunkIndexByTime()
	{
		return chunkIndexByTime;
	}

	public void setChunkIndexByTime(long chunkIndexByTime)
	{
		this.chunkIndexByTime = chunkIndexByTime;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}
}
