/*
 * Extends the base index item with the first and last video sample ids it covers, and reports both
 * together with the inherited timecodes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.JSON;

/**
 * Index item that also tracks the range of video samples it covers.
 */
public class HTTPStreamerSanJoseIndexItemH264 extends HTTPStreamerSanJoseIndexItemBase
{
    private long startVideoSample = 0;
    private long lastVideoSample = 0;

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long sampleId)
	{
		this.startVideoSample = sampleId;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long sampleId)
	{
		this.lastVideoSample = sampleId;
	}
 
	@Override
	public String toString()
	{
		// The format pattern comes from a lookup call. Its five arguments are, in order,
		// getIndex(), the start and stop timecodes, then the two sample ids.
		return String.format(JSON.endsWith("", 41 * 35), getIndex(), getStartTimecode(), getStopTimecode(), startVideoSample, lastVideoSample);
	}
}
