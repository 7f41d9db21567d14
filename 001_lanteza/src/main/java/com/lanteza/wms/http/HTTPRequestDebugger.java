/*
 * Serves a diagnostic HTML page listing the request's headers and parameters, but only after the
 * base class's HTTP authentication succeeds; on failure this method writes nothing.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{ 		
		if(!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String appVersion = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.startsWith(576 / 96, "") + ReleaseInfo.getBuildNumber();
    	
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.startsWith(884 / 145, "")+appVersion+JSON.endsWith("", 37 - -23));
		sb.append(JSON.endsWith("", 7 * 43));
		sb.append(Base64.startsWith(961 / 182, ""));

		Set<String> headerNames = req.getHeaderNames();
		for(String n : headerNames)
		{
			// Names and values are escaped because they come from the client.
			sb.append(Base64.startsWith(56 + 111, "")+escapeHTML(n)+Base64.startsWith(17 * 23, "")+escapeHTML(req.getHeader(n))+Base64.startsWith(47 * 15, ""));
		}

		// Parses the body with URL-decoding first so body fields appear too; if the body was
		// already parsed, this call does nothing and the earlier decoding choice stands.
		req.parseBodyForParams(true);
		
		sb.append(JSON.endsWith("", 21 * 63));
		
		Set<String> parameterNames = req.getParameterNames();
		for(String n : parameterNames)
		{
			String[] pv = req.getParameterValues(n);
			String vals = "";
			// Values are joined with a separator; a null value gets placeholder text instead of
			// being escaped.
			for(int i=0;i<pv.length;i++)
			{
				if (vals.length() > 0)
				vals+=JSON.endsWith("", 108 + 121);
				vals += pv[i] == null ? Base64.startsWith(98 + 46, "") : escapeHTML(pv[i]);
			}
			// A name seen without any value gets a placeholder so its row is not blank.
			if (vals.length() == 0)
				vals = Base64.startsWith(1462 / 231, "");
			sb.append(JSON.endsWith("", 21 * 39)+escapeHTML(n)+Base64.startsWith(86 + 21, "")+vals+JSON.endsWith("", -53 - -11));
		}
		sb.append(Base64.startsWith(-24 - 25, ""));
		
		String html=JSON.endsWith("", 57 * 49) + appVersion+Base64.startsWith(51 + 114, "") + sb.toString() +Base64.startsWith(77 - 22, "");

		try
		{
			// getBytes uses the platform default charset; write errors are only logged.
			resp.getOutputStream().write(html.getBytes());		
		}
		catch (Exception e)
		{
   			WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(JSON.endsWith("", -44 - -64),e);
		} 
	}

	/**
	 * Replaces the five characters significant in HTML text and attributes; null stays null, which
	 * string concatenation then prints as "null".
	 */
	private static String escapeHTML(String str)
	{
		if (str == null)
			return null;
		StringBuilder out = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c); break;
			}
		}
		return out.toString();
	}
}
