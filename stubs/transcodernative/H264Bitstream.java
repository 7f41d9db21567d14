package transcodernative;

import java.io.ByteArrayOutputStream;

/**
 * STAND-IN part of the native codec library (see TranscoderNativeLibrary): writes the H.264
 * parameter sets (SPS, PPS) that describe the pictures the stand-in "encodes", and reads the
 * picture size from the SPS of an incoming stream (ISO/IEC 14496-10, 7.3.2.1 and 7.3.2.2; AVCC
 * from ISO/IEC 14496-15).
 */
class H264Bitstream
{
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private int current = 0;
	private int bitCount = 0;

	// reader state
	private byte[] data = null;
	private int bitPos = 0;

	void u(int bits, long value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			current = (current << 1) | (int)((value >> i) & 1);
			if (++bitCount == 8)
			{
				out.write(current);
				current = 0;
				bitCount = 0;
			}
		}
	}

	void ue(long value)
	{
		long v = value + 1;
		int len = 64 - Long.numberOfLeadingZeros(v);
		u(len - 1, 0);
		u(len, v);
	}

	void se(long value)
	{
		ue(value <= 0 ? -2 * value : 2 * value - 1);
	}

	/**
	 * @return the NAL unit: header byte, then the RBSP with its stop bit and emulation prevention
	 */
	byte[] toNALUnit(int nalHeader)
	{
		u(1, 1);
		while (bitCount != 0)
			u(1, 0);
		byte[] rbsp = out.toByteArray();
		ByteArrayOutputStream nal = new ByteArrayOutputStream();
		nal.write(nalHeader);
		int zeros = 0;
		for (byte b : rbsp)
		{
			if (zeros >= 2 && (b & 0xFF) <= 3)
			{
				nal.write(3);
				zeros = 0;
			}
			nal.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return nal.toByteArray();
	}

	static int levelIdc(int width, int height)
	{
		long mbs = ((width + 15) / 16) * (long)((height + 15) / 16);
		if (mbs <= 396)
			return 21;
		if (mbs <= 1620)
			return 30;
		if (mbs <= 3600)
			return 31;
		if (mbs <= 8192)
			return 40;
		return 51;
	}

	/**
	 * A sequence parameter set for width x height (even numbers) at the frame rate, 4:2:0,
	 * progressive, one reference frame, with the timing in its VUI.
	 */
	static byte[] writeSPS(int profileIdc, int width, int height, double frameRate)
	{
		H264Bitstream bs = new H264Bitstream();
		int mbWidth = (width + 15) / 16;
		int mbHeight = (height + 15) / 16;
		bs.u(8, profileIdc);
		bs.u(8, 0);
		bs.u(8, levelIdc(width, height));
		bs.ue(0);
		if (profileIdc == 100)
		{
			bs.ue(1);
			bs.ue(0);
			bs.ue(0);
			bs.u(1, 0);
			bs.u(1, 0);
		}
		bs.ue(0); // log2_max_frame_num_minus4
		bs.ue(2); // pic_order_cnt_type
		bs.ue(1); // max_num_ref_frames
		bs.u(1, 0);
		bs.ue(mbWidth - 1);
		bs.ue(mbHeight - 1);
		bs.u(1, 1); // frame_mbs_only_flag
		bs.u(1, 1); // direct_8x8_inference_flag
		int cropRight = (mbWidth * 16 - width) / 2;
		int cropBottom = (mbHeight * 16 - height) / 2;
		if (cropRight > 0 || cropBottom > 0)
		{
			bs.u(1, 1);
			bs.ue(0);
			bs.ue(cropRight);
			bs.ue(0);
			bs.ue(cropBottom);
		}
		else
			bs.u(1, 0);
		bs.u(1, 1); // vui_parameters_present_flag
		bs.u(1, 0); // aspect_ratio_info_present_flag
		bs.u(1, 0); // overscan_info_present_flag
		bs.u(1, 0); // video_signal_type_present_flag
		bs.u(1, 0); // chroma_loc_info_present_flag
		bs.u(1, 1); // timing_info_present_flag
		bs.u(32, 1000);
		bs.u(32, Math.round((frameRate > 0 ? frameRate : 30) * 2000));
		bs.u(1, 1); // fixed_frame_rate_flag
		bs.u(1, 0); // nal_hrd_parameters_present_flag
		bs.u(1, 0); // vcl_hrd_parameters_present_flag
		bs.u(1, 0); // pic_struct_present_flag
		bs.u(1, 0); // bitstream_restriction_flag
		return bs.toNALUnit(0x67);
	}

	static byte[] writePPS()
	{
		H264Bitstream bs = new H264Bitstream();
		bs.ue(0);
		bs.ue(0);
		bs.u(1, 0); // entropy_coding_mode_flag
		bs.u(1, 0);
		bs.ue(0); // num_slice_groups_minus1
		bs.ue(0);
		bs.ue(0);
		bs.u(1, 0);
		bs.u(2, 0);
		bs.se(0); // pic_init_qp_minus26
		bs.se(0);
		bs.se(0);
		bs.u(1, 1); // deblocking_filter_control_present_flag
		bs.u(1, 0);
		bs.u(1, 0);
		return bs.toNALUnit(0x68);
	}

	/**
	 * The start of a slice: NAL header (IDR or not) and the slice header's first fields.
	 */
	static byte[] writeSliceHeader(boolean idr, long frameNum)
	{
		H264Bitstream bs = new H264Bitstream();
		bs.ue(0); // first_mb_in_slice
		bs.ue(idr ? 7 : 5); // slice_type I or P
		bs.ue(0); // pic_parameter_set_id
		bs.u(4, frameNum & 0xF);
		if (idr)
			bs.ue(0); // idr_pic_id
		return bs.toNALUnit(idr ? 0x65 : 0x41);
	}

	long readU(int bits)
	{
		long v = 0;
		for (int i = 0; i < bits; i++)
		{
			int b = (data[bitPos >> 3] >> (7 - (bitPos & 7))) & 1;
			v = (v << 1) | b;
			bitPos++;
		}
		return v;
	}

	long readUE()
	{
		int zeros = 0;
		while (readU(1) == 0)
			zeros++;
		return ((1L << zeros) - 1) + readU(zeros);
	}

	long readSE()
	{
		long v = readUE();
		return (v & 1) == 1 ? (v + 1) / 2 : -(v / 2);
	}

	/**
	 * @return {width, height} from the first SPS of an AVCC codec config, null if it holds none
	 */
	static int[] readSizeFromAVCC(byte[] buf, int offset, int len)
	{
		try
		{
			if (len < 8 || (buf[offset + 5] & 0x1F) < 1)
				return null;
			int spsLen = ((buf[offset + 6] & 0xFF) << 8) | (buf[offset + 7] & 0xFF);
			return readSizeFromSPS(buf, offset + 8, Math.min(spsLen, len - 8));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	static int[] readSizeFromSPS(byte[] nal, int offset, int len)
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		int zeros = 0;
		for (int i = offset + 1; i < offset + len; i++)
		{
			int b = nal[i] & 0xFF;
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			rbsp.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		H264Bitstream bs = new H264Bitstream();
		bs.data = rbsp.toByteArray();
		int profileIdc = (int)bs.readU(8);
		bs.readU(16);
		bs.readUE();
		int chromaFormatIdc = 1;
		if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44 || profileIdc == 83
				|| profileIdc == 86 || profileIdc == 118 || profileIdc == 128 || profileIdc == 138 || profileIdc == 139 || profileIdc == 134 || profileIdc == 135)
		{
			chromaFormatIdc = (int)bs.readUE();
			if (chromaFormatIdc == 3)
				bs.readU(1);
			bs.readUE();
			bs.readUE();
			bs.readU(1);
			if (bs.readU(1) == 1)
			{
				for (int i = 0; i < (chromaFormatIdc == 3 ? 12 : 8); i++)
				{
					if (bs.readU(1) == 0)
						continue;
					int size = i < 6 ? 16 : 64;
					long last = 8;
					long next = 8;
					for (int j = 0; j < size; j++)
					{
						if (next != 0)
							next = (last + bs.readSE() + 256) % 256;
						last = (next == 0) ? last : next;
					}
				}
			}
		}
		bs.readUE();
		long pocType = bs.readUE();
		if (pocType == 0)
			bs.readUE();
		else if (pocType == 1)
		{
			bs.readU(1);
			bs.readSE();
			bs.readSE();
			long n = bs.readUE();
			for (long i = 0; i < n; i++)
				bs.readSE();
		}
		bs.readUE();
		bs.readU(1);
		long mbWidth = bs.readUE() + 1;
		long mapHeight = bs.readUE() + 1;
		int frameMbsOnly = (int)bs.readU(1);
		if (frameMbsOnly == 0)
			bs.readU(1);
		bs.readU(1);
		long width = mbWidth * 16;
		long height = (2 - frameMbsOnly) * mapHeight * 16;
		if (bs.readU(1) == 1)
		{
			int cropUnitX = (chromaFormatIdc == 1 || chromaFormatIdc == 2) ? 2 : 1;
			int cropUnitY = (chromaFormatIdc == 1 ? 2 : 1) * (2 - frameMbsOnly);
			width -= cropUnitX * (bs.readUE() + bs.readUE());
			height -= cropUnitY * (bs.readUE() + bs.readUE());
		}
		return new int[] { (int)width, (int)height };
	}
}
