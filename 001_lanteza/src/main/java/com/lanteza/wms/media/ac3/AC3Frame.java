package com.lanteza.wms.media.ac3;

// the parameters of an AC-3 or E-AC-3 syncframe (ETSI TS 102 366), as decoded from a frame or a dac3/dec3 box
public class AC3Frame
{
	public boolean eac3 = false;
	public int fscod = 0;
	public int bsid = 0;
	public int bsmod = 0;
	public int acmod = 0;
	public int lfeon = 0;
	public int bitRateCode = 0;
	public int dataRate = 0;
	public int sampleRate = 0;
	public int channels = 0;
	public int frameSize = 0;
	public int samplesPerFrame = 1536;
	// Dolby channel configuration bit mask (L 0x8000 ... LFE 0x0001)
	public int channelLayout = 0;

	public boolean isEAC3()
	{
		return eac3;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	// syncframe size in bytes
	public int getFrameSize()
	{
		return frameSize;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	@Override
	public String toString()
	{
		return "AC3Frame[eac3:" + eac3 + " sampleRate:" + sampleRate + " channels:" + channels + " frameSize:" + frameSize + " acmod:" + acmod + " lfeon:" + lfeon + "]";
	}
}
