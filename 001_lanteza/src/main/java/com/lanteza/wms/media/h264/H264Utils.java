/*
 * Static helpers for H.264 elementary streams that split a frame into NAL units, either by length
 * fields of a given size or by start codes, and then read, convert or re-frame those units.
 * getNALUnits, the length-field splitter, feeds frame type detection, parameter set extraction,
 * length size conversion, start code output and the debug log. getNALUnitsAnnexB serves mixed
 * frames here and start code frames in H265Utils. Configuration records flow from breakApartAVCC
 * into decodeAVCC and then decodeSPS, which removes emulation prevention bytes before reading the
 * bit fields.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * H.264 (ITU-T H.264, ISO/IEC 14496-10 and -15): NAL units in length prefixed (AVC) and start code (Annex B)
 * form, the AVC decoder configuration record (avcC) and the sequence parameter set.
 */
public class H264Utils
{
	/**
	 * NAL unit type values as carried in the low 5 bits of the first header byte, which
	 * nalUnitType reads.
	 */
	public static final int NAL_SLICE = 1;
	public static final int NAL_IDR = 5;
	public static final int NAL_SEI = 6;
	public static final int NAL_SPS = 7;
	public static final int NAL_PPS = 8;
	public static final int NAL_AUD = 9;

	/**
	 * A 4 byte start code; AUD is a whole access unit delimiter unit with this start code already
	 * in front, so it can be emitted as is.
	 */
	public static final byte[] STARTCODE = { 0, 0, 0, 1 };
	public static final byte[] AUD = { 0, 0, 0, 1, 0x09, (byte)0xf0 };

	/**
	 * The profile_idc and level_idc values that isValidProfile and isValidLevel accept; level 9 is
	 * printed as 1b by levelIDCToString.
	 */
	public static final int[] VALID_PROFILES = { 44, 66, 77, 83, 86, 88, 100, 110, 118, 122, 128, 134, 135, 138, 139, 144, 244 };
	public static final int[] VALID_LEVELS = { 9, 10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52, 60, 61, 62 };
	// Table A-1: level, MaxMBPS, MaxFS, MaxBR (kbit/s, Baseline/Main)
	public static final int[][] LEVEL_LIMITS = {
		{ 10, 1485, 99, 64 }, { 11, 3000, 396, 192 }, { 12, 6000, 396, 384 }, { 13, 11880, 396, 768 },
		{ 20, 11880, 396, 2000 }, { 21, 19800, 792, 4000 }, { 22, 20250, 1620, 4000 }, { 30, 40500, 1620, 10000 },
		{ 31, 108000, 3600, 14000 }, { 32, 216000, 5120, 20000 }, { 40, 245760, 8192, 20000 }, { 41, 245760, 8192, 50000 },
		{ 42, 522240, 8704, 50000 }, { 50, 589824, 22080, 135000 }, { 51, 983040, 36864, 240000 }, { 52, 2073600, 36864, 240000 },
		{ 60, 4177920, 139264, 240000 }, { 61, 8355840, 139264, 480000 }, { 62, 16711680, 139264, 800000 } };
	/**
	 * Sample aspect ratios as width and height, indexed by aspect_ratio_idc; decodeSPS uses
	 * indexes 1 up to the last entry and treats 255 as an explicit ratio.
	 */
	public static final int[][] SAR_TABLE = { {0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1} };

	// the NAL units of a length prefixed frame (offset and length of each unit, length field excluded)
	public static List<IPacketFragment> getNALUnits(byte[] buffer, int offset, int length, int nalUnitLen)
	{
		// Each pass reads a length field of nalUnitLen bytes and records the unit after it. A zero
		// or negative length, or one that would run past end, stops the scan and keeps the units
		// found so far, so a damaged frame yields a shorter list rather than an error. Example:
		// with nalUnitLen 4, bytes 00 00 00 02 65 88 give one unit of length 2 at offset + 4.
		List<IPacketFragment> units = new ArrayList<IPacketFragment>();
		int pos = offset;
		int end = offset + length;
		while (pos + nalUnitLen <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			units.add(new PacketFragment(buffer, pos, nalLen));
			pos += nalLen;
		}
		return units;
	}

