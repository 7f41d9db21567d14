/*
 * Live-published media stream that passes received audio, video and data to a LiveReceiver and
 * exposes its buffers, timecodes and codec state. init configures the receiver from the stream's
 * properties and registers it as the metadata provider. The data and "missing" methods snapshot
 * the current packet size and timecode under the inherited lock and call the receiver outside it.
 * shutdown and close stop the receiver before the superclass.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl {
	/**
	 * Created with the stream and bound to it in init.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();

	@Override
	public void init(MediaStreamMap streams, int idx, WMSProperties props) {
		// The superclass init runs first so that getProperties returns this stream's properties.
		super.init(streams, idx, props);
		liveReceiver.init(this);
		// Latency limit, 8000 when the property is absent.
		int maxTimeoutDiff = getProperties().getPropertyInt(JSON.endsWith("", 37 * 45), 8000);
		liveReceiver.setMaximumLiveLatency(maxTimeoutDiff);

		// Packet-rate limit, 200 when the property is absent.
		int maxPacketsPerSecond = getProperties().getPropertyInt(JSON.endsWith("", 772 / 217), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);

		// The receiver is tagged with this stream's index.
		liveReceiver.setSrc(idx);

		// Metadata requests for this stream are answered by the receiver.
		setMetaDataProvider(liveReceiver);
	}

	public void startPublishing() {
	}

	public void stopPublishing() {
	}

	/**
	 * The size is read under the lock and handed over afterwards, so the receiver's computation
	 * never holds the stream lock.
	 */
	public int getVideoMissing() {
		int tmpVideoSize = 0;
		synchronized (lock) {
			tmpVideoSize = videoSize;
		}
		return liveReceiver.getVideoMissing(tmpVideoSize);
	}

	public int getDataMissing() {
		int tmpDataSize = 0;
		synchronized (lock) {
			tmpDataSize = dataSize;
		}
		return liveReceiver.getDataMissing(tmpDataSize);
	}

	public int getAudioMissing() {
		int tmpAudioSize = 0;
		synchronized (lock) {
			tmpAudioSize = audioSize;
		}
		return liveReceiver.getAudioMissing(tmpAudioSize);
	}

	/**
	 * Timecode and size are read together under the lock, so the receiver gets a consistent pair
	 * for this slice of buffer.
	 */
	public void addVideoData(byte[] buf, int ofs, int len) {
		long tmpVideoTC = 0;
		int tmpVideoSize = 0;
		synchronized (lock) {
			tmpVideoTC = videoTC;
			tmpVideoSize = videoSize;
		}
		liveReceiver.addVideoData(buf, ofs, len, tmpVideoSize, tmpVideoTC);
	}

	public void addDataData(byte[] buf, int ofs, int len) {
		long tmpDataTC = 0;
		int tmpDataSize = 0;
		synchronized (lock) {
			tmpDataTC = dataTC;
			tmpDataSize = dataSize;
		}
		liveReceiver.addDataData(buf, ofs, len, tmpDataSize, tmpDataTC);
	}

	public void addAudioData(byte[] buf, int ofs, int len) {
		long tmpAudioTC = 0;
		int tmpAudioSize = 0;
		synchronized (lock) {
			tmpAudioTC = audioTC;
			tmpAudioSize = audioSize;
		}
		liveReceiver.addAudioData(buf, ofs, len, tmpAudioSize, tmpAudioTC);
	}

	public long getMaxTimecode() {
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount() {
		return liveReceiver.getPacketCount();
	}

	@Override
	public AMFPacket getLastPacket() {
		return liveReceiver.getLastPacket();
	}

	@Override
	public AMFPacket getLastKeyFrame() {
		return liveReceiver.getLastKeyFrame();
	}

	@Override
	public List<AMFPacket> getPlayPackets() {
		return liveReceiver.getPlayPackets();
	}

	/**
	 * Delegates buffer trimming to the receiver.
	 */
	public void trim() {
		liveReceiver.trim();
	}

	public void publish() {
	}

	/**
	 * The receiver is shut down before the superclass.
	 */
	@Override
	public void shutdown() {
		liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close() {
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes() {
		liveReceiver.resetTimecodes();
	}

	/**
	 * Receiver values are refreshed only when the stream is not a play stream; an RTP session, if
	 * one is attached, is refreshed too.
	 */
	@Override
	public void updateLoggingValues() {
		super.updateLoggingValues();

		if (!isPlay())
			liveReceiver.updateLoggingValues();

		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null) {
			RTPSession rtpSession = rtpStream.getSession();

			if (rtpSession != null)
				rtpSession.updateLoggingValues();
		}
	}

	public long getTimecodeOffset() {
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
	 * Returns the config packet stored for the given timecode; LiveStreamTranscoderRunner uses it
	 * to put config ahead of media.
	 */
	@Override
	public AMFPacket getAudioCodecConfigPacket(long timecode) {
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	@Override
	public AMFPacket getVideoCodecConfigPacket(long timecode) {
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	/**
	 * Stores a config packet at a timecode for later lookup by getAudioCodecConfigPacket.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioCodecConfigPacket) {
		liveReceiver.addAudioCodecConfigPacket(timecode, audioCodecConfigPacket);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoCodecConfigPacket) {
		liveReceiver.addVideoCodecConfigPacket(timecode, videoCodecConfigPacket);
	}

	public void flush() {
		liveReceiver.flush();
	}

	/**
	 * Marks the start of an audio packet in the receiver before its data arrives.
	 */
	public void startAudioPacket() {
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket() {
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket() {
		liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name) {
		return liveReceiver.getLiveStreamPacketizer(name);
	}

	/**
	 * Codec ids are held by the receiver and set through the setters below.
	 */
	public int getPublishVideoCodecId() {
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId() {
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodec) {
		liveReceiver.setVideoCodecId(videoCodec);
	}

	public void setPublishAudioCodecId(int audioCodec) {
		liveReceiver.setAudioCodecId(audioCodec);
	}

	/**
	 * Readiness is decided by the receiver from which media types the caller requires.
	 */
	public boolean isPublishStreamReady(boolean videoRequired, boolean audioRequired) {
		return liveReceiver.isPublishStreamReady(videoRequired, audioRequired);
	}

	/**
	 * The map is handed to the receiver for audio packets; the video and data variants below work
	 * the same way.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> provider) {
		liveReceiver.addAudioExtraData(provider);
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> provider) {
		liveReceiver.addVideoExtraData(provider);
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> provider) {
		liveReceiver.addDataExtraData(provider);
	}
}
