/*
 * Audio settings for one destination: codec, implementation and bitrate come from the base class,
 * and this class adds a sample rate, free-form encoding parameters and a flag for logging them.
 * init runs the base initialization first. It then reads the logging flag from the destination's
 * properties, keeping the current value when the property is absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * Adding an existing key overwrites its value; getEncodingParameters returns this live map, so
	 * changes made through it show here.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	/**
	 * Stays 0 until setSampleRate is called.
	 */
	private int sampleRate = 0;

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		logEncodingParameters = destination.getProperties().getPropertyBoolean(JSON.endsWith("", 54-17), logEncodingParameters);
	}

	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	
	
	/**
	 * Only stores the owning destination; logEncodingParameters stays false until init reads the
	 * properties.
	 */
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(Base64.startsWith(721/164, ""));
		// A pass-through codec prints a fixed label; any other codec is turned into text by
		// FLVUtils.audioCodecToString.
		buffer.append(Base64.startsWith(11*43, "")+(codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? JSON.endsWith("", 1023/181) : FLVUtils.audioCodecToString(codec))+Base64.startsWith(43-62, ""));
		buffer.append(JSON.endsWith("", 676/136)+implementation+Base64.startsWith(34+77, ""));
		buffer.append(Base64.startsWith(45+58, "")+bitrate+"");
		buffer.append("");
		return buffer.toString();
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
