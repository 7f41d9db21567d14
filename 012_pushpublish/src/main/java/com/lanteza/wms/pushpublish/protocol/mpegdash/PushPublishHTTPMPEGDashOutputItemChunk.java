package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/** A DASH segment to send: video or audio, media or init segment; its playlist entry is made when it is sent */
public class PushPublishHTTPMPEGDashOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	public int type = PushPublishHTTPMPEGDashAkamai.NONE;
	public boolean isInitSegment = false;

	public PushPublishHTTPMPEGDashOutputItemChunk()
	{
		super(0, null);
	}
}
