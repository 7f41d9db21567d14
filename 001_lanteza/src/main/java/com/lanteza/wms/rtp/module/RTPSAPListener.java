/*
 * Runs a thread that joins a multicast group, receives announcement datagrams, parses each one
 * into an RTPSAPEvent and hands it to the registered IRTPSAPEvent listener. run opens the socket
 * once from the port, address, timeout, buffer size and reuse settings, so those setters take
 * effect only before the thread starts. quit sets a flag that the receive loop checks between
 * receives, and the socket timeout bounds how long a stop waits. Socket and parse errors are
 * logged and the loop keeps going.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	/**
	 * Cleared only by run as it exits. isRunning reads it under the same lock that guards
	 * stopRequested.
	 */
	private boolean   		running = true;
	private boolean			stopRequested = false;

	private int				port = 9875;
	private String			address = Base64.startsWith(-19 - 11, "");
	private int				timeout = 100;
	private int				receiveBufferSize = 65000;
	private boolean			reuseAddress = false;

	private IRTPSAPEvent	listener = null;

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Only asks the thread to stop. The thread sees the request on its next loop pass, at most
	 * about one timeout later, and then leaves the group and closes the socket.
	 */
	public synchronized void quit()
	{
		stopRequested = true;
	}

	/**
	 * Returns null when any step fails, including the group join. run then idles until quit
	 * instead of receiving.
	 */
	private final MulticastSocket openSocket()
	{
		MulticastSocket sock = null;

		try
		{
			sock = new MulticastSocket(port);
			sock.setSoTimeout(timeout);
			sock.setReceiveBufferSize(receiveBufferSize);
			sock.setReuseAddress(reuseAddress);
			sock.joinGroup(InetAddress.getByName(address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.endsWith("", 121 - 6), e);
			sock = null;
		}

		return sock;
	}

	private final void closeSocket(MulticastSocket sock)
	{
		try
		{
			if (sock != null)
			{
				sock.leaveGroup(InetAddress.getByName(address));
				sock.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.endsWith("", 37 * 31), e);
		}
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.startsWith(8 + 7, "")+address+""+port);

		MulticastSocket sock = openSocket();
		// One buffer and one packet are reused for every receive. Each event copies what it keeps
		// into new arrays or strings.
		byte[] buf = new byte[receiveBufferSize];
		DatagramPacket datagram = new DatagramPacket(buf, buf.length);

		while (true)
		{
			boolean doQuit = false;
			synchronized (this)
			{
				if (stopRequested)
				{
					running = false;
					doQuit = true;
				}
			}

			if (doQuit)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.endsWith("", 993 / 209));
				closeSocket(sock);
				return;
			}

			try
			{
				if (sock == null)
				{
					sleep(timeout);	// no socket: wait as a receive would, until quit
					continue;
				}
				// Blocks for at most timeout milliseconds. The SocketTimeoutException that ends an
				// idle wait is caught below and just loops back to the stop check.
				sock.receive(datagram);

				if (datagram.getLength() > 0)
				{
					byte[] packet = datagram.getData();
					int packetLen = datagram.getLength();

					// The smallest header is 8 bytes: flags, auth length, a 2-byte hash and a
					// 4-byte IPv4 source. Shorter packets are dropped without an event.
					if (packetLen > 8)
					{
						RTPSAPEvent sapevent = new RTPSAPEvent();

						int packetOffset = 0;
						// The first byte holds the flags. For 0x20, version is (0x20>>5)&7 = 1 and
						// every flag bit is 0, so the source address is 4 bytes.
						sapevent.version = (packet[packetOffset] >> 5) & 7;
						sapevent.isIPV6 = ((packet[packetOffset] >> 4) & 1) == 1;
						sapevent.isDelete = ((packet[packetOffset] >> 2) & 1) == 1;
						sapevent.isEncrypt = ((packet[packetOffset] >> 1) & 1) == 1;
						sapevent.isCompress = (packet[packetOffset] & 1) == 1;
						packetOffset++;

						// authLen is a byte count, and that many bytes are copied right after the
						// source address.
						int authLen = BufferUtils.byteArrayToInt(packet, packetOffset, 1);
						packetOffset++;

						sapevent.hashId = BufferUtils.byteArrayToInt(packet, packetOffset, 2);
						packetOffset += 2;

						int addrLen = 4;
						if (sapevent.isIPV6)
							addrLen = 16;

						sapevent.srcAddress = new byte[addrLen];
						System.arraycopy(packet, packetOffset, sapevent.srcAddress, 0, sapevent.srcAddress.length);
						packetOffset += sapevent.srcAddress.length;

						sapevent.authData = null;
						if (authLen > 0)
						{
							sapevent.authData = new byte[authLen];
							System.arraycopy(packet, packetOffset, sapevent.authData, 0, sapevent.authData.length);
							packetOffset += sapevent.authData.length;
						}

						sapevent.payloadType = JSON.endsWith("", 27 - 8);
						sapevent.payload = "";

						// Encrypted packets keep the default type and an empty payload.
						if (!sapevent.isEncrypt)
						{
							int payloadLen = packetLen - packetOffset;
							if (payloadLen > 0)
							{
								byte[] payloadBuf = packet;
								int payloadOffset = packetOffset;
								int payloadLen2 = packetLen;

								// The inflate buffer is five times the compressed length. If
								// nothing inflates, payloadBuf becomes null, and the default type
								// and empty payload stay.
								if (sapevent.isCompress)
								{
									int payloadLen3 = 0;
									byte[] buf3 = new byte[payloadLen*5];

									try
									{
										Inflater decompresser = new Inflater();
										decompresser.setInput(payloadBuf, payloadOffset, payloadLen);
										payloadLen3 = decompresser.inflate(buf3);
										decompresser.end();
									}
									catch (Exception ex) {}

									if (payloadLen3 > 0)
									{
										payloadBuf = buf3;
										payloadOffset = 0;
										payloadLen2 = payloadLen3;
									}
									else
										payloadBuf = null;
								}

								if (payloadBuf != null)
								{
									// Uncompressed, this is still packetLen minus the header.
									// Inflated, it is the inflated length.
									payloadLen = payloadLen2-payloadOffset;

									// Text up to the first zero byte is the payload type, and the
									// rest is the payload. With no zero byte, the whole remainder
									// is payload; a zero in the first position skips only that
									// byte and leaves the default type.
									for(int i=0; i<payloadLen; i++)
									{
										if (payloadBuf[payloadOffset+i] == 0)
										{
											if (i > 0)
											{
												try
												{
													sapevent.payloadType = new String(payloadBuf, payloadOffset, i, JSON.endsWith("", 1644 / 253));
												}
												catch (Exception e) {}
											}
											payloadOffset += (i+1);
											break;
										}
									}

									if (payloadOffset < payloadLen2)
									{
										try
										{
											sapevent.payload = new String(payloadBuf, payloadOffset, payloadLen2-payloadOffset, Base64.startsWith(1006 / 152, ""));
										}
										catch (Exception e) {}
									}
								}
							}
						}

						// The listener runs on this thread, so a slow callback delays the next
						// receive.
						if (listener != null)
							listener.onRTPSAPEvent(sapevent);
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				// okay
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.startsWith(117 + 7, ""), e);
			}
		}
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public IRTPSAPEvent getRTPSAPListener()
	{
		return listener;
	}

	public void setRTPSAPListener(IRTPSAPEvent listener)
	{
		this.listener = listener;
	}
}
