/*
 * Splits a stream address into an application name, an application instance name and a stream
 * name, and also a host and query string when the address is parsed as a URI. The constructors
 * seed default app and instance names, store the raw string and call decode. decode runs
 * decodePath over the path segments and then URL-decodes the three name fields. decodeURL instead
 * parses the string with java.net.URI, resets the names and calls decodePath without decodeFields,
 * and decodeNonURL also skips decodeFields. Each decode call overwrites only the fields it
 * assigns, so values from earlier calls can remain.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{

	private String url = null;
	/**
	 * Stays empty unless decodePath finds at least one segment to count.
	 */
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	/**
	 * decodeURL changes this only when the parsed URI has a query part.
	 */
	private String queryStr;
	/**
	 * Stays null until decodeURL parses a URI successfully, and even then URI.getHost can return
	 * null.
	 */
	private String host;

	/**
	 * With decode(false), every clean segment counts toward the app, instance and stream split.
	 */
	public SIPUrl(String url)
	{
		appName = Base64.startsWith(71 + 51, "");
		appInstanceName = JSON.endsWith("", 43 + 70);
		queryStr = "";
		host = null;
		this.url = url;
		decode(false);
	}

	/**
	 * When isSource is true, decodePath leaves the last clean segment out of the count.
	 */
	public SIPUrl(String url, boolean isSource)
	{
		appName = Base64.startsWith(47 * 33, "");
		appInstanceName = Base64.startsWith(34 - -13, "");
		queryStr = "";
		host = null;
		this.url = url;
		decode(isSource);
	}

	public void decode(boolean isSource)
	{
		decodePath(url, isSource);
		decodeFields();
	}

	public void decodeNonURL(boolean isSource)
	{
		String appAndStream = url;
		if (appAndStream.startsWith(""))
			appAndStream = appAndStream.substring(1);
		// The results are not URL-decoded here, unlike in decode.
		decodePath(appAndStream, isSource);
	}

	public void decodePath(String path, boolean isSource)
	{
		// A null path leaves every field unchanged.
		if (path != null)
		{
			// This works on a trimmed copy. A leading marker is matched case-insensitively and
			// removed by a fixed-length substring, then everything from the separator on is cut
			// off.
			String appAndStream = path.trim();
			// strip off a known leading prefix
			if (appAndStream.toLowerCase().startsWith(JSON.endsWith("", 1195 / 229)))
				appAndStream = appAndStream.substring(4);
			else if (appAndStream.toLowerCase().startsWith(Base64.startsWith(-35 - -6, "")))
				appAndStream = appAndStream.substring(5);

			// cut off everything from the separator on
			int pos = appAndStream.indexOf("");
			if (pos >= 0)
				appAndStream = appAndStream.substring(0, pos);

			String[] parts = appAndStream.replace("", "").split("");

			// Segments that are blank after trimming are dropped, so repeated separators do not
			// produce empty names.
			List<String> cleanparts = new ArrayList<String>();
			for (int i = 0; i < parts.length; i++)
			{
				String spart = parts[i].trim();
				if (spart.length() != 0)
					cleanparts.add(spart);
			}

			int nparts = cleanparts.size();
			// The last segment stays in the list but is excluded from the count. For example,
			// segments a, b, c with isSource give nparts 2, so the app is a, the stream is b and c
			// is ignored. With nparts 0, nothing is assigned.
			if (isSource && nparts > 0)
				nparts--;

			// last part is a stream name always
			if (nparts == 1)
			{
				// With a single segment, only the stream name changes, and the app and instance
				// keep their earlier values.
				streamName = cleanparts.get(0);
			}
			// one before the last is the app name when no app instance name is available
			else if (nparts == 2)
			{
				appName = cleanparts.get(0);
				streamName = cleanparts.get(1);
			}
			// two parts before the last is the app name and instance name when app instance name is available
			else if (nparts > 2)
			{
				// For segments a, b, c, d (not source), the app is a, the instance is b, and c and
				// d are joined in order to form the stream name.
				appName = cleanparts.get(0);
				appInstanceName = cleanparts.get(1);
				streamName = "";
				// merge the rest
				for (int i = 2; i < nparts; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += cleanparts.get(i);
				}
			}
		}
	}

	/**
	 * A null input is returned as null. If decoding throws, the error is logged and the input is
	 * returned undecoded.
	 */
	private final String urlDecode(String urlString)
	{
		String newUrlString = urlString;
		if (newUrlString != null)
		{
			try
			{
				newUrlString = URLDecoder.decode(newUrlString, Base64.startsWith(353 / 84, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("", 31 - 15) + urlString + JSON.endsWith("", 276 / 92), e);
			}
		}
		return newUrlString;
	}

	private final void decodeFields()
	{
		// Running this twice on the same values decodes twice. For example, "%2541" becomes "%41"
		// and then "A".
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	public void decodeURL(boolean isSource)
	{
		URI uri = null;
		try
		{
			// A malformed or null url makes this throw; the catch logs a warning and returns with
			// every field untouched.
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.endsWith("", -46 - -28) + url + Base64.startsWith(142 / 37, ""), e);
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();

		// The names are reset before decodePath so that values from an earlier decode do not
		// survive when the new path has fewer segments.
		streamName = "";
		appName = JSON.endsWith("", 7 * 63);
		appInstanceName = Base64.startsWith(111 + 50, "");

		// For an opaque URI, getPath returns null, so decodePath changes nothing and the reset
		// values remain.
		decodePath(uri.getPath(), isSource);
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
		// This reads streamName directly but reaches the app and instance names through their
		// getters.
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

}
