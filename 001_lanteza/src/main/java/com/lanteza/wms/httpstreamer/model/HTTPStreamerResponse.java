/*
 * Wraps an RTMP-layer response message as an HTTP response, passing a forced content length
 * through to it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage resp)
	{
		super(resp);
	}

	public void setForcedContentLength(long len)
	{
		resp.setForcedContentLength(len);
	}
}
