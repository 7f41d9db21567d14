/*
 * Rebuilds screen-video frames from RTP packets whose payloads begin with a two-byte header
 * holding start and end flags, frame flags and a screen id. handleRTPPacket checks the SSRC,
 * strips padding, updates the sequence and timestamp state, and then adds each payload to
 * currentPacket. That frame is kept across calls until a packet with the end flag arrives, and it
 * is then written once RTCP time sync is ready. When the sequence has a gap, fragments are dropped
 * until a start flag arrives. startup registers this object as the timecode provider that
 * getAdjTimecode serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * set takes each raw 32-bit RTP timestamp, and get supplies the value that frame timecodes and
	 * lastTimecode are taken from.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	/**
	 * The frame being assembled, carried across calls; it is null between frames and while waiting
	 * for a start flag.
	 */
	private RTPPacket currentPacket = null;
	/**
	 * Sequence number of the last packet handled in full; -1 until then, which makes the first
	 * packet count as a gap.
	 */
	private long lastSequenceNumber = -1;
	private boolean waitingForStart = true;

	public RTPDePacketizerScreenCodec()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(48-46,""));
		}

	}

	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo() && (track.getSampleType() != null && track.getSampleType().toLowerCase().startsWith(JSON.endsWith("",11*27))))
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddres, RTPTrack rtpTrack, byte[] buffer, int offset,
			int length)
	{
		super.handleRTCPPacket(socketAddres, rtpTrack, buffer, offset, length);

		if (debugLog)
		{
			int printLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(
					JSON.endsWith("",8+86) + rtpTrack.getTrackId() + "" + (length) + JSON.endsWith("",34+3)
							+ DebugUtils.formatBytesShort(buffer, offset, printLength) + "");
		}

		if (!checkRTCPSSRC(socketAddres, rtpTrack, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddres, rtpTrack, buffer, offset, length);
	}
	
	private final void resetPacket()
	{
		this.currentPacket=null;		
	}

	/**
	 * Header fields are set only when the frame is created, so a frame keeps the screen id, flags
	 * and timecode of its first fragment. Screen id 0 gives codec 3 and any other id gives codec
	 * 6.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int screen_id, int flags){
		
		if(this.currentPacket==null)
		{	
			this.currentPacket = new RTPPacket();
			
			this.currentPacket.setType(9);
			this.currentPacket.setCodec(screen_id==0?3:6);
			this.currentPacket.setFrameType(flags);
		
			this.currentPacket.setTimecode(timecode);
			
		}
		
		return this.currentPacket;
		
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, length);

		if (debugLog)
		{
			int printLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(
					Base64.startsWith(21*51,"") + rtpTrack.getTrackId() + "" + (length) + Base64.startsWith(31*37,"")
							+ DebugUtils.formatBytesShort(buffer, offset, printLength) + "");
		}

		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, length);

		if (!checkRTPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);

		sequence.handleRTPPacket(rtpTrack, buffer, offset, length);

		// Bytes 4 to 7 of the fixed RTP header hold the media timestamp.
		long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		rolloverTimestamp.set(rtpTimestamp);
		lastTimecode = rolloverTimestamp.get();

		int timescale = rtpTrack.getTimescale();

		try
		{

			int startPos = 0;
			// 12 is the size of the fixed RTP header; the call returns the payload offset after
			// any CSRC list and header extension.
			startPos += skipRTPExtensions(buffer, offset, length, 12);
			
			// payload header: start/end flags, frame flags and screen codec id
			boolean startFlag = (buffer[offset + startPos] & 0x40 )==0x40;
			boolean endFlag = (buffer[offset + startPos] & 0x20 )==0x20;
			// For a header byte of 0x5A, start is set, end is clear, flags = (0x5A>>3)&3 = 3 and
			// screen_id = (0x5A>>1)&3 = 1, which selects codec 6.
			int flags = (buffer[offset + startPos] >> 3) & 0x03	;
			int screen_id = (buffer[offset + startPos] >> 1) & 0x03;
			
			// The payload header is two bytes, and only the first one is read.
			startPos+=2;
			
			setVideoCodecId(rtpTrack, screen_id==0?3:6);
			
			RTPPacket currentPacket = null;
			
			// The sequence must be exactly one more than the last one. For example, 100 followed
			// by 102 makes the frame wait for the next start flag.
			if(lastSequenceNumber==-1 || (lastSequenceNumber+1)!=sequence.longValue())
				waitingForStart = true;

			if(waitingForStart && startFlag)
			{
				waitingForStart=false;
			}
			
			// While waiting, any partial frame is discarded, so fragments from before a gap are
			// never written.
			if(waitingForStart)
				resetPacket();			
			else{
				currentPacket = getOrCreatePacket(rolloverTimestamp.get(), screen_id, flags);				
				currentPacket.addFragment(new PacketFragment(buffer, offset + startPos, length - startPos ));
			}
			
							
			if(currentPacket!=null && endFlag)
			{
				
				// A completed frame is dropped when RTCP sync is not ready for its timecode.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());

				if (!timeSyncReady)
				{
					resetPacket();
					if (!timeSyncReady)
						checkRTCPMissingWarning();
					
				}else{
										
					// The output timecode comes from the timestamp of the packet that carries the
					// end flag.
					long timecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timescale);				
					if (debugLog)
						currentPacket.setDebugLog(true);
	
					currentPacket.write(rtpTrack, timecode);
					
					resetPacket();
					
				}
				
			}
			
			// This is skipped when an exception is thrown, so the next packet is then treated as
			// following a gap.
			lastSequenceNumber=sequence.longValue();
						
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",46-(-45)), e);
		}
		
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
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
		// Returns -1 until an RTP packet has been seen and RTCP sync covers its timestamp.
		if (lastTimecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
	}
}
