/*
 * Holds the parameters of an H.264 stream in public fields: profile, constraint flags, level, NAL
 * length prefix size, chroma format, coded and display sizes, sample aspect ratio and frame rate.
 * It reports them through the video getters of CodecConfigInfoVideoBase.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

// the parameters of an H.264 stream as its AVC decoder configuration record and sequence parameter set give them
public class H264CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int profileIDC = 0;
	public int constraintFlags = 0;
	public int levelIDC = 0;
	/**
	 * Byte count of the length prefix ahead of each NAL unit, as H264SEIMessages reads and writes
	 * them.
	 */
	public int nalUnitLen = 4;
	public int chromaFormatIDC = 1;
	// coded size
	public int width = 0;
	public int height = 0;
	// size after cropping, widened by the sample aspect ratio
	public int displayWidth = 0;
	public int displayHeight = 0;
	/**
	 * 1:1 by default, which toString leaves out.
	 */
	public int sarWidth = 1;
	public int sarHeight = 1;
	public double frameRate = 0;

	@Override
	public int getFrameWidth()
	{
		return width;
	}

	@Override
	public int getFrameHeight()
	{
		return height;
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
		return 7;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	@Override
	public String toString()
	{
		// The sample aspect ratio appears only when its two parts differ, and the frame rate only
		// when positive.
		return "{H264CodecConfigInfo: profile: " + H264Utils.profileIDCToString(profileIDC) + ", level: " + H264Utils.levelIDCToString(levelIDC) + ", frame: " + width + "x" + height + ", display: " + displayWidth + "x" + displayHeight + (sarWidth != sarHeight ? ", sar: " + sarWidth + ":" + sarHeight : "") + (frameRate > 0 ? ", frameRate: " + frameRate : "") + "}";
	}
}
