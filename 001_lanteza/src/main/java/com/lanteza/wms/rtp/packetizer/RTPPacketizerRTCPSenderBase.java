/*
 * Base for RTCP senders: init stores the application instance, RTP session and packetizer, which
 * subclasses may use when they implement sendRTCP. The H.264 packetizer calls sendRTCP before
 * packetizing each media packet and adds the returned byte count to its total.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public abstract class RTPPacketizerRTCPSenderBase implements IRTPPacketizerRTCPSender
{	
	protected IRTPPacketizer rtpPacketizer = null;
	protected IApplicationInstance appInstance = null;
	protected RTPSession rtpSession = null;
	
	@Override
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
		this.appInstance = appInstance;
		this.rtpSession = rtpSession;
	}

	/**
	 * Subclasses return the number of bytes written to outputStream, which callers add to their
	 * own totals.
	 */
	@Override
	public abstract int sendRTCP(OutputStream outputStream, IRTPPacketizer rtpPacketizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
}
