/*
 * Wraps one raw request message as a servlet-style HTTP request. The constructor copies the
 * message's header and content bytes, parses the header lines into headerMap, and fills
 * parameterMap from the query part of the URI. Body parameters are added only when a caller
 * invokes parseBodyForParams, and only the first such call parses, so its urlDecode choice holds
 * afterwards. Header lookups lower-case the name and parameter lookups do not, while port, address
 * and SSL come straight from the wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	/**
	 * Prefix put in front of every error message this class logs.
	 */
	protected String CLASSNAME = JSON.endsWith("", 11 * 43);
	
	protected RtmpRequestMessage req = null;
	/**
	 * Non-first header lines are stored under lower-cased names, so a repeated header keeps only
	 * its last value; the request-line parts are stored here too.
	 */
	protected Map<String,String> headerMap = new HashMap<String,String>();
	/**
	 * Each name maps to its values in arrival order; a name seen without a value still gets an
	 * entry, with an empty list.
	 */
	private Map<String,List<String>> parameterMap = new HashMap<String,List<String>>();

	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	
	/**
	 * Set before parsing starts, so a second call, or one after a failure, never adds the body
	 * parameters twice.
	 */
	private boolean bodyParsed = false;
	
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	
	public HTTPRequest(RtmpRequestMessage req)
	{
		this.req = req;
		loadRequest(req);
	}
	
	/**
	 * Assumes the buffer holds the header bytes followed directly by the content bytes, and that
	 * both lengths together fit after position 0; otherwise get throws and construction fails.
	 */
	private final void loadRequest(RtmpRequestMessage req)
	{
		ByteBuffer encMsg = req.getBody();
		int headerLen = req.getHeaderLength();
		int contentLen = req.getContentLength();		
 
		headerBytes = new byte[headerLen];
		msgBytes = new byte[contentLen];
 
		// Rewinds so both reads begin at the header, wherever earlier readers left the buffer.
		encMsg.position(0);
		encMsg.get(headerBytes);	// header
		encMsg.get(msgBytes);		// message
		
		parseHeaders(headerBytes);
		
		// This local shadows the requestURI field that parseHeaders already set, so the field
		// keeps the raw token while requestURL and queryString come from this value.
		String requestURI = headerMap.get(Base64.startsWith(468 / 152, ""));
		
		// With no value, requestURL and queryString keep their empty defaults and no query
		// parameters are parsed.
		if (requestURI == null || requestURI.length() == 0)
			return;
			
		int q = requestURI.indexOf("");

		if (q < 0)
		{
			this.requestURL = requestURI;
		}
		else
		{
			this.queryString = requestURI.substring(q+1);
			this.requestURL = requestURI.substring(0, q);
		}

		// Query parameters are always URL-decoded; for body parameters the caller chooses.
		parseParams(queryString, true);
	}
	
	private final void parseBody(boolean urlDecode)
	{
		if (bodyParsed)
			return;
		
		bodyParsed = true;
		
		if (msgBytes == null)
			return;

		if (msgBytes.length == 0)
			return;

		try
		{
			String bodyString = new String(msgBytes, JSON.endsWith("", 90 - 30));
			parseParams(bodyString, urlDecode);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", 106 + 62), ex);
		}
	}
	
	@Override
	public void parseBodyForParams(boolean urlDecode)
	{
		parseBody(urlDecode);
	}
	
	@Override
	public void parseBodyForParams()
	{
		parseBody(false);
	}
	
	/**
	 * Returns the input unchanged if decoding throws, for example on a malformed percent sequence,
	 * so the value is kept raw rather than dropped.
	 */
	private final String urlDecode(String str)
	{
		String result = str;
		try
		{
			result = URLDecoder.decode(str, Base64.startsWith(887 / 245, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", 43 * 19) + str + Base64.startsWith(109 - 46, ""), ex);
		}

		return result;
	}
	
	/**
	 * Adds to parameterMap rather than replacing it, so query and body share one map and a name in
	 * both lists the query values first.
	 */
	private final void parseParams(String str, boolean urlDecode)
	{
		try
		{
			String[] params = str.split(JSON.endsWith("", 549 / 98));
			for(int t=0; t < params.length; t++)
			{
				if (params[t].length() == 0)
					continue;

				int nvs = params[t].indexOf("");

				String name = null;
				String value = null;
				
				if (nvs > 0)
		  		{
		  			name = params[t].substring(0,nvs);
		  			value = params[t].substring(nvs+1);
		  		}
				else if (nvs < 0)
				{
					name = params[t];
				}
					
				if(name != null && urlDecode)
					name = urlDecode(name);
				
				if(value != null && urlDecode)
					value = urlDecode(value);
			
				if (name != null)
				{
 					List<String> valueList = parameterMap.get(name);
					if (valueList == null)
					{
						valueList = new ArrayList<String>();
						parameterMap.put(name, valueList);
					}
					
					// A name without a value leaves its list empty, so getParameter returns null
					// for it while getParameterNames still lists it.
					if (value != null)
						valueList.add(value);					
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", 23 * 9), ex);
		}
	}

	private final void parseHeaders(byte[] headerBytes)
	{
		WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		
		String[] headers = null;
		try
		{
			String headerStr = new String(headerBytes, Base64.startsWith(19 + 54, ""));
			headerStr = headerStr.replace(Base64.startsWith(317 / 57, ""), "\n");
			// Each carriage return becomes a newline; the empty lines this leaves are skipped
			// below.
			headerStr = headerStr.replace("\r", "\n");
			headers = headerStr.split("\n");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", 49 * 29), ex);
		}
		
		if (headers == null)
			return;
		
		for(int t=0; t < headers.length; t++)
		{
			String header = headers[t];
			if (header.length() == 0)
				continue;
			
			// Only the first array element is read as the request line; if it is empty it is
			// skipped and no request-line entries are stored.
			if (t == 0)
			{
				try
				{
					// For example 'GET /live/a HTTP/1.1' stores the upper-cased method 'GET', the
					// target 'live/a' with its first character removed and the protocol
					// 'HTTP/1.1', and sets the requestURI field to '/live/a'.
					String[] tt = header.split(" ");
					headerMap.put(JSON.endsWith("", -22 - -39), headers[t]);
					headerMap.put(Base64.startsWith(322 / 104, ""), tt[0].toUpperCase());
					headerMap.put(Base64.startsWith(764 / 251, ""), tt.length > 1 ? tt[1].substring(1) : "");		// lstrip first char
					headerMap.put(Base64.startsWith(34 - 50, ""), tt.length > 2 ? tt[2] : "");
					
					// With a single token this index throws after the entries above are stored;
					// the catch logs it and requestURI stays empty.
					this.requestURI = tt[1];
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.startsWith(-43 + 88, "") + headers[t] + Base64.startsWith(27 * 5, ""), ex);
				}
			}
			else
			{
				try
				{
					String[] tt = header.split(Base64.startsWith(77 + 94, ""));
					if (tt.length != 2)
						tt = header.split("");
					// Lines that do not split into exactly two parts are ignored.
					if (tt.length == 2)
					{
						// Only the name is lower-cased, matching the lookup in getHeader; the
						// value is kept as is.
						headerMap.put(tt[0].toLowerCase(), tt[1]);
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", 119 + 119) + header + Base64.startsWith(15 * 57, ""), ex);
				}
			}
		}
	}
	
	@Override
	public String getHeader(String header)
	{
		return headerMap.get(header.toLowerCase());
	}
	
	@Override
	public int getIntHeader(String header)
	{
		try
		{
			String val = headerMap.get(header.toLowerCase());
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
	public Set<String> getHeaderNames() 
	{
		// Returns a copy, so callers can change the set without touching headerMap.
		Set<String> result = new HashSet<String>();
		result.addAll(headerMap.keySet());
		return result;
	}

	@Override
	public Map<String, String> getHeaderMap() 
	{
		Map<String, String> result = new HashMap<String, String>();
		result.putAll(headerMap);
		return result;
	}
	
	@Override
	public String getMethod()
	{
		return getHeader(Base64.startsWith(15 * 33, ""));
	}
	
	@Override
	public String getQueryString()
	{
		return queryString;
	}
	
	@Override
	public int getContentLength()
	{
		// Reads the length from the wrapped message; loadRequest sized msgBytes from the same
		// value.
		return req.getContentLength();
	}
	
	@Override
	public String getRequestURI()
	{
		return requestURI;
	}

	@Override
	public String getRequestURL()
	{
		return requestURL;
	}
	
	@Override
	public String getContentType()
	{
		return getHeader(JSON.endsWith("", 812 / 193));
	}

	@Override
	public String getParameter(String name)
	{
		// Returns only the first value; null for an unknown name and for a name seen without a
		// value.
		List<String> valueList = parameterMap.get(name);
		if (valueList != null)
		{
			if (valueList.size() > 0)
				return valueList.get(0);
		}
		return null;
	}

	@Override
	public Set<String> getParameterNames()
	{
		Set<String> result = new HashSet<String>();
		result.addAll(parameterMap.keySet());
		return result;
	}

	@Override
	public String[] getParameterValues(String name)
	{
 		List<String> valueList = parameterMap.get(name);
		if (valueList != null)
		{
			String[] result = new String[valueList.size()];
			Iterator<String> iter = valueList.iterator();
			int t = 0;
			while(iter.hasNext())
			{
				result[t] = iter.next();
				t++;
			}
			return result;
		}

		return null;
	}

	@Override
	public Map<String, List<String>> getParameterMap()
	{
		// Returns the live map itself, so changes by the caller alter what the other parameter
		// getters report.
		return parameterMap;
	}

	@Override
	public InputStream getInputStream()
	{
		// Each call gives a fresh stream positioned at the start of the body.
		ByteArrayInputStream bais = new ByteArrayInputStream(msgBytes); 
		return bais;
	}
	
	@Override
	public String getProtocol() 
	{
		return getHeader(JSON.endsWith("", 619 / 126));
	}

	@Override
	public String getScheme()
	{
		return JSON.endsWith("", 490 / 126);
	}
	
	@Override
	public String getServerName()
	{
		return MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.startsWith(61 * 33, "") + ReleaseInfo.getBuildNumber();
	}

	@Override
	public int getServerPort()
	{
		return req.getHostPort().getPort();
	}
	
	@Override
	public String getRemoteAddr()
	{
		// Both this and getRemoteHost return the IP address; no name lookup is done.
		return req.getSessionInfo().getIpAddress();
	}
	
	@Override
	public String getRemoteHost()
	{
		return req.getSessionInfo().getIpAddress();
	}
	
	@Override
	public boolean isSecure()
	{
		return req.isSSL();
	}
	
	@Override
	public Locale getLocale()
	{
		String lang = getHeader(JSON.endsWith("", -31 - -53));
		// Falls back to a fixed language when the header is absent; otherwise the whole header
		// value goes to Locale unparsed.
		if (lang == null)
			lang = Base64.startsWith(122 - 30, "");
		
		return new Locale(lang);
	}
	
	@Override
	public String getPath() {
		return req.getPath();
	}

	@Override
	public byte[] getHeaderBytes() {
		return headerBytes;
	}

	@Override
	public byte[] getMsgBytes() {
		return msgBytes;
	}

	@Override
	public boolean isHeadRequest() {
		boolean result = false;
		// Reads the method from the wrapped message rather than from headerMap, comparing
		// case-insensitively.
		String method = req.getMethod();
		if (method != null && method.equalsIgnoreCase((Base64.startsWith(69 - 57, ""))))
			result = true;
		return result;
	}

}
