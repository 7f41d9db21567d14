/*
 * Keeps one session per bound group address. bind either joins a group to receive or opens a
 * sending connection, stores the session under a freshly made address object and tells the RTP
 * port it opened. unbind removes that entry, releases the joined group or the connection, then
 * tells the port it closed. The RTP context must be set before bind or unbind, since both fetch
 * the transport manager from it. Time-to-live and interface are read only at bind, so changing
 * them later leaves existing connections as they were.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.transport.udp.IUDPTransportIncomingConnection;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.transport.udp.MulticastOutgoingConnection;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Multicast RTP: a receiving port (track type 1) joins its group through the vhost's multicast incoming
 * listeners, a sending port sends to its group through the vhost's multicast outgoing connections.
 */
public class RTPMulticastTransport implements IUDPTransport
{
	/**
	 * The session handed to the RTP port. A stored session has exactly one of incoming or outgoing
	 * set by bind, and write ignores its address argument because the connection already targets
	 * its group.
	 */
	class MulticastSession implements IUDPTransportSession
	{
		RTPPort rtpPort = null;
		IUDPTransportIncomingConnection incoming = null;
		IUDPTransportOutgoingConnection outgoing = null;

		@Override
		public void write(byte[] buffer, int offset, int length, SocketAddress address)
		{
			// a joined group is only listened to
			if (outgoing != null)
				outgoing.sendMessage(buffer, offset, length);
		}
	}

	private RTPContext rtpContext = null;
	private String loggingContextStr = "";
	private int ttl = 63;
	private InetAddress multicastInterfaceAddress = null;
	/**
	 * Keyed by object identity, not address equality: unbind must be given the very object bind
	 * returned, and two binds of the same group get two entries.
	 */
	private Map<InetSocketAddress, MulticastSession> sessions = new IdentityHashMap<InetSocketAddress, MulticastSession>();

	@Override
	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	@Override
	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	@Override
	public void setTimeToLive(int ttl)
	{
		this.ttl = ttl;
	}

	@Override
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, RTPPort rtpPort, String inIpAddress, int inPort, String outIpAddress, int outPort, int trackType)
	{
		UDPTransportManager transportManager = rtpContext.getUDPTransportManager();
		MulticastSession session = new MulticastSession();
		session.rtpPort = rtpPort;
		InetSocketAddress key = null;
		try
		{
			if (trackType == 1)
			{
				session.incoming = transportManager.getMulticastIncoming().bind(config, rtpPort, inIpAddress, inPort);
				if (session.incoming == null)
					return null;
				key = new InetSocketAddress(inIpAddress, inPort);
			}
			else
			{
				session.outgoing = transportManager.getMulticastOutgoing().connect(config, outIpAddress, outPort);
				if (session.outgoing == null)
					return null;
				// Only this connection type exposes its socket, so time-to-live and interface are
				// applied only to it; other connection types keep their own settings.
				if (session.outgoing instanceof MulticastOutgoingConnection)
				{
					MulticastOutgoingConnection connection = (MulticastOutgoingConnection)session.outgoing;
					connection.socket.setTimeToLive(ttl);
					if (multicastInterfaceAddress != null)
						connection.socket.setInterface(multicastInterfaceAddress);
				}
				key = new InetSocketAddress(outIpAddress, outPort);
			}
			synchronized(this)
			{
				sessions.put(key, session);
			}
			rtpPort.sessionOpened(session);
			return key;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error("RTPMulticastTransport.bind[" + loggingContextStr + "]: " + inIpAddress + ":" + inPort + " -> " + outIpAddress + ":" + outPort, e);
			// When connect succeeded but a later step threw before the key was set, the connection
			// is released here so it is not left open.
			if (key == null && session.outgoing != null)
				transportManager.getMulticastOutgoing().disconnect(session.outgoing);
		}
		return null;
	}

	@Override
	public void unbind(InetSocketAddress address)
	{
		MulticastSession session = null;
		synchronized(this)
		{
			session = sessions.remove(address);
		}
		if (session == null)
			return;
		UDPTransportManager transportManager = rtpContext.getUDPTransportManager();
		if (session.incoming != null)
			transportManager.getMulticastIncoming().unbind(session.incoming);
		if (session.outgoing != null)
			transportManager.getMulticastOutgoing().disconnect(session.outgoing);
		session.rtpPort.sessionClosed(session);
	}

	@Override
	public void unbindAll()
	{
		List<InetSocketAddress> addresses = null;
		synchronized(this)
		{
			// The keys are copied under the lock because unbind removes entries from the map while
			// the loop runs.
			addresses = new ArrayList<InetSocketAddress>(sessions.keySet());
		}
		for(InetSocketAddress address : addresses)
			unbind(address);
	}
}
