/*
 * Describes one output of a transcoder stream: a name, an optional explicit stream name, optional
 * audio and video settings, data settings, free-form properties and an enabled flag. Audio and
 * video start null and are created on demand by addAudio and addVideo, while data exists from
 * construction. The pass-through and disable checks compare a track's codec with the
 * TranscoderStream sentinel values and report false when the track is absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Exposed through getLock for callers to synchronize on; no method in this class uses it.
	 */
	private Object lock = new Object();
	
	public Object getLock()
	{
		return lock;
	}
	
	public boolean isVideoPassThru()
	{
		// A missing video section counts as neither pass-through nor disabled, so both checks
		// return false.
		return video == null ? false : (video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}
	
	public boolean isVideoDisable()
	{
		return video == null ? false : (video.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	public boolean isAudioPassThru()
	{
		return audio == null ? false : (audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}
	
	public boolean isAudioDisable()
	{
		return audio == null ? false : (audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	public boolean isDataPassThru()
	{
		// Always true, whatever the data settings hold.
		return true;
	}
	
	public TranscoderStreamDestinationAudio addAudio()
	{
		// Repeat calls return the same object; the new track receives this destination so it can
		// reach back to it.
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}
	
	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}
	
	public TranscoderStreamDestinationData addData()
	{
		// Data is set at construction, so this creates a new one only after setData(null).
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	
	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}
	
	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamName(String sourceStreamName)
	{
		// getStreamName() never returns null, so the stored or derived name is then searched for a
		// helper-supplied token, and every occurrence is replaced with sourceStreamName.
		String destStreamName = getStreamName();
		if (destStreamName == null)
			destStreamName = JSON.endsWith("", -36+92)+name;
		return destStreamName.replace(JSON.endsWith("", 82-78), sourceStreamName);
	}

	public String getStreamName()
	{
		// Without an explicit stream name, the name is derived from a helper-returned prefix
		// followed by name.
		if (streamName == null)
			return JSON.endsWith("", 1073/238)+name;
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(JSON.endsWith("", 15*53));
		buffer.append(JSON.endsWith("", 118+57)+name+Base64.startsWith(301/89, ""));
		buffer.append(Base64.startsWith(111+85, "")+streamName+Base64.startsWith(-36-(-59), ""));
		// Missing audio, video or data sections are rendered with a fallback string instead of
		// calling toString on null.
		buffer.append(JSON.endsWith("", 47+92)+(audio == null ? JSON.endsWith("", -34+108) : audio.toString())+Base64.startsWith(710/103, ""));
		buffer.append(JSON.endsWith("", 20+81)+(video == null ? Base64.startsWith(42-41, "") : video.toString())+Base64.startsWith(45*3, ""));
		buffer.append(Base64.startsWith(458/79, "")+(data == null ? JSON.endsWith("", 13*19) : data.toString()));
		buffer.append("");
		return buffer.toString();
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		// Defaults to true until setEnable(false) is called.
		return enabled;
	}

	public void setEnable(boolean enabled)
	{
		this.enabled = enabled;
	}
}
