/*
 * fillChunk turns the packet holders of one chunk item into a sequence of byte blocks in the
 * chunk, between start and end notifications sent through the application context. It feeds codec
 * config to one CupertinoPacketizerLive kept for the life of this object, picks packed audio or TS
 * output, and last encrypts the whole chunk when the encryptor works on chunks.
 * setEnableDataEvents reaches the inner packetizer only when init runs afterwards. Any exception
 * is logged and marks the chunk unsuccessful instead of reaching the caller.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the HLS chunk of a media file item from the item's packets: an MPEG-TS chunk (PAT, PMT, then PES packets of
 * video, grouped audio and ID3 data) or, for audio only stream modes, a packed audio chunk behind its ID3 timestamp tag.
 * The TS and audio payloads are made by the same packetizer as live chunks.
 */
public class CupertinoPacketizerVOD
{
	/**
	 * Reused for every chunk filled by this object, so its counters carry on from chunk to chunk
	 * when onChunkStartResetCounter is false.
	 */
	private CupertinoPacketizerLive packetizer = new CupertinoPacketizerLive();

	/**
	 * TS output writes buffered audio each time this many packets collect: with 3 and seven audio
	 * packets, the blocks hold three, three, then one after the loop.
	 */
	private int audioGroupCount = 3;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = false;
	private boolean enableDataEvents = true;

