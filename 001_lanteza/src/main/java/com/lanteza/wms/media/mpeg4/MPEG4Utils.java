/*
 * Parses MPEG-4 Part 2 video bytes by scanning for 00 00 01 start codes. decodeConfigBytes takes
 * profile and level from a visual object sequence header, then passes the first video object layer
 * header to decodeVOL. decodeVOL walks that header bit by bit and fills an MPEG4CodecConfigInfo
 * with size, aspect and timing. extractCodecBytes cuts out the configuration headers that come
 * before the first picture. formatPacket sets an RTP packet's FLV frame type from the coding type
 * of its first video object plane.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 Part 2 video (ISO/IEC 14496-2): the configuration headers (visual object sequence, visual object,
 * video object layer) and the picture type of a video object plane.
 */
public class MPEG4Utils
{
	public static final int VOS_START = 0xB0;
	public static final int GOV_START = 0xB3;
	public static final int VO_START = 0xB5;
	public static final int VOP_START = 0xB6;
	/**
	 * Pixel width:height pairs indexed by aspect_ratio_info 0 to 5; the forbidden value 0 is
	 * treated as square.
	 */
	public static final int[][] PIXEL_ASPECT = { {1, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33} };

	/**
	 * Callers keep p + 2 inside buf; every loop here stops at least 4 bytes before the end.
	 */
	private static final boolean isStartCode(byte[] buf, int p)
	{
		return buf[p] == 0 && buf[p + 1] == 0 && buf[p + 2] == 1;
	}

	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] buf, int start, int len)
	{
		MPEG4CodecConfigInfo config = new MPEG4CodecConfigInfo();
		boolean hasVOL = false;
		for(int p = start; p + 4 <= start + len; p++)
		{
			if (!isStartCode(buf, p))
				continue;
			int code = buf[p + 3] & 0xff;
			// The extra length check keeps the profile byte read inside the range; a sequence
			// header cut off after its start code is skipped.
			if (code == VOS_START && p + 5 <= start + len)
			{
				config.profile_and_level_indication = buf[p + 4] & 0xff;
				// For example, 0xF5 splits into profile 15 (high nibble) and level 5 (low nibble).
				config.profile = config.profile_and_level_indication >> 4;
				config.level = config.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f)
			{
				// The reader covers everything from the layer's first payload byte to the end of
				// the range, so decodeVOL can read past the header if it runs short.
				decodeVOL(new BitReader(buf, p + 4, start + len - p - 4), config);
				hasVOL = true;
				break;
			}
		}
		// A sequence header without a video object layer still yields null, even though profile
		// and level were read.
		return hasVOL ? config : null;
	}

	private static final void decodeVOL(BitReader bits, MPEG4CodecConfigInfo config)
	{
		// Skips random_accessible_vol; the next 8 bits are the video object type.
		bits.skip(1);
		config.vo_type = bits.getInt(8);
		config.vo_ver_id = 1;
		if (bits.getInt(1) == 1)
		{
			config.vo_ver_id = bits.getInt(4);
			bits.skip(3);
		}
		config.aspect_ratio_info = bits.getInt(4);
		// Value 15 means an explicit 8-bit width and height follow. Values 6 to 14 match no table
		// row and leave num and den as they were.
		if (config.aspect_ratio_info == 15)
		{
			config.aspect_ratio_info_num = bits.getInt(8);
			config.aspect_ratio_info_den = bits.getInt(8);
		}
		else if (config.aspect_ratio_info < PIXEL_ASPECT.length)
		{
			config.aspect_ratio_info_num = PIXEL_ASPECT[config.aspect_ratio_info][0];
			config.aspect_ratio_info_den = PIXEL_ASPECT[config.aspect_ratio_info][1];
		}
		config.vol_control_parameters = bits.getInt(1);
		if (config.vol_control_parameters == 1)
		{
			bits.skip(3);
			if (bits.getInt(1) == 1)
				bits.skip(15 + 1 + 15 + 1 + 15 + 1 + 3 + 11 + 1 + 15 + 1);
		}
		config.shape = bits.getInt(2);
		// Shape 3 (grayscale) carries a 4-bit shape extension, but only when a version other than
		// 1 was signalled.
		if (config.shape == 3 && config.vo_ver_id != 1)
			bits.skip(4);
		bits.skip(1);
		// vop_time_increment_resolution, kept as the time base denominator. It sits between marker
		// bits.
		config.time_base_den = bits.getInt(16);
		bits.skip(1);
		config.fixed_vop_rate = bits.getInt(1);
		if (config.fixed_vop_rate == 1)
		{
			int incrementBits = 1;
			// Finds the fewest bits (at least 1) that can index the resolution. For 30000, 2^15 =
			// 32768 gives 15 bits; for 25 it gives 5.
			while ((1 << incrementBits) < config.time_base_den)
				incrementBits++;
			config.time_base_num = bits.getInt(incrementBits);
			if (config.time_base_num > 0)
				config.frameRate = (double)config.time_base_den / config.time_base_num;
		}
		// Width and height are only present for rectangular shape; other shapes leave the frame
		// size as it was.
		if (config.shape == 0)
		{
			bits.skip(1);
			config.frameWidth = bits.getInt(13);
			bits.skip(1);
			config.frameHeight = bits.getInt(13);
			bits.skip(1);
			// The bit read is interlaced, so a 0 marks the frame progressive.
			config.progressive_frame = bits.getInt(1) == 0 ? 1 : 0;
		}
		config.displayWidth = config.frameWidth;
		config.displayHeight = config.frameHeight;
		if (config.aspect_ratio_info_num > 0 && config.aspect_ratio_info_den > 0)
			config.displayWidth = config.frameWidth * config.aspect_ratio_info_num / config.aspect_ratio_info_den;
	}

	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		return extractCodecBytes(packet.toArray());
	}

	// the configuration headers in front of the first group of planes or plane; null without a video object layer
	public static byte[] extractCodecBytes(byte[] buf)
	{
		if (buf == null)
			return null;
		int configStart = -1;
		boolean hasVOL = false;
		for(int p = 0; p + 4 <= buf.length; p++)
		{
			if (!isStartCode(buf, p))
				continue;
			int code = buf[p + 3] & 0xff;
			if (code == GOV_START || code == VOP_START)
			{
				// A group-of-planes or plane start code that comes before any configuration, or
				// with no video object layer ahead of it, ends the search with null.
				if (configStart < 0 || !hasVOL)
					return null;
				byte[] codecBytes = new byte[p - configStart];
				System.arraycopy(buf, configStart, codecBytes, 0, codecBytes.length);
				return codecBytes;
			}
			// The first visual object sequence, visual object or video object/layer start code
			// (codes up to 0x2F) marks where the returned bytes begin.
			if (configStart < 0 && (code == VOS_START || code == VO_START || code <= 0x2f))
				configStart = p;
			if (code >= 0x20 && code <= 0x2f)
				hasVOL = true;
		}
		// Data with no group-of-planes or plane start code also gives null, even if it holds
		// complete configuration headers.
		return null;
	}

	// sets the packet's frame type from its video object plane; false when the packet holds none
	public static boolean formatPacket(RTPPacket packet, byte[] configBytes)
	{
		// The scan is bounded by the packet's size rather than the array length, and it needs one
		// byte after the start code.
		int len = packet.getSize();
		byte[] buf = packet.toArray();
		if (buf == null)
			return false;
		for(int p = 0; p + 5 <= len; p++)
		{
			if (isStartCode(buf, p) && (buf[p + 3] & 0xff) == VOP_START)
			{
				// The top two bits after the plane start code are vop_coding_type. 0 (I) becomes a
				// key frame, 2 (B) a disposable frame, and 1 (P) or 3 (S) a P frame.
				int vopCodingType = (buf[p + 4] >> 6) & 0x03;
				int frameType = FLVUtils.FLV_PFRAME;
				if (vopCodingType == 0)
					frameType = FLVUtils.FLV_KFRAME;
				else if (vopCodingType == 2)
					frameType = FLVUtils.FLV_DFRAME;
				packet.setFrameType(frameType);
				packet.clearFragments();
				// Replaces the fragment list with a single fragment covering the whole packet
				// array.
				packet.addFragment(new PacketFragment(buf, 0, len));
				return true;
			}
		}
		return false;
	}
}
