/*
 * An ILiveReceiver that stores no packets. For each of audio, video and data, its only state is
 * how many bytes of the current packet have arrived, and get*Missing reports what remains of a
 * given size. A packet is begun with start*Packet and fed with add*Data chunks, and its level
 * drops back to 0 once it reaches the payload size. Every query about packets, timecodes, codec
 * config or codec ids returns an empty list, null, 0 or -1, and its setters do nothing.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// a live receiver that keeps nothing: it takes the data of each packet (counting how much of the packet
// is still missing) and hands on no packets; the live repeater receivers build on it
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	/**
	 * Bytes counted so far of the current packet, one counter per kind; each is 0 between packets.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void resetTimecodes()
	{
	}

	public long getMaxTimecode()
	{
		return 0;
	}

	/**
	 * With 40 of 100 bytes taken, this returns 60. After a packet completes its level is 0 again,
	 * so the full size is returned.
	 */
	public int getVideoMissing(int lastTagSize)
	{
		return lastTagSize - videoLevel;
	}

	public int getDataMissing(int lastTagSize)
	{
		return lastTagSize - dataLevel;
	}

	public int getAudioMissing(int lastTagSize)
	{
		return lastTagSize - audioLevel;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	/**
	 * Only len is counted. Once the level reaches or passes payloadSize it resets to 0, so the
	 * next chunk starts a new packet. Example: payloadSize 100 with chunks of 60 then 40 gives 60,
	 * then 100, which becomes 0. Bytes beyond payloadSize are not carried over.
	 */
	public void addVideoData(byte[] data, int offset, int len, int payloadSize, long timecode)
	{
		videoLevel += len;
		if (videoLevel >= payloadSize)
			videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	/**
	 * Same counting as for video, on the data level.
	 */
	public void addDataData(byte[] data, int offset, int len, int payloadSize, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= payloadSize)
			dataLevel = 0;
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	/**
	 * Same counting as for video, on the audio level.
	 */
	public void addAudioData(byte[] data, int offset, int len, int payloadSize, long timecode)
	{
		audioLevel += len;
		if (audioLevel >= payloadSize)
			audioLevel = 0;
	}

	public int getPacketCount()
	{
		return 0;
	}

	/**
	 * -1 stands for no known timecode in these getters, while getTimecodeOffset and getMaxTimecode
	 * return 0.
	 */
	public long getLastPacketTC()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		// Returns a new empty list on each call, never null, so callers may iterate over it or add
		// to it.
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public void trim()
	{
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
	}

	public void setSrc(int src)
	{
	}

	public void shutdown()
	{
	}

	public void close()
	{
	}

	public void updateLoggingValues()
	{
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long deliveryTimecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void flush()
	{
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}

	public int getVideoCodecId()
	{
		return -1;
	}

	public int getAudioCodecId()
	{
		return -1;
	}

	public void setVideoCodecId(int codecId)
	{
	}

	public void setAudioCodecId(int codecId)
	{
	}

	/**
	 * Always false, whatever audio or video is required.
	 */
	public boolean isPublishStreamReady(boolean mustHaveAudio, boolean mustHaveVideo)
	{
		return false;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}
}
