/*
 * bind takes one of two paths. With no local port it opens a unicast outgoing connection.
 * Otherwise it binds a Binding, the MINA handler for that local address, on the acceptor chosen
 * for the port; in shared mode it adds the RTP port to the Binding already there. Each bind
 * records a PortBinding under the address object it returns, and unbind frees the acceptor only
 * when its last RTP port leaves. The transport lock guards both maps and is always taken before a
 * Binding's own lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.transport.udp.UnicastOutgoing;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;

/**
 * Unicast RTP over UDP: each RTP port binds its local port on the vhost's datagram acceptor, receives the
 * datagrams sent to it and sends from that port. A port with no local port only sends, through the
 * vhost's unicast outgoing connections. A shared transport (port sharing) lets several RTP ports use one
 * local port; datagrams go to the port whose remote address sent them. bind() hands each port its own
 * address object, which unbind() takes back.
 */
public class RTPUDPTransportMina implements IUDPTransport
{
	/**
	 * MINA handler for one bound local address; ports and sessions hold the RTP ports sharing it
	 * and are guarded by the Binding's own lock.
	 */
	class Binding extends IoHandlerAdapter
	{
		InetSocketAddress localAddress = null;
		List<RTPPort> ports = new ArrayList<RTPPort>();
		Map<RTPPort, RTPUDPTransportMinaSession> sessions = new HashMap<RTPPort, RTPUDPTransportMinaSession>();

		@Override
		public void messageReceived(IoSession ioSession, Object message)
		{
			SocketAddress remote = ioSession.getRemoteAddress();
			RTPPort target = null;
			synchronized(this)
			{
				for(RTPPort port : ports)
				{
					if (target == null || isRemote(port, remote))
						target = port;
				}
				RTPUDPTransportMinaSession session = target == null ? null : sessions.get(target);
				// A port bound without a remote adopts the first sender's MINA session, so its
				// writes with no address go back to that sender.
				if (session != null && session.session == null)
					session.session = ioSession;
			}
			// The port is called after the lock is released, so the Binding lock is not held while
			// it handles the datagram.
			if (target != null)
				target.handleMessage(remote, message);
		}

