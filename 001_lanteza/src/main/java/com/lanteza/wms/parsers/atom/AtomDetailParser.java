/*
 * Each parser reads fields at fixed offsets of an atom's payload and packs them into a data
 * holder. Uuid atoms begin after the 16-byte guid; mfhd, tfhd, trun and sdtp begin with one
 * version byte and three flag bytes. In tfhd, trun and the PlayReady atom, flag bits say which
 * optional fields are present, so pos advances only past fields the flags enable, in the order the
 * code checks them.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;

import java.util.Arrays;

/**
 * Reads the payload of the fragment atoms that MP4FragmentWriter, DvrChunkCreator and
 * DvrOnMetadataChunkWriter write. The payload of a uuid atom starts with its 16-byte guid, each
 * full atom with version (1) and flags (3).
 */
public class AtomDetailParser
{
	/**
	 * Offset of the first field after the guid, version and flags.
	 */
	private static final int UUID_HEADER = MP4FragmentWriter.GUIDESIZE + MP4FragmentWriter.VERSIONFLAGSSIZE;

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = MP4FragmentWriter.GUIDESIZE;
		int version = data[pos] & 0xff;
		// Skips the version byte and the three flag bytes.
		pos += 4;
		// Four 8-byte times and two 4-byte ints, 40 bytes in all.
		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		long realStart = BufferUtils.byteArrayToLong(data, pos + 8, 8);
		long packetStart = BufferUtils.byteArrayToLong(data, pos + 16, 8);
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos + 24, 8);
		int duration = BufferUtils.byteArrayToInt(data, pos + 32, 4);
		int bitrate = BufferUtils.byteArrayToInt(data, pos + 36, 4);
		pos += 40;
		DvrEncryptionInfoHolder encrypts = null;
		// The encryption block is optional: its 4-byte size is read only when four more bytes
		// remain, otherwise no block is read.
		int encSize = pos + 4 <= data.length ? BufferUtils.byteArrayToInt(data, pos, 4) : 0;
		if (encSize > 0)
		{
			encrypts = new DvrEncryptionInfoHolder();
			encrypts.deserialize(Arrays.copyOfRange(data, pos + 4, pos + 4 + encSize));
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = UUID_HEADER;
		// Eight-byte header: type (2 bytes), codec (4), size of the codec data (2).
		int type = BufferUtils.byteArrayToInt(data, pos, 2);
		int codec = BufferUtils.byteArrayToInt(data, pos + 2, 4);
		int size = BufferUtils.byteArrayToInt(data, pos + 6, 2);
		pos += 8;
		IMediaCodecInfo codecInfo = null;
		if (size > 0)
		{
			// Types 9 and 8 are the FLV video and audio tag types; other types leave codecInfo
			// null even when size is above 0.
			if (type == 9)
				codecInfo = new MediaCodecInfoVideo();
			else if (type == 8)
				codecInfo = new MediaCodecInfoAudio();
			if (codecInfo != null)
				codecInfo.deserialize(data, pos, pos + size);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Version 1 means 64-bit values, otherwise 32-bit; e.g. version 0 reads two 4-byte values
		// at UUID_HEADER and UUID_HEADER + 4.
		int len = data[MP4FragmentWriter.GUIDESIZE] == 1 ? 8 : 4;
		return new UUIDDurationData(BufferUtils.byteArrayToLong(data, UUID_HEADER, len), BufferUtils.byteArrayToLong(data, UUID_HEADER + len, len));
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int len = data[MP4FragmentWriter.GUIDESIZE] == 1 ? 8 : 4;
		// The entry count is one unsigned byte, so at most 255 entries, each 2 * len bytes; e.g.
		// version 1 with count 2 reads 32 bytes after the count.
		int count = data[UUID_HEADER] & 0xff;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		int pos = UUID_HEADER + 1;
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, len);
			durations[i] = BufferUtils.byteArrayToLong(data, pos + len, len);
			pos += 2 * len;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// A 4-byte length, then that many metadata bytes.
		int size = BufferUtils.byteArrayToInt(data, UUID_HEADER, 4);
		return new UUIDMetadataData(Arrays.copyOfRange(data, UUID_HEADER + 4, UUID_HEADER + 4 + size));
	}

	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = MP4FragmentWriter.GUIDESIZE;
		int version = data[pos] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += 4;
		int type = 0;
		int length = 0;
		// When flag bit 1 is set, a 3-byte type and a 1-byte length are read, then 16 more bytes
		// are skipped.
		if ((flags & 1) != 0)
		{
			type = BufferUtils.byteArrayToInt(data, pos, 3);
			length = data[pos + 3] & 0xff;
			pos += 4 + 16;
		}
		// After the count, every remaining byte is kept as is.
		int count = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		return new UUIDPlayReadyData(version, count, length, type, flags, Arrays.copyOfRange(data, pos, data.length));
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		// The sequence number follows the version and flags.
		return new MfhdData(BufferUtils.byteArrayToInt(atom.getData(), 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		TfhdData tfhd = new TfhdData();
		// Flags are the three bytes after the version byte at 0; the track id follows at 4.
		tfhd.flags = BufferUtils.byteArrayToInt(data, 1, 3);
		tfhd.trackId = BufferUtils.byteArrayToInt(data, 4, 4);
		int pos = 8;
		if ((tfhd.flags & MP4FragmentWriter.MP4_TFHD_BASE_DATA_OFFSET) != 0)
		{
			tfhd.baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		if ((tfhd.flags & MP4FragmentWriter.MP4_TFHD_SAMPLE_DESC_IDX) != 0)
		{
			tfhd.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((tfhd.flags & MP4FragmentWriter.MP4_TFHD_SAMPLE_DURATION) != 0)
		{
			tfhd.defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((tfhd.flags & MP4FragmentWriter.MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
		{
			tfhd.defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((tfhd.flags & MP4FragmentWriter.MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			tfhd.defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
		return tfhd;
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		TrunData trun = new TrunData();
		trun.flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int count = BufferUtils.byteArrayToInt(data, 4, 4);
		int pos = 8;
		if ((trun.flags & MP4FragmentWriter.MP4_TRUN_DATA_OFFSET) != 0)
		{
			trun.dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		// The first-sample flags are skipped, not stored.
		if ((trun.flags & MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS) != 0)
			pos += 4;
		// Each record reads only the fields the flags enable and leaves the rest 0; e.g. with only
		// duration and size set, each sample takes 8 bytes.
		for (int i = 0; i < count; i++)
		{
			long duration = 0;
			int size = 0;
			int flags = 0;
			long ctts = 0;
			if ((trun.flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION) != 0)
			{
				duration = BufferUtils.byteArrayToLong(data, pos, 4);
				pos += 4;
			}
			if ((trun.flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE) != 0)
			{
				size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((trun.flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS) != 0)
			{
				flags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((trun.flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET) != 0)
			{
				ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			trun.records.add(new TrunDataRecord(duration, size, flags, ctts));
		}
		return trun;
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Keeps everything after the version and flags, one byte per sample.
		return new SdtpData(Arrays.copyOfRange(data, MP4FragmentWriter.VERSIONFLAGSSIZE, data.length));
	}
}
