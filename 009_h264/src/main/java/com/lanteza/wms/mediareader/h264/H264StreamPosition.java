/*
 * Records three sample indexes at construction; the no-argument form leaves all three at -1, which
 * isValid rejects.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A play position in an MP4 file: the audio, video and data sample (-1: none).
 */
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	long audioSample = -1;
	long videoSample = -1;
	long dataSample = -1;

	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	/**
	 * Valid if any one track has a sample at 0 or above: (-1, 120, -1) passes, (-1, -1, -1) does
	 * not.
	 */
	public boolean isValid()
	{
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}
}
