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
