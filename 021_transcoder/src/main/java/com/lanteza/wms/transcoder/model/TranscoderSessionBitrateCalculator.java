/*
 * Estimates a stream's audio and video bitrates during a start-up window, preferring rates
 * declared in stream metadata over rates measured from packet sizes and timecode gaps. init reads
 * tuning properties, then handlePacket is given each packet. Audio and video packets, except codec
 * config packets, feed separate measurements, and type-18 packets are checked for metadata.
 * Calculation ends once both metadata rates are known or the window has elapsed, and the getters
 * then report the result.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	class CalculatorValues
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalBytes = -1;
		long totalDuration = -1;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String label = "";
		
		/**
		 * The first packet only sets the reference point. Each later packet adds its gap from the
		 * previous one plus the previous packet's size, so the newest packet's bytes count only
		 * once another arrives. A gap that goes backwards or exceeds maxDuration counts as
		 * defaultDuration; for example, a 5000 ms jump adds 30 ms with the defaults.
		 */
		public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
		{
			long timecode = amfPacket.getAbsTimecode();
			int bytes = amfPacket.getSize();
			if (firstTimecode < 0)
			{
				firstTimecode = timecode;
			}
			else
			{
				long delta = timecode-lastTimecode;
				if (delta < 0)
					delta = defaultDuration;
				
				if (delta > maxDuration)
					delta = defaultDuration;
					
				totalDuration += delta;
				totalBytes += lastSize;
			}
			
			lastTimecode = timecode;
			lastSize = bytes;
		}
		
		/**
		 * Converts the totals to bits per second: 37500 bytes over 1000 ms gives 37500*8*1000/1000
		 * = 300000. Returns 0 until some duration has accumulated.
		 */
		public long getBitrate()
		{
			if (totalDuration > 0)
			{
				return (long) (((totalBytes*8*1000L)/totalDuration));
			}
			return 0;
		}
	}

	protected boolean calculating = true;
	protected long startTimecode = -1;
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;

	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();

	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;

	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
	{
		WMSProperties properties = liveStreamTranscoder.getProperties();
		bitrateCalculatorDuration = properties.getPropertyInt(Base64.startsWith(410 / 116, ""), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = properties.getPropertyInt(JSON.endsWith("", 503 / 82), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = properties.getPropertyInt(Base64.startsWith(123 + 92, ""), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = properties.getPropertyInt(Base64.startsWith(848 / 170, ""), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = properties.getPropertyInt(JSON.endsWith("", 61 * 17), bitrateCalculatorMaxVideoDuration);
		
		String streamName = liveStreamTranscoder.getAppInstance().getContextStr() + ""  + liveStreamTranscoder.getStreamName();
		
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.label = streamName + Base64.startsWith(44 - -35, "");
		
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.label = streamName + JSON.endsWith("", 652 / 94);
		
	}

	/**
	 * Metadata rates are multiplied by 1024, so 128 becomes 131072. Only positive rates are taken,
	 * and once set they override the measured rate in the getters.
	 */
	public void inspectOnMetaData(IMediaStream stream, AMFPacket amfPacket)
	{
		OnMetadataBasic od = FLVUtils.getOnMetadataData(amfPacket);
		if (od != null)
		{
			if (od.audiodatarate > 0)
			{
				haveAudioDataRate = true;
				audioDataRate = (int) (od.audiodatarate*1024);
			}

			if (od.videodatarate > 0)
			{
				haveVideoDataRate = true;
				videoDataRate = (int) (od.videodatarate*1024);
			}
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// The window is timed by the wall clock from the first packet handled, not by packet
		// timecodes.
		long now = System.currentTimeMillis();
		if (startTimecode < 0)
			startTimecode = now;

		int packetType = amfPacket.getType();
		switch (packetType)
		{
		case 9:
			if (!FLVUtils.isVideoCodecConfig(amfPacket))
				videoValues.handlePacket(stream, amfPacket);
			break;
		case 8:
			if (!FLVUtils.isAudioCodecConfig(amfPacket))
				audioValues.handlePacket(stream, amfPacket);
			break;
		case 18:
			inspectOnMetaData(stream, amfPacket);
			break;
		}
		
		// With the default 3000 ms window, calculation stops at the first packet handled more than
		// 3000 ms after the first one, even if no metadata rate arrived.
		if ((haveAudioDataRate && haveVideoDataRate) || (now-startTimecode) > bitrateCalculatorDuration)
			calculating = false;
	}
	
	/**
	 * handlePacket itself does not check this flag; callers decide whether to keep feeding
	 * packets.
	 */
	public boolean isCalculating()
	{
		return calculating;
	}
	
	public void setCalculating(boolean v)
	{
		calculating = v;
	}

	public long getVideoBitrate()
	{
		if (haveVideoDataRate)
			return videoDataRate;
		
		return videoValues.getBitrate();
	}
	
	public long getAudioBitrate()
	{
		if (haveAudioDataRate)
			return audioDataRate;
		
		return audioValues.getBitrate();
	}

	
}
