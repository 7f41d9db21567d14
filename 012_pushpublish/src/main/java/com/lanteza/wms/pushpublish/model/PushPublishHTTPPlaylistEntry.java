package com.lanteza.wms.pushpublish.model;

/**
 * One chunk of a playlist that was sent to the ingest server: its name there, its number in the playlist
 * and whether it fell out of the playlist window (then it is deleted on the server).
 */
public class PushPublishHTTPPlaylistEntry
{
	public String playlistChunkMediaName = null;
	public long chunkListId = -1;
	public boolean delete = false;
}
