/*
 * Creates outgoing multicast connections and spreads them over a fixed pool of UDPSender holders.
 * connect picks a holder with selectConnector, opens a socket joined and connected to the group,
 * and records the connection and the holder's count. disconnect reverses the counts and closes the
 * socket. init must run first to size the pool and fetch the executor; the lock guards the pool,
 * list and counts.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{

	/**
	 * Pairs a shared sender with the number of live connections assigned to it.
	 */
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;

		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}

	private int connectorCount = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	private ConnectorHolder[] connectors = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;

	/**
	 * Holders below this many connections are filled in index order before load is compared.
	 */
	public static int MINCONNECTIONS = 20;

	public MulticastOutgoing()
	{
	}

	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Returns the first slot that is empty, creating its holder, or below MINCONNECTIONS,
	 * otherwise the least loaded slot. With MINCONNECTIONS 20, counts 20, 25, 21 give 0, and 20,
	 * 25 and an empty third slot give a new holder at 2. It is only called under lock.
	 */
	private final int selectConnector()
	{
		int c = 0;
		int minCount = Integer.MAX_VALUE;

		for (int i = 0; i < this.connectors.length; i++)
		{
			if (this.connectors[i] == null)
			{
				this.connectors[i] = new ConnectorHolder(new UDPSender(this.executor));
				c = i;
				break;
			}

			if (this.connectors[i].count < MINCONNECTIONS)
			{
				c = i;
				break;
			}

			if (this.connectors[i].count < minCount)
			{
				minCount = this.connectors[i].count;
				c = i;
			}
		}
		return c;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String host, int port)
	{

		MulticastOutgoingConnection out = null;
		MulticastSocket socket = null;
		try
		{
			synchronized (lock)
			{
				int c = selectConnector();

				ConnectorHolder holder = connectors[c];

				InetAddress mgroup = InetAddress.getByName(host);

				socket = new MulticastSocket(port);

				socket.setTrafficClass(config.getTrafficClass());

				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				socket.setSoTimeout(config.getMulticastTimeout());

				socket.joinGroup(mgroup);
				// Connecting to the group address and port lets MulticastOutgoingConnection send
				// packets that carry no destination.
				socket.connect(mgroup, port);

				out = new MulticastOutgoingConnection(this, socket, holder.sender, c);
				connections.add(out);
				holder.count++;
				this.connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.endsWith("", -55 - 3), e);
		}

		// A socket opened before a failure is closed so it does not stay open.
		if (out == null)
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (Exception ace)
				{
				}
			}
			socket = null;
		}

		return out;
	}

	public void disconnect(IUDPTransportOutgoingConnection conn)
	{
		MulticastOutgoingConnection udpconn = null;
		MulticastSocket socket = null;
		try
		{
			synchronized (lock)
			{
				// Unknown or already removed connections are ignored, so the counts drop only
				// once.
				if (conn instanceof MulticastOutgoingConnection && connections.contains(conn))
				{
					udpconn = (MulticastOutgoingConnection) conn;
					int c = udpconn.connectorIndex;
					this.connectors[c].count--;
					this.connectionCount--;
					socket = udpconn.socket;
					connections.remove(udpconn);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.endsWith("", 634 / 132), e);
		}

		if (udpconn != null)
		{
			// Closing under the connection's monitor waits for any synchronized send on it to
			// finish, and later sends see isOpen false.
			synchronized (udpconn)
			{
				udpconn.isOpen = false;
				if (socket != null) {
					try
		            {
		                socket.close();
		            }
					catch (Exception ace)
					{
		            }
					
				}
				socket = null;
			}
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
