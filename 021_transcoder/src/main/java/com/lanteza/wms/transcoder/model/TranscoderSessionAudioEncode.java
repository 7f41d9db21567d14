package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * The audio encode of one destination in a running session: whether its encoder is set up, the
 * codec info of what it sends, its codec private data (Vorbis headers) and its channels and
 * sample rate.
 */
public class TranscoderSessionAudioEncode
{
	private String name = null;
	private Object lock = new Object();
	private boolean setup = false;
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;

	public TranscoderSessionAudioEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public boolean isSetup()
	{
		synchronized (lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized (lock)
		{
			this.setup = setup;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		synchronized (lock)
		{
			this.audioPrivateData = audioPrivateData;
		}
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		synchronized (lock)
		{
			this.encoderChannels = channels;
			this.encoderSampleRate = sampleRate;
		}
	}
}