	// the NAL units of a start code delimited (Annex B) frame
	public static List<IPacketFragment> getNALUnitsAnnexB(byte[] buffer, int offset, int length)
	{
		// Looks for the 3 byte pattern 00 00 01, so a 4 byte start code is matched one byte late.
		// Bytes before the first start code are dropped, and a buffer with no start code gives an
		// empty list.
		List<IPacketFragment> units = new ArrayList<IPacketFragment>();
		int end = offset + length;
		int start = -1;
		int pos = offset;
		while (pos + 3 <= end)
		{
			if (buffer[pos] == 0 && buffer[pos + 1] == 0 && buffer[pos + 2] == 1)
			{
				if (start >= 0)
				{
					// Trailing zero bytes are cut from the finished unit, which removes the extra
					// zero of a 4 byte start code and any padding; a unit made only of zeros is
					// skipped.
					int unitEnd = pos;
					while (unitEnd > start && buffer[unitEnd - 1] == 0)
						unitEnd--;
					if (unitEnd > start)
						units.add(new PacketFragment(buffer, start, unitEnd - start));
				}
				pos += 3;
				start = pos;
			}
			else
				pos++;
		}
		// The last unit runs to end and is not trimmed.
		if (start >= 0 && start < end)
			units.add(new PacketFragment(buffer, start, end - start));
		return units;
	}

	/**
	 * Example: header 0x67 gives 7 (SPS) and 0x65 gives 5 (IDR). The unit must hold at least one
	 * byte.
	 */
	public static int nalUnitType(IPacketFragment unit)
	{
		return unit.getBuffer()[unit.getOffset()] & 0x1f;
	}

