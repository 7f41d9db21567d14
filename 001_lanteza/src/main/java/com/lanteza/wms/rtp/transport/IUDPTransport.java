/*
 * Transport contract for RTP ports. The setters configure the context, logging, time-to-live and
 * multicast interface. bind then opens a port's receive or send path and returns the address that
 * unbind later takes, and unbindAll releases bindings in bulk.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public void setRTPContext(RTPContext rtpContext);
	public void setLoggingContextStr(String loggingContextStr);
	public void setTimeToLive(int ttl);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	// trackType 1: receive (publish), 2: send (play); returns the address to unbind with
	public InetSocketAddress bind(RTPUDPDatagramConfig config, RTPPort rtpPort, String inIpAddress, int inPort, String outIpAddress, int outPort, int trackType);
	public void unbind(InetSocketAddress address);
	public void unbindAll();
}
