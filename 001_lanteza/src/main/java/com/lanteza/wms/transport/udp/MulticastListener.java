/*
 * Receives datagrams for one multicast group on its own thread. bind stores the config, handler,
 * group and port. The started thread then opens and joins the socket and passes each non-empty
 * datagram to the handler until unbind is called. The running and unbound flags are read and
 * written only under this object's monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{

	private boolean running = true;
	private boolean unbound = false;
	private MulticastSocket socket = null;
	private IUDPMessageHandler handler = null;
	private RTPUDPDatagramConfig config = null;
	private String host = null;
	private int port = 0;
	private AtomicLong packetReceivedCount = new AtomicLong();
	
	public MulticastListener()
	{

	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void unbind()
	{
		try
		{
			// Leaving the group does not interrupt a blocked receive; setting unbound makes the
			// loop exit at its next check, after a packet, a timeout or an error.
			if (socket != null)
			{
				socket.leaveGroup(InetAddress.getByName(host));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.endsWith("", 13 - 25), ex);
		}
		finally
		{
			unbound = true;
		}
	}

	/**
	 * Must be called before start(), since run() reads config and host without checks.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String host, int port)
	{
		try
		{
			this.config = config;
			this.handler = handler;
			this.host = host;
			this.port = port;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.endsWith("", 55 * 29), e);
		}
	}

	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.startsWith(46 - -22, "") + host + "" + port);

			InetAddress mgroup = InetAddress.getByName(host);

			socket = null;

			// Binding to the group address is tried first when configured; if that throws, a
			// socket bound to the port alone is used.
			if (config.isMulticastBindToAddress() && socket == null)
			{
				try
				{
					socket = new MulticastSocket(new InetSocketAddress(mgroup, port));
				}
				catch (Exception e)
				{
					;
				}
			}
			if (socket == null)
			{
				try
				{
					socket = new MulticastSocket(port);
				}
				catch (Exception e)
				{
					;
				}
			}

			// If both constructions failed, the socket is null here, the exception is logged
			// below, and run() stops at once on the null socket.
			socket.setTrafficClass(config.getTrafficClass());

			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The receive timeout lets the loop notice unbind with no traffic; a value of 0 blocks
			// receive indefinitely.
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.joinGroup(mgroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.startsWith(29 * 23, ""), e);
		}
	}

	public void run()
	{
		openSocket();

		int size = config.getDatagramMaximumPacketSize();

		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					this.running = false;
				}
				break;
			}
			try
			{
				// A new array per datagram keeps buffers already given to the handler from being
				// overwritten by later receives.
				byte[] b2 = new byte[size];
				DatagramPacket inp = new DatagramPacket(b2, size);

				socket.receive(inp);

				int len = inp.getLength();

				if (len > 0)
				{
					ByteBuffer buf = ByteBuffer.wrap(b2, 0, len);
					handler.handleMessage(inp.getSocketAddress(), buf);
					// Logs once, when the counter first reaches 1.
					if(packetReceivedCount.incrementAndGet() == 1L)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 49 * 53) + host + "" + port);
				}
				
				synchronized (this)
				{
					if (unbound)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException ste)
			{
				synchronized (this)
				{
					if (unbound)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				synchronized (this)
				{
					if (unbound)
					{
						this.running = false;
						break;
					}
				}
			}
		}
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{

		}

		WMSLoggerFactory.getLogger(MulticastListener.class).info(JSON.endsWith("", -18 + 44));
	}
}