	// removes the emulation prevention bytes (00 00 03)
	public static byte[] unescapeRBSP(byte[] buffer, int offset, int length)
	{
		// Drops a 03 that follows two zero bytes and restarts the zero count, so 00 00 03 01
		// becomes 00 00 01; a 03 after only one zero is kept.
		ByteArrayOutputStream out = new ByteArrayOutputStream(length);
		int zeros = 0;
		for (int i = offset; i < offset + length; i++)
		{
			int b = buffer[i] & 0xff;
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	// inserts emulation prevention bytes
	public static byte[] escapeRBSP(byte[] buffer, int offset, int length)
	{
		// Inserts 03 before any byte of value 0 to 3 that follows two zeros, so 00 00 01 becomes
		// 00 00 03 01, and restarts the zero count after each insert. This undoes unescapeRBSP.
		ByteArrayOutputStream out = new ByteArrayOutputStream(length + 16);
		int zeros = 0;
		for (int i = offset; i < offset + length; i++)
		{
			int b = buffer[i] & 0xff;
			if (zeros >= 2 && b <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	public static int readSignedExpGolomb(BitReader bits)
	{
		// Maps the unsigned code k to 0, 1, -1, 2, -2 and so on: odd k gives (k + 1) / 2, even k
		// gives -(k / 2). So k = 3 yields 2 and k = 4 yields -2.
		int k = bits.readExpGolomb();
		return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
	}

	public static long readLong32(BitReader bits)
	{
		// Two 16 bit halves are joined in a long, so a 32 bit field with its top bit set stays
		// positive, as it could not in an int.
		return ((long)bits.getInt(16) << 16) | bits.getInt(16);
	}

	public static H264CodecConfigParts breakApartAVCC(byte[] buffer, int offset, int length)
	{
		// Byte 0 must be configuration version 1, and at least 7 bytes are needed.
		if (buffer == null || length < 7 || buffer[offset] != 1)
			return null;
		try
		{
			H264CodecConfigParts parts = new H264CodecConfigParts();
			parts.profileLevel = new byte[] { buffer[offset + 1], buffer[offset + 2], buffer[offset + 3] };
			// The length field size is the low 2 bits of byte 4 plus one, so 0xFF gives 4.
			parts.nalUnitLen = (buffer[offset + 4] & 0x03) + 1;
			int pos = offset + 5;
			int end = offset + length;
			// The low 5 bits of byte 5 count the SPS units. Every one is stepped over but only the
			// first is kept, and a truncated SPS voids the whole record.
			int numSPS = buffer[pos++] & 0x1f;
			for (int i = 0; i < numSPS; i++)
			{
				int len = BufferUtils.byteArrayToInt(buffer, pos, 2);
				pos += 2;
				if (pos + len > end)
					return null;
				byte[] sps = new byte[len];
				System.arraycopy(buffer, pos, sps, 0, len);
				if (parts.sps == null)
					parts.sps = sps;
				pos += len;
			}
			// The PPS part is optional: a record that ends after the SPS units still parses, and a
			// truncated PPS only ends the list. Any out of bounds read falls into the catch and
			// gives null.
			if (pos < end)
			{
				int numPPS = buffer[pos++] & 0xff;
				for (int i = 0; i < numPPS && pos + 2 <= end; i++)
				{
					int len = BufferUtils.byteArrayToInt(buffer, pos, 2);
					pos += 2;
					if (pos + len > end)
						break;
					byte[] pps = new byte[len];
					System.arraycopy(buffer, pos, pps, 0, len);
					parts.ppss.add(pps);
					pos += len;
				}
			}
			// A record with zero SPS units is rejected.
			return parts.sps == null ? null : parts;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] buffer)
	{
		return buffer == null ? null : decodeAVCC(buffer, 0, buffer.length);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] buffer, int offset)
	{
		// Takes the rest of the buffer from offset.
		return buffer == null ? null : decodeAVCC(buffer, offset, buffer.length - offset);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] buffer, int offset, int length)
	{
		H264CodecConfigParts parts = breakApartAVCC(buffer, offset, length);
		if (parts == null)
			return null;
		// The length size comes from the record; every other field comes from its first SPS.
		H264CodecConfigInfo info = decodeSPS(parts.sps, 0, parts.sps.length);
		if (info != null)
			info.nalUnitLen = parts.nalUnitLen;
		return info;
	}

	// decodes a sequence parameter set NAL unit (header byte included)
	public static H264CodecConfigInfo decodeSPS(byte[] buffer, int offset, int length)
	{
		try
		{
			// Skips the one byte NAL header and removes emulation prevention bytes first, because
			// the bit positions read below hold only for the unescaped payload. Input that makes a
			// read throw gives null.
			byte[] rbsp = unescapeRBSP(buffer, offset + 1, length - 1);
			BitReader bits = new BitReader(rbsp);
			H264CodecConfigInfo info = new H264CodecConfigInfo();
			info.profileIDC = bits.getInt(8);
			info.constraintFlags = bits.getInt(8);
			info.levelIDC = bits.getInt(8);
			// seq_parameter_set_id is read and discarded.
			bits.readExpGolomb();
			int p = info.profileIDC;
			// Only these profiles carry chroma format, bit depths and scaling lists. For the
			// others, chromaFormatIDC keeps the info object's initial value.
			if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
			{
				info.chromaFormatIDC = bits.readExpGolomb();
				if (info.chromaFormatIDC == 3)
					bits.skip(1);
				// The luma and chroma bit depths and the lossless bypass flag are skipped; the
				// next bit says whether scaling lists follow.
				bits.readExpGolomb();
				bits.readExpGolomb();
				bits.skip(1);
				if (bits.getInt(1) == 1)
				{
					// There are 8 lists, or 12 for 4:4:4; the first 6 hold 16 entries and the rest
					// 64. Their bits are consumed but their values are not kept.
					for (int i = 0; i < (info.chromaFormatIDC != 3 ? 8 : 12); i++)
					{
						if (bits.getInt(1) == 0)
							continue;
						int size = i < 6 ? 16 : 64;
						int last = 8, next = 8;
						// A delta is read only while next is non-zero; next 0 means the rest of
						// the list repeats last and no more bits belong to it. Example: last 8
						// with delta -8 gives next 0 and ends the list.
						for (int j = 0; j < size && next != 0; j++)
						{
							next = (last + readSignedExpGolomb(bits) + 256) % 256;
							last = next == 0 ? last : next;
						}
					}
				}
			}
			// log2_max_frame_num is skipped. The picture order count type then decides what
			// follows: one value for type 0; a flag, two offsets and a counted list of offsets for
			// type 1; nothing for type 2.
			bits.readExpGolomb();
			int pocType = bits.readExpGolomb();
			if (pocType == 0)
				bits.readExpGolomb();
			else if (pocType == 1)
			{
				bits.skip(1);
				readSignedExpGolomb(bits);
				readSignedExpGolomb(bits);
				int cycle = bits.readExpGolomb();
				for (int i = 0; i < cycle; i++)
					readSignedExpGolomb(bits);
			}
			// max_num_ref_frames and the gaps flag are skipped.
			bits.readExpGolomb();
			bits.skip(1);
			// Sizes arrive in units minus one. The height counts map units, which are field pairs
			// when frame_mbs_only is 0, hence the factor (2 - frameMbsOnly) below.
			int widthMbs = bits.readExpGolomb() + 1;
			int heightMapUnits = bits.readExpGolomb() + 1;
			int frameMbsOnly = bits.getInt(1);
			if (frameMbsOnly == 0)
				bits.skip(1);
			bits.skip(1);
			// This is the coded size before cropping, always a multiple of 16. Example: 120 and 68
			// units with frame_mbs_only 1 give 1920x1088.
			info.width = widthMbs * 16;
			info.height = (2 - frameMbsOnly) * heightMapUnits * 16;
			int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
			if (bits.getInt(1) == 1)
			{
				cropLeft = bits.readExpGolomb();
				cropRight = bits.readExpGolomb();
				cropTop = bits.readExpGolomb();
				cropBottom = bits.readExpGolomb();
			}
			// Crop offsets count chroma units. Horizontally the unit is 2 for 4:2:0 and 4:2:2.
			// Vertically it is 2 for 4:2:0, doubled for field coding. Example: 1088 with
			// cropBottom 4 in 4:2:0 frames gives 1088 - 8 = 1080.
			int cropUnitX = (info.chromaFormatIDC == 1 || info.chromaFormatIDC == 2) ? 2 : 1;
			int cropUnitY = (info.chromaFormatIDC == 1 ? 2 : 1) * (2 - frameMbsOnly);
			info.displayWidth = info.width - (cropLeft + cropRight) * cropUnitX;
			info.displayHeight = info.height - (cropTop + cropBottom) * cropUnitY;

			// VUI parameters are read only as far as the aspect ratio and timing info; the flags
			// in between only decide how many bits to skip.
			if (bits.getInt(1) == 1)
			{
				if (bits.getInt(1) == 1)
				{
					int idc = bits.getInt(8);
					// 255 means an explicit 16 bit width and height follow. Other values index
					// SAR_TABLE, and 0 or an out of range index leaves the ratio unset.
					if (idc == 255)
					{
						info.sarWidth = bits.getInt(16);
						info.sarHeight = bits.getInt(16);
					}
					else if (idc > 0 && idc < SAR_TABLE.length)
					{
						info.sarWidth = SAR_TABLE[idc][0];
						info.sarHeight = SAR_TABLE[idc][1];
					}
				}
				// Overscan info: a presence flag, then one value bit.
				if (bits.getInt(1) == 1)
					bits.skip(1);
				// Video signal type: 4 bits of format and range, then 24 bits of colour
				// description when its flag is set.
				if (bits.getInt(1) == 1)
				{
					bits.skip(4);
					if (bits.getInt(1) == 1)
						bits.skip(24);
				}
				// Chroma sample location: two Exp-Golomb values.
				if (bits.getInt(1) == 1)
				{
					bits.readExpGolomb();
					bits.readExpGolomb();
				}
				if (bits.getInt(1) == 1)
				{
					// The frame rate is time_scale / (2 * num_units_in_tick); for example, 60000 /
					// (2 * 1001) gives 29.97. It is set only when both values are positive and
					// remaining() is not negative after the reads.
					long unitsInTick = readLong32(bits);
					long timeScale = readLong32(bits);
					if (unitsInTick > 0 && timeScale > 0 && bits.remaining() >= 0)
						info.frameRate = (double)timeScale / (2.0 * unitsInTick);
				}
			}
			// A non-square sample aspect ratio widens the display width: 1440 with 4:3 gives 1440
			// * 4 / 3 = 1920. The height is left as is.
			if (info.sarWidth > 0 && info.sarHeight > 0 && info.sarWidth != info.sarHeight)
				info.displayWidth = info.displayWidth * info.sarWidth / info.sarHeight;
			return info;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		return codecConfigInfoToAVCC(codecConfigInfo, null);
	}

	// an AVC decoder configuration record (4 byte NAL lengths); profileLevel overrides the SPS's profile-level-id
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo, byte[] profileLevel)
	{
		// The SPS needs at least the header plus the profile, constraint and level bytes. A
		// missing PPS list is passed on as an empty list instead of failing.
		if (codecConfigInfo == null || codecConfigInfo.sps == null || codecConfigInfo.sps.length < 4)
			return null;
		List<byte[]> ppss = codecConfigInfo.ppss == null ? new ArrayList<byte[]>() : codecConfigInfo.ppss;
		return RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, ppss, profileLevel);
	}

	/**
	 * Keeps the last SPS and every PPS in order and ignores all other types. It gives null unless
	 * the units hold at least one of each.
	 */
	private static final RTPPacketCodecConfigInfo collectCodecConfig(List<IPacketFragment> units)
	{
		RTPPacketCodecConfigInfo info = null;
		for (IPacketFragment unit : units)
		{
			int type = nalUnitType(unit);
			if (type != NAL_SPS && type != NAL_PPS)
				continue;
			if (info == null)
				info = new RTPPacketCodecConfigInfo();
			byte[] bytes = unit.toByteArray(true);
			if (type == NAL_SPS)
				info.sps = bytes;
			else
			{
				if (info.ppss == null)
					info.ppss = new ArrayList<byte[]>();
				info.ppss.add(bytes);
			}
		}
		return (info == null || info.sps == null || info.ppss == null) ? null : info;
	}

	// the parameter sets that a frame of 4 byte length prefixed NAL units (an encoder's output) carries; null without both
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int length)
	{
		return extractCodecConfigFromFrame(buffer, offset, length, 4);
	}

	// the parameter sets that a length prefixed frame carries; null without both
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int length, int nalUnitLen)
	{
		return collectCodecConfig(getNALUnits(buffer, offset, length, nalUnitLen));
	}

