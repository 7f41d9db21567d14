package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/** An HLS chunk to send, with the chunklist entry that it gets */
public class PushPublishHTTPCupertinoOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	public PushPublishHTTPCupertinoOutputItemChunk(int renditionIndex)
	{
		super(renditionIndex, new PushPublishHTTPCupertinoPlaylistEntry());
	}
}
