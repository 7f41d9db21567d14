/*
 * The constructor parses the header text once into method, path, query parameters and lower-cased
 * headers; the body and MINA session are attached afterwards by setters. Header lookups ignore
 * case, query lookups do not.
 */
package com.lanteza.wms.server;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * An HTTP request to the command interface: request line, headers (names compared without case),
 * query parameters and body.
 */
public class CommandInterfaceRequestMessage
{
	private String method = null;
	private String path = null;
	private String protocolStr = null;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> queryParams = new HashMap<String, String>();
	private byte[] body = null;
	private IoSession ioSession = null;

	// header: the request line and header lines, without the blank line that ends them
	public CommandInterfaceRequestMessage(String header)
	{
		String[] lines = header.split("\r\n");
		// Lines are split on CRLF only and tokens on single spaces. 'GET /stats?a=1 HTTP/1.1'
		// gives method GET, path /stats, query a=1 and protocol HTTP/1.1.
		String[] requestLine = lines[0].trim().split(" ");
		if (requestLine.length > 0)
			method = requestLine[0];
		if (requestLine.length > 1)
		{
			path = requestLine[1];
			int pos = path.indexOf('?');
			if (pos >= 0)
			{
				parseQuery(path.substring(pos + 1));
				path = path.substring(0, pos);
			}
		}
		if (requestLine.length > 2)
			protocolStr = requestLine[2];
		for (int i = 1; i < lines.length; i++)
		{
			int pos = lines[i].indexOf(':');
			// Lines without a colon, or starting with one, are skipped; a repeated header keeps
			// its last value.
			if (pos > 0)
				headers.put(lines[i].substring(0, pos).trim().toLowerCase(), lines[i].substring(pos + 1).trim());
		}
	}

	/**
	 * Splits on & and skips empty pieces. A piece without = gets an empty value, and one that
	 * fails to decode is dropped alone, so 'a=1&&b' gives a=1 and b empty.
	 */
	private void parseQuery(String query)
	{
		for (String param : query.split("&"))
		{
			if (param.length() == 0)
				continue;
			int pos = param.indexOf('=');
			try
			{
				if (pos < 0)
					queryParams.put(URLDecoder.decode(param, "UTF-8"), "");
				else
					queryParams.put(URLDecoder.decode(param.substring(0, pos), "UTF-8"), URLDecoder.decode(param.substring(pos + 1), "UTF-8"));
			}
			catch (Exception e)
			{
			}
		}
	}

	public String getMethod()
	{
		return method;
	}

	public String getPath()
	{
		return path;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	public String getQueryParam(String name)
	{
		return queryParams.get(name);
	}

	/**
	 * A missing or non-numeric Content-Length counts as zero.
	 */
	public int getContentLength()
	{
		String contentLength = getHeader("Content-Length");
		try
		{
			return contentLength == null ? 0 : Integer.parseInt(contentLength.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
}
