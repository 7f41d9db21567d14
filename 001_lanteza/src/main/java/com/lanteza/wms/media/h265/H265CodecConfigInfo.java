/*
 * Holds the values H265Utils takes from an HEVC configuration record and its SPS, and exposes them
 * through the base class getters. getCodec returns 12, the H.265 id that CodecConfigInfoUtils
 * switches on.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

// the parameters of an H.265 stream as its HEVC decoder configuration record and sequence parameter set give them
public class H265CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int profileSpace = 0;
	public boolean tierFlag = false;
	public int profileIDC = 0;
	public long profileCompatibilityFlags = 0;
	/**
	 * Six general constraint bytes in stream order; getCodecStr prints them after dropping
	 * trailing zero bytes.
	 */
	public byte[] constraintFlags = new byte[6];
	public int levelIDC = 0;
	public int chromaFormatIDC = 1;
	/**
	 * Size of the NAL length fields; it stays 4 unless a configuration record sets it.
	 */
	public int nalUnitLen = 4;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;

	// RFC 6381 / ISO 14496-15 codecs string, e.g. hvc1.1.6.L93.B0
	public String getCodecStr()
	{
		// Profile space 1 to 3 becomes a letter A to C before the profile number. The
		// compatibility flags are bit reversed, so that 0x60000000 becomes 6. Tier prints as L or
		// H before the level. Constraint bytes {0xB0, 0, 0, 0, 0, 0} print as ".B0".
		StringBuilder sb = new StringBuilder("hvc1.");
		if (profileSpace > 0)
			sb.append((char)('A' + profileSpace - 1));
		sb.append(profileIDC).append('.');
		sb.append(Long.toHexString(Long.reverse(profileCompatibilityFlags) >>> 32).toUpperCase()).append('.');
		sb.append(tierFlag ? 'H' : 'L').append(levelIDC);
		int last = constraintFlags.length;
		while (last > 0 && constraintFlags[last - 1] == 0)
			last--;
		for (int i = 0; i < last; i++)
			sb.append('.').append(Integer.toHexString(constraintFlags[i] & 0xff).toUpperCase());
		return sb.toString();
	}

	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public int getProfile()
	{
		return profileIDC;
	}

	@Override
	public int getLevel()
	{
		return levelIDC;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getCodec()
	{
		return 12;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	@Override
	public String toString()
	{
		return "{H265CodecConfigInfo: codec: " + getCodecStr() + ", frame: " + frameWidth + "x" + frameHeight + ", display: " + displayWidth + "x" + displayHeight + (frameRate > 0 ? ", frameRate: " + frameRate : "") + "}";
	}
}
