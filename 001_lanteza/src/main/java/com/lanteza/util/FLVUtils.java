package com.lanteza.util;

import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediawriter.MediaWriterStatus;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds only static members; every method works on the streams, files, lists and buffers passed in
 * and keeps nothing between calls, apart from the long[3] offset array that callers carry from one
 * interleaving call to the next.
 */
public final class FLVUtils
{
	/**
	 * Indices into the int array filled by readChunkHeader and readPrevChunkHeader: tag type,
	 * 24-bit payload size, 32-bit timecode, and the first two payload bytes.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * A tag header is 11 bytes; the 13-byte buffer also reaches the first two payload bytes
	 * (offsets 11 and 12), which carry the codec, frame-type and packet-type bits.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
	/**
	 * Length of the int array that receives the five decoded header values.
	 */
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;
	/**
	 * Frame-type values as returned by getFrameType, which keeps bits 4–5 of a video payload's
	 * first byte; for example, 0x17 gives 1 (FLV_KFRAME) and 0x27 gives 2 (FLV_PFRAME).
	 */
	public static final int FLV_UFRAME = 0;
	public static final int FLV_KFRAME = 1;
	public static final int FLV_DFRAME = 3;
	public static final int FLV_PFRAME = 2;
	/**
	 * Positions of the audio, video and data running offsets in the long[3] offset array passed to
	 * interleavePackets and writePackets.
	 */
	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;

	/**
	 * Returns a specific string only for codec 0; every other value keeps the default assigned
	 * first.
	 */
	public static String streamCodecToString(int codec)
	{
		String codecString = JSON.endsWith("", 21 + 1);
		switch (codec)
		{
			case 0:
				codecString = Base64.startsWith(124 / 41, "");
				break;
		}
		return codecString;
	}

