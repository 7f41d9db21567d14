/*
 * Wraps an RtmpResponseMessage as the response handed to HTTP providers, forwarding header, status
 * and output calls to it. Header names are matched exactly, unlike the request side, which
 * lower-cases them.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{
	protected RtmpResponseMessage resp = null;
	
	/**
	 * Kept only in this object; nothing here passes it on to the wrapped message.
	 */
	private boolean headResponse = false;
	
	/**
	 * Leaves resp null, so a subclass must set it before any forwarding method is called.
	 */
	protected HTTPResponse() 
	{
	}


	public HTTPResponse(RtmpResponseMessage resp)
	{
		this.resp = resp;
		// Initialises the wrapped message's HTTP headers before any provider can set or read them.
		resp.initHeadersHTTP();
	}
	
	@Override
	public OutputStream getOutputStream()
	{
		return resp.getOutputStream();
	}

	@Override
	public boolean containsHeader(String headerName) 
	{
		Map<String,String> headersMap = resp.getHeaders();
		if (headersMap.containsKey(headerName))
			return true;
		return false;
	}

	@Override
	public void setHeader(String headerName, String value) 
	{
		resp.setHeader(headerName, value);
	}

	@Override
	public void removeHeader(String headerName) 
	{
		resp.removeHeader(headerName);
	}

	@Override
	public void setIntHeader(String headerName, int value) 
	{
		// Stored as a decimal string, so 200 becomes "200".
		resp.setHeader(headerName, ""+value);
	}
	
	@Override
	public Map getHeaders()
	{
		// Returns the wrapped message's own map as it gives it.
		return resp.getHeaders();
	}

	@Override
	public String getHeader(String headerName)
	{
		Map<String,String> headersMap = resp.getHeaders();
		return headersMap.get(headerName);
	}
		
	@Override
	public void setResponseCode(int respCode)
	{
		resp.setResponseCode(respCode);
	}
	
	@Override
	public int getIntHeader(String headerName) 
	{
		try
		{
			Map<String,String> headersMap = resp.getHeaders();
			String val = headersMap.get(headerName);
			if (val == null)
				return 0;
			int result = Integer.parseInt(val);
			return result;
		}
		catch (Exception ex)
		{
			return 0;
		}
	}
	

	@Override
	public int getHeaderSize()
	{
		return resp.getHeaderSize();
	}
	
	public RtmpResponseMessage getRTMPResponse()
	{
		return resp;
	}
		
	
	@Override
	public void setHeadResponse(boolean b) {
		this.headResponse = b;
	}

	@Override
	public boolean isHeadResponse() {
		return this.headResponse;
	}

}
