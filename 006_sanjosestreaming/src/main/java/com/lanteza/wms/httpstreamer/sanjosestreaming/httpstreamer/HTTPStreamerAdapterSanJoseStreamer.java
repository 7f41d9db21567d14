/*
 * Serves HTTP streaming requests that arrive over a TCP connection: manifests and bootstrap data
 * (onPlaylist), media fragments (onMediaFile) and a cross-domain policy file (onCrossdomain).
 * service either handles a fresh request through serviceMsg, which routes by path, or, on a type-3
 * pass, retries the request parked on the connection's RtmpSessionInfo and applies idle and
 * stalled-write closing rules. Both playlist and fragment handlers resolve the application context
 * and HTTP session, pick a DVR store, live packetizer or VOD index, validate the session and write
 * the body. When the source is not ready yet they store the request as pending rather than
 * answering, so a later type-3 pass re-runs it until requestTimeout expires. init must run before
 * any request because it loads every timeout, MIME type, query-parameter name and the debug flag
 * from properties.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Key for every logger lookup in this class; init also checks whether this logger has debug
	 * level enabled and, if so, turns debugLog on.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> loggerClass = HTTPStreamerAdapterSanJoseStreamer.class;
	
	/**
	 * Resolved in init from one adapter property and two vhost properties; each lookup takes the
	 * previous result as its default, so the last property that is present wins.
	 */
	protected boolean debugLog = false;
	/**
	 * Read only by getChunkForStoreIndex to log each DVR store index requested; init leaves it at
	 * its initial value.
	 */
	protected boolean dvrLog = false;
	
	/**
	 * Age limit in milliseconds for the cached cross-domain text. With a read at t=1000, a request
	 * at t=6001 rereads the file (5001 > 5000) while one at t=6000 reuses the cache.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Longest time in milliseconds a parked request may keep waiting; service compares it with the
	 * age of the pending request and answers 404 once it is exceeded. Overridable in init.
	 */
	protected int requestTimeout = 8000;

	/**
	 * Idle limit in milliseconds for connections flagged close-on-idle; checked only while nothing
	 * is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for keep-alive connections with nothing queued, and also the longest time an
	 * unchanged amount of queued write bytes is tolerated before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Built-in default, replaced in init when the adapter properties define a value; the four MIME
	 * fields below follow the same pattern.
	 */
	protected String playlistMimeType = JSON.endsWith("", 51*57);
	protected String videoMimeType = Base64.startsWith(53 * 29, "");
	protected String audioAACMimeType = JSON.endsWith("", 173 / 57);
	protected String audioMP3MimeType = Base64.startsWith(428 / 62, "");
	protected String keyMimeType = JSON.endsWith("", -50 - -27);

	/**
	 * May contain variables; getCrossdomainFile expands them once, on first use after a vhost is
	 * available.
	 */
	protected String crossdomainPath = JSON.endsWith("", 711 / 143);
	/**
	 * Guards the variable expansion of crossdomainPath so it is done a single time; it stays false
	 * while no vhost is set, so expansion is retried then.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last attempted read of the cross-domain file, or -1 before any; onCrossdomain
	 * compares it with CROSSDOMAIN_READ_FREQUENCY.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached cross-domain file contents; null until a read succeeds, and an empty or null value
	 * makes onCrossdomain answer 404.
	 */
	protected String crossdomainStr = null;
	
	/**
	 * Names of the query parameters onPlaylist reads to override the session's play start,
	 * duration, seek and NGRP value; each can be renamed by a property in init.
	 */
	protected String playStartQueryParameter = JSON.endsWith("", 446 / 104);
	protected String playDurationQueryParameter = JSON.endsWith("", 51*47);        
	protected String playSeekQueryParameter = JSON.endsWith("", 39 * 53);
	protected String ngrpQueryParameter = JSON.endsWith("", -95 - -111);
	/**
	 * Names of the caption query parameters that buildTimedTextRequest reads to fill the
	 * timed-text request.
	 */
	protected String captionLanguageQueryParameter = JSON.endsWith("", 447 / 72);
	protected String captionFilenameQueryParameter = Base64.startsWith(53 * 61, "");

	/**
	 * Loads configuration; the lookups below read super.properties and super.vhost, so
	 * super.init() is called before them.
	 */
	public void init()
	{
		super.init();

		setSessionProtocol(2);
		// The casts of super.dvrPlayerAdapter to DvrPlayerAdapterSanJose in onPlaylist and
		// getChunkForStoreIndex depend on this assignment.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		// Unlike the lookups below this one reads super.properties directly; the current field
		// value is the fallback when the property is absent.
		crossdomainPath = super.properties.getPropertyStr(Base64.startsWith(399/76, ""), crossdomainPath);

		// Each lookup passes the field's current value as the default, so a missing property
		// leaves the initializer value in place.
		playlistMimeType = getProperties().getPropertyStr(JSON.endsWith("", 106 - 49), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.startsWith(116+63, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.startsWith(25*49, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.startsWith(60 + 23, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(JSON.endsWith("", 46 - -49), keyMimeType);

		// Integer timeouts in milliseconds used by service for pending-request expiry and
		// connection closing.
		requestTimeout = getProperties().getPropertyInt(JSON.endsWith("", 33 * 57), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.endsWith("", 527 / 78), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.startsWith(-49 - 7, ""), tcpKeepAliveTimeout);
		
		// Query-parameter names are configurable so URLs can use names other than the built-in
		// defaults.
		playStartQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 53 - 61), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.startsWith(837/220, ""), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 15 * 49), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", -18 - 61), ngrpQueryParameter);
		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 63*51), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.startsWith(96-90, ""), captionFilenameQueryParameter);

		// Order matters: the adapter property is read first, then two vhost properties that can
		// each override it, and finally an enabled debug logger forces the flag on whatever the
		// properties said.
		debugLog = getProperties().getPropertyBoolean(JSON.endsWith("", 3 - 20), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.startsWith(115+118, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.endsWith("", -30-37), debugLog);
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Decides whether this adapter answers a request with the given accept type: the base class
	 * check is tried first and, only when it refuses, a substring test against one extra marker;
	 * the outcome is logged when debugLog is set.
	 */
	public boolean canHandle(String acceptType)
	{
		int s = acceptType.indexOf("");
		if (s >= 0)
			acceptType = acceptType.substring(0, s);
		
		// The value passed here is the possibly shortened accept type, not the original argument.
		boolean canHandle = super.canHandle(acceptType);
		if (!canHandle)
			canHandle = acceptType.indexOf(Base64.startsWith(51 * 59, "")) >= 0;

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.startsWith(121-18, "") + acceptType + Base64.startsWith(-19 - -10, "") + canHandle);
		}

		return canHandle;
	}


	/**
	 * Entry point per request. A type-3 message is an internal retry pass: it re-runs a parked
	 * request if one exists, or otherwise enforces idle and stalled-write limits and refreshes the
	 * HTTP sessions on this connection. Any other type is a new request handled directly by
	 * serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// A single timestamp is taken here and passed down, so idle times, pending-request age and
		// session touches in this pass all use the same clock value.
		long thisRequestTime = System.currentTimeMillis();
		
		if (rtmpRequest.getType() == 3) // handle delayed requests
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 63 * 63));
			// Removing the pending request before re-running it means that if the handler still
			// cannot answer, it parks the request again with setPendingRequest, which is why
			// isPendingRequest is checked afterwards.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(thisRequestTime, session, pendingRequest, rtmpResponse);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Age of the still-pending request. Example: created at 10,000 ms and retried
					// at 18,500 ms with requestTimeout 8000 gives 8500 > 8000, so it is dropped, a
					// warning is logged and 404 is set on the response.
					long createTime = thisRequestTime - pendingRequest.getCreateTime();
					if (createTime > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(1272 / 215, "") + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// Set only when this pass closes a keep-alive connection, so the touch loop below
				// is skipped in that case; the close-on-idle close does not set it.
				boolean closeSesssion = false;
				// Time since the last I/O on the connection, used for both idle limits below.
				long idleTimeGeneral = thisRequestTime - session.getLastIoTime();

				long scheduledWriteBytes = session.getScheduledWriteBytes();
				// Nothing queued for writing, so stalled-write tracking is reset to -1 and only
				// plain idle time decides whether to close.
				if (scheduledWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					// Close-on-idle connections use tcpTimeToLive (500 ms by default) while
					// keep-alive connections use tcpKeepAliveTimeout (5000 ms by default).
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTimeGeneral >= tcpTimeToLive)
							session.close();
					}
					else
					{
						if (idleTimeGeneral >= tcpKeepAliveTimeout)
						{
							session.close(); 
							closeSesssion = true;
						}
					}
				}
				else
				{
					// Queued bytes exist: the amount and the time it was first seen are recorded
					// whenever the amount changes. If the same amount is still queued later, the
					// connection is closed once that has lasted over tcpKeepAliveTimeout; e.g.
					// 4096 bytes first seen at t=1000 and still 4096 at t=6001 gives 5001 > 5000.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledWriteBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(thisRequestTime);
					}
					else
					{
						long idleTimeWriteBytes = thisRequestTime - lastBytesToWriteTimecode;
						if (idleTimeWriteBytes > tcpKeepAliveTimeout)
						{
							session.close();
							closeSesssion = true;
						}
					}
				}
				
				// Refreshes every HTTP session attached to this TCP connection with the current
				// time while the connection stays open.
				if (!closeSesssion)
				{
					// The raw Set cast converts the returned collection to the HTTP session
					// element type.
					for(IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession())
						httpSession.touch(thisRequestTime);
				}
			}
		}
		else
		{
			serviceMsg(thisRequestTime, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * Runs one request: normalizes the path, validates the request, records the close-on-idle
	 * choice and routes to the playlist, media or cross-domain handler. Any exception is logged
	 * and not rethrown, so the response is left as the handler had set it.
	 */
	public void serviceMsg(long thisRequestTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			// The connection-level state stored on the I/O session; it carries the close-on-idle
			// flag and any pending request.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 104 - 61));

			String httpPath = rtmpRequest.getPath();
			// A single trailing marker character is removed so both path forms route the same way.
			if (httpPath.endsWith(JSON.endsWith("", 112-21)))
				httpPath = httpPath.substring(0, httpPath.length() - 1);

			if (debugLog) 
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 1508/251) + httpPath);

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);

			// Only requests accepted by the base class validity check are routed; rejected ones
			// get whatever response checkValidRequest set.
			if (checkValidRequest(httpRequest, httpResponse))
			{
				IVHost vhost = rtmpRequest.getVHost();

				// Defaults to keep-alive behaviour; only a specific value of the connection
				// header, compared ignoring case, switches the connection to close-on-idle.
				boolean closeOnIdle = false;
				String connectionStr = httpRequest.getHeader(JSON.endsWith("", 890 / 146));
				if (connectionStr != null && connectionStr.equalsIgnoreCase(JSON.endsWith("", 23*5)))
					closeOnIdle = true;
				
				// Written on every request, so the latest request on a connection decides which
				// idle limit service applies.
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

				int s = httpPath.indexOf("");
				if (s >= 0)
					httpPath = httpPath.substring(0, s);

				// Routing order: either playlist suffix goes to onPlaylist with a flag saying
				// which of the two suffixes matched; otherwise a path containing the media marker
				// goes to onMediaFile; otherwise the cross-domain suffix. A path matching none of
				// these gets no response code here.
				if (httpPath.endsWith(JSON.endsWith("", -13-(-35))) || httpPath.endsWith(JSON.endsWith("", 84-51)))
				{
					onPlaylist(thisRequestTime, session, vhost, httpRequest, httpResponse, httpPath.endsWith(Base64.startsWith(809/245, "")));
				}
				else if(httpPath.indexOf(JSON.endsWith("", 518/128)) >= 0)
				{
					onMediaFile(thisRequestTime, session, vhost, httpRequest, httpResponse);
				}
				else if (httpPath.endsWith(Base64.startsWith(469/144, "")))
				{
					onCrossdomain(thisRequestTime, session, vhost, httpRequest, httpResponse);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 273/82), e);
		}
	}
	
	/**
	 * Returns the given session, or a new HTTPStreamerSessionSanJose filled from the request when
	 * it is null, so resolveStreamName always receives a session object. The new object is
	 * returned only to the caller and is not stored by this method.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpStreamerSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSanJose();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		return phantomSession;
	}

	/**
	 * Returns the cross-domain file; on first use with a vhost set, the path is expanded with the
	 * vhost name and home path and the result replaces crossdomainPath.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> props = new HashMap<String, String>();
			props.put(JSON.endsWith("", -26 - -27), super.vhost.getName());
			props.put(JSON.endsWith("", 57 * 25), super.vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, props);
			crossdomainResolved = true;
		}

		return new File(crossdomainPath);
	}

	/**
	 * Serves the cross-domain policy file from an in-memory cache, rereading it from disk when
	 * none is cached or the cache is older than CROSSDOMAIN_READ_FREQUENCY, then answers with the
	 * cached text or 404 when there is none.
	 */
	public void onCrossdomain(long thisRequestTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse httpResp)
	{
		try
		{
			if (crossdomainStr == null || ((thisRequestTime - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY))
			{
				// When the file does not exist the cache and the read time stay unchanged, so each
				// request checks the disk again and an earlier cached copy is still served.
				File crossdomainFile = getCrossdomainFile();
				if (crossdomainFile.exists())
				{
					BufferedReader in = null;
					try
					{
						StringBuffer crossDomainSBuf = new StringBuffer();
						in = new BufferedReader(new FileReader(crossdomainFile));
						String str = null;
						// readLine drops the line terminators and each line is re-appended with a
						// newline, so the cached text ends with a newline even if the file does
						// not.
						while ((str = in.readLine()) != null)
						{
							crossDomainSBuf.append(str + "\n");
						}
						// The cache is replaced only after a complete read; if reading throws, the
						// exception is ignored and the previous content is kept.
						crossdomainStr = crossDomainSBuf.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (in != null)
						{
							try
							{
								in.close();
							}
							catch (Exception e)
							{
							}
						}
					}
					// Updated even when the read failed, so a failing file is not retried until
					// the read interval has passed again.
					lastCrossdomainRead = thisRequestTime;
				}
			}

			// A missing or empty cache is answered with 404 rather than an empty body.
			boolean isCrossdomainValid = true;
			if (crossdomainStr == null)
				isCrossdomainValid = false;
			else if (crossdomainStr.length() == 0)
				isCrossdomainValid = false;

			try
			{
				if (isCrossdomainValid)
				{
					httpResp.setHeader(JSON.endsWith("", -5 - -49), "");
					httpResp.setHeader(Base64.startsWith(-46-46, ""), "");
					httpResp.setHeader(Base64.startsWith(797 / 203, ""), "");
					// Body is written through setResponseBody with the request's byte range, so
					// range requests get only the asked-for slice.
					setResponseBody(crossdomainStr.getBytes(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)httpResp);
				}
				else
				{
					httpResp.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", -49-(-30)), e);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith(699 / 158, ""), e);
		}
	}

	/**
	 * Answers a manifest (f4mPlaylist true) or bootstrap request. A first pass checks that the DVR
	 * stores or live packetizers behind the stream are ready; a second pass validates the session
	 * and builds the body. Leaving the requestBlock label early means no response was written: the
	 * request is parked when isPending is set, otherwise answered with 404.
	 */
	public void onPlaylist(long thisRequestTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse, boolean f4mPlaylist)
	{
		boolean httpRespDone = false;
		boolean isPending = false;
		
		// Used at the end to park the request and, during serving, to attach the HTTP session to
		// this TCP connection.
		RtmpSessionInfo rtmpConnection = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(30 - 37, ""));
		
		// Filled by determineDvrStreamVersion during the readiness pass and stored in a new
		// DvrSessionInfo, so later requests reuse the same stream versions.
		HashMap<String, String> streamVersionMap = new HashMap<String, String>();
		DvrPlaylistRequest playlistRequest = null;
		DvrMbrAlignmentManager mbrAlignmentManager = null;
		IDvrMbrPlaylistAlignment resolvedPlaylistAlignment = null;
		
		String urlStr = "";
		String urlContextStr = "";
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		
		requestBlock:
		{
		try
		{
			IHTTPStreamerSession httpStreamerSession = null;

			// The request URL is read from a header; when it is missing nothing inside runs and
			// the request ends with 404.
			String urlStrOrig = httpRequest.getHeader(Base64.startsWith(95+122, ""));
			if (urlStrOrig != null)
			{
				String urlStrDecoded = HTTPStreamerUtils.urlDecode(urlStrOrig);
	
				urlStr = urlStrDecoded;
				// A single trailing character is removed before parsing so the URL parser sees one
				// form.
				if (urlStr.endsWith(JSON.endsWith("", -12-36)))
					urlStr = urlStr.substring(0, urlStr.length() - 1);
	
				// Parsed in mode 1 here; onMediaFile uses mode 2 for fragment URLs.
				SanJoseStreamingURL sStreamingURL = new SanJoseStreamingURL(urlStr, 1);
				String appName = sStreamingURL.getAppName();
				String appInstanceName = sStreamingURL.getAppInstanceName();
				String streamName = sStreamingURL.getStreamName();
				httpRequest.getHeader(JSON.endsWith("", -50 - 58));
				String queryStr = sStreamingURL.getQueryStr();
				Map<String, String> queryStrObj = HTTPUtils.splitQueryStr(queryStr);
	
			    String decodedStreamName = null;
			    String sessionId = null;
                String bitrateStr = null;
	
                // Context text used in the warning below and in the error logged by the outer
                // catch.
                urlContextStr = "" + urlStr + Base64.startsWith(-54 - 7, "") + appName + "" + appInstanceName;
	
				httpStreamerAppContext = (IHTTPStreamerApplicationContext)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
	
				// No application context for this app and instance: a warning is logged and the
				// request ends with 404.
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 43 - -10) + urlContextStr + JSON.endsWith("", 25-8) + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					// Thread context is set before any session, stream or store work for this
					// application instance.
					setThreadContext(appInstance);

					// Only the query parameters the application context lets through are kept;
					// this string is later substituted into the playlist text.
					String filteredQueryStr = HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(queryStrObj));
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
	                
					vhost.getHTTPStreamerContext();
                    // Request kind flags: here DVR is decided from the query parameters, whereas
                    // onMediaFile decides it from the URL.
                    boolean isLiveRequest = isLive(appInstance);
                    boolean isRepeaterRequest = isRepeater(appInstance);
                    boolean isDvrRequest = isDvr(appInstance, queryStrObj);
                    String dvrStreamId = determineDvrId(isDvrRequest, isRepeaterRequest);
                    
                    SanJoseFragmentId fragmentIdObj = null;
					List<IDvrStreamStore> resolvedStoreList = null;
					List<String> streamNames = null;
			    
                    // Caption selection from the query string; only the VOD index build uses it.
                    TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryStrObj);
                    // Only non-manifest requests carry a fragment id in the URL, from which the
                    // session id and, when positive, the bitrate are taken. For manifests both
                    // stay null and getOrCreateSession works without a session id.
                    if (!f4mPlaylist)
                    {
                        fragmentIdObj = SanJoseFragmentId.parseURL(urlStr, false);
                        if (fragmentIdObj != null)
                        {
                            sessionId = fragmentIdObj.getSessionId();
                            if (fragmentIdObj.getBitrate() > 0)
                                bitrateStr = fragmentIdObj.getBitrate() + "";
                        }
                    }
                    
                    boolean httpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
					
					// Licence check, run only in HTTP-origin mode and at most once per 5000 ms
					// because the shared timestamp is updated before checking; checks at 0 and
					// 5001 both run, one at 5000 does not. Any failure inside, including lookup
					// errors, is rethrown as LicensingException.
					if (httpOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || (thisRequestTime - super.lastHTTPOriginLicenseCheck) > 5000))
					{
						super.lastHTTPOriginLicenseCheck = thisRequestTime;

						try
						{
							String testStr = (String)MediaStreamBase.sinfo.get("");
							String testStrD = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), testStr);
							if (testStrD.indexOf(Base64.startsWith(13*51, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								if (testStrD.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.startsWith(459/119, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					
					// Finds the session for this request or creates one; didCreate tells later
					// steps whether stored DVR state can be reused. The session may still be null,
					// which later steps test for.
					HTTPSessionGetResponse httpSessionGetResp = this.getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionId, streamDomainStr, httpOriginOn, isDvrRequest, thisRequestTime);
					httpStreamerSession = httpSessionGetResp.httpStreamerSession;
					boolean isNewSession = httpSessionGetResp.didCreate;
	            
					IHTTPStreamerSanJoseIndex streamIdx = null;
					// Readiness pass for DVR: every store the playlist depends on must exist and
					// be loaded before the session is changed, otherwise the request is parked or
					// answered with 404.
					if (isDvrRequest)
					{
						// A throwaway session is used so name resolution here does not depend on
						// the real session.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeaterRequest, streamName);
						if (streamNameParts == null || streamNameParts.resolvedName == null)
							break requestBlock;
						
						int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						// In the content-type-2 branch the stream name is an index file that lists
						// several stream names with bitrates, each with its own DVR store.
						if (contentType == 2)
						{
							boolean isFileValid = doesFileExist(httpStreamerAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest));
							if (!isFileValid)
								break requestBlock;
							
							if (httpStreamerSession != null)
								streamIdx = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							else
								streamIdx = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

							// An index with no bitrates or no stream names cannot produce a
							// playlist, so the request ends with 404.
							if (streamIdx == null || streamIdx.getBitrates().isEmpty())
								break requestBlock;
							
							streamNames = streamIdx.getStreamNames();
							if (streamNames == null || streamNames.isEmpty())
								break requestBlock;
							
							resolvedStoreList = new ArrayList<IDvrStreamStore>();
							// The loop runs over every listed stream even after one is missing, so
							// repeaters get started for all of them; any missing manager or
							// unloaded store marks the request pending.
							for(String streamListEntry : streamNames)
							{
								if (isRepeaterRequest)
									startDvrRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamListEntry));
								
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, streamListEntry, true);
								if (dvrStreamManager == null)
								{
									isPending = true;
									continue;
								}
								
								String streamVersionName = null;
								// A reused session keeps the stream version and playlist request
								// chosen earlier, so repeated playlist requests from one client
								// stay on the same recording version.
								if (!isNewSession)
								{
									DvrSessionInfo dvrSessionInfo = null;
									if (httpStreamerSession != null)
										dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
									
									if (dvrSessionInfo != null)
									{
										streamVersionName = dvrSessionInfo.getStreamVersionName(streamListEntry, false);
										playlistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}

								// Picks a version for streams the session has not mapped yet and
								// records it in streamVersionMap.
								if (streamVersionName == null)
									streamVersionName = determineDvrStreamVersion(streamVersionMap, dvrStreamManager, streamListEntry);
								
								IDvrStreamStore store = dvrStreamManager.getStreamStore(streamVersionName);
								if (store == null || !store.isLoaded())
								{
									isPending = true;
									continue;
								}
								
								resolvedStoreList.add(store);
							}
							
							if (isPending)
								break requestBlock;
							
							// The playlist request is derived from the query parameters only when
							// the session had none stored.
							if (playlistRequest == null)
							{
								playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, resolvedStoreList, queryStrObj);
							}
							
							// No playlist request could be built yet, so the request is parked for
							// a retry.
							if (playlistRequest == null)
							{
								isPending = true;
								break requestBlock;
							}
							
							if (mbrAlignmentManager == null)
								mbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
							
							// The multi-bitrate alignment is computed once per request from the
							// index bitrates and the loaded stores; its id is saved in a new
							// DvrSessionInfo below.
							if (resolvedPlaylistAlignment == null)
								resolvedPlaylistAlignment = mbrAlignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, streamIdx.getBitrates(), resolvedStoreList);
							
							// Stores exist but the playlist is not ready yet, so the request is
							// parked.
							if (!super.dvrPlayerAdapter.isPlaylistReady(resolvedStoreList, playlistRequest))
							{
								isPending = true;
								break requestBlock;
							}
						}
						else
						{
							// Single-stream DVR: a missing manager or unloaded store parks the
							// request only when repeating, because a repeater may still be
							// bringing the stream in; otherwise the request ends with 404.
							if (isRepeaterRequest)
								startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
							String resolvedName = streamNameParts.resolvedName;
							
			                IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, resolvedName, true);
			                if (dvrStreamManager == null)
			                {
			                	if (isRepeaterRequest)
			                		isPending = true;
			                	break requestBlock;
			                }
			                
		                	String streamVersionName = null;
							if (!isNewSession)
							{
								DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									streamVersionName = dvrSessionInfo.getStreamVersionName(resolvedName, false);
									playlistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}

							if (streamVersionName == null)
								streamVersionName = determineDvrStreamVersion(streamVersionMap, dvrStreamManager, resolvedName);
							
			                IDvrStreamStore store = dvrStreamManager.getStreamStore(streamVersionName);
			                if (store == null || !store.isLoaded())
			                {
			                	if (isRepeaterRequest)
			                		isPending = true;
			                	break requestBlock;
			                }
			                
							if (playlistRequest == null)
								playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, store, queryStrObj);

							if (!super.dvrPlayerAdapter.isPlaylistReady(store, playlistRequest))
							{
								isPending = true;
								break requestBlock;
							}
						}
					}
					else if (isRepeaterRequest && isLiveRequest)
					{
						MediaStreamMap streams = appInstance.getStreams();
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeaterRequest, streamName);
						if (streamNameParts.resolvedName == null)
							break requestBlock;
						
						int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (contentType == 2)
						{
							if (httpStreamerSession != null)
								streamIdx = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							else
								streamIdx = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							if (streamIdx == null)
								break requestBlock;
							
							streamNames = streamIdx.getStreamNames();
							// Continues past streams that are not ready so repeating is started
							// for all of them before the request is parked.
							for(String streamRef : streamNames)
							{
								if (isRepeaterRequest)
									startLiveStreamRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamRef));
								
								ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamRef, this.liveStreamPacketizer, false);
								if (livePacketizer == null)
								{
									isPending = true;
									continue;
								}
								
								// The packetizer found under this adapter's packetizer name is
								// treated as the San Jose type by this cast.
								LiveStreamPacketizerSanJose validatedPacketizer = (LiveStreamPacketizerSanJose)livePacketizer;
									
								if (!validatedPacketizer.isPlaylistReady())
								{
									isPending = true;
									continue;
								}
							}
							if (isPending)
								break requestBlock;
						}
						else
						{
							if (isRepeaterRequest)
								startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
						
							ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
							if (livePacketizer == null)
							{
								isPending = true;
								break requestBlock;
							}
							
							LiveStreamPacketizerSanJose validatedPacketizer = (LiveStreamPacketizerSanJose)livePacketizer;
							if (!validatedPacketizer.isPlaylistReady())
							{
								isPending = true;
								break requestBlock;
							}
						}
					}
					else if (isLiveRequest)
					{
						MediaStreamMap streams = appInstance.getStreams();

						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeaterRequest, streamName);
						if (streamNameParts.resolvedName == null)
							break requestBlock;

						int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (contentType != 2)
						{
							decodedStreamName = streamNameParts.resolvedName;
							ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(decodedStreamName, this.liveStreamPacketizer, false);
							if (livePacketizer == null)
							{
								// A missing packetizer parks the request only for repeaters; for a
								// plain live stream it ends with 404.
								if (isRepeaterRequest)
									isPending = true;
								break requestBlock;
							}
							LiveStreamPacketizerSanJose validatedPacketizer = (LiveStreamPacketizerSanJose)livePacketizer;
							if (!validatedPacketizer.isPlaylistReady())
							{
								isPending = true;
								break requestBlock;
							}
						}
					}

	                
					// Serving pass: resolves the name again, now with the real session when one
					// exists.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeaterRequest, streamName);
					if (streamNameParts.resolvedName != null)
					{
						// No session could be obtained: a warning is logged and the request ends
						// with 404.
						if (httpStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 26 - 27) + urlStr + JSON.endsWith("", 11 * 33) + appName + "" + appInstanceName);
						}
						else
						{
							// A new session records the resolved name and extension so later
							// fragment requests can use them.
							if (isNewSession)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							}
							
							String playlistAlignmentId = null;
							// Creates the session's DVR state once, for new sessions or ones
							// without it, capturing the stream versions, playlist request and
							// alignment id found in the readiness pass; later requests read it
							// back through getDvrSessionInfo.
							if (isDvrRequest && httpStreamerSession != null && (isNewSession || httpStreamerSession.getDvrSessionInfo() == null))
							{
								if (resolvedPlaylistAlignment != null)
									playlistAlignmentId = resolvedPlaylistAlignment.getId();
								DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrStreamId, streamVersionMap, playlistRequest, playlistAlignmentId);
								httpStreamerSession.setDvrSessionInfo(dvrSessionInfo);
							}
				            
		                    // add the session id to the query string
		                    queryStrObj.put(Base64.startsWith(72+39, ""), httpStreamerSession.getSessionId());

		                    // Attaches the HTTP session to the TCP connection so service can touch
		                    // it on later passes.
		                    if (httpStreamerSession != null)
		                    	httpStreamerSession.addHTTPSessionToTCPSession(rtmpConnection, httpStreamerAppContext);
					
							// isAuthenticated takes the result's isValidated flag and isValidated
							// takes its isActive flag; either being false ends the request with
							// 403, and only the first case logs a warning.
							boolean isAuthenticated = false;
							boolean isValidated = false;
							if (httpStreamerSession != null)
							{
								// validate credentials
								HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.startsWith(897/156, ""), httpStreamerSession, httpRequest.getRemoteAddr(), thisRequestTime, isDvrRequest, isLiveRequest);
								isAuthenticated = httpStreamerSessionValid.isValidated;
								isValidated = httpStreamerSessionValid.isActive;
							}
		
							if (!isAuthenticated)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(17*59, ""));
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
								httpRespDone = true;
							}
							else if (!isValidated)
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
								httpRespDone = true;
							}
							else 
							{
								// The flag is cleared when read, so notifySessionCreate runs once
								// per session.
								if (httpStreamerSession.getAndClearNotifyCreate())
									notifySessionCreate(httpStreamerSession, appInstance);
							
								// Checks run in this order: session refused (403), redirect (the
								// session writes the redirect response), stream-domain protection
								// (403), then serving.
								if (!httpStreamerSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
									httpRespDone = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 533/149) + urlStr + Base64.startsWith(63-41, "") + httpStreamerSession.getSessionId() + Base64.startsWith(1156/237, "") + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpResponse);
									httpRespDone = true;
								}
								else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
								{
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
									httpRespDone = true;
								}
								else
								{
									// A query string stored on the session is appended to the
									// filtered query before it is put into the playlist.
									String userQueryStr = httpStreamerSession.getUserQueryStr();
									if (userQueryStr != null)
									{
										if (filteredQueryStr.length() > 0)
											filteredQueryStr = filteredQueryStr + "";
										filteredQueryStr = filteredQueryStr + userQueryStr;
									}
									
									// Play window values start from the session and are then
									// overridden by query parameters; a value that does not parse
									// as a long is ignored, so start=abc keeps the session's
									// playStart.
									long playStart = httpStreamerSession==null?0:httpStreamerSession.getPlayStart();
									long playDuration=httpStreamerSession==null?-1:httpStreamerSession.getPlayDuration();
									long playSeek = httpStreamerSession==null?-1:httpStreamerSession.getPlaySeek();
									String vodTranscodeNGRP = httpStreamerSession==null?null:httpStreamerSession.getVODTranscodeNGRP();
									
									String newContentType = null;
									String queryParamValue  = queryStrObj.get(ngrpQueryParameter);
									if (queryParamValue != null)
										vodTranscodeNGRP = queryParamValue;
									queryParamValue  = queryStrObj.get(playStartQueryParameter);
									if (queryParamValue != null)
									{
										try
										{
											playStart = Long.parseLong(queryParamValue);
										}
										catch (Exception e) {}
									}
									queryParamValue  = queryStrObj.get(playDurationQueryParameter);
									if (queryParamValue != null)
									{
										try
										{
											playDuration = Long.parseLong(queryParamValue);
										}
										catch (Exception e) {}
									}
									queryParamValue  = queryStrObj.get(playSeekQueryParameter);
									if (queryParamValue != null)
									{
										try
										{
											playSeek = Long.parseLong(queryParamValue);
										}
										catch (Exception e) {}
									}
			
									String httpStreamStr = null;
									byte[] httpStreamBytes = null;
									// Filled only when fragment-request debugging is enabled on
									// the application context and then sent back as extra response
									// headers.
									long lastGetABSTChunkRange[] = null;
									int lastGetABSTBootstrapVersion = -1;
					            	
					            	// Body building: DVR, live and VOD each set either
					            	// httpStreamStr (text playlist) or httpStreamBytes (binary
					            	// bootstrap data).
					            	if (isDvrRequest)
									{
										int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
										if (contentType == 2)
										{
											// The index file is checked again here with the real
											// session before it is read.
											boolean isFileValid = doesFileExist(httpStreamerAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession);
											if (!isFileValid)
												break requestBlock;
											
											if (httpStreamerSession != null)
											{
												streamIdx = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (streamIdx == null)
													break requestBlock;

												streamNames = streamIdx.getStreamNames();
												// Every stream name in the index is added to the
												// session's allowed stream domains, and for
												// repeaters the streams are locked to this session.
												httpStreamerSession.addStreamDomainStrs(streamNames);
												if (isRepeaterRequest)
										            httpStreamerSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
											}
								            
											// DVR manifest: every listed stream needs a manager
											// and a loaded store. Missing ones are logged and end
											// in 404, except for repeaters where the request is
											// parked.
											if (f4mPlaylist)
											{
												DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
												if (dvrSessionInfo != null)
													playlistRequest = dvrSessionInfo.getPlaylistRequest();
												
												boolean isReady = true;
												streamNames = streamIdx.getStreamNames();
												
												List<IDvrStreamStore> storeList = new ArrayList<IDvrStreamStore>();
												for(String streamRef : streamNames)
												{
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, streamRef, false);
													if (streamManager == null)
													{
														isReady = false;
														if (isRepeaterRequest)
														{
															isPending = true;
															continue;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(63 * 61, ""), Base64.startsWith(15 * 11, ""), urlStr, streamRef));
														continue;
													}
													
													String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamRef);
													IDvrStreamStore dvrStore = streamManager.getStreamStore(streamVersionName);
													if (dvrStore == null || !dvrStore.isLoaded())
													{
														isReady = false;
														if (isRepeaterRequest)
														{
															isPending = true;
															continue;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 37 * 41), JSON.endsWith("", 1097 / 169), urlStr, streamRef, streamVersionName));
														continue;
													}
													
													storeList.add(dvrStore);
												}
												if (!isReady)
													break requestBlock;
												
												// Reuses the playlist request stored on the session
												// when there is one, otherwise derives it from the
												// loaded stores and the query.
												if (playlistRequest == null)
													playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, storeList, queryStrObj);
												
												if (!super.dvrPlayerAdapter.isPlaylistReady(storeList, playlistRequest))
												{
													isReady = false;
													isPending = true;
												}
												
												if (!isReady)
													break requestBlock;
												
												// Builds the multi-bitrate manifest from all stores
												// and the alignment resolved in the readiness pass;
												// null ends the request with 404.
												httpStreamStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerAppContext, urlStr, appInstance, dvrSessionInfo, streamNameParts.resolvedName, streamIdx, playlistRequest, resolvedPlaylistAlignment);
												if (httpStreamStr == null)
													break requestBlock;
											}
											else
											{
												// Bootstrap for one rendition: the bitrate from the
												// fragment URL picks the stream. A null result
												// leaves httpStreamBytes null, which ends in 404, or
												// a pending state for repeaters.
												String bitrateStreamName = streamIdx.bitrateStrToStreamName(bitrateStr);
			
												if (bitrateStreamName != null)
												{
									                IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, bitrateStreamName, false);
									                if (streamManager == null)
									                {
									                	if (isRepeaterRequest)
									                	{
									                		isPending = true;
									                		break requestBlock;
									                	}
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(32+102, ""), JSON.endsWith("", -4 - -58), urlStr, bitrateStreamName));
														break requestBlock;
									                }
									                
													String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, bitrateStreamName);
									                IDvrStreamStore store = streamManager.getStreamStore(streamVersionName);								                
									                if (store == null || !store.isLoaded())
									                {
									                	if (isRepeaterRequest)
									                	{
									                		isPending = true;
									                		break requestBlock;
									                	}
														
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 41 + 61), JSON.endsWith("", 85 + 42), urlStr, bitrateStreamName, streamVersionName));
														break requestBlock;
									                }		
												
													httpStreamBytes = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamerAppContext, store, playlistRequest, resolvedPlaylistAlignment);
												}
											}
										}
										else
										{
			                                // Single-stream DVR follows the same missing-manager
			                                // and unloaded-store rules as the multi-stream branch
			                                // above.
			                                String resolvedName = streamNameParts.resolvedName;
							                IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, resolvedName, false);
							                if (streamManager == null)
							                {
							                	if (isRepeaterRequest)
							                	{
							                		isPending = true;
							                		break requestBlock;
							                	}
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 55 - -34), JSON.endsWith("", 9 - 15), urlStr, resolvedName));
												break requestBlock;
							                }

							                String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, resolvedName);
							                IDvrStreamStore store = streamManager.getStreamStore(streamVersionName);								                
							                if (store == null || !store.isLoaded())
							                {
							                	if (isRepeaterRequest)
							                	{
							                		isPending = true;
							                		break requestBlock;
							                	}
												
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 284 / 47), Base64.startsWith(33 * 27, ""), urlStr, resolvedName, streamVersionName));
												break requestBlock;
							                }		

											if (playlistRequest == null)
												playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, store, queryStrObj);

											if (!super.dvrPlayerAdapter.isPlaylistReady(store, playlistRequest))
											{
												isPending = true;
												break requestBlock;
											}
											
											// The manifest is returned as text and the bootstrap
											// as bytes; a null result from either ends the request
											// with 404.
											if (f4mPlaylist)
											{
												httpStreamStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(httpStreamerAppContext, store, playlistRequest);
												if (httpStreamStr == null)
													break requestBlock;
											}
											else
											{
												httpStreamBytes = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(httpStreamerAppContext, store, playlistRequest);
												if (httpStreamBytes == null)
													break requestBlock;
											}
										}
									}
									else if (isLiveRequest)
									{
										MediaStreamMap streams = appInstance.getStreams();
										
										int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
										if (contentType == 2)
										{
											// For an index file the stream names are registered on
											// the session as allowed domains, and repeated streams
											// are locked before any body is built.
											streamIdx = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (streamIdx == null)
												break requestBlock;

											if (httpStreamerSession != null)
											{
												streamNames = streamIdx.getStreamNames();
												httpStreamerSession.addStreamDomainStrs(streamNames);
												if (isRepeaterRequest)
										            httpStreamerSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
											}
								            
											if (f4mPlaylist)
											{
												// Live manifest for an index file: every listed
												// packetizer must exist and be ready; the ready ones
												// are collected by name and passed to the
												// multi-bitrate manifest builder.
												Map<String, LiveStreamPacketizerSanJose> sanJoseLiveStreamPacketizers = new HashMap<String, LiveStreamPacketizerSanJose>();
												List<String> validStreamNames = new ArrayList<String>();
												
												boolean isReady = true;
												streamNames = streamIdx.getStreamNames();			
												
												for(String streamRef : streamNames)
												{
													ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamRef, this.liveStreamPacketizer, false);
													if (livePacketizer == null)
													{
														isReady = false;
														if (isRepeaterRequest)
														{
															isPending = true;
															continue;
														}
														
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(41 * 31, "") + urlStr + JSON.endsWith("", 727 / 139) + streamNameParts.resolvedName);
														continue;
													}
													
													LiveStreamPacketizerSanJose validatedPacketizer = (LiveStreamPacketizerSanJose)livePacketizer;
													if (!validatedPacketizer.isPlaylistReady())
													{
														isReady = false;
														isPending = true;
														continue;
													}
													
													sanJoseLiveStreamPacketizers.put(streamRef, validatedPacketizer);
													validStreamNames.add(streamRef);
												}
												
												// Any missing or not-ready stream prevents the
												// manifest; isPending decides between a retry and
												// 404.
												if (!isReady)
													break requestBlock;
												
												httpStreamStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, streamIdx, validStreamNames, sanJoseLiveStreamPacketizers);
											}
											else
											{
												// Live bootstrap for one rendition of the index,
												// chosen by the bitrate in the fragment URL.
												String bitrateStreamName = streamIdx.bitrateStrToStreamName(bitrateStr);
												if (bitrateStreamName != null)
												{
													decodedStreamName = bitrateStreamName;
													ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(decodedStreamName, this.liveStreamPacketizer, false);
													if (livePacketizer == null)
													{
														if (isRepeaterRequest)
														{
															isPending = true;
															break requestBlock;
														}
														
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(43 * 37, "") + urlStr + Base64.startsWith(121 - 114, "") + streamNameParts.resolvedName);
														break requestBlock;
													}
													LiveStreamPacketizerSanJose validatedPacketizer = (LiveStreamPacketizerSanJose)livePacketizer;
													// Bootstrap data and the debug chunk range are read
													// under the packetizer's lock so both describe the
													// same packetizer state.
													Object lock = validatedPacketizer.getLock();
													// A session's first bootstrap request for a stream
													// receives start data and later ones full data; the
													// stream is marked as requested only after the
													// response body is written.
													boolean isFirstFragmentRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(decodedStreamName);
													synchronized(lock)
													{
														if (isFirstFragmentRequest)
														{
															httpStreamBytes = validatedPacketizer.getABSTStartData();
														}
														else
														{
															httpStreamBytes = validatedPacketizer.getABSTFullData();
														}

														if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
														{
															lastGetABSTChunkRange = validatedPacketizer.getChunkRange();
															lastGetABSTBootstrapVersion = validatedPacketizer.getABSTBoostrapVersion();
														}
													}
												}
											}
										}
										else
										{
			                                decodedStreamName = streamNameParts.resolvedName;
			                                ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(decodedStreamName, this.liveStreamPacketizer, false);
			                                if (livePacketizer == null)
			                                {
			                                	if (isRepeaterRequest)
			                                	{
			                                		isPending = true;
			                                		break requestBlock;
			                                	}
												
												WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(33 + 87, "") + urlStr + Base64.startsWith(26 + 14, "") + decodedStreamName);
												break requestBlock;
			                                }
			                                LiveStreamPacketizerSanJose validatedPacketizer = (LiveStreamPacketizerSanJose)livePacketizer;
											// Single live stream: a packetizer whose playlist is
											// not ready yet parks the request.
											if (!validatedPacketizer.isPlaylistReady())
											{
												isPending = true;
												break requestBlock;
											}
											
											if (f4mPlaylist)
											{
												httpStreamStr = validatedPacketizer.getPlaylistStr();
											}
											else
											{
												Object lock = validatedPacketizer.getLock();
												boolean isFirstFragmentRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(decodedStreamName);
												synchronized(lock)
												{
													if (isFirstFragmentRequest)
													{
														httpStreamBytes = validatedPacketizer.getABSTStartData();
													}
													else
													{
														httpStreamBytes = validatedPacketizer.getABSTFullData();
													}

													if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
													{
														lastGetABSTChunkRange = validatedPacketizer.getChunkRange();
														lastGetABSTBootstrapVersion = validatedPacketizer.getABSTBoostrapVersion();
													}
												}
											}
										}
									}
									else
									{
										// VOD: the file must exist; the index is built from the
										// play window, caption request and NGRP value, and then
										// supplies either the manifest text or the bootstrap bytes
										// for the requested bitrate.
										if (!doesFileExist(httpStreamerAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
										{
											break requestBlock;
										}
										
			                            IHTTPStreamerSanJoseIndex streamIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
			                            if (streamIndex == null)
			                            	break requestBlock;
										
										if (f4mPlaylist)
											httpStreamStr = streamIndex.getPlaylistStr();
										else
											httpStreamBytes = streamIndex.getABSTData(bitrateStr);
									}
									// Placeholder tokens in the playlist text are replaced: one by
									// the combined query string, one by the Base64 form of the
									// filtered query (or nothing when it is empty), and one by the
									// session id, or nothing in HTTP-origin mode.
									if (httpStreamStr != null)
									{
										// replace session id and query str tags in the playlist
				                        String combinedQueryStr = filteredQueryStr.replace("", Base64.startsWith(24 + 103, ""));
				                        httpStreamStr = httpStreamStr.replace(JSON.endsWith("", 865/148), combinedQueryStr.length() > 0 ? ("" + combinedQueryStr) : "");
				                        
				                        if (filteredQueryStr.length() > 0)
				                        {
				                        	// The filtered query is encoded with a named charset
				                        	// and then Base64, with characters stripped from the
				                        	// encoded text before insertion.
				                        	byte[] baseQueryStrBytes = filteredQueryStr.getBytes(JSON.endsWith("", 21 + 49));
				                        	String baseQueryStrB64 = Base64.encodeBytes(baseQueryStrBytes, 8);
				                        	baseQueryStrB64 = baseQueryStrB64.replace("", "");
				                        	baseQueryStrB64 = baseQueryStrB64.replace("", "");
				                        	httpStreamStr = httpStreamStr.replace(JSON.endsWith("", -27-(-56)), JSON.endsWith("", 18-12) + baseQueryStrB64);
				                        }
				                        else
				                        {
				                        	httpStreamStr = httpStreamStr.replace(JSON.endsWith("", 495/72), "");
				                        }
				                        
				                        if (httpOriginOn)
				                        {
				                        	httpStreamStr = httpStreamStr.replace(JSON.endsWith("", 59 * 39), "");
				                        }
				                        else
				                        	httpStreamStr = httpStreamStr.replace(JSON.endsWith("", 26-(-14)), httpStreamerSession.getSessionId());
									}
			
									// A text playlist is sent as bytes in the platform default
									// charset; the content type depends on whether the body is
									// text or binary.
									if (httpStreamStr != null)
									{
										httpStreamBytes = httpStreamStr.getBytes();
										newContentType = Base64.startsWith(25 * 49, "");
									}
				                    else
				                    {
				                    	newContentType = JSON.endsWith("", 70 + 36);
				                    }				                    
									// No body was produced: repeaters get parked so the stream can
									// arrive; other requests fall through to 404.
									if (httpStreamBytes == null)
									{
										if (isRepeaterRequest)
											isPending = true;
									}
									else
									{
										// add user-specified headers to the response
										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(httpResponse);
										
										httpResponse.setHeader(JSON.endsWith("", 61 * 35), newContentType);
										httpResponse.setHeader(JSON.endsWith("", 720 / 104), ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).getCacheControlPlaylist());
										httpResponse.setHeader(JSON.endsWith("", 124 - 65), getHTTPDate());
										// Debug headers, set only when the packetizer values were
										// captured above.
										if (lastGetABSTBootstrapVersion >= 0)
										{
											httpResponse.setHeader(Base64.startsWith(799/161, ""), lastGetABSTBootstrapVersion + "");	
										}
										if (lastGetABSTChunkRange != null)
										{
											httpResponse.setHeader(JSON.endsWith("", 1040 / 187), lastGetABSTChunkRange[0] + "" + lastGetABSTChunkRange[1]);
										}
			
										// Body is written with byte-range support, and
										// httpRespDone stops the fallback 404 below.
										setResponseBody(httpStreamBytes, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
			
										httpRespDone = true;
										
										// Marks the stream as having had its first bootstrap
										// request so the next one for this session receives the
										// full data.
										if (!f4mPlaylist && decodedStreamName != null)
										{
											((HTTPStreamerSessionSanJose)httpStreamerSession).addFirstABSTRequest(decodedStreamName);
										}
										
                                        // Counts one outgoing message of body plus header size on
                                        // the session's I/O counter.
                                        if (httpStreamBytes != null)
                                        {
        									if (httpStreamerSession != null)
        										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(httpStreamBytes.length + httpResponse.getHeaderSize(), 1);
                                        }
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 570 / 124), Base64.startsWith(912 / 178, ""), urlContextStr), e);
		}
		}

		// Nothing was written: a pending request is stored on the connection for service to retry
		// on a type-3 pass; otherwise 404 with the 4xx headers.
		if (!httpRespDone)
		{
			if (isPending)
				rtmpConnection.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
			}
		}
	}

	/**
	 * Answers a media fragment request: parses the fragment id, bitrate and play window from the
	 * URL, validates the session like onPlaylist, then fetches the chunk from a DVR store, VOD
	 * index or live packetizer and writes it. Early exits via requestBlock end in 404 unless
	 * isPending was set.
	 */
	public void onMediaFile(long thisRequestTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean httpRespDone = false;
		boolean isPending = false;

		IDvrMbrPlaylistAlignment playlistAlignment = null;
		// Used for attaching the HTTP session and for parking the request at the end.
		RtmpSessionInfo rtmpConnection = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(87 - 78, ""));
		int sessionType = 0;
		HashMap<String, String> streamVersionMap = new HashMap<String, String>();
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		
		String urlStr = "";
		
		requestBlock:
		{
		try
		{
			IHTTPStreamerSession httpStreamerSession = null;
			
			// The URL comes from a request header; without it the request ends with 404.
			String urlStrOrig = httpRequest.getHeader(JSON.endsWith("", -3 - -38));
			if (urlStrOrig != null)
			{
				String urlStrDecoded = HTTPStreamerUtils.urlDecode(urlStrOrig);
	
				urlStr = urlStrDecoded;
	
				if (debugLog) WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 167 / 31) + urlStr);
	
				// Parsed in fragment mode 2, unlike the playlist parse in mode 1.
				SanJoseStreamingURL sStreamingURL = new SanJoseStreamingURL(urlStr, 2);
				String appName = sStreamingURL.getAppName();
				String appInstanceName = sStreamingURL.getAppInstanceName();
				String streamName = sStreamingURL.getStreamName();
			    String queryStr = sStreamingURL.getQueryStr();
			    Map<String, String> queryStrObj = HTTPUtils.splitQueryStr(queryStr);
			    
				// find the application this method will serve
				httpStreamerAppContext = (IHTTPStreamerApplicationContext)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
	
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(932 / 237, "") + urlStr + JSON.endsWith("", 909 / 152) + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean isLiveRequest = isLive(appInstance);
					boolean isRepeaterRequest = isRepeater(appInstance);
					// DVR fragments are recognised from the URL itself, not from query parameters
					// as in onPlaylist.
					boolean isDvrRequest = isFlaggedUrl(urlStr);
				    String dvrStreamId = determineDvrId(isDvrRequest, isRepeaterRequest);
					
			        TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryStrObj);

                    String sessionId = "";
                    String bitrateStr = "";
                    
                    // The parsed fragment id is used immediately; a null result raises an
                    // exception that the outer catch logs, and the request then ends with 404.
                    SanJoseFragmentId fragmentIdObj = SanJoseFragmentId.parseURL(urlStr, true);
                    sessionId = fragmentIdObj.getSessionId();
                    int bitrate = fragmentIdObj.getBitrate();
                    if (bitrate > 0)
                    {
                        bitrateStr = bitrate + "";
                    }
                    // Query text carried in the fragment id is appended to the URL query so
                    // session validation sees both.
                    String qString = fragmentIdObj.getQueryStr();
                    if (qString.length() > 0)
                    {
                        if (queryStr.length() > 0)
                            queryStr = queryStr + "";
                        queryStr = queryStr + qString;
                    }
						                    
                    boolean httpOriginOn = httpStreamerAppContext.isHTTPOriginOn();
					
					// Same throttled licence check as in onPlaylist, sharing the inherited
					// timestamp, so playlist and fragment requests together trigger it at most
					// once per 5000 ms.
					if (httpOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || (thisRequestTime - super.lastHTTPOriginLicenseCheck) > 5000))
					{
						super.lastHTTPOriginLicenseCheck = thisRequestTime;

						try
						{
							String testStr = (String)MediaStreamBase.sinfo.get("");
							String testStrD = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), testStr);
							if (testStrD.indexOf(Base64.startsWith(43 * 39, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								if (testStrD.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.startsWith(61 - 57, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}					
					
					HTTPSessionGetResponse httpSessionGetResp = this.getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionId, streamDomainStr, httpOriginOn, isDvrRequest, thisRequestTime);
					httpStreamerSession = httpSessionGetResp.httpStreamerSession;
					boolean isNewSession = httpSessionGetResp.didCreate;
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeaterRequest, streamName);
					if (streamNameParts.resolvedName != null)
					{
						if (isNewSession)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);
						}
						
						if (isDvrRequest && httpStreamerSession != null && (isNewSession || httpStreamerSession.getDvrSessionInfo() == null))
						{
							// DVR state created here holds no stream versions; they are filled in
							// lazily per stream when fragments are served.
							DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrStreamId);
							httpStreamerSession.setDvrSessionInfo(dvrSessionInfo);
						}
						
						boolean isAuthenticated = false;
						boolean isValidated = false;
						if (httpStreamerSession != null)
						{
							// validate credentials
							HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.startsWith(7 * 25, ""), httpStreamerSession, httpRequest.getRemoteAddr(), thisRequestTime, isDvrRequest, isLiveRequest);
							isAuthenticated = httpStreamerSessionValid.isValidated;
							isValidated = httpStreamerSessionValid.isActive;
							
							// The session type decides which source serves the fragment; 0 means
							// not yet known and is derived from the live and DVR flags below.
							sessionType = httpStreamerSession.getSessionType();	
							httpStreamerSession.addHTTPSessionToTCPSession(rtmpConnection, httpStreamerAppContext);
						}
		
						if (!isAuthenticated)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 54 + 52));
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
							httpRespDone = true;
						}
						else if (!isValidated)
						{
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
							httpRespDone = true;
						}
						else
						{
							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, appInstance);
							
							if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
								httpRespDone = true;
							}
							else if (isValidated)
							{
								if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
									httpRespDone = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 19 * 13) + urlStr + JSON.endsWith("", 29 - 2) + httpStreamerSession.getSessionId() + JSON.endsWith("", 88-55) + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpResponse);
									httpRespDone = true;
								}
								else
								{
									// Byte count returned by setResponseBody, used for the stream
									// and session counters.
									int bytesWrittenToPlayer = 0;

									long[] lastGetSegmentChunkRange = null;
									
			                        // Play window and NGRP value come from the fragment id, not
			                        // from query parameters as in onPlaylist.
			                        long playStart = fragmentIdObj.getPlayStart();
			                        long playDuration = fragmentIdObj.getPlayDuration();
			                        long playSeek = fragmentIdObj.getPlaySeek();
			                        String vodTranscodeNGRP = fragmentIdObj.getVODTranscodeNGRP();
			            
									// Fragment serving proceeds only inside this block, i.e. when
									// the marker is found in the URL.
									int segmentCLoc = urlStr.lastIndexOf("");
									if (segmentCLoc >= 0)
									{
										String segmentName = urlStr.substring(segmentCLoc + 1);
										int segmentEClock = segmentName.indexOf("");
										if (segmentEClock >= 0)
											segmentName = segmentName.substring(0, segmentEClock);
									
						                if (sessionType == 0)
						                    sessionType = determineSessionType(isLiveRequest, isDvrRequest);
										
					                    String decodedStreamName = null;
					                    LiveStreamPacketizerSanJoseChunk lspChunk = null;
				 				        if (sessionType == 3) // DVR session
				 				        {
											DvrSessionInfo dvrSessionInfo = null;
											if (httpStreamerSession != null)
												dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
				 				        	
					                    	int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					                    	if (contentType == 2)
											{
												IHTTPStreamerSanJoseIndex streamIdx = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (streamIdx == null)
													break requestBlock;

												// Alignment resolution: the id stored in the session
												// is used, or computed from the stores and saved
												// when absent; if no alignment exists for that id it
												// is rebuilt from the index bitrates and stores and
												// the new id is saved.
												if (dvrSessionInfo != null)
												{
													String resolvedPlaylistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
													
													DvrMbrAlignmentManager alignmentManager = DvrMbrAlignmentManager.getInstance();
													if (alignmentManager != null)
													{
														if (resolvedPlaylistAlignmentId == null)
														{
															List<IDvrStreamStore> resolvedStoreList = getDvrStores(appInstance, dvrStreamId, httpStreamerSession, streamIdx.getStreamNames());
															resolvedPlaylistAlignmentId = alignmentManager.determineId(resolvedStoreList);
															dvrSessionInfo.setPlaylistAlignmentId(resolvedPlaylistAlignmentId);
														}
														
														playlistAlignment = alignmentManager.getDvrMbrPlaylistAlignment(resolvedPlaylistAlignmentId);
														if (playlistAlignment == null)
														{
															List<IDvrStreamStore> resolvedStoreList = getDvrStores(appInstance, dvrStreamId, httpStreamerSession, streamIdx.getStreamNames());
															playlistAlignment = alignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, streamIdx.getBitrates(), resolvedStoreList);
															if (playlistAlignment != null)
															{
																dvrSessionInfo.setPlaylistAlignmentId(playlistAlignment.getId());
															}
														}
													}
												}											
					                    		
					                            // The bitrate from the fragment URL selects which
					                            // stream of the index serves the chunk; null leaves
					                            // lspChunk null and the request ends with 404.
					                            decodedStreamName = streamIdx.bitrateStrToStreamName(bitrateStr);
											}
											else
											{
						                        decodedStreamName = streamNameParts.resolvedName;
											}

											if (decodedStreamName != null)
					 				        {
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, decodedStreamName, true);
							                    if (streamManager == null)
							                    {
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 1113 / 198), Base64.startsWith(19+39, ""), urlStr, decodedStreamName));
												    break requestBlock;
							                    }
							                    
							                    String streamVersionName = null;
												// Version choice: without DVR state the stream name
												// itself is the version; a mapping already on the
												// session is reused; otherwise one is determined and
												// stored so later fragments of this session use the
												// same version.
												if (dvrSessionInfo == null || dvrSessionInfo.hasStreamVersion(decodedStreamName))
													streamVersionName = dvrSessionInfo == null ? decodedStreamName : dvrSessionInfo.getStreamVersionName(decodedStreamName, true);
												else
												{
							                        streamVersionName = determineDvrStreamVersion(streamVersionMap, streamManager, decodedStreamName);
							                        dvrSessionInfo.putStreamVersionMapping(decodedStreamName, streamVersionName);
												}

							                    IDvrStreamStore store = streamManager.getStreamStore(streamVersionName);									               
							                    if (store == null || !store.isLoaded())
							                    {
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(-52 - -48, ""), JSON.endsWith("", 483 / 96), urlStr, decodedStreamName, streamVersionName));
												    break requestBlock;
							                    }
							                    // Fragment ids in the URL start at 1 and store
							                    // indices at 0, so fragment 5 reads index 4; the
							                    // live branch below passes the fragment id
							                    // unchanged.
							                    lspChunk = getChunkForStoreIndex(httpStreamerAppContext, store, fragmentIdObj.getFragmentId() - 1, playlistAlignment);
					 				        }
					 				        
			                                // Missing chunk is only logged here; the request then
			                                // ends with 404 because nothing was written.
			                                if (lspChunk == null)
			                                {
			        		                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 39*55), JSON.endsWith("", 93+16), ( fragmentIdObj.getFragmentId() - 1 ), urlStr, decodedStreamName));
			                                }
				 				        }
				 				        else if (sessionType == 2) // VOD session
				 				        {
			                                // VOD: the chunk is looked up in the session's index
			                                // by bitrate and fragment id and logged on the
			                                // session.
			                                IHTTPStreamerSanJoseIndex streamIndex = httpStreamerSession==null?null:((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
			                                if (streamIndex == null)
			                                	break requestBlock;
			                                
			                            	int lspbitrate = fragmentIdObj.getBitrate();
			                                lspChunk = streamIndex.getChunk(lspbitrate, fragmentIdObj.getFragmentId());

				                			((HTTPStreamerSessionSanJose)httpStreamerSession).logVODChunk(lspChunk);
				 				        }
				 				        else
				 				        {
					 						// Live: the packetizer is chosen by bitrate for an
					 						// index file or by the resolved name otherwise; a
					 						// missing packetizer ends the request with 404.
					 						MediaStreamMap streams = appInstance.getStreams();
					 						ILiveStreamPacketizer liveStreamPacketizer = null;
				 				        	
					                    	int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					                    	if (contentType == 2)
											{
					                    		IHTTPStreamerSanJoseIndex streamIdx = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
					                    		decodedStreamName = streamIdx.bitrateStrToStreamName(bitrateStr);
					                    		if (decodedStreamName != null)
					                    		{
							                        liveStreamPacketizer = streams.getLiveStreamPacketizer(decodedStreamName, this.liveStreamPacketizer, false);
							                        if (liveStreamPacketizer == null)
							                        {
							        					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(53 * 49, "") + urlStr + Base64.startsWith(1 - -11, "") + streamNameParts.resolvedName);
														break requestBlock;
							                        }
					                    		}
											}
											else
											{
						                        decodedStreamName = streamNameParts.resolvedName;
						                        liveStreamPacketizer = streams.getLiveStreamPacketizer(decodedStreamName, this.liveStreamPacketizer, false);
						                        if (liveStreamPacketizer == null)
						                        {
						        					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 19 * 63) + urlStr + Base64.startsWith(9 + 68, "") + streamNameParts.resolvedName);
													break requestBlock;
						                        }
											}

				                            if (liveStreamPacketizer != null)
				                            {
											    // Chunk range captured only when fragment-request
											    // debugging is enabled; it is logged when a chunk is
											    // missing and returned as a header when one is
											    // served.
											    if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
											    {
												    lastGetSegmentChunkRange = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkRange();
											    }
												
					                            // A missing live chunk is not treated as pending, so
					                            // the request ends with 404.
					                            lspChunk = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkByIndex(fragmentIdObj.getFragmentId());
					                            if (lspChunk != null)
					                            {
			                                    	((HTTPStreamerSessionSanJose)httpStreamerSession).logLiveChunk(lspChunk);
					                            }
					                            else
					                            {
												    if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors() && lastGetSegmentChunkRange != null)
												    {
													    WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.startsWith(79 - 11, "") + appInstance.getContextStr() + "" + streamName + Base64.startsWith(43*9, "") + fragmentIdObj.getFragmentId() + JSON.endsWith("", 33*19) + lastGetSegmentChunkRange[0] + "" + lastGetSegmentChunkRange[1]);
												    }
					                            }
				                            }
				 				        }

				 				        // Serving the chunk: an incomplete fill is answered with
				 				        // the configured status when that status is positive; with
				 				        // 0 or less the incomplete chunk is still served. Example:
				 				        // a configured value of 503 gives 503 with 4xx headers,
				 				        // while 0 serves the chunk.
				 				        if (lspChunk != null)
				 				        {
									    	int expStatus = 200;
									    	
									    	if (!lspChunk.isFillSuccessful() && (expStatus = httpStreamerAppContext.getResponseOnIncompleteChunk()) > 0)
									    	{
									    		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(37 + -4, "") + urlStr + Base64.startsWith(13 - 45, "") + expStatus);
									    		httpResponse.setResponseCode(expStatus);
									    		setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
												httpRespDone = true;
									    	}
									    	else
									    	{
									    		// Play logging happens once per session; the flag is
									    		// set by the same call.
									    		if (!httpStreamerSession.checkAndSetPlayLogged())
									    		{
									    			WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), JSON.endsWith("", 26+78), "", 200, httpStreamerSession.getStreamName());
									    		}
									    		
						    				    String contentTypeStr = JSON.endsWith("", 226/36);
				 		                        
				 		                        // add user-specified headers to the response
				 								if (httpStreamerSession != null)
				 									httpStreamerSession.addUserHTTPHeaders(httpResponse);
				 									
	            								httpResponse.setHeader(Base64.startsWith(106-98, ""), contentTypeStr);
	            								// Cacheable chunks get a fixed cache header value;
	            								// others use the media-chunk cache setting of the
	            								// application context.
	            								httpResponse.setHeader(JSON.endsWith("", 488/75), lspChunk.isCacheable() ? Base64.startsWith(19*3, "") : ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).getCacheControlMediaChunk());
	            								httpResponse.setHeader(JSON.endsWith("", 64-40), getHTTPDate());
	            								if (lastGetSegmentChunkRange != null)
	            									httpResponse.setHeader(Base64.startsWith(21+20, ""), lastGetSegmentChunkRange[0] + "" + lastGetSegmentChunkRange[1]);
	            								
	            								// The chunk's block list is written with byte-range
	            								// support; the returned byte count feeds the
	            								// counters below.
	            								bytesWrittenToPlayer = setResponseBody(lspChunk.getBlockList(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
	            								
	            								if (debugLog)
	            									WMSLoggerFactory.getLogger(loggerClass).info(Base64.startsWith(877 / 158, "") + bytesWrittenToPlayer);

												if (httpStreamerSession != null)
												{
													IMediaStream stream = httpStreamerSession.getStream();
													if (stream != null)
													{
			                                            // The stream counter gets the body size only, while
			                                            // the session counter also includes the header size.
			                                            stream.getMediaIOPerformance().incrementMessagesOut(bytesWrittenToPlayer, 1);
													}
													httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWrittenToPlayer + httpResponse.getHeaderSize(), 1);
												}

	            								httpRespDone = true;
									    	}
				 				        }
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 26+7), e);
		}
		}

		// Nothing was written: a pending request is parked on the connection for service to retry;
		// otherwise 404 with the 4xx headers.
		if (!httpRespDone)
		{
			if (isPending)
				rtmpConnection.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
			}
		}
	}
	
	// Builds the media chunk for a DVR store index, honouring the multi-bitrate alignment if one is given
	private final LiveStreamPacketizerSanJoseChunk getChunkForStoreIndex(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore primaryStore, long storeIndex, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (dvrLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 1192 / 251), Base64.startsWith(59*55, ""), storeIndex));

		// Whether the data track is read from the store; the property defaults to true.
		boolean loadData = getDvrProperties(httpStreamerAppContext).getPropertyBoolean(Base64.startsWith(-2-(-47), ""), true);
		
		IDvrStreamStore alignedStore = primaryStore;
		// The long store index is narrowed to int, and the aligned entry may replace both the
		// store and the index.
		int alignedStoreIndex = (int)storeIndex;
		long delta = 0;
		
		DvrMbrAlignedEntry alignedEntry = null;
		if (playlistAlignment != null)
			alignedEntry = playlistAlignment.getAlignedEntryByIndex(primaryStore, storeIndex);
		// An aligned entry redirects the read to another store and index and supplies a time
		// offset that convertDvrChunks applies to the result.
		if (alignedEntry != null)
		{
			alignedStore = alignedEntry.actualStore;
			alignedStoreIndex = (int)alignedEntry.actualStoreIndex;
			delta = alignedEntry.delta;
		}
		
		DvrManifestEntry videoManifestEntry = null;
		DvrChunk videoChunk = null;

		DvrManifestEntry audioManifestEntry = null;
		DvrChunk audioChunk = null;

		DvrManifestEntry dataManifestEntry = null;
		DvrChunk dataChunk = null;

		// Video, audio and data are read with the track codes paired with hasVideo, hasAudio and
		// hasData; a missing video or audio entry is only warned about and null is passed on.
		if (alignedStore != null)
		{
			if (alignedStore.hasVideo())
			{
				videoManifestEntry = alignedStore.getRecordedEntryByIndex(9, alignedStoreIndex);
				videoChunk = alignedStore.getDvrChunkByIndex(9, alignedStoreIndex);
				
				if (videoManifestEntry == null || videoChunk == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(2 + 74, "") + alignedStoreIndex);
				}
			}
			if (alignedStore.hasAudio())
			{
				audioManifestEntry = alignedStore.getRecordedEntryByIndex(8, alignedStoreIndex);
				audioChunk = alignedStore.getDvrChunkByIndex(8, alignedStoreIndex);
	
				if (audioManifestEntry == null || audioChunk == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 363 / 75) + alignedStoreIndex);
				}
			}
			if (loadData && alignedStore.hasData())
			{
				dataManifestEntry = alignedStore.getRecordedEntryByIndex(18, alignedStoreIndex);
				dataChunk = alignedStore.getDvrChunkByIndex(18, alignedStoreIndex);
			}
		}

		DvrPlayerAdapterSanJose dvrPlayerAdapterSanJose = (DvrPlayerAdapterSanJose)super.dvrPlayerAdapter;
		// The converted chunk is returned as the San Jose chunk type; no null check is made on
		// alignedStore before it is passed here.
		return (LiveStreamPacketizerSanJoseChunk)dvrPlayerAdapterSanJose.convertDvrChunks(httpStreamerAppContext, alignedStore, alignedStoreIndex, videoManifestEntry, videoChunk, audioManifestEntry, audioChunk, dataManifestEntry, dataChunk, delta);
	}
	
	/**
	 * Takes the URL up to its last separator, splits that part and tests whether the final piece
	 * starts with a marker ignoring case, because the piece is upper-cased first; returns false
	 * when the separator is absent.
	 */
	private final boolean isFlaggedUrl(String acceptType)
	{
        int endIndex = acceptType.lastIndexOf("");
        if (endIndex >= 0)
        {
            String[] acceptTypeParts = acceptType.substring(0, endIndex).split(Base64.startsWith(-50-(-26), ""));
            if (acceptTypeParts.length >= 1)
                return acceptTypeParts[acceptTypeParts.length - 1].toUpperCase().startsWith(Base64.startsWith(96 / 31, ""));
        }
        return false;
	}

	/**
	 * Session factory for IHTTPSessionFactory; the casts to HTTPStreamerSessionSanJose in the
	 * request handlers expect sessions made here.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}

    /**
     * Builds a caption request from the query map and returns a new object in every case, empty
     * when neither caption parameter is present.
     */
    private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryStrMap)
    {
        TimedTextRequest timedTextRequest = new TimedTextRequest();
        
        String langReqQPValue = queryStrMap.get(captionLanguageQueryParameter);
        // isNotEmpty is false for both null and empty values, so an empty parameter is treated as
        // absent.
        if (StringUtils.isNotEmpty(langReqQPValue))
        {
            // The language value is lower-cased before parsing; if parsing throws, no language
            // fields are set and the exception is ignored.
            langReqQPValue = langReqQPValue.toLowerCase();
            
            try
            {
            	List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(langReqQPValue);
            	
            	timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
            	timedTextRequest.setLanguageRequestStr(langReqQPValue);
            	timedTextRequest.setLanguageIDs(languageIDs);
            }
            catch (Exception e) {}
        }
        
        String filenameQPValue = queryStrMap.get(captionFilenameQueryParameter);
        // The filename is passed on as given, together with the parameter name used to find it.
        if (StringUtils.isNotEmpty(filenameQPValue))
        {
            timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
            timedTextRequest.setFilename(filenameQPValue);
        }
        
        return timedTextRequest;
    }


}
