package com.lanteza.wms.mediareader.webm;

// receives the elements that WebMReaderParser reads; override the ones of interest
public class WebMReaderParserNotifyBase
{
	public void onTrack(long v, long uid, byte[] contentEncodings, long defaultDurationNS, String codecId, String codecName, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long v, long uid, long w, long h, long[] stereoMode, double fps, boolean flagInterlaced)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
