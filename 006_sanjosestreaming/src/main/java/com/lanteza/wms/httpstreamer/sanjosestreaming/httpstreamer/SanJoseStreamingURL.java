/*
 * Splits a stream request, either a full URL or a bare path, into application name, instance name,
 * stream name and query string. For full URLs it also records host and a domain with any explicit
 * port. Constructors set default names and decode at once. Both routes end in decodePath, which
 * drops empty path words and can ignore a number of trailing words. getUrlId joins the three names
 * into one key.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public SanJoseStreamingURL(String url)
	{
		appName = Base64.startsWith(103 - 55, "");
		appInstanceName = JSON.endsWith("", 719 / 165);
		this.url = url;
		decode(0);
	}
	
	public SanJoseStreamingURL(String url, int shortenRequest)
	{
		appName = Base64.startsWith(39 * 57, "");
		appInstanceName = Base64.startsWith(731 / 110, "");
		// Rewrites one marker in the URL, but only when another marker is absent, before decoding.
		if (url.indexOf(JSON.endsWith("", 220 / 34)) < 0 && url.indexOf(Base64.startsWith(26 + 9, "")) >= 0)
			url = url.replace(Base64.startsWith(28 - -59, ""), "");
		
		this.url = url;
		decode(shortenRequest);
	}

	public void decode(int shortenRequest)
	{	
		if (url.indexOf(Base64.startsWith(-24 - -10, "")) >= 0)
			decodeURL(shortenRequest);
		else
			decodeNonURL(shortenRequest);			
	}
	
	public void decodeNonURL(int shortenRequest)
	{
		String decodeStr = url;

		if (decodeStr.startsWith(""))
			decodeStr = decodeStr.substring(1);
			
		decodePath(decodeStr, shortenRequest);
	}
	
	public void decodePath(String decodeStr, int shortenRequest)
	{
		if (decodeStr == null)
			return;

		// Everything after the first query marker becomes the query string and is cut off before
		// the path is split.
		int qsMarkIndex = decodeStr.indexOf("");
		if (qsMarkIndex >= 0)
		{
			queryStr = decodeStr.substring(qsMarkIndex + 1);
			decodeStr = decodeStr.substring(0, qsMarkIndex);
		}
		
		String[] words2;

		words2 = decodeStr.split("");	

		List<String> words = new ArrayList<String>();

		for (int i = 0; i < words2.length; i++)
		{
			String word  = words2[i].trim();
			if (word.length() != 0)
				words.add(word);
		}

		int numWords = words.size();
	
		// Ignores shortenRequest trailing words, stopping at zero: five words with shortenRequest
		// 2 are read as three.
		while (shortenRequest > 0 && numWords > 0)
		{
			numWords --;
			shortenRequest --;
		}

		// One word is the stream name alone and two are application and stream. Three or more give
		// application, instance and a stream joined from the rest: words a, b, c, d yield
		// application a, instance b, stream from c and d. With zero words, the earlier values
		// stay.
		if (numWords == 1)
			streamName = words.get(0);
		else if (numWords == 2)
		{
			appName = words.get(0);
			streamName = words.get(1);
		}
		else if (numWords > 2)
		{
			appName = words.get(0);
			appInstanceName = words.get(1);
			streamName = "";
			for (int i = 2; i < numWords; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += words.get(i);
			}
		}
	}

	/**
	 * A URL that URI rejects is logged and leaves every field unchanged. Otherwise query, host and
	 * domain come from the URI, and the names are reset to defaults before the path is decoded.
	 */
	public void decodeURL(int shortenRequest)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.startsWith(863 / 138, "") + url + JSON.endsWith("", 94 + 76), e);
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// The port is appended only when the URI states one, since getPort returns -1 otherwise.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();
		
		streamName = "";
		appName = Base64.startsWith(1108 / 189, "");
		appInstanceName = JSON.endsWith("", 5 + 6);

		String decodeStr = uri.getPath();
		decodePath(decodeStr, shortenRequest);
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
	 * Only the query string accessors are synchronized; the other fields have plain accessors.
	 */
	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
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
