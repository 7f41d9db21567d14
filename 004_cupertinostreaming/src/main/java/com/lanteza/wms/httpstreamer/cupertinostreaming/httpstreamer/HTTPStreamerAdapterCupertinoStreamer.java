/*
 * Serves HLS-style HTTP requests that reach the server as RTMP request messages on a MINA
 * IoSession. service either replays a parked request or checks whether an idle connection should
 * be closed, and serviceMsg routes every other message by its path suffix to one of six handlers:
 * availability check, subtitle list, playlist, encryption key, media chunk or subtitle chunk. Each
 * handler parses the request through RequestInfo, resolves the stream name, looks up or validates
 * the HTTP streamer session where it needs one, and reads content from a file index, a live
 * packetizer or a DVR store. All six handlers end the same way: an unanswered request is either
 * parked as the TCP session's pending request, when RequestInfo.ready is set, or answered with
 * 404. Settings are loaded into instance fields by init and shared by all requests;
 * isDvrPlaylistRequest also rewrites two of them on each call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

// Adapts Cupertino (HLS) HTTP streaming requests: DVR fragment lookup, timed-text requests,
// DVR playlist request detection and filtering of player-only query parameters.
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger class for this adapter; loggerClass further down holds the same class, and the
	 * handlers use the two interchangeably.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

	// Per-request holder: parses an incoming request into its stream, query and rendition details
	class RequestInfo
	{	
		/**
		 * Set once a response has been written for this request, whether content, a 403 or a
		 * redirect. Each handler checks it at the end, and only when it is still false does the
		 * request fall back to parking or 404.
		 */
		boolean parsed = false;
		/**
		 * Set when the content is expected but not there yet, mostly on repeaters whose source is
		 * still starting, and on empty live or DVR playlists. An unparsed request with ready set
		 * is stored as the TCP session's pending request, and service replays it on later ticks
		 * instead of answering 404.
		 */
		boolean ready = false;
		
		/**
		 * Filled by each handler from the IoSession attribute before parseRequest runs. It is
		 * needed for parking the request and for linking the HTTP session to the TCP connection.
		 */
		RtmpSessionInfo sessionInfo = null;
		String url = null;
		/**
		 * Parsed form of the request URL. Most fields below take their first values from it, and
		 * query parameters may then override them.
		 */
		CupertinoStreamingURL streamingUrl = null;
		
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String streamFile = null;
		
		String queryStr = null;
		long bitrate = 0;
		String languageStr = null;
		String titleStr = null;
		/**
		 * Play start, duration and seek are kept as raw strings. Handlers later run them through
		 * Long.parseLong and silently keep the session's values when parsing fails.
		 */
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		boolean dvr = false;
		String wowzaSessionId = null;
		String ngrpStr = null;
		
		/**
		 * Query string split into a map. buildTimedTextRequest, isDvrPlaylistRequest,
		 * filterNonPlayerParameters and onEncKey read this map directly after parseRequest has
		 * filled it.
		 */
		Map<String, String> queryParams = null;
		/**
		 * Combination of the audio-only, video-only and key-frame-only flags. It chooses which
		 * playlist or chunk variant is served and which marker is put into generated URLs.
		 */
		CupertinoStreamingRendition rendition = null;
		
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		/**
		 * Configured playlist host domain. When set, it takes priority over the host the client
		 * sent.
		 */
		String playlistHostDomain = null;
		/**
		 * Host value that ends up in playlist URLs, prefixed with the context's protocol. It is an
		 * empty string when neither a configured domain nor a request header value exists.
		 */
		String playlistHost = null;
		IApplicationInstance appInstance = null;

		/**
		 * Fills every field from the request, then looks up the application context. It returns
		 * false, leaving appContext null or unset, when the URL header is missing or no context
		 * exists; callers then skip all work and end in 404. Each handler calls it exactly once
		 * per RequestInfo, with requestType used only in log lines.
		 */
		final boolean parseRequest(IHTTPRequest req, String requestType)
		{
			boolean retVal = false;
			
			// The URL comes from a request header rather than the request line. If that header is
			// absent, the method stops at once with false.
			url = req.getHeader(JSON.endsWith("", 27 * 3));
			if (url == null)
				return retVal;

			// Decoding happens before CupertinoStreamingURL parses the string, so escaped
			// characters in application, instance or stream names compare as plain text.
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
			wowzaSessionId = streamingUrl.getSessionId();
			dvr = streamingUrl.isDVR();
			// These flags start from the URL form. A configured query parameter can then switch
			// each one on; the parameter's presence is enough and its value is ignored, and
			// neither source can switch a flag off.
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
			
			// The rendition is built after both sources have been merged, so it reflects the URL
			// and the query string together.
			rendition = new CupertinoStreamingRendition(audioOnly, videoOnly, keyFrameOnly);
			
			ngrpStr = streamingUrl.getNGRPStr();
				
			// Query parameters override the values taken from the URL
			if(queryParams.containsKey(JSON.endsWith("", -91 + 101)))
			{
				// A DVR marker key in the query turns DVR on even when the URL itself did not mark
				// the request as DVR.
				dvr = true;
			}
			if(queryParams.containsKey(playStartQueryParameter))
				playStartStr = queryParams.get(playStartQueryParameter);
			if(queryParams.containsKey(playSeekQueryParameter))
				playSeekStr = queryParams.get(playSeekQueryParameter);
			// The DVR playlist start parameter is checked after the plain play start parameter, so
			// when both are present the DVR value wins. For example, start=10 together with a DVR
			// start of 20 leaves playStartStr at 20. Duration works the same way two checks below.
			// The DVR parameter names tested here are whatever isDvrPlaylistRequest last stored,
			// because that method runs after this parse.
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
	
			// Looks up the application context and asks for it to be created when missing. A null
			// result is logged with the application and instance names, and the request then ends
			// as 404.
			appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
			if (appContext == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(497 / 100, "")+requestType+JSON.endsWith("", 114 + 77)+url+JSON.endsWith("", 37 * 31)+appName+""+appInstanceName);
				return retVal;
			}
				
			playlistHostDomain = appContext.getPlaylistHostDomain();
			playlistHost = req.getHeader(JSON.endsWith("", -19 - -15));
			// Host priority is configured domain first, then the client's header, then an empty
			// string. Only the first two get the protocol prefix.
			if (playlistHostDomain != null)
				playlistHost = appContext.getPlaylistHostProtocol() + playlistHostDomain;
			else if (playlistHost != null)
				playlistHost = appContext.getPlaylistHostProtocol() + playlistHost;
			else
				playlistHost = "";
			
			// The application instance comes from the context. Handlers pass it to
			// setThreadContext before doing further work.
			appInstance = appContext.getAppInstance();
			
			retVal = true;
			
			return retVal;
		}
	}
	
	/**
	 * Verbose request logging. It can be enabled from adapter or vhost properties, and is forced
	 * on whenever the logger has debug enabled.
	 */
	protected boolean debugLog = false;
	/**
	 * Extra logging of DVR fragment lookups in getDvrCupertinoFragments.
	 */
	protected boolean debugDvr = false;
	
	/**
	 * Milliseconds a parked request may keep being re-parked before service gives up and answers
	 * 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection marked close-on-idle is closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds after which other connections are closed. It is also the longest time a
	 * nonzero count of queued output bytes may stay unchanged before the connection is dropped.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * MIME type defaults; init may replace each of them from properties. onMediaFile picks among
	 * the audio and video types by the chunk's stream mode, and onEncKey uses the key type.
	 */
	protected String playlistMimeType = Base64.startsWith(35 * 51, "");
	protected String videoMimeType = Base64.startsWith(113 + 121, "");
	protected String audioAACMimeType = Base64.startsWith(1041 / 236, "");
	protected String audioMP3MimeType = Base64.startsWith(677 / 141, "");
	protected String audioAC3MimeType = Base64.startsWith(48 + 31, "");
	protected String keyMimeType = JSON.endsWith("", -34 - 12);

	/**
	 * Names of the query parameters the adapter understands, replaceable in init.
	 * filterNonPlayerParameters lowercases incoming keys before comparing them with these names,
	 * so a name is only filtered out when it is configured in lowercase.
	 */
	protected String audioOnlyQueryParameter = JSON.endsWith("", 13 - 58);
	protected String videoOnlyQueryParameter = Base64.startsWith(72 + 49, "");
	protected String keyFrameOnlyQueryParameter = JSON.endsWith("", 11 + 60);
	protected String playStartQueryParameter = Base64.startsWith(19 * 7, "");
	/**
	 * The two DVR playlist parameter names are not read in init. isDvrPlaylistRequest overwrites
	 * them from the DVR properties every time it finds a DVR request.
	 */
	protected String dvrPlaylistStartQueryParameter = Base64.startsWith(35 * 43, "");
	protected String playDurationQueryParameter = JSON.endsWith("", 35 * 29);
	protected String playSeekQueryParameter = Base64.startsWith(-26 - -54, "");
	protected String dvrPlaylistDurationQueryParameter = Base64.startsWith(-44 - -45, "");
	protected String ngrpQueryParameter = JSON.endsWith("", 1530 / 226);
	/**
	 * Caption language and filename parameter names; buildTimedTextRequest is their only reader
	 * here.
	 */
	protected String captionLanguageQueryParameter = Base64.startsWith(53 * 55, "");
	protected String captionFilenameQueryParameter = Base64.startsWith(344 / 113, "");
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Calls super.init first, then loads overrides. Every getProperty call passes the current
	 * field value as its default, so a property that is absent keeps the value assigned at
	 * declaration.
	 */
	@Override
	public void init()
	{
		super.init();
		
		setSessionProtocol(1);
		// Several handlers cast super.dvrPlayerAdapter to DvrPlayerAdapterCupertino, which relies
		// on this assignment.
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();		

		playlistMimeType = getProperties().getPropertyStr(Base64.startsWith(1593 / 254, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.startsWith(-58 - 13, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.endsWith("", -19 - 59), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(JSON.endsWith("", 881 / 195), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(JSON.endsWith("", 57 + 49), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(JSON.endsWith("", 1080 / 254), keyMimeType);

		// Timeouts are read as ints in milliseconds; service uses all three.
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
		
		// The three debugLog reads chain together: each takes the previous result as its default,
		// so a later property that is present overrides an earlier one, and a missing one leaves
		// it unchanged.
		debugLog = getProperties().getPropertyBoolean(Base64.startsWith(70 + 95, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.startsWith(41 * 31, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 45 * 37), debugLog);
		// Debug-level logging forces debugLog on whatever the properties say.
		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
			debugLog = true;
		
		// Only adapter properties can turn on DVR debugging.
		debugDvr = getProperties().getPropertyBoolean(JSON.endsWith("", 37 * 19), debugDvr);
	}	

	/**
	 * First tries this class's parser on the first argument, then falls back to the base class
	 * parser on the second. onPlaylist and onSubtitlelist pass the URL first and the query string
	 * second.
	 */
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
	
	/**
	 * Returns null for a null or empty input, or when no piece starts with the session marker.
	 */
	@Override
	protected String parseSessionId(String str)
	{
		String sessionId = null;
		
		if (str != null && str.length() > 0)
		{
			// Only the text after the last separator is kept, and only when that separator sits
			// past position 0.
			int slashIndex = str.lastIndexOf("");
			if (slashIndex > 0)
				str = str.substring(slashIndex+1);		
		
			// Each piece is trimmed; empty pieces are skipped.
			String[] pairList = str.split("");
			for(int i=0; i<pairList.length;i++)
			{
				String pair = pairList[i].trim();
				if (pair.length() > 0)
				{
					// The first piece starting with the marker supplies the id. The id runs from
					// the second character up to the assignment separator when one appears past
					// position 0, and otherwise to the end of the piece.
					if (pair.startsWith(""))
					{
						int equalIndex = pair.indexOf("");
						if (equalIndex > 0)
							sessionId = pair.substring(1, equalIndex);
						else
							sessionId = pair.substring(1);
						// The first match wins, so later pieces carrying the marker are ignored.
						break;
					}
				}
			}
		}
		return sessionId;
	}
	
	/**
	 * Pulls a session token out of a file-style URL path. The subtitle handlers pass the result to
	 * getSubtitlelistStr and getSubtitleChunk.
	 */
	private final String parseSessionIdFromUrl(String str)
	{
		String sessionId = null;
		
		if (str != null && str.length() > 0)
		{
			// The extension is cut first so it cannot stick to the token. The test against index 0
			// leaves strings alone when the separator only appears as their first character.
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
					// The first piece that starts with the marker wins. The returned token
					// excludes that marker character.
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

    /**
     * Static helper: the first property defaults to 10000, and a second property, when present,
     * overrides the first. For example, with neither set the result is 10000; with only the second
     * set to 6000 the result is 6000.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
        WMSProperties props = appInstance.getHTTPStreamerProperties();
        int chunkDurationTarget = props.getPropertyInt(JSON.endsWith("", 51 * 41), 10000);
        chunkDurationTarget = props.getPropertyInt(JSON.endsWith("", -49 - -47), chunkDurationTarget);
        return chunkDurationTarget;
    }

    @Override
    public boolean canHandle(String uri)
	{
		// Anything from the marker onward, such as query text, is removed before matching so it
		// cannot affect the base class decision.
		int fMarkPos = uri.indexOf("");
		if (fMarkPos >= 0)
			uri = uri.substring(0, fMarkPos);
		boolean bRet = super.canHandle(uri);
        // Vetoes a URI the base class accepted when it contains one token but not another.
        if(uri.contains(Base64.startsWith(48 - -5, "")) && !uri.contains(Base64.startsWith(461 / 75, "")))
        	bRet = false;
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.startsWith(50 - -52, "") + uri + JSON.endsWith("", 872 / 160) + bRet);
		return bRet;
	}

	/**
	 * Message type 3 is a periodic tick for an existing connection; every other type is a real
	 * request handed to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long now = System.currentTimeMillis();

		if (rtmpRequest.getType() == 3)
		{
            boolean closedConnection = false;
           
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(9 + 65, ""));            
			// Taking the pending request also clears it, so a handler that still cannot answer
			// parks it again through setPendingRequest.
			RtmpRequestMessage croppedRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if(croppedRequest!=null)
			{
				serviceMsg(now, session, croppedRequest, rtmpResponse);
				// A request that was parked again after replay and is now older than
				// requestTimeout is dropped with 404. For example, with the default of 8000, a
				// request created at t=0 and still pending at t=9000 is answered 404.
				if (rtmpSessionInfo.isPendingRequest() && (now - croppedRequest.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(37 * 51, "")+requestTimeout);
	            	// Clears the re-parked request so it will not be replayed again.
	            	croppedRequest = rtmpSessionInfo.getAndClearPendingRequest();
					// send 404 response
					rtmpResponse.setResponseCode(404);
				}
			}
			else
			{		       
		        // Milliseconds since the last read or write on the MINA session.
		        long sessionIdleTime = now - session.getLastIoTime();
		        // Check if the client is still reading our bytes
		        long bytesToWrite = session.getScheduledWriteBytes();
		        
		        // Nothing is queued for the client, so only idle time decides whether to close.
		        if (bytesToWrite <= 0)
		        {
		        	// nothing left to write to the client
		        	rtmpSessionInfo.setLastBytesToWriteBytes(-1);
		        	
					// Connections marked close-on-idle use the shorter tcpTimeToLive.
					// closedConnection is not set here, so the HTTP sessions below are still
					// touched after such a close.
					if(rtmpSessionInfo.isCloseOnIdle())
					{
						if(sessionIdleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						// check for session timeout
						if(sessionIdleTime >= tcpKeepAliveTimeout)
						{
							session.close();
					        closedConnection = true;
						}	
					}
		        }
		        else
		        {
					// Bytes are still queued, so the last queued count and the time it was
					// recorded are used to detect a client that has stopped reading.
					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
		        	
		        	// A changed count means the client is still draining output, so the count and
		        	// timestamp are refreshed.
		        	if(lastBytesToWrite == -1 || lastBytesToWrite != bytesToWrite)
		        	{
		        		// client is connected and we're waiting for the bytes to be read
		        		rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
		        		rtmpSessionInfo.setLastBytesToWriteTimecode(now);
		        	}
		        	else
		        	{
		        		// The same count has stayed queued for longer than tcpKeepAliveTimeout.
		        		// For example, 20000 bytes still queued at t=0 and at t=5001 with the
		        		// default timeout close the connection.
		        		if((now - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
		        		{
		        			// we've waited too long
		        			session.close();
		        			closedConnection = true;		        			
		        		}
		        		else
		        		{
		        			// client is connected
		        		}
		        	}
		        }
		        
		        // Touching every HTTP session linked to this TCP connection keeps them alive while
		        // the connection is alive.
		        if (!closedConnection)
		        {
		        	// update all of the sessions attached to the RTMP session
		        	Set<IHTTPStreamerSession> httpSessions = rtmpSessionInfo.getHTTPSession();
		        	for (IHTTPStreamerSession httpSession : httpSessions)
		        	{
		        		httpSession.touch(now);
		        	}
		        }

			}
		}
		else
		{
			// Non-tick messages are served at once with the same clock value.
			serviceMsg(now, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * Wraps the RTMP message as HTTP request and response objects, applies connection settings,
	 * and dispatches on the path. Exceptions are only logged; no status is set here.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		try
		{
			// The RtmpSessionInfo attribute is cast without a null check.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", -60 - 56));

			String path = message.getPath();


			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(JSON.endsWith("", 577 / 151)+path);
	
			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(message);
			HTTPStreamerResponse httpRes = new HTTPStreamerResponse(response);
	
			// Returns without routing when the base class rejects the request.
			if (!checkValidRequest(httpReq, httpRes))
				return;
	
			IVHost vhost = message.getVHost();
	
			// Recomputed on every request, so the latest request's header decides the
			// close-on-idle flag that service checks.
			String connection = httpReq.getHeader(Base64.startsWith(1002 / 193, ""));
			boolean connectionClose = false;
			if (connection != null)
			{
				if (connection.equalsIgnoreCase(Base64.startsWith(120 + 88, "")))
					connectionClose = true;
			}
	        rtmpSessionInfo.setCloseOnIdle(connectionClose);
	        boolean checkAvailability = false;
	        // A byte range whose text equals one fixed value marks an availability probe rather
	        // than a content request.
	        HTTPStreamerByteRange byteRange = httpReq.getByteRange();
	        if (byteRange != null && byteRange.toString().equals(Base64.startsWith(-14 - -1, ""))){
	        	checkAvailability = true;
	        }
	        
	        // The query is stripped after the byte-range test; all suffix tests below see only the
	        // path.
	        int paramPos = path.indexOf("");
	        if (paramPos >= 0) {
	        	path = path.substring(0, paramPos);
	        }
	        
	        // The probe wins over any path suffix.
	        if (checkAvailability){
	        	onCheckAvailability(now, session,vhost,httpReq, httpRes);
	        }
	        else if(isSubtitleListPath(path)){
				onSubtitlelist(now, session,vhost,httpReq, httpRes);
	        }
			else if (path.endsWith(Base64.startsWith(45 * 53, "")) || path.endsWith(JSON.endsWith("", 109 / 32))) {
				onPlaylist(now, session,vhost,httpReq, httpRes);
			}
	        else if(path.endsWith(JSON.endsWith("", -13 - -61))){
	        	onEncKey(now, session,vhost,httpReq, httpRes);
	        }
	        else if (path.endsWith(Base64.startsWith(5 * 13, "")) || path.endsWith(Base64.startsWith(3 * 23, "")) || path.endsWith(JSON.endsWith("", 134 / 40)) || path.endsWith(JSON.endsWith("", 938 / 210))) {
	        	onMediaFile(now, session,vhost,httpReq, httpRes);
			}
			else if(path.endsWith(JSON.endsWith("", 61 * 17))){
				onSubtitleChunk(now, session,vhost,httpReq, httpRes);
			}
	        
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith(682 / 103, ""), e);
		}
	}

	/**
	 * Both conditions must hold: the suffix test alone is not enough.
	 */
	private final boolean isSubtitleListPath(String path){
		return path.endsWith(JSON.endsWith("", 487 / 109)) && path.contains(Base64.startsWith(53 * 21, ""));
	}

	public void onCheckAvailability(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        // Local ready means the content is available and a body will be sent. requestInfo.ready
        // means the request should be parked instead of answered 404.
        boolean ready = false;

        RequestInfo requestInfo = new RequestInfo();

        requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(-18 - -61, ""));
        try
        {
        	 if (requestInfo.parseRequest(req, Base64.startsWith(960 / 147, "")))
        	 {
        		// Thread context is set before any application lookup.
        		setThreadContext(requestInfo.appInstance);

                boolean live = isLive(requestInfo.appInstance);
                boolean repeater = isRepeater(requestInfo.appInstance);
                // Uses the base class isDvr rather than isDvrPlaylistRequest, so the DVR parameter
                // names are not refreshed by this handler.
                boolean fileDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
                String fileDvrHandle = determineDvrId(fileDvr, repeater);
                
                // No real session is needed for a probe; a throwaway session built from the
                // request is enough for name resolution.
                HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), requestInfo.appInstance, repeater, requestInfo.streamName);
                // An unresolvable name leaves both flags false, so the method ends in 404.
                if (streamNameParts.resolvedName != null)
                {
                    String playlistContent = null;
                    String fname = streamNameParts.resolvedName;
                    String contentType = streamNameParts.streamExt;

                    // Content type 2 is checked before the DVR and live tests: it only needs the
                    // file to exist.
                    if (requestInfo.appInstance.getMediaReaderContentType(contentType) == 2)
                    {
                         if (doesFileExist(requestInfo.appContext, requestInfo.streamName, contentType, fname, createPhantomSessionIfNeeded(null, req)))
                         {
                             ready = true;
                             playlistContent = JSON.endsWith("", 4 - 19);
                         }
                    }
                    else
                    {
                        if (fileDvr)
                        {
                            // The repeat is started before the manager lookup. If the store is not
                            // there yet, ready parks the request so it can be retried on a later
                            // tick.
                            if (repeater)
                                startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);

                            IDvrStreamManager streamManager  = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, fileDvrHandle, fname, !repeater);
                           
                            if (streamManager != null)
                            {
                            	// The stream version comes from the throwaway session, then
                            	// selects which store version must be loaded.
                            	String streamVersion = getOrDetermineDvrStreamVersion(streamManager, createPhantomSessionIfNeeded(null, req), fname);
                                IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
                                // A store counts as ready only once it is loaded; a present but
                                // unloaded store is treated like a missing one.
                                if(streamStore != null && streamStore.isLoaded())
                                {
                                	ready = true;
                                	playlistContent = JSON.endsWith("", 85 + 112);
                                }
                                else if (repeater)
                                {
                                    requestInfo.ready = true;
                                }
                                else
                                {
                                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(33 * 37, ""), Base64.startsWith(-42 - 49, ""), requestInfo.url, streamVersion));
                                }
                            }
                            else
                            {
                            	if (repeater)
                                    requestInfo.ready = true;
                            	else
                                	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(776 / 182, ""), JSON.endsWith("", 52 - -62), requestInfo.url, fname));
                            }
                        }
                        else if (live)
                        {
                            MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
                            if (repeater)
                                startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);

                            // A live stream is ready as soon as a packetizer exists for the
                            // resolved name.
                            if (streamMap.getLiveStreamPacketizer(fname, liveStreamPacketizer, false) != null)
                            {
                                 ready = true;
                                 playlistContent = Base64.startsWith(3 + 126, "");
                             }
                            else
                            {
                            	if (repeater)
                                    requestInfo.ready = true;
                            	else
                                	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(10 - 5, "") + requestInfo.url + Base64.startsWith(32 + 90, "") + fname);
                            }
                        }
                        else
                        {
                             // Other applications fall back to a plain file existence check.
                             if (doesFileExist(requestInfo.appContext, requestInfo.streamName, contentType, fname, createPhantomSessionIfNeeded(null, req)))
                             {
                                 ready = true;
                                 playlistContent = Base64.startsWith(-2 - 41, "");
                             }
                        }
                   }


                    // Success answers with the playlist MIME type, the context's playlist cache
                    // control and a date header, plus a fixed body chosen per branch.
                    if (ready)
                    {
                         resp.setHeader(Base64.startsWith(3 - 2, ""), playlistMimeType);
                         resp.setHeader(JSON.endsWith("", 76 + 37), requestInfo.appContext.getCacheControlPlaylist());
                         resp.setHeader(JSON.endsWith("", -12 - 61), getHTTPDate());
        
                         if (playlistContent != null)
                             setResponseBody(playlistContent.getBytes(), ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
                         requestInfo.parsed = true;
                    }
                }
             }
        }
        catch (Exception ex)
        {
        	 WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 742 / 242), ex);
        }

        // Same ending as the other handlers: park the request when ready is set, otherwise 404
        // with the context's 4xx headers. appContext may be null when parsing failed.
        if (!requestInfo.parsed)
        {
             if (requestInfo.ready)
             {
                // stream not available yet on the repeater: keep the request pending
                requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
             }
             else
             {
            	 resp.setResponseCode(404);
            	 setHTTPResponseHeader4xx(resp,requestInfo.appContext);
             }
        }
	}

	/**
	 * Returns the given session unchanged, or a new HTTPStreamerSessionCupertino filled from the
	 * request. The new session is only used for name resolution and is not registered by this
	 * method.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
	{
		if(httpSession == null)
		{
			httpSession = new HTTPStreamerSessionCupertino();
			if(req != null)
				httpSession.extractHTTPRequestInfo(req);
		}
		return httpSession;
		
	}

	// Handles an HLS playlist request and writes the playlist response
	public void onPlaylist(long curTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// Builds either a master playlist or a chunk list for VOD, live or DVR playback, with
		// session validation before any content is read. Every exit through the labeled block
		// reaches the shared park-or-404 ending.
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("", 3 * 7));
		
		// break requestBlock jumps straight to the final parked-or-404 decision, leaving parsed
		// false.
		requestBlock:
		{
			try
			{
				if (requestInfo.parseRequest(request, JSON.endsWith("", -44 - 56)))
				{
					this.setThreadContext(requestInfo.appInstance);
					
					String streamDomainStr = this.getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
					
					// The URL is tried first with this class's parser, and the query string goes
					// to the base parser as the fallback.
					String currentSessionId = this.parseSessionId(requestInfo.url, requestInfo.queryStr);
					
					boolean httpOriginOn = requestInfo.appContext.isHTTPOriginOn();
	
					// The HTTP origin license check runs on the first request, when the field is
					// negative, and then at most once every 5000 ms. The timestamp field is shared
					// by all handlers. For example, after a check at 10000, a request at 14000
					// skips it and one at 15001 runs it again. A failed or throwing check raises
					// LicensingException.
					if (httpOriginOn && (super.lastHTTPOriginLicenseCheck < 0L || curTimeMillis - super.lastHTTPOriginLicenseCheck > 5000L))
					{
						super.lastHTTPOriginLicenseCheck = curTimeMillis;
						try
						{
							String fs = (String)MediaStreamBase.sinfo.get("");
							BigInteger bigInt = (BigInteger)MediaStreamBase.sinfo.get("");
							String str = RTMPRequestAdapter.fS(bigInt.toByteArray(), fs);
							if (str.indexOf(Base64.startsWith(989 / 180, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && str.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.startsWith(48 + 74, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					
					// A request that is not a chunk list asks for the full, master-level playlist.
					boolean isFullPlaylistRequest = !requestInfo.streamingUrl.isChunkList();
					
					boolean isLive = isLive(requestInfo.appInstance);
					boolean isRepeater = this.isRepeater(requestInfo.appInstance);
	
					// Besides the result, this call refreshes the DVR start and duration parameter
					// names used later.
					boolean isDvrPlaylistRequest = this.isDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
					String dvrId = determineDvrId(isDvrPlaylistRequest, isRepeater);
									
					boolean wasSessionCreated = false;
					
					IHTTPStreamerSession httpStreamerSession = null;
	
					// Returns the session together with a flag saying whether it was just created;
					// later code only sets up stream name and DVR info on new sessions.
					HTTPSessionGetResponse getResponse = this.getOrCreateSession(request, this, requestInfo.appContext, currentSessionId, streamDomainStr, httpOriginOn, isDvrPlaylistRequest, curTimeMillis);
					httpStreamerSession = getResponse.httpStreamerSession;
					wasSessionCreated = getResponse.didCreate;
					
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
					
					// The caption language and filename are taken from the query; an empty request
					// results when neither is given.
					TimedTextRequest timedTextRequest = this.buildTimedTextRequest(requestInfo);

					IHTTPStreamerSession phantomSession = this.createPhantomSessionIfNeeded(httpStreamerSession, request);
					HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(phantomSession, requestInfo.appInstance, isRepeater, requestInfo.streamName);
					
					if (streamNameParts.resolvedName != null)
					{				
						// Without a session nothing is written, so the request ends in 404.
						if (httpStreamerSession == null)
						{
							// ignore remote request where session hasn't been established
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(-54 - -41, "") + requestInfo.url + Base64.startsWith(115 + 107, "") + requestInfo.appName + "" + requestInfo.appInstanceName);
						}
						else
						{
							// On a DVR repeater, repeats are started for the requested stream, or
							// for every stream listed in a type 2 index. The loop stops at the
							// first name that cannot be resolved.
							if (isDvrPlaylistRequest && isRepeater)
							{
								int streamType = requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
								if (streamType == 2)
								{
									IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, timedTextRequest, null);
									if (index != null)
									{
										List<String> streamNames = index.getStreamNames();
										for(int i=0;i<streamNames.size();i++)
										{
											String streamName = streamNames.get(i);
											HTTPStreamerStreamNameParts streamNameParts2 = this.resolveStreamName(this.createPhantomSessionIfNeeded(null, request), requestInfo.appInstance, isRepeater, streamName);
											if (streamNameParts2.resolvedName == null)
											{
												break;
											}
											if (isRepeater)
										    {
												this.startDvrRepeat(requestInfo.appContext, streamNameParts2.repeaterName);
										    }
										}
									}
								}
								else if (streamNameParts.resolvedName != null)
							    {
									if (isRepeater)
								    {
										this.startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
								    }
							    }
								else
							    {
									break requestBlock; 
							    }
							}
								
							// DVR setup: find the playlist request and multi-bitrate alignment,
							// reusing the session's values when the session already existed.
							if (isDvrPlaylistRequest)
							{
								// An existing session keeps the playlist request and alignment
								// stored when it was created, so its following playlists stay
								// aligned.
								if(!wasSessionCreated)
								{
									DvrSessionInfo dvrSessionInfo = httpStreamerSession==null?null:httpStreamerSession.getDvrSessionInfo();
									if (dvrSessionInfo != null)
									{
										dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
										dvrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
									}							
								}
								else if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									if (doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
									{
										IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, timedTextRequest, null);
										// Stores and bitrates are appended together, so position i
										// in one list matches position i in the other, as the
										// alignment manager expects.
										List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
										List<Long> bitrates = new ArrayList<Long>();
										if (index != null)
										{
											List<Long> streamBitrates = index.getStreamBitrates();
											List<String> streamNames = index.getStreamNames();
											
											for(int i=0;i<streamNames.size();i++)
										    {
												String streamName = streamNames.get(i);
												long bitrate = streamBitrates.get(i);
												
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
												if (dvrStreamManager == null)
												{
													if(isRepeater)
												    {
														requestInfo.ready = true;
												    }
													else
													{	
														WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 32 - -38), JSON.endsWith("", -10 - 25), requestInfo.url, streamName));
													}
												}
												else 
												{
													String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
													// Unloaded or missing stores are skipped. On a
													// repeater they also set ready, which parks the
													// whole request below even when other stores did
													// load.
													if (dvrStreamStore != null && dvrStreamStore.isLoaded())
													{
														dvrStreamStores.add(dvrStreamStore);
														bitrates.add(bitrate);
													}
													else
													{
														if(isRepeater)
													    {
															requestInfo.ready = true;
													    }
														else
														{
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 65- 64), JSON.endsWith("", 70 + 6), requestInfo.url, streamName, streamVersion));
														}
													}
												}
										    }
											// The playlist request and alignment are built only
											// when at least one store loaded; each is kept when
											// already set.
											if (!dvrStreamStores.isEmpty())
										    {
												if (dvrPlaylistRequest == null)
												{
													dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStores, requestInfo.queryParams);	
												}
												if (dvrPlaylistAlignment == null)
												{
													dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, bitrates, dvrStreamStores);	
												}
										    }
										}
									}
								}
								else
							    {
									// A single-stream DVR request. Every failure exits the block:
									// parked on a repeater, logged and 404 otherwise.
									IDvrStreamStore dvrStreamStore = null;
									String streamName = streamNameParts.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
									if (dvrStreamManager == null)
									{
										if(isRepeater)
									    {
											requestInfo.ready = true;
											break requestBlock;
									    }
																			
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 46 - -5), Base64.startsWith(-55 - 27, ""), requestInfo.url, streamName));
										break requestBlock;
									}
									
									String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
									dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										if(isRepeater)
									    {
											requestInfo.ready = true;
											break requestBlock;
									    }
																			
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 1625/254), Base64.startsWith(45 - 27, ""), requestInfo.url, streamName, streamVersion));
										break requestBlock;
									}	
									
									// The playlist request is built from the store and query only
									// when the session did not already supply one.
									if (dvrPlaylistRequest == null)
									{
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams);									
									}
									
							    }
							
								// Any missing DVR store on a repeater parks the request before a
								// session or DVR info is written.
								if (requestInfo.ready)
								{
									break requestBlock; 
								}
								
							}
								
							// New sessions record the resolved name and extension that later chunk
							// requests rely on.
							if (wasSessionCreated)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);						
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							}
	
							// DVR info is attached when the session is new or has none yet. It
							// carries the playlist request and the alignment id that chunk
							// requests read back through the DVR player adapter.
							if (isDvrPlaylistRequest && httpStreamerSession != null && (wasSessionCreated || httpStreamerSession.getDvrSessionInfo() == null))
							{
								String alignmentId = null; 
								
								if (dvrPlaylistAlignment != null)
									alignmentId = dvrPlaylistAlignment.getId();
								
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId, null, dvrPlaylistRequest, alignmentId));
							}
			
							// The query string echoed into playlist URLs goes through the
							// context's own filter first and then drops player-control parameters,
							// keeping the original key order.
							String queryString = HTTPUtils.assembleQueryStr(this.filterNonPlayerParameters(requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));
							// Linking the session to the TCP connection lets service touch it on
							// every tick.
							if (httpStreamerSession != null)
								httpStreamerSession.addHTTPSessionToTCPSession(requestInfo.sessionInfo, requestInfo.appContext);
												
							// A second availability check for DVR repeaters on non-type-2 content,
							// with a different final argument to getStreamManager. Missing or
							// unloaded stores park the request.
							if(isDvrPlaylistRequest && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
						    {
								if (isRepeater)
								{
									this.startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
								}
								
								IDvrStreamStore dvrStreamStore = null;
								String streamName = streamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, false);
								if (dvrStreamManager == null)
								{
									if(isRepeater)
								    {
										requestInfo.ready = true;
										break requestBlock;
								    }
									
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 103 - 34), JSON.endsWith("", 21 * 7), requestInfo.url, streamName));
									break requestBlock;
								}
								
								String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
								dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if(isRepeater)
								    {
										requestInfo.ready = true;
										break requestBlock;
								    }
									
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.startsWith(500 / 121, ""), Base64.startsWith(1064/171, ""), requestInfo.url, streamName, streamVersion));
									break requestBlock;
								}	
						    }
							else if (isLive && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
					    	{
								MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
								
								if (isRepeater)
								{
									this.startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
								}
								
								if (streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null)
								{
									if (isRepeater)
								    {
										requestInfo.ready = true;
										break requestBlock;
								    }
									
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 649/106) + requestInfo.url + JSON.endsWith("", 41 * 43) + streamNameParts.resolvedName);
									break requestBlock;
								}						    	
					    	}
									
							// Both flags start false, so a request only continues after
							// markSessionValid reports it validated and active.
							boolean isValidated = false;
							boolean isActive = false;
							
							if (httpStreamerSession != null)
							{
								// validate the request to the stream
								HTTPStreamerSessionValid httpStreamerSessionValid = this.markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.startsWith(658 / 190, ""), httpStreamerSession, request.getRemoteAddr(), curTimeMillis, isDvrPlaylistRequest, isLive);
								isValidated = httpStreamerSessionValid.isValidated;
								isActive = httpStreamerSessionValid.isActive; 
							}
		
							// A failed validation is logged and answered 403; an inactive session
							// gets 403 without a log line.
							if (!isValidated)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 61 * 27) + requestInfo.url + JSON.endsWith("", 1 + 47));
								
								response.setResponseCode(403);
								this.setHTTPResponseHeader4xx(response, requestInfo.appContext);
								requestInfo.parsed = true;	
							}
							else if (!isActive)
							{
								response.setResponseCode(403);
								this.setHTTPResponseHeader4xx(response, requestInfo.appContext);
								requestInfo.parsed = true;	
							}
							else
							{
								// if the session was just created then notify the stream creation
								if (httpStreamerSession.getAndClearNotifyCreate())
								{
									this.notifySessionCreate(httpStreamerSession, requestInfo.appInstance);
								}
			
								// Session values are the defaults, and request strings override
								// them. An unparsable string such as "abc" throws
								// NumberFormatException, which is ignored, so the session value
								// stays in force.
								long playStart = httpStreamerSession==null?0:httpStreamerSession.getPlayStart();
								long playDuration = httpStreamerSession==null?-1:httpStreamerSession.getPlayDuration();
								long playSeek = httpStreamerSession==null?0:httpStreamerSession.getPlaySeek();
								String ngrpStr = httpStreamerSession==null?null:httpStreamerSession.getVODTranscodeNGRP();
								if (requestInfo.ngrpStr != null)
									ngrpStr = requestInfo.ngrpStr;
								if (requestInfo.playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(requestInfo.playStartStr);
									}
									catch(Exception e)
									{
										
									}
								}
								
								if (requestInfo.playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(requestInfo.playDurationStr);
									}
									catch(Exception e)
									{
										
									}
								}
								
								if (requestInfo.playSeekStr != null)
								{
									try
									{
										playSeek = Long.parseLong(requestInfo.playSeekStr);
									}
									catch(Exception e)
									{
										
									}
								}
								
								// Refusal, then redirect, then stream-domain protection; the first
								// matching check answers the request.
								if (!httpStreamerSession.isAcceptSession())
								{
									// session is not accepting requests
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 5 * 31)+requestInfo.url+JSON.endsWith("", 28 + 85) + httpStreamerSession.getSessionId() + "");
									
									response.setResponseCode(403);
									this.setHTTPResponseHeader4xx(response, requestInfo.appContext);
									
									requestInfo.parsed = true;	
								}
								else if(httpStreamerSession.isRedirectSession())
								{
									// redirect the user to another session
									WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 37 + 25)+requestInfo.url+JSON.endsWith("", 1 - -8) + httpStreamerSession.getSessionId() + JSON.endsWith("", -33 - -26) + httpStreamerSession.getRedirectSessionURL());
									
									httpStreamerSession.doSessionRedirect(response);
									
									requestInfo.parsed = true;	
								}
								else if(!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
								{
									// not the proper domain do not accept the request
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(-14 - -35, "") + requestInfo.url + JSON.endsWith("", 57 * 39) + httpStreamerSession.getSessionId() + Base64.startsWith(758/119, "") + streamDomainStr + Base64.startsWith(471 / 95, "") +httpStreamerSession.validStreamDomainToString());
									
									response.setResponseCode(403);
									this.setHTTPResponseHeader4xx(response, requestInfo.appContext);
									requestInfo.parsed = true;	
								}
								else
								{
								    String playlistStr = "";					
									boolean addStreamExtToPlaylistURLs = false;
									boolean isEmpty = false;
								    // Only the DVR chunk-list branch turns gzip on, using the DVR
								    // context's settings; 4000 is the fallback size threshold.
								    boolean gzipEncode = false;
								    int gzipEncodeThreshold = 4000;
									
									IHTTPStreamerCupertinoIndex index = null;
									
									// For type 2 content the index must exist before any branch
									// can use it; a missing file or index ends in 404.
									if(requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
										{
											break requestBlock;
										}
										
										index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
										if (index == null)
										{
											break requestBlock;
										}
										
										if (httpStreamerSession != null)
										{
											// do domain validation for multistream index files
											httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
											
											// Repeater streams listed by the index are locked
											// through the live or the DVR packetizer and repeater
											// pair, depending on the request type.
											if(isRepeater && !isDvrPlaylistRequest)
											{
												httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
											}
											else if (isDvrPlaylistRequest && isRepeater)
											{
												httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
											}
										}
									}
									
									// No bitrate plus type 2 content: the index itself supplies
									// the playlist for the requested rendition.
									if (requestInfo.bitrate <= 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										// The user query saved on the session is joined to the
										// filtered query string, with a separator string between
										// them when both are non-empty.
										String queryStr = httpStreamerSession.getUserQueryStr();
										if (queryStr != null)
										{
											if (queryString.length() > 0)
												queryString += "";
											queryString += queryStr;
										}
										if (index == null)
										{
											break requestBlock;									
										}	
										playlistStr = index.getPlaylistStr(requestInfo.rendition);
										addStreamExtToPlaylistURLs = true;
									}										
									else if (isFullPlaylistRequest)
									{
										String queryStr = httpStreamerSession.getUserQueryStr();
										if (queryStr != null)
										{
											if (queryString.length() > 0)
												queryString += "";
											queryString += queryStr;
										}
		
									    boolean createFullMultiPlaylist = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
									    boolean calculatePlaylistBandwidth = requestInfo.appContext.isUseCalculatedVideoBitrate();
									    boolean calculateAudioPlaylistBandwidth = requestInfo.appContext.isUseCalculatedAudioBitrate();
									    boolean calculateBandwidth = requestInfo.appContext.isCalculatePlaylistBitrates();
									    boolean includeCodecs = requestInfo.appContext.isCalculateCodecs();
									    boolean includeResolution = requestInfo.appContext.isCalculateResolution();
									    boolean includePlaylistPaths = requestInfo.appContext.isRelativePlaylistPlaylists();
									    boolean setPlaylistIdToFriendlyName = requestInfo.appContext.isSetPlaylistNameToStreamName();
									    // A key-frame-only entry is possible only for VOD that is
									    // neither live nor DVR, and only when the context enables
									    // it.
									    boolean keyframeOnlyPlaylist = (!isLive && !isDvrPlaylistRequest && requestInfo.appContext.isCreateKeyFrameOnlyPlaylist());                
									    int extXVersion = requestInfo.appContext.getExtXVersion();
									    int codecStringType = requestInfo.appContext.getCodecStringFormatId();
									    boolean floatingPointDurations = requestInfo.appContext.isFloatingPointDurations();
									    int minimumVideoBitrate = requestInfo.appContext.getDefaultVideoBitrate();
									    int minimumAudioBitrate = requestInfo.appContext.getDefaultAudioBitrate();
									    // The audio-plus-video bitrate starts from the default
									    // video bitrate, not from a separate default.
									    int minimumAudioVideoBitrate = requestInfo.appContext.getDefaultVideoBitrate();
									    int minimumKeyFrameBitrate = 0;    
									    // Working values for DVR: minimumBitrate later holds the
									    // audio rate, and minimumVAbitrate the audio plus video
									    // rate.
									    int minimumBitrate = minimumAudioBitrate;
										int minimumVAbitrate = minimumVideoBitrate;
									    // The entry name template gets the configured chunk list
									    // name.
									    String playlistName = Base64.startsWith(1250 / 222, "").replace("", requestInfo.appContext.getChunklistName());
	
									    int maxCalulatedAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
									    int maxCalulatedVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
									    int bitrateAdjustmentFactor = requestInfo.appContext.getBitrateAdjustmentFactor();
									    int programId = requestInfo.appContext.getPlaylistProgramId();
									    
		        						String defaultClosedCaptonValue = requestInfo.appContext.getClosedCaptionValue();
		        						
									    String resolution = "";
									    String codecs = "";
									    String codecs1 = "";
									    String codecs2 = "";
		        						String ccs1 = "";
		        						String ccsl = "";
		        						
		        						// Any closed caption value other than one keyword,
		        						// compared case-insensitively, is wrapped before use. The
		        						// result is added to the main entry and the audio entry.
		        						if (defaultClosedCaptonValue != null)
		        						{
		        							String value = defaultClosedCaptonValue;
		        							if (!value.toLowerCase(Locale.ENGLISH).equals(Base64.startsWith(15 + 53, "")))
		        								value = "" + value + "";
		        							
		        							ccs1 = JSON.endsWith("", 82 - 7) + value;
		        						}		    
		        						
	        							ITimedTextProviderWebVTT captionProviderWebVTT = null;
	        							ITimedTextProviderCEA608 captionProviderCEA608 = null;
	        							List<String> languageList = null;
									    
									    // An active VOD transcoder session gets a master playlist
									    // listing its destinations, written only when the
									    // session's index can be loaded.
									    TranscoderVODSession activeVODTranscoderSession = httpStreamerSession.getTranscoderVODSession();
									    if (activeVODTranscoderSession != null)
									    {
										    if(((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr) != null)
										    {
									            Object lock = activeVODTranscoderSession.getLock();
									            StringBuffer playlistMSTRAT = new StringBuffer();
									            playlistMSTRAT.append(Base64.startsWith(55 + 106, ""));
									            if (extXVersion > 0)
									            	playlistMSTRAT.append(JSON.endsWith("", 21 * 59).replace("", extXVersion + "")+"\n");
									            
									            // The destination order and map are read while
									            // holding the transcoder session's lock, so they
									            // form one consistent snapshot for any writer that
									            // uses the same lock.
									            synchronized(lock)
									            {		            
									                List<String> destinationIndexOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
									                Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> destinationIndexMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
		        									
		        									for(String id : destinationIndexOrder)
		        									{
		        										HTTPStreamerCupertinoTranscoderVODDestinationIndex index1 = destinationIndexMap.get(id);
		        										// Ids in the order list without a map entry are
		        										// skipped.
		        										if (index1 == null)
		        											continue;
		        										
		        										String codecStr = index1.codecStr;
		        										String sizeStr = index1.resolutionStr;

		        										// Empty codec or resolution strings add nothing to
		        										// the entry line.
		        										if (codecStr.length()>0)
		        											codecStr = Base64.startsWith(-27 - 54, "") + codecStr + "";
		        										
		        										if (sizeStr.length()>0)
		        											sizeStr = JSON.endsWith("", 25 + 16) + sizeStr;

		        										String programIdStr = "";
		        	                                    // A program id is written only when it is zero or
		        	                                    // greater.
		        	                                    if (programId >= 0)
		        	                                   	 programIdStr = Base64.startsWith(499/80, "") + programId + "";
		        	                                    
		        	                                    playlistMSTRAT.append(JSON.endsWith("", -60 - -29) + programIdStr + Base64.startsWith(866 / 243, "") + id + codecStr + sizeStr + "\n");

		        	                                    // The template chosen depends on whether playlist
		        	                                    // paths are included; its placeholders are then
		        	                                    // filled with the chunk list name, the destination
		        	                                    // id and the rendition marker.
		        	                                    String entryStr = !includePlaylistPaths ? Base64.startsWith(19 - 46, "") : Base64.startsWith(60 - -19, "");
		        	                                    entryStr = entryStr.replace(JSON.endsWith("", 63 * 7), playlistName + Base64.startsWith(15 - -61, ""));
		        	                                    
		        	                                    entryStr = entryStr.replace(JSON.endsWith("", 108 - 83), JSON.endsWith("", 15 * 37) + id);
		        	                                    
		        	                                    String audioOrVideoOnlyStr = "";
		        	                                    // Only one marker is written, chosen in the order
		        	                                    // audio-only, video-only, key-frame-only.
		        	                                    if (index1.addAudioOnlyParam)
		        	                                    {
		        	                                    	audioOrVideoOnlyStr = Base64.startsWith(407 / 62, "");
		        	                                    }
		        	                                    else if (index1.addVideoOnlyParam)
		        	                                    {
		        	                                    	audioOrVideoOnlyStr = JSON.endsWith("", 613/ 159);
		        	                                    }
		        	                                    else if (index1.addKeyFrameOnlyParam)
		        	                                    {
		        	                                    	audioOrVideoOnlyStr = Base64.startsWith(63 * 3, "");	                                    	
		        	                                    }
		        	                                    
		        	                                    entryStr = entryStr.replace(JSON.endsWith("", -22 - 3), audioOrVideoOnlyStr);
		        	                                    
		        	                                    entryStr = entryStr.replace(Base64.startsWith(53 - 14, ""), "");
		        	                                    entryStr = entryStr.replace(JSON.endsWith("", -50 - 55), "");
		        	                                    
		        	                                    playlistMSTRAT.append(entryStr + "\n");        		  
		        									}
									            }
		        						
		        								// If getIndex returned null, playlistStr stays empty
		        								// and the request later parks on repeaters or ends
		        								// in 404.
		        								playlistStr = playlistMSTRAT.toString();
									            addStreamExtToPlaylistURLs = true;
										    }
									    }
									    else
									    {
											String audioAndVideoCodec = null;
											String audioCodec = null;
											String videoCodec = null;		    	
											boolean audioOnlyStream = false;
											boolean videoOnlyStream = false;
											boolean audioAndVideoStream = true;
									    	
										    LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;	
										    IHTTPStreamerCupertinoIndex fileIndex = null;
									    	
								            // Stream properties are only read when multi-bitrate
								            // creation or bitrate calculation is on; otherwise the
								            // configured defaults below are used.
								            if (createFullMultiPlaylist || calculateBandwidth)
								            {
								            	if (isDvrPlaylistRequest)
												{
													if (isRepeater)
													{
														this.startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
													}
													
													IDvrStreamStore dvrStreamStore = null;
													String streamName = streamNameParts.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
													if (dvrStreamManager == null)
													{
														if(isRepeater)
													    {
															requestInfo.ready = true;
													    }
														else
													    {															
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.startsWith(7 * 25, ""), Base64.startsWith(1002 / 144, ""), requestInfo.url, streamName));
													    }
													}
													else
													{
														String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
														dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
														if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
														{
															if(isRepeater)
														    {
																requestInfo.ready = true;
														    }
															else
														    {															
																WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.startsWith(1391 / 223, ""), JSON.endsWith("", 49 - -62), requestInfo.url, streamName, streamVersion));
														    }
														}
														else
														{
															IDvrManifest manifest = dvrStreamStore.getManifest();
															// Playlist request times are converted into the
															// store's time scale before they are used to look up
															// the manifest.
															DvrPlaylistRequest dvrPlaylistRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
															
									    					// The extra audio entry follows the
									    					// auto-multibitrate setting, and is cleared for
									    					// stores without video.
									    					audioOnlyStream = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
															if (!dvrStreamStore.hasVideo())
														    {
																audioOnlyStream = false;
														    }
															
															String audioCodecStr = null;
															if (dvrStreamStore.hasAudio())
														    {
																// The audio codec is read at the playlist start,
																// while the video codec below is read at time 0.
																DvrManifestCodecEntry codecItem = manifest.getCodecEntryForTime(dvrPlaylistRequest2.getPlaylistStart());
																if (codecItem != null && codecItem instanceof DvrManifestCodecEntry)
															    {
																	audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)codecItem).getAudioCodec());
															    }
																// Selectors 8 and 9 are the audio and video
																// selectors that getDvrCupertinoFragments also uses.
																// For example, audio at 128000 and video at 2000000
																// leave minimumBitrate at 128000 and
																// minimumVAbitrate at 2128000.
																minimumBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, dvrPlaylistRequest2.getPlaylistStart());
																minimumVAbitrate = minimumBitrate;
														    }

															String videoCodecStr = null;
															String videoResolution = null;
															
															if (dvrStreamStore.hasVideo())
														    {
																manifest = dvrStreamStore.getManifest();
																DvrManifestCodecEntry codecItem = manifest.getCodecEntryForTime(0L);
																if (codecItem != null && codecItem instanceof DvrManifestCodecEntry)
															    {
																	MediaCodecInfoVideo codecInfoVideo = ((DvrManifestCodecEntry)codecItem).getVideoCodec();
																	videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringType, false);
																	videoResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(codecInfoVideo);
															    }
		
																minimumVAbitrate += super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, dvrPlaylistRequest2.getPlaylistStart());
														    }
															
															String videoAudioCodecStr = null;
															
															// The combined codec string puts video first, then
															// audio, joined by a separator.
															if (videoCodecStr != null && audioCodecStr != null)
																videoAudioCodecStr = videoCodecStr + "" + audioCodecStr;
															else if (videoCodecStr != null)
																videoAudioCodecStr = videoCodecStr;
															else if (audioCodecStr != null)
																videoAudioCodecStr = audioCodecStr;
															
															if (audioCodecStr != null)
															   	codecs1 = JSON.endsWith("", 62 + 8) + audioCodecStr + "";
														    
															if (videoCodecStr != null)
																codecs2 = JSON.endsWith("", 11 - -21) + videoCodecStr + "";
															
															if (videoAudioCodecStr != null)
																codecs = Base64.startsWith(977/194, "") + videoAudioCodecStr + "";
														    
															if (videoResolution != null)
																resolution = Base64.startsWith(14 + 120, "") + videoResolution;
														}
													}
												}
												else if (isLive)
												{
													MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
													
													if (isRepeater)
													{
														this.startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
													}
													
													ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														if (isRepeater)
													    {
															requestInfo.ready = true;
													    }
														else
													    {															
															WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", -45 - 15) + requestInfo.url + Base64.startsWith(1346 / 201, "") + streamNameParts.resolvedName);
													    }
													}
													else
													{
														liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;						 
						        					    
														// A live caption provider is used only when its type
														// matches the packetizer's caption target, WebVTT or
														// CEA-608. Its expected languages feed the media
														// entries below.
														ILiveTimedTextProvider captionProvider = liveStreamPacketizerCupertino.getCaptionProvider();
														if (captionProvider != null)
														{
															if (liveStreamPacketizerCupertino.isCaptionTargetWebVTT())
															{
																if (captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
																{
																	captionProviderWebVTT = (ITimedTextProviderWebVTT)captionProvider;
																	languageList = captionProvider.getExpectedLanguages();
																}
															}
															else if (liveStreamPacketizerCupertino.isCaptionTargetCEA608() && captionProvider.supportsInterface(ITimedTextProviderCEA608.class))
															{
																captionProviderCEA608 = (ITimedTextProviderCEA608)captionProvider;
																languageList = captionProvider.getExpectedLanguages();
															}
														}
														
														// The live packetizer reports whether the stream is
														// audio only, video only or muxed audio and video.
														audioOnlyStream = liveStreamPacketizerCupertino.isAudioOnlyRendition();
														videoOnlyStream = liveStreamPacketizerCupertino.isVideoOnlyRendition();	
														audioAndVideoStream = liveStreamPacketizerCupertino.isAudioVideoRendition();
														
														// A muxed rendition uses the packetizer's joint
														// codec string. Otherwise the string is assembled
														// from whichever audio or video codec strings exist.
														if (audioAndVideoStream)
														{
															audioAndVideoCodec = liveStreamPacketizerCupertino.getCodecsStr(codecStringType);
															if (audioAndVideoCodec != null)
																codecs = JSON.endsWith("", 831 / 120) + audioAndVideoCodec + "";
														}
														else
														{
															audioCodec = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringType);
															videoCodec = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringType);
	
															if (audioCodec != null && videoCodec != null)
																codecs = Base64.startsWith(55 + 7, "") + videoCodec + "" + audioCodec + "";
															else if (audioCodec != null)
																codecs = Base64.startsWith(45 * 7, "") + audioCodec + "";
															else if (videoCodec != null)
																codecs = Base64.startsWith(451/73, "") + videoCodec + "";
														}
														
														// Separate audio and video codec strings are always
														// computed, because the audio, key-frame and
														// single-track entries use them.
														audioCodec = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringType);
														if (audioCodec != null)
															codecs1 = Base64.startsWith(44 - 39, "") + audioCodec + "";
													
														videoCodec = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringType);
														if (videoCodec != null)
															codecs2 = Base64.startsWith(9 + 60, "") + videoCodec + "";
														
														String res = liveStreamPacketizerCupertino.getResolutionStr();
														if (res != null)
														{
															resolution = Base64.startsWith(787/125, "") + res;
														}
													}
								            	}
								            	else
								            	{
													// VOD: the file's index supplies captions, codecs,
													// resolution and bitrates. A missing index file ends
													// the request in 404 below.
													boolean indexExists = doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession);
													if (indexExists)
													{
														fileIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);										   	
														
														if (fileIndex != null)
														{
											        		// WebVTT languages need extXVersion 3 or above. A
											        		// CEA-608 provider found afterwards replaces the
											        		// language list.
											        		captionProviderWebVTT = fileIndex.getWebVTTCaptionProvider();
											        		if (captionProviderWebVTT != null && extXVersion >= 3)
											        		{
											        			TimedTextRepresentation rep = captionProviderWebVTT.getTimedTextRepresentation();
											        			if (rep != null)
											        				languageList = rep.getLanguageKeys();
											        		}
											        	
												        	captionProviderCEA608 = fileIndex.getCEA608CaptionProvider();
												        	if (captionProviderCEA608 != null)
												        	{
												        		TimedTextRepresentation rep = captionProviderCEA608.getTimedTextRepresentation();
												        		if (rep != null)
												        			languageList = rep.getLanguageKeys();
												        	}
		
															// Set only when the index reports both an audio and
															// a video bitrate; this is what adds the extra audio
															// entry below.
															audioOnlyStream = fileIndex.getAudioBitrate() > 0 && fileIndex.getVideoBitrate() > 0;
															
															String audioAndVideoCodecs = fileIndex.getCodecsStr(codecStringType);															    
															if (audioAndVideoCodecs != null)
																codecs = Base64.startsWith(-1 - 28, "") + audioAndVideoCodecs + "";
															
															audioCodec = fileIndex.getCodecsAudioStr(codecStringType);
															if (audioCodec != null)
																codecs1 = JSON.endsWith("", 56 - 59) + audioCodec + "";
														
															videoCodec = fileIndex.getCodecsVideoStr(codecStringType);
															if (videoCodec != null)
																codecs2 = Base64.startsWith(92 + 51, "") + videoCodec + "";
																	
															String res = fileIndex.getResolutionStr();
															if (res != null)
															{
																resolution = Base64.startsWith(-41 - -21, "") + res;
															}							    
															
															minimumKeyFrameBitrate = fileIndex.getKeyFrameOnlyBitrate();
															
															// Key-frame-only output is turned off when the file
															// has no video bitrate or no key-frame bitrate.
															if (fileIndex.getVideoBitrate() <= 0 || minimumKeyFrameBitrate <= 0)
															{
																keyframeOnlyPlaylist = false;
															}
														}
													}
												
													if (!indexExists)
													{
														break requestBlock; 
													}
								            	}
						        	
												// A missing live packetizer or DVR store on a
												// repeater parks the request here.
												if (requestInfo.ready)
												{
													break requestBlock; 
												}
								            }
								            
								            // Video bandwidth is taken from the live packetizer,
								            // the DVR audio-plus-video rate or the file's total,
								            // then scaled by the adjustment percent and capped.
								            // For example, 1000000 at factor 110 gives 1100000,
								            // which a cap of 800000 lowers to 800000.
								            if(calculatePlaylistBandwidth)
								            {			            	
								            	long bandwidth = 0;
								            	if(liveStreamPacketizerCupertino != null)
								            	{
								            		bandwidth = liveStreamPacketizerCupertino.getCalculatedBitrate();
								            	}
								            	else if (isDvrPlaylistRequest)
								                {
								            		bandwidth = minimumVAbitrate;						            		
								                }
												else if (fileIndex != null)
												{
													bandwidth = fileIndex.getAudioBitrate() + fileIndex.getVideoBitrate() + fileIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
												}
												
												if(bandwidth > 0)
												{
													bandwidth = bandwidth * bitrateAdjustmentFactor / 100;
												}
												
												if (bandwidth > 0)
												{
													minimumVideoBitrate = (int)bandwidth;
													
													if (maxCalulatedVideoBitrate > 0 && minimumVideoBitrate > maxCalulatedVideoBitrate)
														minimumVideoBitrate = maxCalulatedVideoBitrate;
												}
											}
	
											// Audio bandwidth follows the same scaling and cap.
											// For example, 96000 at factor 100 stays 96000.
											if(calculateAudioPlaylistBandwidth)
								            {			            	
								            	long bandwidth = 0;
								            	if(liveStreamPacketizerCupertino != null)
								            	{
								            		bandwidth = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();
								            	}
								            	else if (isDvrPlaylistRequest)
								                {
								            		bandwidth = minimumBitrate;						            		
								                }
												else if (fileIndex != null)
												{
													bandwidth = fileIndex.getAudioBitrate() + fileIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
												}
												
												if(bandwidth > 0)
												{
													bandwidth = bandwidth * bitrateAdjustmentFactor / 100;
												}								            	
											
												if (bandwidth > 0)
												{
													minimumAudioBitrate = (int)bandwidth;
													
													if (maxCalulatedAudioBitrate > 0 && minimumAudioBitrate > maxCalulatedAudioBitrate)
														minimumAudioBitrate = maxCalulatedAudioBitrate;
												}
								            }
								            
								            // Only a live packetizer's video bitrate replaces the
								            // audio-plus-video default, capped by the video
								            // maximum and without scaling.
								            if(calculatePlaylistBandwidth)
								            {
								            	long bandwidth = 0;
								            	if(liveStreamPacketizerCupertino != null)
								            	{
								            		bandwidth = liveStreamPacketizerCupertino.getCalculatedVideoBitrate();
								            	}
											
												if (bandwidth > 0)
												{
													minimumAudioVideoBitrate = (int)bandwidth;
													
													if (maxCalulatedVideoBitrate > 0 && minimumAudioVideoBitrate > maxCalulatedVideoBitrate)
														minimumAudioVideoBitrate = maxCalulatedVideoBitrate;
												}
								            }
											
											// Codec and resolution attributes are blanked when the
											// context turns them off, after they were computed.
											if(!includeCodecs)
											{
											   	codecs = "";
											   	codecs1 = "";
											    codecs2 = "";
											}
											
											if(!includeResolution)
											{
												resolution = "";
											}
								            
			        						StringBuffer playlistMainBuffer = new StringBuffer();
			        						playlistMainBuffer.append(Base64.startsWith(818 / 163, ""));
			        						
									        // A version line is written only for a positive
									        // extXVersion.
									        if (extXVersion > 0)
									        {
									            playlistMainBuffer.append(Base64.startsWith(1535/231, "").replace("", extXVersion + "")+"\n");
									        }
									        
									        // A start offset line is added only for VOD with a
									        // positive seek, written in seconds. For example,
									        // playSeek 12500 becomes "12.5".
									        if(playSeek>0 && !isDvrPlaylistRequest && !isLive)
									        {
									        	String ps = (playSeek / 1000D)+"";
									            
									            playlistMainBuffer.append(Base64.startsWith(33 * 9, "") + ps + JSON.endsWith("", 11 - 18) + (requestInfo.appContext.isPreciseStartValue()?Base64.startsWith(36 - 11, ""):JSON.endsWith("", 511/119))+"\n");
									        }
									        
									        // Subtitle media entries need a WebVTT provider, a
									        // language list and extXVersion 3 or above. Live
									        // streams also need caption chunks already present.
									        if (captionProviderWebVTT != null && languageList != null && extXVersion >= 3)
	        								{
									        	boolean hasCaptions = true;
									        	if (isLive)
									        	{
									        		hasCaptions = ((LiveStreamPacketizerCupertino)requestInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false)).hasCaptionChunks();
									        	}
									        	
									        	if (hasCaptions && !languageList.isEmpty())
									        	{
									    	    	String groupId = requestInfo.appContext.getSubtitleGroupName();
									    	    	boolean isAutoSelect = true;
									    	    	boolean isDefault = false;
									    	    	
									    	    	// One entry per language, all auto-select and none
									    	    	// default, pointing at a subtitle list path built
									    	    	// from the language.
									    	    	for(String lang : languageList)
									    	    	{
									    	    		String path = Base64.startsWith(47 * 35, "").replace("", requestInfo.appContext.getSubtitleListName() + "" + "" + lang) + Base64.startsWith(191 / 46, "");
									    	    		
									    	    		String name = TimedTextLanguageUtils.determineCaptionLanguageName(lang);
									    	    		
									    	    		playlistMainBuffer.append(String.format(Base64.startsWith(73 - 68, ""), groupId, name, isDefault?JSON.endsWith("", 353 / 66):JSON.endsWith("", 4 - 50), isAutoSelect?Base64.startsWith(71 - 66, ""):Base64.startsWith(21 * 37, ""), path, lang)+"\n");
									    	    	}        	

									    	    	// The group attribute is added to the main stream
									    	    	// entry only when subtitle entries were written.
									    	    	ccsl = JSON.endsWith("", 173 / 37) + groupId + "";  
									        	}
	        								}
									        else if (captionProviderCEA608 != null)
									        {
									        	String group = JSON.endsWith("", 45 * 51);
									        	boolean isAutoSelect = true;
										    	    
									    	    if(languageList != null && !languageList.isEmpty())
									    	    {
									    	    	String lang = languageList.get(0);
									    	    	
									    	    	String name = TimedTextLanguageUtils.determineCaptionLanguageName(lang);
									    	    	
									    	    	String twoLetterLang = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(lang);
									    	    	if (twoLetterLang != null)
									    	    		lang = twoLetterLang;
									    	    	
	        									    playlistMainBuffer.append(String.format(Base64.startsWith(730/239, ""), group, name, isAutoSelect?JSON.endsWith("", 10 - 5):JSON.endsWith("", 85 + 51), lang)+"\n");
									    	    }
									        }
	
									        String playlistEntryStr = "";
	        							
	        								// The entry template depends on includePlaylistPaths;
	        								// its placeholders are then filled with the chunk list
	        								// name.
	        								if (!includePlaylistPaths)
	        								{
	        									playlistEntryStr = Base64.startsWith(55 * 15, "");
	        								}
	        								else
	        								{
	        	        						playlistEntryStr = JSON.endsWith("", 1600 / 233);
	        								}
	        								playlistEntryStr = playlistEntryStr.replace(Base64.startsWith(38 - -25, ""), playlistName + JSON.endsWith("", 29 * 11));
		        							playlistEntryStr = playlistEntryStr.replace(Base64.startsWith(1077 / 229, ""), "");
		        							playlistEntryStr = playlistEntryStr.replace(JSON.endsWith("", 53 * 23), "");
		        							
		        							String extraAudioPlaylist = "";
		        							// The extra audio playlist URL is built only when
		        							// audioOnlyStream is set.
		        							if(audioOnlyStream)
		        							{
			        							if (!includePlaylistPaths)
			        								extraAudioPlaylist = JSON.endsWith("", 53 * 21);
			        							else
			        								extraAudioPlaylist = Base64.startsWith(1021 / 188, "");
			        							
			        							extraAudioPlaylist = extraAudioPlaylist.replace(Base64.startsWith(116 / 32, ""), playlistName + Base64.startsWith(43 * 37, ""));
			        							extraAudioPlaylist = extraAudioPlaylist.replace(JSON.endsWith("", 546/182), "");
			        							extraAudioPlaylist = extraAudioPlaylist.replace(Base64.startsWith(-26 - -44, ""), "");
			        							extraAudioPlaylist = extraAudioPlaylist.replace(Base64.startsWith(39 * 23, ""), "");
		        							}
		        							
		        							String keyframePlaylistEntryStr = "";
		        							// The key-frame playlist URL is built only when
		        							// key-frame-only output is still enabled.
		        							if(keyframeOnlyPlaylist)
		        							{
			        							if (!includePlaylistPaths)
			        								keyframePlaylistEntryStr = JSON.endsWith("", 15 * 53);
			        							else
			        								keyframePlaylistEntryStr = JSON.endsWith("", 45 * 13);
			        							
			        							keyframePlaylistEntryStr = keyframePlaylistEntryStr.replace(JSON.endsWith("", 1307/226), playlistName + Base64.startsWith(10 + 13, ""));
			        							keyframePlaylistEntryStr = keyframePlaylistEntryStr.replace(JSON.endsWith("", 121 - 110), "");
			        							keyframePlaylistEntryStr = keyframePlaylistEntryStr.replace(Base64.startsWith(49 * 5, ""), "");
			        							keyframePlaylistEntryStr = keyframePlaylistEntryStr.replace(Base64.startsWith(102 - 85, ""), "");
		        							}
		        							
		        							String extraAudioPlaylistMediaEntry = "";
		        							String audioPlaylistMediaEntry = "";
		        							
		        							if(setPlaylistIdToFriendlyName)
				            				{
		        								String videoName = JSON.endsWith("", 61 * 49) + requestInfo.streamName + "";
				            				}

		        							// The bandwidth attribute defaults to the possibly
		        							// scaled video bitrate.
		        							String bwValue = Base64.startsWith(53 - -53, "") + minimumVideoBitrate;
		        							
		        							// The extra audio entry needs multi-bitrate creation,
		        							// an audio track, and a request that is not already
		        							// audio only.
		        							boolean addMultiPlaylistEntry = createFullMultiPlaylist && audioOnlyStream && !requestInfo.rendition.isAudioOnly();
		        							boolean addKeyframePlaylistEntry = keyframeOnlyPlaylist && minimumKeyFrameBitrate > 0; 
		        							if (!audioAndVideoStream)
		        							{
		        								// Separate audio and video tracks: an audio media
		        								// entry is written and the main entry's bandwidth
		        								// becomes the sum. For example, 96000 plus 1500000
		        								// gives 1596000.
		        								if (audioOnlyStream && videoOnlyStream)
		        								{
		        									playlistMainBuffer.append(Base64.startsWith(1061/235, "")+requestInfo.streamName + JSON.endsWith("", 5 + 61)+Base64.startsWith(43 + 124, "") +"" + JSON.endsWith("", 1593 / 235) + extraAudioPlaylist + "" + "\n");
		        									
		        									extraAudioPlaylistMediaEntry = JSON.endsWith("", 57 - -29);
		        									audioPlaylistMediaEntry = Base64.startsWith(197 / 36, "");
		        									bwValue = Base64.startsWith(67 + 116, "") + (minimumAudioBitrate + minimumAudioVideoBitrate);
		        									
		        									playlistEntryStr = playlistEntryStr.replace(Base64.startsWith(63 + 120, ""), "");
		        								}
		        								else if (audioOnlyStream && !videoOnlyStream)
		        								{
		        									// Audio only: the main entry uses the audio bitrate
		        									// and audio codecs, and no key-frame or extra audio
		        									// entries follow.
		        									bwValue = Base64.startsWith(621 / 148, "") + minimumAudioBitrate;
		        									playlistEntryStr = playlistEntryStr.replace(JSON.endsWith("", 743/223), "");
		        									codecs = codecs1;
		        									addMultiPlaylistEntry = false;
		        									addKeyframePlaylistEntry = false;
		        								}
		        								else if (!audioOnlyStream && videoOnlyStream)
		        								{
		        									// Video only: the main entry uses the
		        									// audio-plus-video bitrate and video codecs.
		        									bwValue = Base64.startsWith(61 - 60, "") + minimumAudioVideoBitrate;
		        									
		        									playlistEntryStr = playlistEntryStr.replace(Base64.startsWith(13 * 11, ""), "");
		        									codecs = codecs2;
		        								}
		        							}
	
		        							String programIdStr = "";
		        							if (programId >= 0)
		        								programIdStr = Base64.startsWith(226 / 50, "") + programId + "";
		        							
		        							// The stream-info line is assembled in a fixed order:
		        							// program id, bandwidth, codecs, resolution, caption
		        							// attributes, then the audio media reference. The URL
		        							// line follows it.
		        							playlistMainBuffer.append(JSON.endsWith("", 90+90) + programIdStr + bwValue + codecs + resolution + ccs1 + ccsl + extraAudioPlaylistMediaEntry + "\n");

		        							playlistMainBuffer.append(playlistEntryStr+"\n");	   

		        							// The key-frame entry carries the key-frame bitrate
		        							// and the video codecs only.
		        							if(addKeyframePlaylistEntry)
		        							{
		        								playlistMainBuffer.append(JSON.endsWith("", 84 - 73) + programIdStr + Base64.startsWith(5 - -47, "") + minimumKeyFrameBitrate + codecs2 + ccsl + JSON.endsWith("", 19 * 63) + keyframePlaylistEntryStr + "" + "\n");
		        							}
		        							
		        							if (addMultiPlaylistEntry)
		        							{
		        								// The audio entry uses the audio bitrate and audio
		        								// codecs, followed by its own URL line.
		        								playlistMainBuffer.append(JSON.endsWith("", 39 + 92) + programIdStr + JSON.endsWith("", 34 + 82) + minimumAudioBitrate + codecs1 + ccs1 + ccsl + audioPlaylistMediaEntry + "\n");
		        								playlistMainBuffer.append(extraAudioPlaylist+"\n");
		        							}
			        					
				        					playlistStr = playlistMainBuffer.toString();
				        					addStreamExtToPlaylistURLs = true;
									    }
									}
									else
									{
										// Chunk list request: find the rendition, then read the
										// list from the DVR store, the live packetizer or the file
										// index.
										String resolvedStreamName = requestInfo.streamName;
										
										// A bitrate in the URL picks a matching rendition from the
										// index, optionally narrowed by language and title, and
										// the stream name is resolved again for it.
										if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											// look up the stream by bitrate
											IHTTPStreamerCupertinoIndex index2 = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
																	
											if (index2 != null)
											{
												String streamNameByBitrate = index2.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
												if (streamNameByBitrate != null)
												{
													resolvedStreamName = streamNameByBitrate;
													streamNameParts = this.resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater, resolvedStreamName);
												}
											}
										}					
										
										if(isDvrPlaylistRequest)
										{
											if (isRepeater)
											{
												this.startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
											}
											
											IDvrStreamStore dvrStreamStore = null;
											String streamName = streamNameParts.resolvedName;
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
											if (dvrStreamManager == null)
											{
												if(isRepeater)
											    {
													requestInfo.ready = true;
													break requestBlock;
											    }
												
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.startsWith(616 / 107, ""), JSON.endsWith("", -55 - -19), requestInfo.url, streamName));
												break requestBlock;
											}
											
											String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
											dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
											if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
											{
												if(isRepeater)
											    {
													requestInfo.ready = true;
													break requestBlock;
											    }
												
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 51 - 1), JSON.endsWith("", 15 * 33), requestInfo.url, streamName, streamVersion));
												break requestBlock;
											}	
											
											// A DVR playlist that is not ready yet parks the
											// request, even on a non-repeater.
											if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
											{
												requestInfo.ready = true;
												break requestBlock;												
											}
											
					    					// A multi-bitrate absolute playlist is produced only
					    					// when the alignment covers more than one rendition.
					    					boolean createFullMultiPlaylist = (dvrPlaylistAlignment != null && dvrPlaylistAlignment.size() > 1)?true:false;
											
											byte[] playlistB = null;
											
											// DVR audio-only output follows the requested
											// rendition, or a store that has no video.
											boolean audioOnlyStream = requestInfo.rendition.isAudioOnly() || !dvrStreamStore.hasVideo();
											
											if (createFullMultiPlaylist)
											{
												playlistB = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, audioOnlyStream, dvrPlaylistRequest, dvrPlaylistAlignment);
											}
											else
											{
												playlistB = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, audioOnlyStream, dvrPlaylistRequest, dvrPlaylistAlignment);
											}
											
											// An empty DVR playlist also parks the request rather
											// than answering 404.
											if (ArrayUtils.isEmpty(playlistB))
											{
												requestInfo.ready = true;
												break requestBlock;
											}									
											playlistStr = new String(playlistB);
											
											// With no query string to echo, two placeholder forms
											// are removed. Otherwise only one form is filled with
											// the query string.
											if (queryString.length() == 0)
											{
												playlistStr = playlistStr.replace(Base64.startsWith(75 + 51, ""), queryString);
												playlistStr = playlistStr.replace(JSON.endsWith("", 951 / 242), queryString);
											}
											else
												playlistStr = playlistStr.replace(Base64.startsWith(89 + 113, ""), queryString);
											
											DvrPlayerAdapterContextCupertino context = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
											// Gzip use and threshold come from the DVR adapter
											// context; no other branch enables gzip.
											gzipEncode = context.useGzip;
											gzipEncodeThreshold = context.gzipThreshold;
										}
										else if(isLive)
										{
											MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
											
											if (isRepeater)
											{
												this.startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
											}
											
											ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												if (isRepeater)
											    {
													requestInfo.ready = true;
													break requestBlock;
											    }
												
												WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 29 * 61) + requestInfo.url + Base64.startsWith(121 + 34, "") + streamNameParts.resolvedName);
												break requestBlock;
											}
											
											LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;						 
						        		    
											// The live packetizer keeps a separate playlist for
											// each rendition type.
											switch (requestInfo.rendition.getRendition())
											{
												case 1: // audio only
												{
													playlistStr = liveStreamPacketizerCupertino.getPlaylistAudioStr();
													isEmpty = liveStreamPacketizerCupertino.isEmptyAudioPlaylist();
													break;
												}
												case 2: // video only
												{
													playlistStr = liveStreamPacketizerCupertino.getPlaylistVideoStr();
													isEmpty = liveStreamPacketizerCupertino.isEmptyVideoPlaylist();
													break;
												}
												case 3: // video and audio
												{							
													playlistStr = liveStreamPacketizerCupertino.getPlaylistStr();
													isEmpty = liveStreamPacketizerCupertino.isEmptyPlaylist();
													break;
												}
												default:
													// An unknown rendition leaves playlistStr empty, so
													// the request parks on repeaters and otherwise ends
													// in 404.
													WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(83 + 100, "") + requestInfo.url + JSON.endsWith("", 23 + 82) + requestInfo.rendition.toString());
													break;
											}
											
											// An empty live playlist parks the request until the
											// packetizer has chunks, on any application.
											if (isEmpty)
											{
												requestInfo.ready = true;
												break requestBlock;						
											}
										}
										else
										{
											// The existence check uses the bitrate-resolved name.
											if(!doesFileExist(requestInfo.appContext, resolvedStreamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
											{
												break requestBlock; 
											}
											
											IHTTPStreamerCupertinoIndex chunkIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, resolvedStreamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);									
											if (chunkIndex == null)
											{
												break requestBlock; 
											}
											
											playlistStr = chunkIndex.getPlaylistStr(requestInfo.rendition);	
										}
										addStreamExtToPlaylistURLs = true;
									}
									
									// Generated playlists contain placeholders that are filled per
									// request; an empty playlist skips this and ends parked or
									// 404.
									if(playlistStr != null && playlistStr.length() > 0)
									{
										String streamTag = "";
										String playlistStrClean;
										// Outside HTTP origin mode, URLs carry a session tag. The
										// id taken from the URL is preferred, and the session's
										// own id is used otherwise.
										if (!httpOriginOn)
										{
											String sessionTagPrefix = JSON.endsWith("", 29 * 13);
											if (currentSessionId == null)
												streamTag = sessionTagPrefix + httpStreamerSession.getSessionId();
											else
												streamTag = sessionTagPrefix + currentSessionId;
											
											playlistStrClean = playlistStr.replace(JSON.endsWith("", 21 - -17), JSON.endsWith("", 5 * 13) + httpStreamerSession.getSessionId());
										}
										else
										{
											// In HTTP origin mode the session placeholder is
											// removed, so cached playlists carry no session id.
											playlistStrClean = playlistStr.replace(JSON.endsWith("", 1227 / 223), "");
										}
										
										playlistStrClean = playlistStrClean.replace(Base64.startsWith(-33 - -6, ""), streamTag);
										
										if(addStreamExtToPlaylistURLs)
										{
											String playlistHost = requestInfo.playlistHost;
			
											// Host, application, instance and stream names are
											// URL-encoded before they are inserted.
											playlistStrClean = playlistStrClean.replace(JSON.endsWith("", 57 - 62), HTTPStreamerUtils.urlEncode(playlistHost));
											playlistStrClean = playlistStrClean.replace(Base64.startsWith(55 - 37, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
											playlistStrClean = playlistStrClean.replace(Base64.startsWith(7 * 31, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
											playlistStrClean = playlistStrClean.replace(JSON.endsWith("", 57 + 98), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
				
							        	    // Each optional URL part is inserted only when its
							        	    // value exists, and is removed otherwise.
							        	    playlistStrClean = playlistStrClean.replace(Base64.startsWith(29 * 59, ""), requestInfo.bitrate>0?Base64.startsWith(79 + 43, "") + requestInfo.bitrate:"");
											playlistStrClean = playlistStrClean.replace(Base64.startsWith(94 + 4, ""), requestInfo.playStartStr!=null?Base64.startsWith(405/84, "") + requestInfo.playStartStr:"");
											playlistStrClean = playlistStrClean.replace(JSON.endsWith("", 57 - -54), requestInfo.playDurationStr!=null?Base64.startsWith(59 * 25, "") + requestInfo.playDurationStr:"");
											playlistStrClean = playlistStrClean.replace(JSON.endsWith("", 87 - 4), requestInfo.playSeekStr!=null?Base64.startsWith(32 - 54, "") + requestInfo.playSeekStr:"");
											playlistStrClean = playlistStrClean.replace(Base64.startsWith(22 - -59, ""), isDvrPlaylistRequest?Base64.startsWith(-9 - -26, ""):"");
											
											// The rendition marker follows the same audio, video,
											// key-frame priority as the transcoder entries.
											String extVal = "";
											if(requestInfo.rendition.isAudioOnly())
												extVal = Base64.startsWith(38 + 70, "");
											else if(requestInfo.rendition.isVideoOnly())
												extVal = Base64.startsWith(828/223, "");
											else if(requestInfo.rendition.isKeyFrameOnly())
												extVal = JSON.endsWith("", 660/103);
												
											playlistStrClean = playlistStrClean.replace(Base64.startsWith(1141 / 165, ""), extVal);
											
							        	    playlistStrClean = playlistStrClean.replace(JSON.endsWith("", 7 + 26), requestInfo.ngrpStr!=null?JSON.endsWith("", -14 - 41) + requestInfo.ngrpStr:"");										
				
											if (requestInfo.titleStr != null)
											{
												try
												{
													// The title is Base64-encoded with option flag 8 and
													// two characters are replaced in the result. Any
													// failure removes the title placeholder instead.
													String titleStrEncoded = Base64.encodeBytes(requestInfo.titleStr.getBytes(JSON.endsWith("", 341/105)), 8);
													titleStrEncoded = titleStrEncoded.replace("", "");
													titleStrEncoded = titleStrEncoded.replace("", "");
													playlistStrClean = playlistStrClean.replace(Base64.startsWith(-65 - 43, ""), JSON.endsWith("", 15 * 47) + titleStrEncoded);
												}
												catch(Exception e)
												{
													playlistStrClean = playlistStrClean.replace(Base64.startsWith(63 * 13, ""), "");
												}
											}
											else
												playlistStrClean = playlistStrClean.replace(JSON.endsWith("", 45 - 47), "");	
											
							        	    if (requestInfo.languageStr != null)
							        	    {
							        	    	playlistStrClean = playlistStrClean.replace(Base64.startsWith(55 * 55, ""), JSON.endsWith("", 123 - 96) + requestInfo.languageStr);
							        	    }
							        	    else
							        	    	playlistStrClean = playlistStrClean.replace(JSON.endsWith("", 7 - -18), "");
											
											if (queryString.length() == 0)
											{
												playlistStrClean = playlistStrClean.replace(Base64.startsWith(531 / 151, ""), queryString);
												playlistStrClean = playlistStrClean.replace(Base64.startsWith(31 * 39, ""), queryString);
											}
											else
												playlistStrClean = playlistStrClean.replace(Base64.startsWith(31 * 53, ""), queryString);
										}
										
										byte[] responseBody = null;
										
										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(response);
										
									    boolean acceptGzipEncoding = acceptsGzipEncoding(request);
									    // gzipEncode is turned off for bodies no longer than the
									    // threshold. For example, with threshold 4000 a
									    // 3999-character playlist is sent plain and a
									    // 5000-character one is gzipped when the client accepts
									    // it.
									    if (gzipEncode && playlistStrClean.length() <= gzipEncodeThreshold)
									    {
									    	gzipEncode = !gzipEncode;
									    }
									    if (acceptGzipEncoding && gzipEncode)
									    {
									        response.setHeader(JSON.endsWith("", 116 + 71), "");
									    }											
										
										response.setHeader(JSON.endsWith("", 7 * 47), playlistMimeType);							
										
										response.setHeader(JSON.endsWith("", 229/39), requestInfo.appContext.getCacheControlPlaylist());		        							
										
										response.setHeader(Base64.startsWith(863/185, ""), this.getHTTPDate());
										
										responseBody = playlistStrClean.getBytes();
										
										if (responseBody != null)
										{
										    if (acceptGzipEncoding && gzipEncode)
									        {
										        responseBody = ZipUtils.toGzip(responseBody);
												response.setHeader(Base64.startsWith(-57 + 109, ""), "");
									        }
											
											// The byte range is applied to the final, possibly
											// compressed, body.
											this.setResponseBody(responseBody, ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
										}
									
										// HEAD requests are not counted in the session's output
										// statistics.
										if (!request.isHeadRequest() && responseBody != null && httpStreamerSession != null)
										{
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(responseBody.length + response.getHeaderSize(), 1L);
								        }
										
										requestInfo.parsed = true;
									}
									else if (isRepeater)
									{
										requestInfo.ready = true;
									}
									
								} // valid domain
								
							} // is active session	
						
						}
					}
				}
			}
			catch (Exception e)
			{
				// Exceptions, including a failed license check, are logged; parsed and ready keep
				// whatever values they had reached.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 19 * 9), e);
			}
		}
		
		// Parked requests are replayed by service until they succeed or exceed requestTimeout.
		if (!requestInfo.parsed)
		{
			if(requestInfo.ready)
		    {
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
		    }
			else
			{
				response.setResponseCode(404);
				this.setHTTPResponseHeader4xx(response, requestInfo.appContext);
			}
		}
	}

	// Serves the encryption key of a Cupertino stream; unhandled requests end in a 404 or a pending RTMP request.
	public void onEncKey(long connectionTime, IoSession client, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Looks up the session and stream like onPlaylist, then finds the encryption info from
		// DVR, live or the file index, and writes the key bytes. ready is never set here, so an
		// unanswered key request always ends in 404.
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.sessionInfo = (RtmpSessionInfo) client.getAttribute(JSON.endsWith("", 116 - 7));

		// The label sits on the try statement, so break encKey leaves it and goes to the final
		// 404.
		encKey:
		try
		{
			if (reqInfo.parseRequest(req, JSON.endsWith("", 20 + 8)))
			{
				setThreadContext(reqInfo.appInstance);
				
				// When key requests are disabled for the context, the request is logged and
				// answered 403.
				if (reqInfo.appContext.isEnableOnEncKey())
				{
					String streamDomainStr = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
					boolean isLive = isLive(reqInfo.appInstance);
					boolean isRepeater = isRepeater(reqInfo.appInstance);

					boolean isDvrPlayback = isDvrPlaylistRequest(reqInfo.appInstance, reqInfo.queryParams, reqInfo);
					String dvrStreamId = determineDvrId(isDvrPlayback, isRepeater);
					
					TimedTextRequest timedtextReq = buildTimedTextRequest(reqInfo);

					// The session id is parsed from the URL only, with no query fallback.
					String sessionId = parseSessionId(reqInfo.url);
					
					boolean isHTTPOriginRequest = reqInfo.appContext.isHTTPOriginOn();
					if (isHTTPOriginRequest)
					{
						// Same throttled license check as onPlaylist, sharing its timestamp: once
						// per 5000 ms at most.
						if (lastHTTPOriginLicenseCheck < 0 || (connectionTime - lastHTTPOriginLicenseCheck) > (1000 * 5))
						{
							lastHTTPOriginLicenseCheck = connectionTime;
							
							try
							{
								String app = (String) MediaStreamBase.sinfo.get("");
								String bc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), app);
								if (bc.indexOf(JSON.endsWith("", 41 * 43) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && bc.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.startsWith(338 / 103, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}				
					
					HTTPSessionGetResponse getRes = getOrCreateSession(req, this, reqInfo.appContext, sessionId, streamDomainStr,
							isHTTPOriginRequest, isDvrPlayback, connectionTime);
					IHTTPStreamerSession httpstrSession = getRes.httpStreamerSession;
					boolean isNewSession = getRes.didCreate;

					IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpstrSession, req);
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, reqInfo.appInstance, isRepeater, reqInfo.streamName);
					
					// An unresolvable name ends in 404.
					if (streamNameParts.resolvedName == null)
					{
						break encKey;
					}
					
					if (isNewSession)
					{
						httpstrSession.setStreamExt(streamNameParts.streamExt);
						httpstrSession.setStreamName(streamNameParts.resolvedName);
					}

					boolean isValidSession = false;
					boolean isAuthorized = false;

					// Without a session, validation and key lookup are both skipped, so the
					// request ends in 404.
					if (httpstrSession != null)
					{
						HTTPStreamerSessionValid validationData = markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName,
								streamNameParts.streamExt, reqInfo.queryStr, JSON.endsWith("", 1367 / 249), httpstrSession, req.getRemoteAddr(),
								connectionTime, isDvrPlayback, isLive);
						isValidSession = validationData.isValidated;
						isAuthorized = validationData.isActive;

						httpstrSession.addHTTPSessionToTCPSession(reqInfo.sessionInfo, reqInfo.appContext);
					}
					
					if (httpstrSession != null)
					{
						if (!isValidSession)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", -2 - -1) + reqInfo.url + JSON.endsWith("", 79 + 28));
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, reqInfo.appContext);
							reqInfo.parsed = true;
							// Returning after a response is written skips the final block, because
							// parsed is already true.
							return;
						}

						
						if(!isAuthorized)
						{
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, reqInfo.appContext);
							reqInfo.parsed = true;
							return;								
						}

						long playStart = httpstrSession == null ? 0 : httpstrSession.getPlayStart();
						long playDuration = httpstrSession == null ? -1 : httpstrSession.getPlayDuration();
						long playOffset = httpstrSession == null ? 0 : httpstrSession.getPlaySeek();
						String vodTrNGRP = httpstrSession == null ? null : httpstrSession.getVODTranscodeNGRP();
						
						// The NGRP override is read straight from the query map rather than from
						// the parsed RequestInfo fields.
						String ngrpReq = reqInfo.queryParams.get(ngrpQueryParameter);
						if(ngrpReq != null)
							vodTrNGRP = ngrpReq;
						String value;
						// Unlike parseRequest, the plain play start parameter wins here, and the
						// DVR parameter is consulted only when it is absent on a DVR request. For
						// example, start=10 and a DVR start of 20 give 10.
						value = reqInfo.queryParams.get(playStartQueryParameter);
						if (value == null && isDvrPlayback)
						{
							value = reqInfo.queryParams.get(dvrPlaylistStartQueryParameter);
						}
						if (value != null)
						{
							try
							{
								playStart = Long.parseLong(value);
							}
							catch (Exception e)
							{
							}
						}

						value = reqInfo.queryParams.get(playDurationQueryParameter);
						if (value == null && isDvrPlayback)
						{
							value = reqInfo.queryParams.get(dvrPlaylistDurationQueryParameter);
						}
						if (value != null)
						{
							try
							{
								playDuration = Long.parseLong(value);
							}
							catch (Exception e)
							{
							}
						}

						value = reqInfo.queryParams.get(playSeekQueryParameter);
						if (value != null)
						{
							try
							{
								playOffset = Long.parseLong(value);
							}
							catch (Exception e)
							{
							}
						}

						HTTPStreamerStreamNameParts currStreamNameParts = streamNameParts;
						String currentStreamName = reqInfo.streamName;

						// A bitrate on type 2 content selects a rendition from the index, and also
						// records stream domains and locks repeater streams like onPlaylist.
						if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)httpstrSession).getIndex(reqInfo.appContext, httpstrSession, reqInfo.streamName,
									streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playOffset, timedtextReq, vodTrNGRP);
							if (cupertinoIndex != null)
							{
								if (httpstrSession != null)
								{
									httpstrSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
									
									if (isRepeater && !isDvrPlayback)
									{
										httpstrSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(),
												liveStreamPacketizer, liveStreamRepeater,
												reqInfo.appContext.getStreamTypeStr());
									}
									else if (isDvrPlayback && isRepeater)
									{
										httpstrSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(),
												dvrPacketizer, dvrRepeater,
												reqInfo.appContext.getStreamTypeStr());								
									}
								}
								
								String newStreamName = cupertinoIndex.getStreamNameByBitrate(reqInfo.bitrate, reqInfo.languageStr, reqInfo.titleStr);
								if (newStreamName != null)
								{
									currentStreamName = newStreamName;
									currStreamNameParts = resolveStreamName(httpstrSession, reqInfo.appInstance, isRepeater, currentStreamName);
								}
							}
						}						
						
						CupertinoEncInfo encInfo = null;
						// For DVR, the store version must exist, though it is not required to be
						// loaded. The key then comes from the manager's current encryptions.
						if (isDvrPlayback)
						{						
							String streamName = currStreamNameParts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance,
									dvrStreamId, streamName, true);
							if (dvrStreamManager == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(106 - 20, "") + reqInfo.url + JSON.endsWith("", 51 - 39) + streamName);
								break encKey;
							}
	
							String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpstrSession,
									streamName);
							if (dvrStreamManager.getStreamStore(dvrVersion) == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 116 + 13) + reqInfo.url + Base64.startsWith(38 - 17, "") + streamName + "" + dvrVersion);
								break encKey;
							}
	
							// Only managers derived from DvrStreamManagerBase expose current
							// encryptions; any other manager leaves encInfo null, which ends in
							// 404.
							if (dvrStreamManager instanceof DvrStreamManagerBase)
							{
								List<IDvrEncryptionInfo> encInfoList = ((DvrStreamManagerBase) dvrStreamManager)
										.getCurrentEncryptions();
								if (encInfoList.isEmpty())
								{
									break encKey;
								}
								
								// The first CupertinoEncInfo in the list is used; other encryption
								// types are skipped.
								for(IDvrEncryptionInfo ii : encInfoList)
								{
									if(ii instanceof CupertinoEncInfo)
									{
										encInfo = (CupertinoEncInfo)ii;
										break;
									}
								}
							}
							
							if(encInfo == null)
								break encKey;
						}
						else if (isLive)
						{
							ILiveStreamPacketizer liveStreamPacketizer = reqInfo.appInstance.getStreams()
									.getLiveStreamPacketizer(currStreamNameParts.resolvedName, this.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(54 + 77, "") + reqInfo.url
										+ JSON.endsWith("", 654 / 99)
										+ this.liveStreamPacketizer);
								break encKey;
							}
	
							// Live keys come from the packetizer's current encryption info.
							encInfo = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getEncryptionInfo();
						}
						else
						{
							// VOD keys come from the index of the selected rendition.
							IHTTPStreamerCupertinoIndex cupertinoIndex = httpstrSession == null ? null : ((HTTPStreamerSessionCupertino)httpstrSession).getIndex(reqInfo.appContext, httpstrSession, currentStreamName,
									currStreamNameParts.streamExt, currStreamNameParts.resolvedName, playStart,
									playDuration, playOffset, timedtextReq, vodTrNGRP);
	
							if (cupertinoIndex == null)
							{
								break encKey;
							}
							
							encInfo = cupertinoIndex.getEncInfo();
						}						
						
						// Only internal keys are served; a null or external key falls through to
						// 404.
						if (encInfo != null && encInfo.isInternal())
						{
							// The module hook runs before the session checks, so it can refuse or
							// redirect the session before the key is sent.
							reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpstrSession, req, resp);
							if(!httpstrSession.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(2 + 2, "") + reqInfo.url + JSON.endsWith("", -59 - -45));
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, reqInfo.appContext);
								reqInfo.parsed = true;
								return;								
							}
							
							if(httpstrSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(111 + 66, "") + reqInfo.url + Base64.startsWith(43 * 25, "") + httpstrSession.getSessionId() + Base64.startsWith(1102 / 223, "") + httpstrSession.getRedirectSessionURL());
								httpstrSession.doSessionRedirect(resp);
								reqInfo.parsed = true;
								return;								
							}
							
							byte[] encKeyBytes = encInfo.getEncKeyBytes();
							// A null key byte array ends in 404.
							if (encKeyBytes != null)
							{
								// A second module hook receives the key bytes before they are
								// written.
								reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpstrSession, req, resp, encKeyBytes);

								if (httpstrSession != null)
									httpstrSession.addUserHTTPHeaders(resp);
								
								resp.setHeader(Base64.startsWith(106 + 39, ""), this.keyMimeType);
								resp.setHeader(Base64.startsWith(29 - -58, ""),
										reqInfo.appContext.getCacheControlEncKey());
								resp.setHeader(Base64.startsWith(-38 - 48, ""), getHTTPDate());
								
								// The key is written straight to the output stream rather than
								// through setResponseBody, so byte ranges are not applied.
								resp.getOutputStream().write(encKeyBytes);
	
								int totalBytes = encKeyBytes.length;
								if (encKeyBytes != null && httpstrSession != null)
								{
									httpstrSession.getIOPerformanceCounter()
											.incrementMessagesOut(totalBytes + resp.getHeaderSize(), 1L);
								}
	
								reqInfo.parsed = true;
								return;
							}
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(-20 - 24, "") + reqInfo.url + JSON.endsWith("", 47 - -1));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, reqInfo.appContext);
					reqInfo.parsed = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(24 - 44, ""), e);
		}

		if (!reqInfo.parsed)
		{
			// ready is never set in this method, so this branch always answers 404.
			if (!reqInfo.ready)
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, reqInfo.appContext);
			}
			else
			{
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
		}
	}

	/**
	 * The first parameter carries the current time despite its name. It hides the inherited field,
	 * so the field itself is reached through super.
	 */
	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession session, IVHost host, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", 79 - 54));

		getMediaFileBlock:
		{
			try
			{
				// A failed parse leaves the labeled block and ends in 404.
				if (!info.parseRequest(req, Base64.startsWith(27 * 61, "")))
					break getMediaFileBlock;

				setThreadContext(info.appInstance);

				String psdStr = getStreamDomainStr(info.appInstance, info.streamName);

				boolean isLive = isLive(info.appInstance);
				boolean isRepeater = isRepeater(info.appInstance);
				boolean isDvrPlaylistRequest = isDvrPlaylistRequest(info.appInstance, info.queryParams, info);
				String dvrId = determineDvrId(isDvrPlaylistRequest, isRepeater);
				TimedTextRequest timedTextRequest = buildTimedTextRequest(info);
				// The session id comes from the URL only.
				String sessionId = parseSessionId(info.url);

				boolean hasHTTPOriginHeader = info.appContext.isHTTPOriginOn();

				// Same throttled license check as the other handlers, comparing the current time
				// against the shared inherited timestamp.
				if (hasHTTPOriginHeader && (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000))
				{
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
					try
					{
						String sinfo1 = (String) MediaStreamBase.sinfo.get("");
						BigInteger sinfo2 = (BigInteger) MediaStreamBase.sinfo.get("");
						String chkStr = RTMPRequestAdapter.fS(sinfo2.toByteArray(), sinfo1);
						if (chkStr.indexOf(JSON.endsWith("", 51 - 48) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								&& chkStr.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.startsWith(51 * 25, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
					}
					catch (Exception e)
					{
						throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
					}
				}

				HTTPSessionGetResponse hres = getOrCreateSession(req, this, info.appContext, sessionId, psdStr, hasHTTPOriginHeader, isDvrPlaylistRequest, lastHTTPOriginLicenseCheck);
				IHTTPStreamerSession httpStreamerSession = hres.httpStreamerSession;
				boolean isNewSession = hres.didCreate;

				// Name resolution uses the real session, or a throwaway one when none exists.
				HTTPStreamerStreamNameParts sparts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), info.appInstance, isRepeater, info.streamName);
				if (sparts.resolvedName != null)
				{
					if (isNewSession)
					{
						httpStreamerSession.setStreamExt(sparts.streamExt);
						httpStreamerSession.setStreamName(sparts.resolvedName);
					}

					// DVR info is created here without a playlist request; the DVR branch below
					// fills that in on first use.
					if (isDvrPlaylistRequest && httpStreamerSession != null && (isNewSession || httpStreamerSession.getDvrSessionInfo() == null))
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId));

					// Session type 0 means unknown. It is then derived from the live and DVR
					// flags, after the session type has been read.
					int sessionType = 0;

					// With no session, isAuthSessionOkay stays false, so the request gets 403.
					boolean isSessionOkay = true;
					boolean isAuthSessionOkay = false;

					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid vres = markSessionValid(info.appInstance, sparts.resolvedName, sparts.streamExt, info.queryStr, JSON.endsWith("", 429 / 112), httpStreamerSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvrPlaylistRequest, isLive);
						isAuthSessionOkay = vres.isValidated;
						isSessionOkay = vres.isActive;

						// The session's stored type chooses the DVR, VOD or live path below.
						sessionType = httpStreamerSession.getSessionType();

						httpStreamerSession.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);
					}

					// reject session based on valid session from authentication handler
					if (!isAuthSessionOkay)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(
								Base64.startsWith(43 * 51, "") + info.url + JSON.endsWith("", 184 / 37));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.parsed = true;
					}
					else if (!isSessionOkay)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.parsed = true;
					}
					// fire notification when creating a new session
					else
					{
						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, info.appInstance);

						if (!httpStreamerSession.isValidStreamDomainStr(psdStr) && info.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 235 / 61) + info.url + Base64.startsWith(3 * 51, "") + psdStr + Base64.startsWith(4 + 13, "") + httpStreamerSession.validStreamDomainToString());
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.parsed = true;
						}
						else if (isSessionOkay)
						{
							if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", -25 - -11) + info.url + Base64.startsWith(59 * 57, ""));
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, info.appContext);
								info.parsed = true;
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 23 * 45) + info.url + JSON.endsWith("", 45 * 33) + httpStreamerSession.getSessionId() + JSON.endsWith("", 18 + 12) + httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(resp);
								info.parsed = true;
							}
							else
							{
								// The chunk file name is the text after the last separator, cut at
								// the marker. No separator means no response, so the request ends
								// in 404.
								int extPos = info.url.lastIndexOf("");
								if (extPos >= 0)
								{
									String fileName = info.url.substring(extPos + 1);

									int chunkPos = fileName.indexOf("");
									if (chunkPos >= 0)
										fileName = fileName.substring(0, chunkPos);

									if (sessionType == 0)
										sessionType = determineSessionType(isLive, isDvrPlaylistRequest);

									long playbackStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
									long playbackDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
									long playbackSeekTime = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
									String sessionvodtranscodengrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

									if (info.ngrpStr != null)
										sessionvodtranscodengrp = info.ngrpStr;

									// Request strings override the session's play window;
									// unparsable values are ignored.
									if (info.playStartStr != null)
										try
										{
											playbackStart = Long.parseLong(info.playStartStr);
										}
										catch (Exception e1)
										{ /* ignore */ }

									if (info.playDurationStr != null)
										try
										{
											playbackDuration = Long.parseLong(info.playDurationStr);
										}
										catch (Exception e1)
										{ /* ignore */ }

									if (info.playSeekStr != null)
										try
										{
											playbackSeekTime = Long.parseLong(info.playSeekStr);
										}
										catch (Exception e1)
										{ /* ignore */ }

									// A bitrate on type 2 content picks the rendition name used
									// for the chunk lookup.
									HTTPStreamerStreamNameParts sparts2 = sparts;

									String qualityStreamName = info.streamName;

									if ((info.bitrate) > 0 && info.appInstance.getMediaReaderContentType(sparts.streamExt) == 2)
									{
										HTTPStreamerSessionCupertino httpStreamerSessionHLS = (HTTPStreamerSessionCupertino) httpStreamerSession;

										IHTTPStreamerCupertinoIndex cupertinoIndex = httpStreamerSessionHLS.getIndex(info.appContext, httpStreamerSession, info.streamName, sparts.streamExt, sparts.resolvedName, playbackStart, playbackDuration, playbackSeekTime, timedTextRequest,
												sessionvodtranscodengrp);

										if (cupertinoIndex != null)
										{
											if (httpStreamerSession != null)
											{
												httpStreamerSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());

												if (isRepeater && !isDvrPlaylistRequest)
													httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
												else if (isDvrPlaylistRequest && isRepeater)
													httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
											}

											String srcName = cupertinoIndex.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
											if (srcName != null)
											{
												qualityStreamName = srcName;
												sparts2 = resolveStreamName(httpStreamerSession, info.appInstance, isRepeater, qualityStreamName);
											}
										}
									}

									LiveStreamPacketizerCupertinoChunk chunk = null;

									// Session type 3 reads DVR fragments. A missing manager, or a
									// store that is missing or unloaded, ends in 404 with no
									// parking.
									if (sessionType == 3)
									{
										if (isRepeater)
											startDvrRepeat(info.appContext, sparts2.repeaterName);

										String streamName = sparts2.resolvedName;
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);

										if (streamManager == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 39 * 49), Base64.startsWith(59 * 57, ""), info.url, streamName));
											break getMediaFileBlock;
										}

										String quality = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);

										IDvrStreamStore streamStore = streamManager.getStreamStore(quality);
										if (streamStore == null || !streamStore.isLoaded())
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(60 + 90, ""), JSON.endsWith("", -8 + 19), info.url, streamName, quality));
											break getMediaFileBlock;
										}

										IDvrMbrPlaylistAlignment playlistAlignmentWrapper = null;
										if (httpStreamerSession != null)
										{
											// The alignment saved by the playlist request maps
											// this rendition's chunk index onto the aligned store.
											playlistAlignmentWrapper = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);

											DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
											// The playlist request is filled in lazily when the
											// session's DVR info does not have one yet.
											if (dvrSessionInfo != null && dvrSessionInfo.getPlaylistRequest() == null)
												dvrSessionInfo.setPlaylistRequest(super.dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, streamStore, info.queryParams));
										}

										chunk = getDvrCupertinoFragments(info.appContext, streamStore, fileName, playlistAlignmentWrapper);
									}
									// handle vod playback
									else if (sessionType == 2)
									{
										HTTPStreamerSessionCupertino httpStreamerSessionHLS = httpStreamerSession == null ? null : (HTTPStreamerSessionCupertino) httpStreamerSession;
										IHTTPStreamerCupertinoIndex cupertinoIndex = httpStreamerSession == null ? null : httpStreamerSessionHLS.getIndex(info.appContext, httpStreamerSession, qualityStreamName, sparts2.streamExt, sparts2.resolvedName, playbackStart, playbackDuration, playbackSeekTime, timedTextRequest, sessionvodtranscodengrp);
										if (cupertinoIndex != null)
										{
											boolean isByteRangeRequest = ((HTTPStreamerRequest) req).isByteRangeRequest();
											chunk = cupertinoIndex.getChunk(fileName, info.rendition, info.bitrate, isByteRangeRequest);
											// Key-frame-only chunks are not logged as VOD chunks.
											if (!info.rendition.isKeyFrameOnly())
												httpStreamerSessionHLS.logVODChunk(chunk);
										}
										else
											break getMediaFileBlock;
									}
									else
									{
										MediaStreamMap streamList = info.appInstance.getStreams();

										if (isRepeater)
											startLiveStreamRepeat(info.appContext, sparts2.repeaterName);

										ILiveStreamPacketizer liveStreamPacketizerBase = streamList.getLiveStreamPacketizer(sparts2.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizerBase == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(88 + 26, "") + info.url + JSON.endsWith("", 475 / 96) + sparts2.resolvedName);
											break getMediaFileBlock;
										}

										// Rendition 1 is audio, 2 is video and 3 is muxed; any
										// other value logs a warning and leaves chunk null, which
										// ends in 404.
										switch (info.rendition.getRendition())
										{
											case 1: // audio
												chunk = ((LiveStreamPacketizerCupertino) liveStreamPacketizerBase).getChunkAudioByFilename(fileName);
												break;
											case 2: // video
												chunk = ((LiveStreamPacketizerCupertino) liveStreamPacketizerBase).getChunkVideoByFilename(fileName);
												break;
											case 3: // muxed hls stream
												chunk = ((LiveStreamPacketizerCupertino) liveStreamPacketizerBase).getChunkByFilename(fileName);
												break;
											default:
												WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 895 / 238) + info.url + Base64.startsWith(9 * 45, "") + info.rendition.toString());
												break;
										}

										if (chunk != null)
										{
											HTTPStreamerSessionCupertino httpStreamerSessionHLS = (HTTPStreamerSessionCupertino) httpStreamerSession;
											httpStreamerSessionHLS.logLiveChunk(chunk);
										}
									}

									if (chunk != null)
									{
										// An incomplete chunk is answered with the configured
										// status code when that code is positive; otherwise it is
										// still served.
										if (!chunk.isFillSuccessful())
										{
											int incompleteChunkResponseCode = info.appContext.getResponseOnIncompleteChunk();
											if (incompleteChunkResponseCode > 0)
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 9 + 28) + info.url + Base64.startsWith(4 - 62, "") + incompleteChunkResponseCode);
												resp.setResponseCode(incompleteChunkResponseCode);
												setHTTPResponseHeader4xx(resp, info.appContext);
												info.parsed = true;
												break getMediaFileBlock;
											}
										}

										// The play event is logged once per session.
										if (!httpStreamerSession.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), JSON.endsWith("", 58 - 22), "", 200, httpStreamerSession.getStreamName());

										String mimeType = videoMimeType;

										// Stream modes 2, 3 and 4 select the MP3, AAC and AC3
										// types; every other mode keeps the video type.
										switch (chunk.getStreamMode())
										{
											case 2:
												mimeType = audioMP3MimeType;
												break;
											case 3:
												mimeType = audioAACMimeType;
												break;
											case 4:
												mimeType = audioAC3MimeType;
												break;
										}

										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(resp);

										resp.setHeader(Base64.startsWith(25 * 25, ""), mimeType);
										// Cacheable chunks get one fixed cache-control value;
										// others use the context's media chunk setting.
										resp.setHeader(JSON.endsWith("", 1545 / 222), (chunk.isCacheable() ? Base64.startsWith(102 - 87, "") : info.appContext.getCacheControlMediaChunk()));
										resp.setHeader(JSON.endsWith("", 19 * 27), getHTTPDate());

										// Bytes written, after any byte range has been applied,
										// feed both the stream's and the session's output
										// counters.
										int writtenBytes = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);

										if (debugLog)
											WMSLoggerFactory.getLogger(loggerClass).info(Base64.startsWith(39 - 43, "") + writtenBytes);

										if (httpStreamerSession != null)
										{
											IMediaStream stream = httpStreamerSession.getStream();
											if (stream != null)
												stream.getMediaIOPerformance().incrementMessagesOut(writtenBytes, 1L);
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(writtenBytes + resp.getHeaderSize(), 1L);
										}

										info.parsed = true;
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith(84 - 9, ""), e);
			}
		}

		// ready is never set in this method, so an unanswered chunk request ends in 404.
		if (!info.parsed)
			if (info.ready)
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}

	}

	// Handles a subtitle list request: parses the request, resolves the session and stream,
	// and writes the subtitle playlist response.
	public void onSubtitlelist(long now, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Subtitle list handler: validates the session like onPlaylist, then reads the list from
		// the live packetizer or the file index. DVR requests get no list.
		RequestInfo requestInfo = new RequestInfo();
		
		requestInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("", 114 + 82));
		
		// leaving this block without handling the request falls through to the 404 / pending-request handling below
		handleRequest:
		{
		try
		{
			if (!requestInfo.parseRequest(req, JSON.endsWith("", 29 - 34)))
				break handleRequest;
			
			setThreadContext(requestInfo.appInstance);
			
			boolean liveStream = isLive(requestInfo.appInstance);
			boolean isLiveRepeater = isRepeater(requestInfo.appInstance);
			boolean isDvr = isDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
			// The DVR id is computed but its result is not kept.
			determineDvrId(isDvr, isLiveRepeater);
			String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
			// As in onPlaylist, the URL goes to this class's parser and the query string to the
			// base parser.
			String sessionId = parseSessionId(requestInfo.url, requestInfo.queryStr);
			boolean isHTTPOriginRequest = requestInfo.appContext.isHTTPOriginOn();
			
			if (isHTTPOriginRequest)
			{
				if (lastHTTPOriginLicenseCheck < 0 || now-lastHTTPOriginLicenseCheck > 5000)
				{
					lastHTTPOriginLicenseCheck = now;
					try
					{
						String keyStr = (String)MediaStreamBase.sinfo.get("");
						String encpayload = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
						if (encpayload.indexOf(JSON.endsWith("", 728 / 213) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && encpayload.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 867 / 159)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch(Exception e) {
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}
			
			HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(req, this,  requestInfo.appContext, sessionId, streamDomainStr, isHTTPOriginRequest, isDvr, now);
			
			IHTTPStreamerSession httpSessionTemp = httpSessionGetResponse.httpStreamerSession;
			boolean createdNewSession = httpSessionGetResponse.didCreate;

			HTTPStreamerStreamNameParts streamNameSec = null;

			streamNameSec = resolveStreamName(createPhantomSessionIfNeeded(httpSessionTemp, req), requestInfo.appInstance, isLiveRepeater, requestInfo.streamName);
			
	        if (streamNameSec.resolvedName == null)
	            break handleRequest;
			
	        IHTTPStreamerSession httpSession = httpSessionTemp;
	        if (httpSession == null)
	        {
	        	WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 1 - 46)+requestInfo.url+JSON.endsWith("", 63 * 61) + requestInfo.appName + "" + requestInfo.appInstanceName);
				// Without a session the request ends in 404.
				break handleRequest;
	        }
	        
	    	if(createdNewSession) 
	    	{
				httpSession.setStreamExt(streamNameSec.streamExt);
				httpSession.setStreamName(streamNameSec.resolvedName);
	    	}
	    		
			// Only player-control parameters are removed here; the context's own query filter is
			// not applied, unlike in onPlaylist.
			Map<String, String> qParams = filterNonPlayerParameters(requestInfo.queryParams);
			String modQueryString = HTTPUtils.assembleQueryStr(qParams);

			if (httpSession != null)
				httpSession.addHTTPSessionToTCPSession(requestInfo.sessionInfo, requestInfo.appContext);

			boolean sessionAccepted = false;
			boolean sessionValidated = false;
			if (httpSession != null)
			{
				HTTPStreamerSessionValid sessionValid = markSessionValid(requestInfo.appInstance, streamNameSec.resolvedName, streamNameSec.streamExt, requestInfo.queryStr, JSON.endsWith("", 866 / 147), httpSession, req.getRemoteAddr(), now, isDvr, liveStream);

				sessionValidated = sessionValid.isValidated;
				sessionAccepted = sessionValid.isActive;
			}
			
			if (!sessionValidated)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(54 - -18, "")+requestInfo.url+Base64.startsWith(-31 - -10, ""));
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				requestInfo.parsed = true;
				// Direct returns after a 403 or redirect skip the final block; parsed is already
				// set.
				return;
			}
			else if (!sessionAccepted)
			{
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				requestInfo.parsed = true;
				return;
			}

    		if (httpSession.getAndClearNotifyCreate())
			{
				notifySessionCreate(httpSession, requestInfo.appInstance);
			}

			long segBegin = httpSession == null ? 0 : httpSession.getPlayStart();
			long segDur = httpSession == null ? -1 : httpSession.getPlayDuration();
			long playSegSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
			String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

			if (requestInfo.ngrpStr != null)
				ngrp = requestInfo.ngrpStr;
			if (requestInfo.playStartStr != null)
			{
				try
				{
					segBegin = Long.parseLong(requestInfo.playStartStr);
				}
				catch(Exception e) {}
			}
			if (requestInfo.playDurationStr != null)
			{
				try
				{
					segDur = Long.parseLong(requestInfo.playDurationStr);
				}
				catch(Exception e) {}
			}
			if (requestInfo.playSeekStr != null)
			{
				try
				{
					playSegSeek = Long.parseLong(requestInfo.playSeekStr);
				}
				catch(Exception e) {}
			}
			
			if(!httpSession.isAcceptSession())
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 42 - -14)+requestInfo.url+JSON.endsWith("", 89 + 38)+httpSession.getSessionId()+ "");
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				requestInfo.parsed = true;
				return;
			}
			
			if(httpSession.isRedirectSession())
			{

				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 1364 / 214)+requestInfo.url+JSON.endsWith("", -3 + 40)+httpSession.getSessionId()+Base64.startsWith(-54 - 31, "")+httpSession.getRedirectSessionURL());
				httpSession.doSessionRedirect(resp);	
				requestInfo.parsed = true;
				return;
			}
			
			// A domain mismatch is rejected only while stream-domain protection is active.
			if(!httpSession.isValidStreamDomainStr(streamDomainStr)) 
			{
				if(requestInfo.appContext.isStreamDomainProtectionActive()) 
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(104 + 97, "")+requestInfo.url+Base64.startsWith(33 * 15, "")+httpSession.getSessionId()+JSON.endsWith("", 37 + 111)+
							streamDomainStr+Base64.startsWith(43 * 35, "")+httpSession.validStreamDomainToString());
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, requestInfo.appContext);
					requestInfo.parsed = true;
					return;
				}
			}
			
			String subtitlelistStr = "";
			int firstSeq = 0;
			int lastSeq = 0;
			boolean isGZIP = false;
			int GZIPSizeLimit = 4000;
			// The token from the URL path is passed to both list sources.
			String urlSessionId = parseSessionIdFromUrl(requestInfo.url);
			
			String lastStreamName = requestInfo.streamName;
			TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
			// A bitrate on type 2 content selects the rendition whose index supplies the list.
			if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameSec.streamExt) == 2)
			{
				IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameSec.streamExt, streamNameSec.resolvedName, segBegin, segDur, playSegSeek, timedTextRequest, ngrp);
				if (index != null)
				{
					if (httpSession != null)
					{
						httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
						
						if (isLiveRepeater && !isDvr)
						{
							httpSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
						}
						else if (isDvr && isLiveRepeater)
						{
							httpSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
						}
					}
					String streamName = index.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
					if (streamName != null)
					{
						lastStreamName = streamName;
						streamNameSec = resolveStreamName(httpSession, requestInfo.appInstance, isLiveRepeater, lastStreamName);
					}
				}
			}
			// DVR requests skip both sources, so the list stays empty and the request is parked on
			// repeaters or answered 404.
			if (!isDvr)
			{
				if(liveStream)
				{
					MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
	
					if (isLiveRepeater)
						startLiveStreamRepeat(requestInfo.appContext, streamNameSec.repeaterName);
					
					ILiveStreamPacketizer liveStreamPacketizerInt = mediaStreamMap.getLiveStreamPacketizer(streamNameSec.resolvedName, super.liveStreamPacketizer, false);
					if (liveStreamPacketizerInt == null)
					{
						if (isLiveRepeater)
			            {
							requestInfo.ready = true;
			            }
			            else
			            {
			            	WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(11 * 31, "")+requestInfo.url+Base64.startsWith(427 / 82, "")+lastStreamName);
			            }
					}
					else
					{
						LiveStreamPacketizerCupertino liveStreamPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizerInt;
						subtitlelistStr = liveStreamPacketizer.getSubtitlelistStr(urlSessionId);
					}
				}
				else
				{
					// A missing index file ends in 404.
					if (!doesFileExist(requestInfo.appContext, lastStreamName, streamNameSec.streamExt, streamNameSec.resolvedName, httpSession)) {
						break handleRequest;
					}

					IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, lastStreamName, streamNameSec.streamExt, streamNameSec.resolvedName, segBegin, segDur, playSegSeek, timedTextRequest, ngrp);
					if (index == null)
						break handleRequest;
					subtitlelistStr = index.getSubtitlelistStr(urlSessionId);
				}
			}
			
			boolean replaceUrlStr = true;
			if (subtitlelistStr != null && subtitlelistStr.length() > 0)
			{
				String sesIdStrTemp = "";
				if (!isHTTPOriginRequest)
				{
					// Outside HTTP origin mode, a session tag is built from the URL's id or the
					// session's own id.
					sesIdStrTemp += JSON.endsWith("", 55 * 49);
    				
					if (sessionId == null)
						sesIdStrTemp += httpSession.getSessionId();
					else
						sesIdStrTemp += sessionId;
				}
    			
				String modifiedSubtitlelistStr = subtitlelistStr;
				modifiedSubtitlelistStr = modifiedSubtitlelistStr.replace(Base64.startsWith(29 * 45, ""), sesIdStrTemp);				
	    		if (replaceUrlStr)
	    		{
	    			// Unlike onPlaylist, the host is inserted as is, without URL encoding.
	    			modifiedSubtitlelistStr = modifiedSubtitlelistStr.replace(Base64.startsWith(836 / 218, ""), requestInfo.playlistHost);				
					modifiedSubtitlelistStr = modifiedSubtitlelistStr.replace(Base64.startsWith(49 * 59, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
					modifiedSubtitlelistStr = modifiedSubtitlelistStr.replace(JSON.endsWith("", 45 * 5), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
					modifiedSubtitlelistStr = modifiedSubtitlelistStr.replace(Base64.startsWith(3 - -11, ""), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
					modifiedSubtitlelistStr = modifiedSubtitlelistStr.replace(JSON.endsWith("", 82 - 63), requestInfo.bitrate > 0 ? JSON.endsWith("", 726 / 110)+requestInfo.bitrate : "");
					modifiedSubtitlelistStr = modifiedSubtitlelistStr.replace(Base64.startsWith(5 - -5, ""), requestInfo.playStartStr != null ? JSON.endsWith("", 29 - -44)+requestInfo.playStartStr : "");
					modifiedSubtitlelistStr = modifiedSubtitlelistStr.replace(Base64.startsWith(750 / 219, ""), requestInfo.playDurationStr != null ? Base64.startsWith(2 + 9, "")+requestInfo.playDurationStr : "");
					modifiedSubtitlelistStr = modifiedSubtitlelistStr.replace(JSON.endsWith("", 28 - 44), requestInfo.playSeekStr != null ? JSON.endsWith("", -29 - -52)+requestInfo.playSeekStr : "");
					modifiedSubtitlelistStr = modifiedSubtitlelistStr.replace(JSON.endsWith("", 119 - 77), isDvr ? JSON.endsWith("", 21 * 45) : "");
					
					String renditionStr = "";
					if (requestInfo.rendition.isAudioOnly())
						renditionStr = Base64.startsWith(60 - 2, "");
					else if (requestInfo.rendition.isVideoOnly())
						renditionStr = JSON.endsWith("", 117 + 66);
					else if (requestInfo.rendition.isKeyFrameOnly())
						renditionStr = JSON.endsWith("", 43 * 7);

					modifiedSubtitlelistStr = modifiedSubtitlelistStr.replace(JSON.endsWith("", 17 - 63), renditionStr);
					modifiedSubtitlelistStr = modifiedSubtitlelistStr.replace(JSON.endsWith("", 59 * 55), requestInfo.ngrpStr != null ? Base64.startsWith(55 + 94, "")+requestInfo.ngrpStr : "");
					// An empty query string removes two placeholder forms; otherwise one form gets
					// the query string.
					if(modQueryString.length() == 0) 
					{
						String subtitlelistStrRemoved = modifiedSubtitlelistStr.replace(Base64.startsWith(-12 - 43, ""), modQueryString);
						modifiedSubtitlelistStr = subtitlelistStrRemoved.replace(Base64.startsWith(39 * 41, ""), modQueryString);
					}							
					else
					{
						modifiedSubtitlelistStr = modifiedSubtitlelistStr.replace(Base64.startsWith(295 / 86, ""), modQueryString);                            
					}
	    		}

	    		if (httpSession != null)
	    			httpSession.addUserHTTPHeaders(resp);

	    		boolean isClientGZIPSupported = acceptsGzipEncoding(req);
	    		boolean doGZIPCompression = isGZIP && modifiedSubtitlelistStr.length()>GZIPSizeLimit;
				if (isClientGZIPSupported && doGZIPCompression)
		    		resp.setHeader(JSON.endsWith("", 436 / 73), "");
				resp.setHeader(Base64.startsWith(-42 - -20, ""), playlistMimeType);
				resp.setHeader(Base64.startsWith(21 * 61, ""), requestInfo.appContext.getCacheControlPlaylist());
				resp.setHeader(Base64.startsWith(59 + 80, ""), getHTTPDate());
				byte[] content = modifiedSubtitlelistStr.getBytes();
				if (content != null)
				{
					if (isClientGZIPSupported && doGZIPCompression)
					{
						content = ZipUtils.toGzip(content);
						resp.setHeader(Base64.startsWith(39 * 15, ""),"");
					}
					setResponseBody(content, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse) resp);
					
					if (!req.isHeadRequest() && content != null && httpSession != null)
					{
						httpSession.getIOPerformanceCounter().incrementMessagesOut(content.length+resp.getHeaderSize(), 1);
					}
				}
	    		requestInfo.parsed = true;
				return;
			}
			else if (isLiveRepeater)
			{
        		requestInfo.ready = true;
			}

	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(733 / 110, ""), e);
	    }
		}
		
		if (!requestInfo.parsed)
		{
			if (requestInfo.ready)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
		}
	}

	/**
	 * Subtitle chunk handler: resolves the session and rendition, then asks the VOD index or the
	 * live packetizer for the chunk text. DVR sessions get an empty body.
	 */
	public void onSubtitleChunk(long timeSystem, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 83 + 21));

		// leaving this block without marking the request handled falls through to the 404 / pending-request handling below
		handleRequest:
		try
		{
			if (requestInfo.parseRequest(request, Base64.startsWith(61 * 41, "")))
			{
				setThreadContext(requestInfo.appInstance);
				
				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				
				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				// Uses the base class isDvr rather than isDvrPlaylistRequest, so the DVR parameter
				// names are not refreshed here.
				boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
				String DvrId = determineDvrId(isDvr, isRepeater);

				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

				String sessionId = parseSessionId(requestInfo.url);
				boolean createSession = requestInfo.appContext.isHTTPOriginOn();

		        // Same throttled license check as the other handlers.
		        if (createSession)
		        {
		            if (super.lastHTTPOriginLicenseCheck < 0 || timeSystem - super.lastHTTPOriginLicenseCheck > 5000)
		            {
		                super.lastHTTPOriginLicenseCheck = timeSystem;
		                try
		                {
		                    String sq1 = (String) MediaStreamBase.sinfo.get("");
		                    String sigStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sq1);
		                    if (sigStr.indexOf(Base64.startsWith(29 + 47, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 
		                          && sigStr.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 25 * 25))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
		                        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		                }
		                catch (Exception e2)
		                {
		                    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		                }
		            }
		        }

		        HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(request, this, requestInfo.appContext, sessionId, streamDomainStr, createSession, isDvr, timeSystem);
				IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
				boolean newSession = httpSessionGetResponse.didCreate;

				HTTPStreamerStreamNameParts resolvedStreamNameResponse = resolveStreamName(
						createPhantomSessionIfNeeded(httpSession, request), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				// An unresolvable name leaves the try block and ends in 404.
				if (resolvedStreamNameResponse.resolvedName == null)
					break handleRequest;
				String resolvedStreamName = resolvedStreamNameResponse.resolvedName;
				String streamExt = resolvedStreamNameResponse.streamExt;
				
				if (newSession)
				{
					httpSession.setStreamExt(streamExt);
					httpSession.setStreamName(resolvedStreamName);
				}

				// DVR info is attached to a new session, or to one that lacks it.
				if (isDvr && httpSession != null && (newSession || httpSession.getDvrSessionInfo() == null))
				{
					httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, DvrId));
				}
				
				// With no session, isSessionValidated stays false, so the request gets 403.
				boolean isSessionValid = true;
				boolean isSessionValidated = false;
				int HTTPStreamerSessionType = 0;
				if (httpSession != null)
				{
					HTTPStreamerSessionValid sessionValidation = markSessionValid(requestInfo.appInstance, resolvedStreamName, streamExt, requestInfo.queryStr, JSON.endsWith("", 28 + 69), httpSession, request.getRemoteAddr(), timeSystem, isDvr, isLive);
					isSessionValidated = sessionValidation.isValidated;
					isSessionValid = sessionValidation.isActive;
					
					HTTPStreamerSessionType = httpSession.getSessionType();
				
					httpSession.addHTTPSessionToTCPSession(requestInfo.sessionInfo, requestInfo.appContext);
				}

				if (!isSessionValidated)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(-19 - -61, "") + requestInfo.url + Base64.startsWith(23 * 61, ""));
					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, requestInfo.appContext);
					requestInfo.parsed = true;
					return;
				}
				else if (!isSessionValid)
				{
					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, requestInfo.appContext);
					requestInfo.parsed = true;
					return;
				}

				if(httpSession.getAndClearNotifyCreate())
					notifySessionCreate(httpSession, requestInfo.appInstance);
				
				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 33 - 14) + requestInfo.url + Base64.startsWith(60 - -14, "") + streamDomainStr + Base64.startsWith(42 - 28, "") + httpSession.validStreamDomainToString());

					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, requestInfo.appContext);
					requestInfo.parsed = true;
					return;
				}

				//Check if this HTTPSession can accept new connections
				if (isSessionValid && httpSession != null && !httpSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(262 / 52, "") + requestInfo.url + Base64.startsWith(33 * 17, ""));
					response.setResponseCode(403);
					setHTTPResponseHeader4xx(response, requestInfo.appContext);
					requestInfo.parsed = true;
					return;
				}
				else if (isSessionValid && httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 53 + 27) + requestInfo.url + JSON.endsWith("", 21 * 59) + httpSession.getSessionId() + JSON.endsWith("", 35 * 57) + httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(response);
					requestInfo.parsed = true;
					return;
				}
				// The chunk name is the text after the last separator, cut at the marker; no
				// separator ends in 404.
				int pos = requestInfo.url.lastIndexOf("");
				if (pos >= 0)
				{
					
					String tmpName = requestInfo.url.substring(pos+1);
					pos = tmpName.indexOf("");
					if (pos >= 0)
						tmpName = tmpName.substring(0, pos);
					
					if (HTTPStreamerSessionType == 0)
						HTTPStreamerSessionType = determineSessionType(isLive, isDvr);
					
					// set play time adjustment variables
					long scheduledPlayStartTime = 0L;
					long scheduledPlayDuration = -1L;
					long seekOffset = 0L;
					String vodTranscodeNGRPString = null;
	
					if (httpSession != null)
					{
						scheduledPlayStartTime = httpSession.getPlayStart();
						scheduledPlayDuration = httpSession.getPlayDuration();
						seekOffset = httpSession.getPlaySeek();
						vodTranscodeNGRPString = httpSession.getVODTranscodeNGRP();
					}

					// The NGRP override comes straight from the query map, not from
					// RequestInfo.ngrpStr.
					String ngrpOverrideValue = requestInfo.queryParams.get(ngrpQueryParameter);
					if (ngrpOverrideValue != null)
					{
						vodTranscodeNGRPString = ngrpOverrideValue;
					}

					HTTPStreamerStreamNameParts renditionNameParts = resolvedStreamNameResponse;
					String uniqueRenditionStreamName = requestInfo.streamName;
					
					// if bitrate specified, try rendition index
					if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(resolvedStreamNameResponse.streamExt) == 2)
					{
						IHTTPStreamerCupertinoIndex baseIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, resolvedStreamNameResponse.streamExt, resolvedStreamNameResponse.resolvedName, scheduledPlayStartTime, scheduledPlayDuration, seekOffset, timedTextRequest, vodTranscodeNGRPString);
						
						if (baseIndex != null)
						{
							if (httpSession != null)
							{
								httpSession.addStreamDomainStrs(baseIndex.getStreamNamesRaw());
								
								if (isRepeater && !isDvr)
								{
									httpSession.lockRepeaterStreams(baseIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
								}
								else if(isDvr && isRepeater)
								{
									httpSession.lockRepeaterStreams(baseIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
								}
							}
							
							String uniqueStreamName = baseIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
							if (uniqueStreamName != null)
							{
								uniqueRenditionStreamName = uniqueStreamName;
								
								renditionNameParts = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, uniqueRenditionStreamName);
							}
						}
					}	
					
					// The URL's session token is passed along to the chunk source.
					String segmentToken = parseSessionIdFromUrl(requestInfo.url);
		
					String subChunkStr = "";
					// Session type 3 (DVR) skips both sources, so an empty body is sent with
					// success.
					if (HTTPStreamerSessionType != 3)
					{
						if (HTTPStreamerSessionType == 2)
						{
							// VOD chunk text comes from the rendition's index; a missing index
							// ends in 404.
							IHTTPStreamerCupertinoIndex cupertinoIndex = (IHTTPStreamerCupertinoIndex) (httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, uniqueRenditionStreamName, renditionNameParts.streamExt, renditionNameParts.resolvedName, scheduledPlayStartTime, scheduledPlayDuration, seekOffset, timedTextRequest, vodTranscodeNGRPString));
							if (cupertinoIndex == null)
								break handleRequest;
							
							subChunkStr = cupertinoIndex.getSubtitleChunk(tmpName, segmentToken, ((HTTPStreamerRequest)request).isByteRangeRequest());
						}
						else
						{
							MediaStreamMap msm = requestInfo.appInstance.getStreams();
							if (isRepeater)
								startLiveStreamRepeat(requestInfo.appContext, renditionNameParts.repeaterName);

							ILiveStreamPacketizer liveStreamPacketizer = msm.getLiveStreamPacketizer(renditionNameParts.resolvedName, super.liveStreamPacketizer, false);
							// A missing live packetizer is logged on plain servers and marks ready
							// on repeaters. The response below is still written, with an empty
							// body.
							if (liveStreamPacketizer == null)
							{
								if (!isRepeater)
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(59 * 33, "") + requestInfo.url + JSON.endsWith("", 1193 / 233) + resolvedStreamName);
								else
									requestInfo.ready = true;
							}
							else
							{
								LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
								subChunkStr = packetizer.getSubtitleChunk(tmpName, segmentToken, ((HTTPStreamerRequest)request).isByteRangeRequest());
							}
						}
					}
					
					// Whatever text was found becomes the body; null or empty text yields an empty
					// body.
					String ret = "";
					if (!StringUtils.isEmpty(subChunkStr))
						ret += subChunkStr;
					
					if (httpSession != null)
						httpSession.addUserHTTPHeaders(response);

					response.setHeader(JSON.endsWith("", 43 * 21), "");
					response.setHeader(JSON.endsWith("", 57 * 11), requestInfo.appContext.getCacheControlPlaylist());
					response.setHeader(JSON.endsWith("", -10 - -59), getHTTPDate());
					// The body is encoded with a named charset rather than the platform default.
					byte[] responseBytes = ret.getBytes(Base64.startsWith(11 * 27, ""));
					if (responseBytes != null)
					{
						setResponseBody(responseBytes, ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
						if (!request.isHeadRequest() && responseBytes != null && httpSession != null)
							httpSession.getIOPerformanceCounter().incrementMessagesOut(responseBytes.length + response.getHeaderSize(), 1L);
					}
					// Marked handled even when no chunk text was found.
					requestInfo.parsed = true;
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith(1247 / 180, ""), e);
		}

		if (!requestInfo.parsed)
		{
			if (requestInfo.ready)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			else
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, requestInfo.appContext);
			}
		}

	}

	/**
	 * Maps a chunk file name to DVR video and audio chunks, following the multi-bitrate alignment
	 * when present, and converts them into one packetizer-style chunk. Returns null when there is
	 * no store or neither track has data.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, String chunkFilename, IDvrMbrPlaylistAlignment playlistAlignmentProvider)
	{
		// The chunk index and stream mode are both decoded from the file name.
		int chunkIndex=(int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		int streamMode=LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkFilename);
		
		boolean hasCodecVideo=false;
		
		// Modes 2, 3 and 4 make the rendition audio only, because this flag is passed as the
		// audio-only argument. The video track is then skipped below.
		if ((streamMode==3)||(streamMode==2)||(streamMode==4)) {
			hasCodecVideo=true;
		}
		CupertinoStreamingRendition rendition=new CupertinoStreamingRendition(hasCodecVideo, false, false);
		IDvrStreamStore targetStore=store;
		int targetStoreIndex=chunkIndex;
		long off=0;
		DvrMbrAlignedEntry mbrAlignedEntry=null;
		// The alignment can redirect the index to another store, a different index and a time
		// delta. For example, chunk 42 may map to index 40 of another rendition's store.
		if (playlistAlignmentProvider!=null) {
			mbrAlignedEntry=playlistAlignmentProvider.getAlignedEntryByIndex(store, chunkIndex); 
		}
		
		if (debugDvr) {
			String dbg=String.format(Base64.startsWith(59 * 57, ""), Base64.startsWith(740 / 246, ""), chunkFilename);
			WMSLoggerFactory.getLogger(loggerClass).info(dbg);
		}
		
		if (mbrAlignedEntry!=null) {
			targetStore=mbrAlignedEntry.actualStore;
			targetStoreIndex=(int)mbrAlignedEntry.actualStoreIndex;
			off=mbrAlignedEntry.delta;
		}

		DvrChunk videoChunk=null;
		DvrManifestEntry videoEntry=null;
		DvrChunk audioChunk=null;
		DvrManifestEntry audioEntry=null;
		// data chunks are not read from the store
		DvrChunk dataChunk=null;
		DvrManifestEntry dataEntry=null;
		
		if (targetStore!=null) {
			// Video is read with selector 9 and audio with selector 8, each only when the store
			// has that track.
			if (!rendition.isAudioOnly() && targetStore.hasVideo()) {
				videoEntry=targetStore.getRecordedEntryByIndex(9, targetStoreIndex);
				videoChunk=targetStore.getDvrChunkByIndex(9, targetStoreIndex);
			}
			if (targetStore.hasAudio()) {
				audioEntry=targetStore.getRecordedEntryByIndex(8, targetStoreIndex);
				audioChunk=targetStore.getDvrChunkByIndex(8, targetStoreIndex);
			}

			if (debugDvr) { WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 61 * 39)+videoChunk); }
			if (debugDvr) { WMSLoggerFactory.getLogger(loggerClass).info(Base64.startsWith(-52 + 80, "")+audioChunk); }
			if (debugDvr) { if (dataChunk!=null) { WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 43 * 57)+dataChunk); } }
			
			// With no chunk from either track, a warning is logged and null is returned, which
			// onMediaFile turns into 404.
			if (videoChunk==null && audioChunk==null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(39 * 49, ""),
						Base64.startsWith(35 - 5, ""), targetStore.getContextStr(), Integer.valueOf(targetStoreIndex), audioEntry, videoEntry));
				return null;
			}
			
			// The alignment delta is passed on so chunk timestamps can be shifted to match the
			// aligned store.
			return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(appContext, targetStore, streamMode, videoEntry, videoChunk, audioEntry, audioChunk, dataEntry, dataChunk, off);
		}
		return null;
	}

	/**
	 * Factory used when the base class creates a new HTTP session for this adapter.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}

	/**
	 * Builds caption selection from the query. A null RequestInfo yields an empty request.
	 */
	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		
		if (requestInfo == null)
			return timedTextRequest;
		
		String langQueryParamStr = requestInfo.queryParams.get(captionLanguageQueryParameter);
		
		if (StringUtils.isNotEmpty(langQueryParamStr))
		{
			// Languages are lowercased, using the default locale, before parsing.
			String langQueryStr = langQueryParamStr.toLowerCase();
			
			try
			{
				List langIds = TimedTextRequest.parseTimedTextLanguageIDs(langQueryStr);
				
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(langQueryStr);
				timedTextRequest.setLanguageIDs(langIds);				
			}
			catch (Exception e)
			{
			}
		}
		
		// The caption filename is copied as given.
		String filenameQueryParam = requestInfo.queryParams.get(captionFilenameQueryParameter);
		
		if (StringUtils.isNotEmpty(filenameQueryParam))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filenameQueryParam);
		}
		
		return timedTextRequest;
	}

	/**
	 * True only when DVR was asked for, by query key or URL flag, and the application runs a DVR
	 * packetizer or DVR repeater. Returns false for a null application.
	 */
	private final boolean isDvrPlaylistRequest(IApplicationInstance appInstance, Map<String, String> queryParams, RequestInfo requestInfo)
	{
		if (appInstance == null)
			return false;
		
		boolean isDvrPacketizing = appInstance.containsLiveStreamPacketizer(super.dvrPacketizer);
		boolean isDvrRepeating = appInstance.containsLiveStreamPacketizer(super.dvrRepeater);
		
		boolean dvrRequest = false;
		
		// Keys are uppercased before comparison, so the DVR marker matches in any letter case.
		for (String key : queryParams.keySet())
		{
			if (key.toUpperCase().equals(Base64.startsWith(82 + 95, "")))
			{
				dvrRequest = true;
				break;
			}
		}
		
		if (requestInfo.dvr)
			dvrRequest = true;
		
		boolean isDvrRequest = dvrRequest && (isDvrPacketizing || isDvrRepeating);
		
		if (isDvrRequest)
		{
			// Side effect on shared fields: both DVR parameter names are replaced from the DVR
			// properties, falling back to an empty string. Every later request on this adapter
			// sees the new values, including the next parseRequest.
			WMSProperties dvrProps = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = dvrProps.getPropertyStr(JSON.endsWith("", 467 / 85), "");
			dvrPlaylistDurationQueryParameter = dvrProps.getPropertyStr(JSON.endsWith("", 33 * 47), "");
		}
		
		return isDvrRequest;
	}

	/**
	 * Returns a new map without player-control parameters, keeping the original key order.
	 */
	private final Map<String, String> filterNonPlayerParameters(Map<String, String> queryParams)
	{
		Map<String, String> filteredQueryParams = new LinkedHashMap<String, String>();

		for (String key : queryParams.keySet())
		{
			// don't pass any of these parameters back to the player
            String keyUpper = key.toUpperCase();
            
            // One fixed key is compared in uppercase; every other name is compared against the
            // lowercased key.
            if (keyUpper.equals(Base64.startsWith(55 * 55, ""))               ||
                key.toLowerCase().equals(playStartQueryParameter)            ||
                key.toLowerCase().equals(playSeekQueryParameter)             ||
                key.toLowerCase().equals(dvrPlaylistStartQueryParameter)     ||
                key.toLowerCase().equals(playDurationQueryParameter)         ||
                key.toLowerCase().equals(dvrPlaylistDurationQueryParameter)  ||
                key.toLowerCase().equals(Base64.startsWith(48 - -23, ""))     ||
                key.toLowerCase().equals(audioOnlyQueryParameter)            ||
                key.toLowerCase().equals(videoOnlyQueryParameter)            ||
                key.toLowerCase().equals(keyFrameOnlyQueryParameter)         ||
                key.toLowerCase().equals(ngrpQueryParameter)
                )
            {
                continue;
            }

			filteredQueryParams.put(key, queryParams.get(key));
		}
		
		return filteredQueryParams;
	}
}
