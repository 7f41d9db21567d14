/*
 * Callbacks for a received audio stream: header and stream metadata maps, AAC configuration and
 * frames located by buffer offset, MP3 frames with their parts, and a trim signal.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> metaData);
	public void onMetaData(Map<String, String> metaData);
	public void onCodecConfigAAC(AACFrame aacFrame, byte[] buffer, long offset);
	public void onFrameAAC(AACFrame aacFrame, byte[] buffer, long offset);
	public void onFrameMP3(int freq, int samplesPerFrame, int numChannels, byte[] frameData, byte[] headerData, byte[] trailerData);
	public void onTrim();
}
