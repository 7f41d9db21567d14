/*
 * Dispatches one request to the HTTP providers on its host port, wrapping request and response
 * once and passing the same wrappers to each provider in list order. A provider implementing
 * IHTTPProvider2 can decline by path, and the first onHTTPRequest that returns normally ends the
 * loop.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		HostPort hostPort = request.getHostPort();
		
		List<IHTTPProvider> httpProviders = null;
		if (hostPort != null)
			httpProviders = hostPort.getHttpProviders();
		
		// No host port or no provider list means this method writes nothing to the response.
		if (httpProviders == null)
			return;
		
		IHTTPRequest httpRequest = new HTTPRequest(request);
		IHTTPResponse httpResponse = new HTTPResponse(response);
 
		String path = request.getPath();
		Iterator<IHTTPProvider> iter = httpProviders.iterator();
		while(iter.hasNext())
		{
			try
			{
				IHTTPProvider httpProvider = iter.next();
				if (httpProvider == null)
					continue;
				if (httpProvider instanceof IHTTPProvider2)
				{
					if (!((IHTTPProvider2)httpProvider).canHandle(path))
						continue;
				}
				httpProvider.onHTTPRequest(request.getVHost(), httpRequest, httpResponse);
				break;
			}
			catch(Exception e)
			{
				// A failing provider is logged and the next is tried with the same response
				// object.
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.startsWith(1140 / 204, ""), e);
			}
		}
	}
	
}
