/*
 * init binds a packetizer to a stream name, a packetizer name, an application instance and a
 * definition. handlePacket, startStream and resetStream pass the stream's events on, touch marks
 * activity by timecode, and shutdown ends it.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

// packetizes a live stream for an HTTP streaming format (chunks, fragments); one for each stream and packetizer name
public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void touch(long timecode);
	public void shutdown();
	public boolean isActive();
	public WMSProperties getProperties();
	/**
	 * The id is assigned from outside through setLiveStreamPacketizerId.
	 */
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	/**
	 * The repeater flag has no setter here, while the repeater-edge flag does.
	 */
	public boolean isRepeater();
	public boolean isRepeaterEdge();
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public long getRepeaterLastSeqence();
}
