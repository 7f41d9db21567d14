/*
 * Turns a live stream's packets into chunks handed to an ICupertinoChunkWriter. handlePacket can
 * reorder packets through a LiveReceiverPacketSorter first. It then parses codec configuration,
 * drops video until the first key frame and drops packets whose timecode goes backward. Audio
 * timecodes are smoothed onto a 90 kHz clock, and packets are wrapped in CupertinoPacketHolder
 * objects, with audio batched into groups. handleHolder passes each holder to
 * handleHolderInternal, which either writes it to the current chunk or parks it in pendingHolders,
 * and the parked holders are replayed whenever a chunk boundary is reached. All state lives in
 * instance fields with no locking in this class, and setChunkWriter must be called before holders
 * reach the chunk stage.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler {
	/**
	 * Logger category for the backward-timecode and drop-count warnings.
	 */
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;	

	/**
	 * Set only by resetStream. In handleHolderInternal the next key frame, or the next holder of
	 * any kind when there is no valid video codec, forces a chunk boundary and clears it.
	 * clearState does not set it, so startStream does not force that break.
	 */
	private boolean initialKeyPending = false;

	/**
	 * While true, video packets are rejected until one is a key frame, and a codec config packet
	 * seen meanwhile is kept in pendingVideoPacket. startStream and resetStream set it back to
	 * true.
	 */
	private boolean waitingForVideoKey = true;
	/**
	 * Last accepted timecode per track, -1 before the first. An older audio or video packet is
	 * dropped and counted in the drop counters; an older data packet is dropped without counting.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean logVideoCodecInfo = true;
	private boolean logAudioCodecInfo = true;
	/**
	 * Decoded from the latest AAC codec config packet. Its sample rate and samples per frame drive
	 * AAC timecode smoothing, which is skipped while this is null.
	 */
	private AACFrame lastAacFrame = null;
	/**
	 * Sample rate and running sample position per audio codec, used for timecode smoothing. Both
	 * are -1 until the first frame, and a change of rate restarts the position from the packet
	 * timecode.
	 */
	private int aacSampleRate = -1;
	private long aacSamplePosition = -1;
	private int mp3SampleRate = -1;
	private long mp3SamplePosition = -1;
	private int ac3SampleRate = -1;
	private long ac3SamplePosition = -1;
	/**
	 * Audio holders collected into one group holder. The group goes to handleHolder once it holds
	 * audioGroupCount packets, and is then cleared.
	 */
	private CupertinoPacketHolder audioGroup = null;

	/**
	 * Codec ids reported by the published stream, read while codecs are unresolved. They select
	 * the branch taken in handleHolderInternal.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * First codec ids found in packet headers. startChunk falls back to them while the published
	 * ids are still -1.
	 */
	private int firstVideoCodecId = -1;
	private int firstAudioCodecId = -1;
	/**
	 * Until true, every holder is parked in pendingHolders, so codec info arriving a little after
	 * the first packets can be collected first.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first audio or video holder, which starts the waitForCodecTime window.
	 */
	private long firstPacketTimecode = -1;
	/**
	 * Value passed to the writer's startChunk. handleHolderInternal sets 2, 3 or 4 for an
	 * audio-only stream of codec 2, 10 or 1, and startChunk sets it back to 1 once a valid video
	 * codec is known.
	 */
	private int chunkReason = 1;
	/**
	 * Holders waiting for codec resolution or for a chunk boundary; handleHolder replays them in
	 * arrival order.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	/**
	 * Number of audio packets per audio group holder.
	 */
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of packet timecode, counted from firstPacketTimecode, to wait for codec info
	 * before resolving anyway.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Grid size in ms for group end times, and the audio duration sum that can end a run of audio.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Pending-list size above which codecs resolve and a pending split is forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Key frames per chunk above which a split is requested.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * Holders per chunk above which a chunk without a valid video codec is ended.
	 */
	private int maxChunkAudioCount = 1000;
	/**
	 * When true, video split decisions use the timecode plus the composition offset from
	 * FLVUtils.getVideoTimecodeOffset.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Milliseconds passed to the packet sorter; zero or less bypasses sorting.
	 */
	private int packetSortTime = 0;
	/**
	 * When set, smoothing deltas for that codec are printed to standard output.
	 */
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;
	/**
	 * Buffer and header reused for MP3 header parsing in the timecode path, allocated on the first
	 * MP3 packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	private boolean enableDataEvents = true;

	/**
	 * Codec info captured for the current chunk, plus flags for whether it was already passed to
	 * the writer. They are reset at each chunk boundary, so each chunk gets its codec info once.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * End timecode of the chunk's last audio holder. It gives audio durations and shows when audio
	 * has caught up with splitTimecode.
	 */
	private long audioEndTimecode = -1;
	/**
	 * PTS-adjusted timecode of the key frame that requested a split. While splitPending is true,
	 * video is parked until audio reaches this timecode.
	 */
	private long splitTimecode = -1;
	private boolean splitPending = false;
	/**
	 * Start of the current chunk in ms, in PTS-adjusted ms and in 90 kHz units, taken from the
	 * first holder handled after a boundary.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartTimecode1 = -1;
	private long chunkStartTimecode90 = -1;
	/**
	 * Start of the first key frame group, and the next multiple of chunkDurationTarget after it.
	 * Reaching that multiple requests a split.
	 */
	private long groupStartTimecode = -1;
	private long groupEndTimecode = -1;

	/**
	 * Per-chunk counters, reset at each boundary. audioPacketCount also restarts at every video
	 * holder, so it counts the audio holders since the last video.
	 */
	private long keyFrameCount = 0;
	private long chunkPacketCount = 0;
	private long audioDurationSum = 0;
	private long audioPacketCount = 0;

	/**
	 * chunkStarted means the writer has an open chunk. chunkReady marks that a boundary was
	 * reached, and endChunkPending that the open chunk must be ended. The next holder handled acts
	 * on both.
	 */
	private boolean chunkStarted = false;
	private boolean endChunkPending = false;
	private boolean chunkReady = false;

	/**
	 * Receives the startChunk, addToChunk, endChunk and codec info calls, and is asked which
	 * tracks to packetize.
	 */
	private ICupertinoChunkWriter chunkWriter = null;

	// codec config video packet held back until the first key frame arrives
	private AMFPacket pendingVideoPacket = null;

	/**
	 * When false, handlePacketSorted drops every packet.
	 */
	private boolean packetizeEnabled = true;

	/**
	 * Rebuilt on every sorted packet; handleHolderInternal uses it in its codec warnings.
	 */
	private String streamKey = null;

	/**
	 * Consecutive backward packets per track. Any accepted packet of that track resets its count,
	 * and more than 10 in either track triggers resetStream.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;

	/**
	 * Each backward warning is logged once until the next reset.
	 */
	private boolean warnAudioBackward = true;
	private boolean warnVideoBackward = true;
	/**
	 * Latest decoded codec info. It is attached to new holders and given to the writer at chunk
	 * start, and a later config packet replaces it.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	/**
	 * Replaced on every clear and reset, which discards anything the old sorter still held.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * If codecs resolve by timeout with no video codec id, the video codec id is taken to be 7.
	 */
	private boolean assumeStreamHasVideo = false;
	
	/**
	 * When true and a split timecode exists, the chunk boundary is stamped with splitTimecode
	 * instead of the next holder's timecode.
	 */
	private boolean customChunkId = false;

	/**
	 * Two flags per holder: addToPending parks the holder in pendingHolders, and flushPending asks
	 * handleHolder to replay the pending list.
	 */
	class HandlerHolderResult {
		boolean addToPending = false;
		boolean flushPending = false;
	}

	/**
	 * Resets track timecodes, drop counters and the sorter, then logs the stream name. Codec and
	 * chunk state carry over.
	 */
	public void startStream(IMediaStream stream) {
		clearState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.endsWith("", 459 / 149)+buildStreamName(stream)+"");
	}

	/**
	 * Same resets as clearState, but also sets initialKeyPending so the next key frame starts a
	 * new chunk. Codec ids, pending holders and chunk state are kept.
	 */
	public void resetStream(IMediaStream stream) {
		audioDropCount = 0;
		videoDropCount = 0;
		warnAudioBackward = true;
		warnVideoBackward = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForVideoKey = true;
		initialKeyPending = true;
		this.packetSorter = new LiveReceiverPacketSorter();

	}

	private final void clearState() {
		audioDropCount = 0;
		videoDropCount = 0;
		warnAudioBackward = true;
		warnVideoBackward = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForVideoKey = true;
		this.packetSorter = new LiveReceiverPacketSorter();

	}

	/**
	 * Joins the application name, application instance name and stream name; handlePacketSorted
	 * also stores the result in streamKey.
	 */
	private final String buildStreamName(IMediaStream stream) {
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}

	/**
	 * With packetSortTime 0, each packet is handled at once. With 500, the packet goes to the
	 * sorter stamped with the wall clock, and only the packets getPackets returns for that time
	 * and window are handled, in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else {
			long currentTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, currentTime);
			List<AMFPacket> packets = packetSorter.getPackets(currentTime, packetSortTime);
			if (packets.size() > 0) {
				for (AMFPacket nextPacket : packets)
					handlePacketSorted(stream, nextPacket);
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet) {
		streamKey = buildStreamName(stream);


		if (packetizeEnabled) {
			handlePacket(stream, packet, false);
		}
	}

	/**
	 * Runs one packet through codec detection, key-frame gating, backward-timecode checks and
	 * audio smoothing, then wraps it in a holder for handleHolder. Empty packets are ignored. Any
	 * exception is logged, and the drop-count check below still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isPending) {
		try {

			long timecode = packet.getAbsTimecode();

			int packetType = packet.getType();
			int packetSize = packet.getSize();

			if (packetSize > 0) {
				boolean isCodecConfig = false;
				boolean isKeyFrame = false;
				boolean validPacket = true;
				int codec = -1;

				// Published codec ids are read only until codecs are resolved, and each one is
				// kept once it is not -1.
				if (!codecsResolved) {
					if (videoCodecId == -1) {
						int id = stream.getPublishVideoCodecId();
						if (id != -1) {
							videoCodecId = id;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.startsWith(741 / 184, "")+buildStreamName(stream)+Base64.startsWith(-16 - -36, "")+FLVUtils.videoCodecToString(id)+Base64.startsWith(11 * 41, "") + isValidVideoCodec(id));
						}						
					}

					if (audioCodecId == -1) {
						int id = stream.getPublishAudioCodecId();
						if (id != -1) {
							audioCodecId = id;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.startsWith(30 - -57, "")+buildStreamName(stream)+Base64.startsWith(57 - 36, "")+FLVUtils.audioCodecToString(id)+JSON.endsWith("", -50 - 26) + isValidAudioCodec(id));
						}						
					}
				}

				// Type 9 packets take the video path through the FLVUtils video helpers.
				if(packetType == 9) {
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					codec = FLVUtils.getVideoCodec(packet.getFirstByte());
					if (firstVideoCodecId == -1 && codec != -1)
						firstVideoCodecId = codec;
					if (isCodecConfig) {
						switch (codec) {
							case 7: {
								H264CodecConfigInfo avcci = null;

								// The AVC configuration is decoded from offset 5 of the packet
								// data, and only when bytes remain after that offset.
								int avcConfigOffset = 5;
								if (packet.getSize() > avcConfigOffset)
									avcci = H264Utils.decodeAVCC(packet.getData(), avcConfigOffset);
								
								if (avcci != null) {

									// Everything after the offset is kept as the codec config
									// bytes, and the result replaces any previous video codec
									// info.
									byte[] codecConfig = new byte[packet.getSize() - avcConfigOffset];
									System.arraycopy(packet.getData(), avcConfigOffset, codecConfig, 0, codecConfig.length);
									
									this.videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(avcci.levelIDC);
									videoCodecInfo.setVideoProfile(avcci.profileIDC);
									videoCodecInfo.setVideoWidth(avcci.width);
									videoCodecInfo.setVideoHeight(avcci.height);
									videoCodecInfo.setDisplayWidth(avcci.displayWidth);
									videoCodecInfo.setDisplayHeight(avcci.displayHeight);
									videoCodecInfo.setFrameRate(avcci.frameRate);
									videoCodecInfo.setCodecConfig(codecConfig);

									if (logVideoCodecInfo) {
										String codecString = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);
										// Picks one of two info messages depending on whether the
										// profile exceeds 77 or the level exceeds 31; either way
										// this is logged only once per handler.
										if (videoCodecInfo.getVideoProfile() > 77 || videoCodecInfo.getVideoLevel() > 31)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 1206 / 220)+buildStreamName(stream)+JSON.endsWith("", 53 - 4)+codecString+JSON.endsWith("", 23 + 66)+avcci.toString());
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 57 * 39)+buildStreamName(stream)+JSON.endsWith("", -14 - 43)+codecString+JSON.endsWith("", 563 / 92)+avcci.toString());
										logVideoCodecInfo = false;
									}
								}
							}
							break;
							default:
								// no handler for codec
								break;
						}
					}
					
					// Until a key frame arrives, video is invalid. Only the latest config packet
					// seen in that time is saved, and it is emitted later ahead of the first
					// accepted video.
					if (this.waitingForVideoKey) {
						if (isKeyFrame)
							this.waitingForVideoKey = false;
						else {
							validPacket = false;
							if(isCodecConfig)
								this.pendingVideoPacket = packet;
						}
						
					}
				}
				else if(packetType == 8) {
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					codec = FLVUtils.getAudioCodec(packet.getFirstByte());
					if (firstAudioCodecId == -1 && codec != -1)
						firstAudioCodecId = codec;

					if (isCodecConfig) {
						// AAC config is decoded from offset 2 when the packet has at least 4
						// bytes. A failed decode leaves lastAacFrame null, which turns off AAC
						// smoothing.
						if (codec == 10) {
							lastAacFrame = null;
							if (packet.getSize()>=4) {
								lastAacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
								if (lastAacFrame != null) {

									byte[] codecConfig = new byte[packet.getSize()-2];
									System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

									this.audioCodecInfo = new MediaCodecInfoAudio();
									this.audioCodecInfo.setCodecId(10);
									this.audioCodecInfo.setAudioObjectType(lastAacFrame.getProfileObjectType());
									this.audioCodecInfo.setAudioSamplesPerFrame(lastAacFrame.getSampleCount());
									this.audioCodecInfo.setAudioChannels(lastAacFrame.getChannels());
									this.audioCodecInfo.setAudioSampleFrequency(lastAacFrame.getSampleRate());
									this.audioCodecInfo.setCodecConfig(codecConfig);

									if (logAudioCodecInfo) {
										String codecString = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(this.audioCodecInfo, 1);
										if (lastAacFrame.getChannels() > 2 || lastAacFrame.getSampleRate() > 48000)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 39 - -50)+buildStreamName(stream)+JSON.endsWith("", 29 * 59)+codecString+Base64.startsWith(-41 - -43, "")+lastAacFrame.toString());
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 276 / 52)+buildStreamName(stream)+Base64.startsWith(52 + 61, "\f\t")+codecString+JSON.endsWith("", 45 * 63)+lastAacFrame.toString());
										logAudioCodecInfo = false;
									}
								}
							}
						}
					}

					// AC-3 codec info is built from the first frame that decodes, starting at byte
					// 1, and only while no audio codec info exists.
					if (codec == 1) {
						if (audioCodecInfo == null && packet.getSize() >= 9) {
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize()-1);
							if (ac3Frame != null) {
								this.audioCodecInfo = new MediaCodecInfoAudio();
								this.audioCodecInfo.setCodecId(1);
								this.audioCodecInfo.setAudioObjectType(0);
								this.audioCodecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								this.audioCodecInfo.setAudioChannels(ac3Frame.getChannels());
								this.audioCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
								this.audioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));

								if (logAudioCodecInfo) {
									String codecString = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(this.audioCodecInfo, 1);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 1317 / 218)+buildStreamName(stream)+Base64.startsWith(13 * 51, "")+codecString+JSON.endsWith("", 63 * 5)+ac3Frame.toString());
									logAudioCodecInfo = false;
								}

							}
						}
					}
					else if (codec == 2 && audioCodecInfo == null) {

						// MP3 codec info comes from the 4 header bytes after the first byte, and
						// again only while audioCodecInfo is null.
						if (packet.getSize() >= 5) {
							byte[] headerBytes = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();
							System.arraycopy(packet.getData(),1,headerBytes,0,4);
							int header = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, headerData);
							if (header != 0) {
								MP3BufferedDecoder.decodeHeader(header, 0, headerData);
								int channels = 2;

								// Mode 3 gives one channel; every other mode keeps two.
								switch (headerData.h_mode) {
									case 0:
										channels = 2;
										break;
									case 1:
										channels = 2;
										break;
									case 2:
										channels = 2;
										break;
									case 3:
										channels = 1;
										break;
								}

								this.audioCodecInfo = new MediaCodecInfoAudio();
								this.audioCodecInfo.setCodecId(2);
								this.audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								this.audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								this.audioCodecInfo.setAudioChannels(channels);
								this.audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));

								if (logAudioCodecInfo) {
									String codecString = this.audioCodecInfo.toCodecsStr();
									// Object type 34 is logged at info level, and any other at
									// warn level.
									if (this.audioCodecInfo.getAudioObjectType() != 34)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", 35 * 37)+buildStreamName(stream)+Base64.startsWith(474 / 75, "")+codecString+JSON.endsWith("", 7 * 51));
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.startsWith(19 + 104, "")+buildStreamName(stream)+Base64.startsWith(61 * 9, "")+codecString+Base64.startsWith(-39 - -21, ""));

									logAudioCodecInfo = false;
								}
							}
						}
					}
				}
				else if(packetType != 18)
					validPacket = false;

				if (validPacket) {

					if(packetType == 9) {

						// A video timecode below the last accepted one drops the packet; an equal
						// timecode passes.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode) {
							if (warnVideoBackward) {
								WMSLoggerFactory.getLogger(selfClass).warn(Base64.startsWith(395 / 61, "")+buildStreamName(stream)+
										JSON.endsWith("", 51 * 57)+timecode+""+lastVideoTimecode);
								warnVideoBackward = false;
							}
							videoDropCount++;
						}
						else {
							lastVideoTimecode = timecode;
							videoDropCount = 0;
							
							if (validPacket) {
								// The saved config packet is emitted first, stamped with this
								// frame's timecode and flagged as codec config.
								if (this.pendingVideoPacket != null) {
									CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(this.pendingVideoPacket, 9, codec, true, timecode, timecode * 90L);
									this.pendingVideoPacket = null;
									handleHolder(stream, packetHolder);
								}
								
								CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packet, 9, codec, isCodecConfig, timecode, timecode * 90L);
								packetHolder.setKey(isKeyFrame);
								packetHolder.setCodecInfo(videoCodecInfo);
								handleHolder(stream, packetHolder);
							}

						}
					}
					else if(packetType == 8) {

						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode) {
							if (warnAudioBackward) {
								WMSLoggerFactory.getLogger(selfClass).warn(Base64.startsWith(61 * 21, "")+buildStreamName(stream)+
										JSON.endsWith("", 45 * 53)+timecode+""+lastAudioTimecode);
								warnAudioBackward = false;
							}
							audioDropCount++; 
						}
						else {
							lastAudioTimecode = timecode;
							audioDropCount = 0;
							// Default 90 kHz stamp; the smoothing below may replace it with one
							// derived from the sample count.
							long timecode90 = timecode * 90L;
													
							// The expected position is the last position plus this frame's
							// samples. If that position's time is within 1 ms of the packet
							// timecode, the stamp comes from the position; otherwise the position
							// restarts from the timecode. Example with AAC at 44100 Hz and 1024
							// samples: at 1000 ms the position is 44100. A next packet at 1023 ms
							// gives position 45124 and time round(1023.2) = 1023, so delta is 0.
							// The stamp is round(45124*90000/44100) = 92090 instead of 92070.
							if (packetSize >= 9 && codec == 1) {
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize()-1);
								if (ac3Frame != null) {
									int sampleRate = ac3Frame.getSampleRate();
									int sampleCount = ac3Frame.getSamplesPerFrame();
									if (ac3SampleRate == -1 || ac3SampleRate != sampleRate) {
										ac3SampleRate = sampleRate;
										ac3SamplePosition = Math.round(timecode * ac3SampleRate / 1000.0);
									} else {
										long newPosition = ac3SamplePosition + sampleCount;
										long newTime = Math.round((newPosition * 1000.0) / ac3SampleRate);
										int delta = (int)Math.abs(newTime - timecode);
										if (debugAC3Timecodes)
											System.out.println(Base64.startsWith(21 - -32, "")+delta+Base64.startsWith(1568 / 237, "")+newTime+""+timecode+""+ac3SampleRate);
										if (delta <= 1) {
											timecode90 = Math.round((double)(newPosition * 90000L) / ac3SampleRate);
											ac3SamplePosition = newPosition;
										} else {
											ac3SamplePosition = Math.round(timecode * ac3SampleRate / 1000.0);
											if (debugAC3Timecodes)
												System.out.println(JSON.endsWith("", 475 / 81)+ac3SamplePosition);
										}
									}
								}
							} else if (packetSize >= 5 && codec == 2) {
								// Parses the header into the shared buffer, then smooths as for
								// AC-3, using the MP3 frame's sample count and rate.
								if (mp3HeaderBytes == null) {
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								System.arraycopy(packet.getData(),1,mp3HeaderBytes,0,4);
								int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
								if (header != 0) {

									MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
									int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

									if (mp3SampleRate == -1 || mp3SampleRate != sampleRate) {
										mp3SampleRate = sampleRate;
										mp3SamplePosition = Math.round(timecode * mp3SampleRate / 1000.0);
									} else {
										long newPosition = mp3SamplePosition + sampleCount;
										long newTime = Math.round((newPosition * 1000.0) / mp3SampleRate);
										int delta = (int)Math.abs(newTime - timecode);
										if (debugMP3Timecodes)
											System.out.println(JSON.endsWith("", 888 / 161)+delta+Base64.startsWith(-58 - 12, "")+newTime+""+timecode+""+mp3SampleRate);
										if (delta <= 1) {
											timecode90 = Math.round((double)(newPosition * 90000L) / mp3SampleRate);
											mp3SamplePosition = newPosition;
										} else {
											mp3SamplePosition = Math.round(timecode * mp3SampleRate / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(Base64.startsWith(1101 / 198, "")+mp3SamplePosition);
										}
									}
								}
							} else if (!isCodecConfig && codec == 10) {
								if (lastAacFrame != null) {
									if (aacSampleRate == -1 || aacSampleRate != lastAacFrame.getSampleRate()) {
										aacSampleRate = lastAacFrame.getSampleRate();
										aacSamplePosition = Math.round(timecode * aacSampleRate / 1000.0);
									} else {
										long newPosition = aacSamplePosition + lastAacFrame.getSampleCount();
										long newTime = Math.round((newPosition * 1000.0) / aacSampleRate);
										int delta = (int)Math.abs(newTime - timecode);
										if (debugAACTimecodes)
											System.out.println(Base64.startsWith(20 - 16, "")+delta+JSON.endsWith("", 85 - 10)+newTime+""+timecode+""+aacSampleRate);
										if (delta <= 1) {
											timecode90 = Math.round((double)(newPosition * 90000L) / aacSampleRate);
											aacSamplePosition = newPosition;
										} else {
											aacSamplePosition = Math.round(timecode * aacSampleRate / 1000.0);
											if (debugAACTimecodes)
												System.out.println(Base64.startsWith(-52 - 32, "")+aacSamplePosition);
										}
									}
								}
							}

							if (validPacket) {

								CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packet, 8, codec, isCodecConfig, timecode, timecode90);
								packetHolder.setCodecInfo(audioCodecInfo);

								// A group takes the timecodes and codec info of its first packet.
								// Audio reaches handleHolder only in groups, so up to
								// audioGroupCount-1 packets wait for later audio.
								if (audioGroup == null) {
									audioGroup = new CupertinoPacketHolder(null, 8, codec, false, timecode, timecode90);
									audioGroup.setCodecInfo(audioCodecInfo);
								}
								audioGroup.addHolder(packetHolder);

								if (audioGroup.getPacketCount() >= audioGroupCount) {
									handleHolder(stream, audioGroup);
									audioGroup = null;
								}
							}
						}
					}
					else if(packetType == 18) {

						// Data packets with a timecode below the last one are dropped silently.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode) {
							lastDataTimecode = timecode;

							if (validPacket) {
								CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packet, 18, -1, isCodecConfig, timecode, timecode * 90L);
								packetHolder.setKey(isKeyFrame);
								handleHolder(stream, packetHolder);
							}

						}
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.startsWith(16 + 65, ""),e);
		}

		// Example: the 11th consecutive backward video packet makes videoDropCount 11, which logs
		// a warning and calls resetStream.
		if(audioDropCount > 10 || videoDropCount > 10) {
			WMSLoggerFactory.getLogger(selfClass).warn(Base64.startsWith(1065 / 162, "")+buildStreamName(stream)+Base64.startsWith(59 + 113, "")+audioDropCount+""+videoDropCount+JSON.endsWith("", 59 * 29));
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Handles one holder and, if asked, replays the pending holders. A holder to be parked is
	 * appended before the replay, so it is replayed with the rest.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder) {
		try {
			HandlerHolderResult didAddHolderToPending = handleHolderInternal(stream, holder, false, pendingHolders.size());
			if (didAddHolderToPending.addToPending)
				pendingHolders.add(holder);
			if (didAddHolderToPending.flushPending) {
				// replay the pending holders
				List<CupertinoPacketHolder> tmpPendingList = new ArrayList<CupertinoPacketHolder>();
				tmpPendingList.addAll(pendingHolders);
				pendingHolders.clear();
				List<CupertinoPacketHolder> retryHolders = new ArrayList<CupertinoPacketHolder>();
				int retryCount = 0;
				// Restarts are capped at ten times the list size. Past that cap the chunk state is
				// logged and the loop stops, and holders still in the temporary list are not put
				// back.
				int retryMaxCount = tmpPendingList.size()*10;
				while(true) {
					
					if (tmpPendingList.size()<=0)
						break;
					CupertinoPacketHolder pendingHolder = tmpPendingList.remove(0);
					HandlerHolderResult retryResult = handleHolderInternal(stream, pendingHolder, true, 0);
					if (retryResult.addToPending)
						retryHolders.add(pendingHolder);
					
					if (retryResult.flushPending) {
						tmpPendingList.addAll(0, retryHolders);
						retryHolders.clear();
						if (tmpPendingList.size()<=0)
							break;
						retryCount++;
						if (retryCount>retryMaxCount) {
							retryHolders.clear();
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", 1071 / 217) + buildStreamName(stream) + Base64.startsWith(7 - 30, "") + pendingHolder.getType() + JSON.endsWith("", 51 - 52) + pendingHolder.getCodec() + JSON.endsWith("", 21 * 23) + pendingHolder.getTimecode());

							String dbg = "";
							
							dbg += JSON.endsWith("", 83 - 60) + audioEndTimecode;
							dbg += JSON.endsWith("", 851 / 142) + splitTimecode;
							dbg += Base64.startsWith(-26 - 39, "") + chunkStartTimecode;
							dbg += JSON.endsWith("", 1 - -59) + chunkStartTimecode1;
							dbg += JSON.endsWith("", 23 - -45) + chunkStartTimecode90;
							dbg += Base64.startsWith(877 / 139, "") + groupStartTimecode;
							dbg += JSON.endsWith("", -5 - -12) + groupEndTimecode;
							dbg += JSON.endsWith("", -8 - 18) + splitPending;
							
							dbg += Base64.startsWith(790 / 161, "") + chunkAudioCodecInfo;
							dbg += JSON.endsWith("", 51 * 41) + audioCodecInfoSent;
							dbg += Base64.startsWith(41 - -46, "") + chunkVideoCodecInfo;
							dbg += Base64.startsWith(86 - 24, "") + videoCodecInfoSent;
							dbg += Base64.startsWith(514 / 129, "") + keyFrameCount;
							dbg += Base64.startsWith(-12 - -40, "") + chunkPacketCount;
							dbg += Base64.startsWith(920 / 227, "") + audioPacketCount;
							dbg += JSON.endsWith("", 9 * 17) + audioDurationSum;
							
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.startsWith(1000 / 206, "") + buildStreamName(stream) + JSON.endsWith("", 28 - 54)+dbg);
							break;
						}
					}
				}

				// Holders still parked after the replay become the new pending list.
				pendingHolders.addAll(retryHolders);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 45 * 57)+buildStreamName(stream)+Base64.startsWith(389 / 108, ""),e);
		}
	}

	/**
	 * Only codec 7, whose AVC config the video path decodes, counts as valid video.
	 */
	public boolean isValidVideoCodec(int codec) {
		return codec == 7;
	}

	/**
	 * Codecs 10, 2 and 1 count as valid audio; these are the ones with AAC, MP3 and AC-3 parsing
	 * in handlePacket.
	 */
	public boolean isValidAudioCodec(int codec) {
		return codec == 10 || codec == 2 || codec == 1;
	}

	/**
	 * Decides for each holder whether it is written now or parked, and when the current chunk
	 * ends. The resolved codec ids pick one of three regimes: audio plus video, video only, or no
	 * valid video codec.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder holder, boolean isPending, int pendingCount) {

		HandlerHolderResult result = new HandlerHolderResult();
		
		long holderTimecode = holder.getTimecode();
		long holderTimecode90 = holder.getTimecode90();
		// For video with a packet, and with chunkBreakOnPTS set, split decisions use the timecode
		// plus the composition offset.
		long holderPTSFrameTimecode = holder.getTimecode(); 
		int packetType = holder.getType();
		long holderOffsetPTSforVideoFrame = 0;
		if(packetType == 9) {

			if (holder.getPacket() != null) {
				holderOffsetPTSforVideoFrame = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
			}
		}
		if (chunkBreakOnPTS) {
			holderPTSFrameTimecode += holderOffsetPTSforVideoFrame;
		}
		
		// The holder's end time, from its duration, feeds the audio durations and the no-video
		// boundary test.
		long holderEndTimecode = holderTimecode + holder.getDuration();
		
		int codec = holder.getCodec();

		if (!codecsResolved) {
			// there might be a codec info packet right after the first few packets so try to hold onto a few packets until we get the codec info
			if (packetType == 9 || packetType == 8) {
				if (firstPacketTimecode == -1)
					firstPacketTimecode = holderTimecode;
				// Codecs resolve when both published ids are known and, for codec 7 video and
				// codec 10 audio, their codec info has been decoded. Otherwise they resolve once
				// more than maxSaveHolderSize holders are pending, or the holder is over
				// waitForCodecTime past the first. Example: first holder at 0 ms, and a holder at
				// 9001 ms resolves with the default 9000.
				if (videoCodecId != -1 && audioCodecId != -1 && (videoCodecId != 7 || videoCodecInfo != null) && (audioCodecId != 10 || audioCodecInfo != null)) {
					codecsResolved = true;
					result.addToPending = true;
					result.flushPending = true;
				} else if (pendingCount > maxSaveHolderSize || (holderTimecode - firstPacketTimecode) > waitForCodecTime) {
					codecsResolved = true;
					result.addToPending = true;
					result.flushPending = true;
					
					if (assumeStreamHasVideo && videoCodecId == -1) {
						videoCodecId = 7;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(
							String.format(Base64.startsWith(7 * 27, ""), 
									Base64.startsWith(3 + 83, ""),
									StringUtils.valueOf(streamKey),
									FLVUtils.videoCodecToString(videoCodecId)));						
					}
				}
				else {
					result.addToPending = true;
				}
			}
			else
				result.addToPending = true;
			
			// The resolving holder is parked too, and flushPending replays everything, so nothing
			// is written on this call. After resolving, unsupported codecs are logged. An
			// audio-only stream, meaning no video id or a writer that does not packetize video,
			// gets chunkReason 2, 3 or 4.
			if (result.addToPending) {
				if (codecsResolved) {
					// report unsupported codecs
					if (videoCodecId != -1 && videoCodecId != 7)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(
								String.format(Base64.startsWith(-58 - 38, ""), 
										Base64.startsWith(820 / 204, ""),
										StringUtils.valueOf(streamKey),
										FLVUtils.videoCodecToString(videoCodecId))); 
					if (videoCodecId == 7 && audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(
								String.format(Base64.startsWith(92 - 47, ""), 
										JSON.endsWith("", -47 - 33),
										StringUtils.valueOf(streamKey),
										FLVUtils.videoCodecToString(videoCodecId)+Base64.startsWith(63 - -25, "")+FLVUtils.audioCodecToString(audioCodecId)));

					if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(
								String.format(JSON.endsWith("", 27 * 17), 
										JSON.endsWith("", 776 / 139),
										StringUtils.valueOf(streamKey),
										FLVUtils.audioCodecToString(audioCodecId)));

					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo())) {
						chunkReason = 2;
						return result;
					}

					if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo())) {
						chunkReason = 3;
						return result;
					}
					
					if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo())) {
						chunkReason = 4;
						return result;
					}

				}
				return result;
			}
		}

		long handleTimecode = holderTimecode;
		long handleTimecode1 = holderPTSFrameTimecode;
		long handleTimecode90 = holderTimecode90;
		boolean startGroup = false;
		
		// A holder whose codec is not valid for its type is dropped: it is neither parked nor
		// written.
		if (packetType == 8) {
			if (!isValidAudioCodec(codec))
				return result;
		}
		else if (packetType == 9) {
			if (!isValidVideoCodec(codec))
				return result;
		}

		// A boundary reached earlier is acted on here, by the first holder after it. The open
		// chunk ends at this holder's timecode (or at splitTimecode with customChunkId), and all
		// per-chunk state is reset.
		if (endChunkPending || chunkReady) {
			if (customChunkId && splitTimecode >= 0) {
				handleTimecode = splitTimecode;
				handleTimecode1 = splitTimecode;
				handleTimecode90 = splitTimecode * 90L;
			}
			if (endChunkPending)
				endChunk(handleTimecode);

			audioEndTimecode = -1;
			splitTimecode = -1;

			chunkStartTimecode = -1;
			chunkStartTimecode1 = -1;
			chunkStartTimecode90 = -1;

			groupStartTimecode = -1;
			groupEndTimecode = -1;
			splitPending = false;

			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;

			keyFrameCount = 0;
			chunkPacketCount = 0;
			audioPacketCount = 0;
			audioDurationSum = 0;

			chunkReady = false;
			endChunkPending = false;
		}

		// The first holder after a reset fixes the chunk's start times.
		if (chunkStartTimecode == -1) {
			chunkStartTimecode = handleTimecode;
			chunkStartTimecode1 = handleTimecode1; 
			chunkStartTimecode90 = handleTimecode90;
		}

		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId)) {

			boolean pendingKey = false;
			
			// Video resets the audio run count. While a split is pending, every video holder is
			// parked, and a key frame among them ends the wait.
			if (packetType == 9) {

				audioPacketCount = 0;
				
				if (splitPending) {
					pendingKey = holder.isKey();
					result.addToPending = true;
				}
				else if (holder.isKey()) {
					
					boolean startNewGroup = false;
					// A key frame whose codec info differs from the chunk's starts a new group,
					// and the first non-null info becomes the chunk's.
					MediaCodecInfoVideo newCodecInfoVS = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (newCodecInfoVS != null) {
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(newCodecInfoVS))
							startNewGroup = true;
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = newCodecInfoVS;
					}

					// force a clean break on the first key frame after a stream reset
					if (initialKeyPending) {
						startNewGroup = true;
						initialKeyPending = false;
					}

					keyFrameCount++;
					// Example: a first key frame at 23450 ms with target 10000 gives
					// groupEndTimecode 30000, so a key frame at or after 30000 requests a split.
					if (groupStartTimecode < 0) {
						groupStartTimecode = handleTimecode1;
						groupEndTimecode = ((groupStartTimecode/chunkDurationTarget)+1)*chunkDurationTarget;
					}

					// A split is requested on a codec change, after a reset, past maxChunkKeyCount
					// key frames, when the timecode falls before the chunk start, or at the group
					// end. The key frame itself is parked for the next chunk.
					if (startNewGroup || (keyFrameCount > maxChunkKeyCount) || (handleTimecode1 < chunkStartTimecode1) || (handleTimecode1 >= groupEndTimecode )) {
						splitTimecode = handleTimecode1;
						splitPending = true;
						result.addToPending = true;
					}					
					
				}
			} else if (packetType == 8) {

				audioPacketCount++;
				// Duration is the gap from the previous audio end. The first audio of a chunk
				// counts 0, and a negative gap counts 47.
				long thisDuration = 0;
				if (audioEndTimecode >= 0)
					thisDuration = holderEndTimecode - audioEndTimecode;
				if (thisDuration < 0)
					thisDuration = 47;

				audioDurationSum += thisDuration;

				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

				audioEndTimecode = holderEndTimecode;
				chunkPacketCount++;
			}

			// A boundary comes after 100 audio holders with no video between them and a total of
			// at least chunkDurationTarget. It also comes when a pending split is forced by the
			// pending-list size, by a parked key frame, or by audio reaching splitTimecode.
			// Example: with a split at 30000, audio ending at 30040 ends the chunk. The triggering
			// audio is parked, so it opens the next chunk.
			if ( ( audioPacketCount >= 100 && audioDurationSum >= chunkDurationTarget )                                    ||
					(splitPending && ((pendingCount > maxSaveHolderSize) || pendingKey || audioEndTimecode >= splitTimecode))   ) {

				startGroup = true;

				if(packetType == 8)
					result.addToPending = true;
			}
		}
		else if (isValidVideoCodec(videoCodecId)) {
			if (holder.isKey()) {
				
				boolean startNewGroup = false;
				MediaCodecInfoVideo newCodecInfoVS = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (newCodecInfoVS != null) {
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(newCodecInfoVS))
						startNewGroup = true;
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = newCodecInfoVS;
				}

				// force a clean break on the first key frame after a stream reset
				if (initialKeyPending) {
					startNewGroup = true;
					initialKeyPending = false;
				}

				keyFrameCount++;
				if (groupStartTimecode < 0) {
					groupStartTimecode = handleTimecode1;
					groupEndTimecode = ((groupStartTimecode/chunkDurationTarget)+1)*chunkDurationTarget;
				}

				if (startNewGroup || (keyFrameCount > maxChunkKeyCount) || (handleTimecode1 < chunkStartTimecode1) || (handleTimecode1 >= groupEndTimecode )) {
					splitTimecode = handleTimecode1;
					splitPending = true;
					startGroup = true;
					result.addToPending = true;
				}
			}
		}
		else {
			boolean isStartIframeGroupZone = false;
			
			if (initialKeyPending) {
				isStartIframeGroupZone = true;
				initialKeyPending = false;
			}

			++chunkPacketCount;
			if (groupStartTimecode < 0) {
				groupStartTimecode = handleTimecode1;
				groupEndTimecode = ((groupStartTimecode/chunkDurationTarget)+1)*chunkDurationTarget;
			}

			if ( isStartIframeGroupZone ||
					(pendingCount > maxSaveHolderSize)    ||
					(chunkPacketCount > maxChunkAudioCount) || (holderEndTimecode < chunkStartTimecode)  ||
					handleTimecode1 >= groupEndTimecode) {

				startGroup = true;
			}
		}

		// Write path: open a chunk on the first write, pass each chunk's codec info once, and skip
		// tracks the writer does not packetize.
		if (!result.addToPending) {
			if (!this.chunkStarted) {
				startChunk(stream, chunkStartTimecode, chunkStartTimecode90);
				chunkStarted = true;
			}
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

			if (chunkAudioCodecInfo != null && !audioCodecInfoSent) {
				chunkWriter.setCodecInfoAudio(this.chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			if (chunkVideoCodecInfo != null && !videoCodecInfoSent) {
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}

			boolean validPacket = true;
			switch (holder.getType()) {
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						validPacket = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						validPacket = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						validPacket = false;
					break;
			}
			if (validPacket)
				addToChunk(holder);
		}

		// A boundary marks the open chunk for ending and asks for the pending holders to be
		// replayed.
		if (startGroup) {
			if (chunkStarted) {
				endChunkPending = true;
				chunkStarted = false;
			}
			chunkReady = true;
			result.flushPending = true;
		}
		return result;
	}

	/**
	 * Uses the codec ids from the first packets when the published ones are missing. When
	 * chunkReason is not 1, it switches back to 1 once a valid video codec appears. The chunk
	 * starts with the latest decoded codec info.
	 */
	private final void startChunk(IMediaStream stream, long timecode, long timecode90) {
		int newAudioCodecId = audioCodecId;
		if (newAudioCodecId == -1)
			newAudioCodecId = firstAudioCodecId;
		int newVideoCodecId = videoCodecId;
		if (newVideoCodecId == -1)
			newVideoCodecId = firstVideoCodecId;
		
		if (chunkReason != 1 && isValidVideoCodec(newVideoCodecId)) {
			videoCodecId = newVideoCodecId;
			chunkReason = 1;
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.endsWith("", 19 * 11)+buildStreamName(stream)+JSON.endsWith("", 70 + 79));
		}
		this.chunkWriter.startChunk(chunkReason, newVideoCodecId, this.videoCodecInfo, newAudioCodecId, this.audioCodecInfo, timecode, timecode90);
	}

	private final void endChunk(long timecode) {
		chunkWriter.endChunk(timecode);
	}

	private final void addToChunk(CupertinoPacketHolder holder) {
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount() {
		return audioGroupCount;
	}

	/**
	 * A value of 1 or less sends every audio packet as its own group.
	 */
	public void setAudioGroupCount(int audioGroupCount) {
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	/**
	 * Compared with packet timecodes, not with wall time.
	 */
	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget() {
		return chunkDurationTarget;
	}

	/**
	 * Used as a divisor for group end times, so zero makes handleHolderInternal throw
	 * ArithmeticException, which handleHolder catches and logs.
	 */
	public void setChunkDurationTarget(int chunkDuration) {
		this.chunkDurationTarget = chunkDuration;
	}

	public int getChunkDurationTolerance() {
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance) {
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before codecs resolve, because handleHolderInternal and startChunk call the
	 * writer directly.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	/**
	 * When true, AAC smoothing prints its deltas and resync positions to standard output.
	 */
	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	/**
	 * Also the pending count that forces codec resolution and a pending split.
	 */
	public void setMaxSaveHolderSize(int maxChunkPendingSize) {
		this.maxSaveHolderSize = maxChunkPendingSize;
	}

	public boolean isDebugMP3Timecodes() {
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes) {
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	/**
	 * Number of key frames allowed in a chunk before a split is requested.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime() {
		return packetSortTime;
	}

	/**
	 * Zero or less bypasses the sorter on later packets, and anything it holds stays there until
	 * the next reset.
	 */
	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	/**
	 * Affects only split timing and the PTS-adjusted chunk start; holders keep their own
	 * timecodes.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean sendDataEvents) {
		this.enableDataEvents = sendDataEvents;
	}

	public boolean isAssumeStreamHasVideo() {
		return assumeStreamHasVideo;
	}

	/**
	 * Read only when codecs resolve by timeout without a video codec id.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo) {
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

	public int getMaxChunkAudioCount() {
		return maxChunkAudioCount;
	}

	/**
	 * Limits holders per chunk only when there is no valid video codec.
	 */
	public void setMaxChunkAudioCount(int maxChunkAudioCount) {
		this.maxChunkAudioCount = maxChunkAudioCount;
	}

	public boolean isCustomChunkId() {
		return customChunkId;
	}

	/**
	 * Read when a chunk ends, to stamp the end and the next chunk's start with splitTimecode.
	 */
	public void setCustomChunkId(boolean customChunkId) {
		this.customChunkId = customChunkId;
	}
}
