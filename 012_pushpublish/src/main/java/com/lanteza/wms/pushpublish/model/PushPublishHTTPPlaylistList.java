package com.lanteza.wms.pushpublish.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one playlist (rendition) as sent to the ingest server and the number that the next entry gets.
 */
public class PushPublishHTTPPlaylistList
{
	public List<PushPublishHTTPPlaylistEntry> entries = new ArrayList<PushPublishHTTPPlaylistEntry>();
	// media sequence and fragment numbers start at 1
	public long nextChunkId = 1;
	public boolean markEntryAsDiscontinuity = false;
	public long bitrate = 0;
}
