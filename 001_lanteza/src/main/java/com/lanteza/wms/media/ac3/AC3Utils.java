/*
 * Reads AC-3 and E-AC-3 syncframe headers into AC3Frame, converts an AC3Frame to and from the
 * dac3/dec3 box, and builds the WAVEFORMATEX private data and AudioPurposeCS term that streaming
 * formats need. A frame decoded from a syncframe carries frameSize and an exact samplesPerFrame,
 * while one decoded from a box leaves frameSize at 0 and assumes 1536 samples. Both paths derive
 * channels and channelLayout through setChannels.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;

/**
 * AC-3 and E-AC-3 (ETSI TS 102 366): syncframe headers, the dac3/dec3 codec config boxes (annex F) and
 * what the streaming formats make of them.
 */
public class AC3Utils
{
	public static final int SYNCWORD = 0x0B77;
	/**
	 * Indexed by fscod; fscod 3 is rejected everywhere except in E-AC-3 syncframes, where it
	 * selects SAMPLERATES_REDUCED by a second 2 bit code.
	 */
	public static final int[] SAMPLERATES = { 48000, 44100, 32000 };
	public static final int[] SAMPLERATES_REDUCED = { 24000, 22050, 16000 };
	/**
	 * Both indexed by acmod; setChannels adds lfeon to the count and ORs it into the low bit, so
	 * acmod 7 with lfeon 1 gives 6 channels.
	 */
	public static final int[] ACMOD_CHANNELS = { 2, 1, 2, 3, 3, 4, 4, 5 };
	public static final int[] ACMOD_LAYOUT = { 0xA000, 0x4000, 0xA000, 0xE000, 0xA100, 0xE100, 0xB800, 0xF800 };
	/**
	 * kbit/s, indexed by frmsizecod / 2 or by the dac3 bit rate code.
	 */
	public static final int[] BITRATES = { 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640 };
	public static final int[] EAC3_BLOCKS = { 1, 2, 3, 6 };
	// syncframe size in 16 bit words by fscod and frmsizecod
	public static final int[][] FRAMESIZES = {
		{ 64, 64, 80, 80, 96, 96, 112, 112, 128, 128, 160, 160, 192, 192, 224, 224, 256, 256, 320, 320, 384, 384, 448, 448, 512, 512, 640, 640, 768, 768, 896, 896, 1024, 1024, 1152, 1152, 1280, 1280 },
		{ 69, 70, 87, 88, 104, 105, 121, 122, 139, 140, 174, 175, 208, 209, 243, 244, 278, 279, 348, 349, 417, 418, 487, 488, 557, 558, 696, 697, 835, 836, 975, 976, 1114, 1115, 1253, 1254, 1393, 1394 },
		{ 96, 96, 120, 120, 144, 144, 168, 168, 192, 192, 240, 240, 288, 288, 336, 336, 384, 384, 480, 480, 576, 576, 672, 672, 768, 768, 960, 960, 1152, 1152, 1344, 1344, 1536, 1536, 1728, 1728, 1920, 1920 } };

	public static final int WAVE_FORMAT_AC3 = 0x2000;

	private static final void setChannels(AC3Frame frame)
	{
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		frame.channelLayout = ACMOD_LAYOUT[frame.acmod] | frame.lfeon;
	}