	// the FLV frame type of a length prefixed frame: key for an IDR picture, disposable when no slice is a reference
	public static int extractFrameType(byte[] buffer, int offset, int length, int nalUnitLen)
	{
		// An IDR unit anywhere returns key at once. Otherwise types 1 to 4 count as slices, and
		// nal_ref_idc (header bits 0x60) marks a reference: header 0x01 is non-reference, 0x41 is
		// reference. Any reference slice gives an inter frame, and so does a frame with no slice
		// at all.
		boolean hasSlice = false;
		boolean isReference = false;
		for (IPacketFragment unit : getNALUnits(buffer, offset, length, nalUnitLen))
		{
			int header = unit.getBuffer()[unit.getOffset()] & 0xff;
			int type = header & 0x1f;
			if (type == NAL_IDR)
				return FLVUtils.FLV_KFRAME;
			if (type >= NAL_SLICE && type <= 4)
			{
				hasSlice = true;
				isReference |= (header & 0x60) != 0;
			}
		}
		return (hasSlice && !isReference) ? FLVUtils.FLV_DFRAME : FLVUtils.FLV_PFRAME;
	}

	public static void getSEINALUnits(byte[] buffer, int offset, int length, List seiNALUnits, int nalUnitLen)
	{
		// Each SEI unit is copied into a new fragment and appended to the caller's list, which is
		// not cleared first.
		for (IPacketFragment unit : getNALUnits(buffer, offset, length, nalUnitLen))
		{
			if (nalUnitType(unit) == NAL_SEI)
				seiNALUnits.add(new PacketFragment(unit.toByteArray(true)));
		}
	}

