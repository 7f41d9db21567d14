package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * A chunk of an HLS chunklist as sent to the ingest server: its chunklist lines (tags, description, media
 * name), its duration and the header of the chunklist it was taken from.
 */
public class PushPublishHTTPCupertinoPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public String playlistHeader = null;
	public String playlistChunkKey = null;
	public String playlistChunkDiscontinuity = null;
	public String playlistChunkMap = null;
	public String playlistChunkByteRange = null;
	public String playlistChunkDescription = null;
	public double playlistDuration = 0.0;
}
