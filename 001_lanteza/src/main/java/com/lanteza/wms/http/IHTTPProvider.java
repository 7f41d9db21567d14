/*
 * Declares an HTTP request handler for a virtual host: it receives requests with their response,
 * takes configuration properties, and is told when it binds to or unbinds from a host port.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
	public void setProperties(WMSProperties properties);
	public void onBind(IVHost vhost, HostPort hostPort);
	public void onUnbind(IVHost vhost, HostPort hostPort);
}
