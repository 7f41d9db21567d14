/*
 * The processor-count setters must run before init. init builds that many datagram acceptors and
 * sets up the outgoing and multicast pools with their counts. Setters called afterwards change
 * nothing until init runs again. getUnicastAcceptor fails before init, because the acceptor array
 * is still null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.transport.udp.MulticastIncoming;
import com.lanteza.wms.transport.udp.MulticastOutgoing;
import com.lanteza.wms.transport.udp.UnicastOutgoing;
import com.lanteza.wms.vhost.VHost;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * The UDP transports of a vhost: the datagram acceptors that unicast RTP ports bind on, the unicast
 * outgoing connectors and the multicast listeners and senders, sized by the tuning processor counts.
 */
public class UDPTransportManager
{
	private int unicastIncomingProcessorCount = 1;
	private int unicastOutgoingProcessorCount = 1;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	private DatagramAcceptor[] unicastAcceptors = null;
	private UnicastOutgoing unicastOutgoing = new UnicastOutgoing();
	private MulticastIncoming multicastIncoming = new MulticastIncoming();
	private MulticastOutgoing multicastOutgoing = new MulticastOutgoing();

	public void init(VHost vhost)
	{
		// Zero or negative counts still yield one acceptor.
		DatagramAcceptor[] acceptors = new DatagramAcceptor[Math.max(1, unicastIncomingProcessorCount)];
		for(int i = 0; i < acceptors.length; i++)
			acceptors[i] = new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor());
		synchronized(this)
		{
			// The array is published under the same lock getUnicastAcceptor takes, so callers see
			// it complete.
			unicastAcceptors = acceptors;
		}
		unicastOutgoing.init(Math.max(1, unicastOutgoingProcessorCount), vhost);
		multicastIncoming.init(Math.max(1, multicastIncomingProcessorCount), vhost);
		multicastOutgoing.init(Math.max(1, multicastOutgoingProcessorCount), vhost);
	}

	// datagrams are delivered by the acceptors' and listeners' own threads: nothing to poll
	public void doIdle()
	{
	}

	public synchronized DatagramAcceptor getUnicastAcceptor(int port)
	{
		// Ports are halved before the modulo so an even RTP port and the next odd one share an
		// acceptor. With two acceptors, 5000 and 5001 both map to 0 and 5002 maps to 1.
		return unicastAcceptors[Math.abs(port / 2) % unicastAcceptors.length];
	}

	public UnicastOutgoing getUnicastOutgoing()
	{
		return unicastOutgoing;
	}

	public MulticastIncoming getMulticastIncoming()
	{
		return multicastIncoming;
	}

	public MulticastOutgoing getMulticastOutgoing()
	{
		return multicastOutgoing;
	}

	/**
	 * Read only by init.
	 */
	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}
}
