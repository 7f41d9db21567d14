package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

// the identification request of a tunnelled (HTTP) RTMP client, sent before it opens its session:
// the server has no identity to give, the client then goes on with the open request
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		responseMessage.setResponseCode(404);
	}
}
