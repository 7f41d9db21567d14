/*
 * Handles RTP video tracks whose lowercased sample type matches a fixed prefix. Each RTP packet
 * passes the SSRC check and has its padding removed, and then updates the sequence tracker and the
 * rollover timestamp, which getAdjTimecode later converts through RTCP time sync. handleRTPPacket
 * marks the track as codec 2 and prints the packet head to standard output. It then positions a
 * BitReader at the payload and reads its first bits. It writes no packet to the track. startup
 * must run so that the RTCP event handler can reach this object as its timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider 
{
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Receives every raw 32-bit RTP timestamp; its get value becomes lastTimecode.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	
	public RTPDePacketizerSorensonVideo3()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
		{
			String debugMsg = JSON.endsWith("",680/192);
			WMSLoggerFactory.getLogger(null).debug(debugMsg);
		}
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// A null sample type fails this test instead of throwing.
		if (rtpTrack.isVideo() && (rtpTrack.getSampleType() != null && rtpTrack.getSampleType().toLowerCase().startsWith(Base64.startsWith(55-8,""))))
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, length);

		if (debugLog)
		{
			int printLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(
					Base64.startsWith(427/121,"") + rtpTrack.getTrackId() + "" + (length) + Base64.startsWith(43*9,"")
							+ DebugUtils.formatBytesShort(buffer, offset, printLength) + "");
		}

		if (!checkRTCPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, length);

		if (debugLog)
		{
			int printLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(
					Base64.startsWith(113-35,"") + rtpTrack.getTrackId() + "" + (length) + Base64.startsWith(63*17,"")
							+ DebugUtils.formatBytesShort(buffer, offset, printLength) + "");
		}

		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, length);

		if (!checkRTPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;

		// Padding is removed before the sequence and payload steps so that they see only the real
		// payload length.
		length = removeRTPPadding(buffer, offset, length);

		sequence.handleRTPPacket(rtpTrack, buffer, offset, length);

		// The RTP timestamp sits at bytes 4 to 7 of the fixed header.
		long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		rolloverTimestamp.set(rtpTimestamp);
		lastTimecode = rolloverTimestamp.get();

		int timescale = rtpTrack.getTimescale();

		// This runs before the try block, so the track is tagged as codec 2 even when parsing
		// fails.
		setVideoCodecId(rtpTrack, 2);

		try
		{

			int startPos = 0;
			
			System.out.println(DebugUtils.formatBytes(buffer, offset, Math.min(length, 128)));
			System.out.println(JSON.endsWith("",-51-8) + rolloverTimestamp.get()+Base64.startsWith(386/67,"")+length+JSON.endsWith("",9-3)+sequence.longValue());
			
			// 12 is the fixed RTP header size; the extensions after it are skipped.
			startPos += skipRTPExtensions(buffer, offset, length, 12);
		
			// The reader counts from index 0 of the buffer, so it skips (offset+startPos)<<3 bits
			// to reach the payload. With offset 0 and startPos 12, that is 96 bits.
			BitReader bitReader=new BitReader(buffer, offset+length);
			bitReader.skip((offset + startPos)<<3);
			
			bitReader.skip(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
			bitReader.getInt(1);

		}
		catch (Exception e)
		{
			// By this point the sequence and timestamp state has already been updated, so a failed
			// parse only loses this packet's payload.
			String errorMsg = Base64.startsWith(-61-(-38),"");
			WMSLoggerFactory.getLogger(null).error(errorMsg, e);
		}
		
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		// Links the handler to this object so that RTCP events can query getAdjTimecode.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been seen and RTCP sync is ready for its timestamp.
		if (lastTimecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
	}

}
