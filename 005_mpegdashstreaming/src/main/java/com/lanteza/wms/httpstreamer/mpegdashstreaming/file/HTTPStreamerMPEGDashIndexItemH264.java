/*
 * Adds to the base index item the first and last video sample numbers, both -1 until set; they are
 * stored as given, with no check that start comes before last.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

public class HTTPStreamerMPEGDashIndexItemH264 extends HTTPStreamerMPEGDashIndexItemBase
{
	private long startVideoSample = -1;
	private long lastVideoSample = -1;

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}
}
