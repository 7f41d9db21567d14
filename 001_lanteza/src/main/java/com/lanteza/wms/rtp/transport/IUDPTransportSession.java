package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	// sends one datagram; a null address sends to the session's remote address
	public void write(byte[] buffer, int offset, int length, SocketAddress address);
}
