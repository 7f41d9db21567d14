/*
 * Streams one subscriber's live playback from a published stream's packet buffer to an output
 * stream, one pass per play call. play sends a single key-frame snapshot when playLen is 0 and
 * otherwise sends every new packet through playAll and playAllInternal. Each pass resumes after
 * lastSeq, retimes packets relative to the first sent timecode and, on the first send, emits
 * play-start messages, metadata, codec configuration and a key frame. Per-pass LiveTracker objects
 * stored on the client's write trackers estimate how far the client lags, and that lag sets which
 * audio and video frames are dropped. switchName queues a LivePlayerSwitch that the passes align
 * by timecode, and the reset methods restore the per-session state under the same lock.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer {
	/**
	 * Timing state for the optional per-packet timecode log; init creates it only when its
	 * property or debug logging is on. For audio and for video, each of the first 30 packets
	 * re-bases the wall-clock start and start timecode, so the 30th packet becomes the baseline
	 * that later packets are compared against.
	 */
	private class PacketTimecodeDebug {
		long videoWallStart = -1L;
		long videoStartTC = -1L;
		long videoLastTC = -1L;
		int videoCount = 0;
		long audioWallStart = -1L;
		long audioStartTC = -1L;
		long audioLastTC = -1L;
		int audioCount = 0;
		long lastCallTime = -1L;
	}

	/**
	 * Records the source timecode span and byte total of one send pass. playAllInternal stores it
	 * on the client's pending write tracker under liveTrackerID, and a later pass reads it back to
	 * estimate how much of that span the client has received.
	 */
	protected class LiveTracker {
		public long totalLen = 0L;
		public long firstTC = -1L;
		public long lastTC = -1L;
		public long trackerSeq = 0L;

		public LiveTracker() {
			// Pre-increment on the outer counter gives each new tracker a strictly larger number
			// than any earlier tracker of this player, which lets trackerStartSeq exclude trackers
			// from before a reset.
			this.trackerSeq = (++LivePlayer.this.trackerSeqSource);
		}
	}

	/**
	 * Per-player counter that feeds LiveTracker.trackerSeq; resetInternal never clears it, so
	 * numbering keeps rising across sessions.
	 */
	protected long trackerSeqSource = 0L;
	protected IMediaStreamPlay stream = null;
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	/**
	 * Sequence number of the last buffered packet examined; -1 makes the next pass start at buffer
	 * index 0, otherwise the start index is lastSeq - firstSeq + 1.
	 */
	protected long lastSeq = -1L;
	protected long lastAudioTC = -1L;
	protected long lastVideoTC = -1L;
	protected long lastDataTC = -1L;
	protected long lastTC = -1L;
	/**
	 * Source timecode of the first packet sent; outgoing timecodes are offsets from it unless
	 * sendOriginalTimecodes is set.
	 */
	protected long firstPacketTC = -1L;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * True until the first send of a session finishes; it gates the buffer-fill wait, the
	 * instant-on start search and the metadata, config and key-frame preamble.
	 */
	protected boolean sendFirstKeyFrame = true;
	/**
	 * Makes the next pass query client capabilities again; cleared after the query and set again
	 * by resetInternal.
	 */
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1L;
	/**
	 * While true, video packets that FLVUtils does not report as key frames are skipped.
	 */
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0L;
	/**
	 * Last video filter mask from the lag measurement: 7 passes frame types 1 to 3, 3 passes types
	 * 1 and 2, 1 passes only type 1 and 0 passes none (see testVideoFrame).
	 */
	protected int lastTCFilter = 7;
	protected LivePlayer.LiveTracker lastSentLiveTracker = null;
	/**
	 * Span of already-buffered media that the instant-on search sent ahead, subtracted from the
	 * lag estimate so the preloaded span is not counted as lag.
	 */
	protected long trackerBufferTime = 0L;
	/**
	 * Trackers with a smaller sequence number than this belong to an earlier session and are
	 * ignored by the lag measurement; -1 accepts any.
	 */
	protected long trackerStartSeq = -1L;
	protected boolean sendStreamNotFound = true;
	/**
	 * Before the first key frame is sent, the pass is skipped until the buffered span reaches the
	 * fill target; waitForBufferKeyFrame removes the wall-clock timeout and adds a key-frame
	 * condition.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1L;

	/**
	 * Upper bound in milliseconds on the buffer-fill target, which is min(client buffer time, this
	 * value).
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Lag thresholds in milliseconds: above behindDropDFrames the filter becomes 3, above
	 * behindDropPFrames it becomes 1, above behindDropKFrames it becomes 0, and above
	 * behindDropAudio audio is dropped.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	/**
	 * Set by setName. A playLen of 0 selects the key-frame snapshot in play, and a positive
	 * playLen ends playback once the outgoing timecode reaches its rounded value.
	 */
	protected double playStart = 0.0D;
	protected double playLen = -1.0D;
	protected int playTransition = 0;
	protected boolean playlistEnd = false;
	/**
	 * Set when a pass finds the buffer empty; while it is set, instant-on applies only if
	 * waitForBufferFill is true.
	 */
	protected boolean bufferEmptyOnce = false;

	/**
	 * Guards the send and reset state; setLock lets another object's monitor be shared so both are
	 * serialized together.
	 */
	protected Object lock = new Object();

	/**
	 * Pending stream switch published by switchName without taking the lock; a pass reads it once,
	 * and playAll clears it when the switch completes.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference(null);
	/**
	 * When true, packets keep their source timecodes instead of offsets from firstPacketTC; a
	 * client reporting live repeater capabilities forces it on, and resetInternal does not clear
	 * it.
	 */
	protected boolean sendOriginalTimecodes = false;
	/**
	 * packetsSent counts every write through packetOutput; startPacketsSent is its value at the
	 * start of a pass, so equality means nothing has been written yet in that pass.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;

	protected boolean referenceWrite = true;

	/**
	 * Ring of the last eight non-zero packet sizes; avgPacketSizeTotal is kept as their sum by
	 * subtracting the overwritten slot before adding the new size.
	 */
	protected int[] avgPacketSizes = new int[8];

	protected long avgPacketSizeCount = 0L;
	protected long avgPacketSizeTotal = 0L;
	/**
	 * Once more than 16 sizes have been counted, referenceWrite becomes true when the ring average
	 * is at least this many bytes; zero or below leaves referenceWrite unchanged.
	 */
	protected int referenceWritePacketSizeThreshold = 500;

	/**
	 * When false, the passes never re-query isBurstCapable, so the field keeps whatever value it
	 * already has.
	 */
	private boolean checkBurstCapable = true;
	private PacketTimecodeDebug timecodeDebug = null;

	/**
	 * stream is the play wrapper: its parent is the subscriber's media stream (client, properties,
	 * status messages), and the IMediaStream given to the play methods is the source looked up by
	 * the parent's name.
	 */
	public LivePlayer(IMediaStreamPlay stream) {
		this.stream = stream;
	}

	public Object getLock() {
		return this.lock;
	}

	public void setLock(Object lock) {
		this.lock = lock;
	}

	/**
	 * True when the client's testFlashVersion with an empty array returns zero or more, false when
	 * there is no client; it decides whether 2-byte markers bracket configuration and key frames.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream) {
		IClient client = stream.getClient();
		if (client != null) {
			return client.testFlashVersion(new int[0]) >= 0;
		}

		return false;
	}

	/**
	 * Same client test as isEnhancedSeekCapable; the result decides whether burst start and end
	 * markers are written.
	 */
	protected boolean isBurstCapable(IMediaStream stream) {
		IClient client = stream.getClient();
		if (client != null) {
			return client.testFlashVersion(new int[0]) >= 0;
		}

		return false;
	}

	/**
	 * Writes the stream's burst-start bytes, through the session's wrapWrite when the output's
	 * protocol is 4 and directly otherwise; any exception from the write is ignored so the pass
	 * continues.
	 */
	protected void sendBurstStart(OutputStream outs, IMediaStream stream) {
		if (this.isBurstCapable) {
			byte[] burstBytes = stream.getBurstStartStop(true);
			try {
				if (IFasterByteArrayOutputStream.getProtocol(outs) == 4) {
					IFasterByteArrayOutputStream.getWOWZSession(outs).wrapWrite(outs, burstBytes, 0, burstBytes.length);
				} else
					outs.write(burstBytes);
			} catch (Exception localException) {
			}
		}
	}

	/**
	 * Counterpart of sendBurstStart with the burst-end bytes; called at most once per pass, and
	 * only when the pass wrote at least one packet.
	 */
	protected void sendBurstEnd(OutputStream outs, IMediaStream stream) {
		if (this.isBurstCapable) {
			byte[] burstBytes = stream.getBurstStartStop(false);
			try {
				if (IFasterByteArrayOutputStream.getProtocol(outs) == 4) {
					IFasterByteArrayOutputStream.getWOWZSession(outs).wrapWrite(outs, burstBytes, 0, burstBytes.length);
				} else
					outs.write(burstBytes);
			} catch (Exception localException) {
			}
		}
	}

	/**
	 * Single write path for packets, so the burst marker and the packetsSent counter stay
	 * consistent; returns the count reported by StreamUtils.packetOutput and passes the current
	 * referenceWrite choice.
	 */
	protected int packetOutput(OutputStream outs, IMediaStream stream, AMFPacket packet, long themecode, AMFObj obj,
			byte[] workBuffer, int chunkSize) {
		// the first packet of a send pass opens a burst
		if (this.startPacketsSent == this.packetsSent) {
			sendBurstStart(outs, stream);
		}
		this.packetsSent += 1;
		return StreamUtils.packetOutput(outs, stream, packet, themecode, obj, workBuffer, chunkSize,
				this.referenceWrite);
	}

	/**
	 * Writes a switch sequence: an empty audio packet, a 5-byte video header for codec ids 7 and
	 * 12, play status 1, play start, a second empty audio packet, an optional type-18 notice with
	 * seekPacket, then videoPacket with its own header and markers, then videoHeaderPacket. Every
	 * packet is written at the single timecode themecode.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj,
			long[] sendCounts, long themecode, byte frameType, AMFPacket seekPacket, AMFPacket videoHeaderPacket,
			AMFPacket videoPacket) {
		int totalSent = 0;
		int chunkSize = ((Client) stream.getClient()).getSendChunkSize();
		checkWorkBuffer(chunkSize);

		// Zero-length audio packet; it is counted as one audio packet of zero bytes.
		AMFPacket audioHeaderPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (audioHeaderPacket != null) {
			sendCounts[0] += 0L;
			sendCounts[1] += 1L;
			totalSent += packetOutput(out, stream, audioHeaderPacket, themecode, audioObj, this.workBuffer, chunkSize);
			audioObj.setNew(true);
		}
		AMFPacket headerPacket = null;
		// Only codec ids 7 and 12 (low nibble) get the header; its first byte is 16 plus the
		// codec, so frame type 0x17 gives 23.
		if (((frameType & 0xF) == 7) || ((frameType & 0xF) == 12)) {
			headerPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (headerPacket != null) {
				byte[] headerData = new byte[5];
				
				headerData[0] = ((byte) (16 + (byte) (frameType & 0xF)));
				headerData[1] = 2;
				headerData[2] = 0;
				headerData[3] = 0;
				headerData[4] = 0;
				headerPacket.addData(headerData, 0, headerData.length);
			}
		}
		if (headerPacket != null) {
			sendCounts[2] += headerPacket.getSize();
			sendCounts[3] += 1L;
			totalSent += packetOutput(out, stream, headerPacket, themecode, videoObj, this.workBuffer, chunkSize);
			videoObj.setNew(true);
		}
		totalSent += stream.sendPlayStatus(out, themecode, 1, 0.0D, 0.0D);

		totalSent += stream.sendPlayStart(out, stream.getName(), true, true, themecode, null);

		if (audioHeaderPacket != null) {
			sendCounts[0] += 0L;
			sendCounts[1] += 1L;
			totalSent += packetOutput(out, stream, audioHeaderPacket, themecode, audioObj, this.workBuffer, chunkSize);
			audioObj.setNew(true);
		}
		if (seekPacket != null) {
			// The type-18 notice with one string property is written before seekPacket so the
			// client receives it ahead of the seek data.
			String messageName = JSON.endsWith("", 40 - 54);

			ResponseFunction seekResponse = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			seekResponse.createSeekMessage(messageName);
			seekResponse.setSrc(stream.getSrc());
			seekResponse.setType(18);
			seekResponse.setTimecode(themecode);

			AMFDataObj responseInfo = new AMFDataObj();
			responseInfo.put(JSON.endsWith("", -38 - 12), new AMFDataItem(Base64.startsWith(7 + 16, "")));

			seekResponse.addBody(responseInfo);
			totalSent += seekResponse.write(out, true, chunkSize);
			totalSent += packetOutput(out, stream, seekPacket, themecode, dataObj, this.workBuffer, chunkSize);
		}
		if (videoPacket != null) {
			// frameType is recomputed from videoPacket so its header and markers match that
			// packet's codec rather than the frameType argument.
			frameType = (byte) videoPacket.getFirstByte();
			headerPacket = null;
			if (((frameType & 0xF) == 7) || ((frameType & 0xF) == 12)) {
				headerPacket = new AMFPacket(9, stream.getSrc(), 5);
				if (headerPacket != null) {
					byte[] headerData = new byte[5];
					
					headerData[0] = ((byte) (16 + (byte) (frameType & 0xF)));
					headerData[1] = 2;
					headerData[2] = 0;
					headerData[3] = 0;
					headerData[4] = 0;
					headerPacket.addData(headerData, 0, headerData.length);
				}
			}
			// The start and end markers are written only when a header was built, so they bracket
			// exactly header plus frame.
			if ((this.isEnhancedSeekCapable) && (headerPacket != null)) {
				totalSent += packetOutput(out, stream,
						getEnhanceSeekPacket(stream, frameType, true), themecode, videoObj, this.workBuffer, chunkSize);
			}
			if (headerPacket != null) {
				sendCounts[2] += headerPacket.getSize();
				sendCounts[3] += 1L;
				totalSent += packetOutput(out, stream, headerPacket, themecode, videoObj, this.workBuffer, chunkSize);
			}
			sendCounts[2] += videoPacket.getSize();
			sendCounts[3] += 1L;
			totalSent += packetOutput(out, stream, videoPacket, themecode, videoObj, this.workBuffer, chunkSize);

			if ((this.isEnhancedSeekCapable) && (headerPacket != null)) {
				totalSent += packetOutput(out, stream,
						getEnhanceSeekPacket(stream, frameType, false), themecode, videoObj, this.workBuffer,
						chunkSize);
			}
			if (videoHeaderPacket != null) {
				totalSent += packetOutput(out, stream, videoHeaderPacket, themecode, videoObj, this.workBuffer,
						chunkSize);
			}
		}
		return totalSent;
	}

	/**
	 * Reads tuning values from the parent's application properties; each lookup defaults to the
	 * field's current value, so an unset property keeps the default declared above. With no
	 * properties object nothing changes, and timecode debugging stays off even with debug logging
	 * on.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap) {
		WMSProperties wmsProperties = this.stream.getParent().getProperties();
		this.isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();

		if (wmsProperties != null) {
			this.disableLowBandwidthThrottling = wmsProperties
					.getPropertyBoolean(JSON.endsWith("", 1257 / 246), this.disableLowBandwidthThrottling);
			this.instantOn = wmsProperties.getPropertyBoolean(JSON.endsWith("", 53 + 78), this.instantOn);
			this.instantOnBufferTime = wmsProperties.getPropertyInt(
					Base64.startsWith(61 * 51, ""), this.instantOnBufferTime);

			this.waitForBufferFill = wmsProperties.getPropertyBoolean(Base64.startsWith(78 + 21, ""), this.waitForBufferFill);
			this.waitForBufferKeyFrame = wmsProperties.getPropertyBoolean(Base64.startsWith(54 - -21, ""), this.waitForBufferKeyFrame);
			this.behindDropDFrames = wmsProperties
					.getPropertyInt(JSON.endsWith("", -21 - 4), this.behindDropDFrames);
			this.behindDropPFrames = wmsProperties
					.getPropertyInt(Base64.startsWith(23 * 35, ""), this.behindDropPFrames);
			this.behindDropKFrames = wmsProperties
					.getPropertyInt(Base64.startsWith(43 * 57, ""), this.behindDropKFrames);
			// Seeding audio from the key-frame threshold makes an unset audio property follow the
			// configured key-frame value instead of the field default.
			this.behindDropAudio = this.behindDropKFrames;
			this.behindDropAudio = wmsProperties
					.getPropertyInt(JSON.endsWith("", 43 * 13), this.behindDropAudio);
			this.maximumLiveLatency = wmsProperties.getPropertyInt(Base64.startsWith(1056 / 177, ""),
					this.maximumLiveLatency);

			this.sendOriginalTimecodes = wmsProperties
					.getPropertyBoolean(Base64.startsWith(711 / 225, ""), this.sendOriginalTimecodes);

			this.referenceWritePacketSizeThreshold = wmsProperties
					.getPropertyInt(JSON.endsWith("", 359 / 91), this.referenceWritePacketSizeThreshold);

			this.referenceWrite = wmsProperties.getPropertyBoolean(JSON.endsWith("", 85 - 1), this.referenceWrite);

			this.checkBurstCapable = wmsProperties
					.getPropertyBoolean(Base64.startsWith(-65 - -46, ""), this.checkBurstCapable);

			// The per-packet timecode log is enabled by its own property or by debug logging; when
			// it is on, every pass logs call spacing and packet timing.
			boolean isTimecodeDebug = wmsProperties
					.getPropertyBoolean(JSON.endsWith("", 1046 / 150), false);
			if ((isTimecodeDebug) || (this.isDebugLog))
				this.timecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Takes the FLV frame type from bits 4 and 5 and tests bit (type - 1) of the filter; for first
	 * byte 0x27 the type is 2, so it passes filter 3 but not filter 1.
	 */
	protected boolean testVideoFrame(int videoFilter, int frameFlag) {
		return (videoFilter & 1 << ((frameFlag & 0x30) >> 4) - 1) != 0;
	}

	/**
	 * The buffer only grows: it is allocated at the chunk size when missing or smaller and is
	 * otherwise reused, so a smaller chunk size keeps the larger buffer.
	 */
	protected void checkWorkBuffer(int sendChunkSize) {
		boolean reset = false;
		if (this.workBuffer == null)
			reset = true;
		else if (this.workBuffer.length < sendChunkSize) {
			reset = true;
		}
		if (reset)
			this.workBuffer = new byte[sendChunkSize];
	}

	/**
	 * Builds a 2-byte video packet on the source's stream id; for raw byte 0x17 the first byte
	 * becomes 0x57, and the second byte is 0 for a start marker and 1 for an end marker.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int rawFrameType, boolean isStartMarker) {
		AMFPacket seekPacket = new AMFPacket(9, stream.getSrc(), 2);

		byte[] enhancedSeekPacket = new byte[2];
		
		// frame type 5 (video info/command frame) with the codec id of the given frame
		enhancedSeekPacket[0] = ((byte) (80 | (byte) (rawFrameType & 0xF)));
		enhancedSeekPacket[1] = ((byte) (isStartMarker ? 0 : 1));
		seekPacket.addData(enhancedSeekPacket, 0, enhancedSeekPacket.length);
		return seekPacket;
	}

	/**
	 * Key-frame snapshot used when playLen is 0: it sends play start if needed, metadata, video
	 * config, the newest key frame with markers, an empty audio packet and, for codec 7 or 12, a
	 * 5-byte trailer, then play status 2 and play stop. It then sets playlistEnd so later calls
	 * return 0 until a reset; if no key frame exists yet, nothing is sent and the next call
	 * retries.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj,
			AMFObj dataObj, long[] sendCounts) {
		int totalSent = 0;
		if (!this.stream.getParent().isOpen())
			return 0;
		if (this.playlistEnd) {
			return 0;
		}
		// Snapshot for the burst logic, so the burst opens on the first packet and closes at the
		// end only if something was written.
		this.startPacketsSent = this.packetsSent;
		synchronized (this.lock) {
			int sendChunkSize = ((Client) this.stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(sendChunkSize);

			this.isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if (this.checkBurstCapable) {
				this.isBurstCapable = isBurstCapable(this.stream.getParent());
			}
			AMFPacket lastKeyFrame = null;

			int audioCodec = -1;

			lastKeyFrame = getLastKeyFrame(stream);
			if (lastKeyFrame != null) {
				// Always 0, so every message and packet in the snapshot carries timecode 0.
				long totalSent2 = 0L;
				int videoCodec = FLVUtils.getVideoCodec(lastKeyFrame.getFirstByte());

				// Play-start preamble, once per session: if an earlier start is still pending a
				// stop, the stop is sent first; then live play start, a play log entry and
				// listener notification. sendPlayStop becomes true so the matching stop is owed
				// later.
				if (!this.sentPlayStart) {
					if (this.sendPlayStop) {
						totalSent += this.stream.getParent().sendPlayStop(out, totalSent2,
								this.stream.getParent().getName());
						this.sendPlayStop = false;
					}
					totalSent += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(),
							totalSent2, this.firstPacketTC);
					this.sentPlayStart = true;
					this.sendPlayStop = true;

					this.stream.getParent().setSendPlayStopLogEvent(true);
					// The global log value is set to 0 before the play entry is logged.
					WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(5 * 41, ""), new Long(0L));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(),
							JSON.endsWith("", 43 - -54), "", 200, this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), this.playStart,
							this.playLen, this.playTransition);

					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}

				// After the first send this block is skipped, but playlistEnd is still set below,
				// so a later snapshot call sends nothing.
				if (this.sendFirstKeyFrame) {
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null) {
						// The provider fills the list for a stream start at 0; a type-18 notice is
						// written before the metadata packets only when the list is non-empty.
						List metaDataList = new ArrayList();

						metaDataProvider.onStreamStart(metaDataList, 0L);
						if (metaDataList.size() > 0) {
							String metadataMessage = JSON.endsWith("", 42 - -36);

							ResponseFunction responseFunction = new ResponseFunction(this.stream.getParent()
									.getClient(), this.stream.getParent().getRespAMFDataObj());
							responseFunction.createSeekMessage(metadataMessage);
							responseFunction.setSrc(this.stream.getParent().getSrc());
							responseFunction.setType(18);
							responseFunction.setTimecode(totalSent2);

							AMFDataObj amfData = new AMFDataObj();
							amfData.put(Base64.startsWith(31 * 51, ""), new AMFDataItem(JSON.endsWith("", 261 / 84)));

							responseFunction.addBody(amfData);

							totalSent += responseFunction.write(out, true, sendChunkSize);
							for (AMFPacket metaDataPacketX : (List<AMFPacket>) metaDataList) {
								totalSent += packetOutput(out, this.stream.getParent(), metaDataPacketX, totalSent2,
										dataObj, this.workBuffer, sendChunkSize);
							}
						}
					}

					boolean sentVideoConfig = false;

					AMFPacket headerPacket;
					// Video config is sent once per session, and the 2-byte markers around the key
					// frame appear only in that same call.
					if (this.sendFirstVideoFrame) {
						headerPacket = stream.getVideoCodecConfigPacket(lastKeyFrame.getAbsTimecode());
						if (headerPacket != null) {
							totalSent += packetOutput(out, this.stream.getParent(), headerPacket, totalSent2,
									videoObj, this.workBuffer, sendChunkSize);
						}
						this.sendFirstVideoFrame = false;
						sentVideoConfig = true;
					}
					if ((sentVideoConfig) && (this.isEnhancedSeekCapable)) {
						totalSent += packetOutput(out, this.stream.getParent(),
								getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrame.getFirstByte(), true),
								totalSent2, videoObj, this.workBuffer, sendChunkSize);
					}
					sendCounts[2] += lastKeyFrame.getSize();
					sendCounts[3] += 1L;

					totalSent += packetOutput(out, this.stream.getParent(), lastKeyFrame, totalSent2, videoObj,
							this.workBuffer, sendChunkSize);
					if ((sentVideoConfig) && (this.isEnhancedSeekCapable)) {
						totalSent += packetOutput(out, this.stream.getParent(),
								getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrame.getFirstByte(), false),
								totalSent2, videoObj, this.workBuffer, sendChunkSize);
					}
					AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
					if (audioPacket != null) {
						sendCounts[0] += 0L;
						sendCounts[1] += 1L;
						totalSent += packetOutput(out, this.stream.getParent(), audioPacket, totalSent2, audioObj,
								this.workBuffer, sendChunkSize);
						audioObj.setNew(true);
					}
					// For codec ids 7 and 12 a 5-byte trailer with first byte 23 (16 + 7) follows
					// the key frame and is counted as 5 video bytes.
					if ((videoCodec == 7) || (videoCodec == 12)) {
						headerPacket = new AMFPacket(9, stream.getSrc(), 5);
						if (headerPacket != null) {
							sendCounts[2] += 5L;
							sendCounts[3] += 1L;

							byte[] headerData = new byte[5];
							
							headerData[0] = 23;
							headerData[1] = 2;
							headerData[2] = 0;
							headerData[3] = 0;
							headerData[4] = 0;
							headerPacket.addData(headerData, 0, headerData.length);
							totalSent += packetOutput(out, this.stream.getParent(), headerPacket, totalSent2,
									videoObj, this.workBuffer, sendChunkSize);
						}
					}

					// The stop log event is written at most once per session, because the flag is
					// cleared before logging.
					if (this.stream.getParent().isSendPlayStopLogEvent()) {
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(),
								JSON.endsWith("", 68 + 40), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
					// Status 2 and play stop close the snapshot; sendPlayStop is cleared because
					// the stop has now been sent.
					totalSent += this.stream.getParent().sendPlayStatus(out, totalSent2, 2, 0.0D, 0.0D);
					totalSent += this.stream.getParent().sendPlayStop(out, totalSent2, this.stream.getParent().getName());
					this.sendPlayStop = false;
					this.sendFirstKeyFrame = false;
				}
				this.playlistEnd = true;
			}
		}
		// The burst is closed only when this call wrote at least one packet through packetOutput.
		if (this.startPacketsSent != this.packetsSent) {
			sendBurstEnd(out, this.stream.getParent());
		}
		return totalSent;
	}

	protected List getPlayPackets(IMediaStream stream) {
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream) {
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream) {
		return stream.getLastPacket();
	}

	/**
	 * Walks the list from the end and returns {last audio timecode, last video timecode}, with -1
	 * for a type that never appears; it stops once both are found. For A@100, V@120, A@140 it
	 * returns {140, 120}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets) {
		long[] lastTC = new long[2];
		lastTC[0] = -1L;
		lastTC[1] = -1L;
		for (int i = playPackets.size() - 1; i >= 0; i--) {
			AMFPacket packet = playPackets.get(i);
			int frameType = (int) packet.getType();
			long packetTimecode = packet.getAbsTimecode();
			if (frameType == 8) {
				if (lastTC[0] == -1L)
					lastTC[0] = packetTimecode;
			} else if ((frameType == 9) &&
					(lastTC[1] == -1L)) {
				lastTC[1] = packetTimecode;
			}

			if ((lastTC[0] >= 0L) && (lastTC[1] >= 0L)) {
				break;
			}
		}
		return lastTC;
	}

	/**
	 * Runs one pass on the source; if that pass reached the switch point, it completes the switch
	 * and runs a second pass on the new stream in the same call, so the new stream's first packets
	 * follow the old stream's last ones inside a single burst.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj inAudioObj, AMFObj inVideoObj, AMFObj dataObj,
			long[] sendCounts) {
		int totalSent = 0;
		this.startPacketsSent = this.packetsSent;

		totalSent += playAllInternal(stream, out, inAudioObj, inVideoObj, dataObj, sendCounts);

		IMediaStream onCuePointStream = null;
		LivePlayerSwitch liveSwitch = (LivePlayerSwitch) this.liveSwitch.get();
		if ((liveSwitch != null) && (liveSwitch.switchTimecodeFound)) {
			// Forces the play-switch message and fresh audio and video configs on the next sent
			// packet.
			this.sendPlaySwitch = true;
			this.sendFirstAudioFrame = true;
			this.sendFirstVideoFrame = true;
			// switchVideoKeyFrameSeq is one below the new key frame's seq, so the next start index
			// lands on that key frame: key frame seq 500 gives lastSeq 499 and index 499 -
			// firstSeq + 1.
			this.lastSeq = liveSwitch.switchVideoKeyFrameSeq;
			((MediaStream) this.stream.getParent()).setJustName(liveSwitch.getName());
			// Looked up after setJustName, so getName already returns the new name.
			onCuePointStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();
			this.liveSwitch.set(null);
		}
		if (onCuePointStream != null) {
			totalSent += playAllInternal(onCuePointStream, out, inAudioObj, inVideoObj, dataObj, sendCounts);
		}
		if (this.startPacketsSent != this.packetsSent) {
			sendBurstEnd(out, this.stream.getParent());
		}
		return totalSent;
	}

	/**
	 * One send pass over the source buffer: it waits for the buffer to fill, chooses a start
	 * index, measures lag and sets the filters, aligns any pending switch, then retimes and writes
	 * packets and advances lastSeq. Finally it updates the packet-size average and stores a
	 * LiveTracker for the next pass's lag measurement.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj inAudioObj, AMFObj inVideoObj,
			AMFObj dataObj, long[] sendCounts) {
		int totalSent = 0;
		if (!this.stream.getParent().isOpen())
			return 0;
		if (this.playlistEnd) {
			return 0;
		}

		int filterState = -1;

		boolean receiveAudio;
		boolean receiveVideo;
		int receiveVideoFPS;

		// The three receive settings are read together under the parent's monitor so one pass uses
		// a consistent set.
		synchronized (this.stream.getParent()) {
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}

		long currentWallClock = System.currentTimeMillis();
		// Logs the wall-clock milliseconds since the previous pass, or 0 on the first pass.
		if (this.timecodeDebug != null) {
			long wallDelta = 0L;
			if (this.timecodeDebug.lastCallTime >= 0L) {
				wallDelta = currentWallClock - this.timecodeDebug.lastCallTime;
			}
			this.timecodeDebug.lastCallTime = currentWallClock;

			String debugStr = Base64.startsWith(39 * 49, "") + this.stream.getParent().getContextStr()
					+ Base64.startsWith(664 / 135, "") + wallDelta;
			if (this.isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(debugStr);
			else {
				WMSLoggerFactory.getLogger(null).info(debugStr);
			}
		}
		synchronized (this.lock) {
			// The switch is read once; a switchName during this pass is picked up by the next
			// pass.
			LivePlayerSwitch lps = (LivePlayerSwitch) this.liveSwitch.get();

			List playPackets = getPlayPackets(stream);
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			// Capabilities are queried on the first pass after construction or reset and then
			// cached.
			if (this.checkStreamProperties) {
				this.isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if (this.checkBurstCapable) {
					this.isBurstCapable = isBurstCapable(this.stream.getParent());
				}
				IClient subscribeClient = this.stream.getParent().getClient();
				if ((subscribeClient != null)
						&& (subscribeClient.getLiveRepeaterCapabilities() > 0)) {
					this.sendOriginalTimecodes = true;
				}
				this.checkStreamProperties = false;
			}
			Client client = (Client) this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();

			// Defaults when no lag measurement is possible: all frame types pass, audio is kept
			// and the lag is 0.
			int videoFilter = 7;
			boolean dropAudio = false;

			long behindLen = 0L;

			AMFPacket lastStreamKeyFrame = null;

			LivePlayer.LiveTracker curSendingLiveTracker = null;
			ClientWriteListener writeListener = client.getWriteListener();
			// Key under which this subscriber's tracker is stored: a constant string plus the
			// parent's src, so several streams on one client keep separate trackers.
			String liveTrackerID = Base64.startsWith(5 * 9, "") + this.stream.getParent().getSrc();
			int len = playPackets.size();
			// leaving this block skips sending and goes straight to the bookkeeping below
			sendPackets: {
				// Nothing buffered; only the flag is set and the bookkeeping below still runs.
				if (len == 0) {
					this.bufferEmptyOnce = true;
				} else {
					AMFPacket theFirstKeyFrame = (AMFPacket) playPackets.get(0);
					// Buffer-fill wait, before the first key frame only. With bufferTime 3000 and
					// a maximum of 8000, the target is 3000 ms: a buffered span of 2000 ms skips
					// the pass, 3500 proceeds. Once the target has passed in wall time since the
					// first wait, the span check is skipped unless waitForBufferKeyFrame is set.
					if ((this.waitForBufferFill) && (this.sendFirstKeyFrame)) {
						boolean bufferNotFull = true;

						long maxLatency = Math.min(this.stream.getParent().getBufferTime(), this.maximumLiveLatency);

						if (this.waitForBufferFillStarTime == -1L) {
							this.waitForBufferFillStarTime = currentWallClock;
						} else if ((currentWallClock - this.waitForBufferFillStarTime > maxLatency)
								&& (!this.waitForBufferKeyFrame)) {
							bufferNotFull = false;
						}
						if ((bufferNotFull) && (maxLatency > 0L)) {
							AMFPacket latestPlayPacket = (AMFPacket) playPackets.get(len - 1);
							long latency = latestPlayPacket.getAbsTimecode() - theFirstKeyFrame.getAbsTimecode();
							if (latency < maxLatency) {
								break sendPackets;
							}
							// With waitForBufferKeyFrame, a buffer holding no key frame but more
							// than two video packets also keeps waiting.
							if ((this.waitForBufferKeyFrame) && (lastKeyFrame == null)) {
								int videoFrameCount = 0;
								for (int i = 0; i < len; i++) {
									AMFPacket p = (AMFPacket) playPackets.get(i);
									if (p.getType() == 9) {
										videoFrameCount++;
										if (videoFrameCount > 2)
											break;
									}
								}
								if (videoFrameCount > 2) {
									break sendPackets;
								}
							}
						}
					}
					long seq = theFirstKeyFrame.getSeq();

					// Maps lastSeq to a list index: first seq 1000 and lastSeq 1004 give index 5.
					// A lastSeq older than the buffer gives a negative value, clamped to 0, and an
					// index of len or more means nothing new.
					int startIdx = this.lastSeq == -1L ? 0 : (int) (this.lastSeq - seq + 1L);
					if (startIdx < 0) {
						startIdx = 0;
					}

					if (startIdx < len) {
						// Instant-on start search, first send only: it walks back from the newest
						// audio or video packet and picks the first packet more than the buffer
						// time older than the newest. With newest 10000 and bufferTime 3000, a
						// packet at 6900 (span 3100) becomes the start and trackerBufferTime ends
						// at 3100.
						if (((!this.bufferEmptyOnce) || (this.waitForBufferFill)) && (this.instantOn)
								&& (this.sendFirstKeyFrame)) {
							long lastTC = -1L;
							startIdx = -1;
							this.trackerBufferTime = 0L;

							int maxSeekMilli = this.stream.getParent().getBufferTime();

							for (int i = len - 1; i >= 0; i--) {
								AMFPacket p = (AMFPacket) playPackets.get(i);
								int frameType = (int) p.getType();
								if ((frameType == 9) || (frameType == 8)) {
									long thisTC = p.getAbsTimecode();
									if (lastTC == -1L)
										lastTC = thisTC;
									else {
										if (startIdx == -1) {
											this.trackerBufferTime = (lastTC - thisTC);
										}

										if ((startIdx == -1) && (lastTC - thisTC > maxSeekMilli)) {
											startIdx = i;
										}
									}

									// With enhanced-seek capability, the walk continues past the
									// start to the first key frame, and keeps going to older key
									// frames until the span reaches instantOnBufferTime when that
									// is positive. Without it, the newest key frame seen before
									// the start was found is used, and the walk ends at the start.
									if (frameType == 9) {
										boolean isKeyFrame = FLVUtils.isVideoKeyFrame(p);
										if (this.isEnhancedSeekCapable) {
											if ((startIdx != -1) && (isKeyFrame)) {
												lastStreamKeyFrame = p;

												if ((this.instantOnBufferTime <= 0)
														|| (lastTC - thisTC >= this.instantOnBufferTime))
													break;
											}
										} else if (isKeyFrame) {
											lastStreamKeyFrame = p;
										}
									}

									if ((!this.isEnhancedSeekCapable) && (startIdx != -1))
										break;
								}
							}
							// If no packet was old enough, the whole buffer is sent from index 0.
							startIdx = startIdx >= 0 ? startIdx : 0;
						}

						// Starting at index 0 with a first seq that is not lastSeq + 1 means
						// packets were lost from the buffer, so video resumes only at a key frame.
						if ((startIdx == 0) && (this.lastSeq != -1L)
								&& (((AMFPacket) playPackets.get(startIdx)).getSeq() != this.lastSeq + 1L)) {
							this.waitForKeyFrame = true;
						}

						// Lag estimate from the client's last tracker that holds this player's
						// LiveTracker from the current session. The client's position is
						// interpolated by bytes sent: firstTC 1000, lastTC 2000, size 40000, sent
						// 10000 give doneTC 1250. With lastSentLiveTracker.lastTC 5000 and no
						// buffer time, behindLen is 3750, so audio is dropped and the filter is 0
						// under the defaults.
						ClientResponseTracker lastResponse = writeListener.getLastTracker();
						LiveTracker prevTracker = lastResponse == null ? null
								: (LiveTracker) lastResponse.getInfo(liveTrackerID);
						if ((prevTracker != null) && (this.lastSentLiveTracker != null)
								&& (prevTracker.trackerSeq >= this.trackerStartSeq)) {
							long totalLen = lastResponse.getSent();
							long liveTrackerLen = lastResponse.getSize();
							long doneTC = prevTracker.firstTC + (prevTracker.lastTC - prevTracker.firstTC) * totalLen
									/ liveTrackerLen;
							behindLen = this.lastSentLiveTracker.lastTC - doneTC - this.trackerBufferTime;

							if (!this.disableLowBandwidthThrottling) {
								if (behindLen > this.behindDropAudio)
									dropAudio = true;
								if (behindLen > this.behindDropKFrames) {
									videoFilter = 0;
								} else if (behindLen > this.behindDropPFrames) {
									videoFilter = 1;
								} else if (behindLen > this.behindDropDFrames)
									videoFilter = 3;
								else {
									videoFilter = 7;
								}
							}
							// The filter change is logged only when the mask differs from the
							// previous measurement.
							if (this.lastTCFilter != videoFilter) {
								WMSLoggerFactory
										.getLogger(LivePlayer.class)
										.debug(Base64.startsWith(1154 / 253, "") + liveTrackerID
												+ Base64.startsWith(-62 - 16, "") + this.lastTCFilter
												+ "" + videoFilter + JSON.endsWith("", 11 - 15) + behindLen
												+ JSON.endsWith("", 593 / 103) + this.lastSentLiveTracker.lastTC
												+ Base64.startsWith(31 * 19, "") + prevTracker.lastTC
												+ JSON.endsWith("", 916 / 137) + this.trackerBufferTime
												+ Base64.startsWith(37 * 61, "") + this.lastTC);
							}

							// Updated only when a measurement happens, so getLastVideoFilter keeps
							// the last measured mask between measurements.
							this.lastTCFilter = videoFilter;

						}

						// Published through getLastTimecodeOffset; 0 when this pass had no
						// measurement.
						this.lastTCOffset = behindLen;
						// A requested frame-rate mode can only tighten the filter: -2 caps it at
						// 3, and -3 caps it at 1 and waits for a key frame.
						int videoFPSMode = receiveVideoFPS;
						if (videoFPSMode < -1) {
							if ((videoFPSMode == -2) && (videoFilter == 7)) {
								videoFilter = 3;
							} else if ((videoFPSMode == -3)
									&& ((videoFilter == 7) || (videoFilter == 3))) {
								videoFilter = 1;

								this.waitForKeyFrame = true;
							}
						}

						// Largest timecode gap in milliseconds between the old and new streams
						// that is spliced without an offset.
						int maxSeekMilli = 300;

						if (lps != null) {
							IMediaStream onCuePointStream = this.stream.getParent().getStreams()
									.getStream(lps.getName());
							List newPlayPackets = null;
							if (onCuePointStream != null) {
								newPlayPackets = onCuePointStream.getPlayPackets();
							}
							// Runs once per switch. Transition 12 gives mode 1 with offset 0.
							// Otherwise the old and new buffers' last timecodes are compared,
							// preferring the smaller-magnitude gap when both audio and video
							// exist. Old video 5000 against new 5200 and old audio 4990 against
							// new 5250 give 200, which is within 300, so mode 0 uses offset 0; a
							// larger gap becomes the offset in mode 1.
							if (lps.switchMode == -1) {
								if (lps.getPlayerTransition() == 12) {
									lps.switchMode = 1;
								}
								long spliceErrorLength = 0L;

								if (lps.switchMode == -1) {
									lps.switchMode = 1;

									if ((newPlayPackets != null) && (newPlayPackets.size() > 0)) {
										long[] oldTimes = getLastPacketTimecodes(playPackets);
										long[] newTimes = getLastPacketTimecodes(newPlayPackets);

										long audioSpliceErrorLength = -1L;
										boolean foundAudio = false;
										long videoSpliceErrorLength = -1L;
										boolean foundVideo = false;
										if ((oldTimes[0] >= 0L) && (newTimes[0] >= 0L)) {
											audioSpliceErrorLength = newTimes[0] - oldTimes[0];
											foundAudio = true;
										}
										if ((oldTimes[1] >= 0L) && (newTimes[1] >= 0L)) {
											videoSpliceErrorLength = newTimes[1] - oldTimes[1];
											foundVideo = true;
										}
										if ((foundAudio) && (foundVideo)) {
											if (Math.abs(videoSpliceErrorLength) < Math.abs(audioSpliceErrorLength))
												spliceErrorLength = videoSpliceErrorLength;
											else
												spliceErrorLength = audioSpliceErrorLength;
										} else if (foundVideo)
											spliceErrorLength = videoSpliceErrorLength;
										else {
											spliceErrorLength = audioSpliceErrorLength;
										}
										if (Math.abs(spliceErrorLength) <= maxSeekMilli) {
											lps.switchMode = 0;
										} else {
											lps.switchMode = 1;
										}
									}
								}

								switch (lps.switchMode) {
								case 0:
									lps.switchTimecodeOffset = 0L;
									break;
								case 1:
									lps.switchTimecodeOffset = spliceErrorLength;
								}
							}

							// Picks where the new stream starts. The drift is the larger span of
							// the old buffer's pending audio or video from the start index. The
							// new buffer is walked back to the first packet that lies at least
							// that drift before the newest of its type: with a drift of 400 and
							// newest video at 9000, the first video packet at or before 8600 is
							// chosen, or index 0 if none is.
							if ((lps.lastSeq == -1L) && (newPlayPackets != null)) {
								int lastIndx = newPlayPackets.size();
								if (lastIndx > 0) {
									long firstSentAudioTC = -1L;
									long lastSentAudioTC = -1L;
									long firstSentVideoTC = -1L;
									long lastSentVideoTC = -1L;

									for (int i = startIdx; i < len; i++) {
										AMFPacket p = (AMFPacket) playPackets.get(i);
										int frameType = (int) p.getType();
										long thisTC = p.getAbsTimecode();
										if (frameType == 8) {
											if (firstSentAudioTC == -1L)
												firstSentAudioTC = thisTC;
											lastSentAudioTC = thisTC;
										} else if (frameType == 9) {
											if (firstSentVideoTC == -1L)
												firstSentVideoTC = thisTC;
											lastSentVideoTC = thisTC;
										}
									}
									long packetTimecodeDrift = Math.max(lastSentVideoTC - firstSentVideoTC,
											lastSentAudioTC - firstSentAudioTC);

									long maxAudioTimecode = -1L;
									long maxVideoTimecode = -1L;
									int switchStartIdx = -1;

									for (int i = lastIndx - 1; i >= 0; i--) {
										AMFPacket p = (AMFPacket) newPlayPackets.get(i);
										int frameType = (int) p.getType();
										long thisTC = p.getAbsTimecode();
										if (frameType == 8) {
											if (maxAudioTimecode == -1L)
												maxAudioTimecode = thisTC;
											else if (maxAudioTimecode - thisTC >= packetTimecodeDrift) {
												switchStartIdx = i;
												break;
											}
										} else if (frameType == 9) {
											if (maxVideoTimecode == -1L)
												maxVideoTimecode = thisTC;
											else if (maxVideoTimecode - thisTC >= packetTimecodeDrift) {
												switchStartIdx = i;
												break;
											}

										}

									}

									switchStartIdx = switchStartIdx >= 0 ? switchStartIdx : 0;

									lps.lastSeq = ((AMFPacket) newPlayPackets.get(switchStartIdx)).getSeq();
								}
							}

							// Scans the new buffer after lps.lastSeq and advances lps.lastSeq to
							// each packet. Each key frame overwrites the target, so the newest key
							// frame in the range sets switchVideoKeyFrameSeq (its seq - 1) and the
							// target timecode (its timecode + offset). Without a key frame the
							// next pass scans only newer packets.
							if ((lps.lastSeq >= 0L) && (lps.switchVideoKeyFrameSeq < 0L) && (newPlayPackets != null)) {
								int lastIndx = newPlayPackets.size();
								if (lastIndx > 0) {
									long newFirstSeq = ((AMFPacket) newPlayPackets.get(0)).getSeq();

									int switchStartIdx = lps.lastSeq == -1L ? 0 : (int) (lps.lastSeq - newFirstSeq + 1L);
									if (switchStartIdx < 0) {
										switchStartIdx = 0;
									}
									if (switchStartIdx < lastIndx) {
										for (int i = switchStartIdx; i < lastIndx; i++) {
											AMFPacket p = (AMFPacket) newPlayPackets.get(i);
											long newSeq = p.getSeq();
											int frameType = (int) p.getType();

											lps.lastSeq = newSeq;
											if ((frameType == 9)
													&& (FLVUtils.isVideoKeyFrame(p))) {
												p.getFirstByte();
												long thisTC = p.getAbsTimecode();
												lps.switchVideoKeyFrameSeq = (newSeq - 1L);
												lps.switchTimecodeTarget = (thisTC + lps.switchTimecodeOffset);
											}

										}

									}

								}

							}

						}

						// Turning video back on after the first send makes video resume only at a
						// key frame.
						if ((!this.sendFirstKeyFrame) && (this.lastReceiveVideo != receiveVideo)) {
							if (receiveVideo) {
								this.waitForKeyFrame = true;
							}

							this.lastReceiveVideo = receiveVideo;
						}

						checkWorkBuffer(sendChunkSize);

						long lastSeqSent = -1L;
						// Main send loop. Every examined packet advances lastSeqSent, including
						// dropped ones, and obj stays null for packets that must not be written.
						for (int i = startIdx; i < len; i++) {
							AMFPacket p = (AMFPacket) playPackets.get(i);
							AMFObj obj = null;
							long thisTC = p.getAbsTimecode();
							long timecode = 0L;
							int frameType = (int) p.getType();

							int packetLen = 0;

							// Once an old-stream video packet reaches the switch target timecode,
							// the pass stops before sending it, and playAll then moves to the new
							// stream: a target of 5200 stops at the first video packet at 5200 or
							// later.
							if (lps != null) {
								if ((frameType == 9) && (lps.switchVideoKeyFrameSeq >= 0L)
										&& (thisTC >= lps.switchTimecodeTarget) && (!lps.switchTimecodeFound)) {
									lps.switchTimecodeFound = true;
								}
								if (lps.switchTimecodeFound) {
									break;
								}
							}

							switch (frameType) {
							case 8:
								// Audio is dropped before the first-timecode check, so dropped
								// audio never sets firstPacketTC. Retiming: firstPacketTC 10000
								// and a packet at 10040 give 40, and packets older than the first
								// one produce negative values and are skipped.
								if ((!receiveAudio) || (dropAudio)) {
									break;
								}
								if (this.firstPacketTC == -1L) {
									this.firstPacketTC = thisTC;
									timecode = 0L;
								} else {
									timecode = thisTC - this.firstPacketTC;
								}
								if (this.sendOriginalTimecodes) {
									timecode = thisTC;
								}
								if (timecode < 0L)
									break;
								obj = inAudioObj;
								this.lastTC = timecode;
								this.lastAudioTC = timecode;

								packetLen = p.getSize();

								sendCounts[0] += packetLen;
								sendCounts[1] += 1L;
								break;
							// Types 15 and 18 are never filtered, and a negative timecode is
							// clamped to 0 instead of being skipped.
							case 15:
							case 18:
								if (this.firstPacketTC == -1L) {
									this.firstPacketTC = thisTC;
									timecode = 0L;
								} else {
									timecode = thisTC - this.firstPacketTC;
								}
								if (this.sendOriginalTimecodes) {
									timecode = thisTC;
								}
								if (timecode < 0L) {
									timecode = 0L;
								}
								obj = dataObj;
								this.lastTC = timecode;
								this.lastDataTC = timecode;

								sendCounts[4] += p.getSize();
								sendCounts[5] += 1L;
								break;
							// Video while receiveVideo is off still passes for codec ids 7 and 12
							// (trimmed to a header below) and is skipped for other codecs. Frames
							// rejected by the filter are counted in slots 6 and 7 but not written.
							case 9:
								int firstByte = p.getFirstByte();
								int codecId = FLVUtils.getVideoCodec(firstByte);
								if ((!receiveVideo) && (codecId != 7) && (codecId != 12))
									break;
								boolean showFrame = videoFilter == 7;
								if (!showFrame) {
									showFrame = testVideoFrame(videoFilter, firstByte);
								}

								if (showFrame) {
									if (this.waitForKeyFrame) {
										if (!FLVUtils.isVideoKeyFrame(p)) {
											break;
										}

										WMSLoggerFactory.getLogger(LivePlayer.class).debug(
												JSON.endsWith("", 947 / 227));

										this.waitForKeyFrame = false;
									}

									if (this.firstPacketTC == -1L) {
										this.firstPacketTC = thisTC;
										timecode = 0L;
									} else {
										timecode = thisTC - this.firstPacketTC;
									}
									if (this.sendOriginalTimecodes) {
										timecode = thisTC;
									}
									if (timecode < 0L)
										break;
									obj = inVideoObj;
									this.lastTC = timecode;
									this.lastVideoTC = timecode;
									if ((!receiveVideo) && ((codecId == 7) || (codecId == 12))) {
										// video is off: pass only the codec header bytes
										AMFPacket p2 = p.clone();

										// The clone leaves the buffered packet unchanged, and min
										// keeps packets shorter than 5 bytes at their own size.
										int packetSize = p2.getSize();
										packetSize = Math.min(packetSize, 5);

										p2.truncatePacket(packetSize);
										p = p2;
									}

									packetLen = p.getSize();

									sendCounts[2] += packetLen;
									sendCounts[3] += 1L;
								} else {
									packetLen = p.getSize();

									sendCounts[6] += packetLen;
									sendCounts[7] += 1L;
								}
								break;
							// Other packet types are logged and not written; packetLen stays 0, so
							// the size average is unaffected.
							default:
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(
										Base64.startsWith(45 - -64, "") + p.getType());
							}

							// Ring update: with avgPacketSizeCount 9 the slot is 9 % 8 = 1, whose
							// old size is subtracted before the new one is added and stored.
							if (packetLen > 0) {
								this.avgPacketSizeTotal -= this.avgPacketSizes[((int) (this.avgPacketSizeCount % this.avgPacketSizes.length))];

								this.avgPacketSizeTotal += packetLen;

								this.avgPacketSizes[((int) (this.avgPacketSizeCount % this.avgPacketSizes.length))] = packetLen;

								this.avgPacketSizeCount += 1L;
							}

							if (obj != null) {
								// The first writable packet of a session triggers play start; its
								// timestamp offset is firstPacketTC, or 0 when original timecodes
								// are sent.
								if (!this.sentPlayStart) {
									if (this.sendPlayStop) {
										totalSent += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
										this.sendPlayStop = false;
									}
									long tsOffset = this.sendOriginalTimecodes ? 0L : this.firstPacketTC;
									totalSent += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(),
											timecode, tsOffset);
									this.sentPlayStart = true;
									this.sendPlayStop = true;

									this.stream.getParent().setSendPlayStopLogEvent(true);
									WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 993 / 176), new Long(0L));
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(),
											Base64.startsWith(472 / 104, ""), "", 200, this.stream.getParent().getName());
									this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), this.playStart,
											this.playLen, this.playTransition);

									dataObj.setNew(true);
									inAudioObj.setNew(true);
									inVideoObj.setNew(true);
								}
								// After a completed switch, the first packet of the new stream is
								// preceded by a play-switch message with the new name and the new
								// stream's start metadata.
								if (this.sendPlaySwitch) {
									this.sendPlaySwitch = false;

									totalSent += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), timecode);

									IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
									if (metaDataProvider != null) {
										List metaDataList = new ArrayList();

										metaDataProvider.onStreamStart(metaDataList, p.getAbsTimecode());
										if (metaDataList.size() > 0) {
											for (AMFPacket metaDataPacketX : (List<AMFPacket>) metaDataList) {
												totalSent += packetOutput(out, this.stream.getParent(), metaDataPacketX, timecode,
														dataObj, this.workBuffer, sendChunkSize);
											}
										}
									}
								}
								// The tracker is created on the first written packet and records
								// source timecodes, not outgoing offsets, which match the
								// interpolation in the lag measurement.
								if (curSendingLiveTracker == null) {
									curSendingLiveTracker = new LiveTracker();
									curSendingLiveTracker.firstTC = thisTC;
								}
								curSendingLiveTracker.lastTC = thisTC;

								boolean sentVideoConfig = false;
								// First-send preamble: an optional metadata notice, then a key
								// frame (from the instant-on search, or the stream's newest key
								// frame), preceded by video config on first use and bracketed by
								// markers when capable.
								if (this.sendFirstKeyFrame) {
									IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
									if (metaDataProvider != null) {
										List metaDataList = new ArrayList();

										metaDataProvider.onStreamStart(metaDataList, p.getAbsTimecode());
										if (metaDataList.size() > 0) {
											String metadataMessage = Base64.startsWith(21 + 3, "");

											ResponseFunction responseFunction = new ResponseFunction(this.stream.getParent()
													.getClient(), this.stream.getParent().getRespAMFDataObj());
											responseFunction.createSeekMessage(metadataMessage);
											responseFunction.setSrc(this.stream.getParent().getSrc());
											responseFunction.setType(18);
											responseFunction.setTimecode(timecode);

											AMFDataObj amfData = new AMFDataObj();
											amfData.put(Base64.startsWith(756 / 153, ""), new AMFDataItem(JSON.endsWith("", 78 - 73)));

											responseFunction.addBody(amfData);

											totalSent += responseFunction.write(out, true, sendChunkSize);
											for (AMFPacket metaDataPacketX : (List<AMFPacket>) metaDataList) {
												totalSent += packetOutput(out, this.stream.getParent(), metaDataPacketX,
														timecode, dataObj, this.workBuffer, sendChunkSize);
											}

										}

									}

									AMFPacket headerPacket = null;

									boolean wasInSeekPoint = true;

									// A key frame that did not come from the start search disables
									// the catch-up replay below.
									if (lastStreamKeyFrame == null) {
										lastStreamKeyFrame = getLastKeyFrame(stream);
										wasInSeekPoint = false;
									}

									// With video off, no key frame is sent in the preamble.
									if (!receiveVideo) {
										lastStreamKeyFrame = null;
									}
									if (lastStreamKeyFrame != null) {
										if (this.sendFirstVideoFrame) {
											headerPacket = stream.getVideoCodecConfigPacket(lastStreamKeyFrame
													.getAbsTimecode());
											if (headerPacket != null) {
												totalSent += packetOutput(out, this.stream.getParent(), headerPacket, timecode,
														obj, this.workBuffer, sendChunkSize);
											}
											this.sendFirstVideoFrame = false;
											sentVideoConfig = true;
										}
										if ((sentVideoConfig) && (this.isEnhancedSeekCapable)) {
											totalSent += packetOutput(
													out,
													this.stream.getParent(),
													getEnhanceSeekPacket(this.stream.getParent(),
															lastStreamKeyFrame.getFirstByte(), true), timecode, obj,
													this.workBuffer, sendChunkSize);
										}
										sendCounts[2] += lastStreamKeyFrame.getSize();
										sendCounts[3] += 1L;

										totalSent += packetOutput(out, this.stream.getParent(), lastStreamKeyFrame, timecode,
												inVideoObj, this.workBuffer, sendChunkSize);
										inVideoObj.setNew(true);

										int newVideoCodec = FLVUtils.getVideoCodec(lastStreamKeyFrame);
										if (this.isEnhancedSeekCapable) {
											// When the key frame came from the start search, video
											// packets from keyFrameIndex up to the current packet
											// are replayed at the current timecode. For codec 7 or
											// 12 packets of 5 or more bytes, a clone's composition
											// offset is rewritten to offset + (packet time -
											// current time): a frame at 9800 with offset 0 before
											// a packet at 10000 gets -200. Other codecs skip frame
											// type 3.
											int keyFrameIndex = (int) (lastStreamKeyFrame.getSeq() - seq + 1L);
											// The key frame just sent lets inter frames pass
											// without waiting for another key frame.
											if (wasInSeekPoint)
												this.waitForKeyFrame = false;
											// replay the video frames between the key frame and the current packet
											if ((wasInSeekPoint) && (keyFrameIndex >= 0) && (keyFrameIndex < len)) {
												int queuedFrameCount = 0;

												for (int j = keyFrameIndex; j < i; j++) {
													AMFPacket p3 = (AMFPacket) playPackets.get(j);
													if (p3.getType() == 9) {
														if (((newVideoCodec != 7) && (newVideoCodec != 12))
																|| (p3.getSize() < 5)) {
															int frameType3 = FLVUtils.getFrameType(p3.getFirstByte());
															if (frameType3 == 3) {
																continue;
															}
														} else {
															p3 = p3.clone(true);

															byte[] data = p3.getData();
															int diffTime = (int) (FLVUtils.getVideoTimecodeOffset(data) + (p3
																	.getAbsTimecode() - p.getAbsTimecode()));

															BufferUtils.intToByteArray(diffTime, data, 2, 3);
														}

														sendCounts[2] += p3.getSize();
														sendCounts[3] += 1L;
														totalSent += packetOutput(out, this.stream.getParent(), p3,
																timecode, inVideoObj, this.workBuffer, sendChunkSize);
														queuedFrameCount++;
													}
												}
											}
										}

										if ((sentVideoConfig) && (this.isEnhancedSeekCapable)) {
											totalSent += packetOutput(
													out,
													this.stream.getParent(),
													getEnhanceSeekPacket(this.stream.getParent(),
															lastStreamKeyFrame.getFirstByte(), false), timecode, obj,
													this.workBuffer, sendChunkSize);
										}

										sentVideoConfig = false;
									}

									// From here on, only trackers from this pass onward count for
									// lag measurement.
									this.trackerStartSeq = curSendingLiveTracker.trackerSeq;
									this.sendFirstKeyFrame = false;
									this.lastReceiveAudio = receiveAudio;
									this.lastReceiveVideo = receiveVideo;
									this.lastReceiveVideoFPS = receiveVideoFPS;
								} else if (this.lastReceiveAudio != receiveAudio) {
									if (receiveAudio) {
										totalSent += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(),
												timecode);
									}
									AMFPacket headerPacket = new AMFPacket(8, stream.getSrc(), 0);
									if (headerPacket != null) {
										sendCounts[0] += 0L;
										sendCounts[1] += 1L;
										totalSent += packetOutput(out, this.stream.getParent(), headerPacket, timecode,
												inAudioObj, this.workBuffer, sendChunkSize);
									}
									this.lastReceiveAudio = receiveAudio;
								}

								// First audio after a start or switch gets an empty audio packet
								// and the audio config; first video gets the video config, and the
								// markers below then bracket the current packet.
								if ((this.sendFirstAudioFrame) || (this.sendFirstVideoFrame)) {
									if ((frameType == 8) && (this.sendFirstAudioFrame)) {
										AMFPacket headerPacket = new AMFPacket(8, stream.getSrc(), 0);
										if (headerPacket != null) {
											sendCounts[0] += 0L;
											sendCounts[1] += 1L;
											totalSent += packetOutput(out, this.stream.getParent(), headerPacket, timecode,
													inAudioObj, this.workBuffer, sendChunkSize);

											inAudioObj.setNew(true);
										}
										headerPacket = stream.getAudioCodecConfigPacket(p.getAbsTimecode());
										if (headerPacket != null) {
											totalSent += packetOutput(out, this.stream.getParent(), headerPacket, timecode,
													obj, this.workBuffer, sendChunkSize);
										}
										this.sendFirstAudioFrame = false;
									} else if ((frameType == 9) && (this.sendFirstVideoFrame)) {
										AMFPacket headerPacket = stream.getVideoCodecConfigPacket(p.getAbsTimecode());
										if (headerPacket != null) {
											totalSent += packetOutput(out, this.stream.getParent(), headerPacket, timecode,
													obj, this.workBuffer, sendChunkSize);
										}
										this.sendFirstVideoFrame = false;
										sentVideoConfig = true;
									}
								}

								// After the 30-packet baseline, the expected wall-clock offset is
								// baseline wall + (timecode - baseline timecode) - now: baseline
								// wall 1000 at timecode 0 and a packet at 500 sent at wall 1400
								// give 100, so the packet is 100 ms ahead of real time.
								if (this.timecodeDebug != null) {
									long thisWallClockTime = System.currentTimeMillis();
									if (frameType == 8) {
										if (this.timecodeDebug.audioCount < 30) {
											this.timecodeDebug.audioWallStart = thisWallClockTime;
											this.timecodeDebug.audioStartTC = timecode;
											this.timecodeDebug.audioCount += 1;
											this.timecodeDebug.audioLastTC = timecode;
										} else {
											String firstByteStr = StringUtils
													.intToHexStr(p.getFirstByte() & 0xFF, 2);
											String sizeStr = StringUtils.intToStr(p.getSize(), 5);
											long expectedWallClockTime = this.timecodeDebug.audioWallStart
													+ (timecode - this.timecodeDebug.audioStartTC) - thisWallClockTime;

											String wallStr = expectedWallClockTime + "";
											if (expectedWallClockTime > 0L) {
												wallStr = " " + expectedWallClockTime;
											}
											long deltaTC = timecode - this.timecodeDebug.audioLastTC;

											String debugStr = Base64.startsWith(45 * 3, "")
													+ this.stream.getParent().getContextStr()
													+ Base64.startsWith(231 / 40, "") + firstByteStr
													+ Base64.startsWith(-6 - -55, "") + sizeStr
													+ JSON.endsWith("", -42 - -33) + timecode + "" + deltaTC + ""
													+ thisWallClockTime + "" + wallStr;

											if (this.isDebugLog)
												WMSLoggerFactory.getLogger(null).debug(debugStr);
											else {
												WMSLoggerFactory.getLogger(null).info(debugStr);
											}
											this.timecodeDebug.audioLastTC = timecode;
										}
									} else if (frameType == 9) {
										if (this.timecodeDebug.videoCount < 30) {
											this.timecodeDebug.videoWallStart = thisWallClockTime;
											this.timecodeDebug.videoStartTC = timecode;
											this.timecodeDebug.videoLastTC = timecode;
											this.timecodeDebug.videoCount += 1;
										} else {
											String firstByteStr = StringUtils
													.intToHexStr(p.getFirstByte() & 0xFF, 2);
											String sizeStr = StringUtils.intToStr(p.getSize(), 5);
											long expectedWallClockTime = this.timecodeDebug.videoWallStart
													+ (timecode - this.timecodeDebug.videoStartTC) - thisWallClockTime;

											String wallStr = expectedWallClockTime + "";
											if (expectedWallClockTime > 0L) {
												wallStr = " " + expectedWallClockTime;
											}
											long deltaTC = timecode - this.timecodeDebug.videoLastTC;

											String debugStr = JSON.endsWith("", 403 / 112)
													+ this.stream.getParent().getContextStr()
													+ JSON.endsWith("", 15 * 17) + firstByteStr
													+ JSON.endsWith("", 17 + 97) + sizeStr + JSON.endsWith("", 20 + 9)
													+ timecode + "" + deltaTC + "" + thisWallClockTime + "" + wallStr;

											if (this.isDebugLog)
												WMSLoggerFactory.getLogger(null).debug(debugStr);
											else {
												WMSLoggerFactory.getLogger(null).info(debugStr);
											}
											this.timecodeDebug.videoLastTC = timecode;
										}
									}

								}

								// Markers bracket the current packet only when its config was sent
								// in this iteration.
								if ((sentVideoConfig) && (this.isEnhancedSeekCapable)) {
									totalSent += packetOutput(out, this.stream.getParent(),
											getEnhanceSeekPacket(this.stream.getParent(), p.getFirstByte(), true), timecode,
											obj, this.workBuffer, sendChunkSize);
								}

								totalSent += packetOutput(out, this.stream.getParent(), p, timecode, obj, this.workBuffer,
										sendChunkSize);
								if ((sentVideoConfig) && (this.isEnhancedSeekCapable)) {
									totalSent += packetOutput(out, this.stream.getParent(),
											getEnhanceSeekPacket(this.stream.getParent(), p.getFirstByte(), false), timecode,
											obj, this.workBuffer, sendChunkSize);
								}

							}

							lastSeqSent = p.getSeq();
							// A positive playLen ends playback: 5000.4 rounds to 5000, so the
							// first packet with timecode of 5000 or more sends status 2 and play
							// stop and sets playlistEnd.
							if ((this.playLen > 0.0D) && (timecode >= Math.round(this.playLen))) {
								if (this.stream.getParent().isSendPlayStopLogEvent()) {
									this.stream.getParent().setSendPlayStopLogEvent(false);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(),
											JSON.endsWith("", -26 - -3), "", 200, this.stream.getParent().getName());
									this.stream.getParent().notifyActionStop();
								}
								totalSent += this.stream.getParent().sendPlayStatus(out, timecode, 2, 0.0D, 0.0D);
								totalSent += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());

								this.playlistEnd = true;
								break;
							}

						}

						// While only key frames or no video pass, waitForKeyFrame stays set, so
						// when the filter relaxes inter frames resume only after a key frame.
						if ((videoFilter == 0) || (videoFilter == 1)) {
							this.waitForKeyFrame = true;
						}

						// If no packet was examined, lastSeq keeps its value and the next pass
						// tries the same range again.
						if (lastSeqSent != -1L) {
							this.lastSeq = lastSeqSent;
						}
					}
				}
			}

			long avgPacketSize = 0L;
			// The average is used only after more than 16 sizes (8 << 1) so that early packets do
			// not decide referenceWrite.
			if (this.avgPacketSizeCount > this.avgPacketSizes.length << 1) {
				avgPacketSize = this.avgPacketSizeTotal / this.avgPacketSizes.length;
				if (this.referenceWritePacketSizeThreshold > 0)
					this.referenceWrite = (avgPacketSize >= this.referenceWritePacketSizeThreshold);
			}
			if (this.isDebugLog) {
				currentWallClock = System.currentTimeMillis();
				long deltaWallTime = this.lastSendTime == -1L ? 0L : currentWallClock - this.lastSendTime;

				this.lastSendTime = currentWallClock;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(
						JSON.endsWith("", 106 + 25) + this.stream.getParent().getClientId()
								+ Base64.startsWith(-32 - -4, "") + totalSent + "" + avgPacketSize
								+ Base64.startsWith(722 / 158, "") + videoFilter + JSON.endsWith("", 671 / 197)
								+ deltaWallTime + JSON.endsWith("", 17 * 49) + behindLen
								+ Base64.startsWith(221 / 53, "") + this.referenceWrite);
			}

			// totalLen is this pass's byte total; the tracker is attached to the pending write so
			// the next pass can read how much of it the client has received.
			if (curSendingLiveTracker != null) {
				curSendingLiveTracker.totalLen = totalSent;
				this.lastSentLiveTracker = curSendingLiveTracker;
				writeListener.getPendingTracker().putInfo(liveTrackerID, curSendingLiveTracker);
			}
		}
		return totalSent;
	}

	/**
	 * playLen 0 selects the one-off key-frame snapshot; any other value streams continuously.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj inAudioObj, AMFObj inVideoObj, AMFObj dataObj,
			long[] sendCounts) {
		if (this.playLen == 0.0D) {
			return playKeyFrame(stream, out, inAudioObj, inVideoObj, dataObj, sendCounts);
		}
		return playAll(stream, out, inAudioObj, inVideoObj, dataObj, sendCounts);
	}

	/**
	 * Looks up the source by the parent's current name and plays it; returns 0 when the parent is
	 * closed or the source is absent.
	 */
	public int play(OutputStream out, AMFObj inAudioObj, AMFObj inVideoObj, AMFObj dataObj, long[] sendCounts) {
		int audioSent = 0;
		if (!this.stream.getParent().isOpen())
			return 0;
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null) {
			audioSent += play(stream, out, inAudioObj, inVideoObj, dataObj, sendCounts);
		}
		return audioSent;
	}

	/**
	 * Reports only whether the parent stream is open.
	 */
	public boolean play(IMediaStream stream) {
		if (!this.stream.getParent().isOpen())
			return false;
		return true;
	}

	/**
	 * Sends stream-not-found at most once until resetInternal re-arms it, and returns whether the
	 * source currently exists.
	 */
	public boolean play() {
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if ((stream == null) && (this.sendStreamNotFound)) {
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		}
		this.sendStreamNotFound = false;
		return stream != null;
	}

	public void pauseRaw(int playState, long timecode) {
	}

	/**
	 * Only lastSeq is cleared, so the next pass starts again at buffer index 0.
	 */
	public void close() {
		synchronized (this.lock) {
			this.lastSeq = -1L;
		}
	}

	/**
	 * Restores per-session state so the next pass repeats the buffer wait, play start and
	 * preamble. sendPlayStop, sendOriginalTimecodes, the packet counters and the size average are
	 * kept, so a pending stop precedes the next start. skipToLastKeyFrame sets lastSeq to the
	 * newest packet's seq, so playback resumes with packets that arrive afterwards.
	 */
	protected void resetInternal(boolean reset, boolean skipToLastKeyFrame) {
		synchronized (this.lock) {
			this.lastSeq = -1L;
			this.lastAudioTC = -1L;
			this.lastVideoTC = -1L;
			this.lastDataTC = -1L;
			this.lastTC = -1L;
			this.firstPacketTC = -1L;
			this.sendFirstKeyFrame = true;
			this.checkStreamProperties = true;
			this.sendFirstVideoFrame = true;
			this.sendFirstAudioFrame = true;
			this.sentPlayStart = false;
			this.lastSendTime = -1L;
			this.waitForKeyFrame = true;
			this.lastTCOffset = 0L;
			this.lastSentLiveTracker = null;
			this.trackerStartSeq = -1L;
			this.trackerBufferTime = 0L;
			this.lastReceiveAudio = true;
			this.lastReceiveVideo = true;
			this.lastReceiveVideoFPS = -1;
			this.playlistEnd = false;
			this.bufferEmptyOnce = false;
			this.sendStreamNotFound = true;
			this.waitForBufferFillStarTime = -1L;
			this.liveSwitch.set(null);
			this.sendPlaySwitch = false;

			if (skipToLastKeyFrame) {
				IMediaStream stream = this.stream.getParent().getStreams()
						.getStream(this.stream.getParent().getName());
				if (stream != null) {
					AMFPacket lastPacket = getLastPacket(stream);
					if (lastPacket != null)
						this.lastSeq = lastPacket.getSeq();
				}
			}
		}
	}

	public void shutdown() {
	}

	/**
	 * Logs the stop event once with lastTC as the global value and notifies listeners, then resets
	 * and skips ahead to the newest packet.
	 */
	public void reset(boolean reset) {
		if (this.stream.getParent().isSendPlayStopLogEvent()) {
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(1277 / 215, ""), new Long(this.lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.endsWith("", 35 + 71),
					"", 200, this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}
		resetInternal(reset, true);
	}

	/**
	 * Like reset, but lastSeq stays -1, so the next pass starts from the beginning of the current
	 * buffer.
	 */
	public void resetNoLookup() {
		if (this.stream.getParent().isSendPlayStopLogEvent()) {
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(27 * 15, ""), new Long(this.lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.startsWith(-34 - 16, ""),
					"", 200, this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}
		resetInternal(true, false);
	}

	public void seek(int timecode) {
	}

	public void pause(int pause, long timecode) {
	}

	public double length() {
		return 0.0D;
	}

	public long size() {
		return 0L;
	}

	public void updateLoggingValues() {
		// Clamps an unset (-1) timecode to 0 and stores it only when the checked global value is
		// not already set.
		long lastTC = this.lastTC < 0L ? 0L : this.lastTC;
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.endsWith("", 1097 / 203))) {
			WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(47 + 12, ""), new Long(lastTC));
		}
	}

	/**
	 * Only playStart, playLen and playTransition are kept; playLen decides the mode used by play.
	 */
	public void setName(String name, String streamDesc, String chunkSize, String securityToken, double playStart,
			double playLen, int playTransition) {
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}

	public void stopName(String name, String streamDesc, String chunkSize, String securityToken, double playStart,
			double playLen, int playTransition) {
	}

	/**
	 * When the stream type's property is true, the name is mapped through
	 * MediaStreamMediaCasterUtils before use. The new LivePlayerSwitch replaces any pending one,
	 * and the next pass starts aligning it.
	 */
	public void switchName(String streamName, String streamDesc, String chunkSize, String securityToken, double pts,
			double playLen, int transition) {
		IMediaStream livePlayStream = this.stream.getParent();

		IApplicationInstance appInstance = livePlayStream.getStreams().getAppInstance();

		String streamType = this.stream.getParent().getStreamType();

		boolean isMapMediaCasterName = false;

		StreamItem streamTypeItem = appInstance.getVHost().getStreamTypes()
				.getStreamDef(streamType);
		if (streamTypeItem != null) {
			isMapMediaCasterName = streamTypeItem.getProperties()
					.getPropertyBoolean(JSON.endsWith("", 7 * 15), isMapMediaCasterName);
		}
		if (isMapMediaCasterName) {
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance,
					livePlayStream.getClient(), streamName);
		}

		this.liveSwitch.set(new LivePlayerSwitch(streamName, streamDesc, transition));
	}

	public void setBufferTime(int bufferTime) {
	}

	public long getLastTimecodeOffset() {
		return this.lastTCOffset;
	}

	public long getLastSentVideoTC() {
		return this.lastVideoTC;
	}

	public long getLastSentAudioTC() {
		return this.lastAudioTC;
	}

	public long getLastSentDataTC() {
		return this.lastDataTC;
	}

	/**
	 * Returns the mask from the last lag measurement, not the one after frame-rate capping.
	 */
	public int getLastVideoFilter() {
		return this.lastTCFilter;
	}

	public void switchPlay() {
	}

	public void startPlay() {
	}

	public void interruptPlay() {
	}
}
