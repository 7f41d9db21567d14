/*
 * Returns a boolean verdict on an HTTP streamer request that arrives on a host port for a path.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.server.RtmpRequestMessage;

public interface IVHostHTTPStreamerRequestValidator
{
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage message, HostPort hostPort, String path);
}
