/*
 * Rebuilds MPEG-4 video frames from RTP packets, using a change in RTP timestamp as the frame
 * boundary. Every payload byte after the fixed header and any extension is appended to a pending
 * packet while RTCP time sync is ready. When the timestamp changes, the pending frame is finished:
 * codec configuration is taken from the track or extracted from the frame, written to the stream
 * once, and the frame is formatted and written with its synced timecode. startup registers this
 * object as the timecode provider for the RTCP handler, which getAdjTimecode serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
    private RTPPacket pendingPacket = null;
    /**
     * Read from the track in startup but never consulted when packets are handled.
     */
    private boolean waitForFirstEnd = false;
    private long lastTimecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * The frame built from the first timestamp is discarded without being written.
	 */
	private boolean firstPacket = true;
	/**
	 * Resolved once and reused for every later frame; while it is null, frames are not written.
	 */
	private byte[] configBytes = null;
	/**
	 * Limits setting the config on the track and writing it to the stream to a single time.
	 */
	private boolean configPending = true;

	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",61-8));
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
    	if(rtpTrack.isVideo())
    	{
    		String sampleType=rtpTrack.getSampleType();
    		if(sampleType!=null && sampleType.toLowerCase().startsWith(JSON.endsWith("",74+72)))
    			return true;
    	}
    	return false;
    }
 
	public void handleRTCPPacket(SocketAddress socketAddr,RTPTrack rtpTrack,byte[] buffer,int offset,int len)
	{
		super.handleRTCPPacket(socketAddr, rtpTrack, buffer, offset, len);
		
		if (debugLog)
		{
			int debugBytes = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",493/122)+rtpTrack.getTrackId()+"" + len + Base64.startsWith(1131/188,"") + DebugUtils.formatBytesShort(buffer, offset, debugBytes) + "");
		}
		
		if (!checkRTCPSSRC(socketAddr, rtpTrack, buffer, offset, len))
			return;
			
		rtcpHandler.handleRTCPPacket(socketAddr,rtpTrack,buffer,offset,len);
	}

    private final RTPPacket getOrCreatePacket(long videoTime)
    {
    	if (this.pendingPacket == null)
    	{
    		this.pendingPacket = new RTPPacket();
    		this.pendingPacket.setType(9);
    		this.pendingPacket.setCodec(10);
    		// This frame type is the default and is not changed later in this class.
    		this.pendingPacket.setFrameType(2);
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
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",47*21)+rtpTrack.getTrackId()+"" + len + JSON.endsWith("",71-69) + DebugUtils.formatBytesShort(buffer, offset, debugBytes) + "");
		}
    	
    	// Statistics for receiver reports are taken before the SSRC filter, so they include
    	// packets the filter rejects.
    	receiverReportHandler.handleRTPPacket(socketAddr,rtpTrack,buffer,offset,len);

		if (!checkRTPSSRC(socketAddr, rtpTrack, buffer, offset, len))
			return;

    	len = removeRTPPadding(buffer, offset, len);

        sequence.handleRTPPacket(rtpTrack, buffer, offset, len);

        long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4,4);
        timestamp.set(timecode);
        lastTimecode = timestamp.get();
        
        int scale = rtpTrack.getTimescale();
        
        setVideoCodecId(rtpTrack, 10);
        
        timecode = timestamp.get();
        // A new timestamp closes the pending frame; the current packet then becomes the first
        // fragment of the next one.
        if (pendingPacket != null && this.pendingPacket.getTimecode() != timecode)
        {
			if (!firstPacket)
			{
				// Converted from the pending frame's own timecode, so a frame is stamped with the
				// time of its first fragment.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(this.pendingPacket.getTimecode(), scale);

				if(configBytes==null)
				{
					if(configBytes==null)
						configBytes=rtpTrack.getConfigBytes();
					if(configBytes==null)
						configBytes=MPEG4Utils.extractCodecBytes(this.pendingPacket);
					if(configBytes!=null)
					{
						MPEG4CodecConfigInfo codecConfigInfo=MPEG4Utils.decodeConfigBytes(configBytes,0,configBytes.length);
						if(codecConfigInfo!=null)
							WMSLoggerFactory.getLogger(null).info(JSON.endsWith("",-7-(-55))+codecConfigInfo.toString());
					}
				}
				if(configBytes!=null && configPending)
				{
					rtpTrack.setCodecConfig(configBytes);
					// Resetting the metadata flag makes the stream resend metadata that carries
					// the new configuration.
					rtpTrack.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(rtpTrack,10,adjTimecode,configBytes);
					configPending=false;
				}
				
				// The frame is written only when configuration is known and formatPacket reports
				// that the frame started.
				boolean packetStarted = MPEG4Utils.formatPacket(this.pendingPacket, configBytes);
				if (configBytes != null && packetStarted)
				{
		            this.pendingPacket.write(rtpTrack,adjTimecode);
				}
			}
			
        	firstPacket = false;
    		// Cleared whether or not the frame was written, so a frame without configuration is
    		// simply dropped.
    		this.pendingPacket = null;  
        }

        if (this.pendingPacket == null)
    		this.pendingPacket = getOrCreatePacket(timecode);
        
        try
        {
    		// Index past the 12-byte fixed RTP header and any header extension; the MPEG-4 data
    		// begins right here, with no payload header.
    		int i = skipRTPExtensions(buffer,offset,len,12);
    		int rtpPay = i;
			
			if (pendingPacket != null)
			{
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, this.pendingPacket.getTimecode());
				// Fragments that arrive before time sync are not kept, but the pending frame still
				// exists and closes on the next timestamp change.
				if (!isTimeSyncReady)
				{
					// check for missing control packets
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else 
				{
					// Measured from offset against the padding-free len; a packet with no bytes
					// after the header adds nothing.
					int dataLen = len-rtpPay;
					if (dataLen > 0)
					{
						this.pendingPacket.addFragment(new PacketFragment(buffer,offset+rtpPay,dataLen));
					}
				}
			}
        }
        catch(Exception e)
        {
        	// Exceptions while appending are logged and the packet is skipped, leaving the pending
        	// frame unchanged.
        	WMSLoggerFactory.getLogger(null).error(Base64.startsWith(44-48,""), e);
        }
        
    }
    
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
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
		// Returns -1 until a packet has set lastTimecode and RTCP time sync covers it.
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode,rtpTrack.getTimescale());
		}
		return -1;		// return -1 as a flag that we don't have a timecode
	}
}
