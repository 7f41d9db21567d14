/*
 * Records a live stream into DVR chunks. Packets enter through internalHandlePacket and go to a
 * DvrPacketHandler, which calls back into this object as its chunk writer. startChunk creates
 * pending audio, video and data holders, addToChunk fills them, and endChunk works out a duration
 * for each track, passes them to the DVR manager's storeChunks and then clears the holders. init
 * reads tuning values from the application properties and copies them into the handler, so the
 * handler uses its own defaults until init has run. endChunk, resetStream and sendOnMetadata
 * change shared state under the inherited lock, and packets and metadata are ignored while the
 * license holder is missing or invalid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as its own IDvrPacketWriter: chunkWriter defaults to this instance, so the handler's chunk
 * callbacks land on startChunk, addToChunk and endChunk below.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter {
	private static final Class<LiveStreamDvrRecorder> logClass = LiveStreamDvrRecorder.class;

	/**
	 * Static, so it is shared by every instance; it gates the extra info logs in sendOnMetadata
	 * and startChunk.
	 */
	private static boolean debugLogging = false;
	/**
	 * Caps the per-chunk info log in endChunk, and 0 means no cap. The check is loggedChunkCount
	 * <= maxLoggedChunks, so with 10 the counts 0 through 10 pass and eleven chunks are logged.
	 */
	private int maxLoggedChunks = 10;
	/**
	 * Defaults for the handler's chunking; init may override each one from properties, and
	 * applyHandlerSettings copies them into the handler.
	 */
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;

	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	private int maxChunkAudioCount = 1000;
	/**
	 * A track duration above this value makes endChunk recompute that duration from the summed
	 * packet durations.
	 */
	private int maxChunkDuration = 60000;
	private int maxAudioVideoSkew = 500;	// The maximum amount of time the audio and video ends can be apart before chunk durations are recomputed from the packets
	/**
	 * A negative value allows unlimited correction warnings. Only corrections that are actually
	 * logged raise timecodeCorrectionCount, so with 30 the warnings stop after the thirtieth.
	 */
	private int maxTimecodeWarnings = 30;
	private int timecodeCorrectionCount = 0;

	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;

	/**
	 * Left at 0 unless a property sets it, and init logs it only when it is positive.
	 */
	private int packetSortTime = 0;

	/**
	 * Replaced by a new instance in internalResetStream, so any state it holds does not survive a
	 * reset.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	private int loggedChunkCount = 0;

	private IDvrPacketWriter chunkWriter = this;

	/**
	 * Null between chunks. startChunk creates these holders, addToChunk fills them, and endChunk
	 * or resetStream sets them back to null.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Cleared after the first endChunk and never set again here, so codec details are logged once
	 * per recorder, even across resets.
	 */
	private boolean codecLogPending = true;

	private LicenseHolder licenseHolder = null;

	private boolean chunkBreakOnPts = true;

	/**
	 * Any LicensingException from creating the LicenseHolder is passed on to the caller, so no
	 * recorder is built.
	 */
	public LiveStreamDvrRecorder() throws LicensingException {
		licenseHolder = new LicenseHolder();
	}

	@Override
	public void init(String recordingApplicationName, String streamName, IApplicationInstance applicationInstance, DvrRecorderItem recordItem) {
		// Base initialisation runs before the property reads below.
		super.init(recordingApplicationName, streamName, applicationInstance, recordItem);
		WMSProperties props = getProperties();
		// Each setting reads a property whose key comes from a helper given an integer, and keeps
		// the field's current value as the default when the property is absent.
		int xi = 244 / 41;
		String xs = Base64.startsWith(xi, "");
		maxLoggedChunks = props.getPropertyInt(xs, maxLoggedChunks);
		xi = 55 * 23;
		xs = Base64.startsWith(xi, "");
		packetSortTime = props.getPropertyInt(xs, packetSortTime);
		xi = 55 * 29;
		xs = Base64.startsWith(xi, "");
		chunkDurationMinimum = props.getPropertyInt(xs, chunkDurationMinimum);
		xi = 214 / 47;
		xs = Base64.startsWith(xi, "");
		packetDurationMaximum = props.getPropertyInt(xs, packetDurationMaximum);
		xi = -50 - 27;
		xs = Base64.startsWith(xi, "");
		chunkTargetDuration = props.getPropertyInt(xs, chunkTargetDuration);
		xi = 57 * 59;
		xs = Base64.startsWith(xi, "");
		waitForCodecTime = props.getPropertyInt(xs, waitForCodecTime);
		xi = 117 - 3;
		xs = Base64.startsWith(xi, "");
		maxSaveHolderSize = props.getPropertyInt(xs, maxSaveHolderSize);
		xi = 1233 / 238;
		xs = JSON.endsWith("", xi);
		maxChunkAudioCount = props.getPropertyInt(xs, maxChunkAudioCount);
		xi = 35 * 3;
		xs = JSON.endsWith("", xi);
		maxChunkDuration = props.getPropertyInt(xs, maxChunkDuration);
		xi = 56 + 75;
		xs = JSON.endsWith("", xi);
		maxAudioVideoSkew = props.getPropertyInt(xs, maxAudioVideoSkew);
		xi = -65 - -23;
		xs = Base64.startsWith(xi, "");
		maxTimecodeWarnings = props.getPropertyInt(xs, maxTimecodeWarnings);

		xi = 682 / 180;
		xs = JSON.endsWith("", xi);
		canRecordAudio = props.getPropertyBoolean(xs, canRecordAudio);
		xi = 726 / 179;
		xs = JSON.endsWith("", xi);
		canRecordVideo = props.getPropertyBoolean(xs, canRecordVideo);
		xi = 57 * 7;
		xs = JSON.endsWith("", xi);
		canRecordData = props.getPropertyBoolean(xs, canRecordData);
		// A recorder with both audio and video disabled logs an error but still finishes init.
		if (!canRecordAudio && !canRecordVideo) {
			xi = 42 + 58;
			xs = Base64.startsWith(xi, "");
			String xuf = String.format(xs, getContextStr());
			WMSLoggerFactory.getLogger(logClass).error(xuf);
		}

		xi = 33 * 33;
		xs = JSON.endsWith("", xi);
		String debugStreamFilter = props.getPropertyStr(xs, null);

		xi = 747 / 176;
		xs = JSON.endsWith("", xi);
		debugRawPackets = props.getPropertyBoolean(xs, debugRawPackets);

		// With a non-empty filter, raw packet debugging stays on only if recordingApplicationName
		// matches the filter exactly or as a regular expression.
		if (debugRawPackets && !StringUtils.isEmpty(debugStreamFilter))
			debugRawPackets = matchesStreamFilter(recordingApplicationName, debugStreamFilter);

		xi = 46 - 21;
		xs = JSON.endsWith("", xi);
		debugRawPacketLimit = props.getPropertyInt(xs, debugRawPacketLimit);
		xi = 42 + 5;
		xs = Base64.startsWith(xi, "");
		debugTossedHolders = props.getPropertyBoolean(xs, debugTossedHolders);
		xi = -48 - -62;
		xs = JSON.endsWith("", xi);
		// Both reads target chunkBreakOnPts. The second read takes the first result as its
		// default, so the second key wins when it is set and the first applies otherwise.
		chunkBreakOnPts = props.getPropertyBoolean(xs, chunkBreakOnPts);
		xi = 68 + 19;
		xs = JSON.endsWith("", xi);
		chunkBreakOnPts = props.getPropertyBoolean(xs, chunkBreakOnPts);

		xi = 27 * 13;
		xs = JSON.endsWith("", xi);
		audioGroupCount = props.getPropertyInt(xs, audioGroupCount);

		// Must come after every property read, because it copies the field values as they stand
		// into the handler.
		applyHandlerSettings();

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		if (packetSortTime > 0){
			logger.info(JSON.endsWith("", 169 / 47) + getContextStr() + JSON.endsWith("", -46 - -41) + packetSortTime + Base64.startsWith(662 / 200, ""));
		}
		logger.info(Base64.startsWith(57 - 32, "") + getContextStr() + Base64.startsWith(-8 - -49, "") + chunkTargetDuration + JSON.endsWith("", 326 / 79));
		logger.info(JSON.endsWith("", 11 * 49) + getContextStr() + JSON.endsWith("", 84 + 93) + waitForCodecTime + JSON.endsWith("", 256 / 37));
		logger.info(Base64.startsWith(60 + 65, "") + getContextStr() + JSON.endsWith("", 549 / 102) + canRecordAudio());
		logger.info(Base64.startsWith(9 - -49, "") + getContextStr() + JSON.endsWith("", 92 + 31) + canRecordVideo());
		logger.info(JSON.endsWith("", 59 * 63) + getContextStr() + JSON.endsWith("", 47 + 17) + canRecordData());
	}

	
	/**
	 * An empty filter matches everything, and exact equality matches next. Otherwise the filter is
	 * used as a regex that must match the whole name: "live.*" matches "live1" but not "mylive". A
	 * malformed pattern throws, which is caught and counts as no match.
	 */
	private final boolean matchesStreamFilter(String streamName, String streamFilter) {
		if (StringUtils.isEmpty(streamFilter))
			return true;

		if (streamFilter.equals(streamName))
			return true;

		try {
			return streamName.matches(streamFilter);
		} catch (Exception e) {
		}
		return false;
	}

	
	/**
	 * Called from init and again after internalResetStream creates a new handler; without it the
	 * new handler would run with its own defaults and no chunk writer.
	 */
	private final void applyHandlerSettings() {
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);

		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setContextString(getContextStr());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	
	public void internalStartStream(IMediaStream stream) {
		WMSLoggerFactory.getLogger(logClass).info(Base64.startsWith(39 * 7, "") + stream.getContextStr() + "");
		packetHandler.startStream(stream);
	}

	
	/**
	 * A reset discards the handler and builds a fresh one with the same settings, then drops any
	 * chunk still pending.
	 */
	public void internalResetStream(IMediaStream stream) {
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 22 - -14) + stream.getContextStr() + "");
		packetHandler = new DvrPacketHandler();
		applyHandlerSettings();
		resetStream();
	}

	
	/**
	 * Pending holders are thrown away without being stored, and the chunk log count starts again,
	 * so the next chunks are logged again up to maxLoggedChunks.
	 */
	public void resetStream() {
		synchronized (lock) {
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;

			loggedChunkCount = 0;
			if (dvrManager != null) {
				dvrManager.resetStream();
			}
		}
	}

	
	/**
	 * touch stamps the current wall-clock time before the packet is handed on; license checks
	 * happen on every packet.
	 */
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet) {
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	@Override
	public void sendOnMetadata(long timecode, AMFPacket onMetadataPacket) {
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		// The wall clock at arrival is stored as the metadata's UTC timecode next to the stream
		// timecode.
		long utcTimecode = System.currentTimeMillis();
		touch(utcTimecode);
		if (debugLogging) {
			int xi = -33 - 49;
			String xs = Base64.startsWith(xi, "");
			WMSLoggerFactory.getLogger(logClass).info(xs + timecode + JSON.endsWith("", 44 + 68) + onMetadataPacket);
		}
		if (onMetadataPacket == null)
			return;

		// Metadata can start recording when the recorder is set to start on startup. It is stored
		// only while recording.
		synchronized (lock) {
			if (dvrManager != null) {
				if (!isRecording() && shouldStartRecordingOnStartup()) {
					startRecording();
				}
				if (isRecording()) {
					dvrManager.storeOnMetadata(timecode, utcTimecode, onMetadataPacket);
				}
			}
		}
	}

	@Override
	public void startChunk(int type, int videoCodec, int audioCodec, long audioTimecode, long videoTimecode) {
		long utcTimecode = System.currentTimeMillis();

		if (debugLogging) {
			WMSLoggerFactory.getLogger(logClass).info(Base64.startsWith(383 / 109, "") + audioTimecode + Base64.startsWith(29 * 45, "") + recordingStreamName + JSON.endsWith("", 17 + 50) + videoCodec + JSON.endsWith("", -62 - 23) + audioCodec);
		}

		if (pendingAudioPackets == null) {
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utcTimecode);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}

		if (pendingVideoPackets == null) {
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utcTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}

		if (pendingDataPackets == null) {
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(utcTimecode);
			pendingDataPackets.setType(18);
		}
	}

	/**
	 * Builds a codec description for each track, with -1 meaning no codec. For video codec 7 or 12
	 * with codec info, and for any audio codec with codec info, the packetizer utility supplies a
	 * codecs string; otherwise the raw codec number is used. Warnings follow for: audio codec 2
	 * whose object type is not 34; audio codec 10 with more than 2 channels or a rate above 48000;
	 * video codec 7 with profile above 77 or level above 31; any other codec; and a missing track.
	 */
	private final void logCodecInfo(DvrPacketHolder audioPackets, DvrPacketHolder videoPackets) {
		int audioCodec = -1;
		MediaCodecInfoAudio audioInfo = null;
		if (audioPackets != null) {
			audioCodec = audioPackets.getCodec();
			audioInfo = (MediaCodecInfoAudio) audioPackets.getCodecInfo();
		}

		int videoCodec = -1;
		MediaCodecInfoVideo videoInfo = null;
		if (pendingVideoPackets != null) {
			videoCodec = pendingVideoPackets.getCodec();
			videoInfo = (MediaCodecInfoVideo) pendingVideoPackets.getCodecInfo();
		}

		WMSLogger LOGGER = WMSLoggerFactory.getLogger(logClass);

		int xi = 25 * 55;
		String xs = JSON.endsWith("", xi);
		String codecInfoStr = xs + getContextStr() + "";

		String videoCodecStr = codecInfoStr;
		String audioCodecStr = codecInfoStr;

		String videoInfoStr = "";
		String audioInfoStr = "";

		String videoCodecsStr = null;
		String audioCodecsStr = null;

		if (videoInfo != null)
			videoInfoStr = JSON.endsWith("", 971 / 193) + videoInfo.toString();

		if (audioInfo != null)
			audioInfoStr = Base64.startsWith(331 / 59, "") + audioInfo.toString();

		if (videoCodec == -1) {
			xi = -15 - -59;
			xs = JSON.endsWith("", xi);
			videoCodecStr += xs;
			videoInfoStr = "";
		} else {
			if ((videoCodec == 7 || videoCodec == 12) && videoInfo != null) {
				videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoInfo, 1);
			}
			videoCodecStr += "" + ((videoCodecsStr == null) ? Base64.startsWith(10 + 2, "") + videoCodec : videoCodecsStr) + "";
		}

		if (audioCodec == -1) {
			xi = -50 - -6;
			xs = Base64.startsWith(xi, "");
			audioCodecStr += xs;
			audioInfoStr = "";
		} else {
			if (audioInfo != null) {
				audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioInfo, 1);
			}
			audioCodecStr += "" + ((audioCodecsStr == null) ? Base64.startsWith(9 + 118, "") + audioCodec : audioCodecsStr) + "";
		}

		if (videoCodec == 7) {
			xi = -64 - 45;
			xs = Base64.startsWith(xi, "");
			LOGGER.info(videoCodecStr + xs + videoInfoStr);
		} else
			LOGGER.info(videoCodecStr);

		if (audioCodec == 10) {
			xi = 56 + 110;
			xs = JSON.endsWith("", xi);
			LOGGER.info(audioCodecStr + xs + audioInfoStr);
		} else if (audioCodec == 2) {
			xi = 33 + 49;
			xs = JSON.endsWith("", xi);
			LOGGER.info(audioCodecStr + xs + audioInfoStr);
		} else
			LOGGER.info(audioCodecStr);

		if (audioCodec == 2) {
			if (audioInfo != null) {
				if (audioInfo.getAudioObjectType() != 34) {
					xi = 115 + 55;
					xs = Base64.startsWith(xi, "");
					LOGGER.warn(audioCodecStr + xs);
				}
			}
		}
		if (audioCodec == 10) {
			if (audioInfo != null) {
				if (audioInfo.getAudioChannels() > 2 || audioInfo.getAudioSampleFrequency() > 48000) {
					xi = 623 / 174;
					xs = JSON.endsWith("", xi);
					LOGGER.warn(audioCodecStr + xs + audioInfoStr);
				}
			}
		}
		if (videoCodec == 7) {
			if (videoInfo != null) {
				if (videoInfo.getVideoProfile() > 77 || videoInfo.getVideoLevel() > 31) {
					xi = 55 + 82;
					xs = JSON.endsWith("", xi);
					LOGGER.warn(videoCodecStr + xs + videoInfoStr);
				}
			}
		}

		if (videoCodec != -1 && videoCodec != 7) {
			xi = 216 / 44;
			xs = JSON.endsWith("", xi);
			LOGGER.warn(videoCodecStr + xs + videoInfoStr);
		}

		if (audioCodec != -1 && (audioCodec != 10 && audioCodec != 2)) {
			xi = 68 - 13;
			xs = JSON.endsWith("", xi);
			LOGGER.warn(audioCodecStr + xs + audioInfoStr);
		}

		// Only one missing-track warning is written: if audio is missing, the video check is
		// skipped.
		if (audioCodec == -1) {
			xi = 587 / 100;
			xs = Base64.startsWith(xi, "");
			LOGGER.warn(audioCodecStr + xs);
		} else if (videoCodec == -1) {
			xi = 632 / 121;
			xs = Base64.startsWith(xi, "");
			LOGGER.warn(videoCodecStr + xs);
		}
	}

	@Override
	public void endChunk(long videoTimecode, long audioTimecode) {
		if (codecLogPending){
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			codecLogPending = false;
		}

		// Audio end is the pending audio holder's start plus its summed duration, worked out
		// before the lock is taken.
		long audioEndTimecode = getEndTimecode(audioTimecode, pendingAudioPackets);

		synchronized (lock) {
			DvrPacketHolder videoPackets = null;
			DvrPacketHolder audioPackets = null;
			DvrPacketHolder dataPackets = null;

			int videoDuration = -1;
			int audioDuration = -1;
			int dataDuration = -1;

			boolean hasVideoPackets = (pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0) ? true : false;
			boolean hasAudioPackets = (pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0) ? true : false;
			boolean hasDataPackets = (pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0) ? true : false;

			// With no DVR manager nothing is stored, but the holders are still cleared below.
			if (dvrManager != null) {
				boolean splitVideoDueToFormat = false;
				if (hasVideoPackets) {
					videoPackets = pendingVideoPackets;
					// Duration is the video end timecode passed in minus the first video packet's
					// timecode, so a start of 10000 and an end of 12000 give 2000.
					videoDuration = (int) (videoTimecode - videoPackets.getPacketTimecode());

					// The duration is recomputed from the packets when: the end is negative or the
					// duration is not positive; it exceeds maxChunkDuration; audio exists but its
					// end is negative; or the audio and video ends differ by more than
					// maxAudioVideoSkew. For example, an audio end of 12600 against a video end of
					// 12000 differs by 600, which is over 500.
					if (videoTimecode >= 0 && videoDuration > 0) {
						// Check for duration suddenly becoming too big
						if (videoDuration > maxChunkDuration) {
							splitVideoDueToFormat = true;
						} else if (hasAudioPackets && audioEndTimecode < 0) {
							splitVideoDueToFormat = true;
						} else if (hasAudioPackets && Math.abs(audioEndTimecode - videoTimecode) > maxAudioVideoSkew) {
							// Audio and video ends drift too far apart
							splitVideoDueToFormat = true;
						}
					} else {
						splitVideoDueToFormat = true;
					}

					if (splitVideoDueToFormat) {
						int prevVideoDuration = videoDuration;
						videoDuration = resolveChunkDuration(pendingVideoPackets, videoDuration);

						// A warning is logged only when the recomputed value differs and the
						// budget allows.
						if (videoDuration != prevVideoDuration && hasCorrectionBudget()) {
							timecodeCorrectionCount++;
							int xi = 125 + 49;
							String xs = JSON.endsWith("", xi);
							WMSLoggerFactory.getLogger(logClass).warn(String.format(xs, JSON.endsWith("", 33 * 31), getContextStr(), prevVideoDuration, videoDuration));
						}
					}
				}

				if (hasAudioPackets) {
					boolean splitAudioDueToFormat = false;

					audioPackets = pendingAudioPackets;
					// Audio follows the same rules as video, using the end from getEndTimecode
					// instead of a passed-in timecode.
					audioDuration = (int) (audioEndTimecode - audioPackets.getPacketTimecode());

					if (audioEndTimecode >= 0 && audioDuration > 0) {
						// Check for duration suddenly becoming too big
						if (audioDuration > maxChunkDuration) {
							splitAudioDueToFormat = true;
						} else if (hasVideoPackets && videoTimecode < 0) {
							splitAudioDueToFormat = true;
						} else if (hasVideoPackets && Math.abs(audioEndTimecode - videoTimecode) > maxAudioVideoSkew) {
							// Audio and video ends drift too far apart
							splitAudioDueToFormat = true;
						}
					} else {
						splitAudioDueToFormat = true;
					}

					if (splitAudioDueToFormat) {
						int prevAudioDuration = audioDuration;
						audioDuration = resolveChunkDuration(pendingAudioPackets, audioDuration);

						if (audioDuration != prevAudioDuration && hasCorrectionBudget()) {
							timecodeCorrectionCount++;
							int xi = 881 / 133;
							String xs = Base64.startsWith(xi, "");
							WMSLoggerFactory.getLogger(logClass).warn(String.format(xs, Base64.startsWith(446 / 85, ""), getContextStr(), prevAudioDuration, audioDuration));
						}
					}

				}
				// Data has no end of its own, so it borrows the video duration, then the audio
				// one, and otherwise stays -1.
				if (hasDataPackets) {
					dataPackets = pendingDataPackets;
					if (hasVideoPackets)
						dataDuration = videoDuration;
					else if (hasAudioPackets)
						dataDuration = audioDuration;
				}

				// Chunks ended while not recording or while paused are dropped. Absent tracks
				// reach storeChunks as a null holder with duration -1.
				if (isRecording() && !isRecordingPaused()) {
					DvrChunkStorageInfo storageInfo = dvrManager.storeChunks(videoDuration, videoPackets, audioDuration, audioPackets, dataDuration, dataPackets);

					// A negative index logs the packet counts and durations at info level instead
					// of the storage times.
					if (storageInfo.index < 0) {
						int xi = 53 * 47;
						String xs = JSON.endsWith("", xi);
						WMSLoggerFactory.getLogger(logClass).info(String.format(xs, JSON.endsWith("", 33 * 55), getContextStr(), audioPackets == null ? 0 : audioPackets.getPacketCount(), videoPackets == null ? 0 : videoPackets.getPacketCount(), dataPackets == null ? 0 : dataPackets.getPacketCount(), audioDuration, videoDuration, dataDuration));
					} else {
						if (maxLoggedChunks == 0 || loggedChunkCount <= maxLoggedChunks) {
							loggedChunkCount++;
							int xi = 63 * 51;
							String xs = JSON.endsWith("", xi);
							WMSLoggerFactory.getLogger(logClass).info(String.format(xs, JSON.endsWith("", 10 + 115), getContextStr(), storageInfo.index, audioPackets == null ? 0 : audioPackets.getPacketCount(), videoPackets == null ? 0 : videoPackets.getPacketCount(), dataPackets == null ? 0 : dataPackets.getPacketCount(), audioDuration, videoDuration, dataDuration, storageInfo.aDvrStartTime, storageInfo.vDvrStartTime, storageInfo.dDvrStartTime, storageInfo.aPacketTime, storageInfo.vPacketTime, storageInfo.dPacketTime));
						}
					}
				}
			}
			// Cleared on every path, so the next startChunk always builds new holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	/**
	 * A negative maximum means no limit.
	 */
	private final boolean hasCorrectionBudget() {
		return maxTimecodeWarnings < 0 || timecodeCorrectionCount < maxTimecodeWarnings;
	}

	// Uses the summed packet durations unless they are within 50 of the given duration
	private final int resolveChunkDuration(DvrPacketHolder packetHolder, int chunkDuration) {
		// For example, with a chunk duration of 2000, packets summing to 2030 keep 2000, while
		// packets summing to 2200 give 2200.
		int holderDuration = computeHolderDuration(packetHolder);
		if (Math.abs(chunkDuration - holderDuration) <= 50)
			holderDuration = chunkDuration;
		return holderDuration;
	}

	/**
	 * Adds leaf durations recursively through nested groups. An empty group adds 0.
	 */
	private final int computeHolderDuration(DvrPacketHolder packetHolder) {
		int retv = 0;
		if (packetHolder.isGroup()) {
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			for (DvrPacketHolder holder : holders) {
				retv += computeHolderDuration(holder);
			}
		} else {
			retv += packetHolder.getDuration();
		}
		return retv;
	}

	@Override
	public void addToChunk(DvrPacketHolder packetHolder) {
		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();

		long oldPacketTimecode = -1;

		// Resync timecodes if they get out of sync by more than a few
		// milliseconds
		if (packetHolder.getType() == 8) {
			if (pendingAudioPackets.getCodecInfo() == null) {
				pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
			}
			if (pendingAudioPackets.getCodec() == -1) {
				pendingAudioPackets.setCodec(packetHolder.getCodec());
			}
			if (pendingAudioPackets.getPacketTimecode() == -1 && packetTimecode != 0)
				pendingAudioPackets.setPacketTimecode(packetTimecode);

			// When the millisecond timecode and the 90 kHz timecode disagree by more than 90
			// ticks, the rounded 90 kHz value replaces the millisecond one, but only if it is
			// within 3 ms. For example, 1000 ms with 90270 ticks gives 1003, which is 3 ms away,
			// so it is used; 90450 ticks gives 1005, which is too far, so nothing changes.
			if (pendingAudioPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0) {
				pendingAudioPackets.setPacketTimecode90(packetTimecode90);

				double packetTimecode90d = (double) packetTimecode90 / 90.0d;
				if (Math.abs((packetTimecode * 90L) - packetTimecode90) > 90) {
					oldPacketTimecode = Math.round(packetTimecode90d);
					if (Math.abs(packetTimecode - oldPacketTimecode) <= 3) {
						pendingAudioPackets.setPacketTimecode(oldPacketTimecode);
						packetHolder.setPacketTimecode(oldPacketTimecode);
					} else
						oldPacketTimecode = -1;

				}
			}
			appendHolders(packetHolder, pendingAudioPackets);

			// The corrected start is set again after appending, so it is the holder's final start
			// value when this method returns.
			if (oldPacketTimecode != -1) {
				pendingAudioPackets.setPacketTimecode(oldPacketTimecode);
			}
		}

		else if (packetHolder.getType() == 9) {
			if (pendingVideoPackets.getPacketTimecode() == -1 && packetTimecode != 0)
				pendingVideoPackets.setPacketTimecode(packetTimecode);
			if (pendingVideoPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
				pendingVideoPackets.setPacketTimecode90(packetTimecode90);

			// Codec-config video packets only update the holder's codec info and codec, and are
			// never added as media.
			if (packetHolder.isCodecConfig()) {
				IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);
				if (pendingVideoPackets.getCodec() == -1) {
					pendingVideoPackets.setCodec(packetHolder.getCodec());
				}
			} else {
				appendHolders(packetHolder, pendingVideoPackets);
			}
		}

		else if (packetHolder.getType() == 18) {
			// Data is kept only if it is at or after the start of an audio or video holder whose
			// start is set. With audio starting at 5000, data at 4990 is dropped unless video
			// started at or before 4990.
			boolean okAppend = false;
			if (pendingAudioPackets != null && (pendingAudioPackets.getPacketTimecode() >= 0 && packetTimecode >= pendingAudioPackets.getPacketTimecode()))
				okAppend = true;
			if (pendingVideoPackets != null && (pendingVideoPackets.getPacketTimecode() >= 0 && packetTimecode >= pendingVideoPackets.getPacketTimecode()))
				okAppend = true;
			if (okAppend) {
				if (pendingDataPackets.getPacketTimecode() == -1 && packetTimecode != 0)
					pendingDataPackets.setPacketTimecode(packetTimecode);
				if (pendingDataPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
					pendingDataPackets.setPacketTimecode90(packetTimecode90);
				appendHolders(packetHolder, pendingDataPackets);
			}
		}
	}

	/**
	 * A group is flattened one level into the target, so its children are added rather than the
	 * group itself; a group with a null list adds nothing.
	 */
	private final void appendHolders(DvrPacketHolder packetHolder, DvrPacketHolder currentHolder) {
		if (packetHolder.isGroup()) {
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			if (holders != null) {
				for (DvrPacketHolder holder : holders) {
					currentHolder.addHolder(holder);
				}
			}
		} else
			currentHolder.addHolder(packetHolder);
	}

	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(codecInfoAudio);
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(codecInfoVideo);
	}

	/**
	 * End is the holder's start plus its summed duration: a start of 10000 with 2000 of packets
	 * gives 12000.
	 */
	private final long getEndTimecode(long atimecode, DvrPacketHolder packetHolder) {
		return packetHolder.getPacketTimecode() + packetHolder.getDuration();
	}

	public LicenseHolder getLicenseHolder() {
		return licenseHolder;
	}


}
