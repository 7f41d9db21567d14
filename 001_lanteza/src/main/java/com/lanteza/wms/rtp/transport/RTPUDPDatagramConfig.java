/*
 * Holds per-transport UDP socket options with defaults, and applies the reuse, buffer and
 * traffic-class ones to a MINA datagram session config.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPDatagramConfig
{
	private boolean reuseAddress = true;
	/**
	 * configure does not apply the multicast bind, interface and timeout options; they are only
	 * stored for their getters.
	 */
	private boolean multicastBindToAddress = false;
	private String multicastInterfaceAddress = null;
	private int receiveBufferSize = 1024 * 1024;
	private int sendBufferSize = 64 * 1024;
	private int trafficClass = 0;
	private int multicastTimeout = 50;
	private int datagramMaximumPacketSize = 4096;

	/**
	 * The receive buffer is never smaller than the largest datagram, so a receive buffer of 1024
	 * with a packet size of 4096 gives the socket 4096.
	 */
	public void configure(DatagramSessionConfig sessionConfig)
	{
		sessionConfig.setReuseAddress(reuseAddress);
		sessionConfig.setReceiveBufferSize(Math.max(receiveBufferSize, datagramMaximumPacketSize));
		sessionConfig.setSendBufferSize(sendBufferSize);
		// Zero leaves the socket's default traffic class untouched.
		if (trafficClass != 0)
			sessionConfig.setTrafficClass(trafficClass);
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}
