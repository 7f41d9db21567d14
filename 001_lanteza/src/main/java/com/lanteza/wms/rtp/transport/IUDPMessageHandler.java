/*
 * Receives session open and close notices from a UDP transport, and each datagram together with
 * its sender's address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession session);
	public void sessionClosed(IUDPTransportSession session);
	// message: an org.apache.mina.common.ByteBuffer holding one datagram
	public void handleMessage(SocketAddress address, Object message);
}
