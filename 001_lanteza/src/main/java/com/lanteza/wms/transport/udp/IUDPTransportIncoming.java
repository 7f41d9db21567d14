/*
 * Declares a pool of incoming UDP listeners for a virtual host: init sets it up, bind ties a
 * message handler to a host and port and returns the connection that unbind later takes back.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int size, IVHost vhost);
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String host, int port);
	public void unbind(IUDPTransportIncomingConnection connection);
	public long getConnectionCount();
}
