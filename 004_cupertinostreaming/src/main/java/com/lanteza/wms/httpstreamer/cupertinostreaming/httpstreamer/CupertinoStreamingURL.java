/*
 * Parses everything once, in the constructor; the getters only hand out results. The constructor
 * cuts off the query string, through java.net.URI when the URL contains "://" and otherwise at the
 * first '?'. decodePath then splits the path into trimmed non-empty elements, and decodeFileName
 * reads the settings from the last element when excludeLast is set. Anything the URL does not
 * carry stays at its default: an empty string, null, 0 or false.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits an HLS request URL into application, application instance, stream name and query string.
 * With excludeLast the last path element is the playlist or chunk file name; its name (without
 * extension) holds "_" separated settings: b[bitrate], sl[language], t[title], w[session id],
 * ps[play start], pd[play duration], pk[play seek], ng[transcoder group], DVR, ao (audio only),
 * vo (video only) and ko (key frames only). A name whose first setting is "chunklist" asks for the chunk list of one rendition.
 */
public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName = "";
	private String appInstanceName = "";
	private String queryStr = "";

	private long bitrate = 0;
	private String languageStr = null;
	private String titleStr = null;
	private String sessionId = null;
	private String playStartStr = null;
	private String playDurationStr = null;
	private String playSeekStr = null;
	private String ngrpStr = null;
	private boolean dvr = false;
	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private boolean keyFrameOnly = false;
	private boolean chunkList = false;

	public CupertinoStreamingURL(String url, boolean excludeLast)
	{
		this.url = url;
		String path = url;
		if (url.indexOf("://") >= 0)
		{
			try
			{
				URI uri = new URI(url);
				path = uri.getPath();
				// URI.getQuery returns the decoded query, while the branch without "://" keeps the
				// query text exactly as received.
				if (uri.getQuery() != null)
					queryStr = uri.getQuery();
			}
			catch (Exception e)
			{
				// A URL that URI cannot parse is logged and leaves every field except url at its
				// default.
				WMSLoggerFactory.getLogger(CupertinoStreamingURL.class).warn("CupertinoStreamingURL: cannot parse: " + url, e);
				return;
			}
		}
		else
		{
			int pos = path.indexOf('?');
			if (pos >= 0)
			{
				queryStr = path.substring(pos + 1);
				path = path.substring(0, pos);
			}
		}
		decodePath(path == null ? "" : path, excludeLast);
	}

	private final void decodePath(String path, boolean excludeLast)
	{
		List<String> params = new ArrayList<String>();
		// Empty elements are skipped, so "//live///a" gives the same elements as "live/a".
		for (String param : path.split("/"))
		{
			param = param.trim();
			if (param.length() > 0)
				params.add(param);
		}

		int paramLen = params.size();
		// For "/live/inst/a/b.mp4/chunklist_w42_b500000_ao.m3u8" with excludeLast, the last
		// element yields chunkList true, sessionId "42", bitrate 500000 and audioOnly true, and
		// four elements remain: app "live", instance "inst", stream "a/b.mp4".
		if (excludeLast && paramLen > 0)
		{
			paramLen--;
			decodeFileName(params.get(paramLen));
		}

		// No elements leaves all three names empty; one element is only a stream name; two are
		// application and stream; from three on, all elements after the second are joined with '/'
		// into the stream name.
		if (paramLen == 1)
			streamName = params.get(0);
		else if (paramLen == 2)
		{
			appName = params.get(0);
			streamName = params.get(1);
		}
		else if (paramLen > 2)
		{
			appName = params.get(0);
			appInstanceName = params.get(1);
			StringBuffer sb = new StringBuffer();
			for (int i = 2; i < paramLen; i++)
			{
				if (sb.length() > 0)
					sb.append('/');
				sb.append(params.get(i));
			}
			streamName = sb.toString();
		}
	}

	private final void decodeFileName(String name)
	{
		// Only the last extension is removed, so "a.b.m3u8" becomes "a.b"; a name that starts with
		// '.' is kept whole because dot must be above 0.
		int dot = name.lastIndexOf('.');
		if (dot > 0)
			name = name.substring(0, dot);

		String[] tokens = name.split("_");
		// Only the first token decides chunkList; the token "chunklist" itself matches none of the
		// tests below.
		chunkList = tokens.length > 0 && tokens[0].equals("chunklist");
		for (String token : tokens)
		{
			// Exact tokens are tested first and two-letter prefixes before the one-letter w, t and
			// b, so "sl" and "ps" tokens are never read as t or b settings. A bare prefix such as
			// "sl" is ignored, a "b" token needs only digits after it ("b12x" is ignored), and a
			// digit run too long for a long makes Long.parseLong throw NumberFormatException out
			// of the constructor. When a setting repeats, the last token wins.
			if (token.equals("DVR"))
				dvr = true;
			else if (token.equals("ao"))
				audioOnly = true;
			else if (token.equals("vo"))
				videoOnly = true;
			else if (token.equals("ko"))
				keyFrameOnly = true;
			else if (token.startsWith("sl") && token.length() > 2)
				languageStr = token.substring(2);
			else if (token.startsWith("ps") && token.length() > 2)
				playStartStr = token.substring(2);
			else if (token.startsWith("pd") && token.length() > 2)
				playDurationStr = token.substring(2);
			else if (token.startsWith("pk") && token.length() > 2)
				playSeekStr = token.substring(2);
			else if (token.startsWith("ng") && token.length() > 2)
				ngrpStr = token.substring(2);
			else if (token.startsWith("w") && token.length() > 1)
				sessionId = token.substring(1);
			else if (token.startsWith("t") && token.length() > 1)
				titleStr = token.substring(1);
			else if (token.startsWith("b") && token.length() > 1 && token.substring(1).matches("[0-9]+"))
				bitrate = Long.parseLong(token.substring(1));
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public String getLanguageStr()
	{
		return languageStr;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getPlayStartStr()
	{
		return playStartStr;
	}

	public String getPlayDurationStr()
	{
		return playDurationStr;
	}

	public String getPlaySeekStr()
	{
		return playSeekStr;
	}

	public String getNGRPStr()
	{
		return ngrpStr;
	}

	public boolean isChunkList()
	{
		return chunkList;
	}

	public boolean isDVR()
	{
		return dvr;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public boolean isVideoOnly()
	{
		return videoOnly;
	}

	public boolean isKeyFrameOnly()
	{
		return keyFrameOnly;
	}
}
