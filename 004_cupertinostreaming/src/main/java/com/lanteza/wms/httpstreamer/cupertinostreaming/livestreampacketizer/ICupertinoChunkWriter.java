/*
 * Receives the parts of a chunk in the order chunks are built: startChunk with stream mode, codec
 * ids, codec info and start timecodes, then addToChunk per packet, then endChunk with the end
 * timecode. The isPacketize methods tell the caller which of audio, video and data this writer
 * accepts.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long timecode, long audioTimecode);

	public void addToChunk(CupertinoPacketHolder packetHolder);

	public void endChunk(long timecode);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
