/*
 * Declares an outgoing UDP connection that sends length bytes of buffer starting at offset.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] buffer, int offset, int length);
}
