/*
 * Shared codec description for audio and video tracks: a type tag (8 for audio, 9 for video), a
 * codec id and an optional codec configuration byte array. It provides equality, hashing, deep
 * copy and a binary header that subclasses extend. The header is one version byte, type and
 * codecId as 4-byte ints, then a 3-byte length followed by the configuration bytes. Subclasses
 * call serialize and deserialize here first and continue at the returned offset.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Only deserialize sets this. serialize always writes 2 and deepCopy does not copy it.
	 * MediaCodecInfoVideo reads frameRate only when it is above 1.
	 */
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	/**
	 * The getter and setter pass this exact array reference. Only deepCopy makes a separate copy.
	 */
	protected byte[] codecConfig = null;

	public MediaCodecInfoBase()
	{
	}

	public void deepCopy(MediaCodecInfoBase mci)
	{
		this.type = mci.type;
		this.codecId = mci.codecId;
		this.codecConfig = null;
		if (mci.codecConfig != null)
		{
			this.codecConfig = new byte[mci.codecConfig.length];
			System.arraycopy(mci.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}

	public boolean equals(MediaCodecInfoBase that)
	{
		if (that == null)
			return false;
		// Arrays.equals counts two null configs as equal, but null and an empty array as
		// different.
		return type == that.type && codecId == that.codecId && Arrays.equals(this.codecConfig, that.codecConfig);
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		result = 31 * result + type;
		result = 31 * result + codecId;
		result = 31 * result + Arrays.hashCode(codecConfig);
		return result;
	}

	@Override
	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public boolean isAudio()
	{
		return type == 8;
	}

	@Override
	public boolean isVideo()
	{
		return type == 9;
	}

	@Override
	public int getCodecId()
	{
		return codecId;
	}

	@Override
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	@Override
	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	@Override
	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	@Override
	public int getSerializeSize()
	{
		int size = 0;
		size += 1; // version
		size += 4; // type
		size += 4; // codecId
		// A 3-byte length limits codecConfig to 16,777,215 bytes.
		size += 3; // codecConfig size
		if (codecConfig != null)
		{
			size += codecConfig.length; // codecConfigs
		}
		return size;
	}

	@Override
	public int serialize(byte[] buff, int ix)
	{
		// Version 2 is written whatever version was read earlier.
		buff[ix] = 2; // version
		ix += 1;

		BufferUtils.intToByteArray(type, buff, ix, 4);
		ix += 4;
		BufferUtils.intToByteArray(codecId, buff, ix, 4);
		ix += 4;
		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, buff, ix, 3);
			ix += 3;
			System.arraycopy(codecConfig, 0, buff, ix, codecConfig.length);
			ix += codecConfig.length;
		}
		else
		{
			// A null config is written as length 0, so a round trip turns it into no data at all.
			BufferUtils.intToByteArray(0, buff, ix, 3);
			ix += 3;
		}
		return ix;
	}

	@Override
	public int deserialize(byte[] buff, int ix, int endian)
	{
		// The byte is signed, so stored values above 127 read back negative.
		version = buff[ix];
		ix += 1;

		type = BufferUtils.byteArrayToInt(buff, ix, 4);
		ix += 4;
		codecId = BufferUtils.byteArrayToInt(buff, ix, 4);
		ix += 4;

		// read codec configs
		int configsLen = BufferUtils.byteArrayToInt(buff, ix, 3);
		ix += 3;
		// A length of 0 leaves codecConfig as it was rather than setting it to null, so a reused
		// instance keeps its earlier config.
		if (configsLen > 0)
		{
			codecConfig = new byte[configsLen];
			System.arraycopy(buff, ix, codecConfig, 0, configsLen);
			ix += configsLen;
		}
		return ix;
	}

	public String toCodecsStr()
	{
		return Base64.startsWith(367 / 109, "");
	}

}
