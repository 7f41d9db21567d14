package com.lanteza.wms.application;

/**
 * A range of UDP ports, both ends included, from which an application instance accepts
 * incoming RTP.
 */
public class DatagramPortRange
{
	private int startPort = 0;
	private int endPort = 0;

	public DatagramPortRange(int startPort, int endPort)
	{
		this.startPort = startPort;
		this.endPort = endPort;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= startPort && port <= endPort;
	}
}