	public void init()
	{
		packetizer.setEnableDataEvents(enableDataEvents);
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, CupertinoStreamingRendition rendition, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packetHolders, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor, boolean decryptMode)
	{
		try
		{
			if (appContext != null)
				appContext.notifyVODListenerOnFillChunkStart(index, item, chunk, rendition);

			if (onChunkStartResetCounter)
				packetizer.resetCounters();
			// Only a sample encryptor goes into the packetizer, and sampleEncrypted passes that to
			// the headers; a chunk encryptor is applied to the finished chunk instead.
			packetizer.setEncryptor(encryptor != null && encryptor.isSampleEncryptor() ? encryptor : null);
			boolean sampleEncrypted = packetizer.getEncryptor() != null;

			MediaCodecInfoVideo codecInfoVideo = index.getCodecInfoVideo();
			// Index codec config is ingested before any packet, video only for codec 7 and audio
			// only for codec 10, and only when the config exists.
			if (videoCodec == 7 && codecInfoVideo != null && codecInfoVideo.getCodecConfig() != null)
				packetizer.videoCodecConfigIngest(CupertinoTransportStreamUtils.codecConfigToPacket(9, 0x10 | videoCodec, 5, codecInfoVideo.getCodecConfig()));
			MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
			if (audioCodec == 10 && codecInfoAudio != null && codecInfoAudio.getCodecConfig() != null)
				packetizer.audioCodecConfigIngest(CupertinoTransportStreamUtils.codecConfigToPacket(8, 0xAF, 2, codecInfoAudio.getCodecConfig()));

			// With no packets the chunk start timecode is multiplied by 90, so a start of 2000
			// gives 180000.
			long firstTimecode90 = packetHolders.isEmpty() ? chunk.getStartTimecode() * 90 : packetHolders.get(0).getTimecode90();
			// The offset adds 90000, so a first timecode90 of 180000 becomes 270000; the TS loop
			// adds the same amount to every holder.
			if (addTSOffset)
				firstTimecode90 += 90 * 1000;
			long lastTimecode90 = firstTimecode90;

			// Packed audio is used unless packetizeAllStreamsAsTS is set or the chunk's stream
			// mode is 1.
			boolean packedAudio = !packetizeAllStreamsAsTS && chunk.getStreamMode() != 1;
			if (packedAudio)
			{
				List<CupertinoPacketHolder> audioPackets = new ArrayList<CupertinoPacketHolder>();
				for (CupertinoPacketHolder holder : packetHolders)
				{
					// Packed output keeps only type 8 packets; codec config among them is ingested
					// but neither written nor counted.
					if (holder.getPacket().getType() == 8)
					{
						if (FLVUtils.isAudioCodecConfig(holder.getPacket()))
						{
							packetizer.audioCodecConfigIngest(holder.getPacket());
							continue;
						}
						audioPackets.add(holder);
						chunk.incAudioCount();
						chunk.incDataSize(holder.getDataLen());
					}
				}

				// Block order is the ID3 timestamp header at firstTimecode90, the optional header
				// frames, the audio payload, then the optional footer frames.
				addBlock(chunk, CupertinoTransportStreamUtils.getAudioID3TagHeader(firstTimecode90, audioCodec, codecInfoAudio, sampleEncrypted));
				if (id3FramesHeader != null && id3FramesHeader.getSize() > 0)
					addBlock(chunk, packetizer.dataPacketsToAAC(id3FramesHeader));

				// Codec 2 goes through audioPacketsToMP3 and codec 1 through audioPacketsToAC3;
				// any other value goes through audioPacketsToAAC.
				switch (audioCodec)
				{
					case 2:
						addBlock(chunk, packetizer.audioPacketsToMP3(audioPackets));
						break;
					case 1:
						addBlock(chunk, packetizer.audioPacketsToAC3(audioPackets));
						break;
					default:
						addBlock(chunk, packetizer.audioPacketsToAAC(audioPackets));
						break;
				}
				if (id3FramesFooter != null && id3FramesFooter.getSize() > 0)
					addBlock(chunk, packetizer.dataPacketsToAAC(id3FramesFooter));
			}
			else
			{
				// A track the rendition leaves out gets codec -1, which goes to getTSHeader and
				// makes the loop skip that track's media packets.
				int tsVideoCodec = rendition.isAudioOnly() ? -1 : videoCodec;
				int tsAudioCodec = rendition.isVideoOnly() || rendition.isKeyFrameOnly() ? -1 : audioCodec;
				addBlock(chunk, packetizer.getTSHeader(tsVideoCodec, codecInfoVideo, tsAudioCodec, codecInfoAudio, sampleEncrypted));
				if (id3FramesHeader != null && id3FramesHeader.getSize() > 0)
					addBlock(chunk, packetizer.dataPacketsToTS(id3FramesHeader, firstTimecode90));

				List<CupertinoPacketHolder> audioPackets = new ArrayList<CupertinoPacketHolder>();
				for (CupertinoPacketHolder holder : packetHolders)
				{
					AMFPacket packet = holder.getPacket();
					// The offset is written back into the holder, so the caller's holders are
					// changed and the TS writers read the shifted value.
					long timecode90 = holder.getTimecode90() + (addTSOffset ? 90 * 1000 : 0);
					holder.setTimecode90(timecode90);
					lastTimecode90 = timecode90;
					switch (packet.getType())
					{
						case 8:
							// Config packets are ingested before the -1 check, so a left-out track
							// still updates the packetizer's codec config.
							if (FLVUtils.isAudioCodecConfig(packet))
							{
								packetizer.audioCodecConfigIngest(packet);
								break;
							}
							if (tsAudioCodec < 0)
								break;
							audioPackets.add(holder);
							chunk.incAudioCount();
							chunk.incDataSize(holder.getDataLen());
							if (audioPackets.size() >= audioGroupCount)
							{
								addBlock(chunk, packetizer.audioPacketsToTS(audioPackets));
								audioPackets.clear();
							}
							break;
						case 9:
							if (FLVUtils.isVideoCodecConfig(packet))
							{
								packetizer.videoCodecConfigIngest(packet);
								break;
							}
							if (tsVideoCodec < 0)
								break;
							// Key frames only output skips every other video packet, so
							// incVideoCount and incVideoKeyCount rise together.
							if (rendition.isKeyFrameOnly() && !FLVUtils.isVideoKeyFrame(packet))
								break;
							addBlock(chunk, packetizer.videoPacketToTS(holder));
							chunk.incVideoCount();
							if (FLVUtils.isVideoKeyFrame(packet))
								chunk.incVideoKeyCount();
							chunk.incDataSize(holder.getDataLen());
							break;
						case 15:
						case 18:
							// Types 15 and 18 produce output only when the listener fills the
							// fresh ID3Frames; the frames are written as TS at the packet's
							// shifted timecode.
							if (enableDataEvents && appContext != null)
							{
								ID3Frames id3Frames = new ID3Frames();
								appContext.notifyVODListenerOnFillChunkDataPacket(index, item, chunk, rendition, packet, id3Frames);
								if (id3Frames.getSize() > 0)
									addBlock(chunk, packetizer.dataPacketsToTS(id3Frames, timecode90));
							}
							break;
					}
				}
				// Audio still buffered after the loop is written last, so trailing packets fewer
				// than audioGroupCount are kept.
				if (!audioPackets.isEmpty())
					addBlock(chunk, packetizer.audioPacketsToTS(audioPackets));

				if (id3FramesFooter != null && id3FramesFooter.getSize() > 0)
					addBlock(chunk, packetizer.dataPacketsToTS(id3FramesFooter, lastTimecode90));
			}

			if (encryptor != null && encryptor.isChunkEncryptor())
				LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);

			if (appContext != null)
				appContext.notifyVODListenerOnFillChunkEnd(index, item, chunk, rendition);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketizerVOD.class).error("CupertinoPacketizerVOD.fillChunk: ", e);
			chunk.setFillSuccessful(false);
		}
	}

	private static void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] data)
	{
		if (data != null && data.length > 0)
			chunk.addBlock(data, 0, data.length);
	}

	/**
	 * A value of 1 or less gives each audio packet its own TS block, since the size test then
	 * passes after every add.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}

	public void setVideoPID(int videoPID)
	{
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

	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
	}
}