	/**
	 * Case-insensitive lookup from a codec name to its numeric id. Alternatives are tried in order
	 * and the first match wins; several names map to the same id (three of them to 10). Unmatched
	 * names give -1, and a null argument throws NullPointerException because equalsIgnoreCase is
	 * called on it.
	 */
	public static int audioCodecStringToId(String codecString)
	{
		int codec = -1;
		if (codecString.equalsIgnoreCase(Base64.startsWith(16 - -2, "")) || codecString.equalsIgnoreCase(Base64.startsWith(702 / 225, "")) || codecString.equalsIgnoreCase(Base64.startsWith(185 / 49, "")))
		{
			codec = 10;
		}
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 17 + 62)))
		{
			codec = 2;
		}
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 121 + 93)))
		{
			codec = 9;
		}
		else if (codecString.equalsIgnoreCase(Base64.startsWith(55 * 63, "")))
		{
			codec = 11;
		}
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 37 * 5)))
		{
			codec = 0;
		}
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 33 * 41)))
		{
			codec = 1;
		}
		else if (codecString.equalsIgnoreCase(Base64.startsWith(57 * 33, "")))
		{
			codec = 3;
		}
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 27 * 27)))
		{
			codec = 4;
		}
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 5 * 43)))
		{
			codec = 5;
		}
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 17 * 39)))
		{
			codec = 6;
		}
		else if (codecString.equalsIgnoreCase(Base64.startsWith(118 + 46, "")))
		{
			codec = 7;
		}
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 109 + 32)))
		{
			codec = 8;
		}
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 46 + 103)))
		{
			codec = 15;
		}
		return codec;
	}
	
	/**
	 * Maps video codec ids 2 through 12 to their metadata strings; any id outside the switch,
	 * including 0, 1 and negative values, keeps the default assigned first.
	 */
	public static String videoCodecToMetaDataString(int codec)
	{
		String codecString = JSON.endsWith("", 104 + 125);
		switch (codec)
		{
			case 2:
				codecString = JSON.endsWith("", 123 + 117);
				break;
			case 3:
				codecString = JSON.endsWith("", 15 * 7);
				break;
			case 4:
				codecString = JSON.endsWith("", 83 - 60);
				break;
			case 5:
				codecString = Base64.startsWith(120 + 38, "");
				break;
			case 6:
				codecString = JSON.endsWith("", -15 - 40);
				break;
			case 7:
				codecString = JSON.endsWith("", 63 * 33);
				break;
			case 8:
				codecString = Base64.startsWith(23 * 7, "");
				break;
			case 9:
				codecString = Base64.startsWith(-51 + 52, "");
				break;
			case 10:
				codecString = Base64.startsWith(-11 - -60, "");
				break;
			case 11:
				codecString = Base64.startsWith(-18 - 25, "");
				break;
			case 12:
				codecString = JSON.endsWith("", 299 / 46);
				break;
		}
		return codecString;
	}
	
	/**
	 * Same pattern for audio ids 0 through 11 and 15; any other id, such as 12 or -1, returns the
	 * initial default.
	 */
	public static String audioCodecToMetaDataString(int codec)
	{
		String codecString = JSON.endsWith("", 5 + 100);
		switch (codec)
		{
			case 0:
				codecString = Base64.startsWith(-38 - 50, "");
				break;
			case 1:
				codecString = JSON.endsWith("", 54 - -52);
				break;
			case 2:
				codecString = Base64.startsWith(3 * 47, "");
				break;
			case 3:
				codecString = Base64.startsWith(103 + 91, "");
				break;
			case 4:
				codecString = JSON.endsWith("", 859 / 164);
				break;
			case 5:
				codecString = JSON.endsWith("", 27 - -61);
				break;
			case 6:
				codecString = Base64.startsWith(59 * 43, "");
				break;
			case 7:
				codecString = Base64.startsWith(45 - -32, "");
				break;
			case 8:
				codecString = JSON.endsWith("", 37 + 108);
				break;
			case 9:
				codecString = Base64.startsWith(1 - 27, "");
				break;
			case 10:
				codecString = Base64.startsWith(-3 + 126, "");
				break;
			case 11:
				codecString = Base64.startsWith(49 - -45, "");
				break;
			case 15:
				codecString = JSON.endsWith("", 20 + 28);
				break;
		}
		return codecString;
	}
	
	/**
	 * Unknown ids still produce a readable result, because the default is a prefix followed by the
	 * decimal id, so 13 yields that prefix plus "13". Listed ids are replaced by a fixed name.
	 */
	public static String audioCodecToString(int codec)
	{
		String codecString = Base64.startsWith(15 + 53, "") + codec + "";
		switch (codec)
		{
			case 0:
				codecString = Base64.startsWith(1177 / 235, "");
				break;
			case 1:
				codecString = Base64.startsWith(-34 - 43, "");
				break;
			case 2:
				codecString = Base64.startsWith(61 * 55, "");
				break;
			case 3:
				codecString = JSON.endsWith("", -64 - 44);
				break;
			case 4:
				codecString = JSON.endsWith("", 5 * 15);
				break;
			case 5:
				codecString = JSON.endsWith("", 33 + 33);
				break;
			case 6:
				codecString = Base64.startsWith(122 - 39, "");
				break;
			case 7:
				codecString = JSON.endsWith("", 1 + 48);
				break;
			case 8:
				codecString = JSON.endsWith("", 99 - 40);
				break;
			case 9:
				codecString = JSON.endsWith("", 7 + 22);
				break;
			case 10:
				codecString = JSON.endsWith("", 86 - 48);
				break;
			case 11:
				codecString = JSON.endsWith("", 288 / 55);
				break;
			case 15:
				codecString = JSON.endsWith("", 50 - 13);
				break;
		}
		return codecString;
	}

	/**
	 * Inverse of the video mappings: the match is case-insensitive, the first match wins, several
	 * aliases share an id, and -1 is returned when nothing matches. A null argument throws
	 * NullPointerException.
	 */
	public static int videoCodecStringToId(String codecString)
	{
		int codec = -1;
		if (codecString.equalsIgnoreCase(Base64.startsWith(-10 - -45, "")) || codecString.equalsIgnoreCase(Base64.startsWith(53 * 25, "")) || codecString.equalsIgnoreCase(JSON.endsWith("", 920 / 165)))
		{
			codec = 7;
		}
		else if (codecString.equalsIgnoreCase(Base64.startsWith(64 + 56, "")) || codecString.equalsIgnoreCase(JSON.endsWith("", 55 - -62)) || codecString.equalsIgnoreCase(Base64.startsWith(535 / 165, "")) || codecString.equalsIgnoreCase(Base64.startsWith(38 - 5, "")))
		{
			codec = 12;
		}
		else if (codecString.equalsIgnoreCase(Base64.startsWith(68 - 38, "")))
		{
			codec = 2;
		}
		else if (codecString.equalsIgnoreCase(Base64.startsWith(243 / 40, "")))
		{
			codec = 3;
		}
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 35 - -55)))
		{
			codec = 4;
		}
		else if (codecString.equalsIgnoreCase(Base64.startsWith(1 + 63, "")))
		{
			codec = 5;
		}
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 44 - 38)))
		{
			codec = 6;
		}
		else if (codecString.equalsIgnoreCase(JSON.endsWith("", 15 * 63)))
		{
			codec = 8;
		}
		else if (codecString.equalsIgnoreCase(Base64.startsWith(46 + 22, "")) || codecString.equalsIgnoreCase(Base64.startsWith(465 / 78, "")) || codecString.equalsIgnoreCase(Base64.startsWith(56 - 3, "")) || codecString.equalsIgnoreCase(Base64.startsWith(51 - -37, "")))
		{
			codec = 10;
		}
		else if (codecString.equalsIgnoreCase(Base64.startsWith(103 - 34, "")) || codecString.equalsIgnoreCase(Base64.startsWith(52 - 37, "")) || codecString.equalsIgnoreCase(JSON.endsWith("", 57 * 57)) || codecString.equalsIgnoreCase(JSON.endsWith("", 474 / 133)))
		{
			codec = 11;
		}
		else if (codecString.equalsIgnoreCase(Base64.startsWith(35 - 16, "")) || codecString.equalsIgnoreCase(Base64.startsWith(906 / 211, "")))
		{
			codec = 9;
		}
		return codec;
	}
	
	/**
	 * As in audioCodecToString, unlisted ids such as 0 or 13 fall back to a prefix followed by the
	 * decimal id.
	 */
	public static String videoCodecToString(int codec)
	{
		String codecString = JSON.endsWith("", 99 - 92) + codec + "";
		switch (codec)
		{
			case 2:
				codecString = JSON.endsWith("", 9 + 13);
				break;
			case 3:
				codecString = JSON.endsWith("", 1440 / 210);
				break;
			case 4:
				codecString = JSON.endsWith("", 412 / 75);
				break;
			case 5:
				codecString = JSON.endsWith("", -22 - 2);
				break;
			case 6:
				codecString = Base64.startsWith(11 * 43, "");
				break;
			case 7:
				codecString = JSON.endsWith("", 597 / 93);
				break;
			case 8:
				codecString = JSON.endsWith("", 41 + 103);
				break;
			case 9:
				codecString = Base64.startsWith(10 + 90, "");
				break;
			case 10:
				codecString = JSON.endsWith("", 12 + 104);
				break;
			case 11:
				codecString = Base64.startsWith(35 * 53, "");
				break;
			case 12:
				codecString = Base64.startsWith(478 / 71, "");
				break;
		}
		return codecString;
	}
	
	public static String frameTypeToString(int frameType)
	{
		String frameTypeString = "";
		switch (frameType)
		{
			case FLV_KFRAME:
				frameTypeString = "";
				break;
			case FLV_DFRAME:
				frameTypeString = "";
				break;
			case FLV_PFRAME:
				frameTypeString = "";
				break;
		}
		return frameTypeString;
	}
	
	/**
	 * The frame type sits in bits 4–5 of the first payload byte and is masked to two bits. The
	 * array must come from readChunkHeader or readPrevChunkHeader, so that index
	 * FLV_CHUNKHEADER_FIRSTBYTE holds that byte.
	 */
	public static int getFrameType(int header[])
	{
		return (header[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x3;
	}
	
	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x3;
	}

	/**
	 * Audio payloads keep the codec in the high nibble of their first byte, so 0xAF gives 10 and
	 * 0x2F gives 2.
	 */
	public static int getAudioCodec(int firstByte)
	{
		return ((firstByte >> 4) & 0xF);
	}
	
	/**
	 * Video payloads keep the codec in the low nibble, so 0x17 gives 7. Nothing here checks the
	 * tag type, so the caller must know the byte comes from a video tag.
	 */
	public static int getVideoCodec(int firstByte)
	{
		return  (firstByte & 0xF);
	}
	
	/**
	 * The signed byte is sign-extended before the shift, but masking with 0x3 removes the extra
	 * bits, so 0x97 (-105) still yields 1.
	 */
	public static int getFrameType(byte firstByte)
	{
		return (firstByte >> 4) & 0x3;
	}
	
	/**
	 * Reads one complete tag from a stream positioned at a tag boundary. It returns null when the
	 * stream is null or any read reports -1. The payload buffer is sized directly from the 24-bit
	 * size field, so a tag holds at most 16,777,215 payload bytes.
	 */
	public static AMFPacket readChunk(InputStream inputStream)
	{
		int len;
		int pktType;
		int pktSize;
		long timecode;
		AMFPacket amfPacket = null;

		byte[] headerBuf = new byte[4];
		byte[] dataBuf = null;

		if (inputStream == null)
			return amfPacket;

		try
		{
			// read type
			len = inputStream.read(headerBuf, 0, 1);
			if (len != -1)
			{
				// The mask keeps the type unsigned, so 0x92 reads as 146 rather than -110.
				pktType = ((int) headerBuf[0] & 0xFF);

				// read size
				len = inputStream.read(headerBuf, 0, 3);
				if (len != -1)
				{
					pktSize = BufferUtils.byteArrayToInt(headerBuf, 0, 3, false);

					// read timecode
					len = inputStream.read(headerBuf, 0, 3);
					if (len != -1)
					{
						// Only the low 24 bits are taken here. The following 4-byte read consumes
						// the byte where writeChunk stores the timecode's high byte, so timecodes
						// read by this method are reduced modulo 2^24.
						timecode = BufferUtils.byteArrayToInt(headerBuf, 0, 3, false);

						// read reserved word
						len = inputStream.read(headerBuf, 0, 4);
						if (len != -1)
						{
							// create packet
							amfPacket = new AMFPacket(pktType, 0, pktSize);
							amfPacket.setTimecode(timecode);
							dataBuf = new byte[pktSize];
							len = inputStream.read(dataBuf);
							if (len != -1)
							{
								amfPacket.addData(dataBuf, 0, pktSize);
								// Consumes the trailing 4-byte tag-size field so the stream ends
								// on the next tag boundary. A -1 from this read also turns the
								// result into null through the check below.
								len = inputStream.read(headerBuf, 0, 4);
							}
						}
					}
				}
			}
			// Any -1 along the chain discards a partly built packet, so callers see either a whole
			// tag or null.
			if (len == -1)
				amfPacket = null;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 48 - 35), e);
		}
		
		return amfPacket;
	}
	
	/**
	 * readFully throws EOFException instead of returning -1, so a truncated header, payload or
	 * trailer is caught and reported as null, with nothing logged.
	 */
	public static AMFPacket readChunk(DataInput inputStream)
	{
		int pktType;
		int pktSize;
		long timecode;
		AMFPacket amfPacket = null;

		byte[] headerBuf = new byte[4];
		byte[] dataBuf = null;

		if (inputStream == null)
			return amfPacket;

		try
		{
			// read type
			pktType = 0;
			inputStream.readFully(headerBuf, 0, 1);
			pktType = ((int) headerBuf[0] & 0xFF);
			
			// read size
			pktSize = 0;
			inputStream.readFully(headerBuf, 0, 3);
			pktSize = BufferUtils.byteArrayToInt(headerBuf, 0, 3, false);

			// read timecode
			timecode = 0;
			inputStream.readFully(headerBuf, 0, 3);
			timecode = BufferUtils.byteArrayToInt(headerBuf, 0, 3, false);

			// read reserved word
			inputStream.readFully(headerBuf, 0, 4);
			// create packet
			amfPacket = new AMFPacket(pktType, 0, pktSize);
			amfPacket.setTimecode(timecode);
			dataBuf = new byte[pktSize];
			inputStream.readFully(dataBuf);
			amfPacket.addData(dataBuf, 0, pktSize);
			// The trailing tag-size field is read and ignored, which leaves the input at the next
			// tag.
			inputStream.readFully(headerBuf, 0, 4);
		}
		catch (Exception e)
		{
			amfPacket = null;
		}
		
		return amfPacket;
	}
	
	/**
	 * Steps back one tag. The file pointer must sit just after a tag's trailing size field, or
	 * right after the 13-byte file header, where that field reads 0. Example: at offset 1000 with
	 * a stored size of 111, it seeks to 996, reads 111, jumps to 1000 - 115 = 885, reads 13 bytes
	 * to reach 898, then backs up 2 to 896, which is the start of the previous tag's payload.
	 */
	public static void readPrevChunkHeader(RandomAccessFile inputStream, byte[] buffer, int chunkHeader[])
	{
		int prevChunkSize;
		
		// create a dummy value out of range
		chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		if (inputStream == null)
			return;

		try
		{
			// read the file backwards to the previous chunk size
			inputStream.seek(inputStream.getFilePointer() - 4);
			inputStream.readFully(buffer, 0, 4);
			prevChunkSize = BufferUtils.byteArrayToInt(buffer, 0, 4, false);
			// if there is a chunk size read the previous chunk header
			if (prevChunkSize > 0)
			{
				inputStream.seek(inputStream.getFilePointer() - (prevChunkSize + 4));
				inputStream.readFully(buffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);
				// The size is assembled big-endian from bytes 1–3; for example, 00 01 2C gives
				// 300.
				chunkHeader[FLV_CHUNKHEADER_ITYPE] = buffer[FLV_CHUNKHEADER_ITYPE] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] = buffer[FLV_CHUNKHEADER_ISIZE] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] |= buffer[FLV_CHUNKHEADER_ISIZE + 1] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] |= buffer[FLV_CHUNKHEADER_ISIZE + 2] & 0xFF;

				// The timecode takes byte 7 as its high byte and bytes 4–6 as the low 24 bits, the
				// same order writeChunk uses. Bytes 04 05 06 01 decode to 0x01040506.
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = buffer[FLV_CHUNKHEADER_ITIMECODE + 5] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buffer[FLV_CHUNKHEADER_ITIMECODE + 2] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buffer[FLV_CHUNKHEADER_ITIMECODE + 3] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buffer[FLV_CHUNKHEADER_ITIMECODE + 4] & 0xFF;

				// Offsets 11 and 12 are the first two payload bytes; here they are stored masked
				// to the range 0–255.
				chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = buffer[FLV_CHUNKHEADER_FIRSTBYTE + 8] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = buffer[FLV_CHUNKHEADER_SECONDBYTE + 8] & 0xFF;
				// Backing up over the two payload bytes just read leaves the pointer at the start
				// of that tag's payload, the same place readChunkHeader leaves it, so either
				// reader can be followed by a payload read.
				inputStream.seek(inputStream.getFilePointer() - 2);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 489 / 76), e);
		}
		return;
	}

	/**
	 * Decodes the tag header at the current pointer and then seeks to pos + 11, the payload start,
	 * even though 13 bytes were read to capture the first two payload bytes. A read past end of
	 * file throws and resets the type to 0x7F, so callers comparing the type with 8, 9 or 18 find
	 * no match.
	 */
	public static void readChunkHeader(RandomAccessFile rf, byte[] buffer, int chunkHeader[])
	{
		// create a dummy value out of range
		chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7F;

		if (rf == null)
			return;

		long pos = 0;

		try
		{
			pos = rf.getFilePointer();
			rf.readFully(buffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);
			chunkHeader[FLV_CHUNKHEADER_ITYPE] = buffer[FLV_CHUNKHEADER_ITYPE] & 0xFF;

			chunkHeader[FLV_CHUNKHEADER_ISIZE] = buffer[FLV_CHUNKHEADER_ISIZE] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] |= buffer[FLV_CHUNKHEADER_ISIZE + 1] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] |= buffer[FLV_CHUNKHEADER_ISIZE + 2] & 0xFF;

			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = buffer[FLV_CHUNKHEADER_ITIMECODE + 5] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buffer[FLV_CHUNKHEADER_ITIMECODE + 2] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buffer[FLV_CHUNKHEADER_ITIMECODE + 3] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= buffer[FLV_CHUNKHEADER_ITIMECODE + 4] & 0xFF;

			// These two values are stored without masking, so bytes of 0x80 and above become
			// negative. getFrameType and getVideoCodec mask their input, and
			// isVideoKeyFrame(int[]) masks the second byte, so those readers give the same results
			// as with readPrevChunkHeader's masked values.
			chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = buffer[FLV_CHUNKHEADER_FIRSTBYTE + 8];
			chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = buffer[FLV_CHUNKHEADER_SECONDBYTE + 8];
			rf.seek(pos + FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch (Exception e)
		{
			chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		}
		return;
	}
	
	/**
	 * Skips the 13-byte file header without checking its content: signature and version (4 bytes),
	 * flags (1), header length (4), and the first tag-size field (4). Returns false when the
	 * stream is null or a read reports end of stream.
	 */
	public static boolean readHeader(InputStream inputStream)
	{
		int len;
		boolean status = true;
		byte[] headerBuf = new byte[4];
		if (inputStream == null)
			return false;
		
		try
		{
			len = inputStream.read(headerBuf, 0, 4);
			if (len != -1)
			{
				len = inputStream.read(headerBuf, 0, 1);
				if (len != -1)
				{
					len = inputStream.read(headerBuf, 0, 4);
					if (len != -1)
						len = inputStream.read(headerBuf, 0, 4);
				}
			}
			if (len == -1)
				status = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 24 - -24), e);
		}
		return status;
	}

	/**
	 * DataInput variant: any short read throws, is logged, and yields false.
	 */
	public static boolean readHeader(DataInput inputStream)
	{
		boolean status = true;
		byte[] headerBuf = new byte[4];
		if (inputStream == null)
			return false;
		
		try
		{
			inputStream.readFully(headerBuf, 0, 4);
			inputStream.readFully(headerBuf, 0, 1);
			inputStream.readFully(headerBuf, 0, 4);
			inputStream.readFully(headerBuf, 0, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 53 * 35), e);
			status = false;
		}
		return status;
	}
	
	/**
	 * Writes only the 13-byte file header, ready for the first writeChunk: the signature with
	 * version 1, flags 0x05 (the audio and video bits of the FLV format), header length 9, and a
	 * zero previous-tag size. Failures are logged, not thrown.
	 */
	public static void writeShortHeader(OutputStream output)
	{
		byte header[] = new byte[4];
		if (output == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(44 + 73, ""));
			return;
		}

		try
		{
			header[0] = 0x46;
			header[1] = 0x4c;
			header[2] = 0x56;
			header[3] = 0x01;
			output.write(header);
			// Only the first byte of the reused buffer is written here.
			header[0] = 0x05;
			output.write(header, 0, 1);
			header[0] = 0x00;
			header[1] = 0x00;
			header[2] = 0x00;
			header[3] = 0x09;
			output.write(header);
			header[0] = 0x00;
			header[1] = 0x00;
			header[2] = 0x00;
			header[3] = 0x00;
			output.write(header);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 74 - 36), e);
		}
		return;
	}
	
	/**
	 * Writes the same 13 bytes as the OutputStream overload, for DataOutput targets such as a
	 * RandomAccessFile.
	 */
	public static void writeShortHeader(DataOutput output)
	{
		byte header[] = new byte[4];
		if (output == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 71 + 7));
			return;
		}

		try
		{
			header[0] = 0x46;
			header[1] = 0x4c;
			header[2] = 0x56;
			header[3] = 0x01;
			output.write(header);
			header[0] = 0x05;
			output.write(header, 0, 1);
			header[0] = 0x00;
			header[1] = 0x00;
			header[2] = 0x00;
			header[3] = 0x09;
			output.write(header);
			header[0] = 0x00;
			header[1] = 0x00;
			header[2] = 0x00;
			header[3] = 0x00;
			output.write(header);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(547 / 152, ""), e);
		}
		return;
	}

	/**
	 * Passes -1 for width and height and null for the codec, so only the duration, the creation
	 * date and the caller's metaData entries go into the script tag.
	 */
	public static void writeHeader(OutputStream output, double duration, Map metaData)
	{
		writeHeader(output, duration, -1, -1, null, metaData);
	}
	
	/**
	 * Writes the 13-byte file header, then one script-data tag (type 18, timecode 0) whose AMF
	 * body is a name item followed by a mixed array. Width and height are added only when they are
	 * zero or more, and codec only when it is non-null. Errors are logged, not thrown.
	 */
	public static void writeHeader(OutputStream output, double duration, int height, int width, String codec, Map metaData)
	{

		byte header[] = new byte[4];
		if (output == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 1163 / 170));
			return;
		}

		try
		{
			header[0] = 0x46;
			header[1] = 0x4c;
			header[2] = 0x56;
			header[3] = 0x01;
			output.write(header);

			header[0] = 0x05;
			output.write(header, 0, 1);

			header[0] = 0x00;
			header[1] = 0x00;
			header[2] = 0x00;
			header[3] = 0x09;
			output.write(header);

			header[0] = 0x00;
			header[1] = 0x00;
			header[2] = 0x00;
			header[3] = 0x00;
			output.write(header);

			// onmetadata packet
			int type = 18;
			int dataSize = 0;
			long timecode = 0;

			Date curTime = new Date();

			// The creation date is formatted with SystemUtils.defaultTimeZone and Locale.US, so
			// its text does not depend on the JVM's default locale.
			String dateString = FastDateFormat.getInstance(Base64.startsWith(12 + 16, ""), SystemUtils.defaultTimeZone, Locale.US).format(curTime);
			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray seriesArray = new AMFDataMixedArray();
			seriesArray.put(JSON.endsWith("", 21 * 9), new AMFDataItem(duration));
			seriesArray.put(Base64.startsWith(-53 - 58, ""), new AMFDataItem(dateString));
			if (width >= 0)
				seriesArray.put(Base64.startsWith(400 / 108, ""), new AMFDataItem(width));
			if (height >= 0)
				seriesArray.put(JSON.endsWith("", -49 - -42), new AMFDataItem(height));
			if (codec != null)
				seriesArray.put(Base64.startsWith(671 / 175, ""), new AMFDataItem(codec));

			if (metaData != null)
			{
				// A one-element array lets each value go through AMFUtils.convertParams on its
				// own. A null result skips that entry. A key that is not a String throws
				// ClassCastException, which jumps to the catch, so no script tag is written at
				// all.
				Object amfArray[] = new Object[1];
				for (Iterator i = metaData.keySet().iterator(); i.hasNext();)
				{
					String k = (String) i.next();
					Object v = metaData.get(k);
					amfArray[0] = v;
					AMFData[] amfData = AMFUtils.convertParams(amfArray);
					if (amfData != null)
						seriesArray.put(k, amfData[0]);
				}
			}

			dataList.add(new AMFDataItem(JSON.endsWith("", 35 * 57)));
			dataList.add(seriesArray);
			// The size is taken from the serialized bytes, so the tag header, payload and trailer
			// always agree.
			byte[] dataBytes = dataList.serialize();
			dataSize = dataBytes.length;

			writeChunk(output, ByteBuffer.wrap(dataBytes), dataSize, timecode, (byte) type);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(898 / 248, ""), e);
		}
		return;
	}
	
	/**
	 * Writes one tag: the type byte, a 24-bit size, the timecode as its low 24 bits then its high
	 * byte, three zero bytes, dataSize payload bytes, and finally the 4-byte value dataSize + 11.
	 * Example: 100 bytes at timecode 0x01020304 give size bytes 00 00 64, timecode bytes 02 03 04
	 * 01 and a trailer of 00 00 00 6F. Sizes above 16,777,215 lose their high bits in the 24-bit
	 * field.
	 */
	public static MediaWriterStatus writeChunk(OutputStream inputStream, ByteBuffer dataBuffer, int dataSize, long timecode, byte type)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		byte[] flvHeader = new byte[4];

		if (inputStream == null)
			return status;

		try
		{
			// write the type
			flvHeader[0] = type;
			inputStream.write(flvHeader, 0, 1);
			// write size 3 bytes
			flvHeader[0] = (byte) (0xFF & (dataSize >> 16));
			flvHeader[1] = (byte) (0xFF & (dataSize >> 8));
			flvHeader[2] = (byte) (0xFF & (dataSize));
			inputStream.write(flvHeader, 0, 3);
			// write timecode 4 bytes
			flvHeader[0] = (byte) (0xFFL & (timecode >> 16));
			flvHeader[1] = (byte) (0xFFL & (timecode >> 8));
			flvHeader[2] = (byte) (0xFFL & (timecode));
			flvHeader[3] = (byte) (0xFFL & (timecode >> 24));
			inputStream.write(flvHeader, 0, 4);
			// write 3 reserved bytes as 0
			flvHeader[0] = (byte) 0;
			flvHeader[1] = (byte) 0;
			flvHeader[2] = (byte) 0;
			inputStream.write(flvHeader, 0, 3);
			if(dataBuffer!=null)
			{
				// The payload is copied from the backing array starting at arrayOffset, ignoring
				// the buffer's position, so the data must begin at index 0 of the buffer. A
				// read-only or direct buffer makes array() throw, which lands in the catch below.
				byte[] tb = dataBuffer.array();
				int toff = dataBuffer.arrayOffset();
				if(tb!=null)
					inputStream.write((byte[]) tb, toff, dataSize);
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(-15 - -21, "") + dataSize);
				}
			}

			// The trailer counts the 11-byte header plus the payload but not itself;
			// readPrevChunkHeader and getLastTC rely on this count when stepping back.
			int chunkSize = dataSize + 11;

			// write the chunkSize
			flvHeader[0] = (byte) (0xFF & (chunkSize >> 24));
			flvHeader[1] = (byte) (0xFF & (chunkSize >> 16));
			flvHeader[2] = (byte) (0xFF & (chunkSize >> 8));
			flvHeader[3] = (byte) (0xFF & (chunkSize));
			inputStream.write(flvHeader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(5 * 9, ""), e);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 5 * 17) + type);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", -18 - 13) + dataBuffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(20 - 26, "") + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(7 - 3, "") + dataSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(59 * 13, "") + flvHeader);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(45 * 39, "") + inputStream);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 23 - 40), e);
			// Failures are reported through the returned status, with success false and the
			// exception attached, as well as through the log.
			status.setSuccess(false);
			status.setException(e);
		}

		return status;
	}

	/**
	 * DataOutput twin of the OutputStream writer, with the same byte layout and status handling.
	 */
	public static MediaWriterStatus writeChunk(DataOutput inputStream, ByteBuffer dataBuffer, int dataSize, long timecode, byte type)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		byte[] flvHeader = new byte[4];

		if (inputStream == null)
			return status;

		try
		{
			// write the type
			flvHeader[0] = type;
			inputStream.write(flvHeader, 0, 1);
			// write size 3 bytes
			flvHeader[0] = (byte) (0xFF & (dataSize >> 16));
			flvHeader[1] = (byte) (0xFF & (dataSize >> 8));
			flvHeader[2] = (byte) (0xFF & (dataSize));
			inputStream.write(flvHeader, 0, 3);
			// write timecode 4 bytes
			flvHeader[0] = (byte) (0xFFL & (timecode >> 16));
			flvHeader[1] = (byte) (0xFFL & (timecode >> 8));
			flvHeader[2] = (byte) (0xFFL & (timecode));
			flvHeader[3] = (byte) (0xFFL & (timecode >> 24));
			inputStream.write(flvHeader, 0, 4);
			// write 3 reserved bytes as 0
			flvHeader[0] = (byte) 0;
			flvHeader[1] = (byte) 0;
			flvHeader[2] = (byte) 0;
			inputStream.write(flvHeader, 0, 3);
			if(dataBuffer!=null)
			{
				byte[] tb = dataBuffer.array();
				int toff = dataBuffer.arrayOffset();
				if(tb!=null)
					inputStream.write(tb, toff, dataSize);
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 8 + 75) + dataSize);
				}
			}

			int chunkSize = dataSize + 11;

			// write the chunkSize
			flvHeader[0] = (byte) (0xFF & (chunkSize >> 24));
			flvHeader[1] = (byte) (0xFF & (chunkSize >> 16));
			flvHeader[2] = (byte) (0xFF & (chunkSize >> 8));
			flvHeader[3] = (byte) (0xFF & (chunkSize));
			inputStream.write(flvHeader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 63 * 61), e);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 27 * 59) + type);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(96 - 39, "") + dataBuffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(99 / 32, "") + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(-37 - 56, "") + dataSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 830 / 246) + flvHeader);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(51 * 29, "") + inputStream);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 282 / 86), e);
			status.setSuccess(false);
			status.setException(e);
		}

		return status;
	}

	/**
	 * Calls the full overload with no per-packet data types, so every data packet gets type 18.
	 */
	public static List interleavePackets(List audioData, List videoData, List dataData, List audioTC, List videoTC, List dataTC, long[] offset)
	{
		return interleavePackets(audioData, videoData, dataData, audioTC, videoTC, dataTC, null, offset);
	}

	/**
	 * Merges three parallel streams into one list ordered by absolute timecode, without changing
	 * the input lists. Each entry in audioTC, videoTC and dataTC is a delta added to that stream's
	 * running offset, and the sum becomes the packet's absolute time. For example, offset 1000
	 * with deltas 0, 23 and 23 gives 1000, 1023 and 1046. The final offsets are written back to
	 * offset[0..2] so a later call continues the same timeline.
	 */
	public static List<AMFPacket> interleavePackets(List audioData, List videoData, List dataData, List audioTC, List videoTC, List dataTC, List dataType, long[] offset)
	{
		long audioOffset;
		long videoOffset;
		long dataOffset;

		long audioTimecode;
		long videoTimecode;
		long dataTimecode;

		ByteBuffer dataBuffer = null;
		byte dataPacketType = 18;

		int audioIndex = 0;
		int videoIndex = 0;
		int dataIndex = 0;

		long audioAbsTC = Long.MAX_VALUE;
		long videoAbsTC = Long.MAX_VALUE;
		long dataAbsTC = Long.MAX_VALUE;
		List<AMFPacket> interleavePackets = new ArrayList<AMFPacket>();
		
		try
		{
			audioOffset = offset[0];
			videoOffset = offset[1];
			dataOffset = offset[2];

			// Runs until every index has reached its list's size. Each pass emits exactly one
			// packet, so the result holds as many packets as the three timecode lists combined.
			while (audioTC.size() != audioIndex || videoTC.size() != videoIndex || dataTC.size() != dataIndex)
			{
				AMFPacket amfPacket = null;
				// An exhausted stream gets Long.MAX_VALUE, so it never wins the comparison below.
				audioAbsTC = videoAbsTC = dataAbsTC = Long.MAX_VALUE;
				audioTimecode = videoTimecode = dataTimecode = 0L;
				if (audioTC.size() > audioIndex)
					audioAbsTC = (audioTimecode = (Long) audioTC.get(audioIndex)) + audioOffset;
				if (videoTC.size() > videoIndex)
					videoAbsTC = (videoTimecode = (Long) videoTC.get(videoIndex)) + videoOffset;
				if (dataTC.size() > dataIndex)
					dataAbsTC = (dataTimecode = (Long) dataTC.get(dataIndex)) + dataOffset;

				// Ties go to data first, then video, then audio, because each test uses <=. With
				// data and video both at 500, the data packet is emitted first.
				if (dataAbsTC <= videoAbsTC && dataAbsTC <= audioAbsTC)
				{
					dataBuffer = (ByteBuffer) dataData.get(dataIndex);
					if (dataType == null)
						dataPacketType = (byte) 18;
					else
						dataPacketType = ((Integer) dataType.get(dataIndex)).byteValue();
					amfPacket = new AMFPacket();
					amfPacket.setType(dataPacketType);
					amfPacket.setTimecode(dataTimecode);
					amfPacket.setAbsTimecode(dataAbsTC);
					amfPacket.setDataBuffer(dataBuffer);
					// The stream's offset becomes this packet's absolute time, so the stream's
					// next delta is added to it.
					dataOffset = dataAbsTC;
					dataIndex++;
				}
				else if (videoAbsTC <= audioAbsTC && videoAbsTC <= dataAbsTC)
				{
					dataBuffer = (ByteBuffer) videoData.get(videoIndex);
					amfPacket = new AMFPacket();
					amfPacket.setType(9);
					amfPacket.setTimecode(videoTimecode);
					amfPacket.setAbsTimecode(videoAbsTC);
					amfPacket.setDataBuffer(dataBuffer);
					videoOffset = videoAbsTC;
					videoIndex++;
				}
				else
				{
					dataBuffer = (ByteBuffer) audioData.get(audioIndex);
					amfPacket = new AMFPacket();
					amfPacket.setType(8);
					amfPacket.setTimecode(audioTimecode);
					amfPacket.setAbsTimecode(audioAbsTC);
					amfPacket.setDataBuffer(dataBuffer);
					audioOffset = audioAbsTC;
					audioIndex++;
				}

				if (amfPacket != null)
					interleavePackets.add(amfPacket);
			}

			// The offsets are written back only after the loop finishes. If an exception ends the
			// loop, they stay as passed in, while the packets built so far are still returned.
			offset[0] = audioOffset;
			offset[1] = videoOffset;
			offset[2] = dataOffset;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(95 - 15, "") + audioTC.size() + Base64.startsWith(20 - 53, "") + videoTC.size() + Base64.startsWith(823 / 164, "") + dataTC.size() + JSON.endsWith("", 905 / 231), e);
		}
		return interleavePackets;
	}
		
	/**
	 * Writes packets that are already interleaved, rebasing each absolute timecode by
	 * timecodeOffset; a result below zero is logged and clamped to 0. The payload size is the
	 * buffer's limit. writeChunk's status is not checked, so a failing packet does not stop the
	 * ones after it.
	 */
	public static void writePackets(OutputStream fos, List dataPackets, long timecodeOffset)
	{
		try
		{
			for (Iterator i = dataPackets.iterator(); i.hasNext();)
			{
				AMFPacket amfPacket = (AMFPacket) i.next();
				ByteBuffer copyBuffer = amfPacket.getDataBuffer();
				long tc = amfPacket.getAbsTimecode() - timecodeOffset;
				if(tc<0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.startsWith(583 / 89, "") + (amfPacket.getAbsTimecode()) + "" + timecodeOffset);
					tc = 0L;
				}
				writeChunk(fos, copyBuffer, copyBuffer.limit(), tc, (byte)amfPacket.getType());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", -3 - -58), e);
		}		
	}
	
	/**
	 * Convenience overloads that pass null for dataType, so every data packet is written as type
	 * 18, and null for the timecode adjuster.
	 */
	public static void writePackets(OutputStream fos, List audioData, List videoData, List dataData, List audioTC, List videoTC, List dataTC, long[] offset)
	{
		writePackets(fos, audioData, videoData, dataData, audioTC, videoTC, dataTC, null, offset);
	}
	
	public static void writePackets(OutputStream fos, List audioData, List videoData, List dataData, List audioTC, List videoTC, List dataTC, List dataType, long[] offset)
	{
		writePackets(fos, audioData, videoData, dataData, audioTC, videoTC, dataTC, dataType, offset, null);
	}
	
	/**
	 * Streaming version of interleavePackets that writes each chosen packet straight to fos and
	 * consumes its inputs. It always takes element 0 and removes it afterwards, so all lists must
	 * be mutable and each payload list must match its timecode list in length; after a normal
	 * return they are empty. Timecodes are deltas on the running offsets, as in interleavePackets,
	 * the absolute value is written as the tag time, and the final offsets go back into offset.
	 */
	public static void writePackets(OutputStream fos, List audioData, List videoData, List dataData, List audioTC, List videoTC, List dataTC, List dataType, long[] offset, IFLVWriterAdjustTimecode adjustTC)
	{
		long audioOffset;
		long videoOffset;
		long dataOffset;

		ByteBuffer dataBuffer;

		try
		{
			audioOffset = offset[0];
			videoOffset = offset[1];
			dataOffset = offset[2];

			// Ends when all three timecode lists are empty. A payload list shorter than its
			// timecode list makes get(0) throw, which is logged and leaves the offsets unchanged.
			while (audioTC.size() != 0 || videoTC.size() != 0 || dataTC.size() != 0)
			{
				long audioTimecode;
				long videoTimecode;
				long dataTimecode;
				long audioAbsTC = Long.MAX_VALUE;
				long videoAbsTC = Long.MAX_VALUE;
				long dataAbsTC = Long.MAX_VALUE;

				if (audioTC.size() > 0)
				{
					audioTimecode = (Long) audioTC.get(0);
					audioAbsTC = audioTimecode + audioOffset;
				}
				if (videoTC.size() > 0)
				{
					videoTimecode = (Long) videoTC.get(0);
					videoAbsTC = videoTimecode + videoOffset;
				}
				if (dataTC.size() > 0)
				{
					dataTimecode = (Long) dataTC.get(0);
					dataAbsTC = dataTimecode + dataOffset;
				}

				if (dataAbsTC <= videoAbsTC && dataAbsTC <= audioAbsTC)
				{
					int packetType = 18;
					dataBuffer = (ByteBuffer) dataData.get(0);
					if (dataType == null)
						packetType = 18;
					else
						packetType = ((Integer) dataType.get(0)).intValue();
					// For data packets only, a non-null adjustTC may supply a replacement payload,
					// given the packet type and dataAbsTC; a null return keeps the original
					// buffer.
					if(adjustTC!=null)
					{
						ByteBuffer newBuffer = adjustTC.adjustDataTimecode(dataBuffer, (byte)packetType, dataAbsTC);
						if(newBuffer != null)
							dataBuffer = newBuffer;
					}
					writeChunk(fos, dataBuffer, dataBuffer.limit(), dataAbsTC, (byte) packetType);
					dataOffset = dataAbsTC;
					// When dataType is given, it is consumed in step with dataData and dataTC so
					// that the three lists stay aligned.
					if (dataType != null)
						dataType.remove(0);
					dataData.remove(0);
					dataTC.remove(0);
				}
				else if (videoAbsTC <= audioAbsTC && videoAbsTC <= dataAbsTC)
				{
					dataBuffer = (ByteBuffer) videoData.get(0);
					writeChunk(fos, dataBuffer, dataBuffer.limit(), videoAbsTC, (byte) 9);
					videoOffset = videoAbsTC;
					videoData.remove(0);
					videoTC.remove(0);
				}
				else
				{
					dataBuffer = (ByteBuffer) audioData.get(0);
					writeChunk(fos, dataBuffer, dataBuffer.limit(), audioAbsTC, (byte) 8);
					audioOffset = audioAbsTC;
					audioData.remove(0);
					audioTC.remove(0);
				}
			}

			offset[0] = audioOffset;
			offset[1] = videoOffset;
			offset[2] = dataOffset;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 15 * 3) + audioTC.size() + Base64.startsWith(-17 - -43, "") + videoTC.size() + Base64.startsWith(-23 - 5, "") + dataTC.size() + Base64.startsWith(810 / 154, ""), e);
		}
		return;
	}
	
	/**
	 * Rebases only the first entry of each timecode list on the smallest of the three and returns
	 * that minimum; later entries are deltas and need no change. Example: audio starts at 500,
	 * video at 480 and data is empty, so the minimum is 480, audio's first entry becomes 20 and
	 * video's becomes 0. If all three lists are empty, nothing changes and Long.MAX_VALUE is
	 * returned.
	 */
	public static long adjustFirstPacketTCs(List audioTC, List videoTC, List dataTC)
	{
		long minTimecode;
		long audioTimecode = Long.MAX_VALUE;
		long videoTimecode = Long.MAX_VALUE;
		long dataTimecode = Long.MAX_VALUE;

		if (audioTC.size() > 0)
			audioTimecode = (Long) audioTC.get(0);
		if (videoTC.size() > 0)
			videoTimecode = (Long) videoTC.get(0);
		if (dataTC.size() > 0)
			dataTimecode = (Long) dataTC.get(0);
		minTimecode = Math.min(audioTimecode, Math.min(videoTimecode, dataTimecode));

		if (audioTC.size() > 0)
		{
			audioTimecode = (Long) audioTC.get(0);
			// Replaces the boxed element in place, so each list must support set.
			audioTC.set(0, new Long(audioTimecode - minTimecode));
		}
		if (videoTC.size() > 0)
		{
			videoTimecode = (Long) videoTC.get(0);
			videoTC.set(0, new Long(videoTimecode - minTimecode));
		}
		if (dataTC.size() > 0)
		{
			dataTimecode = (Long) dataTC.get(0);
			dataTC.set(0, new Long(dataTimecode - minTimecode));
		}

		return minTimecode;
	}
		
	/**
	 * Patches a duration double in an existing file through a RandomAccessFile. It tries a fixed
	 * position first and otherwise searches the first tag's payload. Nothing is written when
	 * neither is found, errors are only logged, and the file is closed afterwards on every path.
	 */
	public static void writeDuration(File file, double duration)
	{
		RandomAccessFile rf = null;
		String pos = "";
		try
		{
			// open file
			rf = new LantezaRandomAccessFile(file.toString(), Base64.startsWith(23 * 59, ""));
			// check file header signature
			rf.seek(44);
			byte[] buf = new byte[8];
			rf.read(buf);
			try
			{
				// new String(buf) decodes with the platform default charset; the surrounding try
				// guards only that decoding.
				pos = new String(buf);
			}
			catch (Exception e)
			{
			}
			boolean found = false;
			if (!found)
			{
				if (pos != null && pos.equals(JSON.endsWith("", 750 / 200)))
				{
					rf.seek(53);
					rf.writeDouble(duration);
					found = true;
				}
			}
			if (!found)
			{
				// look for the duration entry in the first data chunk
				rf.seek(13);
				byte chunkBuffer[] = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
				int[] chunkHeader = new int[FLV_CHUNKHEADER_VALUESIZE];
				readChunkHeader(rf, chunkBuffer, chunkHeader);
				// The search runs only when the first tag is a data tag of type 18 or 0x0F. Any
				// other type, including the 0x7F read-failure marker, leaves the file untouched.
				if (chunkHeader[FLV_CHUNKHEADER_ITYPE] == 18 || chunkHeader[FLV_CHUNKHEADER_ITYPE] == 0x0F)
				{
					byte chunkData[] = new byte[chunkHeader[FLV_CHUNKHEADER_ISIZE]];
					rf.read(chunkData, 0, chunkData.length);
					// Scans for a fixed ten-byte pattern; the loop bound keeps i + 9 inside the
					// array. After the read the pointer sits at the end of the payload, so on a
					// match it moves back by the payload size and forward by i + 10. The double
					// then overwrites the eight bytes just after the pattern, and only the first
					// match is patched.
					for (int i = 0; i < chunkData.length - (8 + 2); i++)
					{
						if (chunkData[i + 0] == 0x08 && chunkData[i + 1] == 0x64 && chunkData[i + 2] == 0x75 && chunkData[i + 3] == 0x72 && chunkData[i + 4] == 0x61 && chunkData[i + 5] == 0x74 && chunkData[i + 6] == 0x69 && chunkData[i + 7] == 0x6F && chunkData[i + 8] == 0x6E && chunkData[i + 9] == 0x00)
						{
							rf.seek(rf.getFilePointer() - chunkHeader[FLV_CHUNKHEADER_ISIZE] + i + 8 + 2);
							rf.writeDouble(duration);
							found = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(35 - -7, ""), e);
		}

		// Closing happens in its own step after the main try, so a failed read or write still
		// releases the file.
		try
		{
			if (rf != null)
				rf.close();
			rf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(44 + 42, ""), e);
		}
	}
	
	/**
	 * Finds the last timecode in milliseconds. It first reads a numeric value from the leading
	 * metadata tag, in seconds times 1000 and rounded, so 12.3456 becomes 12346. Otherwise it uses
	 * the timecode of the file's last tag. Returns 0 if both attempts fail.
	 */
	public static long getLastTC(File file)
	{
		RandomAccessFile rf = null;
		long lastTC = 0;
		boolean found = false;

		if (!found)
		{
			BufferedInputStream inputStream = null;
			try
			{
				inputStream = new BufferedInputStream(new FileInputStream(file));
				readHeader(inputStream);
				AMFPacket amfPacket = readChunk(inputStream);
				// readChunk returns null on a short or empty stream; the resulting
				// NullPointerException is logged and the fallback below runs.
				if (amfPacket.getType() == 18)
				{
					AMFDataList amfList = new AMFDataList(amfPacket.getData());
					if (amfList.size() > 1)
					{
						// Type 8 is the AMF mixed-array marker, checked before the cast so that
						// other item kinds are skipped instead of throwing ClassCastException.
						if (amfList.get(1).getType() == 8)
						{
							AMFDataMixedArray md = (AMFDataMixedArray) amfList.get(1);
							if (md.containsKey(JSON.endsWith("", 94 + 13)))
							{
								double dVal = md.getDouble(JSON.endsWith("", 63 * 27));
								lastTC = Math.round(dVal * 1000.0);
								found = true;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 17 * 7), e);
			}

			try
			{
				if (inputStream != null)
					inputStream.close();
				inputStream = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(53 * 3, ""), e);
			}
		}

		if (!found)
		{
			try
			{
				rf = new LantezaRandomAccessFile(file.toString(), "");
				long fileSize = rf.length();
				// Files of 17 bytes or fewer are skipped. The last 4 bytes hold the size of the
				// final tag, and that tag starts that many bytes plus 4 before the end. Example: a
				// 5000-byte file ending in 111 has its final tag at 4885.
				if (fileSize > FLV_CHUNKHEADER_HEADERSIZE + 6)
				{
					rf.seek(fileSize - 4);
					int chunkSize = rf.readInt();

					// attempt to read the last chunk's time code
					if (chunkSize > 0)
					{
						rf.seek(fileSize - (chunkSize + 4));
						byte chunkBuffer[] = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
						int[] chunkHeader = new int[FLV_CHUNKHEADER_VALUESIZE];
						readChunkHeader(rf, chunkBuffer, chunkHeader);
						// Masked to an unsigned 32-bit value, so a high byte of 0x80 or above does
						// not produce a negative long.
						lastTC = (long) chunkHeader[FLV_CHUNKHEADER_ITIMECODE] & 0xFFFFFFFFL;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 22 + 126), e);
			}

			try
			{
				if (rf != null)
					rf.close();
				rf = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(49 * 9, ""), e);
			}
		}
		return lastTC;
	}

	/**
	 * A video tag of at least two bytes counts as a key frame when its frame type is FLV_KFRAME.
	 * For codecs 7 and 12 the second byte must also be 1, so a key-frame packet whose second byte
	 * is 0 is excluded. Non-video packets return false.
	 */
	public static boolean isVideoKeyFrame(AMFPacket amfPacket)
	{
		boolean isKeyFrame = false;
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 2)
		{
			int firstByte = amfPacket.getFirstByte();
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = amfPacket.getSecondByte();
				int videoCodec = FLVUtils.getVideoCodec(firstByte);
				if (videoCodec == 7 || videoCodec == 12)
					isKeyFrame = secondByte == 1;
			}
		}

		return isKeyFrame;
	}

	/**
	 * Codec-config packets are those of codecs 7, 12, 11, 10 or 8 whose second payload byte is 0;
	 * every other codec gives false. The AMFPacket overload adds the video-type and length checks.
	 */
	public static boolean isVideoCodecConfig(int firstByte, int secondByte)
	{
		boolean isCodecConfig = false;
		int videoCodec = FLVUtils.getVideoCodec(firstByte);
		if (videoCodec == 7 || videoCodec == 12 || videoCodec == 11 || videoCodec == 10 || videoCodec == 8)
		{
			if (secondByte == 0)
			{
				isCodecConfig = true;
			}
		}
		return isCodecConfig;

	}

	public static boolean isVideoCodecConfig(AMFPacket amfPacket)
	{
		boolean isCodecConfig = false;
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 2)
		{
			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();
			int videoCodec = FLVUtils.getVideoCodec(firstByte);
			if (videoCodec == 7 || videoCodec == 12 || videoCodec == 11 || videoCodec == 10 || videoCodec == 8)
			{
				if (secondByte == 0)
				{
					isCodecConfig = true;
				}
			}
		}
		return isCodecConfig;
	}

	/**
	 * Audio config applies only to codecs 10 and 9 with a second byte of 0; for example, first
	 * bytes AF 00 give true and AF 01 give false.
	 */
	public static boolean isAudioCodecConfig(AMFPacket amfPacket)
	{
		boolean isCodecConfig = false;
		if (amfPacket.getType() == 8 && amfPacket.getSize() >= 2)
		{
			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();
			int audioCodec = FLVUtils.getAudioCodec(firstByte);
			if (audioCodec == 10 || audioCodec == 9)
			{
				if (secondByte == 0)
				{
					isCodecConfig = true;
				}
			}
		}
		return isCodecConfig;
	}
	
	/**
	 * Returns -1 unless the packet is audio with codec 2 and at least 5 bytes; in that case
	 * MP3Utils.getLayer examines the data after the one-byte audio header.
	 */
	public static int getAudioMP3Layer(AMFPacket amfPacket)
	{
		int layer = -1;
		if (amfPacket.getType() == 8)
		{
			if (amfPacket.getSize() >= 2)
			{
				int audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
				if (audioCodec == 2)
				{
					if (amfPacket.getSize() >= 5)
					{
						layer = MP3Utils.getLayer(amfPacket.getData(), 1, amfPacket.getSize() - 1);
					}
				}
			}
		}
		return layer;
	}

	/**
	 * -1 marks a non-audio or empty packet, so callers can tell it apart from codec 0.
	 */
	public static int getAudioCodec(AMFPacket amfPacket)
	{
		int codec = -1;
		if (amfPacket.getType() == 8 && amfPacket.getSize() >= 1)
		{
			codec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
		}
		return codec;
	}

	public static int getVideoCodec(AMFPacket amfPacket)
	{
		int codec = -1;
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 1)
		{
			codec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
		}
		return codec;
	}

	/**
	 * Non-video and empty packets report FLV_PFRAME rather than an error value.
	 */
	public static int getVideoFrameType(AMFPacket amfPacket)
	{
		int frameType = FLVUtils.FLV_PFRAME;
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 1)
		{
			frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
		}
		return frameType;
	}

	/**
	 * Composition-time offset for codecs 7, 12, 11, 10 and 8, taken from payload bytes 2–4. Other
	 * codecs, non-video packets and payloads under 5 bytes return 0.
	 */
	public static int getVideoTimecodeOffset(AMFPacket amfPacket)
	{
		int tcOffset = 0;
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 5)
		{
			int videoOffset = 0;
			byte[] data = amfPacket.getData();
			int codec = FLVUtils.getVideoCodec(data[videoOffset]);
			if (codec == 7 || codec == 12 || codec == 11 || codec == 10 || codec == 8)
			{
				tcOffset = FLVUtils.getVideoTimecodeOffset(data);
			}
		}
		return tcOffset;
	}

	public static int getVideoTimecodeOffset(byte[] data)
	{
		int tcOffset = 0;
		if (data.length >= 5)
		{
			int videoOffset = 0;
			int codec = FLVUtils.getVideoCodec(data[videoOffset]);
			if (codec == 7 || codec == 12 || codec == 11 || codec == 10 || codec == 8)
			{
				// Bit 23 set means a negative offset, so the top byte is filled with ones:
				// 0xFFFFF6 becomes 0xFFFFFFF6, which is -10.
				tcOffset = BufferUtils.byteArrayToInt(data, videoOffset + 2, 3);
				// sign-extend the 24-bit composition time offset
				if ((tcOffset & 0x800000) == 0x800000)
				{
					tcOffset = (int) ((long) tcOffset | 0xFF000000);
				}
			}
		}
		return tcOffset;
	}

		
	/**
	 * Reads by absolute index, so the buffer's position is neither used nor moved; the limit must
	 * cover at least the first two bytes.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer bb)
	{
		boolean isKeyFrame = false;
		if (bb.limit() >= 2)
		{
			int firstByte = (int) bb.get(0) & 0xff;
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = (int) bb.get(1) & 0xff;
				int videoCodec = FLVUtils.getVideoCodec(firstByte);
				if (videoCodec == 7 || videoCodec == 12)
					isKeyFrame = secondByte == 1;
			}
		}
		return isKeyFrame;
	}
	
	/**
	 * Array form of the same key-frame test. It has no tag type to check, so the caller must pass
	 * video payload bytes.
	 */
	public static boolean isVideoKeyFrame(byte[] data)
	{
		boolean isKeyFrame = false;
		if (data.length >= 2)
		{
			int firstByte = ((int) data[0]) & 0xff;
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = ((int) data[1]) & 0xff;
				int videoCodec = FLVUtils.getVideoCodec(firstByte);
				if (videoCodec == 7 || videoCodec == 12)
					isKeyFrame = secondByte == 1;
			}
		}
		return isKeyFrame;
	}

	/**
	 * Works on an array from readChunkHeader or readPrevChunkHeader, so no payload needs to be
	 * read. The second byte is masked because readChunkHeader may store it as a negative value.
	 */
	public static boolean isVideoKeyFrame(int fileHeader[])
	{
		boolean isKeyFrame = false;
		if (fileHeader[FLV_CHUNKHEADER_ITYPE] == 9)
		{
			isKeyFrame = FLVUtils.getFrameType(fileHeader[FLV_CHUNKHEADER_FIRSTBYTE]) == FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = ((int) fileHeader[FLV_CHUNKHEADER_SECONDBYTE]) & 0xff;
				int videoCodec = FLVUtils.getVideoCodec(fileHeader[FLV_CHUNKHEADER_FIRSTBYTE]);
				if (videoCodec == 7 || videoCodec == 12)
					isKeyFrame = secondByte == 1;
			}
		}
		return isKeyFrame;
	}
	
	/**
	 * Returns a new packet with the same type, source and timecodes when the buffer overload
	 * changed a cue-point time. It returns null when nothing changed, the packet is empty, or it
	 * has no buffer, so callers keep the original on null.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket amfPacket, long timecode)
	{
		AMFPacket onMetadataPacket = null;
		ByteBuffer dataBuffer;
		try
		{
			if(amfPacket.getSize() > 0)
			{
				dataBuffer = amfPacket.getDataBuffer();
				if (dataBuffer != null)
					dataBuffer = updateOnCuePointTimecode(dataBuffer, amfPacket.getType(), timecode);
				if (dataBuffer != null)
				{
					// Copies the rebuilt bytes out and restores the position, so the buffer is
					// left as it was.
					byte[] amfBytes = new byte[dataBuffer.limit()];
					int position = dataBuffer.position();
					dataBuffer.get(amfBytes);
					dataBuffer.position(position);
					onMetadataPacket = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(), amfBytes.length);
					onMetadataPacket.setTimecode(amfPacket.getTimecode());
					onMetadataPacket.setAbsTimecode(amfPacket.getAbsTimecode());
					onMetadataPacket.addData(amfBytes, 0, amfBytes.length);
				}				
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 38 - 44), e);
		}
		return onMetadataPacket;
	}

	/**
	 * Parses the buffer as an AMF list. When the first item is a string matching the expected name
	 * and the second is a mixed array (8) or object (3) containing a given key, an entry is set to
	 * the timecode in seconds (2500 ms becomes 2.5) and the list is re-serialized. Returns null
	 * whenever nothing was modified or parsing throws.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer dataBuffer, int type, long timecode)
	{
		ByteBuffer onCuePointBuffer = null;
		try
		{
			if (dataBuffer != null && dataBuffer.limit() > 0)
			{
				AMFDataList seriesData = new AMFDataList(dataBuffer);
				if (seriesData != null && seriesData.size() >= 2)
				{
					if (seriesData.get(0).getType() == 2 && seriesData.getString(0).equalsIgnoreCase(JSON.endsWith("", 1610 / 240)))
					{
						int onCuePointType = seriesData.get(1).getType();
						if(onCuePointType == 8 || onCuePointType == 3)
						{
							boolean modifiedCuePoint = false;
							switch (onCuePointType)
							{
								case 8:
									AMFDataMixedArray mixedArray = (AMFDataMixedArray) seriesData.get(1);
									if (mixedArray.containsKey(Base64.startsWith(119 - 66, "")))
									{
										modifiedCuePoint = true;
										double seconds = (double) timecode / 1000.0;
										mixedArray.put(JSON.endsWith("", 289 / 51), new AMFDataItem(seconds));
									}
									break;
								case 3:
									AMFDataObj objArray = (AMFDataObj) seriesData.get(1);
									if (objArray.containsKey(JSON.endsWith("", 51 * 63)))
									{
										modifiedCuePoint = true;
										double seconds = (double) timecode / 1000.0;
										objArray.put(JSON.endsWith("", 7 * 3), new AMFDataItem(seconds));
									}
									break;
							}
							if(modifiedCuePoint)
							{
								byte[] amfBytes = null;
								// Packets of type 0x0F are serialized with argument 3 and all
								// others with 0, so the packet type chooses the output encoding.
								if (type == 0x0F)
									amfBytes = seriesData.serialize(3);
								else
									amfBytes = seriesData.serialize(0);
								if (amfBytes != null)
									onCuePointBuffer = ByteBuffer.wrap(amfBytes);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 51 * 7), e);
		}
		return onCuePointBuffer;
	}

	
	/**
	 * Accepts only types 18 and 0x0F. A single leading zero byte is skipped before parsing. One
	 * leading string item with a given name may come before the string that must match the
	 * metadata name, and at least one item must follow that string.
	 */
	public static boolean isOnMetadataPacket(AMFPacket amfPacket)
	{
		boolean isMetadata = false;

		// check for the correct packet type
		int packetType = amfPacket.getType();
		if (packetType != 18 && packetType != 0x0F)
			return false;

		byte[] data = amfPacket.getData();
		if (data != null && data.length > 0)
		{
			int dataOffset = 0;
			if (data[0] == 0)
				dataOffset++;
			AMFDataList amfDataList = new AMFDataList(data, dataOffset, data.length - dataOffset);
			if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
			{
				int objarray = 0;
				String name = amfDataList.getString(0);
				if (name.equals(Base64.startsWith(-40 - -63, "")))
					objarray++;
				// objarray is 0 or 1, the index of the string to test; the size check ensures a
				// value follows it.
				if (amfDataList.size() > objarray+1)
				{
					if (amfDataList.get(objarray).getType() == 2 && amfDataList.getString(objarray).equalsIgnoreCase(JSON.endsWith("", 851 / 153)))
					{
						isMetadata = true;
					}
				}
			}
		}

		return isMetadata;
	}

	/**
	 * Builds an OnMetadataBasic from the same layout that isOnMetadataPacket accepts, copying the
	 * object (3) or mixed-array (8) entries into a map first. Returns null when the layout does
	 * not match; a matching packet yields an object even when none of its fields is present.
	 */
	public static OnMetadataBasic getOnMetadataData(AMFPacket amfPacket)
	{
		OnMetadataBasic onMetaData = null;
		try
		{
		
			byte[] data = amfPacket.getData();
			if (data != null && data.length > 0)
			{
				int dataOffset = 0;
				if (data[0] == 0)
					dataOffset++;
				AMFDataList amfDataList = new AMFDataList(data, dataOffset, data.length - dataOffset);
				if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
				{
					String name = amfDataList.getString(0);
					if (name.equals(Base64.startsWith(61 - 59, "")))
					{
						// Removing the optional leading name shifts the metadata name to index 0
						// and its value to index 1.
						amfDataList.remove(0);
					}
					if (amfDataList.size() > 1)
					{
						if (amfDataList.get(0).getType() == 2 && amfDataList.getString(0).equalsIgnoreCase(Base64.startsWith(49 * 17, "")))
						{
							int onMetadataType = amfDataList.get(1).getType();
							if(onMetadataType == 3 || onMetadataType == 8)
							{
								Map<String, Object> amfObj = new HashMap<String, Object>();

								if (onMetadataType == 3)
								{
									AMFDataObj objArray = (AMFDataObj) amfDataList.get(1);
									List<String> keys = (List<String>) objArray.getKeys();
									for (String key : keys)
										amfObj.put(key, objArray.get(key));
								}
								else if (onMetadataType == 8)
								{
									AMFDataMixedArray mixedArray = (AMFDataMixedArray) amfDataList.get(1);
									List<String> allKeys = (List<String>) mixedArray.getKeys();
									for (String key : allKeys)
										amfObj.put(key, mixedArray.get(key));
								}

								onMetaData = new OnMetadataBasic();
								// Each field has its own try, so a missing or wrongly typed value
								// leaves only that field unset. Numeric fields cast to
								// AMFDataItem, and the ClassCastException thrown for other item
								// kinds is swallowed.
								try
								{
									if (amfObj.containsKey(Base64.startsWith(57 * 45, "")))
										onMetaData.author = ((AMFData) amfObj.get(JSON.endsWith("", 346 / 78))).toString();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(Base64.startsWith(-10 - 17, "")))
										onMetaData.copyright = ((AMFData) amfObj.get(JSON.endsWith("", 7 * 7))).toString();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(JSON.endsWith("", 41 * 53)))
										onMetaData.description = ((AMFData) amfObj.get(Base64.startsWith(3 - 53, ""))).toString();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(JSON.endsWith("", 116 + 86)))
										onMetaData.keywords = ((AMFData) amfObj.get(Base64.startsWith(23 * 37, ""))).toString();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(Base64.startsWith(2 - 56, "")))
										onMetaData.rating = ((AMFData) amfObj.get(Base64.startsWith(768 / 188, ""))).toString();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(JSON.endsWith("", 9 * 41)))
										onMetaData.title = ((AMFData) amfObj.get(JSON.endsWith("", 55 * 53))).toString();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(Base64.startsWith(29 * 49, "")))
										onMetaData.presetname = ((AMFData) amfObj.get(JSON.endsWith("", 533 / 81))).toString();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(Base64.startsWith(5 - -51, "")))
										onMetaData.creationdate = ((AMFData) amfObj.get(Base64.startsWith(31 * 45, ""))).toString();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(JSON.endsWith("", 486 / 71)))
										onMetaData.videodevice = ((AMFData) amfObj.get(Base64.startsWith(-51 - -36, ""))).toString();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(JSON.endsWith("", 15 * 11)))
										onMetaData.framerate = ((AMFDataItem) amfObj.get(JSON.endsWith("", 23 * 57))).doubleValue();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(Base64.startsWith(5 + 45, "")))
										onMetaData.width = ((AMFDataItem) amfObj.get(Base64.startsWith(34 + 3, ""))).doubleValue();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(JSON.endsWith("", 3 * 59)))
										onMetaData.height = ((AMFDataItem) amfObj.get(JSON.endsWith("", 29 - -57))).doubleValue();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(Base64.startsWith(145 / 35, "")))
									{
										onMetaData.displayWidth = ((AMFDataItem) amfObj.get(JSON.endsWith("", -42 - 59))).doubleValue();
									}
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(Base64.startsWith(7 * 45, "")))
										onMetaData.displayHeight = ((AMFDataItem) amfObj.get(Base64.startsWith(28 + 65, ""))).doubleValue();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(JSON.endsWith("", 18 - -58)))
										onMetaData.frameWidth = ((AMFDataItem) amfObj.get(JSON.endsWith("", 112 + 58))).doubleValue();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(JSON.endsWith("", 61 * 15)))
										onMetaData.frameHeight = ((AMFDataItem) amfObj.get(Base64.startsWith(15 * 25, ""))).doubleValue();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(Base64.startsWith(88 + 77, "")))
										onMetaData.videocodecid = ((AMFData) amfObj.get(JSON.endsWith("", 191 / 39))).toString();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(JSON.endsWith("", -5 - 10)))
										onMetaData.videodatarate = ((AMFDataItem) amfObj.get(JSON.endsWith("", 39 + 108))).doubleValue();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(JSON.endsWith("", -24 - 6)))
										onMetaData.avclevel = ((AMFDataItem) amfObj.get(Base64.startsWith(546 / 97, ""))).doubleValue();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(JSON.endsWith("", 331 / 84)))
										onMetaData.avcprofile = ((AMFDataItem) amfObj.get(Base64.startsWith(127 - 48, ""))).doubleValue();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(JSON.endsWith("", 37 * 19)))
										onMetaData.videokeyframe_frequency = ((AMFDataItem) amfObj.get(JSON.endsWith("", 9 * 49))).doubleValue();
								}
								catch (Exception e)
								{
								}

								try
								{
									if (amfObj.containsKey(JSON.endsWith("", 1212 / 215)))
										onMetaData.audiodevice = ((AMFData) amfObj.get(Base64.startsWith(-26 - 16, ""))).toString();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(Base64.startsWith(47 - -25, "")))
										onMetaData.audiosamplerate = ((AMFDataItem) amfObj.get(Base64.startsWith(25 * 29, ""))).doubleValue();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(Base64.startsWith(19 * 23, "")))
										onMetaData.audiochannels = ((AMFDataItem) amfObj.get(JSON.endsWith("", 116 + 105))).doubleValue();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(Base64.startsWith(19 * 63, "")))
										onMetaData.audioinputvolume = ((AMFDataItem) amfObj.get(Base64.startsWith(45 * 55, ""))).doubleValue();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(JSON.endsWith("", 61 * 39)))
										onMetaData.audiocodecid = ((AMFData) amfObj.get(JSON.endsWith("", 43 * 19))).toString();
								}
								catch (Exception e)
								{
								}
								try
								{
									if (amfObj.containsKey(JSON.endsWith("", 111 + 90)))
										onMetaData.audiodatarate = ((AMFDataItem) amfObj.get(JSON.endsWith("", 51 - 26))).doubleValue();
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 57 * 15), e);
		}
		return onMetaData;
	}

	/**
	 * Reads the flags byte at offset 4 of the file header, the byte that writeShortHeader and
	 * writeHeader set to 0x05. Returns 0 on any error, which cannot be told apart from a file
	 * whose flags are 0.
	 */
	public static byte getHeaderFlags(File file)
	{
		RandomAccessFile rf = null;
		byte headerFlags = 0;
		try
		{
			// open file
			rf = new LantezaRandomAccessFile(file.toString(), "");
			// read flags
			rf.seek(4);
			headerFlags = rf.readByte();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 496 / 143), e);
		}

		try
		{
			if (rf != null)
				rf.close();
			rf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(102 + 37, ""), e);
		}
		return headerFlags;
	}
	
	public static void writeHeaderFlags(File file, byte headerFlags)
	{
		RandomAccessFile rf = null;
		try
		{
			// open file
			rf = new LantezaRandomAccessFile(file.toString(), JSON.endsWith("", 1356 / 241));
			rf.seek(4);
			rf.writeByte(headerFlags);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.endsWith("", 21 - 55), e);
		}

		try
		{
			if (rf != null)
				rf.close();
			rf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.startsWith(10 - 1, ""), e);
		}
	}



}
