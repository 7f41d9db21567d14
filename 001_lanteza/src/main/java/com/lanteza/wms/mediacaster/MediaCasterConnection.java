/*
 * Opens outgoing TCP connections for a virtual host through one MINA SocketConnector that is
 * created on first use. getConnector builds the connector and its config together from the host's
 * media caster settings and thread pool. connect then waits for the attempt to finish and returns
 * the new IoSession, or null.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection 
{
	private VHost vHost = null;
	/**
	 * Both stay null until getConnector runs. connectorConfig is set only there, so any use of it
	 * must go through getConnector first.
	 */
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	public MediaCasterConnection(VHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * Synchronized so that concurrent first calls create just one connector and config pair.
	 */
	private final synchronized SocketConnector getConnector()
	{
		if (connector == null)
		{
			this.connector = new SocketConnector(vHost.getMediaCasterSettings().getMediaCasterProcessorCount(), vHost.getThreadPool().getExecutor());
			
			connectorConfig = new SocketConnectorConfig();
			vHost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter ioHandlerAdapter, String host, int port, int timeoutSecs)
	{
		return connect(ioHandlerAdapter, host, port, timeoutSecs, null);
	}
	
	public IoSession connect(IoHandlerAdapter ioHandlerAdapter, String host, int port, int timeoutSecs, String sourceIp)
	{
		SocketConnector connector = getConnector();
		IoSession session = null;
		try
		{
			ConnectFuture future = null;
			if(sourceIp != null)
			{
				// an optional local port follows the source address
				int localPort = 0;
				int colonIndex = sourceIp.indexOf("");
				if(colonIndex >= 0)
				{
					try{localPort = Integer.parseInt(sourceIp.substring(colonIndex+1));}catch(Exception e){localPort = 0;}
					sourceIp = sourceIp.substring(0, colonIndex);
				}
				future = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(sourceIp, localPort), ioHandlerAdapter, connectorConfig);
			}
			else
			{
				future = connector.connect(new InetSocketAddress(host, port), ioHandlerAdapter, connectorConfig);
			}
			
			// Blocks the calling thread until the connect attempt completes or fails.
			future.join();
			session = future.getSession();
		}
		catch(RuntimeIOException e)
		{
			// A failed connection is logged with host and port and becomes a null return, so
			// callers must check for null.
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(JSON.endsWith("", -62 - -9)+host+""+port+Base64.startsWith(19 * 15, ""),e);
			session = null;
		}
	    return session;
	}
}
