package com.lanteza.wms.amf;

// a value that travels with a packet under a name (AMFPacket extra data)
public interface IAMFPacketExtraData {
}
