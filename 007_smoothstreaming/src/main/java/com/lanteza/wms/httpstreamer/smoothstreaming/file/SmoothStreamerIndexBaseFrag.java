package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * A fragment of a media file's Smooth Streaming index: its start time (100ns units), its first sample and its end time
 * when the play range cuts it (-1 otherwise).
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long sample = 0;
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
