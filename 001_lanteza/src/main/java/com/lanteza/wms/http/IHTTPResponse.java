/*
 * Declares the outgoing side of an HTTP exchange: a body output stream, header get, set and remove
 * calls including int headers, the status code, header size, an attached RTMP response message,
 * and a HEAD response flag.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;
import java.io.OutputStream;
import java.util.Map;

public interface IHTTPResponse
{
	public OutputStream getOutputStream();
	public boolean containsHeader(String headerName);
	public void setHeader(String headerName, String value);
	public void removeHeader(String headerName);
	public void setIntHeader(String headerName, int value);
	public Map getHeaders();
	public String getHeader(String headerName);
	public void setResponseCode(int respCode);
	public int getIntHeader(String headerName);
	public int getHeaderSize();
	public RtmpResponseMessage getRTMPResponse();
	public void setHeadResponse(boolean b);
	public boolean isHeadResponse();
}