	// decodes the syncframe header at offset; null when there is none
	public static AC3Frame decodeAC3Frame(byte[] buffer, int offset, int length)
	{
		// The reads below reach at most byte 7 after offset, so 8 bytes must be there in both
		// length and array.
		if (buffer == null || length < 8 || offset < 0 || offset + 8 > buffer.length)
			return null;
		if (BufferUtils.byteArrayToInt(buffer, offset, 2) != SYNCWORD)
			return null;

		AC3Frame frame = new AC3Frame();
		// bsid is the top five bits of byte 5 in both header layouts and picks the layout: up to
		// 10 is AC-3, 11 to 16 E-AC-3, higher is rejected.
		frame.bsid = (buffer[offset + 5] & 0xff) >> 3;
		BitReader bits = null;
		if (frame.bsid <= 10)
		{
			frame.fscod = (buffer[offset + 4] & 0xff) >> 6;
			int frmsizecod = buffer[offset + 4] & 0x3f;
			// frmsizecod 38 and above lies past the 38 columns of FRAMESIZES.
			if (frame.fscod == 3 || frmsizecod >= 38)
				return null;
			frame.sampleRate = SAMPLERATES[frame.fscod];
			// E.g. fscod 0, frmsizecod 8: 128 words, 256 bytes, bit rate code 4, 64 kbit/s.
			frame.frameSize = FRAMESIZES[frame.fscod][frmsizecod] * 2;
			frame.bitRateCode = frmsizecod >> 1;
			frame.dataRate = BITRATES[frame.bitRateCode];
			frame.samplesPerFrame = 1536;
			frame.bsmod = buffer[offset + 5] & 0x07;
			bits = new BitReader(buffer, offset + 6, length - 6);
			frame.acmod = bits.getInt(3);
			// Skips the 2 bit cmixlev, surmixlev and dsurmod fields that only some channel modes
			// carry, so that lfeon is read at its place.
			if ((frame.acmod & 1) != 0 && frame.acmod != 1)
				bits.skip(2);
			if ((frame.acmod & 4) != 0)
				bits.skip(2);
			if (frame.acmod == 2)
				bits.skip(2);
			frame.lfeon = bits.getInt(1);
		}
		else if (frame.bsid <= 16)
		{
			frame.eac3 = true;
			bits = new BitReader(buffer, offset + 2, length - 2);
			bits.skip(2 + 3);
			frame.frameSize = (bits.getInt(11) + 1) * 2;
			frame.fscod = bits.getInt(2);
			int numblkscod = 3;
			// Here the block count field holds the reduced rate code, so numblkscod stays 3: six
			// blocks, 1536 samples.
			if (frame.fscod == 3)
			{
				int fscod2 = bits.getInt(2);
				if (fscod2 == 3)
					return null;
				frame.sampleRate = SAMPLERATES_REDUCED[fscod2];
			}
			else
			{
				numblkscod = bits.getInt(2);
				frame.sampleRate = SAMPLERATES[frame.fscod];
			}
			frame.samplesPerFrame = 256 * EAC3_BLOCKS[numblkscod];
			frame.acmod = bits.getInt(3);
			frame.lfeon = bits.getInt(1);
			// E.g. 768 bytes at 48 kHz with 1536 samples: 768*8*48000/1536/1000 = 192 kbit/s.
			frame.dataRate = (int)((long)frame.frameSize * 8 * frame.sampleRate / frame.samplesPerFrame / 1000);
		}
		else
			return null;
		setChannels(frame);
		return frame;
	}

