/*
 * Holds the source side of a template: the video and audio decoder parts and a property set that
 * init reads from. init takes the four frame size limits from the properties, keeping the current
 * value (0 unless already changed) where a property is absent. It then hands the same properties
 * to the video part, so the properties must be filled before init is called.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * The source side of a template: how the incoming video and audio are decoded, plus the
 * template's source properties, among them the decoder's frame size limits
 * (decoderFrameSizeWidthMax, decoderFrameSizeHeightMax, decoderFrameSizeWidthMin,
 * decoderFrameSizeHeightMin; 0 = no limit).
 */
public class TranscoderStreamSource
{
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private WMSProperties properties = new WMSProperties();

	private int decoderFrameSizeWidthMax = 0;
	private int decoderFrameSizeHeightMax = 0;
	private int decoderFrameSizeWidthMin = 0;
	private int decoderFrameSizeHeightMin = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// Each limit defaults to its current field value, so calling init again with the property
		// removed leaves the earlier value in place.
		decoderFrameSizeWidthMax = properties.getPropertyInt("decoderFrameSizeWidthMax", decoderFrameSizeWidthMax);
		decoderFrameSizeHeightMax = properties.getPropertyInt("decoderFrameSizeHeightMax", decoderFrameSizeHeightMax);
		decoderFrameSizeWidthMin = properties.getPropertyInt("decoderFrameSizeWidthMin", decoderFrameSizeWidthMin);
		decoderFrameSizeHeightMin = properties.getPropertyInt("decoderFrameSizeHeightMin", decoderFrameSizeHeightMin);
		// Audio gets no properties here; only the video part reads settings.
		video.init(properties);
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getDecoderFrameSizeWidthMax()
	{
		return decoderFrameSizeWidthMax;
	}

	public int getDecoderFrameSizeHeightMax()
	{
		return decoderFrameSizeHeightMax;
	}

	public int getDecoderFrameSizeWidthMin()
	{
		return decoderFrameSizeWidthMin;
	}

	public int getDecoderFrameSizeHeightMin()
	{
		return decoderFrameSizeHeightMin;
	}

	@Override
	public String toString()
	{
		return "{TranscoderStreamSource: video:" + video + " audio:" + audio + "}";
	}
}
