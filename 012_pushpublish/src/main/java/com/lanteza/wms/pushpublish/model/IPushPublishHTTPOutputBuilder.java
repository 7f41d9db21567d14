package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * An HTTP push publisher as its PushPublishHTTPPusher drives it: the packetizer it reads, the new chunks
 * it turns into an output item and the HTTP ingest server it sends that item to.
 */
public interface IPushPublishHTTPOutputBuilder
{
	public IApplicationInstance getAppInstance();
	public String getSrcStreamName();
	public String getContextStr();
	public String getLiveStreamPacketizerName();
	public String getIngressDomain();
	public int getIngressPort();
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer);
	public Object getPlaylistLock(ILiveStreamPacketizer liveStreamPacketizer);
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer);
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer);
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastSentChunkId);
	public void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteReader httpByteReader, int chunkDurationTarget);
}
