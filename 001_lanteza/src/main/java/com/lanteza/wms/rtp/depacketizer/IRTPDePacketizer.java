/*
 * Contract for a handler of a track's incoming RTP and RTCP packets. It is configured with
 * properties and its list item, is asked whether it can handle a track, and is started and shut
 * down per track. It is handed each packet as a buffer slice with the sender's address and exposes
 * its receiver report handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public boolean canHandle(RTPTrack rtpTrack);
	public void startup(RTPTrack rtpTrack);
	public void shutdown(RTPTrack rtpTrack);
	public RTPReceiverReportHandler getReceiverReportHandler();
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length);
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length);
}