		@Override
		public void exceptionCaught(IoSession ioSession, Throwable cause)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug("RTPUDPTransportMina.exceptionCaught[" + loggingContextStr + "]: " + localAddress + ": " + cause.toString());
		}
	}

	/**
	 * Session for a send-only port; write ignores the address because the connection already
	 * targets the configured remote.
	 */
	class OutgoingSession implements IUDPTransportSession
	{
		IUDPTransportOutgoingConnection connection = null;

		@Override
		public void write(byte[] buffer, int offset, int length, SocketAddress address)
		{
			connection.sendMessage(buffer, offset, length);
		}
	}

	private static final boolean isRemote(RTPPort port, SocketAddress remote)
	{
		// Non-IP senders and ports without a configured remote never match. The host is compared
		// as text, so a configured host name does not equal the sender's numeric address.
		if (!(remote instanceof InetSocketAddress) || port.getOutIpAddress() == null)
			return false;
		InetSocketAddress inetRemote = (InetSocketAddress)remote;
		return inetRemote.getPort() == port.getOutPort() && inetRemote.getAddress().getHostAddress().equals(port.getOutIpAddress());
	}

	class PortBinding
	{
		RTPPort rtpPort = null;
		Binding binding = null;
		IUDPTransportSession session = null;
	}

	private RTPContext rtpContext = null;
	private String loggingContextStr = "";
	private int ttl = 63;
	private InetAddress multicastInterfaceAddress = null;
	/**
	 * When true, several RTP ports may bind one local address and unbindAll does nothing.
	 */
	private boolean shared = false;
	/**
	 * Keyed by address equality, so a second bind of the same local address finds the existing
	 * Binding.
	 */
	private Map<InetSocketAddress, Binding> bindings = new HashMap<InetSocketAddress, Binding>();
	/**
	 * Keyed by identity, so unbind must be given the exact object bind returned; that is why bind
	 * always builds a new key object.
	 */
	private Map<InetSocketAddress, PortBinding> portBindings = new IdentityHashMap<InetSocketAddress, PortBinding>();

	public RTPUDPTransportMina()
	{
	}

	public RTPUDPTransportMina(boolean shared)
	{
		this.shared = shared;
	}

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

	private static final InetSocketAddress toAddress(String ipAddress, int port)
	{
		if (ipAddress == null || ipAddress.length() == 0 || ipAddress.equals("0.0.0.0") || ipAddress.equals("*"))
			return new InetSocketAddress(port);
		return new InetSocketAddress(ipAddress, port);
	}

	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, RTPPort rtpPort, String inIpAddress, int inPort, String outIpAddress, int outPort, int trackType)
	{
		UDPTransportManager transportManager = rtpContext.getUDPTransportManager();
		// A remote is known only with a non-null address and a positive port.
		InetSocketAddress remoteAddress = (outIpAddress != null && outPort > 0) ? new InetSocketAddress(outIpAddress, outPort) : null;
		PortBinding portBinding = new PortBinding();
		portBinding.rtpPort = rtpPort;
		InetSocketAddress key = null;
		try
		{
			// With no local port the RTP port can only send, so a remote is required.
			if (inPort <= 0)
			{
				if (remoteAddress == null)
					return null;
				OutgoingSession session = new OutgoingSession();
				session.connection = transportManager.getUnicastOutgoing().connect(config, outIpAddress, outPort, rtpPort);
				if (session.connection == null)
					return null;
				portBinding.session = session;
				key = new InetSocketAddress(remoteAddress.getAddress(), remoteAddress.getPort());
			}
			else
			{
				DatagramAcceptor acceptor = transportManager.getUnicastAcceptor(inPort);
				InetSocketAddress localAddress = toAddress(inIpAddress, inPort);
				synchronized(this)
				{
					Binding binding = bindings.get(localAddress);
					// Outside shared mode a local address carries one RTP port; a second bind is
					// refused with a warning.
					if (binding != null && !shared)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn("RTPUDPTransportMina.bind[" + loggingContextStr + "]: already bound: " + localAddress);
						return null;
					}
					if (binding == null)
					{
						binding = new Binding();
						binding.localAddress = localAddress;
						DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
						config.configure(acceptorConfig.getSessionConfig());
						// The Binding is recorded only after the acceptor bind succeeds, so a
						// failed acceptor bind leaves no entry.
						acceptor.bind(localAddress, binding, acceptorConfig);
						bindings.put(localAddress, binding);
					}
					// Without a remote, the session's MINA session stays null until the first
					// datagram arrives.
					IoSession ioSession = remoteAddress == null ? null : acceptor.newSession(remoteAddress, localAddress);
					RTPUDPTransportMinaSession session = new RTPUDPTransportMinaSession(acceptor, localAddress, ioSession);
					// The Binding lock is taken inside the transport lock, the same order unbind
					// uses.
					synchronized(binding)
					{
						binding.ports.add(rtpPort);
						binding.sessions.put(rtpPort, session);
					}
					portBinding.binding = binding;
					portBinding.session = session;
				}
				key = new InetSocketAddress(localAddress.getAddress(), localAddress.getPort());
			}
			synchronized(this)
			{
				portBindings.put(key, portBinding);
			}
			rtpPort.sessionOpened(portBinding.session);
			return key;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error("RTPUDPTransportMina.bind[" + loggingContextStr + "]: " + inIpAddress + ":" + inPort + " -> " + outIpAddress + ":" + outPort, e);
		}
		return null;
	}

	@Override
	public void unbind(InetSocketAddress address)
	{
		PortBinding portBinding = null;
		boolean doUnbind = false;
		synchronized(this)
		{
			portBinding = portBindings.remove(address);
			if (portBinding == null)
				return;
			Binding binding = portBinding.binding;
			if (binding != null)
			{
				synchronized(binding)
				{
					binding.ports.remove(portBinding.rtpPort);
					binding.sessions.remove(portBinding.rtpPort);
					// When the last RTP port leaves, the Binding is dropped from the map under the
					// lock, and the acceptor is unbound below after the locks are released.
					if (binding.ports.isEmpty())
					{
						bindings.remove(binding.localAddress);
						doUnbind = true;
					}
				}
			}
		}
		UDPTransportManager transportManager = rtpContext.getUDPTransportManager();
		// A send-only port closes its outgoing connection, while a port on a still-shared address
		// releases only its own entry.
		if (portBinding.binding == null)
			transportManager.getUnicastOutgoing().disconnect(((OutgoingSession)portBinding.session).connection);
		else if (doUnbind)
			transportManager.getUnicastAcceptor(portBinding.binding.localAddress.getPort()).unbind(portBinding.binding.localAddress);
		portBinding.rtpPort.sessionClosed(portBinding.session);
	}

	@Override
	public void unbindAll()
	{
		// In shared mode each RTP port has to be unbound through its own address.
		if (shared)
			return;
		List<InetSocketAddress> addresses = null;
		synchronized(this)
		{
			addresses = new ArrayList<InetSocketAddress>(portBindings.keySet());
		}
		for(InetSocketAddress address : addresses)
			unbind(address);
	}
}
