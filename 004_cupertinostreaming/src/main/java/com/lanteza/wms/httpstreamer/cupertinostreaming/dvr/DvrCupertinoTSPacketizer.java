/*
 * Wraps a CupertinoPacketizerLive and appends its output blocks to one
 * LiveStreamPacketizerCupertinoChunk. init must run first, because it binds the chunk, resets the
 * packetizer, feeds it any codec config and writes the header block. addToChunk then appends audio
 * groups and single video packets while updating the chunk's counters. flushChunk appends a last
 * holder and, on the final flush, encrypts the chunk with a chunk encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerLive;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

/**
 * Writes the HLS chunk of a DVR playback request: the TS header (or the ID3 timestamp tag of packed audio), then the
 * video frames and grouped audio frames handed in by the DVR player adapter; chunk encryption at the final flush.
 */
public class DvrCupertinoTSPacketizer
{
	/**
	 * One packetizer object is reused by every init call on this object.
	 */
	private CupertinoPacketizerLive packetizer = new CupertinoPacketizerLive();
	private LiveStreamPacketizerCupertinoChunk chunk = null;
	private ICupertinoEncryptor encryptor = null;
	/**
	 * Chooses the packed-audio writer in addToChunk; -1 until init.
	 */
	private int audioCodecId = -1;

	/**
	 * setEncryptor must be called before this method, because only the encryptor present now
	 * reaches the packetizer.
	 */
	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino context, int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long startTimecode)
	{
		this.chunk = chunk;
		this.audioCodecId = audioCodecId;
		// Counters are reset because the same packetizer serves each new chunk.
		packetizer.resetCounters();
		// Only a sample encryptor goes to the packetizer; a chunk encryptor stays here for
		// flushChunk, and sampleEncrypted tells the header builders which case applies.
		packetizer.setEncryptor(encryptor != null && encryptor.isSampleEncryptor() ? encryptor : null);
		boolean sampleEncrypted = packetizer.getEncryptor() != null;

		// videoCodecId is ORed into the flag byte, so id 7 gives 0x17; nothing is ingested when
		// there is no config.
		if (videoCodecInfo != null && videoCodecInfo.getCodecConfig() != null)
			packetizer.videoCodecConfigIngest(CupertinoTransportStreamUtils.codecConfigToPacket(9, 0x10 | videoCodecId, 5, videoCodecInfo.getCodecConfig()));
		// Audio codec config is ingested only when audioCodecId is 10.
		if (audioCodecInfo != null && audioCodecInfo.getCodecConfig() != null && audioCodecId == 10)
			packetizer.audioCodecConfigIngest(CupertinoTransportStreamUtils.codecConfigToPacket(8, 0xAF, 2, audioCodecInfo.getCodecConfig()));

		byte[] header;
		// Mode 1 builds the TS header from both codecs; any other mode builds an ID3 tag header,
		// with the start timecode multiplied by 90, so 2000 becomes 180000.
		if (streamMode == 1)
			header = packetizer.getTSHeader(videoCodecId, videoCodecInfo, audioCodecId, audioCodecInfo, sampleEncrypted);
		else
			header = CupertinoTransportStreamUtils.getAudioID3TagHeader(startTimecode * 90, audioCodecId, audioCodecInfo, sampleEncrypted);
		// A null or empty header adds no block.
		addBlock(header);
	}

	/**
	 * A group holder is a batch of audio packets written as one block; a single holder whose
	 * packet type is 9 is one video packet; any other holder, including one with a null packet,
	 * adds nothing.
	 */
	public void addToChunk(CupertinoPacketHolder holder, int streamMode)
	{
		if (holder.isGroup())
		{
			List<CupertinoPacketHolder> holders = holder.getHolders();
			byte[] data;
			// Mode 1 writes audio as TS. In other modes the codec id chooses the packing: 2 uses
			// MP3, 1 uses AC3, and any other id uses AAC.
			if (streamMode == 1)
				data = packetizer.audioPacketsToTS(holders);
			else if (audioCodecId == 2)
				data = packetizer.audioPacketsToMP3(holders);
			else if (audioCodecId == 1)
				data = packetizer.audioPacketsToAC3(holders);
			else
				data = packetizer.audioPacketsToAAC(holders);
			addBlock(data);
			// The data size counts each source holder's data length, not the length of the written
			// block.
			for (CupertinoPacketHolder audioHolder : holders)
				chunk.incDataSize(audioHolder.getDataLen());
		}
		else if (holder.getPacket() != null && holder.getPacket().getType() == 9)
		{
			// A codec config arriving mid-chunk updates the packetizer but is neither written nor
			// counted.
			if (FLVUtils.isVideoCodecConfig(holder.getPacket()))
			{
				packetizer.videoCodecConfigIngest(holder.getPacket());
				return;
			}
			addBlock(packetizer.videoPacketToTS(holder));
			chunk.incVideoCount();
			if (holder.isKey())
				chunk.incVideoKeyCount();
			chunk.incDataSize(holder.getDataLen());
		}
	}

	public void flushChunk(CupertinoPacketHolder holder, boolean lastFlush)
	{
		// The stream mode comes from the chunk here, while addToChunk callers pass it in.
		if (holder != null)
			addToChunk(holder, chunk.getStreamMode());
		// Chunk encryption runs only on the last flush and only with a chunk encryptor, after the
		// final holder has been appended.
		if (lastFlush && encryptor != null && encryptor.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
	}

	private void addBlock(byte[] data)
	{
		// Null or empty output is dropped, so the chunk never receives zero-length blocks.
		if (data != null && data.length > 0)
			chunk.addBlock(data, 0, data.length);
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	public void setVideoPID(int videoPID)
	{
		// The PID and zero-length setters pass straight through to the packetizer.
		packetizer.setVideoPID(videoPID);
	}

	public void setAudioPID(int audioPID)
	{
		packetizer.setAudioPID(audioPID);
	}

	public void setDataPID(int dataPID)
	{
		packetizer.setDataPID(dataPID);
	}

	public boolean getCupertinoAlwaysSendZeroPacketLen()
	{
		return packetizer.getAlwaysSendZeroPacketLen();
	}

	public void setCupertinoAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
	}
}
