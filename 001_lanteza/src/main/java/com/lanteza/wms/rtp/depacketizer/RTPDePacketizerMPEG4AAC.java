/*
 * Turns RTP audio packets into timed AAC frames by parsing a header section that precedes the
 * payload and describes each access unit's size, index, time deltas and flags. handleRTPPacket
 * passes each packet through base handling, receiver-report tracking, SSRC checks, padding removal
 * and sequence tracking, then extends the 32-bit RTP timestamp and walks the access-unit headers.
 * Each access unit becomes an RTPPacket that is written only once the RTCP handler reports time
 * sync, and the track's codec config is sent once before the first write. startup must run first
 * so the RTCP event handler is registered with this object as its timecode provider, and
 * getAdjTimecode reads the last timecode left by packet handling.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared the first time a frame is written after time sync, so the codec config is offered at
	 * most once per instance.
	 */
	private boolean sendCodecConfig = true;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();

	/**
	 * Holds the frame being built for the current access unit; it is reset to null after each
	 * write and whenever time sync is not ready.
	 */
	private RTPPacket currentPacket = null;

	/**
	 * Set once the track info yields a nonzero AU size or AU index length; until then every packet
	 * rereads the track info and no payload is parsed.
	 */
	private boolean parametersReady = false;

	private int sizeLength = 0;
	private int headerLength = 0;
	private int constantSize = 0;
	private int constantDuration = 0;
	private int streamStateLength = 0;
	private int auxiliaryIndexLength = 0;	
	private int auSizeLength = 0;
	private int auIndexLength = 0;
	private int auIndexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessLength = 0;
	private int auxiliaryDataSizeLength = 0;
	
	/**
	 * Stays -1 until the first packet finishes parsing, which getAdjTimecode treats as "no
	 * timecode yet".
	 */
	private long lastTimecode = -1;

	/**
	 * Extends the 32-bit RTP timestamp across wraparound so timecodes keep increasing past the
	 * 32-bit limit.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	private boolean loadFromProperties = false;
	
	/**
	 * Reads one boolean property, using the field's current value (false) as the default when it
	 * is not set.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(1365 / 200, ""));
		this.loadFromProperties = properties.getPropertyBoolean(Base64.startsWith(49 * 27, ""), this.loadFromProperties);
	}

	/**
	 * Accepts any track that reports itself as audio, without looking at its codec.
	 */
	public boolean canHandle(RTPTrack track)
	{
		return track.isAudio();
	}
	
	/**
	 * The packet goes to the RTCP handler only after the base class has seen it and its SSRC has
	 * passed the check.
	 */
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int len)
    {
		super.handleRTCPPacket(remoteAddress, rtpTrack, data, offset, len);

    	if (debugLog)
    	{
    		int dumpLen = Math.min(len, 16);
    		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 562 / 128) + rtpTrack.getTrackId() + "" + len + Base64.startsWith(31 * 47, "") + DebugUtils.formatBytesShort(data, offset, dumpLen) + "");
    	}

		if (checkRTCPSSRC(remoteAddress, rtpTrack, data, offset, len) == false)
    		return;
    	
    	rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, data, offset, len);        
    }

	/**
	 * Returns defVal when the track has no such entry or its text is not a valid integer, so
	 * missing parameters act as zero lengths.
	 */
	private final int getTrackInfoInt(RTPTrack rtpStream, String paramName, int defVal)
	{
		int val = defVal;
		String valStr = rtpStream.getTrackInfo(paramName);
		if (valStr != null)
		{
			try
			{
				val = Integer.parseInt(valStr);
			}
			catch (Exception e)
			{
				val = defVal;
			}
		}
		return val;
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int len)
    {
		super.handleRTPPacket(remoteAddress, rtpTrack, data, offset, len);
		
    	if (debugLog)
    	{
    		int dumpLen = Math.min(len, 16);
    		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 125 + 120) + rtpTrack.getTrackId() + "" + len + Base64.startsWith(56 - -60, "") + DebugUtils.formatBytesShort(data, offset, dumpLen) + "");
    	}

    	receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, data, offset, len);

    	// Packets from an unexpected SSRC are dropped here, after the receiver-report handler has
    	// already counted them.
    	if (checkRTPSSRC(remoteAddress, rtpTrack, data, offset, len) == false)
    		return;

    	// Padding is removed before sequence tracking and parsing, so len from here on covers only
    	// header and payload bytes.
    	len = removeRTPPadding(data, offset, len);

    	rtpSequence.handleRTPPacket(rtpTrack, data, offset, len);

    	// Bytes 4 to 7 of the RTP header are the big-endian timestamp; it seeds the timecode of
    	// the packet's first access unit.
    	long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
	    timecodeRollover.set(rtpTimecode);
	    	
    	setAudioCodecId(rtpTrack, 10);
    	try
    	{
    		// The top bit of the second header byte is the RTP marker bit; it is only logged.
    		boolean isMark = ((data[offset + 1] >> 7) & 0x1) == 1;
    		
	    	// Twelve bytes is the fixed RTP header length before any extension headers.
	    	int oidx = 12;
	    	
	    	// skip any RTP extension headers
	    	oidx = skipRTPExtensions(data, offset, len, oidx);

	    	if (!parametersReady)
	    	{
	    		sizeLength = getTrackInfoInt(rtpTrack, Base64.startsWith(126 + 13, ""), 0);
	    		constantSize = getTrackInfoInt(rtpTrack, JSON.endsWith("", 30 - 52), 0);
	    		constantDuration = getTrackInfoInt(rtpTrack, JSON.endsWith("", -57 - 47), 0);
	    		streamStateLength = getTrackInfoInt(rtpTrack, Base64.startsWith(37 - -62, ""), 0);
	    		auxiliaryIndexLength = getTrackInfoInt(rtpTrack, JSON.endsWith("", 21 + 40), 0);
	    		auSizeLength = getTrackInfoInt(rtpTrack, Base64.startsWith(6 + 3, ""), 0);
	    		auIndexLength = getTrackInfoInt(rtpTrack, Base64.startsWith(840 / 177, ""), 0);
	    		auIndexDeltaLength = getTrackInfoInt(rtpTrack, JSON.endsWith("", -58 - 43), 0);
	    		ctsDeltaLength = getTrackInfoInt(rtpTrack, JSON.endsWith("", 1151 / 222), 0);
	    		dtsDeltaLength = getTrackInfoInt(rtpTrack, Base64.startsWith(283 / 81, ""), 0);
	    		randomAccessLength = getTrackInfoInt(rtpTrack, Base64.startsWith(49 * 35, ""), 0);
	    		auxiliaryDataSizeLength = getTrackInfoInt(rtpTrack, JSON.endsWith("", 40 + 38), 0);
	    		
	    		// Rounds the bit count up to whole bytes and adds 2; for example sizeLength 13
	    		// gives 13/8 = 1, plus 1 for the 5 leftover bits, plus 2, so 4.
	    		if (sizeLength > 0)
	    			headerLength = (sizeLength/8)+((sizeLength % 8) > 0 ? 1 : 0) + 2;
	    		
	    		// A track that declares neither an AU size length nor an AU index length is never
	    		// parsed, and its payloads are ignored.
	    		if (auSizeLength + auIndexLength > 0)
	    			parametersReady = true;
	    		
	    		if (parametersReady && debugLog)
		    	{
		    		WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(49 * 55, "")+sizeLength);
		    		WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(928 / 134, "")+constantSize);
		    		WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(66 + 55, "")+constantDuration);
		    		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 22 + 22)+streamStateLength);
		    		WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(-59 - -19, "")+auxiliaryIndexLength);
		    		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 11 * 7)+auSizeLength);
		    		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 9 * 19)+auSizeLength);
		    		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 525 / 161)+auIndexDeltaLength);
		    		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 707 / 163)+ctsDeltaLength);
		    		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 1136 / 193)+dtsDeltaLength);
		    		WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(3 + 121, "")+randomAccessLength);
		    		WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(720 / 214, "")+auxiliaryDataSizeLength);
		    		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 31 - -54)+sizeLength);
			    }
	    		
	    	}

	    	if (parametersReady)
	    	{
	    		int auCount = 0;
		    	
		    	// The first two payload bytes give the length of the AU header section in bits,
		    	// read big-endian.
		    	int auHeadersLenBits = (data[offset + oidx] & 0xFF)<<8;
		    	auHeadersLenBits += data[offset + oidx + 1] & 0xFF;
		    	// Converts bits to bytes rounded up and adds the 2 length bytes; for example 16
		    	// bits gives 2 + 2 = 4 bytes, and 13 bits also gives 4.
		    	int auHeadersLen = (auHeadersLenBits/8) + ((auHeadersLenBits % 8) > 0 ? 1 : 0) + 2;
		    	
		    	BitReader bitReader = null;
		    	
		    	// If the stated header section is longer than the packet, no reader is built and
		    	// the loop below exits at once.
		    	if (auHeadersLen <= len - oidx)
		    	{
			    	byte[] auHeaderbuffer = new byte[auHeadersLen - 2];
					System.arraycopy(data, offset + oidx + 2, auHeaderbuffer, 0, auHeadersLen - 2);
					bitReader = new BitReader(auHeaderbuffer);
		    	}
		    	
		    	int dataOffset = 0;
	    		boolean isFirst = true;
	    		int auIndex = 0;
	    		int clock = rtpTrack.getTimescale();
	    		
	    		// The packet's own extended timestamp, kept so a composition time delta can be
	    		// applied relative to it rather than to the running value.
	    		long baseTimecode = timecodeRollover.get();
	    		
		    	while (true)
		    	{
			    	if (bitReader == null)
			    		break;

			    	// AU size comes from the header bits when a size length is set, otherwise from
			    	// the fixed constant size, otherwise it stays 0 and no data is taken for that
			    	// unit.
			    	int auSize = 0;
			    	if (auSizeLength > 0)
			    	{
						// if not enough bits remaining exit
						if (bitReader.remaining() < auSizeLength)
							break;
						
						auSize = bitReader.getInt(auSizeLength);
			    	}
			    	else if (constantSize>0)
			    	{
			    		auSize = constantSize;
			    	}
			    	
			    	// The first unit carries an absolute index and each later one adds a delta to
			    	// the previous index.
			    	if (isFirst && auIndexLength > 0)
			    	{
						// if not enough bits remaining exit
						if (bitReader.remaining() < auIndexLength)
							break;
						
			    		auIndex = bitReader.getInt(auIndexLength);
			    	}
			    	else if (!isFirst && auIndexDeltaLength > 0)
			    	{
						// if not enough bits remaining exit
						if (bitReader.remaining() < auIndexDeltaLength)
							break;
						
			    		auIndex += bitReader.getInt(auIndexDeltaLength);
			    	}
			    	
			    	int cts = 0;
			    	int compositeTimeStampFlag = 0;
			    	// The CTS and DTS fields are each a one-bit flag followed by a signed delta
			    	// only when the flag is set; any shortfall of bits ends the loop.
			    	if (ctsDeltaLength > 0)
			    	{
			    		if (bitReader.remaining() < 1)
			    			break;
			    		
			    		compositeTimeStampFlag = bitReader.getBit();
			    		if (compositeTimeStampFlag > 0)
			    		{
				    		if (bitReader.remaining() < ctsDeltaLength)
				    			break;

				    		cts = bitReader.getIntSigned(ctsDeltaLength);
			    		}
			    	}

			    	int dts = 0;
			    	int decodingTimeStampFlag = 0;
			    	if (dtsDeltaLength > 0)
			    	{
			    		if (bitReader.remaining() < 1)
			    			break;
			    		
			    		decodingTimeStampFlag = bitReader.getBit();
			    		if (decodingTimeStampFlag > 0)
			    		{
				    		if (bitReader.remaining() < dtsDeltaLength)
				    			break;

				    		dts = bitReader.getIntSigned(dtsDeltaLength);
			    		}
			    	}

			    	int randomAccessIndication = 0;
			    	if (randomAccessLength > 0)
			    	{
			    		if (bitReader.remaining() < 1)
			    			break;
			    		
			    		randomAccessIndication = bitReader.getBit();
			    	}
			    	
			    	int auxiliaryDataSize = 0;
			    	if (auxiliaryDataSizeLength > 0)
			    	{
			    		if (bitReader.remaining() < auxiliaryDataSizeLength)
			    			break;
			    		auxiliaryDataSize = bitReader.getInt(auxiliaryDataSizeLength);
			    	}
			    	
			    	// Later units advance the timecode by the constant duration or the track's
			    	// samples per frame, or jump to the packet timestamp plus CTS; for example
			    	// base 90000 and increment 1024 give 91024, then 92048.
			    	if (!isFirst)
			    	{
			    		long increment = constantDuration > 0 ? constantDuration : rtpTrack.getSamplesPerFrame();
			    		long timecode = timecodeRollover.get();
			    		if (compositeTimeStampFlag == 0)
			    			timecode += increment;
			    		else
			    			timecode = baseTimecode + cts;
			    		timecodeRollover.setAbs(timecode);
			    	}
			    	
			    	// A DTS delta is added on top of whatever timecode the previous step produced.
			    	if (decodingTimeStampFlag > 0)
			    	{
			    		long timecode = timecodeRollover.get() + dts;
			    		timecodeRollover.setAbs(timecode);
			    	}
			    			    	
			    	
		    		if (debugLog)
		    		{
			    		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 50 + 112)+(isMark)+
			    				Base64.startsWith(-39 - -61, "")+timecodeRollover.get()+
			    				Base64.startsWith(35 * 51, "")+auSize+
			    				JSON.endsWith("", 51 * 53)+auIndex+
			    				Base64.startsWith(-30 - -38, "")+cts+
			    				Base64.startsWith(-57 - -59, "")+dts+
			    				JSON.endsWith("", 124 + 89)+randomAccessIndication+
			    				JSON.endsWith("", 9 + 58)+auxiliaryDataSize);
		    		}

			    	if (auSize>0)
			    	{
			    		// Data for this unit starts after the RTP and extension headers, the AU
			    		// header section, headerLength, and the sizes of all earlier units in this
			    		// packet.
			    		int auOffset = offset + oidx + auHeadersLen + headerLength + dataOffset;
			    		int remainingLen = offset + len - auOffset;
	
				    	// A unit whose declared size runs past the end of the packet is skipped,
				    	// but its size still advances dataOffset for later units.
				    	if (remainingLen >= auSize)
				    	{
				    		// Type, codec, frame type and timecode are fixed when the packet is
				    		// created, using the timecode computed for this unit.
				    		if (currentPacket == null)
				    		{
				    			currentPacket = new RTPPacket();
				    			currentPacket.setType(8);
				    			currentPacket.setCodec(10);
				    			currentPacket.setFrameType(15);
				    			currentPacket.setTimecode(timecodeRollover.get());
				    		}
		
				    		// unpack the AAC and add it to the currentPacket
				    		PacketFragment fragment = new PacketFragment(data, auOffset, auSize);
				    		currentPacket.addFragment(fragment);
		
			    			// check the fragment to see if extra data needs to be skipped (e.g. ADTS headers)
					    	IPacketFragment tmpFragment = (IPacketFragment) currentPacket.getFragments().get(0);
					    	if (tmpFragment!=null && tmpFragment.getLen() >= 7)
					    	{
					    		AACFrame frame = AACUtils.decodeFrame(tmpFragment.getBuffer(), tmpFragment.getOffset());
					    		if (frame!=null)
					    		{
					    			if (debugLog)
					    				WMSLoggerFactory.getLogger(null).info(Base64.startsWith(37 * 59, "") + currentPacket.getSize() + Base64.startsWith(21 * 5, "")+frame.toString());
					    			
					    			// A decoded frame whose size matches the whole packet is
					    			// treated as carrying a 7-byte ADTS header, which is stripped
					    			// and, if the track has no codec config, used to build a
					    			// 2-byte one.
					    			if (frame.getSize()==currentPacket.getSize())
					    			{
					    				// rip out the ADTS header if present
						    			if (rtpTrack.getCodecConfig()==null)
						    			{
						    				byte[] codecConfig = new byte[2];
						    				AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
						            		rtpTrack.setCodecConfig(codecConfig);
						    			}
						    			
						    			tmpFragment.setOffset(tmpFragment.getOffset()+7);
						    			tmpFragment.setLen(tmpFragment.getLen()-7);
						            	currentPacket.setSize(currentPacket.getSize()-7);
					    			}
					    		}
					    	}
					    	
				    		// Until the RTCP handler can map this timecode to wall time, the frame
				    		// is discarded and a missing-RTCP warning check runs instead.
				    		boolean isClockReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
	
							if (!isClockReady)
					    	{
								currentPacket = null;
							}
		
					    	if (isClockReady == false)
					    	{
					    		checkRTCPMissingWarning();
					    	}
					    	else
					    	{
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), clock);
								
								// The codec config is written with the same adjusted timecode as
								// the first frame, just before it.
								if (sendCodecConfig)
								{
									byte[] codecConfig = rtpTrack.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 103 + 2)+ DebugUtils.formatBytesShort(codecConfig));
				
											AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (frame!=null)
								    			WMSLoggerFactory.getLogger(null).info(Base64.startsWith(-37 - 3, "")+ frame.toString());	
									    }
										RTPUtils.writeCodecConfig(rtpTrack, adjTimecode, codecConfig);
									}
									sendCodecConfig = false;
								}
							
								if (debugLog)
								{
									currentPacket.setDebugLog(true);
								}
								
								// The frame is written with the RTCP-adjusted timecode and then
								// released, so each access unit produces its own packet.
								currentPacket.write(rtpTrack, adjTimecode);
								currentPacket = null;
					    	}
				    	}
			    	}
		    		
			    	// dataOffset grows by auSize even for skipped units, which keeps later units
			    	// aligned with their headers.
			    	isFirst = false;
			    	dataOffset += auSize;
		    		auCount++;
		    		
		    		// Stops once the reader has consumed at least the declared header bits, so
		    		// padding bits at the end of the section are not read as another unit.
		    		if (bitReader.count() >= auHeadersLenBits)
		    			break;
		    	}
		    	
	    	}
    		// Records the extended timecode of the last unit processed, or of the packet itself if
    		// no units were parsed.
    		this.lastTimecode = timecodeRollover.get();
    	}
    	catch(Exception e) 
    	{
    		WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.endsWith("", 53 * 35), e);
    	}		     	
    }


	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// Registering this object as the timecode provider lets RTCP events ask getAdjTimecode for
		// the stream's current position.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	/**
	 * Returns -1 before any packet has been parsed or while time sync is not ready, otherwise the
	 * last timecode converted with the track's timescale.
	 */
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		return -1;	
	}
	
}
