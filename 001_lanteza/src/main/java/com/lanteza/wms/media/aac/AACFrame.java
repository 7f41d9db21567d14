package com.lanteza.wms.media.aac;

// the parameters of an AAC frame (ADTS header) or of an AAC codec config (AudioSpecificConfig)
public class AACFrame
{
	private int profileObjectType = AACUtils.OBJECTTYPE_AAC_LC;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	private int size = 0;
	private int rdb = 0;
	private boolean errorBitsAbsent = true;

	// samples per frame: 2048 for the SBR (HE-AAC) object types, else 1024
	public int getSampleCount()
	{
		return (profileObjectType == AACUtils.OBJECTTYPE_HE_AAC_V1 || profileObjectType == AACUtils.OBJECTTYPE_HE_AAC_V2) ? 2048 : 1024;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	// frame length in bytes, ADTS header included
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	// number of raw data blocks in the frame minus one
	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	@Override
	public String toString()
	{
		return "AACFrame[objectType:" + profileObjectType + " sampleRate:" + sampleRate + " channels:" + channels + " size:" + size + "]";
	}
}
