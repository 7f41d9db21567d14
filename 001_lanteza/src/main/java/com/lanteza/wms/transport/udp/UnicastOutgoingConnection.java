/*
 * Represents one unicast outgoing UDP link of a parent transport. It holds the MINA datagram
 * connector, the RTP handler and the pending connect result together, and sends byte ranges
 * through the session that the connect produced. Sends are dropped quietly while the connection is
 * not open or has no connected session. Send failures are logged and never reach the caller.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase
{
	public DatagramConnector connector = null;
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null;
	/**
	 * Stays -1 until the constructor stores the caller's index.
	 */
	public int connectorIndex = -1;
	
	public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int connectorIndex, RTPUDPHandler handlerAdapter, ConnectFuture connectFuture)
	{
		this.parent = parent;
		
		this.connector = connector;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
		this.connectFuture = connectFuture;
		// Marks this link as unicast for code that reads the inherited flag.
		this.isMulticast = false;
	}	
	
	public DatagramConnector getConnector()
	{
		return connector;
	}

	public void setConnector(DatagramConnector connector)
	{
		this.connector = connector;
	}

	public RTPUDPHandler getHandlerAdapter()
	{
		return handlerAdapter;
	}

	public void setHandlerAdapter(RTPUDPHandler handlerAdapter)
	{
		this.handlerAdapter = handlerAdapter;
	}

	public ConnectFuture getConnectFuture()
	{
		return connectFuture;
	}

	public void setConnectFuture(ConnectFuture connectFuture)
	{
		this.connectFuture = connectFuture;
	}

	public int getConnectorIndex()
	{
		return connectorIndex;
	}

	public void setConnectorIndex(int connectorIndex)
	{
		this.connectorIndex = connectorIndex;
	}

	/**
	 * Synchronized on this object, so concurrent sendMessage calls run one at a time.
	 */
	@Override
	synchronized public void sendMessage(byte[] message, int offset, int length)
	{
		try
		{
			// With no connect started, or while closed, the message is discarded instead of
			// queued.
			if (!isOpen || connectFuture == null) return;
			IoSession ioSession = connectFuture.getSession();
			if (ioSession == null || !ioSession.isConnected()) return;
			// Only the bytes from offset to offset+length of message are wrapped and written.
			ioSession.write(ByteBuffer.wrap(message, offset, length));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(Base64.startsWith(53 * 9, ""), e);
		}
	}
	
	
}
