/*
 * Builds an audio codec config for a Speex track. The static method drops the packet's leading
 * byte, checks the rest with SpeexUtils, and registers the config on the context track with sample
 * type 5. When the packet validates, the channel count and sample rate are fixed values rather
 * than values read from the data.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio 
{
	public QTWriterCodecConfigSpeex()
	{
		super();
	}

	/**
	 * The channel count and sample rate are set only when the packet validates, and they are
	 * always mono at 16000. A packet that fails validation leaves the parent defaults in place.
	 */
	public void extractAudioDataFromSpeexFrame(byte[] audioData)
	{
		try
		{
			if (SpeexUtils.validatePacket(audioData, 0, audioData.length))
			{
				super.setAudioChannelCount(1);
				super.setAudioSampleRate(16000);
				WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).debug(Base64.startsWith(46 - 29, "")+getAudioChannelCount()+JSON.endsWith("", 89 - 75)+getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).error(Base64.startsWith(89 + 31, ""), e);
		}
		
	}

	/**
	 * The config is added to the track even when validation fails. An empty packet throws on the
	 * length -1 array, and the exception is caught and logged.
	 */
	public static void extractSpeexCodecInfoFromPacket(byte[] audioData, QTWriterContextTrack contextTrack)
	{
		try
		{
			int offset = 1;
			byte data[] = new byte[audioData.length - offset];
			System.arraycopy(audioData, offset, data, 0, data.length);
			QTWriterCodecConfigSpeex codecConfigSpeex = new QTWriterCodecConfigSpeex();
			codecConfigSpeex.extractAudioDataFromSpeexFrame(data);
			contextTrack.addCodecConfig(codecConfigSpeex, true);
			contextTrack.setSampleType(5);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(412 / 71, "") + codecConfigSpeex.getAudioSampleRate()+JSON.endsWith("", 1171 / 186)+codecConfigSpeex.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(42 + 66, "") + contextTrack.getContext().getOutPath() + Base64.startsWith(-11 - 1, ""), e);
		}
	}
}
