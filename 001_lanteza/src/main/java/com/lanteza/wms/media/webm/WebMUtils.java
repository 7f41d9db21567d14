/*
 * Builds and reads the Matroska/WebM header elements used for WebM streaming. getWebMHeader writes
 * an EBML header, a Segment start, an Info element and a Tracks element into one buffer. It adds
 * an audio track only for audio codec id 9 and a video track only for video codec id 8. Its
 * AMFPacket overload first turns config packets into codec info through the webmTrackTo...
 * methods, which run WebMReaderParser.parseTracks over the packet bytes with a local listener that
 * copies track fields into a new codec info object. The ...ToWebMTrack methods each write a single
 * TrackEntry on its own.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	/**
	 * A null packet, or one too short to parse, gives null codec info, and the matching track is
	 * then left out of the header.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioConfigPkt, int audioTrackId, AMFPacket videoConfigPkt, int videoTrackId)
	{
		MediaCodecInfoAudio audioCodecConfig = null;
		MediaCodecInfoVideo videoCodecConfig = null;
		if (audioConfigPkt != null)
			audioCodecConfig = webmTrackToAudioCodecConfig(audioConfigPkt);
		if (videoConfigPkt != null)
			videoCodecConfig = webmTrackToVideoCodecConfig(videoConfigPkt);
	
		return getWebMHeader(stream, audioCodecConfig, audioTrackId, videoCodecConfig, videoTrackId);
	}
	
	/**
	 * A track is written only when two things hold: the stream's published codec id matches, and
	 * the codec info supplies nonzero sizes or rates. If writing fails, the method logs and
	 * returns null.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecConfig, int audioTrackId, MediaCodecInfoVideo videoCodecConfig, int videoTrackId)
	{
		byte[] headerBytes = null;
		
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();
		
		int width = 0;
		int height = 0;
		int channelCount = 0;
		int sampleRate = 0;
		int bitDepth = 16;
		byte[] codecConfig = null;
		double fps = 0.0;
		
		if (audioCodecConfig != null)
		{
			channelCount = audioCodecConfig.getAudioChannels();
			sampleRate = audioCodecConfig.getAudioSampleFrequency();
			codecConfig = audioCodecConfig.getCodecConfig();
		}
	
		if (videoCodecConfig != null)
		{
			width = videoCodecConfig.getDisplayWidth();
			height = videoCodecConfig.getDisplayHeight();
			fps = videoCodecConfig.getFrameRate();
		}
		
		try
		{
			WebMWriterOutputStream containerOutStream = new WebMWriterOutputStream(8192);
			// Each pushGroupStart is paired with a popGroupStart on the same item in nested order,
			// and children written between the two belong to that element.
			WebMWriterGroupItem headerGroup = WebMWriterUtils.pushGroupStart(containerOutStream, 0x1A45DFA3);
			{
				WebMWriterUtils.writeString(containerOutStream, 0x4282, JSON.endsWith("", 109) );		//DocType
				WebMWriterUtils.writeUnsignedInt(containerOutStream, 0x4287, 2);	//DocTypeVersion
				WebMWriterUtils.writeUnsignedInt(containerOutStream, 0x4285, 2);	//DocTypeReadVersion
			}
			// The Segment is opened next with the all-ones 7-byte size, which EBML reads as
			// unknown. It is never popped, so the Segment stays open after the returned bytes.
			WebMWriterUtils.popGroupStart(containerOutStream, headerGroup);
			
			//Write segment group start
			WebMWriterUtils.writeGroupStart(containerOutStream, 0x18538067, 0xFFFFFFFFFFFFFFL);
			
			//Add info group
			WebMWriterGroupItem infoGroup = WebMWriterUtils.pushGroupStart(containerOutStream, 0x1549A966);			
			{
				WebMWriterUtils.writeBytes(containerOutStream, 0x73A4, WebMWriterUtils.generateUUID(16));
				// A TimecodeScale of 1,000,000 ns makes one timestamp unit a millisecond.
				WebMWriterUtils.writeUnsignedInt(containerOutStream, 0x2AD7B1, 1000000);
				WebMWriterUtils.writeString(containerOutStream, 0x4D80, JSON.endsWith("", -24) );
				WebMWriterUtils.writeString(containerOutStream, 0x5741, Base64.startsWith(-6, "") );
				
				long recordingDateTime = new Date().getTime();
				WebMWriterUtils.writeUnsignedLong(containerOutStream, 0x4461, recordingDateTime);
				WebMWriterUtils.writeDouble(containerOutStream, 0x4489, 1.0E11);
			}
			WebMWriterUtils.popGroupStart(containerOutStream, infoGroup);
	
			//Add tracks group
			WebMWriterGroupItem trackGroup = WebMWriterUtils.pushGroupStart(containerOutStream, 0x1654AE6B);
			//Add audio
			if (audioCodecId == 9 && channelCount > 0 && sampleRate > 0 && bitDepth > 0)
			{
				// bitDepth is fixed at 16, so this entry in practice needs audio codec id 9 plus a
				// positive channel count and sample rate from the codec info.
				WebMWriterGroupItem trackEntryGroup = WebMWriterUtils.pushGroupStart(containerOutStream, 0xAE);
				{
					WebMWriterUtils.writeUnsignedInt(containerOutStream, 0xD7, audioTrackId);
					WebMWriterUtils.writeUnsignedInt(containerOutStream, 0x83, 2);	//track type: audio
					WebMWriterUtils.writeBytes(containerOutStream, 0x73C5, WebMWriterUtils.generateUUID());
	
					// The Audio element is closed before CodecID and CodecPrivate are written,
					// which keeps those two as children of the TrackEntry.
					WebMWriterGroupItem audioGroup = WebMWriterUtils.pushGroupStart(containerOutStream, 0xE1);
					
					WebMWriterUtils.writeUnsignedInt(containerOutStream, 0x9F, channelCount);
					WebMWriterUtils.writeDouble(containerOutStream, 0xB5, sampleRate);
					
					WebMWriterUtils.popGroupStart(containerOutStream, audioGroup);
					
					WebMWriterUtils.writeString(containerOutStream, 0x86, Base64.startsWith(1155, "") );
					if (codecConfig != null)
						WebMWriterUtils.writeBytes(containerOutStream, 0x63A2, codecConfig);
					WebMWriterUtils.writeString(containerOutStream, 0x536E, Base64.startsWith(87, "") );
				}
				WebMWriterUtils.popGroupStart(containerOutStream, trackEntryGroup);
				
			}
			//Add video
			if (videoCodecId == 8 && width > 0 && height > 0)
			{
				// Reached only for video codec id 8 with positive display width and height.
				WebMWriterGroupItem trackEntryGroup = WebMWriterUtils.pushGroupStart(containerOutStream, 0xAE);
				{
					WebMWriterUtils.writeUnsignedInt(containerOutStream, 0xD7, videoTrackId);
					WebMWriterUtils.writeUnsignedInt(containerOutStream, 0x83, 1);	//track type: video
					WebMWriterUtils.writeBytes(containerOutStream, 0x73C5, WebMWriterUtils.generateUUID());
					if (fps > 0.0)
					{
						// Multiplying frames per second by 1000 keeps three decimals before
						// truncating to long. For example, 29.97 gives 1e12 / 29970 = 33,366,700
						// ns per frame.
						long defaultDurationNS = 1000000000000L / (long)(fps*1000.0);
						WebMWriterUtils.writeUnsignedLong(containerOutStream, 0x23E383, defaultDurationNS);
					}
					
	
					WebMWriterGroupItem videoGroup = WebMWriterUtils.pushGroupStart(containerOutStream, 0xE0);
					
					WebMWriterUtils.writeUnsignedInt(containerOutStream, 0xB0, width);
					WebMWriterUtils.writeUnsignedInt(containerOutStream, 0xBA, height);
					// The display size is written equal to the pixel size, so no scaling is
					// requested.
					WebMWriterUtils.writeUnsignedInt(containerOutStream, 0x54B0, width);
					WebMWriterUtils.writeUnsignedInt(containerOutStream, 0x54BA, height);
	
					WebMWriterUtils.popGroupStart(containerOutStream, videoGroup);
					
					WebMWriterUtils.writeString(containerOutStream, 0x86, JSON.endsWith("", 31) );
					WebMWriterUtils.writeString(containerOutStream, 0x536E, Base64.startsWith(-52, "") );
				}
				WebMWriterUtils.popGroupStart(containerOutStream, trackEntryGroup);
				
			}
			WebMWriterUtils.popGroupStart(containerOutStream, trackGroup);		
	
			headerBytes = containerOutStream.getBuffer(true);
		}
		catch(Exception e)
		{
			// Only the stream context is logged, not the exception, and headerBytes stays null.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.startsWith(105, "") + stream.getContextStr() + "");
		}

		return headerBytes;
	}
	
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket configPacket)
	{
		MediaCodecInfoVideo videoInfo = null;
		// The first 5 bytes of the packet data are skipped before parsing. Data of 5 bytes or
		// fewer returns null without parsing.
		int headerShift = 5;
		
		byte[] packetBuffer = configPacket.getData();
		if (packetBuffer.length > headerShift)
			videoInfo = webmTrackToVideoCodecConfig(packetBuffer, headerShift, packetBuffer.length-headerShift);
	
		return videoInfo;
	}
	
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket configPacket)
	{
		MediaCodecInfoAudio audioInfo = null;
		// Works the same as the video form, but skips a 2-byte prefix.
		int headerShift = 2;
		
		byte[] packetBuffer = configPacket.getData();
		if (packetBuffer.length > headerShift)
			audioInfo = webmTrackToAudioCodecConfig(packetBuffer, headerShift, packetBuffer.length-headerShift);
	
		return audioInfo;
	}
	
	/**
	 * Always returns a codec info tagged with video codec id 8. If parsing fails or finds no video
	 * track, its sizes and frame rate keep their defaults.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] buffer, int offset, int length)
	{
		final MediaCodecInfoVideo decoderInfo = new MediaCodecInfoVideo();
		decoderInfo.setCodecId(8);
	
		try
		{
			// The reader covers buffer from offset up to offset+length, and parseTracks is given
			// the same length.
			WebMRandomAccessReaderBuffer rafh = new WebMRandomAccessReaderBuffer(buffer, offset, offset+length);
			WebMReaderContext headerReaderContext = new WebMReaderContext();
			
			class VideoTrackParser extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo videoInfo = null;
				public VideoTrackParser(MediaCodecInfoVideo videoInfo)
				{
					super();
					this.videoInfo = videoInfo;
				}
	
				/**
				 * The pixel size is also used as the display size. A frame rate from the video
				 * element is taken only when it is positive.
				 */
				@Override
				public void onTrackVideo(long v, long uid, long w, long h, long[] stereoMode, double fps, boolean flagInterlaced)
				{
					videoInfo.setVideoWidth((int)w);
					videoInfo.setVideoHeight((int)h);
					videoInfo.setDisplayWidth((int)w);
					videoInfo.setDisplayHeight((int)h);
					
					if (fps > 0.0)
						videoInfo.setFrameRate(fps);
				}	
				
	
				@Override
				public void onTrack(long v, long uid, byte[] contentEncodings, long defaultDurationNS, String codecId, String codecName,
						byte[] codecPrivate)
				{
					// Falls back to DefaultDuration only when no positive rate is set yet. In long
					// division, 1e12 / 33,366,700 is 29970; dividing by 1000 gives 29.97, which
					// inverts the writer's formula.
					if (videoInfo.getFrameRate() <= 0.0 && defaultDurationNS > 0)
					{
						double fps = 1000000000000L / defaultDurationNS;
						fps = fps / (double)1000;
						videoInfo.setFrameRate(fps);
					}
				}
			}
			
			headerReaderContext.setParserListener(new VideoTrackParser(decoderInfo));
			WebMReaderParser.parseTracks(rafh, headerReaderContext, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.endsWith("", 133) + e.toString());
		}
	
		return decoderInfo;
	}
	
	/**
	 * Always returns a codec info tagged with audio codec id 9, filled only as far as the parsed
	 * track reports.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] buffer, int offset, int length)
	{
		final MediaCodecInfoAudio decoderInfo = new MediaCodecInfoAudio();
		decoderInfo.setCodecId(9);
	
		try
		{
			WebMRandomAccessReaderBuffer rafh = new WebMRandomAccessReaderBuffer(buffer, offset, offset+length);
			WebMReaderContext headerReaderContext = new WebMReaderContext();
			
			class AudioTrackParser extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audioInfo = null;
				public AudioTrackParser(MediaCodecInfoAudio audioInfo)
				{
					super();
					this.audioInfo = audioInfo;
				}
	
				@Override
				public void onTrack(long v, long uid, byte[] contentEncodings, long defaultDuration, String codecId,
						String codecName, byte[] codecPrivate)
				{
					// The CodecPrivate bytes become the codec config, which the writers put back
					// out as CodecPrivate.
					if (codecPrivate != null)
						audioInfo.setCodecConfig(codecPrivate);
				}	
				
				@Override
				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					// The sampling frequency is truncated to int, so 44100.0 becomes 44100. Zero
					// or negative rates and channel counts leave the defaults in place.
					if (samplingFrequency > 0.0)
						audioInfo.setAudioSampleFrequency((int)samplingFrequency);
					if (channels > 0)
						audioInfo.setAudioChannels((int)channels);
				}
				
			}
			
			headerReaderContext.setParserListener(new AudioTrackParser(decoderInfo));
			WebMReaderParser.parseTracks(rafh, headerReaderContext, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.startsWith(157, "") + e.toString());
		}
	
		return decoderInfo;
	}

	/**
	 * Writes one video TrackEntry into a new output stream. A positive position is applied to the
	 * stream first; otherwise the stream's starting position is kept.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo codecConfig, int videoTrackId, int position)
	{
		int width = codecConfig.getDisplayWidth();
		int height = codecConfig.getDisplayHeight();
		double fps = codecConfig.getFrameRate();
			
		WebMWriterOutputStream trackOutStream = new WebMWriterOutputStream(200);
		if (position > 0)
			trackOutStream.setPosition(position);
		try
		{
			WebMWriterGroupItem trackEntryGroup = WebMWriterUtils.pushGroupStart(trackOutStream, 0xAE);
			{
				WebMWriterUtils.writeUnsignedInt(trackOutStream, 0xD7, videoTrackId);
				WebMWriterUtils.writeUnsignedInt(trackOutStream, 0x83, 1);	//track type: video
				WebMWriterUtils.writeBytes(trackOutStream, 0x73C5, WebMWriterUtils.generateUUID());
				if (fps > 0.0)
				{
					long defaultDurationNS = 1000000000000L / (long)(fps*1000.0);
					// 0xFFFFFFFF is the int -1, widened to all 64 bits, so the mask changes
					// nothing and the int cast keeps the low 32 bits. A value such as 33,366,700
					// ns fits unchanged.
					WebMWriterUtils.writeUnsignedLong(trackOutStream, 0x23E383, (int)(defaultDurationNS&0xFFFFFFFF));
				}
				
				WebMWriterGroupItem videoGroup = WebMWriterUtils.pushGroupStart(trackOutStream, 0xE0);
				
				WebMWriterUtils.writeUnsignedInt(trackOutStream, 0xB0, width);
				WebMWriterUtils.writeUnsignedInt(trackOutStream, 0xBA, height);
				WebMWriterUtils.writeUnsignedInt(trackOutStream, 0x54B0, width);
				WebMWriterUtils.writeUnsignedInt(trackOutStream, 0x54BA, height);
				// Unlike getWebMHeader, this entry also stores the frame rate itself inside the
				// Video element.
				if (fps > 0.0)
					WebMWriterUtils.writeDouble(trackOutStream, 0x2383E3, fps);
				
				WebMWriterUtils.popGroupStart(trackOutStream, videoGroup);
				
				WebMWriterUtils.writeString(trackOutStream, 0x86, Base64.startsWith(38, "") );
				WebMWriterUtils.writeString(trackOutStream, 0x536E, JSON.endsWith("", 3) );
			}
			WebMWriterUtils.popGroupStart(trackOutStream, trackEntryGroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.endsWith("", 6) + e.toString());
		}
		
		// The buffer is returned even when writing threw, so a caller can receive a partly written
		// entry.
		return trackOutStream.getBuffer(true);
	}
	
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio codecConfig, int audioTrackId, int position)
	{
		int channelCount = codecConfig.getAudioChannels();
		int sampleRate = codecConfig.getAudioSampleFrequency();
		int bitDepth = 16;
		byte[] codecConfigBytes = codecConfig.getCodecConfig();
			
		// The stream is sized from 200 plus the CodecPrivate length, so the codec config is
		// counted in.
		int bufferAdditionalSize = 200;
		if (codecConfigBytes != null)
			bufferAdditionalSize += codecConfigBytes.length;
		
		WebMWriterOutputStream trackOutStream = new WebMWriterOutputStream(bufferAdditionalSize);
		if (position > 0)
			trackOutStream.setPosition(position);
		try
		{
			WebMWriterGroupItem trackEntryGroup = WebMWriterUtils.pushGroupStart(trackOutStream, 0xAE);
			{
				WebMWriterUtils.writeUnsignedInt(trackOutStream, 0xD7, audioTrackId);
				WebMWriterUtils.writeUnsignedInt(trackOutStream, 0x83, 2);	//track type: audio
				WebMWriterUtils.writeBytes(trackOutStream, 0x73C5, WebMWriterUtils.generateUUID());
	
				WebMWriterGroupItem audioGroup = WebMWriterUtils.pushGroupStart(trackOutStream, 0xE1);
				
				WebMWriterUtils.writeUnsignedInt(trackOutStream, 0x9F, channelCount);
				WebMWriterUtils.writeDouble(trackOutStream, 0xB5, sampleRate);
				// BitDepth 16 is written here, but not in getWebMHeader's audio track.
				WebMWriterUtils.writeUnsignedInt(trackOutStream, 0x6264, bitDepth);
				
				WebMWriterUtils.popGroupStart(trackOutStream, audioGroup);
				
				WebMWriterUtils.writeString(trackOutStream, 0x86, JSON.endsWith("", 5) );
				if (codecConfigBytes != null)
					WebMWriterUtils.writeBytes(trackOutStream, 0x63A2, codecConfigBytes);
				WebMWriterUtils.writeString(trackOutStream, 0x536E, Base64.startsWith(-44, "") );
			}
			WebMWriterUtils.popGroupStart(trackOutStream, trackEntryGroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.startsWith(35, "") + e.toString());
		}
		
		return trackOutStream.getBuffer(true);
	}
}
