/*
 * Declares a writer that builds HDS chunks: startChunk opens one with stream mode, format ids and
 * timecode, addToChunk adds packet holders, endChunk closes it, and the isPacketize flags tell
 * which media kinds it takes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int streamMode, int audioFormatId, int videoFormatId, long timecode);

	public void addToChunk(SanJosePacketHolder holder);

	public void endChunk(long timecode);

	public void setMetaData(SanJosePacketHolder holder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
