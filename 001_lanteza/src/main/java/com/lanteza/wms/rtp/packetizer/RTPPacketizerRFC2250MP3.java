/*
 * Sends FLV MP3 audio (codec id 2) as RTP payloads, each with a 4-byte header whose last two bytes
 * give the slice's offset within the frame. Frames larger than maxPacketSize are split, and all
 * slices of a frame share one timestamp and are written together. getDescribeInfo decodes the
 * first MP3 frame header of the sample packet to fill the clock rate and channel count in the SDP
 * description and in the shared fields. handleAMFPacket takes its clock rate from the track
 * through a local variable, so those fields do not affect packetizing.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limits the 4-byte payload header plus data per slice, allowing up to 1356 frame bytes in
	 * each slice.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerRFC2250MP3()
	{
		super();
		sdpTypeId = 14;
	}
	
	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
    {
		int bytesSent = 0;
		bytesSent += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, timecode);

		try
        {
	    	if (amfPacket.getSize() >= 2)
	    	{
		    	int byte1 = amfPacket.getFirstByte();
		    	int audioCodec = FLVUtils.getAudioCodec(byte1);
		    				    	
		    	if (audioCodec == 2)
		    	{
		    		byte[] buf = amfPacket.getData();
		    		
		            // Skips the single FLV audio tag byte before the MP3 data.
		            int frameOffset = 1;
		    		int frameSize = amfPacket.getSize()-frameOffset;
		    		
		    		int timescale = track.getTimescale();

		    		int pos = 0;
		    		final int rtpHeaderSize = 4;
		    		do
		    		{
		    			int dropSize = maxPacketSize - rtpHeaderSize;
		    			if (dropSize > frameSize-pos)
		    	        	dropSize = frameSize-pos;
		    			// Example: a 3000-byte frame yields slices at offsets 0, 1356 and 2712
		    			// holding 1356, 1356 and 288 bytes. Payload header bytes 12 and 13 are
		    			// left zero.
		    			byte[] slicedata = new byte[12+4+dropSize];
		    			// Converts milliseconds to track clock ticks with truncating division;
		    			// 1000 ms at 44100 gives 44100.
		    			addPendingBlock(new PendingBlock(slicedata, slicedata.length, timecode*timescale/1000));
		    			// RFC2250 header
		    			BufferUtils.intToByteArray(pos, slicedata, 12+2, 2);
		    			System.arraycopy(buf, frameOffset+pos, slicedata, 12+4, dropSize);
		    			pos += dropSize;
		    		}
		    		while (pos < frameSize);
		    
		    		bytesSent += writePendingBlocks(outputStream, track, sdpTypeId);
		    	}
	    	}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.startsWith(14 - -17, ""),e);
        }
		return bytesSent;
    }
	
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket amfPacket, AMFPacket packet, int width, int height)
    {
		StringBuffer buf = new StringBuffer();
		
		channels = 0;
		// The height argument is the clock rate; when it is not positive, the MP3 header frequency
		// is used if a header is found.
		timescale = height;
		
		try
        {
			if (amfPacket!=null)
			{
		    	byte buf1[] = amfPacket.getData();
	            int wp1 = 1;
	            int len1 = amfPacket.getSize()-wp1;
	            
	            // Takes the four bytes after the tag byte as the MP3 header, so the packet needs
	            // at least five bytes or the copy throws.
	            byte[] hbuf1 = new byte[4];
            	System.arraycopy(buf1, wp1, hbuf1, 0, hbuf1.length);
            	MP3HeaderData mp3hd = new MP3HeaderData();
		    	
            	// A zero result means no frame sync was found, which leaves channels at 0 and
            	// timescale at height.
            	int mp3head = MP3BufferedDecoder.syncHeader((byte)0, hbuf1, mp3hd);
		        if (mp3head != 0)
		        {
		        	MP3BufferedDecoder.decodeHeader(mp3head, 0, mp3hd);

		        	if (timescale <= 0)
		    			timescale = MP3BufferedDecoder.frequency(mp3hd); // samplerate
		    		
		        	channels = 0;
		        	int hmode = mp3hd.h_mode;
		        	
		        	// Header modes 0 to 2 map to two channels and mode 3 to one; any other value
		        	// leaves channels at 0.
		        	switch (hmode)
		        	{
		    			case 0: channels = 2; break; // stereo
		    			case 1: channels = 2; break; // joint stereo
		    			case 2: channels = 2; break; // dual channel (stereo)
		    			case 3: channels = 1; break; // single channel (mono)
		    			
		    			default:
		    				break;
		        	}
		        }
			}
			
        	// The SDP line is built whether or not a header was decoded, using the current
        	// timescale and channels.
        	buf.append(Base64.startsWith(122 - 21, "")+sdpTypeId+JSON.endsWith("", 624 / 131)+timescale+""+channels+JSON.endsWith("", 21 * 27));
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(JSON.endsWith("", 33 + 5), e);
        }

        RTPDescribeInfo ddi = new RTPDescribeInfo();
        ddi.setSDPStr(buf.toString());
        ddi.setTimescale(timescale);
		ddi.setChannels(channels);
		ddi.setSDPTypeId(sdpTypeId);
		
		return ddi;
    }

}
