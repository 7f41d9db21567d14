package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Answers a cross domain policy request of an HTTP provider with the policy file: the provider's
 * crossdomainPath property, else conf/crossdomain.xml under the virtual host's home; 404 when
 * there is none.
 */
public class HTTPCrossdomainHandler
{
	private IVHost vhost = null;
	private String crossdomainPath = null;

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
			crossdomainPath = properties.getPropertyStr("crossdomainPath", crossdomainPath);
	}

	public void handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (vhost == null)
			vhost = this.vhost;
		File file = crossdomainPath != null ? new File(crossdomainPath) : new File(vhost.getHomePath(), "conf" + File.separator + "crossdomain.xml");
		try
		{
			if (!file.isFile())
			{
				resp.setResponseCode(404);
				return;
			}
			byte[] policy = Files.readAllBytes(file.toPath());
			resp.setHeader("Content-Type", "text/xml");
			OutputStream out = resp.getOutputStream();
			out.write(policy);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error("HTTPCrossdomainHandler.handleCrossdomainRequest: " + file, e);
			resp.setResponseCode(500);
		}
	}
}
