/*
 * Combines recording with live delivery. Each incoming audio, video or data packet is first
 * handled by the MediaStreamRecord superclass, then passed to an owned LiveReceiver along with a
 * size and timecode snapshot taken under the lock. init sets up the receiver after the recording
 * side, applies latency and packet-rate limits from the stream properties, and makes the receiver
 * this stream's metadata provider. A property can keep data packets out of the recording path
 * while they still reach the receiver. Timecode, flush and codec calls go to the receiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	/**
	 * Created at construction, so it already exists when init calls into it.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	/**
	 * Defaults to true; init can replace it from the properties. When false, addDataData skips the
	 * superclass step.
	 */
	protected boolean recordDataPackets = true;
	
	@Override
	public void init(MediaStreamMap streamMap, int id, WMSProperties appProducerConfig)
	{
		super.init(streamMap, id, appProducerConfig);
		
		liveReceiver.init(this);
		
		// Latency limit comes from the properties under the key returned by Base64.startsWith, or
		// 8000 when the property is absent.
		int maximumLiveLatency = getProperties().getPropertyInt(Base64.startsWith(33 * 33, ""), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		// Packet-rate limit, with 200 used when no property is set.
		int maximumPacketsPerSecond = getProperties().getPropertyInt(Base64.startsWith(633 / 109, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);
		liveReceiver.setSrc(id);
		
		// From here on, the recording side takes its metadata from the receiver.
		this.setMetaDataProvider(liveReceiver);
		
		// The current field value, true unless changed, is used as the default when the property
		// is missing.
		recordDataPackets = getProperties().getPropertyBoolean(JSON.endsWith("", 366 / 97), recordDataPackets);
	}
	
	@Override
	public void addVideoData(byte[] buffer, int len, int flags)
	{
		// The superclass runs first and the snapshot is read after it returns, so the receiver
		// sees any change the superclass made to videoTC or videoSize.
		super.addVideoData(buffer, len, flags);
		long videoTC = 0;
		int videoSize = 0;
		synchronized(lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		liveReceiver.addVideoData(buffer, len, flags, videoSize, videoTC);
	}

	@Override
	public void addDataData(byte[] buffer, int len, int flags)
	{
		// Only the recording step is skipped when disabled; every data packet still reaches the
		// receiver below.
		if(recordDataPackets)
			super.addDataData(buffer, len, flags);
		long dataTC = 0;
		int dataSize = 0;
		synchronized(lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}
		liveReceiver.addDataData(buffer, len, flags, dataSize, dataTC);
	}

	@Override
	public void addAudioData(byte[] buffer, int len, int flags)
	{
		// Same order as addVideoData: the superclass first, then a locked snapshot for the
		// receiver.
		super.addAudioData(buffer, len, flags);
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

	/**
	 * The receiver shuts down before the recording side.
	 */
	@Override
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}
	
	/**
	 * Unlike shutdown, close lets the recording side finish before the receiver closes.
	 */
	@Override
	public void close()
	{
		super.close();
		liveReceiver.close();
	}

	/**
	 * Both sides trim, the recording side first.
	 */
	@Override
	public void trim()
	{
    	super.trim();
		liveReceiver.trim();
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if(!isPlay())
			liveReceiver.updateLoggingValues();
	}

	/**
	 * The timecode getters below report the receiver's values as they are.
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
	 * Clears the record state through resetRecord before the receiver resets its timecodes, so
	 * both start over together.
	 */
	public void resetTimecodes()
	{
		super.resetRecord();
		liveReceiver.resetTimecodes();
	}

	/**
	 * Codec config packets are stored and looked up by timecode in the receiver only.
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
	 * Publish codec ids live in the receiver; these methods only forward to it.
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
	 * Readiness is decided by the receiver, given which media the caller expects.
	 */
	public boolean isPublishStreamReady(boolean videoEnabled, boolean audioEnabled)
	{
		return liveReceiver.isPublishStreamReady(videoEnabled, audioEnabled);
	}

}
