package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

/**
 * One sample description of a track. The writer writes the entry header (size, type, reserved, data reference
 * index); this holds what follows it: the version and revision level here, the media fields in the subclasses.
 * A description copied from a file as it is (setBytes) is pre-formatted and written unchanged.
 */
public class QTWriterTrackCodecConfig
{
	public static final int ENTRYHEADERSIZE = 16;

	private byte[] bytes = null;
	private int version = 0;
	private int revisionLevel = 0;

	public boolean isPreFormatted()
	{
		return bytes != null;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public byte[] getBytes()
	{
		if (bytes != null)
			return bytes;
		byte[] ret = new byte[getSize()];
		BufferUtils.intToByteArray(version, ret, 0, 2);
		BufferUtils.intToByteArray(revisionLevel, ret, 2, 2);
		return ret;
	}

	public int getSize()
	{
		return bytes != null ? bytes.length : 4;
	}

	// the number of sample description entries this writes
	public int getItemCount()
	{
		return 1;
	}

	// reads a whole sample description entry (header included); returns the offset after the version and revision, 0 when too short
	public int parse(byte[] entryBytes)
	{
		if (entryBytes == null || entryBytes.length < ENTRYHEADERSIZE + 4)
			return 0;
		version = BufferUtils.byteArrayToInt(entryBytes, ENTRYHEADERSIZE, 2);
		revisionLevel = BufferUtils.byteArrayToInt(entryBytes, ENTRYHEADERSIZE + 2, 2);
		return ENTRYHEADERSIZE + 4;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof QTWriterTrackCodecConfig) || obj.getClass() != getClass())
			return false;
		QTWriterTrackCodecConfig that = (QTWriterTrackCodecConfig)obj;
		return version == that.version && revisionLevel == that.revisionLevel && Arrays.equals(bytes, that.bytes);
	}

	@Override
	public int hashCode()
	{
		return getClass().hashCode() + version * 31 + revisionLevel;
	}
}
