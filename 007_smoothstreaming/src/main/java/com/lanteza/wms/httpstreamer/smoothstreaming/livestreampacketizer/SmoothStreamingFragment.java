/*
 * Holds one finished fragment as a plain bean. Callers set the timecodes, duration and media info,
 * while the byte list is created here and only exposed through its getter, so callers append to
 * that list rather than replace it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

/**
 * A finished Smooth Streaming fragment: its header followed by its samples, its time range (100ns units) and media info.
 */
public class SmoothStreamingFragment
{
	private long startTimecode = 0;
	/**
	 * Trimming and manifest windows read the stop time; duration is stored on its own and is not
	 * derived from start and stop here.
	 */
	private long stopTimecode = 0;
	private long duration = 0;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	/**
	 * Created empty along with the fragment and never replaced; the fragment store hands this same
	 * list to readers, and takes its first part as the header when only that is asked for.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}
}
