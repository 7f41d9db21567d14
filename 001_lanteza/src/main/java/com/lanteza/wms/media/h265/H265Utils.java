/*
 * Static helpers for H.265 that split an HEVC decoder configuration record into parameter sets and
 * decode the SPS up to the conformance window. They can also build a record from loose parameter
 * sets and collect those sets from a start code delimited frame. decodeHVCC runs breakApartHVCC,
 * then decodeSPS, and adds the length size and the average frame rate from the record. Emulation
 * prevention removal, 32 bit reads and start code splitting are reused from H264Utils.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * H.265 (ITU-T H.265, ISO/IEC 14496-15): the HEVC decoder configuration record (hvcC) and the sequence
 * parameter set.
 */
public class H265Utils
{
	/**
	 * Parameter set NAL unit types, which are 6 bits wide here.
	 */
	public static final int NAL_VPS = 32;
	public static final int NAL_SPS = 33;
	public static final int NAL_PPS = 34;

	public static int nalUnitType(IPacketFragment unit)
	{
		// Bits 1 to 6 of the first header byte: 0x40 gives 32, 0x42 gives 33 and 0x44 gives 34.
		return (unit.getBuffer()[unit.getOffset()] >> 1) & 0x3f;
	}

	public static H265CodecConfigParts breakApartHVCC(byte[] buffer, int offset, int length)
	{
		// The fixed part of the record is 23 bytes, and byte 0 must be version 1. The low 2 bits
		// of byte 21 hold the length size minus one, and byte 22 counts the arrays.
		if (buffer == null || length < 23 || buffer[offset] != 1)
			return null;
		try
		{
			H265CodecConfigParts parts = new H265CodecConfigParts();
			parts.nalUnitLen = (buffer[offset + 21] & 0x03) + 1;
			int pos = offset + 23;
			int end = offset + length;
			int numArrays = buffer[offset + 22] & 0xff;
			// Each array has a type byte (low 6 bits), a 2 byte unit count, then units with 2 byte
			// lengths. The loops stop when too few bytes remain for the next header, but a unit
			// that overruns the end voids the record. The first VPS and the first SPS are kept,
			// along with every PPS.
			for (int i = 0; i < numArrays && pos + 3 <= end; i++)
			{
				int type = buffer[pos] & 0x3f;
				int numNalus = BufferUtils.byteArrayToInt(buffer, pos + 1, 2);
				pos += 3;
				for (int j = 0; j < numNalus && pos + 2 <= end; j++)
				{
					int len = BufferUtils.byteArrayToInt(buffer, pos, 2);
					pos += 2;
					if (pos + len > end)
						return null;
					byte[] nal = new byte[len];
					System.arraycopy(buffer, pos, nal, 0, len);
					pos += len;
					if (type == NAL_VPS && parts.vps == null)
						parts.vps = nal;
					else if (type == NAL_SPS && parts.sps == null)
						parts.sps = nal;
					else if (type == NAL_PPS)
						parts.ppss.add(nal);
				}
			}
			return parts.sps == null ? null : parts;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static H265CodecConfigInfo decodeHVCC(byte[] buffer)
	{
		return buffer == null ? null : decodeHVCC(buffer, 0, buffer.length);
	}

	public static H265CodecConfigInfo decodeHVCC(byte[] buffer, int offset)
	{
		return buffer == null ? null : decodeHVCC(buffer, offset, buffer.length - offset);
	}

	public static H265CodecConfigInfo decodeHVCC(byte[] buffer, int offset, int length)
	{
		H265CodecConfigParts parts = breakApartHVCC(buffer, offset, length);
		if (parts == null)
			return null;
		H265CodecConfigInfo info = decodeSPS(parts.sps, 0, parts.sps.length);
		if (info == null)
			return null;
		info.nalUnitLen = parts.nalUnitLen;
		// Bytes 19 and 20 hold the average frame rate in 1/256 fps, so 7680 gives 30.0. Zero
		// leaves frameRate at 0, because decodeSPS sets none.
		int avgFrameRate = BufferUtils.byteArrayToInt(buffer, offset + 19, 2);
		if (avgFrameRate > 0)
			info.frameRate = avgFrameRate / 256.0;
		return info;
	}

	// decodes a sequence parameter set NAL unit (2 byte header included) up to the picture size
	public static H265CodecConfigInfo decodeSPS(byte[] buffer, int offset, int length)
	{
		try
		{
			// Skips the 2 byte header. The first fields are the VPS id (4 bits),
			// max_sub_layers_minus1 (3) and a nesting flag (1). The general profile, tier and
			// level follow: 2 + 1 + 5 bits, then 32 flags, 48 constraint bits and 8 level bits.
			byte[] rbsp = H264Utils.unescapeRBSP(buffer, offset + 2, length - 2);
			BitReader bits = new BitReader(rbsp);
			H265CodecConfigInfo info = new H265CodecConfigInfo();
			bits.skip(4);
			int maxSubLayersMinus1 = bits.getInt(3);
			bits.skip(1);
			info.profileSpace = bits.getInt(2);
			info.tierFlag = bits.getInt(1) == 1;
			info.profileIDC = bits.getInt(5);
			info.profileCompatibilityFlags = H264Utils.readLong32(bits);
			for (int i = 0; i < 6; i++)
				info.constraintFlags[i] = (byte)bits.getInt(8);
			info.levelIDC = bits.getInt(8);
			// Sub-layer flags come in pairs. With n sub-layers above the first, 2 * (8 - n)
			// alignment bits follow, then 88 profile bits and 8 level bits for each sub-layer that
			// flags them. Example: n = 1 reads 2 flag bits and skips 14.
			boolean[] profilePresent = new boolean[maxSubLayersMinus1];
			boolean[] levelPresent = new boolean[maxSubLayersMinus1];
			for (int i = 0; i < maxSubLayersMinus1; i++)
			{
				profilePresent[i] = bits.getInt(1) == 1;
				levelPresent[i] = bits.getInt(1) == 1;
			}
			if (maxSubLayersMinus1 > 0)
				bits.skip(2 * (8 - maxSubLayersMinus1));
			for (int i = 0; i < maxSubLayersMinus1; i++)
			{
				if (profilePresent[i])
					bits.skip(88);
				if (levelPresent[i])
					bits.skip(8);
			}
			// The SPS id is skipped; width and height are read directly in luma samples.
			bits.readExpGolomb();
			info.chromaFormatIDC = bits.readExpGolomb();
			if (info.chromaFormatIDC == 3)
				bits.skip(1);
			info.frameWidth = bits.readExpGolomb();
			info.frameHeight = bits.readExpGolomb();
			info.displayWidth = info.frameWidth;
			info.displayHeight = info.frameHeight;
			// Window offsets are read as left + right, then top + bottom, in chroma units that are
			// 2 each way for 4:2:0, so a bottom offset of 4 turns 1088 into 1080.
			if (bits.getInt(1) == 1)
			{
				int subWidth = (info.chromaFormatIDC == 1 || info.chromaFormatIDC == 2) ? 2 : 1;
				int subHeight = info.chromaFormatIDC == 1 ? 2 : 1;
				info.displayWidth -= subWidth * (bits.readExpGolomb() + bits.readExpGolomb());
				info.displayHeight -= subHeight * (bits.readExpGolomb() + bits.readExpGolomb());
			}
			// A negative remaining() after the reads gives null.
			return bits.remaining() < 0 ? null : info;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	// an HEVC decoder configuration record (4 byte NAL lengths) from the parameter sets
	public static byte[] codecConfigInfoToHVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		// At least 15 bytes are needed: the 2 byte header, one byte of sub-layer fields and the 12
		// profile, tier and level bytes. The SPS must also decode.
		if (codecConfigInfo == null || codecConfigInfo.sps == null || codecConfigInfo.sps.length < 15)
			return null;
		H265CodecConfigInfo info = decodeSPS(codecConfigInfo.sps, 0, codecConfigInfo.sps.length);
		if (info == null)
			return null;
		// Up to 16 bytes are unescaped so that the 12 profile, tier and level bytes are whole once
		// emulation prevention bytes are gone; they are copied into the record unchanged.
		byte[] ptl = H264Utils.unescapeRBSP(codecConfigInfo.sps, 3, Math.min(codecConfigInfo.sps.length - 3, 16));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(ptl, 0, 12);
		// Fixed fields follow, and chroma_format_idc is the only one taken from the SPS. The last
		// byte's low 2 bits are 3, giving the 4 byte length size that breakApartHVCC reads back.
		out.write(0xf0);
		out.write(0x00);
		out.write(0xfc);
		out.write(0xfc | info.chromaFormatIDC);
		out.write(0xf8);
		out.write(0xf8);
		out.write(0);
		out.write(0);
		out.write(0x0f);
		// Arrays go in VPS, SPS, PPS order. The VPS and PPS arrays are left out when absent, and
		// all PPS units share one array.
		List<byte[][]> arrays = new ArrayList<byte[][]>();
		if (codecConfigInfo.vps != null)
			arrays.add(new byte[][] { new byte[] { NAL_VPS }, codecConfigInfo.vps });
		arrays.add(new byte[][] { new byte[] { NAL_SPS }, codecConfigInfo.sps });
		if (codecConfigInfo.ppss != null && !codecConfigInfo.ppss.isEmpty())
		{
			byte[][] ppsArray = new byte[codecConfigInfo.ppss.size() + 1][];
			ppsArray[0] = new byte[] { NAL_PPS };
			for (int i = 0; i < codecConfigInfo.ppss.size(); i++)
				ppsArray[i + 1] = codecConfigInfo.ppss.get(i);
			arrays.add(ppsArray);
		}
		out.write(arrays.size());
		for (byte[][] array : arrays)
		{
			// 0x80 sets the completeness bit above the 6 bit type; counts and unit lengths are 2
			// byte fields.
			out.write(0x80 | array[0][0]);
			out.write(BufferUtils.intToByteArray(array.length - 1, 2), 0, 2);
			for (int i = 1; i < array.length; i++)
			{
				out.write(BufferUtils.intToByteArray(array[i].length, 2), 0, 2);
				out.write(array[i], 0, array[i].length);
			}
		}
		return out.toByteArray();
	}

	// the parameter sets that a start code delimited frame carries; null without an SPS and a PPS
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int length)
	{
		// Later VPS or SPS units replace earlier ones and every PPS is kept; a VPS is not
		// required.
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		for (IPacketFragment unit : H264Utils.getNALUnitsAnnexB(buffer, offset, length))
		{
			int type = nalUnitType(unit);
			if (type == NAL_VPS)
				info.vps = unit.toByteArray(true);
			else if (type == NAL_SPS)
				info.sps = unit.toByteArray(true);
			else if (type == NAL_PPS)
			{
				if (info.ppss == null)
					info.ppss = new ArrayList<byte[]>();
				info.ppss.add(unit.toByteArray(true));
			}
		}
		return (info.sps == null || info.ppss == null) ? null : info;
	}
}
