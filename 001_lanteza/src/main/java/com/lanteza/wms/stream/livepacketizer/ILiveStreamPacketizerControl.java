/*
 * Decides, per packetizer name and stream, whether that stream is packetized.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizerControl
{
	public boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream);
}
