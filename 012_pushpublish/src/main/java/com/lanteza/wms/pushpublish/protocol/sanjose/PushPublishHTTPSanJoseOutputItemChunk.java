package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/** An HDS fragment to send; its playlist entry is made when it is sent */
public class PushPublishHTTPSanJoseOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	public PushPublishHTTPSanJoseOutputItemChunk()
	{
		super(0, null);
	}
}
