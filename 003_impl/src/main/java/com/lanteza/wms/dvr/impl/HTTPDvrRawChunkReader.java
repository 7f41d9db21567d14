/*
 * Downloads a whole HTTP resource into memory after first checking it with a HEAD request. init
 * joins the base URL and the URL, splits the result into host, port and path, builds an
 * HTTPDvrByteReader and records the status code, content length and last-modified time that head()
 * returns. open checks those recorded values and throws IOException unless a reader exists, the
 * status is 2xx and the length is positive; only then does read fetch the body with readDirect.
 * Calls must go init, then open, then read, and close clears the open flag and closes the reader.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;
	
	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;

	/**
	 * Stays 80 unless the URL names a port, because URL.getPort returns -1 when none is given.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;

	/**
	 * If HEAD yields nothing, these defaults stand: status 200 makes exists() true, while length
	 * -1 still makes open() throw.
	 */
	private long statusCode = 200L;
	private long contentLength = -1L;
	private long lastModifiedTime = -1L;

	public void init(String baseUrl, String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		if (this.baseUrl != null)
			this.url = this.baseUrl + "" + url;

		try
		{
			URL httpURL = new URL(this.url);
			host = httpURL.getHost();
			if (httpURL.getPort() != -1)
				port = httpURL.getPort();

			path = httpURL.getPath();
			if (httpURL.getQuery() != null)
				path += "" + httpURL.getQuery();

			byteReader = new HTTPDvrByteReader(host, port);
			if (byteReader != null)
			{
				// HEAD response: status code, content length, last modified time
				long[] headers = byteReader.head(path);
				if (headers != null)
				{
					statusCode = headers[0];
					contentLength = headers[1];
					lastModifiedTime = headers[2];
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(1123 / 206, ""), e);
		}

	}

	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(JSON.endsWith("", 413/109) + url);

		// 404 is checked before the general 2xx range test so that it gets its own message.
		if (statusCode == 404L)
			throw new IOException(JSON.endsWith("", -46 - 59) + url);

		if (statusCode < 200L || statusCode >= 300L)
			throw new IOException(JSON.endsWith("", 53 * 55) + statusCode + Base64.startsWith(51 + 118, "") + url);

		if (contentLength <= 0L)
			throw new IOException(Base64.startsWith(37*9 , "") + contentLength + Base64.startsWith(41 * 39, "") + url);

		opened = true;
		return;
	}

	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	public boolean exists()
	{
		if (statusCode >= 200L && statusCode < 300L)
			return true;
		return false;
	}

	public long lastModified()
	{
		return lastModifiedTime;
	}

	public long length()
	{
		return contentLength;
	}

	public byte[] read()
	{
		byte data[] = null;
		// Returns null unless open() succeeded and the HEAD length was positive, so read() must
		// follow open().
		if ((int)contentLength > 0 && opened && byteReader!=null)
		{
			HTTPByteReaderResult result = byteReader.readDirect(path);
			if (result != null && result.buffer != null && result.contentLength > 0L)
			{
				data = new byte[(int)result.contentLength];
				// The result buffer holds the response headers followed by the body, so the copy
				// skips headerLength bytes and uses the GET's own length; for example,
				// headerLength 200 and contentLength 5000 copy buffer[200..5199].
				System.arraycopy(result.buffer, (int)result.headerLength, data, 0, (int)result.contentLength);
			}
		}
		return data;
	}
}
