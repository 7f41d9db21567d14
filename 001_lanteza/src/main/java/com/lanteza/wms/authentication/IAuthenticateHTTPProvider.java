/*
 * An authentication method for HTTP requests to a virtual host, given the request and response.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateHTTPProvider extends IAuthenticate
{
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
}
