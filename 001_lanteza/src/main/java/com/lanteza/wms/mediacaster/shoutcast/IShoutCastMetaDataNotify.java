/*
 * Callbacks that name the ShoutCastReceiver they come from: header and stream metadata maps, and
 * the sampling rate, channel count and samples per frame of AAC or MP3 audio.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> metaData);
	public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData);
	public void onAACEncodeInfo(ShoutCastReceiver receiver, int samplingRate, int numChannels, int samplesPerFrame);
	public void onMP3EncodeInfo(ShoutCastReceiver receiver, int samplingRate, int numChannels, int samplesPerFrame);
}
