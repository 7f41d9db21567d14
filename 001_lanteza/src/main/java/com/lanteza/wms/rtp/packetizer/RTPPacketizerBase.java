/*
 * Shared base for RTP packetizers. Subclasses build PendingBlock arrays that reserve RTPHEADERSIZE
 * leading bytes and queue them with addPendingBlock. writePendingBlocks then stamps each header,
 * sends the block through the track, and counts packets and bytes. init must run before packets
 * are handled, because it supplies the rtcpSender that subclasses call. sequence carries across
 * every write until resetSequence.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	protected class PendingBlock
	{
		byte[] 	data = null;
		int 	length = 0;
		long	timecode = 0;

		public PendingBlock(byte[] data, int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}

	public static final int 		RTPHEADERSIZE = 12;

	public static final int 		UDPOVERHEAD = 28;

	protected List<PendingBlock>	pendingBlocks = new ArrayList<PendingBlock>();

	protected long					sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;

	protected AtomicLong			packetCount = new AtomicLong();
	protected AtomicLong			byteCount = new AtomicLong();
	protected boolean				isRTPWrapped = false;

	protected String				baseType = Base64.startsWith(53 - -58, ":;?");
	protected int					sdpTypeId = 0;


	public RTPPacketizerBase()
	{
	}

	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}

	protected void addPendingBlock(PendingBlock block)
	{
		pendingBlocks.add(block);
	}

    /// RTP version field (V).  This shall be set to 2.
    /// marker - marker bit (M)
    /// PT - payload type field
    /// sequence - sequence number
    /// timecode - RTP timestamp
    /// ssrc - synchronization source identifier
    protected void fillHeader(byte[] packet, boolean marker, long sequence, long timecode, long ssrc, int PT)
	{
    	// 0x80 is version 2 with no padding, no extension and no contributing sources. PT is added
    	// under the marker bit, so it must stay below 128 to leave that bit untouched.
    	packet[0] = (byte) 0x80;
    	packet[1] = (byte) ((marker ? 0x80 : 0) + PT);

    	BufferUtils.longToByteArray(sequence, packet, 2, 2);
    	BufferUtils.longToByteArray(timecode, packet, 4, 4);
    	BufferUtils.longToByteArray(ssrc, packet, 8, 4);
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}

	public long getByteCount()
	{
		return byteCount.get();
	}

	/**
	 * Bytes sent minus 12 header bytes per packet. For example, 10 packets totalling 2000 bytes
	 * give 2000 - 120 = 1880.
	 */
	public long getRTCPOctetCount()
	{
		return byteCount.get()-(packetCount.get()*RTPPacketizerBase.RTPHEADERSIZE);
	}


	protected int writePendingBlocks(OutputStream outputStream, RTPTrack track, int PT)
	{
		int bytes = 0;
		int len = pendingBlocks.size();
		long ssrc = track.getSSRC();
		if (len > 0)
		{
			for (int i = 0; i < len; i++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(i);
				// sequence is bumped before use, so the first packet after resetSequence carries
				// 1, which matches getNextSequence.
				sequence++;
				// Only the last block of a batch gets the marker bit, so a frame split across
				// several blocks is marked on its final piece.
				fillHeader(pendingBlock.data, i == len-1, sequence, pendingBlock.timecode, ssrc, PT);
				track.sendRTPMessage(outputStream, pendingBlock.data, 0, pendingBlock.length);
				bytes += pendingBlock.length;

				packetCount.incrementAndGet();
				byteCount.addAndGet(pendingBlock.length);
			}
			// Clearing after the batch keeps the same blocks from being sent again on the next
			// call.
			pendingBlocks.clear();
		}
		return bytes;
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		isRTPWrapped = rtpWrapped;
	}

	public void resetSequence()
	{
		sequence = 0;
	}

	public int getNextSequence()
	{
		// Masked to 16 bits to fit the two-byte header field. A sequence of 65535 gives a next
		// value of 0.
		return (int)((sequence + 1) & 0x0000FFFF);
	}

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket mediaPacket, AMFPacket leader)
	{

	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
