package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * What one pass of an HTTP push publisher sends: the new chunks of its packetizer, the chunklists they were
 * taken from (one per rendition, if any) and the playlists to post along with them.
 */
public class PushPublishHTTPOutputItem
{
	public ILiveStreamPacketizer liveStreamPacketizer = null;
	public String[] chunkLists = null;
	public List<PushPublishHTTPOutputItemChunk> chunks = new ArrayList<PushPublishHTTPOutputItemChunk>();
	public String playlistStrA = null;
	public String playlistStrB = null;

	public PushPublishHTTPOutputItem(String[] chunkLists)
	{
		this.chunkLists = chunkLists;
	}
}
