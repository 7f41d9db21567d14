/*
 * Immutable set of three rendition flags chosen at construction; the no-argument constructor and
 * createAudioVideoRendition leave all of them false, which is the audio and video rendition.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

public class CupertinoStreamingRendition
{
	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private boolean keyFrameOnly = false;

	public CupertinoStreamingRendition()
	{
	}

	public CupertinoStreamingRendition(boolean audioOnly, boolean videoOnly, boolean keyFrameOnly)
	{
		this.audioOnly = audioOnly;
		this.videoOnly = videoOnly;
		this.keyFrameOnly = keyFrameOnly;
	}

	public static CupertinoStreamingRendition createAudioVideoRendition()
	{
		return new CupertinoStreamingRendition();
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public boolean isVideoOnly()
	{
		return videoOnly;
	}

	public boolean isKeyFrameOnly()
	{
		return keyFrameOnly;
	}

	/**
	 * The rendition as a number: 1 audio only, 2 video only, 3 audio and video, 4 key frames only.
	 */
	public int getRendition()
	{
		// Flags are tested in this order, so audioOnly wins when several are set: audioOnly and
		// keyFrameOnly both true gives 1. isAudioVideo is true exactly when this returns 3.
		if (audioOnly)
			return 1;
		if (videoOnly)
			return 2;
		if (keyFrameOnly)
			return 4;
		return 3;
	}

	public boolean isAudioVideo()
	{
		return !audioOnly && !videoOnly && !keyFrameOnly;
	}

	@Override
	public String toString()
	{
		return "audioOnly=" + audioOnly + ", videoOnly=" + videoOnly + ", keyFrameOnly=" + keyFrameOnly;
	}
}
