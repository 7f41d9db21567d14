/*
 * Holds a track's codec specific bytes for IQTCodecData, with profile and level numbers. Callers
 * set every value; until then the bytes are null and the numbers 0.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class HVCCData implements IQTCodecData
{
	byte[] codecSpecificBytes = null;
	int profile = 0;
	int level = 0;

	public byte[] getCodecSpecificBytes()
	{
		return codecSpecificBytes;
	}

	public void setCodecSpecificBytes(byte[] codecSpecificBytes)
	{
		this.codecSpecificBytes = codecSpecificBytes;
	}

	public int getProfile()
	{
		return profile;
	}

	public void setProfile(int profile)
	{
		this.profile = profile;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}
}
