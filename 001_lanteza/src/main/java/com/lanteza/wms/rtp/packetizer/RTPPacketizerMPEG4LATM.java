/*
 * Turns AAC audio packets into RTP payloads in which each raw frame is prefixed by LATM-style
 * length bytes, and builds the SDP description for that track. handleAMFPacket reads the sample
 * rate, channel count and samples per frame from the stream's codec config packet the first time
 * it needs them. It then converts millisecond timecodes to sample-based RTP timestamps, keeping
 * them exactly contiguous while successive frames arrive one frame apart. getDescribeInfo
 * overwrites the same timescale, channels and sampleCount fields from its height argument, the
 * codec config and track info, so the order of calls between the two paths changes the timestamps
 * produced.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * RTP clock rate in samples per second; -1 until known, and handleAMFPacket sends nothing
	 * while it is not positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	
	/**
	 * Samples per AAC frame, which is the expected RTP timestamp step between consecutive frames;
	 * getDescribeInfo can double it.
	 */
	protected int sampleCount = 1024;
	/**
	 * Rate and sample-based timestamp of the previous frame, both -1 until the first frame is
	 * sent; they keep timestamps contiguous across frames.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	public RTPPacketizerMPEG4LATM()
	{
		super();
		
		sdpTypeId = 96;
	}
	
	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
    {
		int bytesSent = 0;
		bytesSent += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, timecode);
		
		try
        {
			// At least four bytes are required: the two-byte FLV audio header plus payload.
			if (amfPacket.getSize() >= 4)
	    	{
		    	int byte1 = amfPacket.getFirstByte();
		    	int byte2 = amfPacket.getSecondByte();
		    	int audioCodec = FLVUtils.getAudioCodec(byte1);
		        
		        // skip AAC sequence headers, only raw AAC frames are sent
		        if (audioCodec != 10 || byte2 == 1)
		    	{
		        	// Only tried while timescale is unset; if no usable codec config exists yet,
		        	// frames are silently dropped until a later call finds one.
		        	if (timescale < 0)
		        	{
		        		AMFPacket aacCodecPacket = stream.getAudioCodecConfigPacket(timecode);
		            	if (aacCodecPacket != null && aacCodecPacket.getSize() >= 4)
		            	{
		            		byte[] aacConfig = aacCodecPacket.getData();
		            		AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacConfig, 2);
		            		if (aacFrame != null)
		            		{
		            			timescale = aacFrame.getSampleRate();
		            			channels = aacFrame.getChannels();
		            			sampleCount = aacFrame.getSampleCount();
		            		}
		            	}
		        	}

		        	if (timescale > 0)
		        	{
		        		//convert timecode to samples
		        		long rtpTimecode = Math.round(timecode*timescale/1000.0);
		        		
		        		// Worked example at 48000 Hz: the previous stamp 47104 plus 1024 gives
		        		// 48128, which is round(1002.67) = 1003 ms. If the incoming timecode is
		        		// 1002 to 1004 ms, 48128 is used exactly, so millisecond rounding adds no
		        		// jitter.
		        		if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
		        		{
		        			long nextTimecode = lastAACTimecode + sampleCount;
		        			int tcdiff = (int)Math.abs(Math.round(nextTimecode*1000.0/lastAACSampleRate) - timecode);
		        			if (tcdiff <= 1)
		        			{
		        				rtpTimecode = nextTimecode;
			        			lastAACTimecode = nextTimecode;
		        			}
		        			else
		        			{
			        			// On a gap or jump the sequence is re-seeded, and this frame keeps
			        			// the rtpTimecode rounded from its own timecode.
			        			lastAACTimecode = Math.round(timecode*lastAACSampleRate/1000.0);
		        			}
		        		}
		        		else
		        		{
		        			// On the first frame, or when the rate has changed, the sequence is
		        			// seeded from this frame's timecode.
		        			lastAACSampleRate = timescale;
		        			lastAACTimecode = Math.round(timecode*lastAACSampleRate/1000.0);
		        		}
		        		
		        		byte[] buf = amfPacket.getData();
		                // The offset skips the two FLV audio header bytes, so only the raw AAC
		                // frame is carried.
		                int sampleOffset = 2;
		        		int sampleSize = amfPacket.getSize()-sampleOffset;
		        		
		        		// payload length: one 0xff byte per 255 bytes followed by the remainder
		        		byte[] lenByte = new byte[6];
		        		int lenByteIdx = 0;
		        		
		        		int sizeTemp = sampleSize;
		        		// Example: sampleSize 600 runs the loop twice (600 to 345 to 90), giving
		        		// the length bytes ff ff 5a and lenByteIdx 3.
		        		while (sizeTemp>255)
		        		{
		        			lenByte[lenByteIdx] = (byte)0xff;
		        			sizeTemp -= 0xff;
		        			lenByteIdx++;
		        		}
		        		
		        		// A remainder of exactly 255 is followed by a 0x00 byte, because a
		        		// trailing 0xff would otherwise mean more length bytes follow; sampleSize
		        		// 255 gives ff 00.
		        		if (sizeTemp == 0xff)
		        		{
		        			lenByte[lenByteIdx] = (byte)0xff;
		        			lenByteIdx++;
		        			lenByte[lenByteIdx] = (byte)0x00;
		        			lenByteIdx++;
		        		}
		        		else
		        		{
		        			lenByte[lenByteIdx] = (byte)sizeTemp;
		        			lenByteIdx++;
		        		}
		        		
		        		// The first 12 bytes are left for the RTP header, then come the length
		        		// bytes, then the raw frame.
		        		byte[] packetBuf = new byte[12+lenByteIdx+sampleSize];
		        		addPendingBlock(new PendingBlock(packetBuf, packetBuf.length, rtpTimecode));
		        		System.arraycopy(lenByte, 0, packetBuf, 12, lenByteIdx);
		        		System.arraycopy(buf, sampleOffset, packetBuf, 12+lenByteIdx, sampleSize);
		        		bytesSent += writePendingBlocks(outputStream, track, sdpTypeId);
		        	}
		        }
	        }
	    }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.endsWith("", 1028 / 224),e);
        }
		return bytesSent;
    }
	
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket amfPacket, AMFPacket aacCodecPacket, int width, int height)
	{
		StringBuffer buf = new StringBuffer();
		
		// The height argument is used as the clock rate; a value of 0 or less is replaced below by
		// the codec config's sample rate.
		channels = 0;
		// These defaults are used when neither track info nor codec config supplies a value;
		// objectType, sampleRateIndex and channelConfig feed the generated config.
		int indexDelta = 15;
		int objectType = 2;
		int sampleRateIndex = 4;
		int channelConfig = 2;
		
		timescale = height;

		try
		{
			long previewTS = 0;
			if (amfPacket!=null)
				previewTS = amfPacket.getAbsTimecode();
			
			int index1 = 0;
			String config = null;
			int index2 = -1;
			
			int bitRate = 2;
			
			int trackChannels = -1;
			int trackTimescale = -1;
			
			// Parameters come from track info only when the RTP audio track's type matches. An
			// absent value becomes -1, which omits its fmtp parameter, while a malformed value
			// keeps its default.
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					
					if (audioTrack != null)
					{
						String mpType = audioTrack.getTrackInfo(JSON.endsWith("", 27 * 57));
						if (mpType != null && mpType.equalsIgnoreCase(Base64.startsWith(41 * 17, "")))
						{	
							String index1Str = audioTrack.getTrackInfo(JSON.endsWith("", 9 - -13));
							if (index1Str != null)
							{
								try
								{
									index1 = Integer.parseInt(index1Str);
								}
								catch(Exception e)
								{
									// keep the default on a malformed value
								}
							}
							else
								index1 = -1;
							
							String configStr = audioTrack.getTrackInfo(JSON.endsWith("", 63 * 59));
							if (configStr != null)
								config = configStr;
	
							String index2Str = audioTrack.getTrackInfo(JSON.endsWith("", 5 - -44));
							if (index2Str != null)
							{
								try
								{
									index2 = Integer.parseInt(index2Str);
								}
								catch(Exception e)
								{
									// keep the default on a malformed value
								}
							}
							else
								index2 = -1;
							
							String deltaIndexStr = audioTrack.getTrackInfo(Base64.startsWith(46 + 1, ""));
							if (deltaIndexStr != null)
							{
								try
								{
									indexDelta = Integer.parseInt(deltaIndexStr);
								}
								catch(Exception e)
								{
									// keep the default on a malformed value
								}
							}
							else
								indexDelta = -1;
							
							String bitRateStr = audioTrack.getTrackInfo(Base64.startsWith(709 / 219, ""));
							if (bitRateStr != null)
							{
								try
								{
									bitRate = Integer.parseInt(bitRateStr);
								}
								catch(Exception e)
								{
									// keep the default on a malformed value
								}
							}
							else
								bitRate = -1;
							
							// The track's own clock rate and channel count take precedence later,
							// when the rate is positive.
							trackTimescale = audioTrack.getTimescale();
							trackChannels = audioTrack.getChannelCount();
						}
					}
				}
			}

			if (aacCodecPacket != null && aacCodecPacket.getSize() >= 4)
			{
				// The two-byte FLV header is stripped here, so decoding uses offset 0 where
				// handleAMFPacket passes offset 2 on the raw data.
				byte[] codecConfig = new byte[aacCodecPacket.getSize()-2];
				System.arraycopy(aacCodecPacket.getData(), 2, codecConfig, 0, codecConfig.length);
				
	        	AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
				if (aacFrame != null)
				{
					if (timescale <= 0)
						timescale = aacFrame.getSampleRate();
					
					channels = aacFrame.getChannels();
					objectType = aacFrame.getProfileObjectType();
					sampleRateIndex = aacFrame.getRateIndex();
					channelConfig = aacFrame.getChannelIndex();
				}
			}

			if (config == null)
			{
				// default 6 byte LATM stream mux config built from the AAC codec config values
				byte[] b = new byte[6];
				BitWriter outb = new BitWriter(b);
				// The field widths sum to exactly 48 bits, filling all 6 bytes. Object type
				// occupies bits 15 to 19, rate index bits 20 to 23 and channel config bits 24 to
				// 27.
				outb.putInt(1, 0);
				outb.putInt(1, 1);
				outb.putInt(6, 0);
				outb.putInt(4, 0);
				outb.putInt(3, 0);
				outb.putInt(5, objectType);
				outb.putInt(4, sampleRateIndex);
				outb.putInt(4, channelConfig);
				outb.putInt(3, 0);
				
				outb.putInt(1, 0);
				outb.putInt(1, 0);
				outb.putInt(1, 0);
				outb.putInt(8, 0xff);
				outb.putInt(6, 0);
				
				config = BufferUtils.encodeHexString(b);
			}
			
			// Example: a track rate of 48000 over a codec rate of 24000 doubles sampleCount from
			// 1024 to 2048, so the frame step in handleAMFPacket matches the faster clock.
			if (trackTimescale > 0)
			{
				if (trackTimescale > timescale)
					sampleCount <<= 1;
				timescale = trackTimescale;
				
				channels = trackChannels;	
			}

			buf.append(JSON.endsWith("", 793 / 185)+sdpTypeId+Base64.startsWith(-45 - 32, "")+timescale+""+channels+Base64.startsWith(39 - 22, ""));
			
			// Each parameter is appended with a leading separator; only parameters with
			// non-negative values, and a non-null config, are included.
			String fmtp = "";
			if (indexDelta >= 0)
				fmtp += JSON.endsWith("", 66 + 85)+indexDelta;
			if (bitRate >= 0)
				fmtp += Base64.startsWith(100 - 88, "")+bitRate;
			if (index1 >= 0)
				fmtp += Base64.startsWith(-4 - -64, "")+index1;
			if (config != null)
				fmtp += Base64.startsWith(924 / 138, "")+config.toUpperCase();
			if (index2 >= 0)
				fmtp += Base64.startsWith(35 - 43, "")+index2;
			
			// Dropping the first character removes the separator added before the first parameter.
			if (fmtp.length()>0)
				fmtp = fmtp.substring(1);
			
			buf.append(Base64.startsWith(14 + 104, "")+sdpTypeId+" "+fmtp+JSON.endsWith("", 66 + 86));			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.startsWith(72 + 125, ""),e);
		}

		// The description is still built after an exception, with whatever text buf held when it
		// occurred.
		RTPDescribeInfo ddi = new RTPDescribeInfo();
    	ddi.setSDPStr(buf.toString());
    	ddi.setTimescale(timescale);
		ddi.setChannels(channels);
		ddi.setSDPTypeId(sdpTypeId);
		
		return ddi;
	}

}
