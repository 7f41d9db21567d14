package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/** An HDS fragment as sent to the ingest server, with the packetizer chunk it was made of */
public class PushPublishHTTPSanJosePlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public LiveStreamPacketizerSanJoseChunk chunk = null;
}
