/*
 * Declares the callback UDPSender makes to send one queued datagram from its own copy of the data.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPSender
{
	public void handleSendMessage(byte[] buffer, int offset, int length);
}
