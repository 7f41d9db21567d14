/*
 * Opens outgoing TCP sessions through one shared MINA SocketConnector, reached via the
 * process-wide instance that getInstance returns. The connector and its config are built lazily on
 * the first connect, from a HostPortConfig set to reuse addresses and keep connections alive.
 * connect then blocks until the attempt finishes and returns the session, or null if it fails.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object lock = new Object();

	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig;

	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		RTPSessionDescriptionDataProviderBasicRTSPConnection instanceHolder;

		// Checking and creating under the lock gives concurrent first callers the same instance.
		synchronized (lock)
		{
			if (instance == null)
			{
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			}

			instanceHolder = instance;
		}

		return instanceHolder;
	}

	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig = new HostPortConfig();
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	/**
	 * Creates the connector and its config together, once; connect relies on connectorConfig being
	 * non-null after this call.
	 */
	private final synchronized SocketConnector getConnector()
	{
		if (this.connector == null)
		{
			this.connector = new SocketConnector();

			this.connectorConfig = new SocketConnectorConfig();
			this.hostPortConfig.configureSocketConnector(connectorConfig);
		}

		return this.connector;
	}

	public IoSession connect(IoHandlerAdapter sessionHandlerAdapter, String ip, int port, int timeout, String bindIp)
	{
		IoSession ioSession = null;
		try
		{
			SocketConnector anSocketConnector = getConnector();
			// The timeout is written into the one shared config, so it stays in force for later
			// connects until another call changes it.
			this.connectorConfig.setConnectTimeout(timeout);

			ConnectFuture connectOp = null;

			// With a bind address, port 0 lets the system pick any free local port on that
			// interface.
			if (bindIp != null)
				connectOp = anSocketConnector.connect(new InetSocketAddress(ip, port), new InetSocketAddress(bindIp, 0), sessionHandlerAdapter, this.connectorConfig);
			else
				connectOp = anSocketConnector.connect(new InetSocketAddress(ip, port), sessionHandlerAdapter, this.connectorConfig);

			connectOp.join();
			ioSession = connectOp.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(JSON.endsWith("", -21 + 73) + ip + "" + port + JSON.endsWith("", 263 / 51), e);
		}

		return ioSession;
	}

}
