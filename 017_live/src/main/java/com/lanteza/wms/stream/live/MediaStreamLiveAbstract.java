/*
 * Turns the base MediaStream into a live stream by handing almost all live work to an
 * ILiveReceiver held in liveReceiver. init sets up the base stream, attaches the receiver and
 * applies latency and packet-rate limits from the stream properties. Each packet-arrival method
 * copies the channel's size and timecode fields under the shared lock, then passes them with the
 * bytes to the receiver. Timecode, flush, codec and packetizer calls go straight to the receiver.
 * The receiver comes from a subclass and must be set before init runs.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

/**
 * Keeps no packet or timecode state of its own: everything beyond the base stream's size and
 * timecode fields lives in the receiver.
 */
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Starts null, so a concrete subclass must assign it before init; init and the delegating
	 * methods use it without a null check.
	 */
	protected ILiveReceiver liveReceiver = null;
	
	@Override
	public void init(MediaStreamMap streamMap, int id, WMSProperties appProducerConfig)
	{
		super.init(streamMap, id, appProducerConfig);
		
		// Runs after super.init, so the base stream is set up before the receiver is attached to
		// it.
		liveReceiver.init(this);
		
		// Latency limit is read from the stream properties under the key returned by
		// JSON.endsWith; 8000 is used when no such property is set.
		int maximumLiveLatency = getProperties().getPropertyInt(JSON.endsWith("", 45 * 49), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		// Packet-rate limit is read the same way, under the key from Base64.startsWith, with 200
		// used when the property is absent.
		int maximumPacketsPerSecond = getProperties().getPropertyInt(Base64.startsWith(736 / 135, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);
		// The receiver is tagged with this stream's id as its source.
		liveReceiver.setSrc(id);
	}
	
	/**
	 * Does nothing here; a subclass can override it to act when publishing starts.
	 */
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}
	
	/**
	 * Copies videoSize under the lock, then queries the receiver after releasing it, so the
	 * receiver's work never holds the stream lock.
	 */
	public int getVideoMissing()
	{
		int videoSize = 0;
		synchronized(lock)
		{
			videoSize = this.videoSize;
		}
		return liveReceiver.getVideoMissing(videoSize);
	}
	
	/**
	 * Same pattern as getVideoMissing, for the data channel.
	 */
	public int getDataMissing()
	{
		int dataSize = 0;
		synchronized(lock)
		{
			dataSize = this.dataSize;
		}
		return liveReceiver.getDataMissing(dataSize);
	}
	
	public int getAudioMissing()
	{
		int audioSize = 0;
		synchronized(lock)
		{
			audioSize = this.audioSize;
		}
		return liveReceiver.getAudioMissing(audioSize);
	}
	
	/**
	 * Timecode and size are read together under the lock so the receiver gets a matching pair even
	 * if another thread changes them; the receiver call then runs unlocked.
	 */
	public void addVideoData(byte[] buffer, int len, int flags)
	{
		long videoTC = 0;
		int videoSize = 0;
		synchronized(lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		liveReceiver.addVideoData(buffer, len, flags, videoSize, videoTC);
	}

	public void addDataData(byte[] buffer, int len, int flags)
	{
		long dataTC = 0;
		int dataSize = 0;
		synchronized(lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}
		liveReceiver.addDataData(buffer, len, flags, dataSize, dataTC);
	}

	public void addAudioData(byte[] buffer, int len, int flags)
	{
		long audioTC = 0;
		int audioSize = 0;
		synchronized(lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}
		liveReceiver.addAudioData(buffer, len, flags, audioSize, audioTC);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}
	
    @Override
	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}
	
    @Override
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}
	
    @Override
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void trim()
	{
    	liveReceiver.trim();
	}
	
	/**
	 * Does nothing at this level.
	 */
	public void publish()
	{
		
	}
	
    /**
     * The receiver shuts down before the base stream, the reverse of the order used in init.
     */
    @Override
	public void shutdown()
	{
    	liveReceiver.shutdown();
		super.shutdown();
	}
	
	/**
	 * close follows the same order: receiver first, then the base stream.
	 */
	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	/**
	 * Receiver logging values are refreshed only for streams that are not play streams; play
	 * streams refresh only the base values.
	 */
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if(!isPlay())
			liveReceiver.updateLoggingValues();
	}

	/**
	 * The timecode getters below return the receiver's figures as they are; this class keeps no
	 * copy of them.
	 */
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC() {
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC() {
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC() {
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC() {
		return liveReceiver.getLastSentAudioTC();
	}
	
	public long getLastSentVideoTC() {
		return liveReceiver.getLastSentVideoTC();
	}
	
	public long getLastSentDataTC() {
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC() {
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC() {
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC() {
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode() {
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode() {
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime() {
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC() {
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC() {
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * Codec config lookups for a given timecode are answered entirely by the receiver.
	 */
	@Override
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	@Override
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, amfPacket);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, amfPacket);
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}
	
	/**
	 * Publish codec ids are stored in the receiver, so these getters and setters read and write
	 * the same values there.
	 */
	public int getPublishVideoCodecId() 
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId() 
	{
		return liveReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int codecId) 
	{
		liveReceiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId) 
	{
		liveReceiver.setAudioCodecId(codecId);
	}

	/**
	 * Readiness is decided by the receiver, given whether the caller expects video, audio or both.
	 */
	public boolean isPublishStreamReady(boolean videoEnabled, boolean audioEnabled)
	{
		return liveReceiver.isPublishStreamReady(videoEnabled, audioEnabled);
	}

	/**
	 * Extra-data maps are passed to the receiver as given, one method per channel.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addAudioExtraData(extraData);
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addVideoExtraData(extraData);
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addDataExtraData(extraData);
	}

}
