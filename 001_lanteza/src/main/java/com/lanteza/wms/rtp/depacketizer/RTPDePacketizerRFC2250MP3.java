/*
 * Reassembles MP3 audio frames from RTP packets that carry a 4-byte payload header before the
 * audio data. A packet whose 16-bit header field is zero starts a frame. Its first four audio
 * bytes are parsed as an MP3 frame header to learn the full frame length, and later fragments are
 * appended only while sequence numbers stay contiguous. Once the collected size reaches that
 * length and RTCP time sync is ready, the frame is written to the track. RTCP packets only feed
 * the shared rtcpHandler, and getAdjTimecode exposes the latest timestamp in synced time.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Registered with rtcpHandler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Stays -1 until the first RTP packet passes the SSRC check, so getAdjTimecode can tell that
	 * no timestamp exists yet.
	 */
	private long lastTimecode = -1;
	
	private RolloverLong timestamp = new RolloverLong(32);
	
    /**
     * Frame under assembly; it is null between frames and cleared whenever a new frame header
     * arrives.
     */
    private RTPPacket pendingPacket = null;
    /**
     * Sequence value of the previous packet, compared against the current one to detect gaps
     * inside a frame.
     */
    private long lastSequence = -1;
    
    /**
     * While true, continuation fragments are dropped until the next frame-start packet.
     */
    private boolean awaitingHeader = true;
    
    /**
     * Expected byte count of the current frame including its 4-byte header, or -1 when no frame
     * header has been parsed.
     */
    private int frameSize = -1;

	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",19*59));
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
    	if(rtpTrack.isAudio())
    	{
    		String sampleType=rtpTrack.getSampleType();
    		if(sampleType!=null && sampleType.toLowerCase().startsWith(JSON.endsWith("",39*57)))
    		{
    			if(rtpTrack.getRTPMapType()==14)
    				return true;
    		}
    	}
    	return false;
    }
	
	public void handleRTCPPacket(SocketAddress socketAddr,RTPTrack rtpTrack,byte[] buffer,int offset,int len)
	{
		super.handleRTCPPacket(socketAddr, rtpTrack, buffer, offset, len);

		if (debugLog)
		{
			int debugBytes = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",11*59)+rtpTrack.getTrackId()+"" + len + JSON.endsWith("",54+115) + DebugUtils.formatBytesShort(buffer, offset, debugBytes) + "");
		}
		
		// Packets from an unexpected SSRC stop here, after the base class and debug logging have
		// already seen them.
		if (!checkRTCPSSRC(socketAddr, rtpTrack, buffer, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(socketAddr, rtpTrack, buffer, offset, len);
	}

    private final RTPPacket getOrCreatePacket(long videoTime)
    {
    	// Type, codec and frame type are set only when the packet is created, so the timecode is
    	// that of the frame's first fragment.
    	if (this.pendingPacket == null)
    	{
    		this.pendingPacket = new RTPPacket();
    		this.pendingPacket.setType(8);
    		this.pendingPacket.setCodec(2);
    		this.pendingPacket.setFrameType(15);
    		this.pendingPacket.setTimecode(videoTime);
    	}
    	
    	return this.pendingPacket;
    }

    public void handleRTPPacket(SocketAddress socketAddr,RTPTrack rtpTrack,byte[] buffer,int offset,int len)
    {
    	super.handleRTPPacket(socketAddr, rtpTrack, buffer, offset, len);
    	
    	if (debugLog)
		{
			int debugBytes = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("",118+4)+rtpTrack.getTrackId()+"" + len + Base64.startsWith(59+119,"") + DebugUtils.formatBytesShort(buffer, offset, debugBytes) + "");
		}
    	
    	// Receiver-report statistics see every packet, including ones that the SSRC check below
    	// rejects.
    	receiverReportHandler.handleRTPPacket(socketAddr,rtpTrack,buffer,offset,len);

		if (!checkRTPSSRC(socketAddr, rtpTrack, buffer, offset, len))
			return;
    	
    	// Padding is removed first so that len and every payload length derived from it exclude
    	// padding bytes.
    	len = removeRTPPadding(buffer, offset, len);

        sequence.handleRTPPacket(rtpTrack, buffer, offset, len);

        // Bytes 4 to 7 of the RTP fixed header hold the 32-bit timestamp.
        long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4,4);
        timestamp.set(timecode);
        lastTimecode = timestamp.get();
        
        int scale = rtpTrack.getTimescale();
        
        setAudioCodecId(rtpTrack, 2);
        
        try
        {
			// Starts after the 12-byte fixed RTP header and returns the index just past any header
			// extension.
			int index = skipRTPExtensions(buffer,offset,len,12);
	
			int off = 0;
			off+=2;	// skip the first two header bytes
	        // A zero value marks a packet that begins a frame; any other value is handled as a
	        // continuation of the current frame.
	        int realPayloadLen = BufferUtils.byteArrayToInt(buffer, offset+index+off, 2);
			off+=2;
			RTPPacket outputPacket = null;
			if (realPayloadLen > 0)
			{
				if (awaitingHeader)
				{
					// ignore middle fragments until we have a header packet
				}
				else if (sequence.longValue() != lastSequence+1)
				{
					awaitingHeader = true;	// reset the flag to wait for header
				}
				else
				{
					outputPacket = getOrCreatePacket(timestamp.get());
					outputPacket.addFragment(new PacketFragment(buffer,offset+index+off,len-(index+off)));
				}
			}
			else
			{
				// Any earlier frame still pending is discarded here, even if it was incomplete.
				awaitingHeader = false;
				frameSize = -1;
        		this.pendingPacket = null;
   				
				byte[] hdrBytes = new byte[4];
				System.arraycopy(buffer, offset+index+off, hdrBytes, 0, hdrBytes.length);
				MP3HeaderData headerData = new MP3HeaderData();
				// Returns 0 when the four bytes are not a valid frame header; the frame size then
				// stays -1 and this frame is never written.
				int h = MP3BufferedDecoder.syncHeader((byte)0, hdrBytes, headerData);
				if (h != 0)
				{
					MP3BufferedDecoder.decodeHeader(h, 0, headerData);
					// The calculated size gets 4 added for the header bytes; if the decoder
					// returns 413, the frame is complete once 417 bytes have been collected.
					frameSize = MP3BufferedDecoder.calculateFrameSize(headerData) + 4;
        			outputPacket = getOrCreatePacket(timestamp.get());
        			outputPacket.addFragment(new PacketFragment(buffer,offset+index+off,len-(index+off)));
				}
			}
				
			if (outputPacket != null && frameSize != -1)
			{
				// Sync is checked against the frame's first timecode; without sync, the whole
				// partial frame is dropped rather than kept.
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, this.pendingPacket.getTimecode());
				if (!isTimeSyncReady)
				{
					this.pendingPacket = null;
					frameSize = -1;
					
					// check for missing control packets
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// write only once the whole frame has been collected
					if (outputPacket.getSize() >= frameSize)
					{
						// Converted from the current packet's timestamp, not from the timecode
						// stored on the pending packet.
						long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), scale);
			            if (debugLog)
							outputPacket.setDebugLog(debugLog);
			            outputPacket.write(rtpTrack, adjTimecode);
		
						this.pendingPacket = null;
						frameSize = -1;
					}
				}
			}
			
			// Updated for every packet that reaches this point, including dropped ones, so the gap
			// check always compares against the previous packet.
			lastSequence = sequence.longValue();
        }
        catch(Exception e)
        {
        	// A failed packet is logged and skipped; lastSequence is not updated, so the next
        	// packet will look like a gap.
        	WMSLoggerFactory.getLogger(null).error(Base64.startsWith(125/33,""), e);
        }
        
    }
    
    public void startup(RTPTrack rtpTrack)
	{
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);		
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
		// nothing to do
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has arrived and RTCP time sync covers that timestamp;
		// otherwise it returns the timestamp converted with the track's timescale.
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode,rtpTrack.getTimescale());
		}

		return -1;		// return -1 as a flag that we don't have a timecode
	}
}
