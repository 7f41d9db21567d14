/*
 * Caches one live rendition for a DASH live index. indexStream empties the segment list and lets
 * the live packetizer refill it through addIndexItem and the setters, and every chunk getter hands
 * its format and chunk id or timecode straight to that packetizer. The packetizer is looked up
 * once through the session and then reused. Only the segment list is guarded by a lock; the other
 * fields are plain.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * One live rendition of a MPEG-DASH live index: the segments its live packetizer holds, its codecs and bitrates, and
 * its init and media segments fetched from the packetizer.
 */
public class HTTPStreamerMPEGDashLiveIndexItem
{
	private HTTPStreamerMPEGDashLiveIndex index = null;
	/**
	 * Segments reported by the packetizer; every access holds this list's monitor, since
	 * indexStream can clear it while getItemCount or getIndexItem run.
	 */
	private List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	/**
	 * Replaced with a fresh object before each indexing pass and set back to null afterwards if
	 * setTimescaleVideo was never called during it; codecInfoAudio follows the same rule with
	 * setTimescaleAudio.
	 */
	MediaCodecInfoVideo codecInfoVideo = null;
	MediaCodecInfoAudio codecInfoAudio = null;
	/**
	 * Raised only by setTimescaleVideo and setTimescaleAudio; indexStream clears them before the
	 * packetizer runs and reads them after it to decide which codec info survives.
	 */
	private boolean videoIndexed = false;
	private boolean audioIndexed = false;
	private String streamName = null;
	/**
	 * Cached after the first successful lookup or set directly; while it is null every chunk
	 * getter returns null.
	 */
	private LiveStreamPacketizerMPEGDash livePacketizer = null;
	private long bitrate = 0;
	private long bitrateAudio = 0;
	private long bitrateVideo = 0;
	private String audioLang = null;
	private long duration = 0;
	private int width = 0;
	private int height = 0;
	private double frameRate = 0;
	private long timescaleAudio = 0;
	private long timescaleVideo = 0;
	private int sampleRate = 0;
	private String mimeType = null;
	private CencInfo encInfo = null;

	public HTTPStreamerMPEGDashLiveIndexItem(HTTPStreamerMPEGDashLiveIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerMPEGDashLiveIndex getIndex()
	{
		return index;
	}

	/**
	 * Takes the current segments and codecs from the live packetizer; a track the packetizer has no segments for
	 * keeps no codec info.
	 */
	public void indexStream(IHTTPStreamerSession httpSession, String streamName)
	{
		// A cached packetizer wins; only when none is cached and a session is given is it looked
		// up by stream name.
		LiveStreamPacketizerMPEGDash packetizer = livePacketizer;
		if (packetizer == null && httpSession != null)
		{
			// The result is cast and cached even when null, so a stream without a packetizer yet
			// is looked up again on the next call.
			packetizer = (LiveStreamPacketizerMPEGDash)httpSession.getAppInstance().getStreams().getLiveStreamPacketizer(streamName, httpSession.getLiveStreamingPacketizer(), false);
			livePacketizer = packetizer;
		}
		synchronized (items)
		{
			// Cleared before the null check, so without a packetizer the rendition ends with no
			// segments while its codec info from the previous pass stays.
			items.clear();
		}
		if (packetizer == null)
			return;

		videoIndexed = false;
		audioIndexed = false;
		codecInfoVideo = new MediaCodecInfoVideo();
		codecInfoAudio = new MediaCodecInfoAudio();
		// The packetizer calls back into this object, adding segments with addIndexItem and
		// marking its tracks through the timescale setters.
		packetizer.indexStream(this);
		// Example: an audio-only packetizer calls only setTimescaleAudio, so codecInfoVideo ends
		// null and getCodecInfoVideo reports no video.
		if (!videoIndexed)
			codecInfoVideo = null;
		if (!audioIndexed)
			codecInfoAudio = null;
	}

	public void addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		synchronized (items)
		{
			items.add(item);
		}
	}

	public int getItemCount()
	{
		synchronized (items)
		{
			return items.size();
		}
	}

	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int itemIndex)
	{
		synchronized (items)
		{
			// Out-of-range indexes, negative ones included, give null rather than throwing.
			return itemIndex >= 0 && itemIndex < items.size() ? items.get(itemIndex) : null;
		}
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	/**
	 * This and the chunk getters below delegate with unchanged arguments to the packetizer and
	 * return null when none is cached.
	 */
	public MPEGDashDashChunk getMediaInit(int format)
	{
		return livePacketizer == null ? null : livePacketizer.getMediaInit(format);
	}

	public MPEGDashDashChunk getMediaChunk(int format, long chunkId)
	{
		return livePacketizer == null ? null : livePacketizer.getMediaChunk(format, chunkId);
	}

	public MPEGDashDashChunk getMediaChunkByTime(int format, long timecode)
	{
		return livePacketizer == null ? null : livePacketizer.getMediaChunkByTime(format, timecode);
	}

	public MPEGDashDashChunk getVideoInit(int format)
	{
		return livePacketizer == null ? null : livePacketizer.getVideoInit(format);
	}

	public MPEGDashDashChunk getVideoChunk(int format, long chunkId)
	{
		return livePacketizer == null ? null : livePacketizer.getVideoChunk(format, chunkId);
	}

	public MPEGDashDashChunk getVideoChunkByTime(int format, long timecode)
	{
		return livePacketizer == null ? null : livePacketizer.getVideoChunkByTime(format, timecode);
	}

	public MPEGDashDashChunk getAudioInit(int format)
	{
		return livePacketizer == null ? null : livePacketizer.getAudioInit(format);
	}

	public MPEGDashDashChunk getAudioChunk(int format, long chunkId)
	{
		return livePacketizer == null ? null : livePacketizer.getAudioChunk(format, chunkId);
	}

	public MPEGDashDashChunk getAudioChunkByTime(int format, long timecode)
	{
		return livePacketizer == null ? null : livePacketizer.getAudioChunkByTime(format, timecode);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public LiveStreamPacketizerMPEGDash getLivePacketizer()
	{
		return livePacketizer;
	}

	public void setLivePacketizer(LiveStreamPacketizerMPEGDash livePacketizer)
	{
		this.livePacketizer = livePacketizer;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public String getAudioLang()
	{
		return audioLang;
	}

	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescaleAudio)
	{
		this.timescaleAudio = timescaleAudio;
		// Any call, even with 0, marks audio as present for the indexing pass in progress.
		audioIndexed = true;
	}

	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}

	public void setTimescaleVideo(long timescaleVideo)
	{
		this.timescaleVideo = timescaleVideo;
		// The same marking, for video.
		videoIndexed = true;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public CencInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}
}
