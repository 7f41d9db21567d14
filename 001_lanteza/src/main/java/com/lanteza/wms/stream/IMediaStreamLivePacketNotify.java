/*
 * Receives a stream's live packets, one packet per call.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamLivePacketNotify
{
	public void onLivePacket(IMediaStream stream, AMFPacket packet);
}
