/*
 * Builds an audio codec config for an MP3 track by reading the channel count and sample rate from
 * the first MP3 frame header found in a packet. The static method drops the packet's leading byte,
 * fills a new config from the remaining data, and registers it on the context track with sample
 * type 2. The header is parsed with the javazoom buffered decoder.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio 
{
	public QTWriterCodecConfigMP3()
	{
		super();
	}

	/**
	 * syncHeader returns 0 when it finds no header. In that case nothing is set, and the parent's
	 * channel and rate values stay as they were. Exceptions are logged, not rethrown.
	 */
	public void extractAudioDataFromMP3Frame(byte[] audioData)
	{
		try
		{
			MP3HeaderData headerData = new MP3HeaderData();
			int validHeader = MP3BufferedDecoder.syncHeader((byte)0, audioData, headerData);
			if (validHeader != 0)
			{
				MP3BufferedDecoder.decodeHeader(validHeader, 0, headerData);
				// mode 3 is single channel
				super.setAudioChannelCount(headerData.h_mode == 3 ? 1 : 2);
				super.setAudioSampleRate(MP3BufferedDecoder.frequency(headerData));
				WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).debug(JSON.endsWith("", 65 - 57)+getAudioChannelCount()+JSON.endsWith("", 398 / 97)+getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).error(Base64.startsWith(11 * 25, ""), e);
		}
		
	}

	/**
	 * The config is added to the track even when no header was found. An empty packet makes the
	 * array length -1, which throws; the exception is caught and logged, and nothing is added.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] audioData, QTWriterContextTrack contextTrack)
	{
		try
		{
			// The first byte of the packet is skipped, and decoding starts at the next byte.
			int offset = 1;
			byte data[] = new byte[audioData.length - offset];
			System.arraycopy(audioData, offset, data, 0, data.length);
			QTWriterCodecConfigMP3 codecConfigMP3 = new QTWriterCodecConfigMP3();
			codecConfigMP3.extractAudioDataFromMP3Frame(data);
			contextTrack.addCodecConfig(codecConfigMP3, true);
			contextTrack.setSampleType(2);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(57 - -25, "") + codecConfigMP3.getAudioSampleRate()+Base64.startsWith(-54 - -33, "")+codecConfigMP3.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(19 * 29, "") + contextTrack.getContext().getOutPath() + JSON.endsWith("", 57 * 13), e);
		}
	}
}
