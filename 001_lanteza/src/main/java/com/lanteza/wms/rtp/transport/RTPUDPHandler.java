/*
 * Adapts MINA's callbacks to an IUDPMessageHandler that is fixed at construction.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

// hands the datagrams of a MINA datagram session on to a message handler
public class RTPUDPHandler extends IoHandlerAdapter
{
	private IUDPMessageHandler messageHandler = null;

	public RTPUDPHandler(IUDPMessageHandler messageHandler)
	{
		this.messageHandler = messageHandler;
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		// With a null handler received datagrams are dropped; the sender's address comes from the
		// MINA session.
		if (messageHandler != null)
			messageHandler.handleMessage(session.getRemoteAddress(), message);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Errors are only logged at debug level and the session is left open.
		WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug("RTPUDPHandler.exceptionCaught: " + session.getLocalAddress() + ": " + cause.toString());
	}
}
