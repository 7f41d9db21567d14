package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

/**
 * With datagram port sharing on, all RTP streams use one unicast transport, so that several streams can
 * use one local port; multicast streams keep a transport each.
 */
public class UDPPortSharingManager
{
	private UDPPortManager udpPortManager = null;
	private IUDPTransport sharedTransport = null;

	public UDPPortSharingManager(UDPPortManager udpPortManager)
	{
		this.udpPortManager = udpPortManager;
	}

	public synchronized IUDPTransport getTransport(boolean multicast)
	{
		if (multicast || !udpPortManager.isDatagramPortSharing())
			return null;
		if (sharedTransport == null)
			sharedTransport = new RTPUDPTransportMina(true);
		return sharedTransport;
	}
}
