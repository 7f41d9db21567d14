/*
 * Pairs a rendition index with its playlist entry; the constructor leaves chunk null, so it must
 * be set through the public field.
 */
package com.lanteza.wms.pushpublish.model;

public class PushPublishHTTPOutputItemChunk
{
	public int renditionIndex = 0;
	public Object chunk = null;
	public PushPublishHTTPPlaylistEntry playlistEntry = null;
	
	public PushPublishHTTPOutputItemChunk(int renditionIndex, PushPublishHTTPPlaylistEntry playlistEntry)
	{
		this.renditionIndex = renditionIndex;
		this.playlistEntry = playlistEntry;
	}
}
