/*
 * Declares the calls of a live receiver: packets come in per type through a start call and a data
 * call, and the receiver reports its packets, timecodes, codec config packets and codec ids, and
 * hands out packetizers by name.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

// receives the packets published into a live stream and keeps them for its players (and packetizers)
public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void resetTimecodes();
	public long getMaxTimecode();
	/**
	 * Each missing count takes, from the caller, the value to give back as its default.
	 */
	public int getVideoMissing(int defaultVal);
	public int getDataMissing(int defaultVal);
	public int getAudioMissing(int defaultVal);
	public void startVideoPacket();
	/**
	 * Data calls give a slice of data by offset and len, along with a payload size and a timecode.
	 */
	public void addVideoData(byte[] data, int offset, int len, int payloadSize, long timecode);
	public void startDataPacket();
	public void addDataData(byte[] data, int offset, int len, int payloadSize, long timecode);
	public void startAudioPacket();
	public void addAudioData(byte[] data, int offset, int len, int payloadSize, long timecode);
	public int getPacketCount();
	public long getLastPacketTC();
	public long getFirstPacketTC();
	public AMFPacket getLastPacket();
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastKeyFrame();
	public void trim();
	public void setMaximumLiveLatency(int maximumLiveLatency);
	public void setSrc(int src);
	public void shutdown();
	public void close();
	public void updateLoggingValues();
	/**
	 * Three timecodes per type: last received, last sent and last flushed.
	 */
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getTimecodeOffset();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	/**
	 * Codec config packets are added and looked up by timecode, per type.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public AMFPacket getVideoCodecConfigPacket(long deliveryTimecode);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	public void flush();
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int codecId);
	public void setAudioCodecId(int codecId);
	/**
	 * The two flags say whether audio and video must be present for the stream to count as ready.
	 */
	public boolean isPublishStreamReady(boolean mustHaveAudio, boolean mustHaveVideo);
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);
	/**
	 * Extra data maps are keyed by name, one call per packet type.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData);
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData);
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData);
}
