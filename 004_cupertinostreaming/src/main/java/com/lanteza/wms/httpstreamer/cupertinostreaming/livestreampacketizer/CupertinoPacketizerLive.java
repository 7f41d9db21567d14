/*
 * Turns FLV-style audio, video and ID3 metadata packets into MPEG transport stream bytes, or into
 * raw audio elementary-stream bytes, for live segmented delivery. Codec configuration arrives
 * first through the two ingest methods, or for AAC inside the audio lists, and is kept in instance
 * state that later frame conversions read; AAC frames seen before any config are dropped.
 * getTSHeader writes the PAT and PMT that advertise the PIDs, and per-PID contexts carry
 * continuity from one call to the next, so one instance should see a stream's calls in order, with
 * resetCounters restarting the numbering. Exceptions are logged and swallowed, so callers get a
 * null or partly filled result instead of an error.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamPIDContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamVideoFrameResult;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamWaitingAudio;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketizerLive {
	/**
	 * Defaults 256, 257 and 258; getTSHeader advertises the current values in the PMT and each
	 * tsWrap call stamps the current value, so change them through the setters before the header
	 * is produced or the PMT and the packets disagree.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;

	/**
	 * Passed to both fillPAT and fillPMT and incremented once per getTSHeader call, so both tables
	 * of one header share the same value; only resetCounters sets it back to zero.
	 */
	private long tsPacketCounter = 0;
	private boolean forceH264BaselineProfile = false;
	/**
	 * -1 keeps the profile from the stream's config; any value >= 0 overwrites the profile object
	 * type in aacCodecConfig before each ADTS header is built, and the overwrite persists in that
	 * shared object.
	 */
	private int forceAACProfile = -1;

	/**
	 * Last AAC config decoded from a type 0 packet, either by audioCodecConfigIngest or while
	 * walking an audio list; stays null until one arrives, and AAC frames are skipped while it is
	 * null. Its size field is rewritten for every frame.
	 */
	private AACFrame aacCodecConfig = null;
	/**
	 * When false the PMT receives -1 in place of the data PID, so no metadata stream is
	 * advertised; dataPacketsToTS still writes on dataPID either way.
	 */
	private boolean enableDataEvents = true;
	/**
	 * Applied only to the video PID context's sendZeroLengthPES; the audio and data contexts
	 * always get false.
	 */
	private boolean alwaysSendZeroPacketLen = false;

	/**
	 * Optional; when set, each audio and video frame is offered to it, and a non-null return
	 * replaces the frame bytes.
	 */
	private ICupertinoEncryptor encryptor = null;

	/**
	 * Holds the H.264/H.265 parameter sets stored by videoCodecConfigIngest, which
	 * prepareVideoFrame receives with every video packet.
	 */
	private CupertinoTransportStreamVideoFrameContext videoFrameContext = new CupertinoTransportStreamVideoFrameContext();

	/**
	 * One context per PID, reused across calls so continuity carries over between segments; its
	 * other fields are overwritten before each tsWrap.
	 */
	private CupertinoTransportStreamPIDContext videoPidContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext audioPidContext = new CupertinoTransportStreamPIDContext();
	private CupertinoTransportStreamPIDContext dataPidContext = new CupertinoTransportStreamPIDContext();

	public CupertinoPacketizerLive() {
	}

	/**
	 * Starts numbering afresh by clearing the table counter and the continuity state of all three
	 * PIDs; codec configs and settings are kept.
	 */
	public void resetCounters() {
		tsPacketCounter = 0;

		videoPidContext.resetContinuity();
		audioPidContext.resetContinuity();
		dataPidContext.resetContinuity();
	}

	/**
	 * Static pass-through that needs no instance state.
	 */
	public static byte[] getAudioID3TagHeader(long timecode, int payloadLen, MediaCodecInfoAudio mediaCodecInfoAudio, boolean isMultiSegment) {
		return CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode, payloadLen, mediaCodecInfoAudio, isMultiSegment);
	}
	
	public byte[] getTSHeader(int videoCodec, int audioCodec) {
		return getTSHeader(videoCodec, null, audioCodec, null, false);
	}

	/**
	 * Builds two 188-byte TS packets, the PAT in bytes 0 to 187 and the PMT in bytes 188 to 375,
	 * both filled with the same tsPacketCounter before it is bumped. Codec ids are mapped to
	 * stream types first; the codec info objects may be null, as the two-argument overload passes
	 * them.
	 */
	public byte[] getTSHeader(int videoCodec, MediaCodecInfoVideo mediaCodecInfoVideo, int audioCodec, MediaCodecInfoAudio mediaCodecInfoAudio, boolean isMultiSegment) {
		byte[] data = null;

		try {
			int offset = 0;
			data = new byte[188 * 2];
			TransportStreamUtils.fillPAT(data, offset, tsPacketCounter);

			int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
			int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);

			offset += 188;

			TransportStreamUtils.fillPMT(data, offset, tsPacketCounter, false, videoPID, audioPID, enableDataEvents ? dataPID : -1, videoStreamType, audioStreamType, mediaCodecInfoVideo, mediaCodecInfoAudio, isMultiSegment);
			tsPacketCounter++;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.startsWith(1096 / 202, ""), ex);
		}
		return data;
	}

	/**
	 * Serializes the ID3 frames unchanged; returns null when metadata is null or has no frames.
	 * The AAC and AC3 variants below produce the same bytes.
	 */
	public byte[] dataPacketsToMP3(ID3Frames metadata) {
		byte[] mp3data = null;

		try {
			if (metadata != null && metadata.getSize() > 0)
				mp3data = metadata.serialize(true, false, 0);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.endsWith("", 3 * 53), ex);
		}
		return mp3data;
	}

	/**
	 * Concatenates the packets' payloads, dropping each packet's leading codec byte, in two
	 * passes: sum the sizes to allocate once, then copy. Example: packets of 418 and 209 bytes
	 * give 417 + 208 = 625 bytes. An empty list gives null.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> audioPackets) {
		byte[] mp3data = null;

		try {
			int len = 0;

			for (CupertinoPacketHolder audioPacketHolder : audioPackets) {
				AMFPacket audioPacket = audioPacketHolder.getPacket();
				len += audioPacket.getSize() - 1;
			}

			if (len > 0) {
				mp3data = new byte[len];
				int offset = 0;

				for (CupertinoPacketHolder audioPacketHolder : audioPackets) {
					AMFPacket audioPacket = audioPacketHolder.getPacket();
					int size = audioPacket.getSize();
					byte audioBuf[] = audioPacket.getData();
					System.arraycopy(audioBuf, 1, mp3data, offset, size - 1);
					offset += size - 1;
				}
			}

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.endsWith("", 305 / 51), ex);
		}

		return mp3data;
	}

	public byte[] dataPacketsToAAC(ID3Frames metadata) {
		byte[] aacdata = null;

		try {
			if (metadata != null && metadata.getSize() > 0)
				aacdata = metadata.serialize(true, false, 0);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.endsWith("", 173 / 48), ex);
		}
		return aacdata;
	}

	public byte[] dataPacketsToAC3(ID3Frames metadata) {
		byte[] ac3Data = null;

		try {
			if (metadata != null && metadata.getSize() > 0)
				ac3Data = metadata.serialize(true, false, 0);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.startsWith(48 -  -54, ""), ex);
		}
		return ac3Data;
	}

	/**
	 * Same two-pass copy as audioPacketsToMP3; the packets' codec is not checked.
	 */
	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> audioPackets) {
		byte[] ac3Data = null;

		try {
			int len = 0;

			for (CupertinoPacketHolder audioPacketHolder : audioPackets) {
				AMFPacket audioPacket = audioPacketHolder.getPacket();
				len += audioPacket.getSize() - 1;
			}

			if (len > 0) {
				ac3Data = new byte[len];
				int offset = 0;

				for (CupertinoPacketHolder audioPacketHolder : audioPackets) {
					AMFPacket audioPacket = audioPacketHolder.getPacket();
					int size = audioPacket.getSize();
					byte audioBuf[] = audioPacket.getData();
					System.arraycopy(audioBuf, 1, ac3Data, offset, size - 1);
					offset += size - 1;
				}
			}

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.endsWith("", 51 * 31), ex);
		}

		return ac3Data;
	}

	/**
	 * Builds a raw ADTS stream: each AAC frame becomes a 7-byte ADTS header followed by the
	 * payload after the two-byte prefix. Non-AAC packets and frames before any config are skipped,
	 * and config packets in the list update aacCodecConfig for the frames after them.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> audioPackets) {
		byte[] aacData = null;

		try {
			int audioCodec;
			int audioType;
			long audioTimecode;
			byte audioBuf[];
			int offset;
			int len;
			byte dtsBuf[];
			PacketFragment pesFragment;
			CupertinoTransportStreamWaitingAudio waitingAudio = new CupertinoTransportStreamWaitingAudio();

			for (CupertinoPacketHolder audioPacketHolder : audioPackets) {
				AMFPacket audioPacket = audioPacketHolder.getPacket();
				audioTimecode = audioPacketHolder.getTimecode90();
				int firstByte = audioPacket.getFirstByte();
				audioType = audioPacket.getSecondByte();
				audioBuf = audioPacket.getData();
				int size = audioPacket.getSize();

				audioCodec = FLVUtils.getAudioCodec(firstByte);

				// codec 10 is AAC: type 0 carries the codec config, type 1 a raw frame
				if (audioCodec == 10 && audioType != 1) {
					if (audioType == 0)
						aacCodecConfig = AACUtils.decodeAACCodecConfig(audioBuf, 2);
					continue;
				}

				if (audioCodec != 10 || aacCodecConfig == null)
					continue;

				// 7 byte ADTS header in front of each frame
				aacCodecConfig.setSize((size - 2) + 7);
				dtsBuf = new byte[7];

				if (forceAACProfile >= 0)
					aacCodecConfig.setProfileObjectType(forceAACProfile);
				AACUtils.frameToDTSBuffer(aacCodecConfig, dtsBuf, 0);

				// Skips the codec byte and the AAC packet type byte.
				offset = 2;
				len = size - offset;

				// The encryptor is told the header length; if it returns bytes, they replace the
				// whole payload slice and offset and len are reset to cover them.
				if (encryptor != null) {
					byte[] encryptedData = encryptor.encryptAudioFrame(audioCodec, audioBuf, offset, len, dtsBuf.length);
					if (encryptedData != null) {
						audioBuf = encryptedData;
						offset = 0;
						len = audioBuf.length;
					}
				}

				// Header and payload stay separate fragments, so nothing is copied until the final
				// concatenation.
				pesFragment = new PacketFragment(dtsBuf, 0, dtsBuf.length);
				waitingAudio.fragments.add(pesFragment);
				waitingAudio.size += dtsBuf.length;

				pesFragment = new PacketFragment(audioBuf, offset, len);
				waitingAudio.fragments.add(pesFragment);
				waitingAudio.size += len;

				waitingAudio.codec = audioCodec;
				waitingAudio.count++;

				if (waitingAudio.timecode == -1L)
					waitingAudio.timecode = audioTimecode;
				waitingAudio.lastTimecode = audioTimecode;
			}

			// Copies the fragments in order; the size was summed as fragments were added, so the
			// array fits exactly. With nothing collected the result stays null.
			if (waitingAudio.size > 0) {
				aacData = new byte[waitingAudio.size];
				offset = 0;
				for (PacketFragment fragment : waitingAudio.fragments) {
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), aacData, offset, fragment.getLen());
					offset += fragment.getLen();
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(Base64.startsWith(127 + 30, ""), ex);
		}

		return aacData;
	}

	/**
	 * Wraps the serialized ID3 tag in one PES on dataPID with only a PTS (dts and pcr set to -1)
	 * and the sync-frame flag set.
	 */
	public byte[] dataPacketsToTS(ID3Frames metadata, long timecode) {
		byte[] tsData = null;

		try {
			if (metadata != null && metadata.getSize() > 0) {
				byte[] id3data = metadata.serialize(true, false, 0);
				if (id3data != null) {
					List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
					pendingFragments.add(new PacketFragment(id3data, 0, id3data.length));

					dataPidContext.sendZeroLengthPES = false;
					dataPidContext.pts = timecode;
					dataPidContext.dts = -1;
					dataPidContext.pcr = -1;
					dataPidContext.pid = dataPID;
					dataPidContext.streamId = -67;
					dataPidContext.signalSyncFrame = true;

					tsData = CupertinoTransportStreamUtils.tsWrap(dataPidContext, pendingFragments, id3data.length);
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.endsWith("", 125 + 37), ex);
		}
		return tsData;
	}

	/**
	 * Collects every usable frame of the list into a single PES on audioPID, stamped with the
	 * first frame's timecode as PTS and with no DTS or PCR. AAC frames get ADTS headers as in
	 * audioPacketsToAAC, codecs 1 and 2 are copied from byte 1 on, and any other codec is dropped.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> audioPackets) {
		byte[] tsData = null;

		try {
			int audioCodec;
			int audioType;
			long audioTimecode;
			byte[] audioBuf;
			int offset;
			int len;
			byte[] dtsBuf;
			PacketFragment pesFragment;
			CupertinoTransportStreamWaitingAudio waitingAudio = new CupertinoTransportStreamWaitingAudio();

			for (CupertinoPacketHolder audioPacketHolder : audioPackets) {
				AMFPacket audioPacket = audioPacketHolder.getPacket();
				audioTimecode = audioPacketHolder.getTimecode90();
				int firstByte = audioPacket.getFirstByte();
				audioType = audioPacket.getSecondByte();
				audioBuf = audioPacket.getData();
				int size = audioPacket.getSize();

				audioCodec = FLVUtils.getAudioCodec(firstByte);

				// codec 10 is AAC: type 0 carries the codec config, type 1 a raw frame
				if (audioCodec == 10 && audioType != 1) {
					if (audioType == 0)
						aacCodecConfig = AACUtils.decodeAACCodecConfig(audioBuf, 2);
					continue;
				}

				// Without a config no ADTS header can be built, so the frame is dropped.
				if (audioCodec == 10 && aacCodecConfig == null)
					continue;

				if (audioCodec == 10) {
					// 7 byte ADTS header in front of each frame
					aacCodecConfig.setSize((size - 2) + 7);
					dtsBuf = new byte[7];

					if (forceAACProfile >= 0)
						aacCodecConfig.setProfileObjectType(forceAACProfile);
					AACUtils.frameToDTSBuffer(aacCodecConfig, dtsBuf, 0);

					offset = 2;
					len = size - offset;

					if (encryptor != null) {
						byte[] encryptedData = encryptor.encryptAudioFrame(audioCodec, audioBuf, offset, len, dtsBuf.length);
						if (encryptedData != null) {
							audioBuf = encryptedData;
							offset = 0;
							len = audioBuf.length;
						}
					}

					pesFragment = new PacketFragment(dtsBuf, 0, dtsBuf.length);
					waitingAudio.fragments.add(pesFragment);
					waitingAudio.size += dtsBuf.length;

					pesFragment = new PacketFragment(audioBuf, offset, len);
					waitingAudio.fragments.add(pesFragment);
					waitingAudio.size += len;

					waitingAudio.codec = audioCodec;
					waitingAudio.count++;

					if (waitingAudio.timecode == -1L)
						waitingAudio.timecode = audioTimecode;
					waitingAudio.lastTimecode = audioTimecode;
				} else {
					// codecs 1 and 2 are passed through without an extra header
					if (audioCodec != 2 && audioCodec != 1)
						continue;

					// Only the codec byte precedes these payloads, so the encryptor is told the
					// header length is 0.
					offset = 1;
					len = size - offset;

					if (encryptor != null) {
						byte[] encryptedData = encryptor.encryptAudioFrame(audioCodec, audioBuf, offset, len, 0);
						if (encryptedData != null) {
							audioBuf = encryptedData;
							offset = 0;
							len = audioBuf.length;
						}
					}

					pesFragment = new PacketFragment(audioBuf, offset, len);
					waitingAudio.fragments.add(pesFragment);
					waitingAudio.size += len;

					waitingAudio.codec = audioCodec;
					waitingAudio.count++;

					if (waitingAudio.timecode == -1L)
						waitingAudio.timecode = audioTimecode;
					waitingAudio.lastTimecode = audioTimecode;
				}
			}

			// When nothing usable was collected tsWrap is not called, the audio PID context is
			// left untouched and null is returned.
			if (waitingAudio.size > 0) {

				// The context is shared across calls, so every field is set again here instead of
				// relying on earlier values.
				audioPidContext.sendZeroLengthPES = false;
				audioPidContext.pts = waitingAudio.timecode;
				audioPidContext.dts = -1;
				audioPidContext.pcr = -1;
				audioPidContext.pid = audioPID;
				audioPidContext.streamId = -64;
				audioPidContext.signalSyncFrame = true;

				tsData = CupertinoTransportStreamUtils.tsWrap(audioPidContext, waitingAudio.fragments, waitingAudio.size);
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.endsWith("",  -58 -  -61), ex);
		}

		return tsData;
	}

	/**
	 * Converts one H.264 or H.265 packet into TS packets on videoPID. Packets under 5 bytes, other
	 * codecs, and H.264 packets whose type byte is not 1 return null; H.265 packets pass whatever
	 * that byte holds.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder videoPacketHolder) {
		int videoCodec;
		int frameType;
		int timecodeOffset;
		byte[] tsData = null;

		try {
			AMFPacket videoPacket = videoPacketHolder.getPacket();

			if (videoPacket.getSize() < 5)
				return null;

			int firstByte = videoPacket.getFirstByte();
			frameType = videoPacket.getSecondByte();
			videoCodec = FLVUtils.getVideoCodec(firstByte);

			// codec 7 is H.264, codec 12 H.265, frame type 1 a NAL unit
			if ((videoCodec == 7 || videoCodec == 12) && (videoCodec != 7 || frameType == 1)) {
				byte[] videoBuf = videoPacket.getData();
				long videoTimecode = videoPacketHolder.getTimecode90();
				boolean signalSyncFrame = FLVUtils.isVideoKeyFrame(videoPacket);
				// The composition offset is scaled by 90 onto the timecode's scale: an offset of
				// 40 becomes 3600, so PTS = DTS + 3600.
				timecodeOffset = FLVUtils.getVideoTimecodeOffset(videoBuf) * 90;

				long pts = videoTimecode + timecodeOffset;
				long dts = videoTimecode;

				videoFrameContext.forceH264BaselineProfile = forceH264BaselineProfile;
				videoFrameContext.encryptor = encryptor;

				// Uses the parameter sets stored by videoCodecConfigIngest; a null result or zero
				// fragments means nothing is wrapped and null is returned.
				CupertinoTransportStreamVideoFrameResult frameResult = CupertinoTransportStreamUtils.prepareVideoFrame(videoFrameContext, videoPacket);

				if (frameResult != null && frameResult.fragCount > 0) {
					videoPidContext.sendZeroLengthPES = alwaysSendZeroPacketLen;
					videoPidContext.pts = pts;
					videoPidContext.dts = dts;
					// The PCR is taken from the DTS; only the video PID carries a PCR here, as
					// audio and data pass -1.
					videoPidContext.pcr = dts;
					videoPidContext.pid = videoPID;
					videoPidContext.streamId = -32;
					videoPidContext.signalSyncFrame = signalSyncFrame;

					tsData = CupertinoTransportStreamUtils.tsWrap(videoPidContext, frameResult.pendingFragments, frameResult.fragSize);
				}
			}

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.endsWith("",  -2 - 39), ex);
		}

		return tsData;
	}

	/**
	 * Updates aacCodecConfig from an AAC type 0 packet, decoding from byte 2; other codecs or
	 * types, or packets under 2 bytes, leave it unchanged.
	 */
	public void audioCodecConfigIngest(AMFPacket audioConfigPacket) {
		try {
			if (audioConfigPacket.getSize() >= 2) {
				int firstByte = audioConfigPacket.getFirstByte();
				int audioType = audioConfigPacket.getSecondByte();
				int audioCodec = FLVUtils.getAudioCodec(firstByte);
				byte[] audioBuf = audioConfigPacket.getData();

				audioConfigPacket.getSize();

				// AAC codec config packet
				if (audioCodec == 10 && audioType == 0) {
					aacCodecConfig = AACUtils.decodeAACCodecConfig(audioBuf, 2);
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.endsWith("", 375 / 107), ex);
		}
	}

	/**
	 * Stores H.264 (AVCC) or H.265 (HVCC) config from a codec config packet, both split apart and
	 * decoded, starting after the 5-byte header: a 40-byte packet yields 35 bytes to parse. Other
	 * codecs are ignored, and each call replaces the shared h26xCodecConfigInfo.
	 */
	public void videoCodecConfigIngest(AMFPacket videoPacket) {
		int frameType;
		int videoCodec;

		try {
			if (videoPacket.getSize() >= 2) {
				int firstByte = videoPacket.getFirstByte();
				frameType = videoPacket.getSecondByte();
				videoCodec = FLVUtils.getVideoCodec(firstByte);
				byte[] videoBuf = videoPacket.getData();
				int len = videoPacket.getSize();

				if (FLVUtils.isVideoCodecConfig(firstByte, frameType)) {
					switch (videoCodec) {
						case 7: // H.264
							videoFrameContext.h264CodecConfigPart = H264Utils.breakApartAVCC(videoBuf, 5, len - 5);
							videoFrameContext.h26xCodecConfigInfo = H264Utils.decodeAVCC(videoBuf, 5, len - 5);
							break;
						case 12: // H.265
							videoFrameContext.h265CodecConfigPart = H265Utils.breakApartHVCC(videoBuf, 5, len - 5);
							videoFrameContext.h26xCodecConfigInfo = H265Utils.decodeHVCC(videoBuf, 5, len - 5);
							break;
					}
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CupertinoPacketizerLive.class).error(JSON.endsWith("", 27 + 11), ex);
		}
	}


	public boolean isForceH264BaselineProfile() {
		return forceH264BaselineProfile;
	}

	/**
	 * Copied into videoFrameContext on every videoPacketToTS call; the header and audio paths do
	 * not read it.
	 */
	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile) {
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public int getForceAACProfile() {
		return forceAACProfile;
	}

	public void setForceAACProfile(int forceAACProfile) {
		this.forceAACProfile = forceAACProfile;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	/**
	 * Read only when getTSHeader builds the PMT.
	 */
	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	public ICupertinoEncryptor getEncryptor() {
		return encryptor;
	}

	/**
	 * null turns encryption off; the field is read on every frame and copied into
	 * videoFrameContext for each video packet.
	 */
	public void setEncryptor(ICupertinoEncryptor encryptor) {
		this.encryptor = encryptor;
	}

	/**
	 * Takes effect on the next getTSHeader and tsWrap, so it should match the PMT already sent for
	 * the stream.
	 */
	public void setVideoPID(int videoPID) {
		this.videoPID = videoPID;
	}

	public void setAudioPID(int audioPID) {
		this.audioPID = audioPID;
	}

	public void setDataPID(int dataPID) {
		this.dataPID = dataPID;
	}

	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen) {
		this.alwaysSendZeroPacketLen = alwaysSendZeroPacketLen;
	}

	public boolean getAlwaysSendZeroPacketLen() {
		return alwaysSendZeroPacketLen;
	}
}
