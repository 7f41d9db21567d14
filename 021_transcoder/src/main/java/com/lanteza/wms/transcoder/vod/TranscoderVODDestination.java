package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;

/**
 * A rendition that a VOD transcoding session offers: the template's destination, whether it
 * carries audio only, and the size its video comes to from the source's size (null where its
 * video isn't transcoded).
 */
public class TranscoderVODDestination
{
	private TranscoderStreamDestination streamDestination = null;
	private boolean audioOnly = false;
	private TranscoderVideoFrameSizeHolder videoFrameSizeHolder = null;

	public TranscoderVODDestination(TranscoderStreamDestination streamDestination, boolean audioOnly, TranscoderVideoFrameSizeHolder videoFrameSizeHolder)
	{
		this.streamDestination = streamDestination;
		this.audioOnly = audioOnly;
		this.videoFrameSizeHolder = videoFrameSizeHolder;
	}

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return videoFrameSizeHolder;
	}
}
