/*
 * Serves Smooth Streaming HTTP traffic that arrives as server request and response messages.
 * service either replays a parked request and checks idle timeouts, or passes a new request to
 * serviceMsg, which picks a handler by URI suffix: manifest, media fragment, data fragment, client
 * access policy or publish. Each media handler resolves the application context from the URL, gets
 * or creates an HTTP streamer session, validates it, and then builds content from DVR stores, live
 * packetizers or a file index held by the session. When content is not ready, the handler parks
 * the request on the connection's RtmpSessionInfo; a later service call replays it, or answers 404
 * once requestTimeout has passed. init must run before requests so the configured timeouts,
 * parameter names and debug flags are in place.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.SmoothStreamerFileFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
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
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Acts as its own IHTTPSessionFactory: it passes itself to getOrCreateSession, so sessions created
 * there come from createHTTPSessionInstance and are HTTPStreamerSessionSmoothStreamer instances,
 * which the many casts below depend on.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Single class handle used for every WMSLoggerFactory lookup, so all messages from this
	 * adapter share one logger category.
	 */
	static private final Class<HTTPStreamerAdapterSmoothStreamer> loggerClass = HTTPStreamerAdapterSmoothStreamer.class;
	
	/**
	 * Static, so it is shared by every instance; when true the handlers print decoded URIs, whole
	 * manifests and fragment byte counts to standard output.
	 */
	public static boolean doDebug = false;
	/**
	 * Per-instance switch for the extra info and debug logging in canHandle, serviceMsg and
	 * fragment writes; init may set it from properties or force it on from the logger level.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Milliseconds a cached policy file stays fresh: after a read at tn=6000, a request at
	 * tn=12000 sees 6000 > 5000 and re-reads, while one at tn=10000 reuses the cache.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	/**
	 * May contain environment variables; getClientAccessPolicyFile expands them once against the
	 * vhost and then marks the path resolved.
	 */
	protected String clientAccessPolicyPath = Base64.startsWith(1403 / 204, "");
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * -1 means never read; together with a null clientAccessPolicyStr it forces a read on the
	 * first policy request.
	 */
	protected long lastClientAccessPolicyRead = -1L;
	/**
	 * Whole file text with one newline appended per line; null or empty makes onClientAccessPolicy
	 * answer 404.
	 */
	protected String clientAccessPolicyStr = null;
	
	/**
	 * Milliseconds a parked request may keep being replayed before service drops it and answers
	 * 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle limit in milliseconds for connections flagged close-on-idle from the request's
	 * connection header; far shorter than the keepalive limit by default.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Serves two checks in service: the idle limit for persistent connections, and the time queued
	 * output may stay unchanged before the connection is judged stalled and closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Debug bookkeeping for one streaming session id; its request map is only read or changed
	 * while holding the debugSessions lock.
	 */
	class DebugSession {
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * One outstanding fragment request; timecodeKey is the key it was stored under, so the entry
	 * can be removed once the fragment is written.
	 */
	class DebugRequest {
		int fragmentType = 0;
		String timecodeKey = null;
	}
	
	/**
	 * Prints the outstanding debug requests once a second for ever; any exception is printed and
	 * the loop keeps going, so owner must be set and debugSessions non-null for it to do anything
	 * useful.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer owner = null;
		
		public void run()
		{
			System.out.println(Base64.startsWith(667 / 157, ""));

			while (true)
			{
				try
				{
					owner.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					System.out.println(JSON.endsWith("", 22 - 41)+e.toString());
				}
			}
		}
	};

	/**
	 * When null, the fragment handlers skip all debug tracking; when set, every read and write of
	 * it and its nested maps happens inside synchronized (debugSessions).
	 */
	private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;
	
	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
			debugThread.start();
	}
	
	/**
	 * Names of the query parameters that override play start, duration, seek and ngrp; init may
	 * replace them, and onManifest writes them into the manifest so later fragment requests use
	 * the same names.
	 */
	protected String playStartQueryParameter = JSON.endsWith("", 33 + 14);
	protected String playDurationQueryParameter = JSON.endsWith("", 1338 / 208);
	protected String playSeekQueryParameter = Base64.startsWith(-50 - 3, "");
	protected String ngrpQueryParameter = Base64.startsWith(55 - -36, "");

	/**
	 * Reads adapter and vhost configuration; super.init must run first because properties and
	 * vhost come from the base class.
	 */
	@Override
	public void init()
	{
		super.init();
		
		this.setSessionProtocol(0);
		
		// Later code casts dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming for absolute
		// playlists and fragment lookups, so this must stay that type.
		this.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		
		IVHost vhost = this.vhost;

		// Each getter is given the current field value as its default, so a property that is not
		// set keeps the value from the field initializer.
		clientAccessPolicyPath = properties.getPropertyStr(Base64.startsWith(15 * 37, ""), clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(Base64.startsWith(57 - -49, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.endsWith("", -45 - -50), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.endsWith("", 6 - -61), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 42 - 60), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.startsWith(988 / 160, ""), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.startsWith(47 * 41, ""), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 13 + 23), ngrpQueryParameter);
		
		// Three lookups chained with the previous result as default: the adapter property first,
		// then two vhost properties, so the last one that is actually set decides the value.
		debugLog = getProperties().getPropertyBoolean(JSON.endsWith("", 781 / 125), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 1477 / 217), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 608 / 130), debugLog);

		// A debug-enabled logger turns debugLog on regardless of the properties above.
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Answers whether this adapter takes the URI by deferring to the base class, and logs the
	 * answer when debugLog is on.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		int pos = uri.indexOf("");
		if (pos >= 0)
			uri = uri.substring(0,pos);
		boolean canhandle = super.canHandle(uri);
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 19 * 15)+uri+Base64.startsWith(118 - 109, "")+canhandle);
		return canhandle;
	}
	
	/**
	 * Builds one text line per outstanding request in every debug session and prints the result;
	 * must only run when debugSessions is non-null, since it synchronizes on that map.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.endsWith("", 31 + 5));
		
		// Held for the whole walk so the fragment handlers cannot add or remove entries while the
		// iterators are live.
		synchronized (debugSessions)
		{
			Iterator<String> debugSessionsItr = debugSessions.keySet().iterator();
			
			while (debugSessionsItr.hasNext())
			{
				String debugSessionStr = debugSessionsItr.next();
				DebugSession debugSession = debugSessions.get(debugSessionStr);
				// A key whose value is null is skipped rather than dereferenced.
				if (debugSession == null)
					continue;

				Iterator<String> debugRequestsItr = debugSession.requests.keySet().iterator();
				while (debugRequestsItr.hasNext())
				{
					String debugRequestStr = debugRequestsItr.next();
					DebugRequest debugRequest = debugSession.requests.get(debugRequestStr);

					sb.append(Base64.startsWith(-48 - -50, "")+debugSessionStr+""+debugRequestStr+""+debugRequest.fragmentType+"\n");
				}
			}
		}
		
		if (sb.length() > 0)
			System.out.println(sb.toString());
	}
	
	/**
	 * Entry point per message on a connection. Messages of type 3 carry no new request: they
	 * either replay the parked request or check idle and stall timeouts; every other message goes
	 * straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// One timestamp is taken here and passed down, so every timeout, touch and cache-age test
		// in this call compares against the same instant.
		long tn = System.currentTimeMillis();
		
		if (requestMessage.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 110 + 32));
	
			// Taking the request clears the slot; if content is still not ready, the handler
			// called below parks the same request again through setPendingRequest.
			RtmpRequestMessage pendingRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequestMessage != null)
			{
				serviceMsg(tn, session, pendingRequestMessage, responseMessage);
				
				// Re-parked and too old: e.g. created at 1000 with requestTimeout 12000, a replay
				// at tn=13500 gives 12500 > 12000, so the slot is cleared and 404 is sent instead
				// of waiting further.
				if (rtmpSessionInfo.isPendingRequest() && (tn - pendingRequestMessage.getCreateTime() > requestTimeout))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(11 * 61, "")+requestTimeout);
					pendingRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
					responseMessage.setResponseCode(404);
				}	
			}
			else
			{
				// check keepalive timeout

				boolean sessionClosed = false;
				// Milliseconds since the connection last read or wrote anything.
				long idleTime = tn - session.getLastIoTime();
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				// Nothing queued to send: reset the stall tracker to -1 and judge the connection
				// only by idle time.
				if (bytesToWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1L);
					
					// Close-on-idle connections use the short tcpTimeToLive (500 ms by default);
					// persistent ones get tcpKeepAliveTimeout (5000 ms by default).
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}
				else
				{
					// Output is queued. If the queued byte count equals the count seen on an
					// earlier poll, the client has taken nothing since lastBytesToWriteTimecode:
					// e.g. 4096 bytes at tn=1000 and still 4096 at tn=6500 gives 5500 > 5000, so
					// the connection is closed.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWriteBytes)
					{
						if (tn - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
					else
					{
						// Any change in the queued count, or the first poll with output pending,
						// restarts the stall clock from now.
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(tn);
					}
				}
				
				// update user session touch timecode
				if (!sessionClosed)
				{
					// Refreshes every HTTP streamer session attached to this connection with the
					// current time; the raw Set cast is needed because getHTTPSession is typed
					// differently. Skipped when the connection was just closed for keepalive or a
					// stall.
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessions)
						httpSession.touch(tn);
				}
			}
		}
		else
			serviceMsg(tn, session, requestMessage, responseMessage);		
	}
        
	/**
	 * Parses and routes one request. Any exception is logged and swallowed here, so a failing
	 * handler leaves whatever response state it had already set.
	 */
	public void serviceMsg(long tn, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(108 - 63, ""));
			
			// Chunked bodies bypass URI parsing and go to onPublishChunked, which reads the raw
			// message itself.
			if (requestMessage.isChunkedMsg())
			{
				onPublishChunked(tn, session, requestMessage.getVHost(), requestMessage, responseMessage);
				return;
			}

			String uri = requestMessage.getPath();
			
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(JSON.endsWith("", 1034 / 153)+uri);
	
			int pos = uri.indexOf("");
			if (pos >= 0)
				uri = uri.substring(0,pos);
			
			// Wraps the raw messages once; handlers later cast back to these concrete types for
			// byte ranges and the original request.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(responseMessage);
	
			// When the base class rejects the request nothing below runs, including the
			// close-on-idle update.
			if (checkValidRequest(httpRequest,httpResponse))
			{
				IVHost vhost = requestMessage.getVHost();
				
				// The connection header decides whether this TCP connection is closed on idle; the
				// flag is stored on RtmpSessionInfo and read by the next type-3 poll in service.
				String connectionStr = httpRequest.getHeader(JSON.endsWith("", 124 / 34));
				
				boolean closeOnIdle = false;
				if (connectionStr != null && connectionStr.equalsIgnoreCase(JSON.endsWith("", 456 / 130)))
					closeOnIdle = true;
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
	
				// Suffix tests run in this order and the first match wins; a URI matching none of
				// them reaches no handler, so no response code is set here.
				if (uri.endsWith(JSON.endsWith("", 37 * 33)))
				{
					onManifest(tn, session, vhost, httpRequest, httpResponse);
				}
				else if (uri.endsWith(JSON.endsWith("", 13 - 57)) || uri.endsWith(JSON.endsWith("", 43 - -12)))
				{
					onISMVData(tn, session, vhost, httpRequest, httpResponse);
				}
				else if (uri.endsWith(JSON.endsWith("", -47 - 62)))
				{
					onISMDData(tn, session, vhost, httpRequest, httpResponse);
				}
				else if (uri.endsWith(JSON.endsWith("", 52 + 21)))
				{
					onClientAccessPolicy(tn, session, vhost, httpRequest, httpResponse);
				}
				else if (uri.endsWith(Base64.startsWith(106 + 30, "")) || uri.indexOf(Base64.startsWith(55 * 39, "")) >= 0)
				{
					onPublish(tn, session, vhost, httpRequest, httpResponse);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 23 * 49), e);
		}
	}

	/**
	 * Returns the policy file, expanding the vhost name and home path into the configured path
	 * once; while vhost is null the path is used as it stands and expansion is tried again next
	 * call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && super.vhost != null)
		{
			Map envMap = new HashMap<String, String>();
			envMap.put(Base64.startsWith(7 - 58, ""), super.vhost.getName());
			envMap.put(Base64.startsWith(-24 - 36, ""), super.vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, envMap);
			// After this the expanded path replaces the configured one, so later calls skip
			// expansion.
			clientAccessPolicyResolved = true;
		}
		
		return new File(clientAccessPolicyPath);
	}
    
	/**
	 * Serves the cached policy file, re-reading it at most once per
	 * CLIENTACCESSPOLICY_READ_FREQUENCY; an empty or missing file gives 404.
	 */
	public void onClientAccessPolicy(long tn, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		try
		{
			// Read when nothing is cached yet or the cached copy is older than the read interval.
			if (clientAccessPolicyStr == null || tn - lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File clientAccessPolicyFile = this.getClientAccessPolicyFile();
				// A missing file leaves the cache and timestamp unchanged, so an old cached copy
				// keeps being served and, with nothing cached, the file is checked again on every
				// request.
				if (clientAccessPolicyFile.exists())
				{
					BufferedReader br = null;
					try
					{
						// The cache is assigned only after the whole file was read; a read error
						// is swallowed and keeps the previous text.
						StringBuffer sb = new StringBuffer();
						br = new BufferedReader(new FileReader(clientAccessPolicyFile));
						String readLine = null;
						while((readLine = br.readLine()) != null)
							sb.append(readLine+"\n");
						clientAccessPolicyStr = sb.toString();
					}
					catch (Exception e1) {}
					finally
					{
						if (br != null)
							try{br.close();}catch(Exception e2){}
					}    		
					
					// Set even when the read failed, so a failing file is retried only after
					// another interval.
					lastClientAccessPolicyRead = tn;
				}
			}
			
			// Null or zero-length content counts as not found and is answered with 404.
			boolean clientAccessPolicyFound = true;
			
			if (clientAccessPolicyStr == null)
				clientAccessPolicyFound = false;
			else if (clientAccessPolicyStr.length() == 0)
				clientAccessPolicyFound = false;
			
			try
			{
				if (clientAccessPolicyFound)
				{
					res.setHeader(JSON.endsWith("", -49 - 49), "");
					res.setHeader(Base64.startsWith(667 / 158, ""), "");
					res.setHeader(Base64.startsWith(1519 / 226, ""), "");
					// setResponseBody applies the request's byte range, so partial requests for
					// the policy get only the asked part.
					setResponseBody(clientAccessPolicyStr.getBytes(),((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)res);
				}
				else
					res.setResponseCode(404);
			}
			catch (Exception e1)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith(802 / 128, ""),e1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 10 + 49),e);
		}
	}

	/**
	 * Returns the given session unchanged, or a new unregistered HTTPStreamerSessionSmoothStreamer
	 * filled from the request, so resolveStreamName always has a session even before a real one
	 * exists.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession xhttpStreamerSession = httpStreamerSession;
		if (xhttpStreamerSession == null)
		{
			xhttpStreamerSession = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				xhttpStreamerSession.extractHTTPRequestInfo(httpRequest);
		}
		return xhttpStreamerSession;
	}
    
	/**
	 * Builds the manifest. It resolves the context and session, checks that the source has content
	 * (DVR stores loaded, live packetizers holding enough duration, or a file index), validates
	 * the session, builds the XML, substitutes tokens and writes it. Every early exit breaks out
	 * of processRequest to the fallback at the end.
	 */
	public void onManifest(long tn, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// These two flags drive the end of the method: a sent response stops there, a pending one
		// parks the request for replay by service, anything else gets 404.
		boolean responseSent = false;
		boolean pendingResponse = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(-8 - 15, ""));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		
		// Labelled block so any failure deep in the nesting can jump with break processRequest
		// straight to the fallback.
		processRequest:
		{
			try
			{
				String uriStr = httpRequest.getHeader(JSON.endsWith("", 17 * 7));
				String queryStr = null;
				if (uriStr != null)
				{
					uriStr = HTTPStreamerUtils.urlDecode(uriStr);
					if (doDebug)
						System.out.println(Base64.startsWith(810 / 251, "")+uriStr);
					
					SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(uriStr, true);
					
					String appName = smoothStreamingURL.getAppName();
					String appInstanceName = smoothStreamingURL.getAppInstanceName();
					String streamName = smoothStreamingURL.getStreamName();
					queryStr = smoothStreamingURL.getQueryStr();
					// Query values from the URL; onManifest removes the start, duration and seek
					// entries further down so they are not copied into the query string written
					// into the manifest.
					Map valuePairs = HTTPUtils.splitQueryStr(queryStr);

					// get HTTPStreamerApplicationContextSmoothStreamer
					
					httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
					// No context for this application means no session or content; the warning is
					// logged and the fallback sends 404.
					if (httpStreamerAppContext == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(93 - 30, "")+uriStr+JSON.endsWith("", 53 * 23)+appName+""+appInstanceName);
					}
					else
					{
						HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
						// Stays null if the context is of another type; the later direct casts to
						// HTTPStreamerApplicationContextSmoothStreamer assume it is not.
						if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
							appContextSS = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;
						
						// setup thread
						
						IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
						// Bound before any other use of the application instance in this request.
						setThreadContext(appInstance);
						
						// set stream domain
						
						String sessionStreamDomainStr = getStreamDomainStr(appInstance, streamName);

						// determine source type
						
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						// DVR is tested before live in the branches below, so a request flagged
						// DVR is served from DVR stores even when the application is also live.
						boolean isDvr = isDvr(appInstance, valuePairs);
						
						// get session information
						
						Map httpStreamerSessionVersions = new HashMap();
						DvrPlaylistRequest dvrPlaylistRequest = null;
						IDvrMbrPlaylistAlignment playlistAlignment = null;
						String dvrInstanceName = determineDvrId(isDvr, isRepeater);

						// Always null in onManifest; unlike fragment URLs, the manifest URL is not
						// parsed for a session id here.
						String sessionIdStr = null;
						
						boolean originLicOn = httpStreamerAppContext.isHTTPOriginOn();
						// Runs on the first request (timestamp below zero) or when more than 5000
						// ms passed since the last check. The timestamp is set before checking, so
						// a failed check is not repeated for another 5000 ms, and any error inside
						// is turned into a LicensingException.
						if (originLicOn && (lastHTTPOriginLicenseCheck < 0 || tn - lastHTTPOriginLicenseCheck > 5000))
						{
							lastHTTPOriginLicenseCheck = tn;
							
							try
							{
								String key = (String)MediaStreamBase.sinfo.get("");
								BigInteger b = (BigInteger)MediaStreamBase.sinfo.get("");
								String s = RTMPRequestAdapter.fS(b.toByteArray(), key);
								if (s.indexOf(JSON.endsWith("", 28 + 14)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && s.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.startsWith(9 * 23, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}

						// Finds or creates the HTTP streamer session; didCreate tells the code
						// below whether stream name, extension and DVR info still need setting on
						// it.
						HTTPSessionGetResponse r1 = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionIdStr, sessionStreamDomainStr, originLicOn, isDvr, tn);
						IHTTPStreamerSession httpStreamerSession = r1.httpStreamerSession;
						boolean createdSession = r1.didCreate;

						// Name resolution uses a fresh phantom session, not the real one, so
						// resolution runs the same way whether or not a session was found.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
						if (streamNameParts.resolvedName != null)
						{
							ILiveStreamPacketizer liveStreamPacketizer = null;
							SmoothStreamingLivePlaylist livePlaylist = null;

							boolean isFileReader = false;
							// DVR source. A reader content type of 2 makes the stream name a
							// playlist file parsed into one entry per bitrate; otherwise it is a
							// single DVR stream.
							if (isDvr)
							{
								isFileReader = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
								
								if (isFileReader)
								{
									// A missing playlist file stops here and ends in 404.
									if (doesFileExist(appContextSS, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)) == false)
										break processRequest;

									livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
									if (livePlaylist == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 43 + 6)+uriStr);
										break processRequest;
									}
									
									// Collects one loaded DVR store per bitrate. A missing manager
									// or store marks the set unavailable but the loop continues,
									// so repeater pulls start for every entry; an unresolved name
									// ends the loop without marking it unavailable.
									boolean bitrateUnavailable = false;
									List<String> bitrates = livePlaylist.getBitrates();
									List<Long> bitratesLong = bitratesToLongs(bitrates);
									Iterator<String> bitratesItr = bitrates.iterator();
									List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
									while (bitratesItr.hasNext())
									{
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitratesItr.next());
										HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, entry.getStreamName());
										if (entryNameParts.resolvedName == null)
											break;
										
										if (isRepeater)
											startDvrRepeat(httpStreamerAppContext, entryNameParts.repeaterName);
										
										String streamName1 = entryNameParts.resolvedName;
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrInstanceName, streamName1, true);
										if (dvrStreamManager == null)
										{
											// With a repeater the DVR stream may still be
											// arriving, so the request is parked; otherwise the
											// gap is logged and the request ends in 404.
											if (isRepeater)
												pendingResponse = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(833 / 120, ""), Base64.startsWith(-19 - -21, ""), uriStr, streamName1));
											bitrateUnavailable = true;
											continue;
										}
										
										// Records the version chosen for this stream in
										// httpStreamerSessionVersions, which is later stored in
										// DvrSessionInfo so fragment requests read the same
										// version.
										String version = determineDvrStreamVersion(httpStreamerSessionVersions, dvrStreamManager, streamName1);
										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(version);
										if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false)
										{
											if (isRepeater)
												pendingResponse = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 20 - 1), JSON.endsWith("", 41 * 63), uriStr, streamName1, version));
											bitrateUnavailable = true;
											continue;
										}
										
										dvrStreamStores.add(dvrStreamStore);
									}
									if (bitrateUnavailable)
										break processRequest;
									
									// Built once from the collected stores and the query values;
									// the same request object is then used for the readiness test
									// and the session info.
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStores, valuePairs);
									
									// Stores exist but do not yet cover the requested window, so
									// the request is parked instead of answered with 404.
									if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest))
									{
										pendingResponse = true;
										bitrateUnavailable = true;
									}
									
									if (bitrateUnavailable)
										break processRequest;
									
									// Aligns playlist items across all bitrates; its id is saved
									// in DvrSessionInfo, and onISMVData uses the alignment to map
									// a time to the same item index on every bitrate.
									if (playlistAlignment == null)
										playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, bitratesLong, dvrStreamStores);
								}
								else
								{
									// Single-stream DVR: the same checks as above, but with one
									// store and no alignment.
									if (streamNameParts.resolvedName == null)
										break processRequest;

									if (isRepeater)
										startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
									
									String streamName1 = streamNameParts.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrInstanceName, streamName1, true);
									if (dvrStreamManager == null)
									{
										if (isRepeater)
										{
											pendingResponse = true;
											break processRequest;
										}
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 55 - -18), JSON.endsWith("", 15 + 60), uriStr, streamName1));
										break processRequest;
									}
									
									String version = determineDvrStreamVersion(httpStreamerSessionVersions, dvrStreamManager, streamName1);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(version);
									// An unloaded store is treated like a missing one: parked for
									// repeaters, 404 otherwise.
									if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false)
									{
										if (isRepeater)
										{
											pendingResponse = true;
											break processRequest;
										}
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 28 - 12), Base64.startsWith(45 - 19, ""), uriStr, version));
										break processRequest;
									}
									
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, valuePairs);
									
									// Not enough recorded content for the requested window yet;
									// park the request and try again on the next poll.
									if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
									{
										pendingResponse = true;
										break processRequest;
									}
								}
							}
							else if (isLive)
							{
								// Live source: the content must come from live packetizers found
								// in the application's stream map.
								MediaStreamMap streams = appInstance.getStreams();
								
								isFileReader = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
								// Milliseconds of content each packetizer must hold before the
								// manifest is served; 20000 when the context is not a Smooth
								// Streaming context.
								int minPlaylistStartDuration = appContextSS != null ? appContextSS.getMinPlaylistStartDuration() : 20000;
								
								if (isFileReader)
								{
									livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
									if (livePlaylist == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(64 + 55, "")+uriStr);
										break processRequest;
									}
									
									boolean bitrateUnavailable = false;
									for (String bitrateKey : livePlaylist.getBitrates())
									{
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrateKey);
										HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, entry.getStreamName());
										if (entryNameParts.resolvedName == null)
											break;
										
										if (isRepeater)
											startLiveStreamRepeat(httpStreamerAppContext, entryNameParts.repeaterName);
										
										// Each bitrate needs its own packetizer; a missing one
										// parks the request for repeaters and is logged otherwise,
										// and in both cases the manifest waits.
										ILiveStreamPacketizer bitratePacketizer = streams.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (bitratePacketizer == null)
										{
											if (isRepeater)
												pendingResponse = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 45 * 27)+entryNameParts.resolvedName+JSON.endsWith("", 996 / 217)+super.liveStreamPacketizer);
											
											bitrateUnavailable = true;
											continue;
										}
										
										// make sure enough data is available
										if (((LiveStreamPacketizerSmoothStreaming)bitratePacketizer).testPlaylistDuration(minPlaylistStartDuration) == false)
										{
											// This bitrate has too little content yet; the loop
											// still goes on so repeater pulls start for the
											// remaining entries.
											pendingResponse = true; 
											bitrateUnavailable = true;
										}
									}
									if (bitrateUnavailable)
										break processRequest;
								}
								else
								{
									if (streamNameParts.resolvedName == null)
										break processRequest;
									
									if (isRepeater)
										startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
									
									// Single live stream: the one packetizer must exist and hold
									// minPlaylistStartDuration of content.
									liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if (isRepeater)
										{
											pendingResponse = true;
											break processRequest;
										}
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(-55 - -35, "")+uriStr+Base64.startsWith(641 / 97, "")+super.liveStreamPacketizer);
										break processRequest;
									}
									
									// make sure enough data is available
									
									if (((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(minPlaylistStartDuration) == false)
									{
										// Too little live content yet; the request is parked and
										// replayed from service until it is ready or
										// requestTimeout passes.
										pendingResponse = true;
										break processRequest;
									}
								}
							}

							// Only a session created by this request gets the resolved name and
							// extension; an existing session keeps the values it already had.
							if (createdSession)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							}
							
							if (isDvr)
							{
								// DVR info is set once per session, for a new session or one that
								// has none yet, so versions, playlist request and alignment stay
								// fixed for the session's life.
								if (httpStreamerSession != null && (createdSession || httpStreamerSession.getDvrSessionInfo() == null))
								{
									String alignmentId = null;
									if (playlistAlignment != null)
										alignmentId = playlistAlignment.getId();

									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrInstanceName, httpStreamerSessionVersions, dvrPlaylistRequest, alignmentId));
								}
							}
							
							// No session was found or created; log and fall through to 404.
							if (httpStreamerSession == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(70 - 29, "")+uriStr+JSON.endsWith("", 35 * 31)+appName+""+appInstanceName);
							}
							else
							{
								boolean isValid = false;
								boolean isActive = false;
								if (httpStreamerSession != null)
								{
									// Validates the session for this stream and query; linking it
									// to the TCP session lets the type-3 polls in service keep
									// touching it while the connection lives.
									HTTPStreamerSessionValid valid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.startsWith(47 * 17, ""), httpStreamerSession, httpRequest.getRemoteAddr(), tn, isDvr, isLive);
									isValid = valid.isValidated;
									isActive = valid.isActive;
									httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpStreamerAppContext);
								}
		
								// Checks run in a fixed order, and the first one that fails
								// answers: not validated, not active, not accepted, redirected,
								// then outside the allowed stream domains while domain protection
								// is on.
								if (!isValid)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(39 * 29, "")+uriStr+JSON.endsWith("", 6 - -9));
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
									responseSent = true;
								}
								else
								if (!isActive)
								{
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
									responseSent = true;
								}
								else
								{
									// The create notification fires once per session, since the
									// flag is cleared as it is read.
									if (httpStreamerSession.getAndClearNotifyCreate())
										notifySessionCreate(httpStreamerSession, appInstance);
									
									if (!httpStreamerSession.isAcceptSession())
									{
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
										responseSent = true;
									}
									else
									if (httpStreamerSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(loggerClass).info(Base64.startsWith(368 / 94, "")+uriStr+Base64.startsWith(57 * 63, "")+httpStreamerSession.getSessionId()+Base64.startsWith(86 + 44, "")+httpStreamerSession.getRedirectSessionURL());
										httpStreamerSession.doSessionRedirect(httpResponse);
										responseSent = true;
									}
									else
									if (!httpStreamerSession.isValidStreamDomainStr(sessionStreamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
									{
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
										responseSent = true;
									}
									else
									{
										// Touched before the manifest work so a slow build does
										// not let the session age out.
										httpStreamerSession.touch(tn);
										
										// Kept on the session so onISMVData can map a fragment's
										// bitrate back to a playlist entry and its stream.
										if (isFileReader)
											((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).setLivePlaylist(livePlaylist);
										
										if (isActive)
										{
											// Session defaults are 0 for start and -1 for duration
											// and seek; query parameters may override them below.
											long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
											long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
											long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();
											String ngrp = (httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP());

											// allow ngrp to be set in query string 
											
											String ngrpQuery = (String)valuePairs.get(ngrpQueryParameter);
											// An ngrp value in the query replaces the one stored
											// on the session.
											if (ngrpQuery != null)
												ngrp = ngrpQuery;
											
											// allow start and duration to be overridden
											
											String playStartStr = (String)valuePairs.remove(playStartQueryParameter);
											// Removed from the query map so it is not copied into
											// the manifest's query string. A value that does not
											// parse as a long, e.g. "abc", is ignored and the
											// session value stays.
											if (playStartStr != null)
											{
												try
												{
													playStart = Long.parseLong(playStartStr);
												}
												catch (Exception e) {}
											}
		
											String playDurationStr = (String)valuePairs.remove(playDurationQueryParameter);
											if (playDurationStr != null)
											{
												try
												{
													playDuration = Long.parseLong(playDurationStr);
												}
												catch (Exception e) {}
											}

											String playSeekStr = (String)valuePairs.remove(playSeekQueryParameter);
											if (playSeekStr != null)
											{
												try
												{
													playSeek = Long.parseLong(playSeekStr);
												}
												catch (Exception e) {}
											}

											// allow query string 
											
											String qStr = HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(valuePairs));
											// append the session's user query string
											String userQueryStr = httpStreamerSession.getUserQueryStr();
											// The session's own user query string is appended
											// after the filtered request query.
											if (userQueryStr != null)
											{
												if (qStr.length() > 0)
													qStr += "";
												qStr += userQueryStr;
											}
											
											String playlist = "";
											// Always true here, so token substitution below always
											// runs.
											boolean xreplaceTokens = true;
											
											// Neither live nor DVR means a file on disk: the
											// session builds or returns an index for the given
											// start, duration, seek and ngrp, and the index
											// supplies the manifest text.
											if (!isLive && !isDvr)
											{
												if (!doesFileExist(httpStreamerAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
													break processRequest;
												
												IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, httpStreamerAppContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ngrp);
												if (index == null)
													break processRequest;
												
												// Stream names listed in the index become allowed
												// stream domains, so fragment requests for them pass
												// the domain check.
												httpStreamerSession.addStreamDomainStrs(index.getStreamNames());
												playlist = index.getPlaylistStr();
											}
											else if (isDvr)
											{
												// Single-stream DVR: writes an absolute manifest
												// from the store whose version the session recorded.
												if (!isFileReader)
												{
													// create an absolute manifest using the DvrSessionInfo
													String streamName1 = streamNameParts.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrInstanceName, streamName1, true);
													if (dvrStreamManager == null)
														break processRequest;
													
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName1));
													if (dvrStreamStore == null)
														break processRequest;
											
													if (dvrPlaylistRequest == null)
														dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, valuePairs);
													
													byte [] playlistBytes = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getAbsolutePlaylist(httpStreamerAppContext, dvrStreamStore, dvrPlaylistRequest);
													// An empty or missing absolute playlist ends in 404.
													if (ArrayUtils.isEmpty(playlistBytes))
														break processRequest;
													playlist = new String(playlistBytes); 
												}
												else if (livePlaylist != null)
												{
													// Multi-bitrate DVR: prefers the playlist request
													// stored on the session, so every manifest for the
													// session covers the same window.
													DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
													if (dvrSessionInfo != null)
														dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
													
													// Playlist start in the store's DVR time scale,
													// passed to calcBitrate so the measured bitrate
													// reflects the requested window.
													long timeOffset = 0L;
													Map<String, String> bitratesRemap = new HashMap<String, String>();
													boolean allBitratesUnique = true;
													
													// When true, bitrate labels come from the playlist
													// (or the entry's video bitrate); when false, each
													// label is the bitrate measured from the store.
													boolean qsIsDuration = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();
													for (String bitrateText : livePlaylist.getBitrates())
													{
														SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrateText);
														HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
														if (entryNameParts.resolvedName == null)
															break;
														
														String streamName1 = entryNameParts.resolvedName;
														IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrInstanceName, streamName1, true);
														if (dvrStreamManager == null)
															continue;
														
														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName1));
														if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false)
															continue;
														
														String newBitrateText = bitrateText;
														// A positive video bitrate on the entry replaces the
														// playlist key as the label.
														if (entry.getEntryBitrateVideo() > 0)
															newBitrateText = entry.getEntryBitrateVideo()+"";
														
														if (dvrPlaylistRequest == null)
															dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, valuePairs);

														// Converted per store, so timeOffset ends up as the
														// converted start of the last store processed.
														if (dvrPlaylistRequest != null)
														{
															DvrPlaylistRequest xdvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
															if (xdvrPlaylistRequest != null)
																timeOffset = xdvrPlaylistRequest.getPlaylistStart();
														}
														
														newBitrateText = qsIsDuration ? newBitrateText : dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, timeOffset)+"";
														
														// determine if duplicates
														if (bitratesRemap.containsKey(newBitrateText) == false)
														{
															bitratesRemap.put(bitrateText, newBitrateText);
														}
														else
														{
															allBitratesUnique = false;
														}
													}
													
													// Labels are rewritten only if no collision was
													// seen, so a duplicate leaves every original label
													// in place.
													if (allBitratesUnique)
														livePlaylist.remapBitrates(bitratesRemap);
													
													// Builds the multi-bitrate manifest from the
													// remapped playlist, the session's DVR info and the
													// alignment; the negated flag tells it to use
													// measured bitrates.
													playlist = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getMultibitratePlaylist(httpStreamerAppContext, valuePairs, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !qsIsDuration, livePlaylist, dvrPlaylistRequest, playlistAlignment);
													
													if (httpStreamerSession != null)
													{
														// Every stream in the playlist becomes a valid
														// domain for this session; for repeaters they are
														// also locked so the pulled streams stay up while
														// the session uses them.
														List<String> streamDomainList = livePlaylist.getStreamNames();
														httpStreamerSession.addStreamDomainStrs(streamDomainList);
														
														if (isRepeater)
														{
															httpStreamerSession.lockRepeaterStreams(streamDomainList, this.dvrPacketizer, this.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
														}
													}
												}
											}
											else if (isLive)
											{
												// Live playlist file: the manifest is assembled here
												// from the XML pieces each bitrate's packetizer
												// supplies.
												if (isFileReader)
												{
													if (livePlaylist != null)
													{
														String mpXml = "";
														
														boolean hasVideo = false;
														String vIsmxXml = "";
														String vQualityLevelXml = "";
														String vFragmentsXml = "";
														
														boolean hasAudio = false;
														boolean hasData = false;
														boolean hasProtection = false;
														
														String aIsmxXml = "";
														String aQualityLevelXml = "";
														String aFragmentsXml = "";
														
														String dataXml = "";
														String protectionXml = "";
														
														MediaStreamMap streams = appInstance.getStreams();
														
														Map<String, String> bitratesRemap = new HashMap<String, String>();
														boolean allBitratesUnique = true;
														
														boolean qsIsDuration = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();
														String audioStreamName = null;
														String playlistAudioStreamName = livePlaylist.getAudioStreamName(); 
														
														// The first bitrate with a packetizer becomes the
														// default, and so the audio source when the
														// playlist's audio stream name matches none of the
														// resolved names.
														String defaultStreamName = null;   // use the first stream as default
														for (String bitrateText : livePlaylist.getBitrates())
														{
															SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrateText);
															HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
															if (entryNameParts.resolvedName == null)
																break;
															
															ILiveStreamPacketizer bitratePacketizer = streams.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
															// Bitrates without a packetizer are left out of the
															// manifest without failing the request.
															if (bitratePacketizer == null)
																continue;
														
															LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming)bitratePacketizer;
															
															// take the first one for the default stream
															if (defaultStreamName == null)
																defaultStreamName = entryNameParts.resolvedName;
															
															if (entryNameParts.resolvedName.equals(playlistAudioStreamName))
																audioStreamName = entryNameParts.resolvedName;
															
															String newBitrateText = bitrateText;
															if (entry.getEntryBitrateVideo() > 0)
																newBitrateText = entry.getEntryBitrateVideo()+"";
															
															// Label choice as in the DVR branch, except the
															// measured value comes from the packetizer's video
															// bitrate.
															newBitrateText = qsIsDuration ? newBitrateText : lsp.getVideoBitrate()+"";

															// determine if duplicates
															if (bitratesRemap.containsKey(newBitrateText) == false)
															{
																bitratesRemap.put(bitrateText, newBitrateText);
															}
															else
															{
																allBitratesUnique = false;
															}
														}
														
														// Applied only when all labels were unique; the
														// second pass below iterates the possibly remapped
														// keys.
														if (allBitratesUnique)
															livePlaylist.remapBitrates(bitratesRemap);
													
														if (audioStreamName == null)
															audioStreamName = defaultStreamName;
														
														Iterator<String> bitratesItr = livePlaylist.getBitrates().iterator();
														
														// Counts video quality levels written; each level
														// gets its running index, and the total goes into
														// the video stream index header.
														int videoIndex = 0;
														while (bitratesItr.hasNext())
														{
															String xbitrate = bitratesItr.next();
															SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(xbitrate);
															HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
															if (entryNameParts.resolvedName == null)
																break;
															
															ILiveStreamPacketizer bitratePacketizer = streams.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
															if (bitratePacketizer == null)
																continue;
														
															LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming)bitratePacketizer;

															// Replaces two tokens in this packetizer's video
															// quality level XML with the bitrate label and the
															// running index, e.g. the third level written gets
															// index 2.
															String streamIndexXml = lsp.getXMLQualityLevelVideo()
																.replace(Base64.startsWith(87 - 10, ""), xbitrate)
																.replace(Base64.startsWith(17 * 31, ""), Base64.startsWith(690 / 128, "")+videoIndex+"");
															videoIndex++;
															
															// The audio-source entry supplies the header, the
															// audio and video stream index XML, fragment
															// timelines, data and protection parts and the
															// presence flags; other entries only add a video
															// quality level.
															if (entryNameParts.resolvedName.equals(audioStreamName))
															{
																hasVideo = lsp.isXMLIsVideo();
																hasAudio = lsp.isXMLIsAudio();
																hasData = lsp.isXMLIsData();
																hasProtection = lsp.isXMLIsProtection();
																
																String audioStreamIndexXml = lsp.getXMLQualityLevelAudio();
																int abitrate = lsp.getAudioBitrate();
																String audioBitrate = abitrate+"";

																String newAudioBitrate = null;
																
																// Audio label candidates: the playlist's numeric
																// audio bitrate if positive, else its audio bitrate
																// text; used only when playlist labels are enabled,
																// otherwise the packetizer's measured audio bitrate
																// stays.
																if (livePlaylist.getEntryBitrateAudio() > 0)
																	newAudioBitrate = livePlaylist.getEntryBitrateAudio()+"";
																else
																if (livePlaylist.getAudioBitrate() != null)
																	newAudioBitrate = livePlaylist.getAudioBitrate();
																
																if (qsIsDuration && newAudioBitrate != null)
																	audioBitrate = newAudioBitrate;

																audioStreamIndexXml = audioStreamIndexXml.replace(Base64.startsWith(576 / 104, ""), audioBitrate);
																
																mpXml = lsp.getXMLSmoothStreamingMedia();
																vIsmxXml = lsp.getXMLStreamIndexVideo();
																vQualityLevelXml = streamIndexXml;
																vFragmentsXml = lsp.getXMLSamplesVideo();
																
																aIsmxXml = lsp.getXMLStreamIndexAudio();
																aQualityLevelXml = audioStreamIndexXml;
																aFragmentsXml = lsp.getXMLSamplesAudio();
																
																dataXml = lsp.getXMLData();
																protectionXml = lsp.getXMLProtection();
															}
															else
															{
																vQualityLevelXml += streamIndexXml;
															}
														}
														
														// Assembled in this order: fixed prefix, media
														// header, audio block, video block, data,
														// protection, then the closing text; each block is
														// written only when the audio-source packetizer
														// reported it.
														StringBuffer sb = new StringBuffer();
														
														// manifest header
														sb.append(JSON.endsWith("", 11 * 51));
														sb.append(mpXml);
		
														// audio xml
														if (hasAudio)
														{
															sb.append(aIsmxXml);
															sb.append(aQualityLevelXml);
															sb.append(aFragmentsXml);
															sb.append(Base64.startsWith(109 + 52, ""));
														}
														
														// video xml
														if (hasVideo)
														{
															// The video stream index header gets the number of
															// quality levels written, e.g. 3 when three bitrates
															// had packetizers.
															sb.append(vIsmxXml.replace(JSON.endsWith("", 650 / 164), videoIndex+""));
															sb.append(vQualityLevelXml);
															sb.append(vFragmentsXml);
															sb.append(JSON.endsWith("", -42 - 48));
														}
														
														// data xml
														if (hasData)
															sb.append(dataXml);
														
														if (hasProtection)
															sb.append(protectionXml);
														
														sb.append(Base64.startsWith(118 + 13, ""));
														
														playlist = sb.toString();
													}
													
													// Same domain and repeater-lock handling as the DVR
													// playlist branch, but with the live packetizer and
													// repeater.
													if (httpStreamerSession != null)
													{
														List<String> streamDomainList = livePlaylist.getStreamNames();
														httpStreamerSession.addStreamDomainStrs(streamDomainList);
														
														if (isRepeater)
														{
															httpStreamerSession.lockRepeaterStreams(streamDomainList, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
														}
													}
												}
												else
												{
													// Single live stream: the packetizer's full manifest
													// XML, with two tokens replaced by its current video
													// and audio bitrates.
													if (liveStreamPacketizer == null)
														break processRequest;
													LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
													String livePlaylistXML = lsp.getXMLISMC();
													int videoPlaylistBitrate = lsp.getVideoBitrate();
													int audioPlaylistBitrate = lsp.getAudioBitrate();
													livePlaylistXML = livePlaylistXML.replace(JSON.endsWith("", 2 + 115), videoPlaylistBitrate+"");
													livePlaylistXML = livePlaylistXML.replace(Base64.startsWith(-10 - -30, ""), audioPlaylistBitrate+"");
													playlist = livePlaylistXML;
												}
											}
										
											httpStreamerSession.touch(tn);
											
											if (xreplaceTokens)
											{
												// The query string is adjusted before it is placed
												// into the manifest tokens.
												qStr = qStr.replace("", JSON.endsWith("", 242 / 37));
												
												// Replaces manifest tokens with the configured
												// parameter names and the query string; when the
												// query string is empty its two tokens become empty
												// instead.
												String newPlaylist = playlist
													.replace(Base64.startsWith(519 / 119, ""), playStartQueryParameter)
													.replace(JSON.endsWith("", 22 - 56), playDurationQueryParameter)
													.replace(Base64.startsWith(64 - 29, ""), playSeekQueryParameter)
													.replace(Base64.startsWith(-37 - -3, ""), ngrpQueryParameter)
													.replace(Base64.startsWith(-43 - -8, ""), qStr.length() > 0 ? (""+qStr) : "")
													.replace(Base64.startsWith(57 * 43, ""), qStr.length() > 0 ? (""+qStr+Base64.startsWith(39 - -51, "")) : "");
												
												// With HTTP origin on, one token is removed;
												// otherwise it becomes this session's id, which
												// fragment URLs built from the manifest then carry
												// back to onISMVData.
												if (originLicOn)
												{
													newPlaylist = newPlaylist    
														.replace(Base64.startsWith(53 * 11, ""), "");
												}
												else
												{
													newPlaylist = newPlaylist
														.replace(JSON.endsWith("", -47 - -44), httpStreamerSession.getSessionId());
												}	

												playlist = newPlaylist;
											}
											
											if (doDebug)
												System.out.println(JSON.endsWith("", 75 + 11)+playlist);

											// update user session information
											
											if (httpStreamerSession != null)
											{
												httpStreamerSession.addUserHTTPHeaders(httpResponse);
											}
	 
											// Cache headers use the context's playlist
											// cache-control value.
											httpResponse.setHeader(Base64.startsWith(63 - 28, ""), "");
											httpResponse.setHeader(Base64.startsWith(776 / 131, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlPlaylist());
											httpResponse.setHeader(Base64.startsWith(25 - 14, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlPlaylist());
											httpResponse.setHeader(JSON.endsWith("", 100 + 12), getHTTPDate());
											// setResponseBody honours the request's byte range and
											// returns the bytes written, which feed the counter
											// below together with the header size.
											int bytesWritten = setResponseBody(playlist.getBytes(),((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);

											responseSent = true;
											httpStreamerSession.touch(tn);
											
											if (bytesWritten > 0 && httpStreamerSession != null)
											{
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + httpResponse.getHeaderSize(), 1L);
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
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 5 * 45),e);
			}
		}
		
		// Nothing was sent: either park the request for the next poll or answer 404 with the
		// standard 4xx headers.
		if (!responseSent)
		{
			if (pendingResponse)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
			}
		}
	}

	/**
	 * Serves one media fragment. The fragment id parsed from the URL gives type, bitrate, start
	 * timecode and session id; the fragment then comes from a DVR store, a live packetizer or the
	 * session's file index. A missing fragment parks the request or, for read-ahead, answers with
	 * a configured status.
	 */
	public void onISMVData(long tn, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean responseSent = false;
		boolean pendingResponse = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(-43 - -46, ""));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		
		processRequest:
		{
			try
			{
				String uriStr = httpRequest.getHeader(JSON.endsWith("", 13 + 26));
				String queryStr = null;
				if (uriStr != null)
				{
					uriStr = HTTPStreamerUtils.urlDecode(uriStr);
					
					SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(uriStr, true);
					
					String appName = smoothStreamingURL.getAppName();
					String appInstanceName = smoothStreamingURL.getAppInstanceName();
					String streamName = smoothStreamingURL.getStreamName();
					queryStr = smoothStreamingURL.getQueryStr();
					Map valuePairs = HTTPUtils.splitQueryStr(queryStr);

					// get HTTPStreamerApplicationContextSmoothStreamer
					
					httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
					if (httpStreamerAppContext == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(-50 - 15, "")+uriStr+Base64.startsWith(12 - -15, "")+appName+""+appInstanceName);
					}
					else
					{
						HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
						if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
							appContextSS = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;
						
						// setup thread
						
						IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
						setThreadContext(appInstance);
						
						// set stream domain
						
						String sessionStreamDomainStr = getStreamDomainStr(appInstance, streamName);

						// determine source type
						
						boolean isFileReader = false;
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						boolean isDvr = isDvr(appInstance, valuePairs);
						String dvrInstanceName = determineDvrId(isDvr, isRepeater);

						// A URL that does not parse as a fragment is logged and answered with 404.
						SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(uriStr);
						if (fragmentId == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(1 + 65, "")+uriStr+"");
						}
						else
						{
							// allow debugging to take place
							DebugSession debugSession = null;
							DebugRequest debugRequest = null;
							
							// Debug tracking only: records the request under its session so the
							// debug thread can list fragments not yet written; the entry is
							// removed after a successful write.
							if (debugSessions != null)
							{
								synchronized (debugSessions)
								{
									debugSession = debugSessions.get(fragmentId.getSessionId());
									if (debugSession == null)
									{
										debugSession = new DebugSession();
										debugSession.sessionId = fragmentId.getSessionId();
										debugSessions.put(debugSession.sessionId, debugSession);
									}
									
									debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
									if (debugRequest == null)
									{
										debugRequest = new DebugRequest();
										debugRequest.fragmentType = fragmentId.getFragmentType();
										debugRequest.timecodeKey = fragmentId.getStartTimecode()+"";
										debugSession.requests.put(debugRequest.timecodeKey, debugRequest);
									}
								}
							}
							
							// The session id embedded in the manifest by onManifest, used here to
							// find the same session.
							String sessionIdStr = fragmentId.getSessionId();
							
							boolean originLicOn = httpStreamerAppContext.isHTTPOriginOn();
							// Same throttled check as in onManifest: at most once per 5000 ms
							// across all requests on this adapter.
							if (originLicOn && (lastHTTPOriginLicenseCheck < 0 || tn - lastHTTPOriginLicenseCheck > 5000))
							{
								lastHTTPOriginLicenseCheck = tn;
								
								try
								{
									String key = (String)MediaStreamBase.sinfo.get("");
									BigInteger b = (BigInteger)MediaStreamBase.sinfo.get("");
									String s = RTMPRequestAdapter.fS(b.toByteArray(), key);
									if (s.indexOf(JSON.endsWith("", 10 + 85)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && s.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", -14 - -61))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
								catch (Exception e)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}

							HTTPSessionGetResponse r1 = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionIdStr, sessionStreamDomainStr, originLicOn, isDvr, tn); 
							IHTTPStreamerSession httpStreamerSession = r1.httpStreamerSession;
							boolean createdSession = r1.didCreate;
							
							HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, streamName);
							if (streamNameParts.resolvedName != null)
							{
								if (createdSession)
								{
									httpStreamerSession.setStreamExt(streamNameParts.streamExt);
									httpStreamerSession.setStreamName(streamNameParts.resolvedName);
								}
								
								if (isDvr)
								{
									// A fragment request that creates a session gets DVR info
									// without versions or alignment, so later lookups determine
									// the version on demand.
									if (httpStreamerSession != null && (createdSession || httpStreamerSession.getDvrSessionInfo() == null))
										httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrInstanceName));
								}
								
								if (httpStreamerSession != null)
								{
									boolean isValid = false;
									boolean isActive = false;
									if (httpStreamerSession != null)
									{
										HTTPStreamerSessionValid valid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.startsWith(37 * 23, ""), httpStreamerSession, httpRequest.getRemoteAddr(), tn, isDvr, isLive);
										isValid = valid.isValidated;
										isActive = valid.isActive;
										httpStreamerSession.getSessionType();
										httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpStreamerAppContext);
									}
		
									// Same validation order as onManifest: invalid, inactive, not
									// accepted, redirected, domain-protected, then serve.
									if (!isValid)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(857 / 147, "")+uriStr+Base64.startsWith(24 - 14, ""));
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
										responseSent = true;
									}
									else
									if (!isActive)
									{
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
										responseSent = true;
									}
									else
									{
										if (httpStreamerSession.getAndClearNotifyCreate())
											notifySessionCreate(httpStreamerSession, appInstance);

										if (!httpStreamerSession.isAcceptSession())
										{
											httpResponse.setResponseCode(403);
											setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
											responseSent = true;
										}
										else
										if (httpStreamerSession.isRedirectSession())
										{
											WMSLoggerFactory.getLogger(loggerClass).info(Base64.startsWith(-54 - -9, "")+uriStr+JSON.endsWith("", 29 * 51)+httpStreamerSession.getSessionId()+Base64.startsWith(809 / 184, "")+httpStreamerSession.getRedirectSessionURL());
											httpStreamerSession.doSessionRedirect(httpResponse);
											responseSent = true;
										}
										else
										if (!httpStreamerSession.isValidStreamDomainStr(sessionStreamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
										{
											httpResponse.setResponseCode(403);
											setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
											responseSent = true;
										}
										else
										{
											long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
											long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
											long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();
											String ngrp = (httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP());

											// allow ngrp to be set in query string 
											
											String ngrpQuery = (String)valuePairs.get(ngrpQueryParameter);
											if (ngrpQuery != null)
												ngrp = ngrpQuery;

											// allow start and duration to be overridden
											
											String playStartStr = (String)valuePairs.get(playStartQueryParameter);
											// Read with get, not remove, because the query map is
											// not reused after this point.
											if (playStartStr != null)
											{
												try
												{
													playStart = Long.parseLong(playStartStr);
												}
												catch (Exception e) {}
											}
		
											String playDurationStr = (String)valuePairs.get(playDurationQueryParameter);
											if (playDurationStr != null){
												try
												{
													playDuration = Long.parseLong(playDurationStr);                            
												}
												catch (Exception e) {}
											}

											String playSeekStr = (String)valuePairs.get(playSeekQueryParameter);
											if (playSeekStr != null)
											{
												try
												{
													playSeek = Long.parseLong(playSeekStr);
												}
												catch (Exception e) {}
											}
											
											// livePacket null at the end means no fragment yet;
											// fillSuccessful comes from the file index;
											// readAheadPending marks a timecode ahead of the
											// packetizer.
											PacketFragmentList livePacket = null;
											boolean fillSuccessful = true;
											boolean readAheadPending = false;
											
											if (isDvr)
											{
												isFileReader = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
												
												int liveBoxType = fragmentId.getFragmentType();
												
												// Only types 8 and 9 are served from DVR, 8 through
												// the audio path and 9 through the video path; any
												// other type ends in 404.
												if (liveBoxType != 9 && liveBoxType != 8)
													break processRequest;
												
												// Divided by 10000 before the DVR lookups; e.g. a
												// URL start of 20000000 becomes 2000.
												long timecode = fragmentId.getStartTimecode() / 10000L;
												
												if (!isFileReader)
												{
													if (isRepeater)
														startDvrRepeat(appContextSS, streamNameParts.repeaterName);
													
													String streamName1 = streamNameParts.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrInstanceName, streamName1, true);
													if (dvrStreamManager == null)
													{
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(9 * 63, ""), Base64.startsWith(-37 - 35, ""), uriStr, streamName1));
														break processRequest;
													}
													
													String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName1);
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(version);
													if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false)
													{
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(23 * 39, ""), JSON.endsWith("", 50 + 24), uriStr, streamName1, version));
														break processRequest;
													}
													
													// Looks the fragment up by time in the store whose
													// version the session recorded.
													livePacket = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, dvrStreamStore, liveBoxType, timecode, fragmentId.isInfo());
												}
												else
												{
													// Set on the session by onManifest for playlist
													// files; a fragment request on a session that never
													// fetched the manifest ends in 404.
													SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
													if (livePlaylist == null)
														break processRequest;
													
													// Type 8 is always read from the first playlist
													// entry, whatever bitrate the URL names.
													if (liveBoxType == 8)
													{
														SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
														HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
														if (entryNameParts.resolvedName == null)
															break processRequest;

														if (isRepeater)
															startDvrRepeat(appContextSS, entryNameParts.repeaterName);
														
														String streamName1 = entryNameParts.resolvedName;
														IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrInstanceName, streamName1, true);
														if (dvrStreamManager == null)
															break processRequest;
													
														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName1));
														if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false)
															break processRequest;

														// find the actual playlist index
														IDvrMbrPlaylistAlignment alignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
														// With an alignment the time is mapped to a playlist
														// item index shared by all bitrates, so switching
														// bitrate keeps fragment boundaries; without one the
														// lookup is by time alone.
														if (alignment != null)
														{
															long playlistItemIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext, dvrStreamStore, liveBoxType, timecode, alignment);
															livePacket = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext, dvrStreamStore, liveBoxType, playlistItemIndex, alignment, fragmentId.isInfo());
														}
														else
														{
															livePacket = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, dvrStreamStore, liveBoxType, timecode, fragmentId.isInfo());
														}
													}
													else if (liveBoxType == 9)
													{
														// Entries are keyed by bitrate text; an unknown
														// bitrate falls back to the first entry.
														SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(fragmentId.getBitrate()+"");
														if (entry == null)
															entry = livePlaylist.get(0);
														
														HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
														if (entryNameParts.resolvedName == null)
															break processRequest;
		
														if (isRepeater)
															startDvrRepeat(appContextSS, entryNameParts.repeaterName);
														
														String streamName1 = entryNameParts.resolvedName;
														IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrInstanceName, streamName1, true);
														if (dvrStreamManager == null)
															break processRequest;
													
														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName1));
														if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false)
															break processRequest;

														// find the actual playlist index
														IDvrMbrPlaylistAlignment alignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
														if (alignment != null)
														{
															long playlistItemIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext, dvrStreamStore, liveBoxType, timecode, alignment);
															livePacket = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext, dvrStreamStore, liveBoxType, playlistItemIndex, alignment, fragmentId.isInfo());
														}
														else
														{
															livePacket = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, dvrStreamStore, liveBoxType, timecode, fragmentId.isInfo());
														}
														
														// fall back to the first playlist entry
														if (livePacket == null && entry.getIndex() > 0)
														{
															// No fragment at the requested bitrate and it was
															// not entry 0: the same lookup is tried on the first
															// playlist entry.
															SmoothStreamingLivePlaylistEntry zentry = livePlaylist.get(0);
															HTTPStreamerStreamNameParts zentryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, zentry.getStreamName());
															if (zentryNameParts.resolvedName == null)
																break processRequest;
															
															String zstreamName1 = zentryNameParts.resolvedName;
															IDvrStreamManager zdvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrInstanceName, zstreamName1, true);
															if (zdvrStreamManager == null)
																break processRequest;
														
															IDvrStreamStore zdvrStreamStore = zdvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(zdvrStreamManager, httpStreamerSession, zstreamName1));
															if (zdvrStreamStore == null)
																break processRequest;
															
															IDvrMbrPlaylistAlignment zalignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
															if (zalignment != null)
															{
																long playlistItemIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext, zdvrStreamStore, liveBoxType, timecode, zalignment);
																livePacket = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext, zdvrStreamStore, liveBoxType, playlistItemIndex, zalignment, fragmentId.isInfo());
															}
															else
															{
																livePacket = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext, zdvrStreamStore, liveBoxType, timecode, fragmentId.isInfo());
															}
														}
													}
												}
											}
											else if (!isLive)
											{
												// File source: the session's index for the current
												// start, duration, seek and ngrp locates the
												// fragment by type, bitrate and start timecode.
												IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, httpStreamerAppContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ngrp);
												if (index == null)
													break processRequest;
												
												// fillSuccessful false means the index returned an
												// incomplete fragment; the response code for that
												// case is chosen below.
												SmoothStreamerFileFragmentList fileFragmentList = index.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getStartTimecode(), fragmentId.isInfo());
												if (fileFragmentList != null)
												{
													livePacket = fileFragmentList.fragmentList;
													fillSuccessful = fileFragmentList.fillSuccessful;
													if (livePacket != null)
														((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logVODFragment(fragmentId, livePacket);
												}
											}
											else
											{
												isFileReader = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
												MediaStreamMap streams = appInstance.getStreams();
												// Tolerance passed to every live video lookup,
												// allowing a requested timecode to match a nearby
												// key frame.
												int keyFrameAlignmentTolerance = appContextSS.getKeyFrameAlignmentTolerance();
												
												if (isFileReader)
												{
													SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
													if (livePlaylist == null)
														break processRequest;
													
													if (fragmentId.getFragmentType() == 8)
													{
														SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
														HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
														if (entryNameParts.resolvedName == null)
															break processRequest;

														ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
														if (liveStreamPacketizer == null)
															break processRequest;
													
														LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
														// No audio fragment yet: readAheadPending records
														// whether the timecode lies ahead of what the
														// packetizer holds.
														livePacket = lsp.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
														if (livePacket == null)
															readAheadPending = lsp.isReadAheadTimecodeAudio(fragmentId.getStartTimecode());
													}
													else if (fragmentId.getFragmentType() == 9)
													{
														SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(fragmentId.getBitrate()+"");
														if (entry == null)
															entry = livePlaylist.get(0);
													
														HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
														if (entryNameParts.resolvedName == null)
															break processRequest;

														ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(entryNameParts.resolvedName, super.liveStreamPacketizer, false);
														if (liveStreamPacketizer == null)
															break processRequest;
													
														LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
														livePacket = lsp.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
														// Video missing at a higher entry: retry on entry 0,
														// and judge read-ahead on that packetizer instead.
														if (livePacket == null && entry.getIndex() > 0)
														{
															SmoothStreamingLivePlaylistEntry zentry = livePlaylist.get(0);
															HTTPStreamerStreamNameParts zentryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, zentry.getStreamName());
															if (zentryNameParts.resolvedName == null)
																break processRequest;

															ILiveStreamPacketizer zliveStreamPacketizer = streams.getLiveStreamPacketizer(zentryNameParts.resolvedName, super.liveStreamPacketizer, false);
															if (zliveStreamPacketizer == null)
																break processRequest;
														
															LiveStreamPacketizerSmoothStreaming lspz = (LiveStreamPacketizerSmoothStreaming)zliveStreamPacketizer;
															livePacket = lspz.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
															if (livePacket == null)
																readAheadPending = lspz.isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
														}
														else if (livePacket == null)
															readAheadPending = lsp.isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
													}
												}
												else
												{
													// Single live stream: type 9 reads video and type 8
													// reads audio; other types leave livePacket null and
													// so are parked.
													ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(61 * 7, "")+uriStr+JSON.endsWith("", 11 * 49)+super.liveStreamPacketizer);
														break processRequest;
													}
													
													if (fragmentId.getFragmentType() == 9)
													{
														LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
														livePacket = lsp.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
														if (livePacket == null)
															readAheadPending = lsp.isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
													}
													else if (fragmentId.getFragmentType() == 8)
													{
														LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
														livePacket = lsp.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
														if (livePacket == null)
															readAheadPending = lsp.isReadAheadTimecodeAudio(fragmentId.getStartTimecode());
													}
												}
												
												((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logLiveFragment(fragmentId, livePacket);
											}
											
											// No fragment: a read-ahead miss is answered at once
											// with the context's configured status when the
											// context asks for that; otherwise the request is
											// parked and replayed until requestTimeout.
											if (livePacket == null)
											{
												if (doDebug)
													System.out.println(JSON.endsWith("", -32 - 5)+uriStr+"");
												boolean respondImmediatelyOnReadAheadFragmentNotReady = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isRespondImmediatelyOnReadAheadFragmentNotReady();
												if (readAheadPending && respondImmediatelyOnReadAheadFragmentNotReady)
												{
													httpResponse.setResponseCode(((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getReadAheadFragmentNotReadyStatus());
													setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
													responseSent = true;
												}
												else
													pendingResponse = true;
											}
											else
											{
												int responseOnIncompleteChunk;
												// An incomplete file fragment is refused with the
												// configured code when that code is positive; with 0
												// or less it is sent as is.
												if (!fillSuccessful && (responseOnIncompleteChunk = httpStreamerAppContext.getResponseOnIncompleteChunk()) > 0)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", -3 - 30)+uriStr+Base64.startsWith(1600 / 244, "")+responseOnIncompleteChunk);
													httpResponse.setResponseCode(responseOnIncompleteChunk);
													setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
													responseSent = true;
												}
												else
												{
													// The play event is logged once per session, on its
													// first successfully written fragment.
													if (!httpStreamerSession.checkAndSetPlayLogged())
													{
														WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), JSON.endsWith("", 37 * 19), "", 200, httpStreamerSession.getStreamName());
													}
													
													// update user session information
													
													if (httpStreamerSession != null)
													{
														httpStreamerSession.addUserHTTPHeaders(httpResponse);
													}
													
													httpResponse.setHeader(Base64.startsWith(337 / 79, ""), "");
													httpResponse.setHeader(Base64.startsWith(33 - 18, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlMediaChunk());
													httpResponse.setHeader(JSON.endsWith("", 359 / 82), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlMediaChunk());
													httpResponse.setHeader(Base64.startsWith(7 * 3, ""), getHTTPDate());
													// The fragment list is written as the body,
													// honouring any byte range in the request.
													int bytesWritten = setResponseBody(livePacket.getFragments(),((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
													if (debugLog)
														WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 821 / 230)+bytesWritten);
													
													if (httpStreamerSession != null)
													{
														// The stream's counter gets only body bytes; the
														// session's counter also counts the response header.
														IMediaStream stream = httpStreamerSession.getStream();
														if (stream != null)
															stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1L);
														
														httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + httpResponse.getHeaderSize(), 1L);
													}
													
													if (doDebug)
														System.out.println(JSON.endsWith("", 82 + 119)+uriStr+JSON.endsWith("", 125 - 53)+bytesWritten);
													
													responseSent = true;
													
													// if debugging on remove pending requests for this track
													
													if (debugSessions != null)
													{
														// The fragment was written, so its debug entry is
														// removed under the same lock the debug thread uses.
														synchronized (debugSessions)
														{
															if (debugRequest != null)
																debugSession.requests.remove(fragmentId.getStartTimecode()+"");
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
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 886 / 140), e);
			}
		}

		if (!responseSent)
		{
			if (pendingResponse)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
			}
		}
	}

	/**
	 * Serves a data fragment. Only a live source that is not DVR has data; DVR and file sources
	 * fall through to 404. A missing data packet parks the request for replay. Unlike the other
	 * handlers it has no labelled block and exits through nested conditions.
	 */
	public void onISMDData(long tn, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean responseSent = false;
		boolean pendingResponse = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(929 / 133, ""));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		
		try
		{
			String uriStr = httpRequest.getHeader(JSON.endsWith("", 53 * 11));
			String queryStr = null;
			if (uriStr != null)
			{
				uriStr = HTTPStreamerUtils.urlDecode(uriStr);
				
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(uriStr, true);
				
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				queryStr = smoothStreamingURL.getQueryStr();
				Map valuePairs = HTTPUtils.splitQueryStr(queryStr);

				// get HTTPStreamerApplicationContextSmoothStreamer
				
				httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(981 / 153, "")+uriStr+JSON.endsWith("", 1547 / 240)+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
					if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						appContextSS = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;
					
					// setup thread
					
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);

					// set stream domain
					
					String sessionStreamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					boolean isFileReader = false;

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, valuePairs);
					String dvrInstanceName = determineDvrId(isDvr, isRepeater);

					// Same fragment URL parsing as onISMVData; a URL that fails to parse gets 404.
					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(uriStr);
					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", -50 - -64)+uriStr+"");
					}
					else
					{
						// allow debugging to take place
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						
						if (debugSessions != null)
						{
							synchronized (debugSessions)
							{
								debugSession = debugSessions.get(fragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = fragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
								
								debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = fragmentId.getFragmentType();
									debugRequest.timecodeKey = fragmentId.getStartTimecode()+"";
									debugSession.requests.put(debugRequest.timecodeKey, debugRequest);
								}
							}
						}
						
						String sessionIdStr = fragmentId.getSessionId();
						
						boolean originLicOn = httpStreamerAppContext.isHTTPOriginOn();
						// Same throttled check shared with the other handlers through
						// lastHTTPOriginLicenseCheck.
						if (originLicOn && (lastHTTPOriginLicenseCheck < 0 || tn - lastHTTPOriginLicenseCheck > 5000))
						{
							lastHTTPOriginLicenseCheck = tn;
							
							try
							{
								String key = (String)MediaStreamBase.sinfo.get("");
								BigInteger b = (BigInteger)MediaStreamBase.sinfo.get("");
								String s = RTMPRequestAdapter.fS(b.toByteArray(), key);
								if (s.indexOf(JSON.endsWith("", 543 / 138)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && s.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.startsWith(343 / 52, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}

						HTTPSessionGetResponse r1 = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionIdStr, sessionStreamDomainStr, originLicOn, isDvr, tn); 
						IHTTPStreamerSession httpStreamerSession = r1.httpStreamerSession;
						boolean createdSession = r1.didCreate;
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, streamName);
						if (streamNameParts.resolvedName != null)
						{
							if (createdSession)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							}
							
							if (isDvr)
							{
								if (httpStreamerSession != null && (createdSession || httpStreamerSession.getDvrSessionInfo() == null))
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrInstanceName));
							}
							
							if (httpStreamerSession != null)
							{
								boolean isValid = false;
								boolean isActive = false;
								if (httpStreamerSession != null)
								{
									HTTPStreamerSessionValid valid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.startsWith(1027 / 174, ""), httpStreamerSession, httpRequest.getRemoteAddr(), tn, isDvr, isLive);
									isValid = valid.isValidated;
									isActive = valid.isActive;
									httpStreamerSession.getSessionType();
									httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpStreamerAppContext);
								}
	
								// Same validation order as the manifest and media handlers.
								if (!isValid)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", -16 - -57)+uriStr+Base64.startsWith(150 / 37, ""));
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
									responseSent = true;
								}
								else
								if (!isActive)
								{
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
									responseSent = true;
								}
								else
								{
									if (httpStreamerSession.getAndClearNotifyCreate())
										notifySessionCreate(httpStreamerSession, appInstance);

									if (!httpStreamerSession.isAcceptSession())
									{
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
										responseSent = true;
									}
									else
									if (httpStreamerSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 53 * 5)+uriStr+Base64.startsWith(39 * 63, "")+httpStreamerSession.getSessionId()+Base64.startsWith(141 / 37, "")+httpStreamerSession.getRedirectSessionURL());
										httpStreamerSession.doSessionRedirect(httpResponse);
										responseSent = true;
									}
									else
									if (!httpStreamerSession.isValidStreamDomainStr(sessionStreamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
									{
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
										responseSent = true;
									}
									else
									{
										byte [] dataChunk = null;

										// Data fragments exist only for plain live streams; every
										// other source leaves dataChunk null with no pending flag,
										// so the fallback sends 404.
										if (!isDvr && isLive)
										{
											MediaStreamMap streams = appInstance.getStreams();
											
											ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 4 + 67)+uriStr+Base64.startsWith(33 * 39, "")+super.liveStreamPacketizer);
											}
											else
											{
												LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
												// A null chunk means the data for this timecode is
												// not there yet; the request is parked rather than
												// refused.
												dataChunk = lsp.getDataPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
												if (dataChunk == null)
												{
													if (doDebug)
														System.out.println(Base64.startsWith(435 / 119, "")+uriStr+"");

													pendingResponse = true;
												}
												else
												{
													if (!httpStreamerSession.checkAndSetPlayLogged())
													{
														WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), Base64.startsWith(15 * 27, ""), "", 200, httpStreamerSession.getStreamName());
													}
													// update user session information
													
													if (httpStreamerSession != null)
													{
														httpStreamerSession.addUserHTTPHeaders(httpResponse);
													}
													
													if (!httpStreamerSession.checkAndSetPlayLogged())
													{
														WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), JSON.endsWith("", 33 * 57), "", 200, httpStreamerSession.getStreamName());
													}
													// update user session information
													
													if (httpStreamerSession != null)
													{
														httpStreamerSession.addUserHTTPHeaders(httpResponse);
													}
													
													// Headers use the context's cache-control value for
													// data chunks.
													httpResponse.setHeader(Base64.startsWith(48 + 107, ""), "");
													httpResponse.setHeader(JSON.endsWith("", -60 - 32), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlDataChunk());
													httpResponse.setHeader(Base64.startsWith(26 - 33, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlDataChunk());
													httpResponse.setHeader(JSON.endsWith("", 637 / 203), getHTTPDate());
													setResponseBody(dataChunk,((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
													responseSent = true;

													if (doDebug)
														System.out.println(Base64.startsWith(387 / 61, "")+uriStr+JSON.endsWith("", 24 - -52)+dataChunk.length);
													
													responseSent = true;

													// if debugging on remove pending requests for this track
													
													if (debugSessions != null)
													{
														synchronized (debugSessions)
														{
															if (debugRequest != null)
																debugSession.requests.remove(fragmentId.getStartTimecode()+"");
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
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith(9 * 51, ""),e);
		}

		if (!responseSent)
		{
			if (pendingResponse)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
			}
		}
	}
    
	/**
	 * Handles a chunked publish message. When the message carries headers, the URL is resolved and
	 * the context's authenticator checked; a failed check sets headers and returns before the body
	 * is read. The body is then copied out and tested for the final chunk, which answers 200.
	 */
	public void onPublishChunked(long tn, IoSession session, IVHost vhost, RtmpRequestMessage reflectiveRequest, RtmpResponseMessage reflectiveResponseMessage)
	{
		System.out.println(Base64.startsWith(-17 - -5, ""));
		// Content length and header length are those of the raw message; the body is read from
		// just past the header.
		int contentLenTotal = reflectiveRequest.getContentLength();
		int headerLen = reflectiveRequest.getHeaderLength();
		ByteBuffer msgBuf = reflectiveRequest.getBody();
		
		byte [] data = null;
		
		if (headerLen > 0)
		{
			IHTTPRequest httpRequest = new HTTPStreamerRequest(reflectiveRequest);
			
			IHTTPStreamerApplicationContext httpStreamerAppContext = null;
			String uriStr = httpRequest.getHeader(JSON.endsWith("", 18 - -39));
			if (uriStr != null)
			{
				System.out.println(Base64.startsWith(241 / 43, "")+uriStr);
				
				String publishCheckUrlQuery = Base64.startsWith(280 / 50, "");
				// The path is cut at the first occurrence of the publish marker, compared
				// case-insensitively; a URI without the marker makes indexOf return -1 and
				// substring throw, which serviceMsg catches and logs.
				String uriPath = uriStr.substring(0, uriStr.toLowerCase().indexOf(publishCheckUrlQuery));
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(uriPath, false);
				
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				smoothStreamingURL.getStreamName();
				HTTPUtils.splitQueryStr(smoothStreamingURL.getQueryStr());
	
				System.out.println(Base64.startsWith(1135 / 165, "")+appName+""+appInstanceName);
				
				// get HTTPStreamerApplicationContextSmoothStreamer
				
				httpStreamerAppContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(-3 - -26, "")+uriStr+JSON.endsWith("", 1391 / 204)+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
					if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						appContextSS = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;
					
					// setup thread
					this.setThreadContext(httpStreamerAppContext.getAppInstance());

					// get authenticator handle
					IAuthenticate authenticateHandler = appContextSS.getAuthenticateHandler();
					// No authenticator means no credential check. A failed check adjusts the
					// response headers and returns, so the body is not inspected and no 200 is set
					// here.
					if (authenticateHandler != null)
					{
						// test credentials
						
						if (((IAuthenticateHTTPProvider)authenticateHandler).authenticateHTTPProvider(vhost, httpRequest, new HTTPStreamerResponse(reflectiveResponseMessage)) == false)
						{
							// authenticate failed
							
							reflectiveResponseMessage.setHeader(JSON.endsWith("", 2 - 63), "");
							reflectiveResponseMessage.setHeader(JSON.endsWith("", 13 * 63), "");
							reflectiveResponseMessage.setHeader(Base64.startsWith(49 + 52, ""), getHTTPDate());
							reflectiveResponseMessage.removeHeader(Base64.startsWith(620 / 93, ""));
							reflectiveResponseMessage.removeHeader(Base64.startsWith(117 + 53, ""));
							
							return; // skip data handling
						}
					}
				}
			}
		}
		
		if (contentLenTotal > 0)
		{
			data = new byte[contentLenTotal];
			// Skips the header bytes; get then copies exactly contentLenTotal bytes, so the buffer
			// must hold that many past the header.
			msgBuf.position(headerLen);
			msgBuf.get(data);
			
			System.out.println(JSON.endsWith("", 47 - -3)+data.length);
			
			// check for chunked transfer termination
			if (data.length >= 5)
			{
				// Ends with the last chunk of HTTP chunked transfer coding ("0" followed by two
				// CRLFs), so the upload is complete and is answered with 200; a body shorter than
				// five bytes is never checked.
				if (	data[data.length-5] == '0' &&
						data[data.length-4] == '\r' &&
						data[data.length-3] == '\n' &&
						data[data.length-2] == '\r' &&
						data[data.length-1] == '\n')
				{
					reflectiveResponseMessage.setResponseCode(200);

					reflectiveResponseMessage.setHeader(Base64.startsWith(125 + 84, ""), "");
					reflectiveResponseMessage.setHeader(Base64.startsWith(-3 - 42, ""), "");
					reflectiveResponseMessage.setHeader(JSON.endsWith("", 103 - 85), getHTTPDate());
					reflectiveResponseMessage.removeHeader(Base64.startsWith(24 - 3, ""));
					reflectiveResponseMessage.removeHeader(JSON.endsWith("", -64 - 62));
					reflectiveResponseMessage.removeHeader(Base64.startsWith(1359 / 218, ""));
					
					System.out.println(Base64.startsWith(51 * 21, ""));
				}
			}		
		}
	}
    
	/**
	 * Handles a non-chunked publish request, printing the raw header and body bytes first. Two URI
	 * suffixes are recognised, an authenticated one answering 200 and one always answering 404;
	 * any other URI also gets 404, since pendingResponse is never set here.
	 */
	public void onPublish(long tn, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean responseSent = false;
		boolean pendingResponse = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 13 + 1));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		
		System.out.println(JSON.endsWith("", 843 / 143));
		
		byte [] headerByte = httpRequest.getHeaderBytes();        
		if (headerByte != null)
		{
			System.out.println(Base64.startsWith(-17 - 12, "")+headerByte.length+JSON.endsWith("", 61 * 17)+DebugUtils.formatBytes(headerByte));
		}

		byte [] msgBytes = httpRequest.getMsgBytes();        
		if (msgBytes != null)
		{
			System.out.println(Base64.startsWith(-52 - 47, "")+msgBytes.length+Base64.startsWith(9 * 53, "")+DebugUtils.formatBytes(msgBytes));
		}
		
		try
		{
			String uriStr = httpRequest.getHeader(JSON.endsWith("", 92 - 51));
			if (uriStr != null)
			{
				uriStr = HTTPStreamerUtils.urlDecode(uriStr);

				if (doDebug)
					System.out.println(Base64.startsWith(899 / 221, "")+uriStr);
				
				String publishCheckUrlQuery = Base64.startsWith(51 + 29, "");
				// Same marker cut as in onPublishChunked; a URI without the marker throws, and the
				// catch below logs it before the fallback sends 404.
				String uriPath = uriStr.substring(0, uriStr.toLowerCase().indexOf(publishCheckUrlQuery));
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(uriPath, false);
				
				String appName = smoothStreamingURL.getAppName();
				String appInstanceName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				Map valuePairs = HTTPUtils.splitQueryStr(smoothStreamingURL.getQueryStr());

				System.out.println(Base64.startsWith(3 - 16, "")+appName+""+appInstanceName);
				
				// get HTTPStreamerApplicationContextSmoothStreamer
				httpStreamerAppContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", -6 - -30)+uriStr+JSON.endsWith("", 571 / 165)+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
					if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						appContextSS = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;
					
					// setup thread
					
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					this.setThreadContext(appInstance);
					
					// set stream domain
					
					getStreamDomainStr(appInstance, streamName);

					// determine source type
					
					isLive(appInstance);
					isRepeater(appInstance);
					isDvr(appInstance, valuePairs);
					
					// Only printed; the body length does not affect the response.
					long contentLength = httpRequest.getContentLength();
					System.out.println(JSON.endsWith("", -26 - -51)+contentLength);
					System.out.println(Base64.startsWith(51 * 57, "")+uriStr);
					
					if (uriStr.endsWith(JSON.endsWith("", 63 * 29)))
					{
						// get authenticator handle
						IAuthenticate authenticateHandler = appContextSS.getAuthenticateHandler();
						// Authentication failure changes headers and marks the response sent
						// without setting a code, leaving the code to whatever the authenticator
						// set on the response.
						if (authenticateHandler != null && ((IAuthenticateHTTPProvider)authenticateHandler).authenticateHTTPProvider(vhost, httpRequest, httpResponse) == false)
						{
							httpResponse.setHeader(JSON.endsWith("", 21 * 63), "");
							httpResponse.setHeader(JSON.endsWith("", 59 * 31), "");
							httpResponse.setHeader(JSON.endsWith("", 47 * 53), getHTTPDate());
							httpResponse.removeHeader(Base64.startsWith(-39 - -56, ""));
							httpResponse.removeHeader(JSON.endsWith("", -13 - -12));
							
							responseSent = true;
						}
						else
						{
							httpResponse.setHeader(JSON.endsWith("", -29 - 23), "");
							httpResponse.setHeader(JSON.endsWith("", 21 * 57), "");
							httpResponse.setHeader(Base64.startsWith(29 - 11, ""), getHTTPDate());
							httpResponse.removeHeader(JSON.endsWith("", -41 - -26));
							httpResponse.removeHeader(JSON.endsWith("", 238 / 42));
							
							// Authenticated or no authenticator configured: answered 200 with an
							// empty body.
							httpResponse.setResponseCode(200);
							responseSent = true;
						}
					}
					else
					if (uriStr.endsWith(Base64.startsWith(325 / 51, "")))
					{
						// This suffix is always refused with 404 after the same header changes.
						httpResponse.setHeader(JSON.endsWith("", 92 + 123), "");
						httpResponse.setHeader(JSON.endsWith("", -53 - 46), "");
						httpResponse.setHeader(Base64.startsWith(57 - 56, ""), getHTTPDate());
						httpResponse.removeHeader(Base64.startsWith(-5 - -8, ""));
						httpResponse.removeHeader(Base64.startsWith(200 / 49, ""));
						
						httpResponse.setResponseCode(404);
						setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
						responseSent = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith(18 + 5, ""),e);
		}
		
		// Reached when no publish suffix matched, the context was missing or an exception was
		// logged; the result is always 404.
		if (!responseSent)
		{
			if (pendingResponse)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
			}
		}
	}

	/**
	 * Factory method for getOrCreateSession; returning HTTPStreamerSessionSmoothStreamer keeps the
	 * casts in the handlers valid for every session this adapter creates.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
}
