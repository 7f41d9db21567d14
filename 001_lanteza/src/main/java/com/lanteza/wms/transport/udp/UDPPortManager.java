/*
 * Tracks RTP/RTCP UDP port pairs, each named by its even RTP port, in a set of used ports, and
 * separately a set of used socket addresses. Both sets are changed only while holding one lock
 * object, which getLock also hands out. acquireUDPPortPair scans upward from the starting port in
 * steps of two, wraps back before MAXPORT, and test-binds each pair before reserving it;
 * releaseUDPPortPair frees it again.
 */
package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the server's RTP/RTCP UDP port pairs (even RTP port, RTCP on the next port) from the
 * datagram starting port up, skipping pairs that another program holds on this machine.
 */
public class UDPPortManager
{
	public static final int MAXPORT = 65534;

	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	/**
	 * Where the next scan begins; -1 sends the scan back to the starting port, which is what
	 * happens when the starting port changes.
	 */
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<SocketAddress> usedSocketAddresses = new HashSet<SocketAddress>();
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public int[] expandToPortPair(int port)
	{
		// Clearing the low bit gives the even RTP port; e.g. 6971 gives {6970, 6971}.
		int rtpPort = port & ~1;
		return new int[] {rtpPort, rtpPort + 1};
	}

	private static final boolean isFree(int port)
	{
		try
		{
			// Opens and closes a socket on each port just to test it; any failure, such as a port
			// already bound, counts as not free.
			DatagramSocket rtp = new DatagramSocket(port);
			rtp.close();
			DatagramSocket rtcp = new DatagramSocket(port + 1);
			rtcp.close();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			// The starting port rounded down to even; e.g. 6971 gives 6970.
			int start = datagramStartingPort & ~1;
			if (nextPort < start || nextPort >= MAXPORT)
				nextPort = start;
			int first = nextPort;
			while(true)
			{
				int port = nextPort;
				// Advances one pair and wraps to start before MAXPORT, so one pass tests every
				// even port from start through 65532 once.
				nextPort = nextPort + 2 >= MAXPORT ? start : nextPort + 2;
				if (!usedPorts.contains(port) && isFree(port))
				{
					usedPorts.add(port);
					return port;
				}
				// Back at the port the scan began from means every pair has been tried, so -1
				// tells the caller none is free.
				if (nextPort == first)
					return -1;
			}
		}
	}

	// marks the pair of a port that the session description gives as used
	public int acquireUDPPortPair(int serverPort)
	{
		synchronized(lock)
		{
			// Records the pair's even port without testing it, and returns the given port
			// unchanged even when it is odd.
			usedPorts.add(serverPort & ~1);
		}
		return serverPort;
	}

	public void releaseUDPPortPair(int serverPort)
	{
		synchronized(lock)
		{
			// Removes by the even port, so either port of a pair releases it.
			usedPorts.remove(serverPort & ~1);
		}
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			// Returns false when the address was already held, which lets the caller detect a
			// duplicate.
			return usedSocketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return usedSocketAddresses.remove(socketAddress);
		}
	}
}
