/*
 * Splits an MP3 file into fixed-length time chunks for HTTP streaming and fills each chunk with
 * audio frames. indexFile runs first: it copies the reader's parsed duration and codec details
 * onto the index item, derives a bitrate, and cuts the play range into numbered sub-items.
 * fillChunk later takes one sub-item and writes the MP3 frames that fall in its time range into a
 * packetizer chunk. Both methods hold the inherited lock and share the read position
 * (currentSample), so a request for the next chunk can keep reading without a seek.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	/**
	 * Millisecond defaults that loadProperties may replace on the first indexFile call.
	 */
	private int		initialBufferMs	= 500;
	private int		chunkDurationMs	= 10000;
	/**
	 * Makes loadProperties read properties only once per reader instance.
	 */
	private boolean	firstLoad	= true;

	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (firstLoad)
		{
			IHTTPStreamerApplicationContext applicationContext = indexItem.getIndex().getApplicationContext();
			if (applicationContext != null)
			{
				WMSProperties properties = applicationContext.getProperties();
				WMSProperties appProperties = applicationContext.getAppInstance().getHTTPStreamerProperties();
				
				// Context properties are read first and the application instance's HTTP streamer
				// properties second, so the second wins when both are set; each lookup falls back
				// to the value already held.
				initialBufferMs = properties.getPropertyInt(JSON.endsWith("", -5 - 14), initialBufferMs);
				initialBufferMs = appProperties.getPropertyInt(JSON.endsWith("", 35 - -22), initialBufferMs);
				
				chunkDurationMs = properties.getPropertyInt(Base64.startsWith(101 - 37, ""), chunkDurationMs);
				chunkDurationMs = appProperties.getPropertyInt(JSON.endsWith("", -56 - -25), chunkDurationMs);
			}
			// Cleared even when there is no application context, so in that case the defaults stay
			// for the reader's lifetime.
			firstLoad = false;
		}
	}

	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
		synchronized (lock)
		{
			try
			{
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = JSON.endsWith("", 22 - 52);

				if (metaData != null)
					indexItem.setMetaData(metaData);
				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);

				MediaCodecInfoAudio audioCodecInfo = indexItem.getCodecInfoAudio();
				audioCodecInfo.setAudioChannels(channels);		
				audioCodecInfo.setAudioSampleFrequency(frequency);
				audioCodecInfo.setAudioSamplesPerFrame(samplesPerFrame);	
				audioCodecInfo.setCodecId(2);
				audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(layers));				

				// Bits per second from bytes and milliseconds, skipped when either is zero so
				// nothing is divided by zero: 1,000,000 bytes over 60,000 ms gives
				// 1,000,000*8*1000/60,000 = 133,333.
				if (streamSize > 0 && duration > 0)
				{
					int bitrate = (int)((streamSize * 8 * 1000) / duration);
					indexItem.setAudioBitrate(bitrate);	
					indexItem.setCalculatedBitrate(bitrate);
				}	
				
				long playStart = indexItem.getPlayStart();
				long playDurationM = indexItem.getPlayDuration();
				indexItem.getPlaySeek();

				long playStartM = 0;
				if (playStart > 0)
					playStartM = playStart;

				int bpi = 0;
				long totalDuration = duration;
				// With a play duration set, the range ends at playStart + playDuration, capped at
				// the file's duration.
				if (playDurationM > 0)
					totalDuration = Math.min(duration, playStart + playDurationM);

				// Cuts the range into chunkDurationMs pieces with a shorter last piece: a 25,000
				// ms file with 10,000 ms chunks gives [0,10000), [10000,20000), [20000,25000);
				// playStart 5000 with playDuration 12000 gives [5000,15000), [15000,17000).
				while (true)
				{
					long bd = chunkDurationMs;
					if (playStartM + bd > totalDuration)
						bd = totalDuration - playStartM;
					if (bd <= 0)
						break;

					HTTPStreamerSanJoseIndexItemH264 bi = new HTTPStreamerSanJoseIndexItemH264();
					bi.setIndex(++bpi);
					bi.setStartTimecode(playStartM);
					bi.setStopTimecode(playStartM + bd);
					bi.setStartVideoSample(-1);
					bi.setLastVideoSample(-1);
					indexItem.addIndexItem(bi);

					playStartM += bd;
					if (playStartM >= totalDuration)
						break;
				}

				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				
				// Register file info with the HTTP session
				if (httpSession != null)
				{
					// The duration is converted from milliseconds to seconds for the file info.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, super.duration / 1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}				
			}
			catch (Exception e)
			{
				// Errors are logged, not rethrown, so the index item keeps whatever was set before
				// the failure.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.endsWith("", -37 - -35), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem bindexItem, LiveStreamPacketizerSanJoseChunk chunk, int bufferSize)
	{
		synchronized (lock)
		{
			try
			{
				long startM = bindexItem.getStartTimecode();
				long stopM = bindexItem.getStopTimecode();

				chunk.setStartTimecode(startM);
				chunk.setDuration(stopM - startM);
				chunk.setStreamMode(2);

				// Keeps the current read position when it lies in the first half of this chunk,
				// and otherwise seeks to the chunk start. With 10,000 ms chunks and startM 20,000,
				// a position of 24,999 ms is kept, while 25,000 or 19,000 ms forces a seek. If the
				// seek returns null, reading continues from the old position.
				long tc = sample2TC(currentSample);
				if (tc < startM || tc >= (startM + (chunkDurationMs / 2)))
				{
					PlaylistSeekResult ssr = seek(startM, 3);
					if (ssr != null)
					{
						setStreamPosition(ssr.getStreamPos());
						tc = sample2TC(currentSample);
					}
				}

				while ((h = bitstream.readFrame()) != null)
				{
					// A non-positive frame size ends the chunk, and bitrateErrorSent limits the
					// error log to once per reader.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", -25 - -51) + bitstream.framesize + JSON.endsWith("", 929 / 202));
							bitrateErrorSent = true;
						}
	
						break;
					}
		
					if ((bitstream.framesize + 5) > 0)
					{
						int dataCount = 0;
						// Each payload is one byte from packetHeader, then the frame's sync
						// header, then the frame body. It is sent as an RTMP type 8 message
						// stamped with the frame's start timecode.
						byte[] data = new byte[1 + syncHeader.length + bitstream.framesize];
						h.getSyncHeader(syncHeader);
						
						data[dataCount++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, data, dataCount, syncHeader.length);
						dataCount += syncHeader.length;
												
						System.arraycopy(bitstream.frame_bytes, 0, data, dataCount,bitstream.framesize);
						dataCount += bitstream.framesize;
						
						// write to stream
						chunk.addRTMPHeader(8, data.length, tc);
						chunk.addBlock(data, 0, data.length);
						chunk.addRTMPFooter(data.length);
					}

					// The stop test runs after a frame is written, so the last frame written
					// starts before stopM but may run past it.
					bitstream.closeFrame();
					currentSample += samplesPerFrame;
					tc = sample2TC(currentSample);
					if (tc >= stopM)
						break;
				}
			}
			catch (Exception e)
			{
				// The chunk keeps any frames added before the failure.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.endsWith("", 915 / 132), e);
			}
		}
	}
}
