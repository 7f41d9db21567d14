/*
 * tsWrap builds the PES header and payload in one array and slices it into transport packets. It
 * advances the continuity counter in the PID context it is given, so each PID needs one context
 * reused in stream order. prepareVideoFrame takes codec config and the encryptor from a frame
 * context and appends fragments to a result. Unencrypted NAL units are referenced straight from
 * the packet's data, so that data must outlive the result. The estimate methods predict the
 * transport overhead for a payload size. getAudioID3TagHeader and codecConfigToPacket build
 * standalone byte blocks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.List;

/**
 * MPEG-TS packaging for HLS: PES packets split into 188 byte transport packets, H.264 and H.265 frames turned into Annex B
 * byte streams and the ID3 timestamp tag that starts a packed audio segment.
 */
public class CupertinoTransportStreamUtils
{
	/**
	 * Fixed MPEG-TS packet size; 0x47 is the sync byte that opens every packet.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_SYNCBYTE = 0x47;

	private static final byte[] START_CODE = {0, 0, 0, 1};
	private static final byte[] H264_AUD = {0, 0, 0, 1, 9, (byte)0xF0};
	private static final byte[] H265_AUD = {0, 0, 0, 1, 0x46, 0x01, 0x50};
	private static final String ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

	public static int estimatePacketizationOverheadOther(int payloadSize)
	{
		// 14 bytes is the 9 byte PES header plus one 5 byte PTS.
		return estimatePacketizationOverhead(payloadSize, 14);
	}

	public static int estimatePacketizationOverheadVideo(int payloadSize)
	{
		// 19 bytes is the 9 byte PES header plus a 5 byte PTS and a 5 byte DTS.
		return estimatePacketizationOverhead(payloadSize, 19);
	}

	private static int estimatePacketizationOverhead(int payloadSize, int pesHeaderSize)
	{
		int total = payloadSize + pesHeaderSize;
		// Rounds up with 184 payload bytes per packet, counting only the 4 byte packet header; PCR
		// and stuffing adaptation fields are not included. Example: payload 1000, header 14 gives
		// total 1014, so 6 packets, and 6 × 188 − 1000 = 128.
		int packetCount = (total + (TS_PACKETLEN - 4) - 1) / (TS_PACKETLEN - 4);
		return (packetCount * TS_PACKETLEN) - payloadSize;
	}

	/**
	 * The ID3 tag in front of a packed audio segment: a PRIV frame with the 33 bit MPEG-2 timestamp (90kHz) of the
	 * first audio frame.
	 */
	public static byte[] getAudioID3TagHeader(long timecode, int audioCodecId, MediaCodecInfoAudio mediaCodecInfoAudio, boolean isSampleEncrypted)
	{
		byte[] owner = ID3_TIMESTAMP_OWNER.getBytes();
		// PRIV frame body: owner string, its zero terminator, then 8 timestamp bytes. The owner is
		// 44 characters, so frameLen is 53 and the tag is 73 bytes.
		int frameLen = owner.length + 1 + 8;
		byte[] tag = new byte[10 + 10 + frameLen];
		int pos = 0;
		tag[pos++] = 'I';
		tag[pos++] = 'D';
		tag[pos++] = '3';
		// ID3v2 version 4, revision 0, no tag flags.
		tag[pos++] = 4;
		tag[pos++] = 0;
		tag[pos++] = 0;
		// The tag size excludes the 10 byte tag header itself, so it covers the frame header plus
		// the frame body.
		writeSyncSafe(tag, pos, 10 + frameLen);
		pos += 4;
		tag[pos++] = 'P';
		tag[pos++] = 'R';
		tag[pos++] = 'I';
		tag[pos++] = 'V';
		writeSyncSafe(tag, pos, frameLen);
		pos += 4;
		// Two zero frame flag bytes.
		tag[pos++] = 0;
		tag[pos++] = 0;
		System.arraycopy(owner, 0, tag, pos, owner.length);
		pos += owner.length;
		tag[pos++] = 0;
		// Only the low 33 bits are kept, so the upper bytes of the 8 are zero.
		BufferUtils.longToByteArray(timecode & 0x1FFFFFFFFL, tag, pos, 8);
		return tag;
	}

