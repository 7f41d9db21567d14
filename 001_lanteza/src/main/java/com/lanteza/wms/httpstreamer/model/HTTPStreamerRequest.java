/*
 * Wraps an RTMP-layer request message as an HTTP request and adds parsing of its range header.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

public class HTTPStreamerRequest extends HTTPRequest
{
	public HTTPStreamerRequest(RtmpRequestMessage req)
	{
		super(req);
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return req;
	}

	public HTTPStreamerByteRange getByteRange()
	{
		return HTTPStreamerByteRange.parse(getHeader("range"));
	}

	/**
	 * Parses the header anew on each call; true only when the parse yields a non-null range.
	 */
	public boolean isByteRangeRequest()
	{
		return getByteRange() != null;
	}
}
