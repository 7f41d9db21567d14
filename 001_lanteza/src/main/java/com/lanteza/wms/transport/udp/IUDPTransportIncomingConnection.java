package com.lanteza.wms.transport.udp;

// a bound incoming UDP listener, handed back to its transport to unbind
public interface IUDPTransportIncomingConnection
{
}
