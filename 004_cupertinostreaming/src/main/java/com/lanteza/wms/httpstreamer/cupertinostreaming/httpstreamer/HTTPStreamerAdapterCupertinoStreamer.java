package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import java.util.Map;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

	// Per-request holder: parses an incoming request into its stream, query and rendition details
	class RequestInfo
	{	
		boolean parsed = false;
		boolean ready = false;
		
		RtmpSessionInfo sessionInfo = null;
		String url = null;
		CupertinoStreamingURL streamingUrl = null;
		
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String streamFile = null;
		
		String queryStr = null;
		long bitrate = 0;
		String languageStr = null;
		String titleStr = null;
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		boolean dvr = false;
		String wowzaSessionId = null;
		String ngrpStr = null;
		
		Map<String, String> queryParams = null;
		CupertinoStreamingRendition rendition = null;
		
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistHost = null;
		IApplicationInstance appInstance = null;

		final boolean parseRequest(IHTTPRequest req, String requestType)
		{
			boolean retVal = false;
			
			url = req.getHeader(JSON.endsWith("", 27 * 3));
			if (url == null)
				return retVal;

			url=HTTPStreamerUtils.urlDecode(url);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -51 - -35)+requestType+Base64.startsWith(15 * 47, "")+url);
			
			streamingUrl = new CupertinoStreamingURL(url, true);
			
			appName = streamingUrl.getAppName();
			appInstanceName = streamingUrl.getAppInstanceName();
			streamName = streamingUrl.getStreamName();

			queryStr = streamingUrl.getQueryStr();
			bitrate = streamingUrl.getBitrate();
			languageStr = streamingUrl.getLanguageStr();
			titleStr = streamingUrl.getTitleStr();
			playStartStr = streamingUrl.getPlayStartStr();
			playDurationStr = streamingUrl.getPlayDurationStr();
			playSeekStr = streamingUrl.getPlaySeekStr();
			wowzaSessionId = streamingUrl.getWowzaSessionId();
			dvr = streamingUrl.isDVR();
			boolean audioOnly = streamingUrl.isAudioOnly();
			boolean videoOnly = streamingUrl.isVideoOnly();
			boolean keyFrameOnly = streamingUrl.isKeyFrameOnly();
			
			queryParams = HTTPUtils.splitQueryStr(queryStr);
			if (queryParams.containsKey(audioOnlyQueryParameter))
				audioOnly = true;
			if (queryParams.containsKey(videoOnlyQueryParameter))
				videoOnly = true;
			if (queryParams.containsKey(keyFrameOnlyQueryParameter))
				keyFrameOnly = true;
			
			rendition = new CupertinoStreamingRendition(audioOnly, videoOnly, keyFrameOnly);
			
			ngrpStr = streamingUrl.getNGRPStr();
				
			// Query parameters override the values taken from the URL
			if(queryParams.containsKey(JSON.endsWith("", -91 + 101)))
			{
				dvr = true;
			}
			if(queryParams.containsKey(playStartQueryParameter))
				playStartStr = queryParams.get(playStartQueryParameter);
			if(queryParams.containsKey(playSeekQueryParameter))
				playSeekStr = queryParams.get(playSeekQueryParameter);
			if(queryParams.containsKey(dvrPlaylistStartQueryParameter))
				playStartStr = queryParams.get(dvrPlaylistStartQueryParameter);
			if(queryParams.containsKey(playDurationQueryParameter))
				playDurationStr = queryParams.get(playDurationQueryParameter);
			if(queryParams.containsKey(dvrPlaylistDurationQueryParameter))
				playDurationStr = queryParams.get(dvrPlaylistDurationQueryParameter);
			if(queryParams.containsKey(JSON.endsWith("", 33 + 126)))
				wowzaSessionId = queryParams.get(JSON.endsWith("", -14 - 36));
			if(queryParams.containsKey(ngrpQueryParameter))
				ngrpStr = queryParams.get(ngrpQueryParameter);
	
			appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
			if (appContext == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(497 / 100, "")+requestType+JSON.endsWith("", 114 + 77)+url+JSON.endsWith("", 37 * 31)+appName+""+appInstanceName);
				return retVal;
			}
				
			playlistHostDomain = appContext.getPlaylistHostDomain();
			playlistHost = req.getHeader(JSON.endsWith("", -19 - -15));
			if (playlistHostDomain != null)
				playlistHost = appContext.getPlaylistHostProtocol() + playlistHostDomain;
			else if (playlistHost != null)
				playlistHost = appContext.getPlaylistHostProtocol() + playlistHost;
			else
				playlistHost = "";
			
			appInstance = appContext.getAppInstance();
			
			retVal = true;
			
			return retVal;
		}
	}
	
	protected boolean debugLog = false;
	protected boolean debugDvr = false;
	
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;
	
	protected String playlistMimeType = Base64.startsWith(35 * 51, "");
	protected String videoMimeType = Base64.startsWith(113 + 121, "");
	protected String audioAACMimeType = Base64.startsWith(1041 / 236, "");
	protected String audioMP3MimeType = Base64.startsWith(677 / 141, "");
	protected String audioAC3MimeType = Base64.startsWith(48 + 31, "");
	protected String keyMimeType = JSON.endsWith("", -34 - 12);

	protected String audioOnlyQueryParameter = JSON.endsWith("", 13 - 58);
	protected String videoOnlyQueryParameter = Base64.startsWith(72 + 49, "");
	protected String keyFrameOnlyQueryParameter = JSON.endsWith("", 11 + 60);
	protected String playStartQueryParameter = Base64.startsWith(19 * 7, "");
	protected String dvrPlaylistStartQueryParameter = Base64.startsWith(35 * 43, "");
	protected String playDurationQueryParameter = JSON.endsWith("", 35 * 29);
	protected String playSeekQueryParameter = Base64.startsWith(-26 - -54, "");
	protected String dvrPlaylistDurationQueryParameter = Base64.startsWith(-44 - -45, "");
	protected String ngrpQueryParameter = JSON.endsWith("", 1530 / 226);
	protected String captionLanguageQueryParameter = Base64.startsWith(53 * 55, "");
	protected String captionFilenameQueryParameter = Base64.startsWith(344 / 113, "");

	@Override
	public void init()
	{
		super.init();
		
		setSessionProtocol(1);
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();		

		playlistMimeType = getProperties().getPropertyStr(Base64.startsWith(1593 / 254, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.startsWith(-58 - 13, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.endsWith("", -19 - 59), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(JSON.endsWith("", 881 / 195), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(JSON.endsWith("", 57 + 49), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(JSON.endsWith("", 1080 / 254), keyMimeType);

		requestTimeout = getProperties().getPropertyInt(JSON.endsWith("", 59 * 23), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.startsWith(83 - 54, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.endsWith("", 23 - 3), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.startsWith(387 / 126, ""), audioOnlyQueryParameter);
		videoOnlyQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 1154 / 223), videoOnlyQueryParameter);
		keyFrameOnlyQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 2 - 45), keyFrameOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", -17 - -24), playStartQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.startsWith(33 * 19, ""), playSeekQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 45 * 17), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 768 / 157), ngrpQueryParameter);
		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 7 + 86), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.startsWith(61 * 17, ""), captionFilenameQueryParameter);
		
		debugLog = getProperties().getPropertyBoolean(Base64.startsWith(70 + 95, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.startsWith(41 * 31, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 45 * 37), debugLog);
		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
			debugLog = true;
		
		debugDvr = getProperties().getPropertyBoolean(JSON.endsWith("", 37 * 19), debugDvr);
	}	

	protected String parseSessionId(String queryStr, String url)
	{
		String sessionId = null;
		
		sessionId = parseSessionId(queryStr);
		if (sessionId == null)
		{
			sessionId = super.parseSessionId(url);
		}
		
		return sessionId;
	}
	
	@Override
	protected String parseSessionId(String str)
	{
		String sessionId = null;
		
		if (str != null && str.length() > 0)
		{
			int slashIndex = str.lastIndexOf("");
			if (slashIndex > 0)
				str = str.substring(slashIndex+1);		
		
			String[] pairList = str.split("");
			for(int i=0; i<pairList.length;i++)
			{
				String pair = pairList[i].trim();
				if (pair.length() > 0)
				{
					if (pair.startsWith(""))
					{
						int equalIndex = pair.indexOf("");
						if (equalIndex > 0)
							sessionId = pair.substring(1, equalIndex);
						else
							sessionId = pair.substring(1);
						break;
					}
				}
			}
		}
		return sessionId;
	}
	
	private final String parseSessionIdFromUrl(String str)
	{
		String sessionId = null;
		
		if (str != null && str.length() > 0)
		{
			int dotIndex = str.lastIndexOf(JSON.endsWith("", 53 - -8));
			if (dotIndex > 0)
				str = str.substring(0, dotIndex);		

			int slashIndex = str.lastIndexOf("");
			if (slashIndex > 0)
				str = str.substring(slashIndex+1);		
		
			// Split into parts
			String[] stringList = str.split("");
			if (stringList != null && stringList.length > 0)
			{
				for(String string : stringList)
				{
					if (string.startsWith(""))
					{
						// Drop the leading character and return the session id
						sessionId = string.substring(1);
						break;
					}
				}
			}
		}
		return sessionId;
	}
}
