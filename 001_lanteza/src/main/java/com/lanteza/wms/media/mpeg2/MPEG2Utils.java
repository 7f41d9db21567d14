package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	public static final int ff_mpeg2_aspect[][] = { {0, 1}, {0, 1}, {4, 3}, {16, 9}, {221, 100} };

	public static final double ff_mpeg1_aspect[] =
		{
			0,
			1.0000, 0.6735, 0.7031, 0.7615,
			0.8055, 0.8437, 0.8935, 0.9157,
			0.9815,	1.0255, 1.0695, 1.0950,
			1.1575, 1.2015
	};

	public static final int ff_frame_rate_tab[][] = { {0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1} };


	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] buf, int start, int len)
	{
		MPEG2CodecConfigInfo config = new MPEG2CodecConfigInfo();

		int ps = 0;

		for(int p = 0; p < len-5; p++)
		{
			if (buf[p+start+ps] == 0x00
					&& buf[p+start+ps+1] == 0x00
					&& buf[p+start+ps+2] == 0x01
					&& buf[p+start+ps+3] == (byte)0xB3)
			{
				int fbLen = (len-(p+ps+4));

				if (fbLen <= 0)
					break;

				byte[] fb = new byte[fbLen];
				System.arraycopy(buf, p+start+ps+4, fb, 0, fb.length);

				BitReader fbr = new BitReader(fb);

				config.frameWidth = fbr.getInt(12);
				config.frameHeight = fbr.getInt(12);
				config.aspect_ratio_info = fbr.getInt(4);

				if (config.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					config.aspect_num = ff_mpeg2_aspect[config.aspect_ratio_info][0];
					config.aspect_den = ff_mpeg2_aspect[config.aspect_ratio_info][1];
				}

				config.frame_rate_index = fbr.getInt(4);

				if (config.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[config.frame_rate_index][1] > 0)
				{
					config.frameRate = (double)ff_frame_rate_tab[config.frame_rate_index][0] / (double)ff_frame_rate_tab[config.frame_rate_index][1];
				}

				fbr.skip(29);		// bit rate value, marker bit, vbv buffer size
				fbr.skip(1);		// constrained parameters flag

				int load_intra_quantiser_matrix = fbr.getInt(1);

				if (load_intra_quantiser_matrix > 0)
				{
					fbr.skip(512);
				}

				int load_non_intra_quantiser_matrix = fbr.getInt(1);

				if (load_non_intra_quantiser_matrix > 0)
					fbr.skip(512);

				if (fbr.remaining() <= 0)
					break;

				fbr.getInt(16);		// start code prefix, high bits
				int start_code_identifier = fbr.getInt(16);

				if (start_code_identifier != 0x1b5)
				{
					// Only the sequence extension is parsed
					continue;
				}

				int extension_start_code_id = fbr.getInt(4);

				if (extension_start_code_id != 0x1)
					continue;

				// copy sequence extension

				config.escx = fbr.getInt(1);
				config.profile = fbr.getInt(3);
				config.level = fbr.getInt(4);
				config.progressive = fbr.getInt(1) > 0;
				fbr.skip(2);
				int high_width = fbr.getInt(2);
				if (high_width > 0)
				{
					config.frameWidth |= (high_width << 12);
				}

				int high_height = fbr.getInt(2);
				if (high_height > 0)
				{
					config.frameHeight |= (high_height << 12);
				}
				fbr.skip(12);	// bit_rate_extension
				fbr.skip(1);	// marker bit
				fbr.skip(8);	// vbv_buffer_size_extension
				fbr.skip(1);	// low_delay
				config.ext_frame_num = fbr.getInt(2) + 1;
				config.ext_frame_den = fbr.getInt(5) + 1;
			}
		}

		config.displayWidth = config.frameWidth;
		config.displayHeight = config.frameHeight;

		// Calculate the display width from the aspect ratio
		if(config.aspect_num > 0 && config.aspect_den > 0)
		{
			config.displayWidth = (config.displayHeight * config.aspect_num / config.aspect_den);
		}

		return config;
	}

	public 	static byte[] extractCodecBytes(RTPPacket pkt)
	{
		int len = pkt.getSize();
		byte[] buf = pkt.toArray();

		if (buf == null)
			return null;

		return extractCodecBytes(buf);
	}

	/**
	 *
	 * 	Start Code 		Meaning
	 * 	00 000h 		Picture start code (next 10 bits give picture number)
	 * 	00 001h–AFh 	slice start code (the byte also provides the slice id)
	 * 	B0 h 			Reserved
	 * 	B1h 			Reserved
	 * 	B2h 			User data start code
	 * 	B3h 			Sequence header
	 * 	B4h 			Sequence error code
	 * 	B5h 			Extension start code (parse for MPEG-2 data)
	 * 	B6h 			Reserved
	 * 	B7h 			Sequence end code
	 * 	B8h 			Group of pictures start code
	 * 	B9h–FFh 		Reserved
	 */

	public static byte[] extractCodecBytes(byte[] buf)
	{
		if (buf == null)
			return null;

		int len = buf.length;

		boolean hasSequenceHeader = false;
		boolean isSequenceExtention = false;
		int startPos = -1;
		List<PacketFragment> fragBytes = new ArrayList<PacketFragment>();
		int frameLen = 0;

		for(int p = 0; p < len-5; p++)
		{
			if (buf[p+0] == 0x00
					&& buf[p+1] == 0x00
					&& buf[p+2] == 0x01
					&& ((buf[p+3] & 0xF0) == 0xB0	// Sequence header, user data, sequence error, extension, sequence end, group of pictures
							|| buf[p+3] == (byte) 0x00	// Picture start code
							|| buf[p+3] == (byte) 0x01	// Slice start code
							|| buf[p+3] == (byte) 0xAF	// Slice start code
					))
			{
				if  (startPos >= 0)
				{
					if (buf[startPos+0] == 0x00 && buf[startPos+1] == 0x00 && buf[startPos+2] == 0x01
							&& (buf[startPos+3] == (byte)0xB3 || buf[startPos+3] == (byte)0xB5))
					{
						if (buf[startPos+3] == (byte)0xB3)
						{
							hasSequenceHeader = true;
						}
						if (buf[startPos+3] == (byte)0xB3 || isSequenceExtention)
						{
							int start = startPos;
							fragBytes.add(new PacketFragment(buf, start, p-startPos));
							frameLen += (p-startPos);
						}

						isSequenceExtention = (buf[startPos+3] == (byte)0xB3);
					}
					else
					{
						isSequenceExtention = false;
					}
				}

				startPos = p;
			}
		}

		if (startPos >= 0
				&& buf[startPos+0] == 0x00 && buf[startPos+1] == 0x00 && buf[startPos+2] == 0x01
				&& (buf[startPos+3] == (byte)0xB3 || buf[startPos+3] == (byte)0xB5))
		{
			if (buf[startPos+3] == (byte)0xB3)
			{
				hasSequenceHeader = true;
			}

			if (buf[startPos+3] == (byte)0xB3 || isSequenceExtention)
			{
				int start = startPos;
				fragBytes.add(new PacketFragment(buf, start, len-startPos));
				frameLen += (len-startPos);
			}
		}

		byte[] codecBytes = null;

		if  (hasSequenceHeader && fragBytes.size() >= 1)
		{
			codecBytes = new byte[frameLen];

			int ofs = 0;
			for(PacketFragment frag : fragBytes)
			{
				System.arraycopy(frag.getBuffer(), frag.getOffset(), codecBytes, ofs, frag.getLen());
				ofs += frag.getLen();
			}
		}

		return codecBytes;
	}

	static long timecodeSentinel = -1;

	public static void debugPacket(RTPPacket pkt)
	{
		int len = pkt.getSize();
		byte[] buf = pkt.toArray();

		if (buf == null)
			return;

		// start codes and their labels
		Map<Long, String> byteSeqMap = new HashMap<Long, String>();

		byteSeqMap.put(new Long(0x1B7), JSON.endsWith("", 58 - 44));
		byteSeqMap.put(new Long(0x1B3), JSON.endsWith("", 974 / 250));
		byteSeqMap.put(new Long(0x1B8), Base64.startsWith(87 - 55, ""));
		byteSeqMap.put(new Long(0x100), Base64.startsWith(21 - 19, ""));
		byteSeqMap.put(new Long(0x101), Base64.startsWith(59 * 39, ""));
		byteSeqMap.put(new Long(0x1AF), Base64.startsWith(109 + 121, ""));
		byteSeqMap.put(new Long(0x1B5), Base64.startsWith(438 / 108, ""));
		byteSeqMap.put(new Long(0x1B2), Base64.startsWith(239 / 38, ""));

		StringBuffer sb = new StringBuffer();

		sb.append(JSON.endsWith("", 31 + 33)+pkt.getTimecode()+JSON.endsWith("", 49 * 27)+pkt.getTimeoffset()+Base64.startsWith(-19 - 38, ""));

		int frameType = FLVUtils.FLV_PFRAME;
		for(int p = 0; p < len-3; p++)
		{
			long int32 = BufferUtils.byteArrayToLong(buf, p, 4);

			String n = byteSeqMap.get(new Long(int32));
			if (n != null)
				sb.append(n+Base64.startsWith(-3 - 1, "")+p+"\n");

			if (buf[p+0] == 0x00
					&& buf[p+1] == 0x00
					&& buf[p+2] == 0x01
					&& buf[p+3] == 0x00	// Picture Start
					)
			{
				BitReader br = new BitReader(buf, p+4, buf.length-(p+4));

				br.skip(10);

				int pic_code_type = br.getInt(3);
				if (pic_code_type == 1)
				{
					frameType = FLVUtils.FLV_KFRAME;
				}
				else if (pic_code_type == 3 || pic_code_type == 4)	// bidirectional & B-predicted
				{
					frameType = FLVUtils.FLV_DFRAME;
				}
			}
		}
		sb.append(Base64.startsWith(11 * 53, ""));

		System.out.println(sb.toString().replace(Base64.startsWith(15 * 37, ""), FLVUtils.frameTypeToString(frameType)));
	}

	public static List<RTPPacket> formatPacket(RTPPacket currentPacket, long timecode)
	{
		// extract frames from the packet

		List<RTPPacket> pktQueue = new ArrayList<RTPPacket>();

		int len = currentPacket.getSize();
		byte[] buf = currentPacket.toArray();

		if (buf == null)
			return pktQueue;

		int frame_rate_numerator = 0;
		int frame_rate_denominator = 0;
		int bufferPos = -1;
		int nextFrameType = FLVUtils.FLV_PFRAME;
		int currentFrameType = FLVUtils.FLV_PFRAME;
		int prevPos = 0;
		int frameCount = 0;

		// picture structures seen since the last frame was started
		int nal_unit_type_picture_ext_top = 0;
		int nal_unit_type_picture_ext_bottom = 0;
		int nal_unit_type_picture_ext_progressive = 0;

		for(int p = 0; p < len-3; p+=3)
		{
			if ((((int)buf[p]) & 0xFF) > 1)
			{
				continue;
			}

			boolean foundNalUnitPos = false;

			int bp = p;
			for(int s = 0; s <= 2; s++)
			{
				if (bp < s)
					break;

				if (buf[p-s+0] == 0x00
						&& buf[p-s+1] == 0x00
						&& buf[p-s+2] == 0x01)
				{
					foundNalUnitPos = true;
					p -= s;
					break;
				}
			}

			if (!foundNalUnitPos)
				continue;

			if (buf[p+0] == 0x00
					&& buf[p+1] == 0x00
					&& buf[p+2] == 0x01
					&& buf[p+3] == (byte)0xB3)
			{
				if  (((len-p))>= 8)
				{
					int frame_rate_index = buf[p+7] & 0x0F;

					if (frame_rate_index < ff_frame_rate_tab.length)
					{
						frame_rate_numerator = ff_frame_rate_tab[frame_rate_index][0];
						frame_rate_denominator = ff_frame_rate_tab[frame_rate_index][1];
					}
				}

				// start of the sequence header
				bufferPos = p;
			}

			if (buf[p+0] == 0x00
					&& buf[p+1] == 0x00
					&& buf[p+2] == 0x01
					&& buf[p+3] == (byte)0xB5)
			{
				/**
					 *	Extension IDs
					 *		ID 			Extension
					 *		0x0 			Reserved
					 *		0x1 			Sequence Extension
					 *		0x2 			Sequence Display Extension
					 *		0x3 			Quant Matrix Extension
					 *		0x4 			Copyright Extension
					 *		0x5 			Sequence Scalable Extension
					 *		0x6–0x7 		Reserved
					 *		0x8 			Picture Coding Extension
					 *		0x9 			Picture Spatial Scalable Extension
					 *		0xA 			Picture Temporal Scalable Extension
					 *		0xB–0xF 		Reserved
					 */

				int p2 = (p+4);
				int nibble = 0;	// high 4 bits

				if  (((len-p2))>= 1)
				{
					nibble = (buf[p2] >> 4) & 0x0F;
				}
				else
				{
					continue;	// skip end of packets
				}

				if (nibble == 0x01)
				{
					// Sequence Extension

					if  (((len-p2))>= 2)
					{
						int ofs = p2;
						int profile_level_escape = (buf[ofs] >> 3) & 0x01;
						int profile = (buf[ofs]) & 0x07;
						ofs++;
						int level = (buf[ofs] >> 4) & 0xf;
						int progressive_sequence = (buf[ofs] >> 3) & 0x01;
					}
				}
				else if (nibble == 0x08)
				{
					// Picture Coding Extension

					if  (((len-p2))>= 5)
					{
						int ofs = p2+2;
						int picture_structure = buf[ofs] & 0x03;
						ofs += 2;
						int progressive_frame = (buf[ofs] >> 7) & 0x01;

						if (picture_structure == 1)
							nal_unit_type_picture_ext_top = 1;	// top of interlaced field
						else if (picture_structure == 2)
							nal_unit_type_picture_ext_bottom = 1;	// bottom of interlaced field
						else
							nal_unit_type_picture_ext_progressive = 1;	// progressive frame
					}
				}
			}

			if (buf[p+0] == 0x00
					&& buf[p+1] == 0x00
					&& buf[p+2] == 0x01
					&& buf[p+3] == 0x00)	// Picture Start
			{
				int p2 = (p+5);

				nextFrameType = FLVUtils.FLV_PFRAME;

				if  (((len-p2))>= 1)
				{
					int pic_code_type = (buf[p2] >> 3) & 0x07;
					if (pic_code_type == 0x01)	// Intra-coded (I) frames/slices
					{
						nextFrameType = FLVUtils.FLV_KFRAME;
					}
					else if (pic_code_type == 3 || pic_code_type == 4)	// bidirectional & B-predicted
					{
						nextFrameType = FLVUtils.FLV_DFRAME;
					}
				}

				// wait until both fields of an interlaced frame have been seen
				if (nal_unit_type_picture_ext_progressive == 0
						&& (nal_unit_type_picture_ext_top == 0 || nal_unit_type_picture_ext_bottom == 0)
						&& (nal_unit_type_picture_ext_top != 0 || nal_unit_type_picture_ext_bottom != 0))
					continue;

				// we have an I frame, B frame or P frame

				frameCount++;

				// a frame starts at the sequence header that leads it
				int framePos = (bufferPos >= 0) ? bufferPos : p;
				bufferPos = -1;

				if  (frameCount > 1)
				{
					RTPPacket pkt = currentPacket.clone();

					pkt.setFrameType(currentFrameType);
					pkt.clearFragments();
					pkt.addFragment(new PacketFragment(buf, prevPos, framePos-prevPos));
					pktQueue.add(pkt);
				}

				nal_unit_type_picture_ext_progressive = 0;
				nal_unit_type_picture_ext_top = 0;
				nal_unit_type_picture_ext_bottom = 0;

				currentFrameType = nextFrameType;
				prevPos = framePos;
			}

		}
		if  (frameCount == 1)
		{
			currentPacket.setFrameType(currentFrameType);
			currentPacket.clearFragments();
			currentPacket.addFragment(new PacketFragment(buf, 0, len));

			pktQueue.add(currentPacket);
		}
		else if  (frameCount > 1)
		{
			RTPPacket pkt = currentPacket.clone();
			pkt.setFrameType(currentFrameType);
			pkt.clearFragments();
			pkt.addFragment(new PacketFragment(buf, prevPos, len-prevPos));
			pktQueue.add(pkt);

			// calc timestamps for the frames in this packet
			if  (frame_rate_numerator <= 0 || frame_rate_denominator <= 0)
			{
				// default fps if not defined in stream
				frame_rate_numerator = 25;
				frame_rate_denominator = 1;
			}

			int totalBFrames = 0;
			for(int f = pktQueue.size()-1; f >= 1; f--)
			{
				RTPPacket futurePacket = pktQueue.get(f);
				int frameType2 = futurePacket.getFrameType();

				// calculate the frame time and offset
				long frameTime = timecode + (f * frame_rate_denominator * 1000) / frame_rate_numerator;
				long frameTimeOffset = frameTime;

				if (frameType2 == FLVUtils.FLV_DFRAME)
				{
					// B frame
					totalBFrames++;
				}
				else
				{
					// I or P frame

					// add 1 for the given frame and 1 for each B frame that lead up to it
					frameTime = timecode + ((f+((totalBFrames > 0) ? (totalBFrames+1) : 0)) * frame_rate_denominator * 1000) / frame_rate_numerator;
					totalBFrames = 0;
				}

				// The evenly spaced time is sent as the timecode and the
				// reordered frame time as the offset from it.
				futurePacket.setTimecodeMillis(frameTimeOffset);
				futurePacket.setTimeoffset(frameTime - frameTimeOffset);
			}
		}
		return pktQueue;
	}

	public static boolean formatPacket(RTPPacket currentPacket, byte[] prevBuf)
	{
		int len = currentPacket.getSize();
		byte[] buf = currentPacket.toArray();

		if (buf == null)
			return false;

		int frameType = FLVUtils.FLV_PFRAME;

		for(int p = 0; p < len-5; p++)
		{
			if (buf[p+0] == 0x00
					&& buf[p+1] == 0x00
					&& buf[p+2] == 0x01
					&& buf[p+3] == 0x00	// Picture Start
					)
			{
				if (len-p >= 6)
				{
					int p2 = (p+5);
					int pic_code_type = (buf[p2] >> 3) & 0x07;
					if (pic_code_type == 0x01)	// Intra-coded (I) frames/slices
					{
						frameType = FLVUtils.FLV_KFRAME;
					}
					else if (pic_code_type == 3 || pic_code_type == 4)	// bidirectional & B-predicted
					{
						frameType = FLVUtils.FLV_DFRAME;
					}
				}
				break;
			}
		}

		currentPacket.setFrameType(frameType);
		currentPacket.clearFragments();
		currentPacket.addFragment(new PacketFragment(buf, 0, len));
		return true;
	}
}