	// the dac3 (AC-3) or dec3 (E-AC-3, one independent substream) box payload
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		byte[] config = new byte[frame.eac3 ? 5 : 3];
		BitWriter bits = new BitWriter(config);
		if (frame.eac3)
		{
			// data_rate, then num_ind_sub 0 (one independent substream), then that substream's
			// fields with reserved bits, asvc and num_dep_sub written as 0: 40 bits in all.
			bits.putInt(13, frame.dataRate);
			bits.putInt(3, 0);
			bits.putInt(2, frame.fscod);
			bits.putInt(5, frame.bsid);
			bits.putInt(1, 0);
			bits.putInt(1, 0);
			bits.putInt(3, frame.bsmod);
			bits.putInt(3, frame.acmod);
			bits.putInt(1, frame.lfeon);
			bits.putInt(3, 0);
			bits.putInt(4, 0);
			bits.putInt(1, 0);
		}
		else
		{
			// 24 bits in all, ending in 5 reserved bits.
			bits.putInt(2, frame.fscod);
			bits.putInt(5, frame.bsid);
			bits.putInt(3, frame.bsmod);
			bits.putInt(3, frame.acmod);
			bits.putInt(1, frame.lfeon);
			bits.putInt(5, frame.bitRateCode);
			bits.putInt(5, 0);
		}
		return config;
	}

	// a dac3 payload has 3 bytes, a dec3 payload at least 5
	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		return codecConfig != null && codecConfig.length > 3;
	}

	public static AC3Frame codecConfigToAC3Frame(byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		return boxToAC3Frame(codecConfig, 0, codecConfig.length, isCodecConfigEAC3(codecConfig));
	}

	// decodes a dac3/dec3 payload, or a whole dac3/dec3 box
	public static AC3Frame boxToAC3Frame(byte[] box, int offset, int length, boolean isDEC3)
	{
		if (box == null || length < 3)
			return null;
		// A whole box is recognised by 'd', 'c', '3' at bytes 4, 6 and 7 (byte 5 may be 'a' or
		// 'e') and at least 3 payload bytes; its 8 byte header is skipped.
		if (length >= 11 && box[offset + 4] == 'd' && box[offset + 6] == 'c' && box[offset + 7] == '3')
		{
			offset += 8;
			length -= 8;
		}
		AC3Frame frame = new AC3Frame();
		BitReader bits = new BitReader(box, offset, length);
		if (isDEC3)
		{
			if (length < 5)
				return null;
			frame.eac3 = true;
			frame.dataRate = bits.getInt(13);
			bits.skip(3);
			frame.fscod = bits.getInt(2);
			frame.bsid = bits.getInt(5);
			bits.skip(2);
			frame.bsmod = bits.getInt(3);
			frame.acmod = bits.getInt(3);
			frame.lfeon = bits.getInt(1);
			frame.samplesPerFrame = 1536;
		}
		else
		{
			frame.fscod = bits.getInt(2);
			frame.bsid = bits.getInt(5);
			frame.bsmod = bits.getInt(3);
			frame.acmod = bits.getInt(3);
			frame.lfeon = bits.getInt(1);
			// A 5 bit code can exceed the 19 entries of BITRATES, so it is clamped to the last.
			frame.bitRateCode = Math.min(bits.getInt(5), BITRATES.length - 1);
			frame.dataRate = BITRATES[frame.bitRateCode];
		}
		if (frame.fscod == 3)
			return null;
		frame.sampleRate = SAMPLERATES[frame.fscod];
		setChannels(frame);
		return frame;
	}

	// the whole dac3 or dec3 box
	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		byte[] config = getCodecConfig(frame);
		byte[] box = new byte[8 + config.length];
		// The size counts the 8 header bytes: 11 for dac3, 13 for dec3.
		BufferUtils.intToByteArray(box.length, box, 0, 4);
		box[4] = 'd';
		box[5] = frame.eac3 ? (byte)'e' : (byte)'a';
		box[6] = 'c';
		box[7] = '3';
		System.arraycopy(config, 0, box, 8, config.length);
		return box;
	}

	// WAVEFORMATEX (little endian) with the codec config box as its extra data
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] box)
	{
		int extra = box == null ? 0 : box.length;
		byte[] data = new byte[18 + extra];
		BufferUtils.intToByteArray(WAVE_FORMAT_AC3, data, 0, 2, true);
		BufferUtils.intToByteArray(frame.channels, data, 2, 2, true);
		BufferUtils.intToByteArray(frame.sampleRate, data, 4, 4, true);
		// kbit/s to bytes per second: 192 gives 24000.
		BufferUtils.intToByteArray(frame.dataRate * 1000 / 8, data, 8, 4, true);
		// Block align is the syncframe size, 0 for a frame decoded from a box.
		BufferUtils.intToByteArray(frame.frameSize, data, 12, 2, true);
		BufferUtils.intToByteArray(0, data, 14, 2, true);
		BufferUtils.intToByteArray(extra, data, 16, 2, true);
		if (extra > 0)
			System.arraycopy(box, 0, data, 18, extra);
		return data;
	}

	// AudioPurposeCS:2007 term of the bit stream mode: 1 visually impaired, 2 hearing impaired, 3 commentary, 6 main
	public static int getAudioPurposeCSTermID(AC3Frame frame)
	{
		switch(frame.bsmod)
		{
			case 2:
				return 1;
			case 3:
				return 2;
			case 5:
				return 3;
			default:
				return 6;
		}
	}
}
