/*
 * Declares the view of an incoming HTTP request: method, URI, URL, path and query string; headers
 * as single values, ints, a name set and a map; parameters with multiple values; the body as a
 * stream or raw bytes; connection details; and a HEAD flag.
 */
package com.lanteza.wms.http;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	/**
	 * Parameters in a request body can be parsed into the parameter set on request, with an
	 * optional URL decode flag.
	 */
	public void parseBodyForParams(boolean urlDecode);
	public void parseBodyForParams();
	public String getHeader(String header);
	public int getIntHeader(String header);
	public Set<String> getHeaderNames();
	public Map<String, String> getHeaderMap();
	public String getMethod();
	public String getQueryString();
	public int getContentLength();
	public String getRequestURI();
	public String getRequestURL();
	public String getContentType();
	public String getParameter(String name);
	public Set<String> getParameterNames();
	public String[] getParameterValues(String name);
	public Map<String, List<String>> getParameterMap();
	public InputStream getInputStream();
	public String getProtocol();
	public String getScheme();
	public String getServerName();
	public int getServerPort();
	public String getRemoteAddr();
	public String getRemoteHost();
	public boolean isSecure();
	public Locale getLocale();
	public String getPath();
	public byte[] getHeaderBytes();
	public byte[] getMsgBytes();
	public boolean isHeadRequest();
}
