package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/** A DASH segment (or init segment) as sent to the ingest server, with the packetizer chunk it was made of */
public class PushPublishHTTPMPEGDashPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public MPEGDashDashChunk chunk = null;
}
