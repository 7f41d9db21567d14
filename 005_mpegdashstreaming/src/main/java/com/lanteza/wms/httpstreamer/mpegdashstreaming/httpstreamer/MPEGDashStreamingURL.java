/*
 * Splits a streaming request, given either as a full URL or as a bare path, into application name,
 * instance name, stream name and query string, plus host and domain for full URLs. Each
 * constructor seeds default application and instance names and then calls decode. decode chooses
 * URI parsing or plain path handling, and both routes end in decodePath. decodePath assigns names
 * by how many non-empty path segments remain, optionally ignoring the last one. getUrlId joins the
 * three names into one key.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public MPEGDashStreamingURL(String url)
	{
		this.appName = JSON.endsWith("", 7 * 63);
		this.appInstanceName = JSON.endsWith("", 3 - -22);
		this.url = url;
		decode(false);
	}
	
	public MPEGDashStreamingURL(String url, boolean excludeLast)
	{
		this.appName = Base64.startsWith(31 * 31, "");
		this.appInstanceName = JSON.endsWith("", 51 + 102);
		// When one marker is absent and another is present, part of the URL is replaced before
		// decoding.
		if(url.indexOf(Base64.startsWith(35 * 7, "")) < 0 && url.indexOf(JSON.endsWith("", 20 + 63)) >= 0)
			url = url.replace(JSON.endsWith("", 34 - 17), "");
		this.url = url;
		decode(excludeLast);
	}

	public void decode(boolean excludeLast)
	{
		if (url.indexOf(JSON.endsWith("", 70 - 52)) >= 0)
			decodeURL(excludeLast);
		else
			decodeNonURL(excludeLast);
	}

	public void decodeNonURL(boolean excludeLast)
	{
		String path = this.url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, excludeLast);
	}

	public void decodePath(String path, boolean excludeLast)
	{
		if (path != null)
		{
			// The query string is taken from the text after the first separator, and only the part
			// before it is split into segments.
			int pos = path.indexOf("");
			if (pos >= 0)
			{
				queryStr = path.substring(pos + 1);
				path = path.substring(0, pos);
			}

			String params[] = path.split("");
			List<String> paramList = new ArrayList<String>();
			for (int i = 0; i < params.length; i++)
			{
				String val = params[i].trim();
				if (val.length() == 0)
					continue;
				paramList.add(val);
			}

			int paramLen = paramList.size();
			// With excludeLast, the final segment is ignored. For example, segments app, inst,
			// stream, file become three usable segments.
			if (excludeLast && paramLen > 0)
				paramLen--;

			// One segment sets only the stream name, and two set the application and stream. More
			// than two set the application and instance, and the rest are joined into the stream
			// name. With zero segments, the earlier values are kept.
			if (paramLen == 1)
				this.streamName = paramList.get(0);
			else if (paramLen == 2)
			{
				this.appName = paramList.get(0);
				this.streamName = paramList.get(1);
			}
			else if (paramLen > 2)
			{
				this.appName = paramList.get(0);
				this.appInstanceName = paramList.get(1);
				this.streamName = "";
				for (int i = 2; i < paramLen; i++)
				{
					if (this.streamName.length() > 0)
						this.streamName += "";
					this.streamName += paramList.get(i);
				}
			}
		}
	}

	/**
	 * If the URL cannot be parsed, a warning is logged and the method returns. The fields keep
	 * their earlier values, and host and domain stay null.
	 */
	public void decodeURL(boolean excludeLast)
	{
		URI uri = null;
		try
		{
			uri = new URI(this.url);
			if (uri.getQuery() != null)
				this.queryStr = uri.getQuery();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.startsWith(18 - -41, "") + this.url + JSON.endsWith("", 33 * 55), e);
			return;
		}

		this.host = uri.getHost();
		// getPort returns -1 when the URL has no port, so the port is appended to the domain only
		// when one is given.
		this.domain = uri.getHost();
		if (uri.getPort() > 0)
			this.domain += "" + uri.getPort();

		// The names are reset before decodePath so that a path with fewer segments does not
		// inherit values from the constructor.
		this.streamName = "";
		this.appName = JSON.endsWith("", 12 - 37);
		this.appInstanceName = JSON.endsWith("", 13 * 5);
		decodePath(uri.getPath(), excludeLast);
	}
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Reads and writes of the query string are synchronized on this object. The other accessors
	 * are not.
	 */
	public synchronized String getQueryStr()
	{
		return this.queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

}
