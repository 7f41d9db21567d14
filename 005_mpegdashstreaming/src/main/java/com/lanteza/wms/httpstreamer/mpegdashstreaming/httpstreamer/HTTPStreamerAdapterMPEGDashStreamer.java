package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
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
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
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
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Adapter and HTTP session factory in one: the base class supplies context lookup, session
 * validation and response helpers, while createHTTPSessionInstance supplies the MPEG-DASH session
 * type that the helper methods here cast back to.
 */
public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	/**
	 * Logger key shared by every log call in this class, including the debug check in init.
	 */
	private static final Class<HTTPStreamerAdapterMPEGDashStreamer> LOG_CLASS = HTTPStreamerAdapterMPEGDashStreamer.class;
	
	/**
	 * Verbose request tracing switch; init can only raise it through properties or the logger's
	 * debug level, and each later lookup overrides the earlier one.
	 */
	protected boolean				debugLog = false;
	/**
	 * Adapter-wide redirect defaults; onManifest copies them into locals and lets per-application
	 * properties override them, except in HTTP origin mode, where redirects stay off.
	 */
	protected boolean				httpRedirectEnabled = false;
	/**
	 * 307 is used unless the HTTP 302 override applies or a property changes it.
	 */
	protected int					httpRedirectDefaultStatusCode = 307;
	/**
	 * When true, the protocol-based switch to 302 in onManifest is skipped.
	 */
	protected boolean				httpRedirectDisableStatusCode302Override = false;

	/**
	 * Milliseconds a parked request may keep being replayed, counted from the request's create
	 * time; for example, a request created at t=0 and still pending at t=9000 exceeds 8000 and
	 * gets 404.
	 */
	protected int					requestTimeout = 8 * 1000;
	/**
	 * Idle milliseconds allowed before closing a connection marked close-on-idle with nothing left
	 * to write.
	 */
	protected int					tcpTimeToLive = 500;
	/**
	 * Idle milliseconds allowed for kept-alive connections, also used as the limit for a write
	 * backlog that has not shrunk.
	 */
	protected int					tcpKeepAliveTimeout = 5000;
	/**
	 * Query parameter names read from each request's query string; init may replace any of them
	 * from the adapter properties, and the three play-window names decide which values are parsed
	 * and removed.
	 */
	protected String				playStartQueryParameter = Base64.startsWith(-21 - -36, "");
	protected String				playDurationQueryParameter = Base64.startsWith(28 - 25, "");
	protected String				playSeekQueryParameter = JSON.endsWith("", 36 - 29);
	protected String				ngrpQueryParameter = JSON.endsWith("", 1090 / 162);
	/**
	 * Content type sent with every manifest body in onManifest.
	 */
	protected String 				playlistMimeType = JSON.endsWith("", 20 + 55);
	protected String 				captionLanguageQueryParameter = JSON.endsWith("", 76 + 5);
	
	/**
	 * Calls super.init first so that getProperties and vhost are in place. Each later lookup
	 * passes the current field as its default, so an absent property keeps the value the field
	 * already holds. Session protocol 4 marks sessions created through this adapter.
	 */
	@Override
	public void init() {
		super.init();
		setSessionProtocol(4);
		playlistMimeType = getProperties().getPropertyStr(JSON.endsWith("", 43 * 45), playlistMimeType);
		requestTimeout = getProperties().getPropertyInt(JSON.endsWith("", 584 / 183), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.startsWith(63 * 59, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.endsWith("", 42 + 22), tcpKeepAliveTimeout);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.startsWith(122 + 12, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.startsWith(694 / 100, ""), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 5 * 63), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.startsWith(36 + 80, ""), ngrpQueryParameter);
		httpRedirectEnabled = getProperties().getPropertyBoolean(JSON.endsWith("", 53 + 37), httpRedirectEnabled);
		httpRedirectDefaultStatusCode = getProperties().getPropertyInt(Base64.startsWith(9 * 29, ""), httpRedirectDefaultStatusCode);
		httpRedirectDisableStatusCode302Override = getProperties().getPropertyBoolean(JSON.endsWith("", 55 * 63), httpRedirectDisableStatusCode302Override);
		
		// Three lookups in a row, first in the adapter properties and then twice in the vhost
		// properties; each passes the previous result as its default, so the last key present
		// wins.
		debugLog = getProperties().getPropertyBoolean(JSON.endsWith("", 37 * 57), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.startsWith(44 + 12, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.startsWith(20 - -45, ""), debugLog);
		
		// Debug level on this class's logger forces tracing on whatever the properties say.
		if (WMSLoggerFactory.getLogger(LOG_CLASS).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Reads the chunk duration target in milliseconds in two steps: the first key defaults to
	 * 10000, and its result is the default for the second key. Neither set gives 10000; first set
	 * to 4000 and second absent gives 4000; second set to 2000 gives 2000 either way.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance) {
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDurationTarget = props.getPropertyInt(JSON.endsWith("", 235 / 44), 10000);
		return props.getPropertyInt(Base64.startsWith(17 * 33, ""), chunkDurationTarget);
	}
	
	/**
	 * Delegates the decision to the base class and only adds debug tracing of the path and the
	 * answer.
	 */
	@Override
	public boolean canHandle(String requestPath) {
		int idx = requestPath.indexOf("");
		if(idx>=0)
			requestPath = requestPath.substring(0,idx);
		boolean canHandle = super.canHandle(requestPath);
		
		if(debugLog)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.startsWith(72 + 17, "")+requestPath+JSON.endsWith("", 53 * 11)+canHandle);
		
		return canHandle;
	}

	/**
	 * Entry point for every message on the connection. Type 3 messages do housekeeping; every
	 * other message is handled at once by serviceMsg. The clock is read once here and passed down,
	 * so every timeout and touch in one call uses the same instant.
	 */
	public void service(IoSession session,RtmpRequestMessage request, RtmpResponseMessage response){

		long lastHTTPOriginLicenseCheck = System.currentTimeMillis();
		
		if (request.getType() == 3) {
    		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(127 - 46, ""));
    		// getAndClearPendingRequest consumes the parked request. If serviceMsg finds the
    		// source still not ready, it parks the request again, which is why isPendingRequest is
    		// checked right after the replay.
    		RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
    		if (pendingRequest != null) {
	    		serviceMsg(lastHTTPOriginLicenseCheck, session, pendingRequest, response);
	    		
	    		if (rtmpSessionInfo.isPendingRequest()) {
		    		// The age is measured from the original request's create time, not from the
		    		// latest replay, so repeated replays cannot stretch a request past
		    		// requestTimeout.
		    		if ((lastHTTPOriginLicenseCheck - pendingRequest.getCreateTime()) > requestTimeout) {
	    				WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.endsWith("", 38 + 86)+requestTimeout);
			    		// Drops the parked request so that the 404 is final and no further replays
			    		// happen.
			    		rtmpSessionInfo.getAndClearPendingRequest();
			    		response.setResponseCode(404);
		    		}
	    		}
    		}
    		else {
    			// Time since the last read or write on the socket, compared against the two idle
    			// limits below.
    			long closeTime = lastHTTPOriginLicenseCheck - session.getLastIoTime();
        		long writeBytesCurrent = session.getScheduledWriteBytes();
        		boolean shouldCloseConnection = false;
        		// Nothing is waiting to be written, so the stall bookmark is reset to -1.
        		// Close-on-idle connections get the short tcpTimeToLive, and others get
        		// tcpKeepAliveTimeout; with the defaults, a close-on-idle connection idle for 600
        		// ms is closed, while a kept-alive one survives until 5000 ms.
        		if (writeBytesCurrent <= 0) {
        			rtmpSessionInfo.setLastBytesToWriteBytes(-1);
        			if (rtmpSessionInfo.isCloseOnIdle()) {
                		if (closeTime >= tcpTimeToLive)
                			session.close();
        			}
        			else {
	            		if (closeTime >= tcpKeepAliveTimeout) {
		            		session.close();
		            		shouldCloseConnection = true;
	            		}
        			}
        		}
        		else {
            		// Bytes are still queued. If the backlog equals the recorded value, its
            		// timestamp is left alone, so the stall is measured from when that backlog was
            		// first seen. For example, 2000 bytes recorded at t=1000 and still 2000 at
            		// t=7000 gives 6000 > 5000, and the connection closes. Any change, or a -1
            		// bookmark, records the new backlog and time instead.
            		long writeBytesLast = rtmpSessionInfo.getLastBytesToWriteBytes();
            		long writeBytesTimecodeLast = rtmpSessionInfo.getLastBytesToWriteTimecode();
        			if (writeBytesLast != -1 && writeBytesLast == writeBytesCurrent) {
		        		if ((lastHTTPOriginLicenseCheck - writeBytesTimecodeLast) > tcpKeepAliveTimeout) {
		        			session.close();
		            		shouldCloseConnection = true;
		        		}
        			}
        			else {
	        			rtmpSessionInfo.setLastBytesToWriteBytes(writeBytesCurrent);
	        			rtmpSessionInfo.setLastBytesToWriteTimecode(lastHTTPOriginLicenseCheck);
        			}
        		}
        		
        		// Sessions on a connection that is still open are touched with this call's time,
        		// which keeps them from timing out while the connection lives.
        		if (!shouldCloseConnection) {
	        		@SuppressWarnings("unchecked")
					Set<IHTTPStreamerSession> sessionList = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
	        		for(IHTTPStreamerSession httpStreamerSession : sessionList)
	        			httpStreamerSession.touch(lastHTTPOriginLicenseCheck);
        		}
    		}
		}
		else 
			serviceMsg(lastHTTPOriginLicenseCheck, session, request, response);
	}
	

	/**
	 * Wraps the raw message in streamer request and response objects and dispatches by file
	 * suffix: three suffixes go to onMediaFile and one goes to onManifest. A path matching none of
	 * them gets no status set here. Any exception is logged and swallowed, so the caller never
	 * sees a failure.
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session,RtmpRequestMessage request, RtmpResponseMessage response){
		try {
			// The same per-connection attribute that service and the handlers use; it must already
			// be set on the IoSession.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(51 + 110, ""));
			String requestPathStr = request.getPath();
			if(debugLog)
				WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.startsWith(754 / 142, "")+requestPathStr);
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);
			
			// When the base validity check rejects the request, nothing more is done in this
			// method.
			if (!checkValidRequest(httpStreamerRequest, httpStreamerResponse)) {
			}
			else {
				IVHost vhost = request.getVHost();
				
				boolean closeOnIdle = false;
				// A case-insensitive match of this request header marks the connection
				// close-on-idle, which service then uses to pick tcpTimeToLive over
				// tcpKeepAliveTimeout. The flag is reset on every request, so the latest request
				// decides.
				String connHeader = httpStreamerRequest.getHeader(JSON.endsWith("", 3 * 47));
				if (connHeader != null) {
					if (connHeader.equalsIgnoreCase(JSON.endsWith("", 95 + 93)))
						closeOnIdle = true;
				}
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
				
				int idx = requestPathStr.indexOf("");
				if(idx>=0)
					requestPathStr = requestPathStr.substring(0,idx);
				
				if (requestPathStr.endsWith(JSON.endsWith("", 62 - -62)) || requestPathStr.endsWith(JSON.endsWith("", 478 / 157)) || requestPathStr.endsWith(Base64.startsWith(17 * 25, ""))) {
					onMediaFile(lastHTTPOriginLicenseCheck, session, vhost, httpStreamerRequest, httpStreamerResponse);
				}
				else {
					if (requestPathStr.endsWith(Base64.startsWith(3 * 5, ""))) {
						onManifest(lastHTTPOriginLicenseCheck, session, vhost, httpStreamerRequest, httpStreamerResponse);
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.startsWith(45 * 57, ""), e);
		}
		
	}

	/**
	 * Returns the given session unchanged when it is non-null. Otherwise it returns a new
	 * HTTPStreamerSessionMPEGDash filled from the request when a request is given. The new object
	 * is never registered here, so changes to it do not reach the real session.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpRequest) {
		// builds a throwaway session used only to resolve the stream name
		if (httpStreamerSession == null) {
			httpStreamerSession = new HTTPStreamerSessionMPEGDash();
			if (httpRequest != null)
				httpStreamerSession.extractHTTPRequestInfo(httpRequest);
		}
		return httpStreamerSession;
	}
	
	/**
	 * Builds and sends a manifest. Every early exit leaves the labeled try through break
	 * handleRequest and lands at the tail, where three outcomes are possible: a response already
	 * written; a request parked for replay when waitingForFileLoad is set; or 404 otherwise. Any
	 * exception is logged, after which the tail decides the reply the same way.
	 */
	public void onManifest(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
		boolean sentResponse = false;
		boolean waitingForFileLoad = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(49 + 118, ""));
		
		IHTTPStreamerSession httpStreamerSession = null;
		
		// Filled by determineDvrStreamVersion for each DVR stream checked, then stored in the
		// session's DvrSessionInfo so later requests reuse the same versions.
		Map dvrStreamVersions = new HashMap();
		DvrPlaylistRequest dvrPlaylistRequest = null;
		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		
		long endLastHTTPOriginLicenseCheck = 0;
		long beginHandleResponse = 0;
		long endHandleResponse = 0;
		
		IHTTPStreamerApplicationContext appContext = null;
		
		handleRequest:
		try {
			// The requested path arrives URL-encoded in a request header and is decoded before
			// parsing.
			String fileNameParam = httpRequest.getHeader(JSON.endsWith("", 96 + 28));
			
			if (fileNameParam != null) { 
				String fileStr = HTTPStreamerUtils.urlDecode(fileNameParam);
				if(debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.startsWith(27 - -28, "")+fileStr);
				
				String protocol = httpRequest.getProtocol();
				
				// Splits the decoded path into application, instance, stream name and query
				// string; the file name and the chunk id come from the same path.
				MPEGDashStreamingURL mpegDashStreamingURL = new MPEGDashStreamingURL(fileStr, true);
				String appName = mpegDashStreamingURL.getAppName();
				String appInstanceName = mpegDashStreamingURL.getAppInstanceName();
				String streamName = mpegDashStreamingURL.getStreamName();
				String queryStrFirst = mpegDashStreamingURL.getQueryStr();
				
				String fileName = extractFileName(fileStr);

				Map<String, String> queryStr = HTTPUtils.splitQueryStr(queryStrFirst);
				
				// The manifest file name carries the profile and manifest id used with getManifest
				// below, and may carry a session id and play-window values.
				MPEGDashChunkId mpegDashChunkId = MPEGDashChunkId.parseFilename(fileName);
				int profile = mpegDashChunkId.getManifestProfile();
				int manifestEncryptId = mpegDashChunkId.getManifestId();

				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.endsWith("", 398 / 103)+mpegDashChunkId.toManifestString());
				
				// Short client description used only in warning messages.
				String clientStr = ""+fileStr+JSON.endsWith("", 720 / 202)+appName+""+appInstanceName;
				
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// With no application context there is no response here, and sentResponse and
				// waitingForFileLoad stay false, so the tail sends 404.
				if (appContext == null) {
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.startsWith(-8 - 52, "") + clientStr + Base64.startsWith(35 * 19, ""));
				} else {
					HTTPStreamerApplicationContextMPEGDashStreamer mpegDashStreamingAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer)appContext;
					// Host prefix substituted into the manifest and redirect URLs: a configured
					// playlist host domain wins over the request's host header. If both are null,
					// the prefix stays empty.
					String streamHostDomain = mpegDashStreamingAppContext.getPlaylistHostDomain();
					String requestHost = httpRequest.getHeader(JSON.endsWith("", 571 / 140));
					String varHostPath = "";
					if (streamHostDomain != null) {
						varHostPath = mpegDashStreamingAppContext.getPlaylistHostProtocol()+streamHostDomain;
					}
					else 
					if (requestHost != null)  {
						varHostPath = mpegDashStreamingAppContext.getPlaylistHostProtocol()+requestHost;
					}
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					// Binds the application instance to the thread before the stream and session
					// lookups that follow.
					setThreadContext(appInstance);
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					boolean waitForOpen = false;
					
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					// DVR mode depends on the query string as well as the application, so the same
					// stream can be served live or from DVR per request.
					boolean isDvr = isDvr(appInstance, queryStr);
					String dvrPath = determineDvrId(isDvr, isRepeater);
					TimedTextRequest timedTextRequest = parseCaptionRequest(appInstance, queryStr);
					
					// A session id embedded in the file name wins; only an empty one falls back to
					// parsing the query string. The key removed afterwards is kept out of the
					// query string that is later filtered and embedded into manifest URLs.
					String sessionId = mpegDashChunkId.getSessionId();
					if (sessionId.length() <= 0) {
						String idSessionId = parseSessionId(queryStrFirst);
						if (idSessionId != null)
							sessionId = idSessionId;
					}
					queryStr.remove(Base64.startsWith(23 * 15, ""));
					
					boolean isHTTPOriginRequest = appContext.isHTTPOriginOn();
					// The license check runs at most once every 5000 ms across requests, through
					// the shared base-class timestamp, which is updated before checking. For
					// example, with a last check at t=10000, a request at t=14000 skips it and one
					// at t=15001 runs it. Any failure inside, including a thrown exception,
					// becomes a LicensingException that leaves through the outer catch, which logs
					// it before the tail sends 404.
					if (isHTTPOriginRequest) {
						if (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000) {
		
							super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
							try {
								String hKey = (String)MediaStreamBase.sinfo.get("");
								BigInteger dbi = (BigInteger)MediaStreamBase.sinfo.get("");
								byte[] dRet = dbi.toByteArray();
								String dCrypt = RTMPRequestAdapter.fS(dRet, hKey);
								if (!(dCrypt.indexOf(Base64.startsWith(41 * 29, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))>=0 ||
										dCrypt.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.startsWith(794 / 184, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))>=0))
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							} catch (Exception e) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
					// didCreate is held as doesSessionHaveFullSessionId. When true, the session's
					// stream name and extension are set below and earlier DVR state on the session
					// is not reused.
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, isHTTPOriginRequest, isDvr, lastHTTPOriginLicenseCheck);
					httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
					boolean doesSessionHaveFullSessionId = httpSessionGetResponse.didCreate;					
					
					// Redirect settings start disabled for origin mode; otherwise the adapter
					// values are layered under per-application properties, and the status code
					// falls back to the adapter default.
					Boolean httpRedirectEnable = false;
					Boolean httpRedirectDisableStatusCode302Override = false;
					int httpRedirectStatusCode = 307;
					// redirect settings only apply when not acting as HTTP origin
					if (!isHTTPOriginRequest) {
						httpRedirectEnable = this.httpRedirectEnabled;
						httpRedirectDisableStatusCode302Override = this.httpRedirectDisableStatusCode302Override;
						httpRedirectStatusCode = this.httpRedirectDefaultStatusCode;
						
						httpRedirectEnable = mpegDashStreamingAppContext.getProperties().getPropertyBoolean(JSON.endsWith("", -13 - 27), httpRedirectEnable);
						httpRedirectDisableStatusCode302Override = mpegDashStreamingAppContext.getProperties().getPropertyBoolean(Base64.startsWith(3 * 39, ""), httpRedirectDisableStatusCode302Override);
						httpRedirectStatusCode = mpegDashStreamingAppContext.getProperties().getPropertyInt(JSON.endsWith("", -63 - -31), httpRedirectDefaultStatusCode);
					}
					
					IHTTPStreamerMPEGDashIndex httpStreamingMPEGDashIndex = null;
					
					MediaStreamMap mediaCasterStreams = null;
					
					// Readiness gate before any session work. For DVR, every stream behind the
					// request must have a manager and a loaded store, and the playlist must be
					// ready; otherwise the request is parked through waitingForFileLoad.
					if (isDvr) {
						// The name is resolved on a throwaway session, so resolution here leaves
						// the real session untouched; a null name ends in 404.
						HTTPStreamerStreamNameParts dvrStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,httpRequest), appInstance, isRepeater, streamName);
						String dvrStreamName = dvrStreamNameParts.resolvedName;
						if (dvrStreamName == null)
							break handleRequest;
						
						int mediaType = appInstance.getMediaReaderContentType(dvrStreamNameParts.streamExt);
						// Content type 2 resolves to a multi-stream index whose stream names and
						// bitrates are checked together; other types take the single-stream branch
						// below.
						if (mediaType == 2) {
							IHTTPStreamerMPEGDashIndex httpBaseProvider = null;
							if (httpStreamerSession != null)
								httpBaseProvider = ((HTTPStreamerSessionMPEGDash) httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, dvrStreamNameParts.streamExt, dvrStreamNameParts.resolvedName);
							else
								httpBaseProvider = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamName, dvrStreamNameParts.streamExt, dvrStreamNameParts.resolvedName);
	
							// No index, or an index with no bitrates, ends in 404, not in a parked
							// request.
							if(httpBaseProvider == null || httpBaseProvider.getBitratesStrings().isEmpty())
								break handleRequest;
							
							List<String> streamNames = httpBaseProvider.getStreamNames();
						
							Iterator<String> iter = streamNames.iterator();
							List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
							// The loop visits every stream even after one is found not ready, so
							// each repeater stream gets its DVR repeat started on this pass.
							while(iter.hasNext()) {
								String streamNameDvr = iter.next();
								if (isRepeater)
									startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameDvr));
								
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrPath, streamNameDvr, true);
								if (dvrStreamManager == null)
									waitingForFileLoad = true;
								else {
									String dvrStreamVersion = null;
									
									// Stream version and playlist request are reused from the
									// session's DVR info only when the session already existed,
									// which keeps a returning client on the versions it started
									// with.
									if (!doesSessionHaveFullSessionId) {
										DvrSessionInfo dvrSessionInfo = null;
										
										if(httpStreamerSession != null)
											dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
										
										if (dvrSessionInfo != null) {
											dvrStreamVersion = dvrSessionInfo.getStreamVersionName(streamNameDvr, false);
											dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
										}
									}
									
									// With nothing to reuse, a version is picked from the manager
									// and recorded in dvrStreamVersions for the session's DVR
									// info.
									if (dvrStreamVersion == null) {
										dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, streamNameDvr);
									}
									
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
									
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
										waitingForFileLoad = true;
									}
									else
										dvrStreamStores.add(dvrStreamStore);
								}
							}
							if (waitingForFileLoad)
								break handleRequest;
							
							// The playlist request is built from all loaded stores and the query
							// string; a null result means the data is not ready yet, so the
							// request is parked.
							if (dvrPlaylistRequest == null) {
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryStr);
							}
							if (dvrPlaylistRequest==null) {
								waitingForFileLoad = true;
								break handleRequest;
							}
							
							// One alignment across all bitrates and stores; its id is saved into
							// the session's DVR info later.
							if (dvrPlaylistAlignment == null) {
								dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, httpBaseProvider.getBitratesLongs(), dvrStreamStores);
							}
							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest)) {
								waitingForFileLoad = true;
								break handleRequest;
							}
							
						}
						else {
							if (isRepeater)
								startDvrRepeat(appContext, dvrStreamNameParts.repeaterName);
							
							String dvrStreamVersion = null;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrPath, dvrStreamName, true);
							if (dvrStreamManager == null) {
								waitingForFileLoad = true;
								break handleRequest;
							}
							if (!doesSessionHaveFullSessionId) {
								DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
								if (dvrSessionInfo != null) {
									dvrStreamVersion = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}
							
							if (dvrStreamVersion == null) {
								dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, dvrStreamName);
							}
	
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
								waitingForFileLoad = true;
								break handleRequest;
							}
							
							if (dvrPlaylistRequest == null) {
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStr);
							}
							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest)) {
								waitingForFileLoad = true;
								break handleRequest;
							}
							
						}
					}
					else 
					if (isRepeater && isLive) {
						mediaCasterStreams = appInstance.getStreams();
						HTTPStreamerStreamNameParts liveStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,httpRequest), appInstance, isRepeater, streamName);
						String liveStreamName = liveStreamNameParts.resolvedName;
						if (liveStreamName == null)
							break handleRequest;
						
						int mediaType = appInstance.getMediaReaderContentType(liveStreamNameParts.streamExt);
						if (mediaType == 2) {
							// For a type 2 source, the index must exist as a file before an index
							// is built; otherwise the answer is 404.
							if (!doesFileExist(mpegDashStreamingAppContext, streamName, liveStreamNameParts.streamExt, liveStreamNameParts.resolvedName, createPhantomSessionIfNeeded(null,httpRequest)))
								break handleRequest;
	
							IHTTPStreamerMPEGDashIndex httpBaseProvider = null;
							if (httpStreamerSession != null)
								httpBaseProvider = ((HTTPStreamerSessionMPEGDash)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, liveStreamNameParts.streamExt, liveStreamNameParts.resolvedName);
							else
								httpBaseProvider = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamName, liveStreamNameParts.streamExt, liveStreamNameParts.resolvedName);
							
							if(httpBaseProvider == null)
								break handleRequest;
							
							// Every rendition is visited, so each repeat starts on this pass even
							// if an earlier one is not ready.
							for(String streamNameLive:httpBaseProvider.getStreamNames()) {
								if (isRepeater)
									startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameLive));
							
								ILiveStreamPacketizer liveStreamPacketizer = mediaCasterStreams.getLiveStreamPacketizer(streamNameLive, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null) 
									waitingForFileLoad = true;
								else {
									LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
									if (!liveStreamPacketizerMPEGDash.isPlaylistReady())
										waitingForFileLoad = true;
								}
							}
							
							if (waitingForFileLoad)
								break handleRequest;
						}
						else {
							if (isRepeater)
								startLiveStreamRepeat(appContext, liveStreamNameParts.repeaterName);
							
							ILiveStreamPacketizer liveStreamPacketizer = mediaCasterStreams.getLiveStreamPacketizer(liveStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null) {
								waitingForFileLoad = true;
								break handleRequest;
							}
							LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
							if (!liveStreamPacketizerMPEGDash.isPlaylistReady()) {
								waitingForFileLoad = true;
								break handleRequest;
							}
						}
					}
					else 
					if (isLive) {
						mediaCasterStreams = appInstance.getStreams();
						HTTPStreamerStreamNameParts liveStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,httpRequest), appInstance, isRepeater, streamName);
						String liveStreamName = liveStreamNameParts.resolvedName;
						if (liveStreamName == null)
							break handleRequest;
						
						int mediaType = appInstance.getMediaReaderContentType(liveStreamNameParts.streamExt);
						if (mediaType != 2) {
							ILiveStreamPacketizer liveStreamPacketizer = mediaCasterStreams.getLiveStreamPacketizer(liveStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null) {
								if (isRepeater) {
									waitingForFileLoad = true;
									break handleRequest;
								}
								else {
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.startsWith(1262 / 219, "")+fileStr+Base64.startsWith(-32 - 11, "")+liveStreamNameParts.resolvedName);
									break handleRequest;
								}
							}
							
							LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
							if (!liveStreamPacketizerMPEGDash.isPlaylistReady()) {
								waitingForFileLoad = true;
								break handleRequest;
							}
						}
					}
		
					
					if (debugLog)
						WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.startsWith(14 - -34, "")+sessionId);
					
					// Resolved again, this time against the real session when there is one, since
					// later steps store the result on it.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,httpRequest), appInstance, isRepeater, streamName);
					String resolvedName = streamNameParts.resolvedName;
					if (resolvedName != null) {
						// Without a session, the manifest cannot be personalised, so the request
						// is logged and the tail sends 404.
						if (httpStreamerSession == null) {
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.endsWith("", 35 * 41)+fileStr+Base64.startsWith(55 + 106, "")+appName+""+appInstanceName);
						}
						else {
							// Only a session created by this request gets its stream name and
							// extension set; an existing session keeps what it had.
							if (doesSessionHaveFullSessionId) {
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							}
							
							if (isDvr) {
								// DVR info is written for new sessions or sessions that have none,
								// carrying the versions, playlist request and alignment id found
								// above.
								if (httpStreamerSession != null && (doesSessionHaveFullSessionId || httpStreamerSession.getDvrSessionInfo() == null)) {
									String playlistAlignmentId = null;
									if (dvrPlaylistAlignment != null)
										playlistAlignmentId = dvrPlaylistAlignment.getId();
									
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrPath, dvrStreamVersions, dvrPlaylistRequest, playlistAlignmentId));
								}
							}
							
							// Links the HTTP session to this connection, which is what lets
							// service touch it while the connection stays open.
							if (httpStreamerSession != null)
								httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
	
							// Second readiness pass on the real session's resolved name, for
							// non-type-2 repeater sources only: the DVR store or live packetizer
							// must exist before the manifest is sent.
							if (isDvr) {
								if (isRepeater) {
									int mediaType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
									if (mediaType != 2) {
										startDvrRepeat(appContext, streamNameParts.repeaterName);
										
										String dvrStreamName = streamNameParts.resolvedName;
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrPath, dvrStreamName, true);
										if (dvrStreamManager == null) {
											waitingForFileLoad = true;
											break handleRequest;
										}
										
										// Uses the session's recorded version when present,
										// otherwise picks one from the manager.
										String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);
										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
										if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
											waitingForFileLoad = true;
											break handleRequest;
										}
								
									}
								}
							}
							else
							if (isLive) {
								if (isRepeater) {
									int mediaType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
									if (mediaType != 2) {
										mediaCasterStreams = appInstance.getStreams();
										startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
										ILiveStreamPacketizer liveStreamPacketizer = mediaCasterStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null) {
											waitingForFileLoad = true;
											break handleRequest;
										}
										
									}
								}
							}
							
							
							boolean isValid = false;
							boolean isHandled = false;
							
							if (httpStreamerSession != null) {
								// Session validation: a session that is not validated or not
								// active gets 403.
								HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, 
										queryStrFirst, JSON.endsWith("", 37 - 11), httpStreamerSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck,
										isDvr, isLive);
									
								isValid = sessionValid.isValidated;
								isHandled = sessionValid.isActive;
							}
							
							if (!isValid) {
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.startsWith(17 + 21, "") + fileStr + JSON.endsWith("", 6 + 86));
								sentResponse = true;
								setErrorResponse(httpResponse, 403, appContext);
							}
							else {
								if (!isHandled) {
									sentResponse = true;
									setErrorResponse(httpResponse, 403, appContext);
								}
								else {
									// getAndClearNotifyCreate returns true once per session, so
									// the creation notification fires only on the first manifest
									// request.
									if (httpStreamerSession.getAndClearNotifyCreate()) {
										notifySessionCreate(httpStreamerSession, appInstance);
									}
									
									// Transcode group: a query parameter overrides the value
									// stored on the session.
									String ngrp = httpStreamerSession == null?null:httpStreamerSession.getVODTranscodeNGRP();
									String ngrpQuery = queryStr.get(ngrpQueryParameter);
									if (ngrpQuery != null)
										ngrp = ngrpQuery;
									
									// The play window is layered in three steps: session values,
									// then positive values from the file name, then query
									// parameters. For example, a session start of 0, a file-name
									// start of 5000 and a query value of 12000 give 12000. A
									// parsed query value is removed from the map so it is not
									// carried in the encoded query; a value that does not parse
									// stays and is ignored.
									long playStart = httpStreamerSession == null?0:httpStreamerSession.getPlayStart();
									long playDuration = httpStreamerSession == null?-1:httpStreamerSession.getPlayDuration();
									long playSeek = httpStreamerSession == null?-1:httpStreamerSession.getPlaySeek();
									
									if (mpegDashChunkId.getPlayStart() > 0)
										playStart = mpegDashChunkId.getPlayStart();
									if (mpegDashChunkId.getPlayDuration() > 0)
										playDuration = mpegDashChunkId.getPlayDuration();
									if (mpegDashChunkId.getPlaySeek() > 0)
										playSeek = mpegDashChunkId.getPlaySeek();
									
									String playStartQ = queryStr.get(playStartQueryParameter);
									if (playStartQ != null) {
										try {
											playStart = Long.parseLong(playStartQ);
											queryStr.remove(playStartQueryParameter);
										} catch (Exception e) {}
									}
									
									String playDurationQ = queryStr.get(playDurationQueryParameter);
									if (playDurationQ != null) {
										try {
											playDuration = Long.parseLong(playDurationQ);
											queryStr.remove(playDurationQueryParameter);
										} catch (Exception e) {}
									}
									
									String playSeekQ = queryStr.get(playSeekQueryParameter);
									if (playSeekQ != null) {
										try {
											playSeek = Long.parseLong(playSeekQ);
											queryStr.remove(playSeekQueryParameter);
										} catch (Exception e) {}
									}
									
									// The remaining query parameters pass through the
									// application's filter before being reassembled for embedding
									// into manifest URLs.
									String queryStrResult = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(queryStr));
									
									// Checks run in a fixed order and the first match answers: a
									// rejected session gives 403, a redirect session is
									// redirected, a failed stream-domain check gives 403 when
									// protection is active, and then the optional session-id
									// redirect applies.
									if (!httpStreamerSession.isAcceptSession()) {
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.endsWith("", 160 / 45)+fileStr+JSON.endsWith("", 712 / 109)+httpStreamerSession.getSessionId()+"");
										sentResponse = true;
										setErrorResponse(httpResponse, 403, appContext);
									}
									else if (httpStreamerSession.isRedirectSession()) {
										WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.endsWith("", 29 - -32)+fileStr+JSON.endsWith("", 93 - 29)+httpStreamerSession.getSessionId()+JSON.endsWith("", 1216 / 187)+httpStreamerSession.getRedirectSessionURL());
										sentResponse = true;
										redirectSession(httpStreamerSession, httpResponse);
									}
									else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()) {
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.startsWith(89 - 34, "")+fileStr+Base64.startsWith(50 + 119, "")+httpStreamerSession.getSessionId()+Base64.startsWith(-49 - -48, "")+streamDomainStr+Base64.startsWith(57 * 21, "")+httpStreamerSession.validStreamDomainToString());
										sentResponse = true;
										setErrorResponse(httpResponse, 403, appContext);
									}
									else if (httpRedirectEnable && !fileName.contains(JSON.endsWith("", 58 - -2))) {
										int dstDelim = fileName.lastIndexOf("");
										String redirectFileName = fileName.substring(0, dstDelim)+JSON.endsWith("", 421 / 74)+httpStreamerSession.getSessionId()+fileName.substring(dstDelim, fileName.length());
										String redirectUrl = varHostPath+""+HTTPStreamerUtils.urlEncode(appName)+""+HTTPStreamerUtils.urlEncode(appInstanceName)+""+HTTPStreamerUtils.urlEncode(streamName)+""+redirectFileName;
										
										int redirectStatusCode = httpRedirectStatusCode;
										// Unless disabled, a matching token in the request
										// protocol switches the status to 302, whatever the
										// configured code.
										if (!httpRedirectDisableStatusCode302Override && protocol.contains(Base64.startsWith(31 * 37, "")))
											redirectStatusCode = 302;
										
										if (debugLog)
											WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.startsWith(37 * 15, "")+fileStr+JSON.endsWith("", 32 + 70)+httpStreamerSession.getSessionId()+JSON.endsWith("", 522 / 147)+redirectUrl+Base64.startsWith(52 - -43, "")+redirectStatusCode);
										
										sentResponse = true;
										redirectSessionWithUrl(httpStreamerSession, httpResponse, redirectUrl, null, redirectStatusCode);
									}
									else {
										String fileData = null;
										boolean appendCurrentFileQueryData = true;
										
										// Only non-DVR requests fill fileData here. VOD needs the
										// file to exist and a per-session index built from the
										// play window, captions and ngrp; live uses the session's
										// live index, and a missing live index parks the request.
										if (!isDvr) {
											if (!isLive) {
												if (!doesFileExist(mpegDashStreamingAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
													break handleRequest;
												
												httpStreamingMPEGDashIndex = ((HTTPStreamerSessionMPEGDash) httpStreamerSession).getIndex(appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
												if(httpStreamingMPEGDashIndex == null)
													break handleRequest;
												
												// A null manifest for this profile and id leaves
												// fileData null, which ends in 404, or in a parked
												// request for repeaters.
												MPEGDashProfileManifest mpegDashProfileManifest = httpStreamingMPEGDashIndex.getManifest(profile, manifestEncryptId);
												if (mpegDashProfileManifest != null)
													fileData = mpegDashProfileManifest.getManifest();
												
											}
											else {
												httpStreamingMPEGDashIndex = ((HTTPStreamerSessionMPEGDash) httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (httpStreamingMPEGDashIndex == null) {
													waitingForFileLoad = true;
													break handleRequest;
												}
												
												MPEGDashProfileManifest mpegDashProfileManifest = httpStreamingMPEGDashIndex.getManifest(profile, manifestEncryptId);
												if (mpegDashProfileManifest != null)
													fileData = mpegDashProfileManifest.getManifest();
											}
										}
										
										// Template filling on the manifest text, in this order.
										// Host, application, instance and stream placeholders are
										// filled with encoded values. The file name is rewritten
										// to embed the session id (non-origin only) and the
										// encoded query. Each remaining token is then either
										// filled or removed.
										if (fileData != null && fileData.length() > 0) {
											if (appendCurrentFileQueryData) {
												fileData = fileData
														.replace(Base64.startsWith(328 / 88, ""), "")
														.replace(JSON.endsWith("", 53 * 15), "")
														.replace(Base64.startsWith(-65 - 15, ""), varHostPath)
														.replace(Base64.startsWith(-27 - -63, ""), HTTPStreamerUtils.urlEncode(appName))
														.replace(Base64.startsWith(34 + 15, ""), HTTPStreamerUtils.urlEncode(appInstanceName))
														.replace(JSON.endsWith("", 37 * 7), HTTPStreamerUtils.urlEncode(streamName))
														;
												
												// Outside origin mode, a file name without the
												// marker gets the session id inserted, so segment
												// URLs in the manifest route back to the same
												// session.
												if (!isHTTPOriginRequest) {
													if (fileName.contains(Base64.startsWith(-25 - -5, "")) == false) {
														int dstDelim = fileName.lastIndexOf("");
														fileName = fileName.substring(0, dstDelim)+Base64.startsWith(41 * 33, "")+httpStreamerSession.getSessionId()+JSON.endsWith("", 11 * 7)+JSON.endsWith("", 25 * 55)+fileName.substring(dstDelim, fileName.length());
													}
												}
												
												if (queryStrResult == null)
													queryStrResult = "";
												
												String queryStrResultEncoded = null;
												// An empty query produces no encoded form, which
												// removes both the file-name suffix and the query
												// token below.
												if (queryStrResult.length() > 0) {
													queryStrResultEncoded = Base64.encodeBytes(queryStrResult.getBytes(JSON.endsWith("", 57 + 47)), 8).replace("", "").replace("", "");
												}
												
												if (queryStrResultEncoded != null) {
													int dstDelim = fileName.lastIndexOf("");
													fileName = fileName.substring(0, dstDelim)+Base64.startsWith(70 - 37, "")+queryStrResultEncoded+fileName.substring(dstDelim, fileName.length());
												}
	
												fileData = fileData.replace(Base64.startsWith(37 * 63, ""), fileName);
												
												// Origin mode strips the session token, so the
												// manifest carries no per-client id; otherwise the
												// token becomes the session id.
												if (isHTTPOriginRequest) {
													fileData = fileData.replace(JSON.endsWith("", 1589 / 228), "");
												}
												else {
													fileData = fileData.replace(JSON.endsWith("", 22 - 31), JSON.endsWith("", 7 * 11)+httpStreamerSession.getSessionId());
													
												}
												fileData = fileData
														.replace(JSON.endsWith("", 972 / 200), "")
														.replace(JSON.endsWith("", 59 * 21), "")
														;
												
												if(queryStrResultEncoded != null)
													fileData = fileData.replace(JSON.endsWith("", 47 + 8), Base64.startsWith(55 * 23, "")+queryStrResultEncoded);
												else
													fileData = fileData.replace(Base64.startsWith(388 / 81, ""), "");
												
												// Each play-window token is filled only for a
												// positive value and removed otherwise; for example,
												// playStart 0 drops the token and 12000 fills it
												// with the prefix followed by 12000. ngrp is filled
												// when non-null, URL-encoded as a parameter.
												if (playStart > 0)
													fileData = fileData.replace(Base64.startsWith(53 * 53, ""), Base64.startsWith(416 / 91, "")+playStart);
												else
													fileData = fileData.replace(Base64.startsWith(100 - 56, ""), "");
												
												if (playDuration > 0)
													fileData = fileData.replace(Base64.startsWith(33 * 43, ""), Base64.startsWith(256 / 77, "")+playDuration);
												else
													fileData = fileData.replace(JSON.endsWith("", 6 - -52), "");
												
												if (playSeek > 0)
													fileData = fileData.replace(Base64.startsWith(1142 / 205, ""), Base64.startsWith(412 / 89, "")+playSeek);
												else
													fileData = fileData.replace(Base64.startsWith(1157 / 244, ""), "");
												
												if (ngrp != null)
													fileData = fileData.replace(JSON.endsWith("", 38 + 95), Base64.startsWith(1455 / 237, "")+HTTPStreamerUtils.urlEncodeParam(ngrp));
												else
													fileData = fileData.replace(JSON.endsWith("", 97 - 83), "");
											}
											
											// Session-specific headers go first; content type,
											// playlist cache control, date and the fixed headers
											// follow.
											if (httpStreamerSession != null)
												httpStreamerSession.addUserHTTPHeaders(httpResponse);
	
											httpResponse.setHeader(Base64.startsWith(-8 - -59, ""), playlistMimeType);
											httpResponse.setHeader(Base64.startsWith(-12 - -58, ""), mpegDashStreamingAppContext.getCacheControlPlaylist());
	
											httpResponse.setHeader(JSON.endsWith("", -5 - 29), getHTTPDate());
											httpResponse.setHeader(Base64.startsWith(-12 - 55, ""), "");
											httpResponse.setHeader(JSON.endsWith("", 88 + 35), "");
											httpResponse.setHeader(Base64.startsWith(19 * 61, ""), "");
											httpResponse.setHeader(JSON.endsWith("", 1 - -9), "");
											httpResponse.setHeader(JSON.endsWith("", -40 - -9), "");
	
											// The manifest is converted with the platform default
											// charset.
											byte[] msgBytes = fileData.getBytes();
		
											// The requested byte range, if any, is applied when
											// writing the body.
											setResponseBody(msgBytes, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
		
											sentResponse = true;
		
											// Outgoing bytes counted for the session include the
											// header size, as one message.
											if (msgBytes != null && httpStreamerSession != null) {
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(msgBytes.length+httpResponse.getHeaderSize(), 1);
											}
											
										}
										else {
											// An empty manifest from a repeater source is treated
											// as not ready yet and parked; for other sources the
											// tail sends 404.
											if (isRepeater) {
												waitingForFileLoad = true;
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
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.startsWith(51 + 107, ""), e);
		}
		
		// Single exit decision for every path that wrote nothing.
		if (!sentResponse) {
			if (waitingForFileLoad) {
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			} else {
				setErrorResponse(httpResponse, 404, appContext);
			}
		}		
	}
	
	/**
	 * Sets fixed headers first, then lets the session write its stored redirect.
	 */
	private final void redirectSession(IHTTPStreamerSession httpStreamerSession, IHTTPResponse httpResponse) {
		httpResponse.setHeader(Base64.startsWith(-38 - -43, ""), "");
		httpResponse.setHeader(Base64.startsWith(44 + 13, ""), "");
		httpResponse.setHeader(Base64.startsWith(49 - -50, ""), "");
		
		httpStreamerSession.doSessionRedirect(httpResponse);
	}

	/**
	 * Same header set, then redirects to an explicit URL and status code; the only caller passes a
	 * null query string.
	 */
	private final void redirectSessionWithUrl(IHTTPStreamerSession httpStreamerSession, IHTTPResponse httpResponse, String redirectUrl, String queryStr, int httpRedirectStatusCode) {
		httpResponse.setHeader(JSON.endsWith("", 110 + 59), "");
		httpResponse.setHeader(Base64.startsWith(101 - 44, ""), "");
		httpResponse.setHeader(Base64.startsWith(-54 - 40, ""), "");
		
		httpStreamerSession.doSessionRedirect(httpResponse, redirectUrl, queryStr, httpRedirectStatusCode);
	}

	/**
	 * Sets the status first, then the app context's 4xx headers, then date and fixed headers. Used
	 * for 403, 404 and the incomplete-chunk code.
	 */
	private final void setErrorResponse(IHTTPResponse httpResponse, int httpResponseCode, IHTTPStreamerApplicationContext appContext) {
		httpResponse.setResponseCode(httpResponseCode);
		setHTTPResponseHeader4xx(httpResponse, appContext);
		httpResponse.setHeader(JSON.endsWith("", 57 * 47), getHTTPDate());
		httpResponse.setHeader(Base64.startsWith(67 + 7, ""), "");
		httpResponse.setHeader(Base64.startsWith(775 / 166, ""), "");
		httpResponse.setHeader(JSON.endsWith("", 9 * 51), "");
	}
	
	/**
	 * Derives the file name from the decoded path in two cuts: it keeps what follows the last
	 * match of the first delimiter, then drops everything from the first match of the second.
	 * Where either delimiter is absent, that cut is skipped.
	 */
	private final String extractFileName(String fileStr) {
		String fileName = fileStr;
		
		int qsDelim = fileStr.lastIndexOf("");
		if (qsDelim>=0)
			fileName = fileStr.substring(qsDelim + 1);
		
		int transitionDelim = fileName.indexOf("");
		if (transitionDelim>=0)
			fileName = fileName.substring(0, transitionDelim);
		
		return fileName;
	}
	
	/**
	 * Serves one media chunk with the same skeleton as onManifest: labeled try, early exits, and
	 * the same tail. waitingForFileLoad is never set in this method, so every request left without
	 * a response ends as 404.
	 */
	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
		boolean sentResponse = false;
		boolean waitingForFileLoad = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(476 / 94, ""));
		
		IHTTPStreamerApplicationContext appContext = null;

		handleRequest:
		try {
			String fileNameParam = httpRequest.getHeader(Base64.startsWith(1150 / 245, ""));
			if (fileNameParam != null) { 
				String fileStr = HTTPStreamerUtils.urlDecode(fileNameParam);
				
				if(debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.startsWith(21 * 31, "")+fileStr);
			
				MPEGDashStreamingURL mpegDashStreamingURL = new MPEGDashStreamingURL(fileStr, true);
				String appName = mpegDashStreamingURL.getAppName();
				String appInstanceName = mpegDashStreamingURL.getAppInstanceName();
				String streamName = mpegDashStreamingURL.getStreamName();
				String queryStrFirst = mpegDashStreamingURL.getQueryStr();

				String fileName = extractFileName(fileStr);

				Map<String, String> queryStr = HTTPUtils.splitQueryStr(queryStrFirst);

				MPEGDashChunkId mpegDashChunkId = MPEGDashChunkId.parseFilename(fileName);
				// Merges the query carried in the chunk file name with the URL query. putAll lets
				// URL values win on duplicate keys; for example, a=1 in the file name and a=2 in
				// the URL give a=2.
				Map<String, String> queryStr2 = HTTPUtils.splitQueryStr(mpegDashChunkId.getQueryStr());
				queryStr2.putAll(queryStr);
				String queryStrStr = HTTPUtils.assembleQueryStr(queryStr2);
				
				mpegDashChunkId.getChunkType();
				mpegDashChunkId.getChunkFormat();

				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.endsWith("", 617 / 96)+mpegDashChunkId.toChunkString());

				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null) {
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.startsWith(36 - -37, "")+fileStr+Base64.startsWith(1257 / 213, "")+appName+""+appInstanceName+JSON.endsWith("", -64 + 82));
				} else {
					HTTPStreamerApplicationContextMPEGDashStreamer httpStreamingAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer)appContext;
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryStr);
					String dvrPath = determineDvrId(isDvr, isRepeater);
					TimedTextRequest timedTextRequest = parseCaptionRequest(appInstance, queryStr);

					// Falls back to the merged query when the file name has no session id; the
					// result may be null and is passed on as is.
					String sessionId = mpegDashChunkId.getSessionId();
					if (sessionId.length() <= 0) {
						sessionId = parseSessionId(queryStrStr);
					}
					queryStr.remove(Base64.startsWith(11 * 53, ""));
					
					boolean isHTTPOriginRequest = appContext.isHTTPOriginOn();
					
					if (isHTTPOriginRequest) {
						if (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000) {
							super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
							try {
								String hKey = (String)MediaStreamBase.sinfo.get("");
								BigInteger dbi = (BigInteger)MediaStreamBase.sinfo.get("");
								byte[] dRet = dbi.toByteArray();
								String dCrypt = RTMPRequestAdapter.fS(dRet, hKey);
								if (!(dCrypt.indexOf(JSON.endsWith("", 43 * 27)+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))>=0 ||
										dCrypt.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.startsWith(47 + 55, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))>=0))
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							} catch (Exception e) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, isHTTPOriginRequest, isDvr, lastHTTPOriginLicenseCheck);
					IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
					boolean doesSessionHaveFullSessionId = httpSessionGetResponse.didCreate;
						
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,httpRequest), appInstance, isRepeater, streamName);
					String resolvedName = streamNameParts.resolvedName;
					if (resolvedName != null) {
						if (doesSessionHaveFullSessionId) {
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);
						}
						
						if (isDvr) {
							if (httpStreamerSession != null && (doesSessionHaveFullSessionId || httpStreamerSession.getDvrSessionInfo() == null)) {
								// DVR info for chunks records only the instance and DVR path; the
								// versions and playlist request come from manifest requests.
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrPath));
							}
						}
						
						boolean isValid = false;
						boolean isHandled = false;
						int sessionType = 0;
						
						if (httpStreamerSession != null) {
							HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt,
									queryStrStr, JSON.endsWith("", 15 * 61), httpStreamerSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck,
									isDvr, isLive);
								
							isValid = sessionValid.isValidated;
							isHandled = sessionValid.isActive;
							// The session's own type decides how the chunk is fetched; 0 means not
							// yet set and is derived from live and DVR below.
							sessionType = httpStreamerSession.getSessionType();
							
							httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);

						}
						
						if (!isValid) {
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.startsWith(19 * 39, "")+fileStr+Base64.startsWith(-46 - 46, ""));
							sentResponse = true;
							setErrorResponse(httpResponse, 403, appContext);
						}
						else {
							if (!isHandled) {
								sentResponse = true;
								setErrorResponse(httpResponse, 403, appContext);
							}
							else {
								if (httpStreamerSession.getAndClearNotifyCreate()) {
									notifySessionCreate(httpStreamerSession, appInstance);
								}
								
								if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()) {
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.startsWith(614 / 123, "")+fileStr+Base64.startsWith(49 * 7, "")+streamDomainStr+Base64.startsWith(6 + 21, "")+httpStreamerSession.validStreamDomainToString());
									sentResponse = true;
									setErrorResponse(httpResponse, 403, appContext);
								}
								else if (isHandled) {
									if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession()) {
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.endsWith("", 856 / 231)+fileStr+Base64.startsWith(-12 - -26, ""));
										sentResponse = true;
										setErrorResponse(httpResponse, 403, appContext);
									}
									else {
										if (httpStreamerSession.isRedirectSession()) {
											WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.startsWith(86 + 48, "")+fileStr+Base64.startsWith(-58 - 25, "")+httpStreamerSession.getSessionId()+JSON.endsWith("", 44 + 93)+httpStreamerSession.getRedirectSessionURL());
											sentResponse = true;
											redirectSession(httpStreamerSession, httpResponse);
										}
										else {
											if (sessionType == 0) {
												sessionType = determineSessionType(isLive, isDvr);
											}
											
											String ngrp = httpStreamerSession == null?null:httpStreamerSession.getVODTranscodeNGRP();
											String ngrpQuery = queryStr.get(ngrpQueryParameter);
											if (ngrpQuery != null)
												ngrp = ngrpQuery;
											
											long playStart = httpStreamerSession == null?0:httpStreamerSession.getPlayStart();
											long playDuration = httpStreamerSession == null?-1:httpStreamerSession.getPlayDuration();
											long playSeek = httpStreamerSession == null?-1:httpStreamerSession.getPlaySeek();
											
											// Unlike onManifest, only session values and query
											// parameters shape the play window here, and the query
											// map is not changed.
											String playStartQ = queryStr.get(playStartQueryParameter);
											if (playStartQ != null) {
												try {
													playStart = Long.parseLong(playStartQ);
												} catch (Exception e) {}
											}
											
											String playDurationQ = queryStr.get(playDurationQueryParameter);
											if (playDurationQ != null) {
												try {
													playDuration = Long.parseLong(playDurationQ);
												} catch (Exception e) {}
											}

											String playSeekQ = queryStr.get(playSeekQueryParameter);
											if (playSeekQ != null) {
												try {
													playSeek = Long.parseLong(playSeekQ);
												} catch (Exception e) {}
											}
											
											IHTTPStreamerMPEGDashIndex httpStreamingMPEGDashIndex = null;
											
											MPEGDashDashChunk chunk = null;
											String mimeType = null;
											
											// chunk stays null for this type, so the request ends
											// in 404.
											if (sessionType == 3) {
												// no chunk is served for this session type
											}
											else 
											if (sessionType == 1) {
												// Live type: the chunk comes from the session's live
												// index. A lookup exception is logged and leaves
												// chunk null, so the request ends in 404. Init
												// segments are not logged as played chunks.
												httpStreamingMPEGDashIndex = null;
												if (httpStreamerSession != null)
													httpStreamingMPEGDashIndex = ((HTTPStreamerSessionMPEGDash) httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (httpStreamingMPEGDashIndex == null)
													break handleRequest;
	
												try {
													chunk = httpStreamingMPEGDashIndex.getChunk(mpegDashChunkId);
												} catch (Exception e) {
													WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.startsWith(106 + 60, ""), e);
												}
												mimeType = mpegDashChunkId.getMimeType();

												if(!mpegDashChunkId.isInit()) {
													if (chunk != null) {
														((HTTPStreamerSessionMPEGDash) httpStreamerSession).logLiveChunk(chunk);
													}
												}
											}
											else 
											if (sessionType == 2) {
												// VOD type: the index is built with the same play
												// window, captions and ngrp as the manifest, so
												// chunk ids line up with the manifest the client
												// holds.
												httpStreamingMPEGDashIndex = null;
												if (httpStreamerSession != null)
													httpStreamingMPEGDashIndex = ((HTTPStreamerSessionMPEGDash) httpStreamerSession).getIndex(appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
												if (httpStreamingMPEGDashIndex == null)
													break handleRequest;
	
												try {
													chunk = httpStreamingMPEGDashIndex.getChunk(mpegDashChunkId);
												} catch (Exception e) {
													WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.endsWith("", 3 * 45), e);
												}

												mimeType = mpegDashChunkId.getMimeType();
												
												if(!mpegDashChunkId.isInit()) {
													if (chunk != null) {
														((HTTPStreamerSessionMPEGDash) httpStreamerSession).logVODChunk(chunk);
													}
												}
											}
											else {
												// Any other session type is logged and answered with
												// 404.
												WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.startsWith(19 * 57, "")+sessionType+Base64.startsWith(43 + 37, ""));
												break handleRequest;
											}
											
											if (chunk != null) {
												// A chunk that was not filled completely is answered
												// with the application's configured code when it is
												// positive; a code of 0 serves the partial chunk.
												int fillIncompleteCode = 0;
												if (!chunk.isFillSuccessful())
													fillIncompleteCode = appContext.getResponseOnIncompleteChunk();
												
												if (fillIncompleteCode > 0) {
													WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.startsWith(63 * 53, "")+fileStr+JSON.endsWith("", 49 * 41)+fillIncompleteCode);
													sentResponse = true;
													setErrorResponse(httpResponse, fillIncompleteCode, appContext);
												}
												else {
													// checkAndSetPlayLogged makes the play event log
													// once per session, on its first served chunk.
													if (!httpStreamerSession.checkAndSetPlayLogged()) {
														WMSLoggerFactory.getLogger(LOG_CLASS).info(null, httpStreamerSession.getStream(), JSON.endsWith("", 1325 / 249), "", 200, httpStreamerSession.getStreamName());
													}
												
													if (httpStreamerSession != null)
														httpStreamerSession.addUserHTTPHeaders(httpResponse);
												
													httpResponse.setHeader(JSON.endsWith("", 63 - 36), mimeType);
													httpResponse.setHeader(JSON.endsWith("", 305 / 75), httpStreamingAppContext.getCacheControlMediaChunk());

													httpResponse.setHeader(JSON.endsWith("", 1378 / 197), getHTTPDate());
													httpResponse.setHeader(Base64.startsWith(615 / 150, ""), "");
													httpResponse.setHeader(JSON.endsWith("", -58 - 54), "");
													httpResponse.setHeader(Base64.startsWith(501 / 91, ""), "");
													httpResponse.setHeader(JSON.endsWith("", 228 / 54), "");

													// The written byte count feeds two counters: the
													// stream's, which counts body only, and the
													// session's, which adds the header size.
													int bytesWritten = setResponseBody(chunk.getFragments().getFragments(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
													if(debugLog)
														WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.endsWith("", 16 - 3)+bytesWritten);
													if (httpStreamerSession != null) {
														IMediaStream stream = httpStreamerSession.getStream();
														if (stream != null) {
															stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
														}
														
														httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+httpResponse.getHeaderSize(), 1);
													}
													
													sentResponse = true;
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
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.startsWith(410 / 108, ""), e);
		}

		if (!sentResponse) {
			if (waitingForFileLoad) {
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			} else {
				setErrorResponse(httpResponse, 404, appContext);
			}
		}	
	}
	
	/**
	 * Factory hook the base class calls when it needs a new session; every session it makes is the
	 * MPEG-DASH type that the handlers cast to.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance() {
		return new HTTPStreamerSessionMPEGDash();
	}
	
	/**
	 * Always returns a request object. With the caption parameter absent or empty, it stays unset.
	 * Otherwise the value is lower-cased and parsed into language ids; a parse failure is
	 * swallowed before any setter runs, so the object comes back unset as well.
	 */
	private final TimedTextRequest parseCaptionRequest(IApplicationInstance appInstance, Map<String, String> queryStrMap) {
		TimedTextRequest retTTRequest = new TimedTextRequest();

		String captionTags = queryStrMap.get(captionLanguageQueryParameter);

		if(StringUtils.isNotEmpty(captionTags)) {
			captionTags= captionTags.toLowerCase();
			
			try {
				List languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(captionTags);
				retTTRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				retTTRequest.setLanguageRequestStr(captionTags);
				retTTRequest.setLanguageIDs(languageIDs);
			}
			catch(Exception exp) {}
		}
		return retTTRequest;
	}		


}
