/*
 * Rebuilds MPEG-2 video frames from RTP packets, using a change in RTP timestamp as the frame
 * boundary. Each packet's 4-byte payload header, plus an optional extension, is parsed to find the
 * picture coding type and the start of the data, and the data is appended to a pending packet.
 * When a later timestamp arrives, the pending frame is completed. Codec configuration is taken
 * from it once and written to the track a single time, then the frame is formatted and written
 * with its RTCP-synced timecode. startup registers this object as the timecode provider for the
 * RTCP handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
    private RTPPacket pendingPacket = null;
    /**
     * Read from the track in startup but never consulted while packets are processed.
     */
    private boolean waitForFirstEnd = false;
    /**
     * Stays -1 until a packet passes the SSRC check; getAdjTimecode relies on this.
     */
    private long lastTimecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * The frame collected from the very first timestamp is discarded without being written.
	 */
	private boolean firstPacket = true;
	/**
	 * Found once and then reused for every later frame; it also decides whether any frame may be
	 * written.
	 */
	private byte[] configBytes = null;
	/**
	 * Ensures the codec configuration is set on the track and written to the stream only once.
	 */
	private boolean configPending = true;
	
	private String debugDumpPath = Base64.startsWith(7*61,"");
	/**
	 * With this flag false, init and the write path never touch debugDumpPath.
	 */
	private boolean debugDump = false;

	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",-45+75));
		
		if (debugDump)
		{
			try {
				File file = new File(debugDumpPath);
		    	if (file.exists())
		    		file.delete();
			} catch (Exception e) {
			}
		}
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
    	if(rtpTrack.isVideo())
    	{
    		String sampleType=rtpTrack.getSampleType();
    		if(sampleType!=null && sampleType.toLowerCase().startsWith(JSON.endsWith("",13*47)))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",92+109)+rtpTrack.getTrackId()+"" + len + JSON.endsWith("",43*35) + DebugUtils.formatBytesShort(buffer, offset, debugBytes) + "");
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
    		// Frame type 2 is a default that handleRTPPacket overwrites from each packet's picture
    		// coding type.
    		this.pendingPacket.setType(9);
    		this.pendingPacket.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(657/133,"")+rtpTrack.getTrackId()+"" + len + Base64.startsWith(43*37,"") + DebugUtils.formatBytesShort(buffer, offset, debugBytes) + "");
		}
    	
    	// Receiver-report statistics are gathered before the SSRC check, so they include packets
    	// rejected below.
    	receiverReportHandler.handleRTPPacket(socketAddr,rtpTrack,buffer,offset,len);

		if (!checkRTPSSRC(socketAddr, rtpTrack, buffer, offset, len))
			return;
		
    	len = removeRTPPadding(buffer, offset, len);

        sequence.handleRTPPacket(rtpTrack, buffer, offset, len);

        long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4,4);
        timestamp.set(timecode);
        lastTimecode = timestamp.get();
        
        int scale = rtpTrack.getTimescale();
        
        setVideoCodecId(rtpTrack, 11);
        
        timecode = timestamp.get();
        // A timestamp different from the pending frame's means all fragments of that frame have
        // been received and it can be finished before this packet starts the next one.
        if (pendingPacket != null && this.pendingPacket.getTimecode() != timecode)
        {
			if (!firstPacket)
			{
				// Uses the pending frame's own timecode, so the written frame keeps the timestamp
				// of its first fragment.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(this.pendingPacket.getTimecode(), scale);
				if(configBytes==null)
				{
					// Retried on each finished frame until extraction succeeds; frames before that
					// point are not written because configBytes is still null.
					configBytes=MPEG2Utils.extractCodecBytes(this.pendingPacket);
					if(configBytes!=null)
					{
						MPEG2CodecConfigInfo codecConfigInfo=MPEG2Utils.decodeConfigBytes(configBytes,0,configBytes.length);
						if(codecConfigInfo!=null)
							WMSLoggerFactory.getLogger(null).info(Base64.startsWith(930/202,"")+codecConfigInfo.toString());

					}
				}
				if(configBytes!=null && configPending)
				{
					rtpTrack.setCodecConfig(configBytes);
					// The metadata flag is reset so that the stream sends metadata again with the
					// new configuration.
					rtpTrack.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(rtpTrack,11,adjTimecode,configBytes);
					configPending=false;
				}
				
				// Called even when configBytes is null; the frame is written only when
				// configuration exists and formatPacket reports that the frame was started.
				boolean packetStarted = MPEG2Utils.formatPacket(this.pendingPacket, configBytes);
				if (configBytes != null && packetStarted)
				{
		            this.pendingPacket.write(rtpTrack,adjTimecode);
		            
					if (debugDump)
					{
						try {
				            File file = new File(debugDumpPath);
				        	// The file is opened and appended to separately for each written
				        	// frame, and errors are ignored so that dumping never stops delivery.
				        	RandomAccessFile ramFile = new RandomAccessFile(file,Base64.startsWith(-57-(-5),""));
				            ramFile.seek(ramFile.length());
				        	for(IPacketFragment fragment : this.pendingPacket.getFragments())
				        		ramFile.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				        	ramFile.close();
						} catch (Exception e) {
						}
					}
				}
			}
		
        	firstPacket = false;
    		// Cleared even when the frame was not written, so the current packet always starts a
    		// new frame.
    		this.pendingPacket = null;  
        }

        if (this.pendingPacket == null)
    		this.pendingPacket = getOrCreatePacket(timecode);
        
        try
        {
    		// Skips the 12-byte fixed RTP header and any header extension; the payload header
    		// starts at this index.
    		int index = skipRTPExtensions(buffer,offset,len,12);
    		int rtpPay = index;
			
			int b1 = buffer[offset+index + 0];
			
			int hlen = 0;
			
			// set when a header extension follows the fixed header
			int T = (b1 >> 2) & 1;
			
			hlen++;
			
			// skip the second byte of the fixed header
			hlen++;
			
			// Each header step checks that bytes remain; a packet too short to hold the header
			// adds no data to the frame.
			if (index + hlen < len)
			{
				b1 = buffer[offset+index + hlen];
				
				int AN = (b1 >> 7) & 1;
				int N = (b1 >> 6) & 1;
				int S = (b1 >> 5) & 1;
				int B = (b1 >> 4) & 1;
				int E = (b1 >> 3) & 1;
				// The low three bits of the third header byte select the frame type further below.
				int pictureCodingType=(b1 & 7);
				
				hlen++;
			
				if (index + hlen < len)
				{
					b1 = buffer[offset+index + hlen];
			
					int FBV = (b1 >> 7) & 1;
					int BFC = (b1 >> 4) & 7;
					int FFV = (b1 >> 3) & 1;
					int FFC = (b1 & 7);
					
					hlen++;
					
					if (index + hlen < len)
					{
						if (T == 1)
						{
							int extLenFlag = (buffer[offset+index + hlen + 0] >> 6) & 1;
							int extWordFlag = (buffer[offset+index + hlen + 3] >> 6) & 1;
							// Four bytes are added for the extension itself; the early returns
							// drop the data of a packet whose extension runs past its end.
							hlen += 4;
							if (index + hlen >= len)
								return;

							if (extWordFlag == 1)
							{
								hlen += 4;
								if (index + hlen >= len)
									return;
							}

							if (extLenFlag == 1)
							{
								// length: ((extByte[n] & 0xFF) << 2)
								hlen += ((buffer[offset+index + hlen] & 0xFF) << 2);
								if (index + hlen >= len)
									return;
							}
						}

						if (pendingPacket != null)
						{
							int frameType = 2;
							// Picture coding type 1 gives frame type 1, types 3 and 4 give 3, and
							// all other values keep 2; the last packet of a frame sets the final
							// value.
							if (pictureCodingType == 1)
								frameType = 1;
							else if (pictureCodingType == 3 || pictureCodingType == 4)
								frameType = 3;
							
							pendingPacket.setFrameType(frameType);
							
							boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, this.pendingPacket.getTimecode());
							// Before time sync, fragments are not collected, so the frame ends up
							// empty and formatPacket decides whether it is written.
							if (!isTimeSyncReady)
							{
								// check for missing control packets
								if (!isTimeSyncReady)
									checkRTCPMissingWarning();
							}
							else 
							{
								// Both rtpPay and hlen are measured from offset, so this is the
								// byte count after the payload header, ignoring padding.
								int dataLen = len-rtpPay-hlen;
								if (dataLen > 0)
									this.pendingPacket.addFragment(new PacketFragment(buffer,offset+rtpPay+hlen,dataLen));
							}
							
						}
					}
				}
			}
        }
        catch(Exception e)
        {
        	// A packet that fails is only logged; the pending frame and its state stay as they
        	// were.
        	WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",13*33), e);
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
		// Gives -1 until a timestamp exists and RTCP time sync covers it, so callers can tell that
		// no timecode is available yet.
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode,rtpTrack.getTimescale());
		}

		return -1;		// return -1 as a flag that we don't have a timecode
	}
}
