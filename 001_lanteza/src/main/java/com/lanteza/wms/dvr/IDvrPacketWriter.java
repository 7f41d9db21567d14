/*
 * Lets a writer report which tracks it records, and take codec info and onMetaData outside chunks,
 * besides the start, add and end chunk calls.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

// receives the packets of a live stream, grouped into DVR chunks by the packet handler
public interface IDvrPacketWriter
{
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public void sendOnMetadata(long timecode, AMFPacket onMetadataPacket);
	/**
	 * Note the argument order: startChunk takes the audio timecode before the video one, while
	 * endChunk takes the video one first.
	 */
	public void startChunk(int type, int videoCodec, int audioCodec, long audioTimecode, long videoTimecode);
	public void addToChunk(DvrPacketHolder packetHolder);
	public void endChunk(long videoTimecode, long audioTimecode);
}
