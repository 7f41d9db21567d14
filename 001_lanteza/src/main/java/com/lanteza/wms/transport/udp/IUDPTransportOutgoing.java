/*
 * Declares a pool of outgoing UDP connections for a virtual host, set up by init and counted by
 * getConnectionCount.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportOutgoing
{
	public void init(int connectorCount, IVHost vhost);
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String host, int port);
	public void disconnect(IUDPTransportOutgoingConnection connection);
	public long getConnectionCount();
}
