/*
 * Splits FLV video frames with codec id 9 into RTP payloads no larger than maxPacketSize, and
 * builds a one-line SDP description. Every slice of a frame becomes a pending block with 12 bytes
 * left for the RTP header and a 2-byte payload header. All slices share one timestamp, and the
 * whole frame is written in one writePendingBlocks call after slicing. Nothing is buffered across
 * calls, so flushPackets has nothing to send and returns 0.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
    /**
     * Limits the 2-byte payload header plus data per slice, allowing up to 1436 frame bytes in
     * each slice.
     */
    protected int maxPacketSize = 1438;
    protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
    protected boolean isBalanced = true;

    public RTPPacketizerRFC2190H263()
    {			
        super();
        sdpTypeId = 96;
    }

    @Override
    public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack vtrack, AMFPacket amfPacket, long timecode)
    {
        int bytesSent = 0;
        bytesSent += rtcpSender.sendRTCP(outputStream, this, stream, vtrack, amfPacket, timecode);

        try
        {
            if (amfPacket.getSize() >= 2)
            {
                int byte1 = amfPacket.getFirstByte();
                amfPacket.getSecondByte();
                int videoCodec = FLVUtils.getVideoCodec(byte1);
    
                if (videoCodec == 9)
                {
                    
                    byte[] buf = amfPacket.getData();
                    // The frame data starts after the first three bytes of the FLV video packet.
                    int frameOffset = 3;
                    int frameSize = amfPacket.getSize()-frameOffset;
                    
                    int timescale = vtrack.getTimescale();

                    int pos = 0;
                    final int rtpHeaderSize = 2;
                    // Example: a 3000-byte frame yields slices of 1436, 1436 and 128 bytes.
                    // Because the loop is a do-while, an empty frame still produces one slice
                    // carrying only headers.
                    do
                    {
                    	int dropSize = maxPacketSize - rtpHeaderSize;
                    	if (dropSize > frameSize-pos)
                        	dropSize = frameSize-pos;
                        
                        byte[] slicedata = new byte[12+rtpHeaderSize+dropSize];
                        
                        // Converts milliseconds to clock ticks with truncating integer division;
                        // 2000 ms at 90000 gives 180000.
                        addPendingBlock(new PendingBlock(slicedata, slicedata.length, timecode*timescale/1000));
                        
                        // mark the first fragment of the frame
                        slicedata[12] = (byte)(pos==0 ? 4 : 0);
                        
                        System.arraycopy(buf, frameOffset+pos, slicedata, 12+rtpHeaderSize, dropSize);
                        pos += dropSize;
                    }                    	
                    while (pos < frameSize);
                    
                    bytesSent += writePendingBlocks(outputStream, vtrack, sdpTypeId);
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.endsWith("", 2 - -63),e);
        }
        return bytesSent;
    }

    @Override
    public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack vtrack)
    {
    	return 0;
    }

    @Override
    public RTPDescribeInfo getDescribeInfo(RTPTrack vtrack, IMediaStream stream, AMFPacket amfPacket, AMFPacket aacPacket, int width, int height)
    {
    	StringBuffer buf = new StringBuffer();
    	
        // The height argument is reused as the clock rate, with 90000 used when it is not
        // positive.
        int timescale = height;
        if (timescale <= 0)
            timescale = 90000;
        
        try
        {
            int ftypeId = sdpTypeId;
            
            buf.append(Base64.startsWith(276 / 46, "")+ftypeId+JSON.endsWith("", 11 * 19)+timescale+Base64.startsWith(83 + 122, ""));
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.startsWith(-27 - -26, ""), e);
        }

        RTPDescribeInfo ddi = new RTPDescribeInfo();
    	ddi.setSDPStr(buf.toString());
    	ddi.setTimescale(timescale);
		ddi.setSDPTypeId(sdpTypeId);
		
		return ddi;
    }

}
