/*
 * Every request passes through service, which locks the connection so a received message and an
 * idle tick never run the adapter at the same time. The empty request sent on open and on idle
 * ticks lets the adapter write pending output without input; idle ticks send it only once the
 * handshake stage is 2 or more. Errors are logged with the connection id and close the session.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerHandler;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * The MINA handler of an outgoing RTMP connection: starts the handshake when the session opens,
 * hands each received message to NetConnectionAdapter.service and writes what it answers; on each
 * idle tick it runs the connection's idle handler and sends what is pending (calls, published media).
 */
public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	private INetConnection netConnection = null;

	public NetConnectionSessionHandler(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public void sessionCreated(IoSession session)
	{
		// Session info for the outgoing session, stored under the server's WMSSESSIONINFO
		// attribute, with protocol 1 and the connection's virtual host.
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(netConnection.isSSL(), "");
		sessionInfo.setProtocol(1);
		sessionInfo.setVHost(netConnection.getAppInstance().getVHost());
		session.setAttribute(ServerHandler.WMSSESSIONINFO, sessionInfo);
	}

	public void sessionOpened(IoSession session)
	{
		// The idle frequency of the virtual host sets how often sessionIdle fires, and with it how
		// often pending output goes out.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, netConnection.getAppInstance().getVHost().getNetConnectionIdleFrequency());
		((NetConnection)netConnection).onSessionOpened(session);
		service(session, new RtmpRequestMessage());
	}

	public void messageReceived(IoSession session, Object message)
	{
		service(session, (RtmpRequestMessage)message);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		((NetConnection)netConnection).onIdle(session);
		// Before the handshake reaches stage 2 an idle tick only runs the idle handler.
		if (netConnection.getHandshake() >= 2)
			service(session, new RtmpRequestMessage());
	}

	public void sessionClosed(IoSession session)
	{
		((NetConnection)netConnection).onSessionClosed(session);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).warn("NetConnectionSessionHandler.exceptionCaught: " + netConnection.getNetConnectionId(), cause);
		session.close();
	}

	private void service(IoSession session, RtmpRequestMessage request)
	{
		synchronized(netConnection)
		{
			RtmpResponseMessage response = new RtmpResponseMessage(netConnection.getAppInstance().getVHost().getName());
			NetConnectionAdapter.service(netConnection, request, response);
			// Writes only when the adapter put bytes in the response.
			if (response.getBodyLength() > 0)
				session.write(response.getBody());
		}
	}
}