	/**
	 * Sync-safe integer: 7 bits per byte with the top bit clear, so values up to 2^28 − 1 fit.
	 * Example: 200 becomes 0, 0, 1, 72.
	 */
	private static void writeSyncSafe(byte[] buf, int pos, int value)
	{
		buf[pos] = (byte)((value >> 21) & 0x7F);
		buf[pos+1] = (byte)((value >> 14) & 0x7F);
		buf[pos+2] = (byte)((value >> 7) & 0x7F);
		buf[pos+3] = (byte)(value & 0x7F);
	}

	/**
	 * Five byte PES timestamp: a 4 bit prefix, then the 33 bits split 3/15/15, each part followed
	 * by a marker bit of 1. Prefix 2 is PTS alone, 3 is PTS followed by DTS, and 1 is the DTS.
	 */
	private static void writeTimestamp(byte[] buf, int pos, int prefix, long ts)
	{
		buf[pos] = (byte)((prefix << 4) | (((ts >> 30) & 0x07) << 1) | 1);
		buf[pos+1] = (byte)((ts >> 22) & 0xFF);
		buf[pos+2] = (byte)((((ts >> 15) & 0x7F) << 1) | 1);
		buf[pos+3] = (byte)((ts >> 7) & 0xFF);
		buf[pos+4] = (byte)(((ts & 0x7F) << 1) | 1);
	}

