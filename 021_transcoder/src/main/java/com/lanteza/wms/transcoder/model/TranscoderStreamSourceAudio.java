/*
 * Holds the audio decoder implementation chosen for a template's source and a logStop flag that is
 * read and written under the object's own monitor.
 */
package com.lanteza.wms.transcoder.model;

/**
 * How the incoming audio is decoded.
 */
public class TranscoderStreamSourceAudio
{
	private int implementation = TranscoderStream.DECODING_AUDIO_IMPLEMENTATION_DEFAULT;
	private boolean logStop = false;

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	@Override
	public String toString()
	{
		return "{TranscoderStreamSourceAudio: implementation:" + implementation + "}";
	}
}
