/*
 * Receives one raw message from an address as a buffer slice.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress socketAddress, byte[] buffer, int offset, int length);
}