	/**
	 * Wraps the fragments into one PES packet (PTS, DTS when it differs) and splits it into transport packets of the
	 * context's PID. The first packet carries the PCR and the random access flag when set; the last one is filled up
	 * with adaptation field stuffing.
	 */
	public static byte[] tsWrap(CupertinoTransportStreamPIDContext ctx, List<PacketFragment> fragments, int size)
	{
		// A negative value means the timestamp is absent; otherwise it is cut to 33 bits.
		long pts = ctx.pts < 0 ? -1 : ctx.pts & 0x1FFFFFFFFL;
		long dts = ctx.dts < 0 ? -1 : ctx.dts & 0x1FFFFFFFFL;
		boolean hasPts = pts >= 0;
		// A DTS is written only when a PTS exists and the two differ.
		boolean hasDts = hasPts && dts >= 0 && dts != pts;
		int pesHeaderDataLen = (hasPts ? 5 : 0) + (hasDts ? 5 : 0);

		// 9 fixed PES header bytes. The first two stay zero from array creation, and with the 1
		// written next they form the 00 00 01 start prefix.
		byte[] payload = new byte[9 + pesHeaderDataLen + size];
		payload[2] = 1;
		payload[3] = (byte)ctx.streamId;
		// Counts every byte after the length field. Example: 1000 payload bytes with PTS only give
		// 3 + 5 + 1000 = 1008. 0 is written, meaning unbounded, when requested or when the value
		// would not fit in 16 bits.
		int pesLen = 3 + pesHeaderDataLen + size;
		if (ctx.sendZeroLengthPES || pesLen > 0xFFFF)
			pesLen = 0;
		payload[4] = (byte)((pesLen >> 8) & 0xFF);
		payload[5] = (byte)(pesLen & 0xFF);
		// The '10' marker bits that open the first PES flags byte.
		payload[6] = (byte)0x80;
		payload[7] = (byte)((hasPts ? 0x80 : 0) | (hasDts ? 0x40 : 0));
		payload[8] = (byte)pesHeaderDataLen;
		if (hasPts)
			writeTimestamp(payload, 9, hasDts ? 3 : 2, pts);
		if (hasDts)
			writeTimestamp(payload, 14, 1, dts);
		int pos = 9 + pesHeaderDataLen;
		for (PacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), payload, pos, fragment.getLen());
			pos += fragment.getLen();
		}

		int packetCount = 0;
		// Initial capacity guess; the loop doubles the array whenever the next packet would not
		// fit.
		byte[] out = new byte[((payload.length / (TS_PACKETLEN - 12)) + 2) * TS_PACKETLEN];
		int remaining = payload.length;
		int payloadPos = 0;
		boolean first = true;
		while (remaining > 0)
		{
			int base = packetCount * TS_PACKETLEN;
			if (base + TS_PACKETLEN > out.length)
			{
				byte[] bigger = new byte[out.length * 2];
				System.arraycopy(out, 0, bigger, 0, base);
				out = bigger;
			}

			// PCR and random access flag go only into the first packet of the PES.
			boolean writePcr = first && ctx.pcr >= 0;
			boolean randomAccess = first && ctx.signalSyncFrame;
			boolean hasAdaptation = writePcr || randomAccess;
			// The adaptation length counts the flags byte plus 6 PCR bytes, but not the length
			// byte itself.
			int adaptationLen = hasAdaptation ? 1 + (writePcr ? 6 : 0) : 0;
			int headerLen = 4 + (hasAdaptation ? 1 + adaptationLen : 0);
			int payloadLen = Math.min(remaining, TS_PACKETLEN - headerLen);
			int stuffing = TS_PACKETLEN - headerLen - payloadLen;
			// Unused room is filled by an adaptation field. With one spare byte, a length byte of
			// 0 alone fills it. With more, a flags byte is added and the rest becomes 0xFF.
			// Example: 180 bytes left with no PCR gives 4 header + length byte + adaptation length
			// 3 + 180 = 188.
			if (stuffing > 0)
			{
				if (!hasAdaptation)
				{
					hasAdaptation = true;
					stuffing--;
					if (stuffing > 0)
					{
						adaptationLen = 1;
						stuffing--;
					}
				}
				adaptationLen += stuffing;
			}

			out[base] = (byte)TS_SYNCBYTE;
			// 0x40 marks the packet that starts the PES; the PID takes 13 bits over these two
			// bytes.
			out[base+1] = (byte)((first ? 0x40 : 0) | ((ctx.pid >> 8) & 0x1F));
			out[base+2] = (byte)(ctx.pid & 0xFF);
			// 0x30 means adaptation field plus payload, 0x10 payload only. The counter wraps
			// modulo 16 and is kept in ctx for the PID's next call.
			out[base+3] = (byte)((hasAdaptation ? 0x30 : 0x10) | (ctx.continuityCounter & 0x0F));
			ctx.continuityCounter = (ctx.continuityCounter + 1) & 0x0F;
			int p = base + 4;
			if (hasAdaptation)
			{
				out[p++] = (byte)adaptationLen;
				int adaptationEnd = p + adaptationLen;
				if (adaptationLen > 0)
				{
					// 0x40 sets random access and 0x10 says a PCR follows.
					out[p++] = (byte)((randomAccess ? 0x40 : 0) | (writePcr ? 0x10 : 0));
					if (writePcr)
					{
						// PCR base of 33 bits spread over 4 bytes plus 1 bit. 0x7E sets the 6
						// reserved bits, and the 9 bit extension is zero.
						long pcrBase = ctx.pcr & 0x1FFFFFFFFL;
						out[p++] = (byte)((pcrBase >> 25) & 0xFF);
						out[p++] = (byte)((pcrBase >> 17) & 0xFF);
						out[p++] = (byte)((pcrBase >> 9) & 0xFF);
						out[p++] = (byte)((pcrBase >> 1) & 0xFF);
						out[p++] = (byte)(((pcrBase & 1) << 7) | 0x7E);
						out[p++] = 0;
					}
					// Remaining adaptation bytes are 0xFF stuffing.
					while (p < adaptationEnd)
						out[p++] = (byte)0xFF;
				}
			}
			System.arraycopy(payload, payloadPos, out, p, payloadLen);
			payloadPos += payloadLen;
			remaining -= payloadLen;
			packetCount++;
			first = false;
		}

		// Trims the output to the packets actually written.
		byte[] ret = new byte[packetCount * TS_PACKETLEN];
		System.arraycopy(out, 0, ret, 0, ret.length);
		return ret;
	}

	/**
	 * A codec config packet as a stream carries it (FLV tag body: first byte, packet type 0, header, config).
	 */
	public static AMFPacket codecConfigToPacket(int type, int firstByte, int headerLen, byte[] codecConfig)
	{
		AMFPacket packet = new AMFPacket(type, 0, headerLen + codecConfig.length);
		byte[] data = packet.getData();
		// First byte, then packet type 0 at index 1. The config is copied starting at headerLen.
		data[0] = (byte)firstByte;
		data[1] = 0;
		System.arraycopy(codecConfig, 0, data, headerLen, codecConfig.length);
		return packet;
	}

	/**
	 * Turns an H.264 or H.265 video packet (FLV video tag body: length prefixed NAL units) into an Annex B byte stream:
	 * an access unit delimiter, the parameter sets (H.265: VPS, SPS, PPS; H.264: SPS, PPS) in front of key frames, then
	 * the frame's NAL units. With a sample encryptor the H.264 slice NAL units are encrypted.
	 */
	public static CupertinoTransportStreamVideoFrameResult prepareVideoFrame(CupertinoTransportStreamVideoFrameContext ctx, AMFPacket videoPacket)
	{
		CupertinoTransportStreamVideoFrameResult result = new CupertinoTransportStreamVideoFrameResult();
		byte[] data = videoPacket.getData();
		int size = videoPacket.getSize();
		int videoCodec = FLVUtils.getVideoCodec(videoPacket.getFirstByte());
		// Returns an empty result for packets without data, of 5 bytes or less, or with any codec
		// id other than 7 or 12 (12 marks H.265, 7 H.264).
		if (data == null || size <= 5 || (videoCodec != 7 && videoCodec != 12))
			return result;
		boolean isH265 = videoCodec == 12;

		byte[] aud = isH265 ? H265_AUD : H264_AUD;
		// Every frame opens with an access unit delimiter of its codec.
		result.add(aud, 0, aud.length);

		H265CodecConfigParts h265Parts = ctx.h265CodecConfigPart;
		// Parameter sets go only in front of key frames, and only once an SPS is known.
		if (isH265 && FLVUtils.isVideoKeyFrame(videoPacket) && h265Parts != null && h265Parts.sps != null)
		{
			if (h265Parts.vps != null)
			{
				result.add(START_CODE, 0, START_CODE.length);
				result.add(h265Parts.vps, 0, h265Parts.vps.length);
			}
			result.add(START_CODE, 0, START_CODE.length);
			result.add(h265Parts.sps, 0, h265Parts.sps.length);
			for (byte[] pps : h265Parts.ppss)
			{
				result.add(START_CODE, 0, START_CODE.length);
				result.add(pps, 0, pps.length);
			}
		}

		H264CodecConfigParts configParts = ctx.h264CodecConfigPart;
		if (!isH265 && FLVUtils.isVideoKeyFrame(videoPacket) && configParts != null && configParts.sps != null)
		{
			byte[] sps = configParts.sps;
			// The profile byte is overwritten with 66, the H.264 Baseline profile_idc, in a copy,
			// so the shared config keeps its original SPS.
			if (ctx.forceH264BaselineProfile && sps.length > 1)
			{
				sps = sps.clone();
				sps[1] = 66;
			}
			result.add(START_CODE, 0, START_CODE.length);
			result.add(sps, 0, sps.length);
			if (configParts.ppss != null)
			{
				for (Object ppsObj : configParts.ppss)
				{
					byte[] pps = (byte[])ppsObj;
					result.add(START_CODE, 0, START_CODE.length);
					result.add(pps, 0, pps.length);
				}
			}
		}

		ICupertinoEncryptor encryptor = ctx.encryptor;
		boolean sampleEncrypt = encryptor != null && encryptor.isSampleEncryptor();
		// Size of each NAL length prefix comes from the codec config, with 4 when no config is
		// known.
		int nalLenSize = isH265 ? (h265Parts != null ? h265Parts.nalUnitLen : 4) : (configParts != null ? configParts.nalUnitLen : 4);
		// Skips the 5 byte FLV video tag header: codec byte, packet type and 3 byte composition
		// time.
		int pos = 5;
		while (pos + nalLenSize <= size)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, nalLenSize);
			pos += nalLenSize;
			// A zero, negative or overlong length ends parsing, and the remaining bytes are
			// dropped.
			if (nalLen <= 0 || pos + nalLen > size)
				break;

			// H.265 keeps the NAL type in bits 1 to 6 of the first byte, H.264 in the low 5 bits.
			int nalType = isH265 ? (data[pos] >> 1) & 0x3F : data[pos] & 0x1F;
			// Delimiters from the source (35 in H.265, 9 in H.264) are skipped because one was
			// already added at the front.
			if (nalType != (isH265 ? 35 : 9))
			{
				byte[] nalBuf = data;
				int nalOffset = pos;
				int nalSize = nalLen;
				// Only H.264 slice NAL units, types 1 and 5, are encrypted. A null from the
				// encryptor keeps the clear unit.
				if (sampleEncrypt && !isH265 && (nalType == 1 || nalType == 5))
				{
					byte[] encrypted = encryptor.encryptVideoNALUnit(data, pos, nalLen);
					if (encrypted != null)
					{
						nalBuf = encrypted;
						nalOffset = 0;
						nalSize = encrypted.length;
					}
				}
				result.add(START_CODE, 0, START_CODE.length);
				result.add(nalBuf, nalOffset, nalSize);
			}
			pos += nalLen;
		}

		return result;
	}
}
