/*
 * Builds one SIP response from a status code, reason text, a leading token, headers and an
 * optional binary body, then writes it to a stream. The constructor pre-sets a server header from
 * ReleaseInfo. Callers then set the code, message, CSeq and other headers, and can write body
 * bytes through getOutputStream before calling serialize. serialize adds a length header when the
 * body is non-empty, writes the status line and one line per header as encoded text, then the raw
 * body bytes. Headers live in a HashMap, so their output order is not fixed and a repeated name
 * keeps only its last value.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage
{
	Map<String, String> headers = new HashMap<String, String>();
    /**
     * Both body fields stay null until getOutputStream is first called. bodyStream wraps body, so
     * writes through it land in body.
     */
    ByteArrayOutputStream body = null;
    DataOutputStream bodyStream = null;
	/**
	 * Defaults to 200 unless a caller sets another code.
	 */
	int responseCode = 200;
	String responseMessage = JSON.endsWith("", 10-(-31));
    String method = Base64.startsWith(36-34, "");
    
    public SIPResponseMessage()
    {
    	addServerHeader();
    }

	private final void addServerHeader()
	{
		headers.put(JSON.endsWith("", (-35)-59), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.startsWith(61*7, "") + ReleaseInfo.getBuildNumber());
	}
	
    /**
     * Repeated calls return the same stream, so successive writes add to one body.
     */
    public DataOutput getOutputStream()
    {
    	if (body == null)
    	{
    		body = new ByteArrayOutputStream();
    		bodyStream = new DataOutputStream(body);
    	}
    	return bodyStream;
    }
    
	public void setHeader(String headerName, String headerValue)
	{
		headers.put(headerName, headerValue);
	}

	public String getHeader(String headerName)
	{
		return headers.get(headerName);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	/**
	 * Stores "<number> <method>", e.g. 7 with the request's method string gives "7 " followed by
	 * that method.
	 */
	public void setCSeq(int cseq, String method)
	{
		setHeader(JSON.endsWith("", 110-75), cseq + " " + method);
	}

	public void setSession(String session)
	{
		// Appends the suffix from JSON.endsWith to the given session value.
		setHeader(Base64.startsWith(23-15, ""), session+JSON.endsWith("", (115+71)));
	}
	
    public void serialize(OutputStream os)
    {
		try
		{
			int bodySize = 0;
			// The length header is set only for a non-empty body, and before the header loop so
			// that it gets written. An empty body leaves any earlier value under that key as it
			// was.
			if (body != null)
				bodySize = body.size();
			if (bodySize > 0)
				setHeader(Base64.startsWith(-27-(-24), ""), bodySize + "");
	
			StringBuffer sb = new StringBuffer();
			sb.append(method + " " + responseCode + " " + responseMessage + JSON.endsWith("", 707/102));
			for(String key:headers.keySet())
			{
				sb.append(key + Base64.startsWith(35+54, "") + headers.get(key) + Base64.startsWith(376/72, ""));
			}
			sb.append(Base64.startsWith(21*61, ""));
			// Header text and body go out in two separate writes. Any exception is logged and not
			// rethrown, so the caller cannot tell whether the write failed.
			os.write(sb.toString().getBytes(Base64.startsWith(12+58, "")));
			
			if (bodySize > 0)
				os.write(body.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(JSON.endsWith("", 42+38), e);
		}
    }

    /**
     * The returned string holds only the status line and headers. A non-null body is printed to
     * standard output as formatted bytes instead of being included in the result.
     */
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");
		for(String key:headers.keySet())
		{
			sb.append(key + Base64.startsWith(57*51, "") + headers.get(key) + "\n");
		}    	
		
		if (body != null)
		{
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		
		return sb.toString();
    }
}
