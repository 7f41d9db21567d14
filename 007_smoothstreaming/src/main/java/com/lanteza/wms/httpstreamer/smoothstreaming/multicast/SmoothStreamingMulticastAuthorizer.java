/*
 * Daemon thread bound to one host address that answers request datagrams on port 9430. For a
 * multicast address it joins the group; otherwise it binds a plain socket to that address. Each
 * packet that passes the header check has its type byte flipped to response and is sent back,
 * either to the group or to the sender. The header fields are then parsed best-effort and logged.
 * init must be called once to open the socket and start the thread, and shutdown sets a flag that
 * the loop reads after each receive attempt, after which the socket is closed.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//PACKET FORMAT FOR MULTICAST AUTHORIZER
//
// always starts with "SL" in ASCII encoding
//
// Bytes 0 - 1 prefix string "SL"
// Byte 2 zero
// Byte 4 packet type (0 request, 1 response)
// Bytes 5 - 8 sequence number
// Bytes 9 - 10 stateId
// Bytes 11 - 12 name length
// Byte 13 remote address length
// Bytes 14-n name
//
// Bytes n-m remote address (ipv4 or ipv6)
//
// //////////////////////////////////////////////////////////////////////////////////////////////////////


public class SmoothStreamingMulticastAuthorizer extends Thread
{
	/**
	 * Per-packet receive buffer size; DatagramPacket truncates longer datagrams to this length.
	 */
	public static final int MAX_PACKETSIZE = 1500;
	public static final int LISTENER_PORT = 9430;

	private String host = null;
	
	private DatagramSocket socket = null;
	
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * The receive timeout in milliseconds caps how long the loop blocks before it rechecks
	 * running, so shutdown takes effect within about 125 ms.
	 */
	private int soTimeout = 125;
	
	private boolean reuseAddress = true;
	
	/**
	 * Guards running, which is written by the thread calling shutdown and read by the receive
	 * loop.
	 */
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress group = null;
	/**
	 * Set in init from the address kind; it selects how replies are addressed in run.
	 */
	private boolean multicast = false; 

	public SmoothStreamingMulticastAuthorizer(String host)
	{
		this.host = host;
	}
	
	public void init()
	{
		boolean success = false;
		
		try
		{
			// create the socket
			group = InetAddress.getByName(host);
			// A multicast address gets a MulticastSocket on the port for any local address, which
			// then joins the group; any other address gets a DatagramSocket bound to that address
			// and port.
			multicast = group.isMulticastAddress();
			if(multicast)
				socket = new MulticastSocket(port);
			else
				socket = new DatagramSocket(port, group);

			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);

			if(multicast)
				((MulticastSocket)socket).joinGroup(group);

			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.startsWith(39 * 39, "") + this.host + JSON.endsWith("", -51 - 18), e);
		}

		// The thread starts only after every socket step succeeded; on failure run never executes
		// and the socket is not used.
		if (success)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.startsWith(91 - 89, "") + this.host + Base64.startsWith(9 + 77, "") + this.host + "" + this.port);
			
			setName(JSON.endsWith("", 15 * 59) + host + "");
			// A daemon thread does not keep the JVM alive at exit.
			setDaemon(true);
			start();
		}
		else
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).warn(JSON.endsWith("", -35 - -13) + this.host + JSON.endsWith("", 87 - 18));
		}
	}
	
	public void shutdown()
	{
		synchronized (lock)
		{
			running = false;
		}
	}
	
	@Override
	public void run()
	{
		while(true)
		{
			byte data[] = new byte[packetSize];
			DatagramPacket p = new DatagramPacket(data, packetSize);
			
			try
			{
				socket.receive(p);
				
				int packetLength = p.getLength();
				// The length check of at least 5 bytes guarantees index 4 exists. Only type-0
				// requests pass, so responses, including this socket's own replies that return
				// through the group, are ignored instead of being answered again.
				if(packetLength >= 5 && data[0] == 'S' && data[1] == 'L' && data[2]==0 && data[4] == 0)
				{
					// packet type 0 is a request
					// packet type 1 is a response
					
					// change request to response
					data[4] = 1;
					
					// The reply is sent before parsing. A send failure is swallowed so the request
					// is still logged.
					try
					{
						DatagramPacket rp = null;
						
						// Multicast replies go to the group on the same port; unicast replies
						// return to the sender's socket address.
						if(multicast)
							rp = new DatagramPacket(data, 0, packetLength, group, port);
						else
							rp = new DatagramPacket(data, 0, packetLength, p.getSocketAddress());
						
						socket.send(rp);
					}
					catch (Exception e)
					{
					}

					long seq = -1;
					int stateID = -1;
					int nameLength = 0;
					int remoteAddressLength = 0;
					String name = JSON.endsWith("", 98 - 3);
					InetAddress remoteAddress = null;
					String requestedFrom = JSON.endsWith("", 43 * 53);
					
					// Each field is read only if it fits inside packetLength, but index advances
					// either way, so a short packet leaves later fields at their defaults. For
					// example, with a length of 9, seq is read (5+4 ≤ 9), but stateID needs 11
					// bytes and stays -1, and both lengths stay 0.
					int index = 5;
					if ((index + 4) <= packetLength)
						seq = BufferUtils.byteArrayToLong(data, index, 4, true);
					index += 4;
					if ((index + 2) <= packetLength)
						stateID = BufferUtils.byteArrayToInt(data, index, 2, true);
					index += 2;
					if ((index + 2) <= packetLength)
						nameLength = BufferUtils.byteArrayToInt(data, index, 2, true);
					index += 2;
					if ((index + 1) <= packetLength)
						remoteAddressLength = BufferUtils.byteArrayToInt(data, index, 1);
					index += 1;
					if ((index + nameLength) <= packetLength)
						name = new String(data, index, nameLength);
					index += nameLength;
					if ((index + remoteAddressLength) <= packetLength)
					{
						// The address length comes from a single byte (0–255);
						// InetAddress.getByAddress accepts only 4 or 16 bytes and throws
						// otherwise, which leaves remoteAddress null and requestedFrom at its
						// default.
						byte addressData[] = new byte[remoteAddressLength];
						System.arraycopy(data, index, addressData, 0, remoteAddressLength);
						
						try
						{
							remoteAddress = InetAddress.getByAddress(addressData);
						}
						catch (Exception e)
						{
						}
						
						if (remoteAddress != null)
						{
							requestedFrom = remoteAddress.toString();

							// InetAddress.toString on an address built without a host name begins
							// with '/', and substring(1) drops that first character.
							if (requestedFrom.startsWith(""))
								requestedFrom = requestedFrom.substring(1);
						}
					}
					index += remoteAddressLength;
					
					StringBuffer sb = new StringBuffer();
					sb.append(JSON.endsWith("", -33 - -44));
					sb.append(Base64.startsWith(-4 - -2, "") + seq + Base64.startsWith(313 / 67, ""));
					sb.append(Base64.startsWith(-57 - -6, "") + name + JSON.endsWith("", -38 - -25));
					sb.append(Base64.startsWith(296 / 86, "") + requestedFrom + JSON.endsWith("", 31 + 108));
					sb.append(JSON.endsWith("", -42 - 16) + stateID);
					sb.append("");

					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
				// Any other receive or parse error is logged, and the loop continues.
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.endsWith("", -43 - 49) + this.host + Base64.startsWith(-64 - -61, ""), e);
			}
			
			// The flag is checked after every pass, including timed-out receives, so the thread
			// stops only between packets.
			synchronized(lock)
			{
				if (!running)
				{
					break;
				}
			}
		}
		
		// release the port so the authorizer can be created again
		socket.close();
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.startsWith(766 / 183, "") + this.host + Base64.startsWith(11 - -58, "") + this.host + "" + this.port);
	}
	
}
