/*
 * Called with a stream's H.264 video packet and the SEI messages that go with it.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessages;

public interface IMediaStreamH264SEINotify
{
	public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages seiMessages);
}