	// rewrites a length prefixed frame with length fields of another size; null when the frame doesn't parse
	public static byte[] fixNALUnitSizeLen(byte[] buffer, int offset, int length, int srcNALUnitLen, int dstNALUnitLen)
	{
		// consumed adds the old field size and each unit length. If the scan stopped early on a
		// bad length or left trailing bytes, consumed differs from length and the result is null.
		// Example: units of 10 and 20 bytes with 2 byte fields fill 34 bytes; with 4 byte fields
		// the output is 38.
		List<IPacketFragment> units = getNALUnits(buffer, offset, length, srcNALUnitLen);
		ByteArrayOutputStream out = new ByteArrayOutputStream(length + units.size() * 4);
		int consumed = 0;
		for (IPacketFragment unit : units)
		{
			out.write(BufferUtils.intToByteArray(unit.getLen(), dstNALUnitLen), 0, dstNALUnitLen);
			out.write(unit.getBuffer(), unit.getOffset(), unit.getLen());
			consumed += srcNALUnitLen + unit.getLen();
		}
		return (units.isEmpty() || consumed != length) ? null : out.toByteArray();
	}

	/**
	 * A frame of 4 byte length prefixed NAL units of which some hold start code delimited units: mode bit 1 splits
	 * those units apart, mode bit 2 reads a frame that starts with a start code as Annex B. Returns the whole new
	 * buffer, the bytes before offset included.
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] buffer, int offset, int length, int mode)
	{
		List<IPacketFragment> units = null;
		// True for a 00 00 01 or a 00 00 00 01 prefix.
		boolean startsWithStartCode = length >= 4 && buffer[offset] == 0 && buffer[offset + 1] == 0 && (buffer[offset + 2] == 1 || (buffer[offset + 2] == 0 && buffer[offset + 3] == 1));
		if ((mode & 2) != 0 && startsWithStartCode)
			units = getNALUnitsAnnexB(buffer, offset, length);
		else
		{
			// Otherwise the frame is split by 4 byte lengths, and with mode bit 1 each unit is
			// searched for start codes.
			units = getNALUnits(buffer, offset, length, 4);
			if ((mode & 1) != 0)
			{
				List<IPacketFragment> split = new ArrayList<IPacketFragment>();
				for (IPacketFragment unit : units)
				{
					List<IPacketFragment> inner = getNALUnitsAnnexB(unit.getBuffer(), unit.getOffset(), unit.getLen());
					// The inner split finds units only when a start code is present, and each then
					// starts after one, so this branch takes any unit holding a start code. Bytes
					// before the first start code become their own piece, minus 3 bytes of start
					// code; when the unit begins with 00 00 01, that piece has length 0.
					if (inner.size() > 1 || (inner.size() == 1 && inner.get(0).getOffset() != unit.getOffset()))
					{
						if (inner.get(0).getOffset() > unit.getOffset())
							split.add(new PacketFragment(unit.getBuffer(), unit.getOffset(), inner.get(0).getOffset() - 3 - unit.getOffset()));
						split.addAll(inner);
					}
					else
						split.add(unit);
				}
				units = split;
			}
		}
		// Bytes before offset are copied unchanged, then each piece is written behind a new 4 byte
		// length; zero length pieces are dropped here.
		ByteArrayOutputStream out = new ByteArrayOutputStream(offset + length + 16);
		out.write(buffer, 0, offset);
		for (IPacketFragment unit : units)
		{
			if (unit.getLen() <= 0)
				continue;
			out.write(BufferUtils.intToByteArray(unit.getLen(), 4), 0, 4);
			out.write(unit.getBuffer(), unit.getOffset(), unit.getLen());
		}
		return out.toByteArray();
	}

	// a 4 byte length prefixed frame as start code delimited NAL units: access unit delimiter first, parameter sets before a key frame
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buffer, int offset, int length, int frameType, H264CodecConfigParts codecConfigParts)
	{
		PacketFragmentList list = new PacketFragmentList();
		List<IPacketFragment> units = getNALUnits(buffer, offset, length, 4);
		// Parameter sets are added only for a key frame, only when config parts are given, and
		// only when the frame has no SPS of its own.
		boolean needParameterSets = frameType == FLVUtils.FLV_KFRAME && codecConfigParts != null;
		for (IPacketFragment unit : units)
			needParameterSets &= nalUnitType(unit) != NAL_SPS;
		// When the frame does not open with an AUD, one is emitted first with the parameter sets
		// right after it. Otherwise the sets go after the frame's own AUD in the loop below.
		// Either way they appear at most once.
		if (units.isEmpty() || nalUnitType(units.get(0)) != NAL_AUD)
		{
			list.addPacketFragment(new PacketFragment(AUD));
			if (needParameterSets)
				list.addPacketFragment(new PacketFragment(parameterSetsAnnexB(codecConfigParts)));
			needParameterSets = false;
		}
		for (IPacketFragment unit : units)
		{
			// Each unit gets a separate 4 byte start code fragment in front of it.
			list.addPacketFragment(new PacketFragment(STARTCODE));
			list.addPacketFragment(unit);
			if (needParameterSets && nalUnitType(unit) == NAL_AUD)
			{
				list.addPacketFragment(new PacketFragment(parameterSetsAnnexB(codecConfigParts)));
				needParameterSets = false;
			}
		}
		return list;
	}

	private static final byte[] parameterSetsAnnexB(H264CodecConfigParts codecConfigParts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The SPS comes first, then each PPS, each behind a 4 byte start code. codecConfigParts
		// must not be null; configPartsToSmoothPrivateData checks this.
		if (codecConfigParts.sps != null)
		{
			out.write(STARTCODE, 0, 4);
			out.write(codecConfigParts.sps, 0, codecConfigParts.sps.length);
		}
		for (byte[] pps : codecConfigParts.ppss)
		{
			out.write(STARTCODE, 0, 4);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	// Smooth Streaming CodecPrivateData: the parameter sets, start code delimited
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts codecConfigParts)
	{
		return codecConfigParts == null ? null : parameterSetsAnnexB(codecConfigParts);
	}

	public static void debugNALUntits(byte[] buffer, int offset, int length)
	{
		StringBuilder sb = new StringBuilder("H264Utils.debugNALUnits:");
		// Assumes 4 byte length fields and logs each unit as [type:length].
		for (IPacketFragment unit : getNALUnits(buffer, offset, length, 4))
			sb.append(" [").append(nalUnitTypeToStr(nalUnitType(unit))).append(":").append(unit.getLen()).append("]");
		WMSLoggerFactory.getLogger(H264Utils.class).info(sb.toString());
	}

	// the lowest level whose frame size, macroblock rate and bit rate (bits/s) limits fit
	public static int estimateLevel(int width, int height, double frameRate, int bitrate)
	{
		// Frame size is counted in macroblocks, rounded up. A missing frame rate counts as 30, and
		// bitrate is divided by 1000 to compare with the table. Rows rise in level, so the first
		// fit is the lowest level. Example: 1280x720 at 30 fps and 3000000 bits/s gives 3600
		// macroblocks and 108000 per second, first fitting level 31. When no row fits, the highest
		// level is returned.
		int frameSize = ((width + 15) / 16) * ((height + 15) / 16);
		double mbRate = frameSize * (frameRate > 0 ? frameRate : 30);
		for (int[] limits : LEVEL_LIMITS)
		{
			if (frameSize <= limits[2] && mbRate <= limits[1] && bitrate / 1000 <= limits[3])
				return limits[0];
		}
		return LEVEL_LIMITS[LEVEL_LIMITS.length - 1][0];
	}

	public static boolean isValidProfile(int profileIDC)
	{
		for (int profile : VALID_PROFILES)
			if (profile == profileIDC)
				return true;
		return false;
	}

	public static boolean isValidLevel(int levelIDC)
	{
		for (int level : VALID_LEVELS)
			if (level == levelIDC)
				return true;
		return false;
	}

	public static String levelIDCToString(int levelIDC)
	{
		// 9 stands for level 1b. Other values split into tens and units, so 31 gives "3.1".
		if (levelIDC == 9)
			return "1b";
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	public static String profileIDCToString(int profileIDC)
	{
		switch(profileIDC)
		{
			case 66: return "Baseline";
			case 77: return "Main";
			case 88: return "Extended";
			case 100: return "High";
			case 110: return "High 10";
			case 122: return "High 4:2:2";
			case 244: return "High 4:4:4";
			case 44: return "CAVLC 4:4:4";
			case 83: return "Scalable Baseline";
			case 86: return "Scalable High";
			case 118: return "Multiview High";
			case 128: return "Stereo High";
			// Unlisted values come back as their number.
			default: return "" + profileIDC;
		}
	}

	public static String nalUnitTypeToStr(int type)
	{
		switch(type)
		{
			case 1: return "slice";
			case 2: return "slice-A";
			case 3: return "slice-B";
			case 4: return "slice-C";
			case 5: return "IDR";
			case 6: return "SEI";
			case 7: return "SPS";
			case 8: return "PPS";
			case 9: return "AUD";
			case 10: return "end-of-sequence";
			case 11: return "end-of-stream";
			case 12: return "filler";
			// Unlisted values, reserved types included, come back as type-N.
			default: return "type-" + type;
		}
	}
}
