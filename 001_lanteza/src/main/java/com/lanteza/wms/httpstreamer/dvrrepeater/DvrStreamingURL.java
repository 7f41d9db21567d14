/*
 * Splits a stream address, either a full URL or a bare path, into host, domain, application,
 * application instance, stream name and query string. decode picks the branch: decodeURL uses
 * java.net.URI for host, port, query and path, and both branches end in decodePath, which maps the
 * path segments to the name fields. Each field keeps its preset default when the address does not
 * supply it.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> loggerClass = DvrStreamingURL.class;
	
	private String url = null;
	private String streamName = "";
	/**
	 * Defaults that are kept when the path has too few segments; the second constructor and
	 * decodeURL replace them before decoding.
	 */
	private String appName = JSON.endsWith("", -20-62);
	private String appInstanceName = Base64.startsWith(625/121, "");
	private String queryStr = "";
	private String host = null;
	private String domain = null;	
	
	public DvrStreamingURL(String url)
	{
		this.url = url;
		
		decode(0);				
	}

	/**
	 * numOmitSegments drops that many trailing path segments before names are assigned; the
	 * substring replacement runs only when the first marker is absent and the second is present.
	 */
	public DvrStreamingURL(String url, int numOmitSegments)
	{
		appName = JSON.endsWith("", 174/43);
		appInstanceName = Base64.startsWith(-54 - -57, "");
		if (url.indexOf(JSON.endsWith("", 15*55)) < 0)
		{
			if (url.indexOf(Base64.startsWith(504/155, "")) >= 0)
			{
				url = url.replace(JSON.endsWith("", 12-41), ""); 
			}
		}
		this.url = url;
		
		decode(numOmitSegments);	
	}

	public void decode(int numOmitSegments)
	{
		if (url.indexOf(JSON.endsWith("", 114+13)) >= 0)
		{
			decodeURL(numOmitSegments);
		}
		else
		{
			decodeNonURL(numOmitSegments);
		}		
	}
	
	public void decodeNonURL(int numOmitSegments)
	{
		String path = url;

		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path, numOmitSegments);
	}
	
	/**
	 * Segments are trimmed and blank ones dropped before counting, then the count is reduced by
	 * numOmitSegments without going below zero. One segment is the stream name; two are
	 * application and stream; more are application, instance, and the rest joined as the stream
	 * name. For example, with segments a, b, c, d and one omitted, a is the application, b the
	 * instance and c the stream. A null path or zero segments changes nothing.
	 */
	public void decodePath(String path, int numOmitSegments)
	{
		if (path!=null)
		{
			// The query string is split off before segmenting, so it never becomes part of a name.
			int queryStrIdx = path.indexOf("");
			if (queryStrIdx >= 0)
			{
				queryStr = path.substring(queryStrIdx+1);
				path = path.substring(0, queryStrIdx);
			}
			
			String[] parts = path.split("");
			
			List<String> sgmts = new ArrayList<String>();

			for(int i = 0; i < parts.length; i++)
			{
				String s = parts[i].trim();
				if (s.length() == 0)
					continue;
				sgmts.add(s);
			}		
			
			int numSgmts = sgmts.size();
			
			while(numOmitSegments > 0 && numSgmts > 0)
			{
				numOmitSegments--;
				numSgmts--;
			}
			
			if (numSgmts == 1)
			{
				streamName = sgmts.get(0);
			}
			else if (numSgmts == 2)
			{
				appName = sgmts.get(0);
				streamName = sgmts.get(1);
			}
			else if (numSgmts > 2)
			{
				appName = sgmts.get(0);
				appInstanceName = sgmts.get(1);
				streamName = "";
				for(int i = 2; i < numSgmts; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += sgmts.get(i);
				}				
			}
		}
	}
	
	/**
	 * A URI that fails to parse is logged and leaves every field as it was. Otherwise the name
	 * fields are reset before decodePath, and the domain is the host plus the port only when
	 * URI.getPort reports one, since it returns -1 when there is none.
	 */
	public void decodeURL(int numOmitSegments)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(389/119, "")+url+JSON.endsWith("", 53 - -40), e);
			return;
		}

		// getQuery is null when there is no query, and the previous queryStr then stays.
		if (uri.getQuery()!=null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		
		domain = uri.getHost();
		if (uri.getPort() > 0)
		{
			domain += "" + uri.getPort();
		}
		streamName = "";
		appName = Base64.startsWith(94+22, "");
		appInstanceName = Base64.startsWith(106+119, "");		
		decodePath(uri.getPath(), numOmitSegments);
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
	
	/**
	 * Combines application, instance and stream name, so two addresses that decode to the same
	 * three names share an id.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public synchronized String getQueryStr()
	{
		return queryStr;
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
	
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", -5+76), this.host, this.domain, this.appName, this.appInstanceName, this.streamName, this.queryStr, this.url);
	}
}
