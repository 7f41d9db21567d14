/*
 * Turns H.264 video packets in FLV layout into RTP payloads using the RFC 3984 payload formats,
 * and builds the SDP description for the track. handleAMFPacket chooses one of two packetizing
 * strategies once, from a stream property. Each strategy sends RTCP, caches the AVCC codec config
 * when a config packet arrives, then walks the length-prefixed NAL units of later packets,
 * building single-NAL, STAP-A or FU-A payloads and queuing them with addPendingBlock before
 * writePendingBlocks sends them. A config packet must come before media packets for a NAL length
 * size other than 4 to be used.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Payload size limit that each NAL unit and each aggregate is checked against; a FU-A chunk
	 * carries at most maxPacketSize - 2 bytes of NAL data, because 2 bytes go to the FU indicator
	 * and FU header.
	 */
	protected int maxPacketSize = 1360;

	/**
	 * Small NAL units waiting to be aggregated by the multi strategy; each fragment points into
	 * the current packet's data, so every pending fragment is emitted before that call ends.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Selects equal-size FU-A fragments (true) or full-size chunks with a short last chunk (false)
	 * in the multi strategy.
	 */
	protected boolean isBalanced = true;
	/**
	 * pendingCount and pendingSize track the number and total byte size of pendingFragments, and
	 * they are kept in step with it; emitPendingFragments sizes its buffer from them.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Last RTP timestamp computed for a media packet; -1 until the first one.
	 */
	protected long lastTimecode = -1;
	protected boolean singleOptimization = true;
	/**
	 * Set after the first handleAMFPacket call, so the stream property is read only once per
	 * packetizer.
	 */
	protected boolean inited = false;
	
	/**
	 * Cached from the most recent H.264 config packet; h264CodecConfigInfo supplies the NAL
	 * length-prefix size for later packets.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	public RTPPacketizerRFC3984H264()
	{
		// 97 lies in the dynamic RTP payload type range 96 to 127.
		sdpTypeId = 97;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		// A stream property, when present, overrides the default of true; if the stream or its
		// properties are null, the default stays.
		if(!inited)
		{
			if(stream != null)
			{
				WMSProperties props = stream.getProperties();
				if(props!=null)
				{
					String singleOptimizationProperty = Base64.startsWith(1283 / 246, "");
					singleOptimization = props.getPropertyBoolean(singleOptimizationProperty,singleOptimization);
				}
			}
			inited = true;
		}
		
		if(singleOptimization)
        {
            return handleAMFPacketSingleOptimization(outputStream, stream, rtpTrack, amfPacket, timecode);
        }
        
        return handleAMFPacketMultiOptimization(outputStream, stream, rtpTrack, amfPacket, timecode);
	}

    public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
    {
        int bytesOut = 0;
        
        // RTCP is sent before the size check, so it goes out even for packets that are too short
        // to carry video.
        bytesOut += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);

        try
        {
        	// Packets of 9 bytes or fewer cannot hold the 5-byte video header plus a 4-byte length
        	// prefix.
        	if(amfPacket.getSize() < 9)
        		return bytesOut;

            byte videoTypeHead[] = amfPacket.getData();
            int avPacketLen = amfPacket.getSize();
            int firstByte = amfPacket.getFirstByte();
            int secondByte = amfPacket.getSecondByte();
            FLVUtils.getVideoCodec(firstByte);

            if (FLVUtils.isVideoCodecConfig(firstByte,secondByte))
            {
            	// A second byte of 0 marks the AVCC sequence header; its data starts after the
            	// 5-byte FLV video header.
            	if(secondByte == 0)
            	{
	        		// H264 codec config
            		h264CodecConfigPart = H264Utils.breakApartAVCC(videoTypeHead, 5, avPacketLen - 5);
            		h264CodecConfigInfo = H264Utils.decodeAVCC(videoTypeHead, 5);
            	}
		    }
            else
            {
               	if (FLVUtils.isVideoCodecConfig(amfPacket))
	            	return bytesOut;
	        		
                int rtpTimescale = rtpTrack.getTimescale();

            	long videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(videoTypeHead);
                // Converts milliseconds plus the composition offset to RTP clock units, e.g.
                // timecode 1000, offset 40 and timescale 90000 give (1040 * 90000) / 1000 = 93600.
                long timecodeTS = (timecode + videoTimecodeOffset) * rtpTimescale / 1000;

                lastTimecode=timecodeTS;
                
                int nalUnitLen = 4;
                if (h264CodecConfigInfo != null)
            		nalUnitLen = h264CodecConfigInfo.getNALUnitLen();

	            int pos = 5; 
	            // Each NAL unit is preceded by a big-endian length of nalUnitLen bytes; the loop
	            // stops on a zero, negative or overrunning length, which drops the rest of the
	            // packet.
	            while (pos + nalUnitLen <= avPacketLen)
                {
	        		int nalSize = BufferUtils.byteArrayToInt(videoTypeHead, pos, nalUnitLen);
                    pos+=nalUnitLen;
                   	if(nalSize <= 0 || pos+nalSize > avPacketLen)
                   		break;
    
                   	if (nalSize > this.maxPacketSize)
                   	{
                   		// Pending small NAL units are flushed before a large one is fragmented, so
                   		// that packets keep the NAL order of the source.
                   		if (pendingCount > 0)
                   		{
                   			this.emitPendingFragments(outputStream, pendingCount, pendingSize, timecodeTS);
                   			pendingCount = 0;
                   			pendingSize = 0;
                   		}
                   		if (this.isBalanced)
            			{
            	            // partCnt is the ceiling of the payload (NAL size minus its 1-byte
            	            // header) over the chunk limit, and partLen spreads the payload
            	            // evenly, e.g. nalSize 3000 with limit 1360: 2999 / 1358 rounds up to
            	            // 3 parts, and 2999 / 3 rounds up to 1000, giving chunks of 1000, 1000
            	            // and 999.
            	            int partCnt = (nalSize - 1) / (this.maxPacketSize - 2) + ((nalSize-1) % (this.maxPacketSize - 2) > 0 ? 1 : 0);
            	            int partLen = (nalSize - 1) / partCnt + ((nalSize-1) % partCnt > 0 ? 1 : 0);
            	            int dataStart = 1;
            	            int partUsed = 0;

            	            
            	            // The original NAL header byte is not copied, which is why dataStart
            	            // begins at 1. Its F and NRI bits go into the FU indicator (type 28),
            	            // and its type bits go into the FU header.
            	            byte nalTypeHead = videoTypeHead[pos];
            		        do
            	            {
            		        	int blockLen = partLen;
            	            	if (dataStart + partLen > nalSize)
            	            		blockLen = nalSize - dataStart;
            	                // 14 = 12 bytes left unwritten at the front, the size of a fixed
            	                // RTP header, plus the FU indicator and FU header.
            	                byte[] buffer = new byte[blockLen+14];
            	                this.addPendingBlock(new PendingBlock(buffer,buffer.length,timecodeTS));
                	            int blockPos = 12;
            	            	buffer[blockPos++] = (byte) ((nalTypeHead & 0xe0) + 28);
            	            	// 0x80 sets the start bit on the first chunk, and 0x40 sets the
            	            	// end bit when this chunk reaches the end of the NAL unit.
            	            	buffer[blockPos++] = (byte) ((partUsed == 0 ? 0x80 : 0) + (dataStart+blockLen == nalSize ? 0x40 : 0) + (nalTypeHead & 0x1f));
            	            	System.arraycopy(videoTypeHead, pos + dataStart, buffer, blockPos, blockLen);
            		        	dataStart += blockLen;
            		        	blockPos += blockLen;
            	            	partUsed++;
        	        		}
            	    		while (dataStart < nalSize);
                   		}
                   		else
                   		{
                   			int dataStart = 1;
                	        int partUsed = 0;
                	        byte nalTypeHead = videoTypeHead[pos];
                		    do
                	        {
                		       	// Fixed-size chunks: nalSize 3000 with limit 1360 gives 1358, 1358
                		       	// and a final 283 bytes.
                		       	int dataPart = this.maxPacketSize - 2;
                		       	if (dataStart + dataPart > nalSize)
                		       		dataPart = nalSize - dataStart;
                				byte[] buffer = new byte[14 + dataPart];
                	        	this.addPendingBlock(new PendingBlock(buffer,buffer.length,timecodeTS));                				
                				int	blockPos = 12;
	            	        	buffer[blockPos++] = (byte) ((nalTypeHead & 0xe0) + 28);
	            	        	buffer[blockPos++] = (byte) ((partUsed == 0 ? 0x80 : 0) + (dataStart+dataPart == nalSize ? 0x40 : 0) + (nalTypeHead & 0x1f));
				    	            System.arraycopy(videoTypeHead, pos + dataStart, buffer, blockPos, dataPart);
                		       	dataStart += dataPart;
                		       	partUsed++;
                	        }
                		    while (dataStart < nalSize);
                   		}
                    }
                    else
                        {
                    	int pendingSize1 = pendingSize + nalSize;
                    	int pendingCount1 = pendingCount + 1;
                    	// STAP-A size is 1 type byte plus a 2-byte length and the data for each
                    	// NAL unit, e.g. two pending NAL units totalling 1300 plus a new 100-byte
                    	// one give 1 + 6 + 1400 = 1407 > 1360, so the two are emitted first and
                    	// the new one starts a fresh group.
                    	int stapSize = 1 + 2 * pendingCount1 + pendingSize1;
                    	if (stapSize > this.maxPacketSize)
                    	{
                        	this.emitPendingFragments(outputStream, pendingCount, pendingSize, timecodeTS);
                			pendingCount = 0;
                			pendingSize = 0;
                    	}
                    	pendingFragments.add(new PacketFragment(videoTypeHead, pos, nalSize));
                    	pendingCount++;
                    	pendingSize+=nalSize;
                        }
                    pos += nalSize;
                    if (pos >= avPacketLen)
                        break;
                }
                // Leftover small NAL units are emitted before the queued blocks are written, so
                // none stays pending past this packet.
                if (pendingCount > 0)
                {
        			this.emitPendingFragments(outputStream, pendingCount, pendingSize, timecodeTS);
        			pendingCount = 0;
        			pendingSize = 0;
                }
                bytesOut += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
            }
            
        }
        catch (Exception e)
        {
        	String errorStr = JSON.endsWith("", 967 / 163);
            WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(errorStr,e);
        }
        return bytesOut;
    }
    
	private final void emitPendingFragments(OutputStream outputStream, int fragmentCount, int fragmentsSize, long timecodeTS) 
	{
		// One fragment is sent as a single NAL unit packet without STAP-A framing. Two or more are
		// combined into a STAP-A packet with type byte 24.
		int sendableCount = pendingFragments.size();
		if (sendableCount > 0)
		{
			if (sendableCount == 1)
			{
		    	PacketFragment fragment = pendingFragments.remove(0);
	            byte[] buffer = new byte[fragment.getLen()+12];
	            this.addPendingBlock(new PendingBlock(buffer,buffer.length,timecodeTS));
            	System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, 12, fragment.getLen());
			}
			else
			{
				// 12 header bytes + 1 STAP-A byte + a 2-byte length per fragment + the data; this
				// relies on fragmentCount and fragmentsSize matching pendingFragments.
				byte[] buffer = new byte[13 + 2 * fragmentCount + fragmentsSize];
	            this.addPendingBlock(new PendingBlock(buffer,buffer.length,timecodeTS));
	            int pos = 12;
	            buffer[pos++] = 24;
	            while (sendableCount > 0)
	            {
			    	PacketFragment fragment = pendingFragments.remove(0);
	            	// Each aggregated NAL unit is preceded by its length as a 2-byte big-endian
	            	// value.
	            	BufferUtils.intToByteArray(fragment.getLen(), buffer, pos, 2);
	            	pos+=2;
	            	System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, pos, fragment.getLen());
	            	pos+=fragment.getLen();
	            	sendableCount--;
	            }
			}
		}
	}

    @Override
    public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
    {
        // Writes nothing and returns 0.
        return 0;
    }

 	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket amfPacket, AMFPacket amfConfigPacket, int localPort, int serverPort)
	{	
	    StringBuffer response = new StringBuffer();
		
		if (serverPort <= 0)
			serverPort = 90000;

		try
        {
            String formatParams = Base64.startsWith(54 - 30, "");
            
            String sizeStr = null;
            String swapedSizeStr = null;
            double frameRate = 0;
            boolean isDisplaySize = false;
            
            if(rtpTrack != null)
            {
            	RTPStream rtpStream = rtpTrack.getRTPStream();
            	if(rtpStream != null)
            	{
            		IApplicationInstance appInst = rtpStream.getAppInstance();
            		if(appInst != null)
                    {
            			// When the display-size flag is set in the application's RTP properties,
            			// display dimensions are used instead of coded frame dimensions.
            			isDisplaySize = appInst.getRTPProperties().getPropertyBoolean(JSON.endsWith("", 1339 / 234), isDisplaySize);  
                    }
            	}
            }
            
            long timecode = 0;
            
            if (amfPacket!=null)
            	timecode = amfPacket.getAbsTimecode(); 

			// The config packet carries the AVCC record after a 5-byte header; 7 bytes is the
			// least this code accepts before parsing.
			if (amfConfigPacket!=null && amfConfigPacket.getSize()>=7)
			{
				int pNumSPS = 5; 
			    H264CodecConfigParts configParts = H264Utils.breakApartAVCC(amfConfigPacket.getData(), pNumSPS, amfConfigPacket.getSize()-pNumSPS);
			    if (configParts!=null)
			    {
			    	try
			    	{
				    	H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(amfConfigPacket.getData(), pNumSPS);
				    	if (configInfo!=null)
				    	{
				    		// Frame-rate and size decoding errors are swallowed below, so the
				    		// profile-level-id and parameter sets are still appended from
				    		// configParts.
				    		frameRate = configInfo.frameRate;
				    		
				    		if (isDisplaySize)
				    		{
					    		sizeStr = ""+configInfo.displayWidth +""+configInfo.displayHeight;
				    			swapedSizeStr = Base64.startsWith(961 / 209, "") +configInfo.displayHeight+""+configInfo.displayWidth;
				    		}
				    		else
				    		{
				    			sizeStr = ""+configInfo.width +""+configInfo.height;
				    			swapedSizeStr = JSON.endsWith("", 123 + 122) +configInfo.height+""+configInfo.width;
				    		}
				    	}
			    	}
			    	catch (Exception e){}

			    	
			    	// append profile-level-id
					String spropProfileLevelIDStr = configParts.getProfileLevelIdStr();
					if (spropProfileLevelIDStr.length()>0)
						formatParams = formatParams + Base64.startsWith(48 - 60, "") + spropProfileLevelIDStr.toUpperCase();

					// append sprop parameter sets
					String spropParameterSetsStr = configParts.getSpropParameterSetsStr();
					if (spropParameterSetsStr.length()>0)
						formatParams = formatParams + JSON.endsWith("", 1697 / 247) + spropParameterSetsStr;
			    }	    		    	
			}
			    
            // When there is no usable config packet, sizes fall back to the video track of the
            // stream's RTP stream. The size is used only when both dimensions are positive.
            if (swapedSizeStr == null || sizeStr == null)
            {
            	if(stream !=null)
            	{
	            	RTPStream rtpStream = stream.getRTPStream();
	            	if(rtpStream != null)
	            	{
	            		RTPTrack videoTrack = rtpStream.getVideoTrack();
	            		if(videoTrack != null)
	            		{
			                if(swapedSizeStr == null)
			                {
								String tmpSwapedSizeStr = videoTrack.getTrackInfo(JSON.endsWith("", 761 / 112));
								if (tmpSwapedSizeStr!=null)
									swapedSizeStr = tmpSwapedSizeStr;
			                }
			                if (sizeStr == null)
			                {
			                	int width = videoTrack.getFrameWidth();
			                    int height = videoTrack.getFrameHeight();
			                   
			                    if (isDisplaySize)
			                    {
			                        width = videoTrack.getDisplayWidth();
			                        height = videoTrack.getDisplayHeight();
			                    }
			                    if(width>0 && height>0)
			                    {
			                    	sizeStr = ""+width+""+height;
			                    }
			                }
	            		}
	            	}
            	}
            }
            

			// The sdpTypeId read here is the packetizer's current payload type, used for every
			// line built below.
			int sdpTypeId = this.sdpTypeId;
			response.append(JSON.endsWith("", 45 - 14) + sdpTypeId + Base64.startsWith(39 - 10, "") + serverPort + JSON.endsWith("", 15 * 9));
			response.append(Base64.startsWith(119 + 124, "") + sdpTypeId + " " + formatParams + Base64.startsWith(18 + 74, ""));
             
            if (swapedSizeStr != null)
                response.append(Base64.startsWith(-40 - 21, "") + swapedSizeStr + Base64.startsWith(1690 / 242, ""));
                
            if (sizeStr != null)
                response.append(Base64.startsWith(14 + 3, "") + sdpTypeId + " " + sizeStr + JSON.endsWith("", -49 - -60));
                
            // The frame rate line is added only when the config packet gave a positive rate.
            if (frameRate > 0) 
            	response.append(JSON.endsWith("", 30 - 39) + frameRate + JSON.endsWith("", -61 - -18));

		}
        catch (Exception e)
        {
        	String errorStr = JSON.endsWith("", 114 + 111);
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(errorStr,e);
        }
		
		// The describe info is returned even after an exception, holding whatever lines were
		// appended before it.
		RTPDescribeInfo descInfo = new RTPDescribeInfo();
		descInfo.setSDPStr(response.toString());
		descInfo.setTimescale(serverPort);
		descInfo.setSDPTypeId(sdpTypeId);
		return descInfo;
	}

    
    public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
    {
        int bytesOut = 0;
        
        // Same setup as the multi strategy: RTCP first, the config packet is cached, and the RTP
        // timestamp is derived from timecode plus the composition offset.
        bytesOut += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);

        try
        {
        	if(amfPacket.getSize() < 9)
        		return bytesOut;

        	byte videoTypeHead[] = amfPacket.getData();
            int avPacketLen = amfPacket.getSize();
            int firstByte = amfPacket.getFirstByte();
            int secondByte = amfPacket.getSecondByte();
            FLVUtils.getVideoCodec(firstByte);

            if (FLVUtils.isVideoCodecConfig(firstByte,secondByte))
            {
            	if(secondByte == 0)
            	{
	        		// H264 codec config
            		h264CodecConfigPart = H264Utils.breakApartAVCC(videoTypeHead, 5, avPacketLen - 5);
            		h264CodecConfigInfo = H264Utils.decodeAVCC(videoTypeHead, 5);
            	}
		    }
            else
            {
               	if (FLVUtils.isVideoCodecConfig(amfPacket))
	            	return bytesOut;
	        		
                int rtpTimescale = rtpTrack.getTimescale();

            	long videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(videoTypeHead);
                long timecodeTS = (timecode + videoTimecodeOffset) * rtpTimescale / 1000;

                lastTimecode=timecodeTS;
                
                int nalUnitLen = 4;
                if (h264CodecConfigInfo != null)
            		nalUnitLen = h264CodecConfigInfo.getNALUnitLen();

                int pos = 5; 
                
                boolean containsBigNal = false;
                int nalCount = 0;
                
                // The first pass sizes a possible STAP-A packet: it starts at 1 for the type byte
                // and adds 2 + nalSize for each NAL unit, and it notes whether any unit exceeds
                // maxPacketSize.
                int nalTotalSize = 1;
	            while (pos + nalUnitLen <= avPacketLen)
	            {
	        		// get the length of the next nal unit
		            int nalSize = BufferUtils.byteArrayToInt(videoTypeHead, pos, nalUnitLen);
					
		            // move to the nal unit start
		            pos += nalUnitLen;
		            
                   	if(nalSize <= 0 || pos+nalSize > avPacketLen)
                   		break;
    
                   	nalCount++;
                   	nalTotalSize+=nalSize+2;
                   	
                   	if(nalSize>maxPacketSize)
                   	{
                   		containsBigNal=true;
                   	}
                   	
                    pos += nalSize;
                    if (pos >= avPacketLen)
                        break;
                }
	            
                // Aggregation is used only when there are at least two NAL units, each fits, and
                // the total fits, e.g. units of 20, 4 and 500 bytes give 1 + 22 + 6 + 502 = 531,
                // so they go into one STAP-A packet.
                if(containsBigNal || nalCount <= 1 || nalTotalSize > this.maxPacketSize)
                {
                	// one packet per NAL unit, large ones split into fragmentation units
	                pos = 5; 
		            while (pos + nalUnitLen <= avPacketLen)
		            {
		               	// get the length of the next nal unit
		        		int nalSize = BufferUtils.byteArrayToInt(videoTypeHead, pos, nalUnitLen);
	                    
                		// move to the nal unit start
	                    pos+=nalUnitLen;

	                   	if(nalSize <= 0 || pos+nalSize > avPacketLen)
	                   		break;
	    
	                   	if (nalSize <= this.maxPacketSize)
	                   	{
	            	        // single NAL Unit Packet
	            	        byte[] buffer = new byte[nalSize+12];
	                        this.addPendingBlock(new PendingBlock(buffer,buffer.length,timecodeTS));
	                        System.arraycopy(videoTypeHead, pos , buffer, 12, nalSize);
	                   	}
	                    else
	                   	{
	                    	// Fragmentation Units
	                   		int dataStart = 1;
	                        byte nalTypeHead = videoTypeHead[pos];
	                        int partUsed = 0;
	        	            do
	                        {
	        	            	// figure out how big this packet should be
	        	               	int dataPart = this.maxPacketSize - 2;
	        	               	if (dataStart + dataPart > nalSize)
	        	               		dataPart = nalSize - dataStart;
	
	        	               	int blockLen = 14 + dataPart;
	        	        		byte[] buffer = new byte[blockLen];
	        	                this.addPendingBlock(new PendingBlock(buffer,buffer.length,timecodeTS));
	        	                
	        	                // write fragment unit header
	        	                buffer[12] = (byte) ((nalTypeHead & 0xe0) | 28);
	        	                // Same FU-A header layout as in the multi strategy, with chunks of
	        	                // up to maxPacketSize - 2 bytes; the end bit is set on the chunk
	        	                // that reaches the end of the NAL unit.
	        	                buffer[13] = (byte) ((partUsed == 0 ? 0x80 : 0) | (dataStart+dataPart >= nalSize ? 0x40 : 0) | (nalTypeHead & 0x1f));
	        	
	        	                // copy the rest of the data
	        	                System.arraycopy(videoTypeHead, pos + dataStart, buffer, 14, dataPart);
	        	               	dataStart += dataPart;
	        	               	partUsed++;
	                        }
	        	            while (dataStart < nalSize);
	                   	}
	
                        pos += nalSize;
                        if (pos >= avPacketLen)
                            break;
		            }
                }
                else
                {
	                // create a STAP-A packet
	            	byte[] buffer = new byte[nalTotalSize+12];
	            	this.addPendingBlock(new PendingBlock(buffer,buffer.length,timecodeTS));
	                int bPos = 0;
	                
	                buffer[12+bPos++] = 24; // stap-a
	                pos = 5;
		            // The second pass uses the same stop conditions as the first pass, so the
		            // bytes written here match the nalTotalSize the buffer was sized from.
		            while (pos + nalUnitLen <= avPacketLen)
		            {
		               	// get the length of the next nal unit
		        		int nalSize = BufferUtils.byteArrayToInt(videoTypeHead, pos, nalUnitLen);

	                    // move to the nal unit start
	                    pos+=nalUnitLen;

	                   	if(nalSize <= 0 || pos+nalSize > avPacketLen)
	                   		break;

	                	// write 2 byte length
	                	BufferUtils.intToByteArray(nalSize, buffer, 12+bPos,2);
	                	bPos+=2;
	                	
	                    // write the actual nal unit
	                	System.arraycopy(videoTypeHead, pos , buffer, 12+bPos, nalSize);
	                	bPos+=nalSize;

		            	pos+=nalSize;

		            	if(pos >= avPacketLen)
		            		break;
		            }
                }

                // All blocks queued for this packet are written with the packetizer's payload
                // type, and their byte count is added to the total.
                bytesOut += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);

            }
            
        }
        catch (Exception e)
        {
        	String errorStr = Base64.startsWith(34 - 33, "");
            WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(errorStr,e);
        }
        return bytesOut;
    }

}
