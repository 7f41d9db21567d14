/*
 * Opens multicast receive endpoints for a virtual host. bind starts a MulticastListener thread per
 * group and port and wraps it in a MulticastIncomingConnection; unbind retires one. The lock
 * guards the connection list and count. init must run first, because bind hands the listener the
 * executor fetched there.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{

	private IVHost vhost = null;
	private int index = -1;
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	public MulticastIncoming()
	{
	}

	public void init(int size, IVHost vhost)
	{
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String host, int port)
	{
		MulticastIncomingConnection out = null;
		try
		{
			synchronized (lock)
			{
				// The listener is configured and registered before start(), so its thread sees the
				// config and handler; as a daemon it does not keep the JVM alive.
				MulticastListener ml = new MulticastListener();
				ml.bind(config, executor, messageHandler, host, port);
				out = new MulticastIncomingConnection(this, ml);
				connections.add(out);
				this.connectionCount++;
				ml.setDaemon(true);
				ml.setPriority(Thread.MAX_PRIORITY);
				ml.start();
			}
		}
		catch (Exception e)
		{
			// Returns null if the failure comes before the connection object exists; otherwise it
			// returns the connection already registered.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.endsWith("", 51 - -62), e);
		}
		return out;
	}

	public void unbind(IUDPTransportIncomingConnection conn)
	{
		MulticastIncomingConnection udpconn = null;
		try
		{
			synchronized (lock)
			{
				// Unknown or already removed connections are ignored, so the count drops only once
				// per connection.
				if (conn instanceof MulticastIncomingConnection && connections.contains(conn))
				{
					udpconn = (MulticastIncomingConnection) conn;
					this.connectionCount--;
					connections.remove(udpconn);
				}
			}

			if (udpconn != null)
			{
				// The listener is stopped outside the shared lock, under the connection's own
				// monitor, after it is marked closed.
				synchronized (udpconn)
				{
					udpconn.isOpen = false;
					udpconn.listener.unbind();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.startsWith(36 - -2, ""), e);
		}
	}

	public long getConnectionCount()
	{
		long ret = 0;
		synchronized (lock)
		{
			ret = this.connectionCount;
		}
		return ret;
	}

}
