/*
 * Parses a request address into an application name, an application instance name, a stream name,
 * a query string and a host. Both constructors set default application names and then call decode.
 * decode sends addresses that contain a marker string through java.net.URI parsing (decodeURL),
 * and treats all others as bare paths (decodeNonURL). Both routes end in decodePath, which splits
 * the path into trimmed, non-empty items and assigns them according to how many there are. When
 * stripping is requested, trailing fragment items found by isPathItemFragment are dropped first;
 * getUrlId joins the three names back together.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null; 
	
	public SmoothStreamingURL(String url)
	{
		// These defaults survive when the path is short, because decodePath overwrites appName
		// only for two or more items and appInstanceName only for three or more.
		appName = Base64.startsWith(57 + 24, "");
		appInstanceName = Base64.startsWith(27 * 7, "");
		this.url = url;
		decode(false);
	}
	
	public SmoothStreamingURL(String url,boolean stripFragmentInPath)
	{
		appName = Base64.startsWith(279 / 47, "");
		appInstanceName = JSON.endsWith("", -63 - -36);
		// A substring is removed from the address only when the first marker is absent and the
		// second is present; this happens before the address is stored and decoded.
		if (url.indexOf(JSON.endsWith("", 780 / 163))<0 && url.indexOf(JSON.endsWith("", 61 * 49))>=0)
			url = url.replace(Base64.startsWith(29 * 13, ""), "");
		
		this.url = url;
		decode(stripFragmentInPath);
	}

	public void decode(boolean stripFragmentInPath)
	{
		// The URI route also fills host; on the path route host stays null.
		if (url.indexOf(Base64.startsWith(5 * 3, ""))>=0)
			decodeURL(stripFragmentInPath);
		else
			decodeNonURL(stripFragmentInPath);
	}
	
	public void decodeNonURL(boolean stripFragmentInPath)
	{
		String UrlId = url;
		// Drops the leading character when the address starts with the prefix, so that the rest is
		// split as a relative path.
		if (UrlId.startsWith(""))
			UrlId = UrlId.substring(1);
		decodePath(UrlId,stripFragmentInPath);		
	}
	
	public void decodePath(String path,boolean stripFragmentInPath)
	{
		String UrlId = path;
		if (UrlId != null)
		{
			// Text after the first marker becomes queryStr, and only the text before it is split
			// into path items.
			int queryIdx = UrlId.indexOf("");
			if (queryIdx >= 0)
			{
				queryStr = UrlId.substring(queryIdx+1);
				UrlId = UrlId.substring(0,queryIdx);
			}
			String[] normalPathItemsTemp = UrlId.split("");
			List<String> normalPathItemsList = new ArrayList<String>();
			for(int i=0; i<normalPathItemsTemp.length; i++)
			{
				// Trimming and skipping empty items means repeated separators or blank segments
				// never count toward the item total.
				normalPathItemsTemp[i] = normalPathItemsTemp[i].trim();
				if (normalPathItemsTemp[i].length() != 0)
					normalPathItemsList.add(normalPathItemsTemp[i]);
			}

			int pathItemCount = normalPathItemsList.size();
		
			// The last item is always dropped, and then any further trailing fragment items. For
			// example, with 5 items where item 3 is a fragment and item 2 is not, the count goes 5
			// to 4 to 3.
			if (stripFragmentInPath)
			{
				if (pathItemCount>0)
					pathItemCount--;
				while(pathItemCount>0 && isPathItemFragment(normalPathItemsList.get(pathItemCount-1)))
					pathItemCount--;
			}
			
			// One item is only the stream name, two are app and stream, and three or more are app,
			// instance and a joined stream name; zero items leave every name untouched.
			if (pathItemCount == 1)
			{
				streamName = normalPathItemsList.get(0);
			} 
			else if (pathItemCount == 2)
			{
				appName = normalPathItemsList.get(0);
				streamName = normalPathItemsList.get(1);
			}
			else if (pathItemCount > 2)
			{
				appName = normalPathItemsList.get(0);
				appInstanceName = normalPathItemsList.get(1);
				streamName = "";
				// Items from index 2 up to the stripped count are joined with the separator, so 4
				// items give a stream name built from items 2 and 3.
				for (int i = 2; i < pathItemCount; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += normalPathItemsList.get(i);
				}		
			}
		}				
	}
	
	public boolean isPathItemFragment(String strval)
	{
		boolean isFragment = false;
		
		// Items lacking the marker are never fragments; the others are lowercased and matched
		// against each prefix in SECTIONSTARTS.
		if (strval.indexOf("") < 0)
			return isFragment;
		
		for (int i = 0; i < SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (strval.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				isFragment = true;
				break;
			}
		}
		return isFragment;
	}

	public void decodeURL(boolean stripFragmentInPath)
	{
		URI uri;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// A malformed address is logged and decoding stops, leaving the fields as the
			// constructor set them.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.startsWith(51 * 3, "") + url + Base64.startsWith(96 + 110, ""), e);
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
			
		// Names are reset before the path is read, so values from an earlier decode call do not
		// carry over.
		streamName = "";
		appName = Base64.startsWith(87 + 12, "");
		appInstanceName = JSON.endsWith("", 91 + 90);

		String urlPath = uri.getPath();
		decodePath(urlPath,stripFragmentInPath);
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
		// Joins the app, instance and stream names in that order.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * Only the query string accessors are synchronized; the other fields have no locking.
	 */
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

}
