/*
 * Pairs a transcoder VOD destination with the values the Smooth Streaming manifest needs about it;
 * flags, frame size and codec private data are public fields written by callers, while destination
 * and bitrate use accessors.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * One destination (rendition) of a transcoded VOD stream as the manifest lists it.
 */
public class HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	/**
	 * Held as a string and stays null until a caller sets it.
	 */
	public String codecPrivateData = null;
	private TranscoderVODDestination transcoderVODDestination = null;
	private int bitrate = 0;

	public TranscoderVODDestination getTranscoderVODDestination()
	{
		return transcoderVODDestination;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
}
