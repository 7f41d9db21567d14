/*
 * Builds H.263 video frames from RTP packets by grouping payloads that share an extended RTP
 * timestamp. handleRTPPacket checks the SSRC, strips padding, extends the sequence number and
 * timestamp, and sends the pending frame when a packet with a different timestamp arrives, so each
 * frame leaves only when the next one begins. Payload bytes are added only once RTCP time sync is
 * ready for the pending frame's timecode. The first fragment's decoded H.263 header sets the frame
 * type, and if no keyframe has been seen by the time the frame counter reaches
 * initialKeyframeDelay, frames at a fixed interval are marked as keyframes. getAdjTimecode
 * converts the latest packet's timestamp once sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * RTP depacketizer for H.263 (RFC 2190)
 **/
public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence packetSequence = new RTPSequence();
	private RTPPacket pendingPacket = null;

	private byte[] scratchBuffer = null;
	
	private BitWriter bitWriter = null;

	private long lastFrameTimecode = -1;
	
	private int incompleteSyncCounter = 0;
	private int fragmentCounter = 0;
	private H263Frame lastH263Frame = null;
	
	private byte[] auxBuffer = null;
	private byte[] auxFrameBuffer = null;
	
	private Object syncLock = new Object();
	
	/**
	 * Extended timestamp of the most recent packet, -1 before any; getAdjTimecode converts it.
	 */
	private long timeSyncTimecode = -1;
	private long lastTimeSyncRealTimecode = -1;
	
	private boolean waitingForFirstEnd = false;

	private int psc0LossCount = 0;
	private boolean psc0LossDetected = false;
	private int psc0FixCount = 0;
	private byte[] psc0LastReceivedBytes = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timecodeRollover = new RolloverLong(32);
	
	private boolean codecConfigReceived = false;
	private long lastPSCTimecode = -1;
	private RTPPacket pscPacket = null;
	private boolean tmpPendingPacketSent = true;
	
	public RTPDePacketizerRFC2190H263()
	{
    	
	}

	/**
	 * Two-byte array created in init, added as a fragment ahead of a packet's payload when its E
	 * bit is set.
	 */
	private byte[] modeHeaderBytes = null;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(-44-34,""));
		}

		modeHeaderBytes = new byte[2];
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
        	if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.endsWith("",9*59)))
        		return true;
		}
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress srcAddress, RTPTrack rtpTrack, byte[] inputBuffer, int offset, int length)
	{
		super.handleRTCPPacket(srcAddress, rtpTrack, inputBuffer, offset, length);
		
		if (debugLog)
		{
			int debugSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(4-6, "") + rtpTrack.getTrackId() + "" + length + Base64.startsWith(204/50,"") + DebugUtils.formatBytesShort(inputBuffer, offset, debugSize) + "");
		}

		if (!checkRTCPSSRC(srcAddress, rtpTrack, inputBuffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(srcAddress, rtpTrack, inputBuffer, offset, length);
	}

	private final RTPPacket getOrCreatePendingPacket(long timecode)
	{
		// An existing pending packet is returned unchanged whatever its timecode; a new one starts
		// as frame type 2.
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(9);
			pendingPacket.setFrameType(2);
			pendingPacket.setTimecode(timecode);
		}
		
		return pendingPacket;
	}
	
	/**
	 * frameCounter counts frames sent; firstKeyframeIndex holds the frameCounter of the latest
	 * frame decoded as type 1, or -1.
	 */
	private long frameCounter = 0;
	private long firstKeyframeIndex = -1;
	private boolean keyframeForced = false;
	/**
	 * Frames to wait for a decoded keyframe before forcing them, then the spacing between forced
	 * ones.
	 */
	private int initialKeyframeDelay = 300;
	private int keyframeInterval = 48;

	@Override
	public void handleRTPPacket(SocketAddress srcAddress, RTPTrack rtpTrack, byte[] inputBuffer, int offset, int length)
	{
		super.handleRTPPacket(srcAddress, rtpTrack, inputBuffer, offset, length);
		
		if (debugLog)
		{
			int debugSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",97+24) + rtpTrack.getTrackId() + "" + length + JSON.endsWith("",51*45) + DebugUtils.formatBytesShort(inputBuffer, offset, debugSize) + "");
		}

		receiverReportHandler.handleRTPPacket(srcAddress, rtpTrack, inputBuffer, offset, length);
		
		if (!checkRTPSSRC(srcAddress, rtpTrack, inputBuffer, offset, length))
			return;

		// trim off any trailing padding
		int payloadLength = removeRTPPadding(inputBuffer, offset, length);
		
		// add the packet to packetSequence to track out of sequence packets
		packetSequence.handleRTPPacket(rtpTrack, inputBuffer, offset, payloadLength);
		
		long rtpTimecodeLong = BufferUtils.byteArrayToLong(inputBuffer, offset+4, 4);
		
		// add the timecode to handle rollover
		timecodeRollover.set(rtpTimecodeLong);

		rtpTrack.getTimescale();
		
		int rtpCodecId = 9;
		setVideoCodecId(rtpTrack, rtpCodecId);
		
		// The same extended timestamp serves for frame grouping and for getAdjTimecode.
		long extTC = timecodeRollover.get();
		timeSyncTimecode = extTC;

		if (pendingPacket != null)
		{
			// A timestamp change closes the frame: packets at 3000, 3000 and 6000 send the first
			// two as one frame when the third arrives.
			if (pendingPacket.getTimecode() != extTC)
			{
				sendPacket(rtpTrack, pendingPacket, false);
				frameCounter++;
				pendingPacket = null;
			}
		}
		
		if (pendingPacket == null)
		{
			pendingPacket = getOrCreatePendingPacket(extTC);
		}

		try
		{
		    int rtpHeaderSize = 12;
		    int skipExtLen = skipRTPExtensions(inputBuffer, offset, payloadLength, rtpHeaderSize);
		    // The value is reused as the distance from offset to the payload header.
		    rtpHeaderSize = skipExtLen;

		    boolean isEBit = ((inputBuffer[offset+rtpHeaderSize+0] >> 2) & 1) == 1;
		    boolean isSBit = ((inputBuffer[offset+rtpHeaderSize+0] >> 1) & 1) == 1;
		    int srcFmt = inputBuffer[offset+rtpHeaderSize+0] & 1;
		    rtpHeaderSize++;
		    // The format value joins the low bit of the first byte with the top five bits of the
		    // second: bit 1 and a second byte of 0x28 give 32 + 5 = 37.
		    srcFmt = (srcFmt << 5) + ((inputBuffer[offset+rtpHeaderSize+0] >> 3) & 0x1f);
		    int psc = inputBuffer[offset+rtpHeaderSize+0] & 7;
		    rtpHeaderSize++;
		    // A set S bit adds one more header byte.
		    if (isSBit)
		    	rtpHeaderSize++;
		    
		    if (pendingPacket != null)
		    {
		    	// Sync is checked against the pending frame's timecode; until it is ready, payload
		    	// is skipped and only the missing-RTCP warning check runs.
		    	boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, pendingPacket.getTimecode());
		    	
		    	if (!timeSyncReady)
		    	{
		    		if (!timeSyncReady)
		    			checkRTCPMissingWarning();
		    	}
		    	else
		    	{
				    if (srcFmt > 0)
				    	rtpHeaderSize += srcFmt;
		
		    	    int frameType = 2;
	
				    // Measured before the E-bit fragment is added, so that fragment does not count
				    // as frame data.
				    boolean isFirstFragment = pendingPacket.getSize() <= 0;
				    
				    if (isEBit)
				    	pendingPacket.addFragment(new PacketFragment(modeHeaderBytes));
				    
				    int rtpFrameSize = payloadLength-rtpHeaderSize;

	
				    if (rtpFrameSize > 0)
				    {
				    	// Header decoding needs at least five bytes and runs only for the frame's
				    	// first fragment.
				    	if (isFirstFragment && rtpFrameSize >= 5)
				    	{
				    		H263Frame h263Frame = H263Utils.decodeH263Header(inputBuffer, offset+rtpHeaderSize, rtpFrameSize);
				    		if (h263Frame != null)
				    			frameType = h263Frame.frameType;
				    		
				    		if (frameType == 1)
				    			firstKeyframeIndex = frameCounter;
				    		
				    		if (firstKeyframeIndex < 0 && frameCounter == initialKeyframeDelay)
				    		{
				    			WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(311/76,"")+initialKeyframeDelay);
				    			keyframeForced = true;
				    		}
				    		// With a delay of 300 and interval 48, frames 300, 348 and 396 are
				    		// marked type 1; keyframeForced is never cleared here.
				    		if (keyframeForced && (frameCounter - initialKeyframeDelay) % keyframeInterval == 0)
				    		{
				    			frameType = 1;
				    		}
				    		pendingPacket.setFrameType(frameType);
				   
				    	}
				    	
					    pendingPacket.addFragment(new PacketFragment(inputBuffer, offset+rtpHeaderSize, rtpFrameSize));
				    	
				    }
		    	}
		    }
		}
		catch(Exception e)
		{
			// The pending packet keeps any fragments added before the error.
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",3*5), e);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Waiting for a first marker is read from the track.
		waitingForFirstEnd = rtpTrack.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 before any packet or until RTCP sync covers the latest timestamp.
		if (timeSyncTimecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack, timeSyncTimecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(timeSyncTimecode, rtpTrack.getTimescale());
	}
	
}
