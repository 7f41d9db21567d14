/*
 * Builds the single-packet PAT and PMT sections of an MPEG-2 transport stream. fillPAT and fillPMT
 * first have startSection stuff a 188-byte packet and write its header, then lay out their table
 * fields. They finish by calling endSection, which fills in section_length and the CRC-32 that
 * crc32 computes over the section. The codec mapping helpers return -1 for unknown codes, and
 * fillPMT leaves out any stream whose type or PID is negative. Callers own the continuity counter
 * and pass it in for each packet.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * MPEG-2 transport stream tables for the streams the server writes: the PAT (one program) and the PMT of its video,
 * audio and ID3 timed metadata elementary streams.
 */
public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	/**
	 * PID that fillPAT points program 1 at and that fillPMT writes its packet on.
	 */
	public static final int PMT_PID = 0x1000;
	public static final int PROGRAM_NUMBER = 1;

	public static final int STREAMTYPE_VIDEO_H264 = 0x1B;
	public static final int STREAMTYPE_VIDEO_H265 = 0x24;
	public static final int STREAMTYPE_AUDIO_MP3 = 0x03;
	public static final int STREAMTYPE_AUDIO_AAC = 0x0F;
	public static final int STREAMTYPE_AUDIO_AC3 = 0x81;
	public static final int STREAMTYPE_AUDIO_EAC3 = 0x87;
	public static final int STREAMTYPE_METADATA = 0x15;

	/**
	 * Codes other than 7 and 12 give -1, which fillPMT treats as no video stream.
	 */
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
			case 7:
				return STREAMTYPE_VIDEO_H264;
			case 12:
				return STREAMTYPE_VIDEO_H265;
		}
		return -1;
	}

	/**
	 * Codes other than 10, 2 and 1 give -1, which fillPMT treats as no audio stream.
	 */
	public static int audioCodecToStreamType(int audioCodec)
	{
		switch (audioCodec)
		{
			case 10:
				return STREAMTYPE_AUDIO_AAC;
			case 2:
				return STREAMTYPE_AUDIO_MP3;
			case 1:
				return STREAMTYPE_AUDIO_AC3;
		}
		return -1;
	}

	public static long crc32(byte[] buf, int offset, int len)
	{
		// MPEG-2 section CRC: initial value all ones, bits taken most significant first,
		// polynomial 0x04C11DB7, and no final inversion.
		int crc = 0xFFFFFFFF;
		for (int i=0; i<len; i++)
		{
			crc ^= (buf[offset+i] & 0xFF) << 24;
			for (int b=0; b<8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		// The int arithmetic can leave the sign bit set, so the mask returns the CRC as an
		// unsigned 32-bit value.
		return crc & 0xFFFFFFFFL;
	}

	private static int startSection(byte[] data, int offset, int pid, long counter)
	{
		for (int i=0; i<TS_PACKETLEN; i++)
			data[offset+i] = (byte)0xFF;
		data[offset] = 0x47;
		// Sync byte 0x47 is followed by payload_unit_start set with the top 5 PID bits, then the
		// low PID byte.
		data[offset+1] = (byte)(0x40 | ((pid >> 8) & 0x1F));
		data[offset+2] = (byte)(pid & 0xFF);
		// Payload only, no adaptation field. Only the low 4 bits of the counter are used, so 17 is
		// written as 1.
		data[offset+3] = (byte)(0x10 | (counter & 0x0F));
		// Pointer field 0, so the section starts right after it; the returned offset points at
		// table_id.
		data[offset+4] = 0;
		return offset + 5;
	}

	private static void endSection(byte[] data, int sectionStart, int pos)
	{
		// Counts the bytes after the length field, including the 4-byte CRC. For the PAT, 12 bytes
		// written gives 12 - 3 + 4 = 13.
		int sectionLength = (pos - sectionStart) - 3 + 4;
		data[sectionStart+1] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		data[sectionStart+2] = (byte)(sectionLength & 0xFF);
		// The length must be written before this point, because the CRC covers it along with
		// everything from table_id up to pos.
		long crc = crc32(data, sectionStart, pos - sectionStart);
		data[pos] = (byte)((crc >> 24) & 0xFF);
		data[pos+1] = (byte)((crc >> 16) & 0xFF);
		data[pos+2] = (byte)((crc >> 8) & 0xFF);
		data[pos+3] = (byte)(crc & 0xFF);
	}

	public static void fillPAT(byte[] data, int offset, long counter)
	{
		int sectionStart = startSection(data, offset, 0, counter);
		int pos = sectionStart;
		data[pos++] = 0x00;
		// Leaves room for section_length, which endSection fills in.
		pos += 2;
		data[pos++] = 0x00;
		data[pos++] = 0x01;
		// Reserved bits set, version 0, current_next_indicator 1; the next two bytes are section
		// number and last section number, both 0.
		data[pos++] = (byte)0xC1;
		data[pos++] = 0;
		data[pos++] = 0;
		data[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		data[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		// The reserved top 3 bits are set around the 13-bit PMT PID.
		data[pos++] = (byte)(0xE0 | ((PMT_PID >> 8) & 0x1F));
		data[pos++] = (byte)(PMT_PID & 0xFF);
		endSection(data, sectionStart, pos);
	}

	/**
	 * Writes the 12 shared bytes of both metadata descriptors. Application format and format are
	 * each the value that calls for a four-character identifier, followed by "ID3 ", then a
	 * metadata service id of 0.
	 */
	private static int writeID3Id(byte[] data, int pos)
	{
		data[pos++] = (byte)0xFF;
		data[pos++] = (byte)0xFF;
		data[pos++] = 'I';
		data[pos++] = 'D';
		data[pos++] = '3';
		data[pos++] = ' ';
		data[pos++] = (byte)0xFF;
		data[pos++] = 'I';
		data[pos++] = 'D';
		data[pos++] = '3';
		data[pos++] = ' ';
		data[pos++] = 0;
		return pos;
	}

	private static int writeStream(byte[] data, int pos, int streamType, int pid, byte[] descriptors)
	{
		int infoLen = descriptors == null ? 0 : descriptors.length;
		data[pos++] = (byte)streamType;
		data[pos++] = (byte)(0xE0 | ((pid >> 8) & 0x1F));
		data[pos++] = (byte)(pid & 0xFF);
		// ES_info_length has 12 bits under 4 reserved bits. Descriptors are copied in as they are
		// given.
		data[pos++] = (byte)(0xF0 | ((infoLen >> 8) & 0x0F));
		data[pos++] = (byte)(infoLen & 0xFF);
		if (descriptors != null)
		{
			System.arraycopy(descriptors, 0, data, pos, infoLen);
			pos += infoLen;
		}
		return pos;
	}

	/**
	 * Private data indicator descriptor (tag 0x0F, length 4) holding the first four bytes of
	 * format in the platform charset.
	 */
	private static byte[] privateDataIndicator(String format)
	{
		byte[] fmt = format.getBytes();
		return new byte[] {0x0F, 4, fmt[0], fmt[1], fmt[2], fmt[3]};
	}

	/**
	 * Fills one transport packet with the PMT. A stream type below 0 or a PID below 0 leaves the stream out. With
	 * sampleEncrypted the streams get the stream types and private data indicators of sample encrypted media.
	 */
	public static void fillPMT(byte[] data, int offset, long counter, boolean audioOnly, int videoPID, int audioPID, int dataPID, int videoStreamType, int audioStreamType, MediaCodecInfoVideo mediaCodecInfoVideo, MediaCodecInfoAudio mediaCodecInfoAudio, boolean sampleEncrypted)
	{
		boolean hasVideo = !audioOnly && videoStreamType >= 0 && videoPID >= 0;
		boolean hasAudio = audioStreamType >= 0 && audioPID >= 0;
		boolean hasData = dataPID >= 0;

		// AC-3 codec configuration that AC3Utils reports as E-AC-3 switches the stream type here,
		// before the sample-encrypted mapping further down uses it.
		if (audioStreamType == STREAMTYPE_AUDIO_AC3 && mediaCodecInfoAudio != null && mediaCodecInfoAudio.getCodecConfig() != null && AC3Utils.isCodecConfigEAC3(mediaCodecInfoAudio.getCodecConfig()))
			audioStreamType = STREAMTYPE_AUDIO_EAC3;

		int sectionStart = startSection(data, offset, PMT_PID, counter);
		int pos = sectionStart;
		data[pos++] = 0x02;
		pos += 2;
		data[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		data[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		data[pos++] = (byte)0xC1;
		data[pos++] = 0;
		data[pos++] = 0;
		// Video carries the PCR when present, otherwise audio. With neither, the null PID 0x1FFF
		// signals that there is no PCR.
		int pcrPID = hasVideo ? videoPID : (hasAudio ? audioPID : 0x1FFF);
		data[pos++] = (byte)(0xE0 | ((pcrPID >> 8) & 0x1F));
		data[pos++] = (byte)(pcrPID & 0xFF);

		if (hasData)
		{
			// metadata pointer descriptor: ID3 timed metadata carried in this program
			data[pos++] = (byte)0xF0;
			// Program info length 17: tag and length (2), the 12 shared ID3 bytes, the 0x1F flags
			// byte and the 2-byte program number.
			data[pos++] = 17;
			data[pos++] = 0x25;
			data[pos++] = 15;
			pos = writeID3Id(data, pos);
			data[pos++] = 0x1F;
			data[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
			data[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		}
		else
		{
			data[pos++] = (byte)0xF0;
			data[pos++] = 0;
		}

		if (hasVideo)
		{
			byte[] descriptors = null;
			// Only H.264 video gets a sample-encrypted type; H.265 keeps its plain type.
			if (sampleEncrypted && videoStreamType == STREAMTYPE_VIDEO_H264)
			{
				videoStreamType = 0xDB;
				descriptors = privateDataIndicator("zavc");
			}
			pos = writeStream(data, pos, videoStreamType, videoPID, descriptors);
		}

		if (hasAudio)
		{
			byte[] descriptors = null;
			if (sampleEncrypted)
			{
				// MP3 audio keeps its plain type and no descriptor, even when sampleEncrypted is
				// set.
				switch (audioStreamType)
				{
					case STREAMTYPE_AUDIO_AAC:
						audioStreamType = 0xCF;
						descriptors = privateDataIndicator("aacd");
						break;
					case STREAMTYPE_AUDIO_AC3:
						audioStreamType = 0xC1;
						descriptors = privateDataIndicator("ac3d");
						break;
					case STREAMTYPE_AUDIO_EAC3:
						audioStreamType = 0xC2;
						descriptors = privateDataIndicator("ec3d");
						break;
				}
			}
			pos = writeStream(data, pos, audioStreamType, audioPID, descriptors);
		}

		if (hasData)
		{
			// metadata descriptor of the ID3 stream
			byte[] descriptor = new byte[15];
			descriptor[0] = 0x26;
			// Length 13 is the 12 shared ID3 bytes plus the 0x0F flags byte, so the descriptor
			// array is 15 bytes.
			descriptor[1] = 13;
			int dpos = writeID3Id(descriptor, 2);
			descriptor[dpos] = 0x0F;
			pos = writeStream(data, pos, STREAMTYPE_METADATA, dataPID, descriptor);
		}

		// At most 75 bytes are written (PMT with all three streams, descriptors and CRC), which
		// fits the 183 bytes after the packet header.
		endSection(data, sectionStart, pos);
	}
}
