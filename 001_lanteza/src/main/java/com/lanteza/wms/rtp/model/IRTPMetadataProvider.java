package com.lanteza.wms.rtp.model;

public interface IRTPMetadataProvider
{
	// the onMetaData data packet for the stream, or null
	public byte[] getMetadataPacket(RTPStream rtpStream);
}
