/*
 * Opens outgoing unicast UDP sessions through Apache MINA. init builds the connectors, all on the
 * vhost's transport thread pool executor, and must run before connect, which reads the connectors
 * array. connect picks the connector with the fewest connections, blocks until MINA finishes the
 * attempt and records the connection; disconnect reverses the bookkeeping and closes the session.
 * One lock guards the per-connector counts, the connection list and the total count.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;

/**
 * Unicast UDP senders: each connection is a MINA datagram session to one remote address on the least
 * loaded of the vhost's datagram connectors; datagrams sent back to it go to the given message handler.
 */
public class UnicastOutgoing implements IUDPTransportOutgoing
{
	private DatagramConnector[] connectors = null;
	/**
	 * Open connections per connector, at the same index as connectors; connect raises an entry,
	 * and disconnect or a connect that fails to connect lowers it.
	 */
	private int[] connectorCounts = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;

	@Override
	public void init(int connectorCount, IVHost vhost)
	{
		synchronized (lock)
		{
			connectors = new DatagramConnector[connectorCount];
			connectorCounts = new int[connectorCount];
			for (int i = 0; i < connectorCount; i++)
				connectors[i] = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());
		}
	}

	@Override
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String host, int port)
	{
		return connect(config, host, port, null);
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String host, int port, IUDPMessageHandler messageHandler)
	{
		UnicastOutgoingConnection out = null;
		try
		{
			int c = 0;
			synchronized (lock)
			{
				// Picks the lowest count, taking the first index on a tie; e.g. counts {2, 1, 1}
				// pick index 1.
				for (int i = 1; i < connectors.length; i++)
				{
					if (connectorCounts[i] < connectorCounts[c])
						c = i;
				}
				// Raised before connecting so parallel connects spread over the connectors;
				// lowered again below if the session does not connect.
				connectorCounts[c]++;
			}
			DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
			// The datagram config applies its session options to this connection's connector
			// config.
			config.configure(connectorConfig.getSessionConfig());
			RTPUDPHandler handlerAdapter = new RTPUDPHandler(messageHandler);
			ConnectFuture connectFuture = connectors[c].connect(new InetSocketAddress(host, port), handlerAdapter, connectorConfig);
			// join blocks the calling thread until MINA has finished the connect attempt.
			connectFuture.join();
			if (!connectFuture.isConnected())
			{
				synchronized (lock)
				{
					connectorCounts[c]--;
				}
				return null;
			}
			out = new UnicastOutgoingConnection(this, connectors[c], c, handlerAdapter, connectFuture);
			synchronized (lock)
			{
				connections.add(out);
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			// Errors are logged and whatever out holds is returned, null unless the connection had
			// already been built.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.connect: " + host + ":" + port, e);
		}
		return out;
	}

	@Override
	public void disconnect(IUDPTransportOutgoingConnection conn)
	{
		UnicastOutgoingConnection udpconn = null;
		synchronized (lock)
		{
			// Only a connection from this transport that is still listed is handled, so
			// disconnecting the same connection twice does nothing the second time.
			if (conn instanceof UnicastOutgoingConnection && connections.remove(conn))
			{
				udpconn = (UnicastOutgoingConnection) conn;
				connectorCounts[udpconn.getConnectorIndex()]--;
				connectionCount--;
			}
		}
		if (udpconn == null)
			return;
		// isOpen is cleared and the session closed under the connection's own monitor, outside the
		// transport lock.
		synchronized (udpconn)
		{
			udpconn.isOpen = false;
			IoSession session = udpconn.getConnectFuture().getSession();
			if (session != null)
				session.close();
		}
	}

	@Override
	public long getConnectionCount()
	{
		synchronized (lock)
		{
			return connectionCount;
		}
	}
}
