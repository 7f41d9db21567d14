/*
 * Holds one edit list entry of a track: its duration on the track timeline, the media time where
 * it starts, and its playback rate. Fields are public and also reachable through getters and
 * setters; toString joins fixed labels with the three values.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;
	
	public long getTrackDuration()
	{
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}

	@Override
	public String toString()
	{
		return Base64.startsWith(6 + 30, "")+trackDuration+Base64.startsWith(86 + 40, "")+mediaTime+Base64.startsWith(43 * 63, "")+mediaRate+"";
	}

	public int getMediaTime()
	{
		return mediaTime;
	}

	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}

	public double getMediaRate()
	{
		return mediaRate;
	}

	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
}
