/*
 * Contract for writing live stream chunks. Audio and video codec info is set and read back, and
 * startChunk takes a run id, codec ids, a start timecode, a repeater context and encryption info.
 * addToChunk takes packet holders, and endChunk takes a final timecode. The flags and codec checks
 * let a caller test which packet types and codecs a writer accepts.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public MediaCodecInfoAudio getCodecInfoAudio();
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public MediaCodecInfoVideo getCodecInfoVideo();
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void startChunk(int runid, int videoCodecId, int audioCodecId, long startTimecode, String repeaterContext, CencInfo encInfo);
	public void addToChunk(LiveStreamPacketizerPacketHolder pktHolder);
	public boolean isValidAudioCodec(int audioCodecId);
	public boolean isValidVideoCodec(int videoCodecId);
	public void endChunk(long timecode);
}
