/*
 * Shared state for outgoing UDP connections: the owning transport plus open and multicast flags,
 * kept as public fields with getters; open starts true.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;

	public IUDPTransportOutgoing getParent()
	{
		return parent;
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public boolean isMulticast()
	{
		return isMulticast;
	}
}
