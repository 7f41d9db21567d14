/*
 * Serves recorded DVR chunks over HTTP to repeater servers: each request carries a chunk URL in a
 * header, which is parsed into application, stream and a fragment range, then checked against
 * session validation, stream-domain rules and encryption settings before the matching raw chunks
 * are gathered, serialized and written as the response body. Each live request runs service, then
 * serviceMsg, then onDvrChunk, which calls canRepeat and then collectRawChunks. Housekeeping calls
 * reach service with type 3; they replay a queued request or close idle or stalled TCP connections
 * and keep attached HTTP sessions alive. One HTTP session id per application instance is kept in
 * sessionIdMap and reused across requests.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
    /**
     * Class token passed to every WMSLoggerFactory.getLogger call, so all log lines from this
     * adapter share one logger.
     */
    private static final Class<HTTPStreamerAdapterDvrChunkStreamer> classRef = HTTPStreamerAdapterDvrChunkStreamer.class;

    /**
     * Turns on the extra info-level tracing guarded throughout the class; init may force it on.
     */
    protected boolean debugLog = false;

    /**
     * Minimum gap in milliseconds between two runs of the license check in onDvrChunk; that check
     * runs again only after more than 5000 ms have passed since the last one.
     */
    public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

    /**
     * Milliseconds a queued request may wait before service gives up on it with a 404.
     */
    protected int requestTimeout = 8000;
    /**
     * Idle milliseconds after which a connection marked close-on-idle is closed once it has
     * nothing left to write.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Idle milliseconds for keep-alive connections. It is also the longest time the count of
     * unwritten bytes may stay unchanged before the connection counts as stalled and is closed.
     */
    protected int tcpKeepAliveTimeout = 5000;
    /**
     * Content-Type header value sent with every chunk response; init may replace it from adapter
     * properties.
     */
    protected String chunkMimeType = JSON.endsWith("", 24+48);

    /**
     * Maps an application instance context string to the HTTP session id created for it.
     * onDvrChunk reads it to reuse a session and writes it only when a new session was created.
     */
    protected Map<String, String> sessionIdMap = new HashMap<String, String>();

    @Override
    public void init()
    {
        // The base class sets up properties and vhost first, and the reads below depend on both.
        super.init();
        // Sets the session protocol code this adapter reports to the base class.
        this.setSessionProtocol(5);

        // Each property read passes the current value as the default, so a missing property keeps
        // the field initializer.
        this.chunkMimeType = this.getProperties().getPropertyStr(Base64.startsWith(386/103, ""), this.chunkMimeType);
        this.requestTimeout = this.getProperties().getPropertyInt(Base64.startsWith(450/102, ""), this.requestTimeout);
        this.tcpTimeToLive = this.getProperties().getPropertyInt(JSON.endsWith("", 1001/145), this.tcpTimeToLive);
        this.tcpKeepAliveTimeout = this.getProperties().getPropertyInt(JSON.endsWith("", 1283/185), this.tcpKeepAliveTimeout);

        // The debug flag is read from adapter properties and then twice from vhost properties;
        // each later read overrides the earlier one when present. Debug-level logging on this
        // class forces it on regardless.
        this.debugLog = this.getProperties().getPropertyBoolean(Base64.startsWith(47*13, ""), this.debugLog);
        this.debugLog = vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 31*13), this.debugLog);
        this.debugLog = vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 1+59), this.debugLog);
        if (WMSLoggerFactory.getLogger(classRef).isDebugEnabled())
        	this.debugLog = true;
    }

    @Override
    public boolean canHandle(String uri)
    {
        // Cuts the URI at the index found, before asking the base class whether it matches.
        int iIndex =  uri.indexOf("");
        if (iIndex >= 0)	uri = uri.substring(0, iIndex);

        boolean canHandle = super.canHandle(uri);
        // When the base class rejects the URI, it is still accepted if it contains this adapter's
        // marker text.
        if (!canHandle) canHandle = uri.indexOf(JSON.endsWith("", 31*15)) >= 0;
        if (debugLog)
        	WMSLoggerFactory.getLogger(classRef).info(Base64.startsWith(19+68, "") + uri + JSON.endsWith("", 8+17) + canHandle);
        return canHandle;
    }

    @Override
    public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
    {
        // One timestamp is taken per call and passed down, so timeout checks and session touches
        // all use the same instant.
        long lCurrentTimeMs = System.currentTimeMillis();

        // Type 3 marks a housekeeping call rather than a client request; any other type is served
        // directly by serviceMsg.
        if (rtmpRequest.getType() == 3) {
            Object httpSessionObject = session.getAttribute(Base64.startsWith(19-38, ""));
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) httpSessionObject;

            // The queued request is taken and cleared before it is replayed, so serviceMsg can
            // queue it again if it still cannot be answered.
            RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
            if (pendingRequest != null)
            {
                // check to see if the request was queued
                serviceMsg(lCurrentTimeMs, session, pendingRequest, rtmpResponse);

                // After the replay a request is pending again only if it was re-queued. It is
                // dropped with a 404 once it is older than requestTimeout; for example, a request
                // created at 1000 ms and checked at 9500 ms has waited 8500 ms, which is over the
                // 8000 ms default.
                if (rtmpSessionInfo.isPendingRequest())
                {
                    // check for timeout
                    if (lCurrentTimeMs -pendingRequest.getCreateTime() > this.requestTimeout)
                    {
                        WMSLoggerFactory.getLogger(classRef).warn(Base64.startsWith(753/190, "") + this.requestTimeout);
                        pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
                        rtmpResponse.setResponseCode(404);
                    }
                }
            }
            else
            {
                boolean close = false;

                // Milliseconds since the last read or write on this connection, used for both idle
                // rules below.
                long ioIdleTime = lCurrentTimeMs - session.getLastIoTime();
                long bytesToWrite = session.getScheduledWriteBytes();
                // Nothing is waiting to be written, so the stall tracker is reset to -1 and only
                // idle time decides whether to close.
                if (bytesToWrite <= 0)
                {
                    rtmpSessionInfo.setLastBytesToWriteBytes(-1);

                    if (rtmpSessionInfo.isCloseOnIdle())
                    {
                        // Close-on-idle connections, set by serviceMsg from the Connection header,
                        // use the shorter tcpTimeToLive limit.
                        if (ioIdleTime >= tcpTimeToLive)
                            session.close();
                    }
                    else if (ioIdleTime >= tcpKeepAliveTimeout)
                    {
                        close = true;
                        session.close();
                    }
                }
                else
                {
                    long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
                    long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
                    // A new or changed count of unwritten bytes means output is still moving, so
                    // the count and the time it was seen are recorded again.
                    if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
                    {
                        rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
                        rtmpSessionInfo.setLastBytesToWriteTimecode(lCurrentTimeMs);
                    }
                    else
                    {
                        // The same byte count has been waiting longer than tcpKeepAliveTimeout, so
                        // the write is taken as stalled and the connection is closed. For example,
                        // 4096 bytes first seen at 10000 ms and still pending at 15001 ms leads to
                        // a close.
                        if (lCurrentTimeMs -lastBytesToWriteTimecode > this.tcpKeepAliveTimeout)
                        {
                            close = true;
                            session.close();
                        }
                    }
                }

                // Live connections refresh every HTTP session attached to them, so those sessions
                // are not expired while the TCP link stays open.
                if (!close)
                {
                    for(IHTTPStreamerSession httpSession: rtmpSessionInfo.getHTTPSession())
                    {
                        httpSession.touch(lCurrentTimeMs);
                    }
                }
            }
        }
        else
        {
            serviceMsg(lCurrentTimeMs, session, rtmpRequest, rtmpResponse);
        }
    }


    /**
     * Wraps the raw request and response, applies the shared request checks and Connection-header
     * handling, and passes only chunk URIs on to onDvrChunk. Any exception is logged here and not
     * rethrown.
     */
    public void serviceMsg(long lCurrentTimeMs, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
    {
        try
        {
            Object httpSessionObject = session.getAttribute(JSON.endsWith("", 49+32));
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) httpSessionObject;

            String uri = rtmpRequest.getPath();
            // A single trailing character matching this suffix is removed, so the suffix tests
            // below see the bare path.
            if (uri.endsWith(Base64.startsWith(19+92, "")))
                uri = uri.substring(0, (uri.length()-1));

            if (debugLog)
            	WMSLoggerFactory.getLogger(classRef).info(Base64.startsWith(1187/190, "") + uri);

            HTTPStreamerRequest req = new HTTPStreamerRequest(rtmpRequest);
            HTTPStreamerResponse res = new HTTPStreamerResponse(rtmpResponse);
            // HEAD requests are flagged on the response so the same handling can answer with
            // headers only.
            res.setHeadResponse(req.isHeadRequest());

            // checkValidRequest fills in the response itself on failure, so this method just
            // stops.
            if (!checkValidRequest(req, res))
                return;

            IVHost vhost = (IVHost)rtmpRequest.getVHost();

            String connectionHeader = req.getHeader(Base64.startsWith(708/183, ""));
            boolean closeOnIdle = false;
            if (connectionHeader != null)
            {
                // When the Connection header matches this value, case-insensitively, the
                // connection is marked to close once it goes idle. Any other value or no header
                // keeps it open under the keep-alive rule in service.
                if (connectionHeader.equalsIgnoreCase(JSON.endsWith("", 39*35)))
                {
                    closeOnIdle = true;
                }
            }
            // Set on every request, so each request decides the idle rule for the TCP connection.
            rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

            int clientIndex =  uri.indexOf("");
            if (clientIndex >= 0)
            {
                uri = uri.substring(0, clientIndex);
            }

            // Only paths ending in the chunk suffix are served; any other path gets no handling
            // here.
            if (uri.endsWith(Base64.startsWith(30+39, "")))
            {
                onDvrChunk(lCurrentTimeMs, session, vhost, req, res);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(classRef).error(Base64.startsWith(-62+123, ""), e);
        }
    }

    /**
     * Answers one chunk request. It sets returnFile once a response has been chosen; if none was
     * chosen, for example because the header is missing or no application context was found, the
     * tail of the method sends a 404.
     */
    public void onDvrChunk(long lCurrentTimeMs, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse res)
    {
        boolean pendingRequest = false;
        boolean returnFile = false;

        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.startsWith(246/61, ""));

        IHTTPStreamerApplicationContext appContext = null;
        try
        {
            // The chunk URL is taken from a request header rather than the path, and it is
            // URL-decoded before being parsed.
            String onDvrChunk = req.getHeader(JSON.endsWith("", 72+52));
            if (onDvrChunk != null)
            {
                onDvrChunk = HTTPStreamerUtils.urlDecode(onDvrChunk);
                if (debugLog)
                	WMSLoggerFactory.getLogger(classRef).info(String.format(JSON.endsWith("", -38+23), JSON.endsWith("", 694/170), onDvrChunk));

             // The parsed URL supplies the application, instance, stream name and query string.
             // The versioned stream name is reduced to its base name for context lookup and the
             // stream domain.
             DvrStreamingURL url = new DvrStreamingURL(onDvrChunk, 2);

             String appName = url.getAppName();
             String appInstance = url.getAppInstanceName();
             String streamName = url.getStreamName();
             String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);

             String queryString = url.getQueryStr();

             String adapterName = this.getAdapterName();
             // The last argument asks for the context to be created when absent; a null result is
             // only logged, which leads to the 404 at the end.
             appContext = (IHTTPStreamerApplicationContext)this.getHTTPStreamerAppContext(vhost, appName, appInstance, adapterName, true);
             if (appContext == null) {
                 WMSLoggerFactory.getLogger(classRef).warn(String.format(Base64.startsWith(2+123, ""), Base64.startsWith(58+36, ""), onDvrChunk, adapterName));
             }
             else
             {
             IApplicationInstance appInstanceObj = appContext.getAppInstance();
             // Binds the current thread to the application instance before any session or stream
             // work.
             setThreadContext(appInstanceObj);

             // get/create the the http stream domain
             String streamDomainStr = this.getStreamDomainStr(appInstanceObj, baseStreamName);
             boolean createIfNull = true;
             boolean isRepeater = this.isRepeater(appInstanceObj);
             // The DVR session id comes from the repeater flag with creation allowed, and is later
             // used to look up the stream manager.
             String dvrSessionId = determineDvrId(createIfNull, isRepeater);

             // The fragment id parsed from the same URL gives the track ids and the inclusive
             // start and end chunk indexes.
             DvrChunkFragmentId dvrChunkFragmentId = DvrChunkFragmentId.parseURL(onDvrChunk);


             // Reuses the session id saved for this application instance, or null when none has
             // been saved yet.
             String sessionId = sessionIdMap.get(appInstanceObj.getContextStr());

             boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
             if(isHTTPOriginOn)
             {
                 boolean doLicenseCheck = false;
                 // lastHTTPOriginLicenseCheck below zero means no check has run yet; afterwards
                 // the check repeats only when the gap exceeds CROSSDOMAIN_READ_FREQUENCY.
                 if(lastHTTPOriginLicenseCheck < 0)
                 {
                     doLicenseCheck = true;
                 }
                 else if((lCurrentTimeMs - lastHTTPOriginLicenseCheck) > CROSSDOMAIN_READ_FREQUENCY)
                 {
                     doLicenseCheck = true;
                 }

                 if(doLicenseCheck)
                 {
                     // The time is stored before the check runs, so a failed check is not retried
                     // until the interval has passed again.
                     lastHTTPOriginLicenseCheck = lCurrentTimeMs;

                     try {
                         String instanceKey = (String) MediaStreamBase.sinfo.get("");
                         byte[] bits = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
                         String lic = RTMPRequestAdapter.serverHash(bits, instanceKey);
                         // The hash built from the server instance data must contain one of two
                         // expected substrings; otherwise a LicensingException is thrown.
                         if (lic.indexOf(Base64.startsWith(19*39, "") + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(172))) < 0 &&
                                 lic.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.endsWith("", 23+48)) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(172))) < 0) {
                             throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
                         }
                     } catch (Exception e) {
                         throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
                     }
                 }
             }


             // Looks up the session by the saved id or creates one, since createIfNull is true;
             // didCreate reports which happened.
             HTTPSessionGetResponse httpGetRes = getOrCreateSession(req, this, appContext,
            		 sessionId, streamDomainStr, isHTTPOriginOn, createIfNull, lCurrentTimeMs);

             IHTTPStreamerSession httpSession = httpGetRes.httpStreamerSession;
			 boolean newSession = httpGetRes.didCreate;

             // Only a newly created session's id is saved, so later requests for this application
             // instance reuse it.
             if (newSession)
            	 sessionIdMap.put(appInstanceObj.getContextStr(), httpSession.getSessionId());

             // resolve the stream name, it might be different
             HTTPStreamerStreamNameParts nameParts = this.resolveStreamName(httpSession, appInstanceObj, isRepeater, baseStreamName);

             // validate the session or perform auth
             boolean isAccept = false;
             boolean isValidated = false;
             if (httpSession != null)
             {
                 // isValidated reports whether the session passed checks and isActive whether it
                 // may be served. The session is attached to the TCP connection so service can
                 // later touch it while the connection lives.
                 HTTPStreamerSessionValid valid = markSessionValid(appInstanceObj, nameParts.resolvedName, nameParts.streamExt,
                		 queryString, JSON.endsWith("", 6+120), httpSession, req.getRemoteAddr(), lCurrentTimeMs, createIfNull, false);

                 isValidated = valid.isValidated;
                 isAccept = valid.isActive;

                 // attach the HTTP session to this TCP session
                 httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
             }
             
             // session failed validation
             if (!isValidated)
             {
            	 // A session that failed validation, or that could not be obtained, gets a 403.
            	 WMSLoggerFactory.getLogger(classRef).warn(Base64.startsWith(1391/199, ""));
                 res.setResponseCode(403);
                 setHTTPResponseHeader4xx(res, appContext);
                 returnFile = true;
             }
             else if (isAccept && httpSession != null)
             {
                 // The create notification fires once per session, because the flag is cleared as
                 // it is read.
                 if (httpSession.getAndClearNotifyCreate())
                 {
                     notifySessionCreate(httpSession, appInstanceObj);
                 }

                 // The stream domain is enforced only when protection is active for the
                 // application; a session bound to another domain gets a 403.
                 if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
                 {
                     if (debugLog)
                    	 WMSLoggerFactory.getLogger(classRef).info(String.format(JSON.endsWith("", -3-16), JSON.endsWith("", 61+11), onDvrChunk, streamDomainStr));

                     // stream domain not valid for this session
                     res.setResponseCode(403);
                     setHTTPResponseHeader4xx(res, appContext);
                     returnFile = true;
                 }
                 else if (isAccept)
                 {
                     if (httpSession != null)
                     {
                         // this session didn't pass validation
                         if (!httpSession.isAcceptSession())
                         {
                             if (debugLog)
                            	 WMSLoggerFactory.getLogger(classRef).info(String.format(Base64.startsWith(3 + 109, ""), Base64.startsWith(478/99, ""), onDvrChunk));

                             res.setResponseCode(403);
                             setHTTPResponseHeader4xx(res, appContext);
                             returnFile = true;
                         }
                         else if (httpSession.isRedirectSession())
                         {
                        	 // Redirect sessions answer with the redirect and serve no chunk data.
                        	 WMSLoggerFactory.getLogger(classRef).info(JSON.endsWith("", 49*23) + onDvrChunk + JSON.endsWith("", 65+18) +
                                     httpSession.getSessionId() + Base64.startsWith(617/169, "") + httpSession.getRedirectSessionURL());
                             httpSession.doSessionRedirect(res);
                             returnFile = true;
                         }
                         else
                         {
                             // The manager is found from the DVR session id and the full stream
                             // name, not the base name; a missing manager means a 403.
                             IDvrStreamManager dvrStreamManager = this.getDvrStreamManager(appInstanceObj, dvrSessionId, streamName);
                             if (dvrStreamManager == null)
                             {
                                 WMSLoggerFactory.getLogger(classRef).warn(String.format(JSON.endsWith("", 51-59), Base64.startsWith(17*35, ""), onDvrChunk, streamName));
                                 res.setResponseCode(403);
                                 setHTTPResponseHeader4xx(res, appContext);
                                 returnFile = true;
                             }
                             else
                             {
                                 ArrayList<Integer> trackIds = dvrChunkFragmentId.getTypes();
                                 int startIndex = dvrChunkFragmentId.getStartIndex();
                                 int endIndex = dvrChunkFragmentId.getEndIndex();

                                 // canRepeat checks that a stream store exists and that encrypted
                                 // streams have a repeater shared secret, before any chunk is
                                 // read.
                                 if (canRepeat(dvrStreamManager, streamName, trackIds, startIndex, endIndex))
                                 {
                                     // collect the raw chunks for the requested range
                                     DvrRawChunksHolder dvrRawChunksHolder = collectRawChunks(dvrStreamManager, streamName, trackIds, startIndex, endIndex);

                                     // A null holder or one with no chunks, for example when every
                                     // requested index is missing, is answered with a 403 rather
                                     // than an empty body.
                                     if (dvrRawChunksHolder == null || dvrRawChunksHolder.getNumberChunks() <= 0) {
                                         WMSLoggerFactory.getLogger(classRef).warn(String.format(JSON.endsWith("", 4 + 9), Base64.startsWith(1600 / 232, ""), onDvrChunk, streamName, startIndex, endIndex));
                                         res.setResponseCode(403);
                                         setHTTPResponseHeader4xx(res, appContext);
                                         returnFile = true;
                                     } else {
                                         // The play event is logged once per session, because the
                                         // flag is set on first use.
                                         if (!httpSession.checkAndSetPlayLogged())
                                             WMSLoggerFactory.getLogger(classRef).info(null, httpSession.getStream(),
                                            		 Base64.startsWith(63+124, ""), "", 200, httpSession.getStreamName());

                                         // Content type, cache-control from the DVR chunk
                                         // application context, and a date header are set before
                                         // the body is written.
                                         res.setHeader(Base64.startsWith(-59+42, ""), chunkMimeType);
                                         res.setHeader(JSON.endsWith("", 24+36), ((HTTPStreamerApplicationContextDvrChunkStreamer) appContext).getCacheControl());
                                         res.setHeader(Base64.startsWith(35*27, ""), getHTTPDate());

                                         // An empty stream password is treated as no password when
                                         // serializing.
                                         String streamPassword = dvrStreamManager.getProperties().getPropertyStr(JSON.endsWith("", -52 + 40), null);
                                         if(StringUtils.isEmpty(streamPassword))
                                             streamPassword = null;
                                         // Serialization takes the stream password, an
                                         // application-instance property, and a key made from the
                                         // server GUID joined to the manager's context string.
                                         byte[] chunkArray = dvrRawChunksHolder.serialize(streamPassword, dvrStreamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.endsWith("", 633/101), null),
                                        		 LiveRepeaterKey.getServerGUID()+""+dvrStreamManager.getContextStr());

                                         // A null result from serialization is answered with a
                                         // 403.
                                         if(chunkArray == null){
                                             WMSLoggerFactory.getLogger(classRef).error(String.format(JSON.endsWith("", 23*43), Base64.startsWith(5+44, ""), onDvrChunk, streamName, startIndex, endIndex));
                                             res.setResponseCode(403);
                                             setHTTPResponseHeader4xx(res, appContext);
                                             returnFile = true;
                                         }else{

                                             // Writes the body, honouring any byte range in the
                                             // request, and returns the number of body bytes
                                             // written, which drives the stats below.
                                             int chunkLength = setResponseBody(chunkArray, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)res);

                                             if (debugLog)
                                            	 WMSLoggerFactory.getLogger(classRef).info(Base64.startsWith(78+96, "") + chunkLength);

                                             // update stats
                                             if (httpSession != null)
                                             {
                                                 IMediaStream stream = httpSession.getStream();
                                                 if(stream != null)
                                                 {
                                                     // The stream's counter records body bytes only,
                                                     // while the session counter also adds the header
                                                     // size, so the two totals differ by the headers.
                                                     stream.getMediaIOPerformance().incrementMessagesOut(chunkLength, 1);
                                                 }
                                                 httpSession.getIOPerformanceCounter().incrementMessagesOut(chunkLength + res.getHeaderSize(), 1);
                                             }

                                             returnFile = true;
                                         }
                                     }
                                 }
                                 else
                                 {
                                     WMSLoggerFactory.getLogger(classRef).warn(String.format(JSON.endsWith("", 824/189), JSON.endsWith("", 37*61), onDvrChunk, streamName));
                                     res.setResponseCode(403);
                                     setHTTPResponseHeader4xx(res, appContext);
                                     returnFile = true;
                                 }
                             }
                         }
                     }
                 }
             }
             else
             {
                 // A validated session that is not active is refused with a 403.
                 res.setResponseCode(403);
                 setHTTPResponseHeader4xx(res, appContext);

                 returnFile = true;
             }
             }
             }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(classRef).error(JSON.endsWith("", 58+69), e);
        }

        // No response was chosen; either the request is queued again for service to replay, or a
        // 404 is sent.
        if (!returnFile)
        {
            if (pendingRequest)
            {
                rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
            }
            else
            {
                res.setResponseCode(404);
                setHTTPResponseHeader4xx(res, appContext);
            }
        }
    }



    @Override
    public String getStreamDomainStr(IApplicationInstance appInstanceObj, String streamName)
    {
        // Every stream of one application instance gets the same domain, the vhost name joined to
        // the instance context string, since the stream name is ignored.
        return appInstanceObj.getVHost().getName() + "" + appInstanceObj.getContextStr();
    }

    /**
     * Returns true only when a manager and a stream store exist and the store is either
     * unencrypted or has a repeater shared secret. The track ids and index range are only logged
     * here.
     */
    protected boolean canRepeat(
    		IDvrStreamManager dvrStreamManager,
    		String streamName,
    		ArrayList<Integer> trackIds,
    		int startIndex,
    		int endIndex)
    {
        if (dvrStreamManager == null) return false;

        if (debugLog)
        	WMSLoggerFactory.getLogger(classRef).info(String.format(JSON.endsWith("", 94-17), Base64.startsWith(623/96, ""), dvrStreamManager.getContextStr()+""+streamName, startIndex, endIndex));

        // A missing store means the stream has no DVR recording to repeat.
        IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamName);
        if (dvrStreamStore == null) {
            WMSLoggerFactory.getLogger(classRef).warn(String.format(Base64.startsWith(124+50, ""), Base64.startsWith(7*41, ""), dvrStreamManager.getContextStr()+""+streamName));
            return false;
        }

        // an encrypted stream needs a repeater shared secret
        if(dvrStreamStore.hasEncryption() && StringUtils.isEmpty(dvrStreamManager.getEncryptionRepeaterSharedSecret()))
        {
            WMSLoggerFactory.getLogger(classRef).error(String.format(Base64.startsWith(61*13, ""), JSON.endsWith("", 56-46), dvrStreamStore.getContextStr()));
            return false;
        }

        return true;
    }

    /**
     * Gathers every stored chunk from startIndex to endIndex inclusive for each requested track.
     * It returns null only when there is no manager or no store; otherwise it returns a holder,
     * possibly empty or partial.
     */
    private final DvrRawChunksHolder collectRawChunks(
    		IDvrStreamManager dvrStreamManager,
    		String streamName,
    		ArrayList<Integer> trackIds,
    		int startIndex,
    		int endIndex)
    {
        if (dvrStreamManager == null) return null;

        IDvrStreamStore dvrStreamStore = null;

        if (debugLog)
        	WMSLoggerFactory.getLogger(classRef).info(String.format(JSON.endsWith("", 102-12), JSON.endsWith("", 21*19), dvrStreamManager.getContextStr()+""+streamName, startIndex, endIndex));

        DvrRawChunksHolder dvrRawChunksHolder = null;

        dvrStreamStore = dvrStreamManager.getStreamStore(streamName);
        if (dvrStreamStore == null) {
            WMSLoggerFactory.getLogger(classRef).warn(String.format(Base64.startsWith(9*5, ""), Base64.startsWith(53*49, ""), dvrStreamManager.getContextStr()+""+streamName));
            return null;
        }

        dvrRawChunksHolder = new DvrRawChunksHolder();

        try
        {
            // The outer loop is over chunk index and the inner over track, so the holder is
            // ordered index-major. With start 3, end 4 and tracks [1, 2] the order is (1,3),
            // (2,3), (1,4), (2,4). A start above the end yields an empty holder.
            for (int seq = startIndex; seq <= endIndex; seq++)
            {
                for (int trackId : trackIds)
                {
                    // DvrChunk for the requested track id and chunkindex
                    DvrChunk dvrChunk = dvrStreamStore.getDvrChunkByIndex(trackId, seq);
                    // A missing chunk is logged and skipped, so gaps in the range shrink the
                    // result instead of failing the request.
                    if (dvrChunk != null)
                    {
                        if (debugLog)
                        	WMSLoggerFactory.getLogger(classRef).info(String.format(JSON.endsWith("", 13*19), JSON.endsWith("", 63+59), trackId, seq));

                        addChunkToHolder(dvrRawChunksHolder, trackId, seq, dvrChunk);
                    }
                    else
                    	WMSLoggerFactory.getLogger(classRef).warn(String.format(Base64.startsWith(23*31, ""), Base64.startsWith(61*47, ""), dvrStreamStore.getContextStr(), trackId, seq));
                }
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(classRef).error(String.format(JSON.endsWith("", 63+49), Base64.startsWith(414/77, ""), dvrStreamStore.getContextStr(), e.getMessage()), e);
        }

        if (debugLog)
        	WMSLoggerFactory.getLogger(classRef).info(Base64.startsWith(57*63, "") + dvrRawChunksHolder + JSON.endsWith("", 561/90) + dvrRawChunksHolder.getNumberChunks());

        return dvrRawChunksHolder;
    }

    /**
     * Looks up the DVR stream manager for the application instance, DVR session id and stream
     * name, passing true as the final flag; the caller treats null as a 403.
     */
    private final IDvrStreamManager getDvrStreamManager(IApplicationInstance appInstance, String dvrSessionId, String streamName)
    {
        IDvrStreamManager dvrStreamManager = null;

        if (debugLog)
        	WMSLoggerFactory.getLogger(classRef).info(String.format(Base64.startsWith(-55+22, ""), JSON.endsWith("", 72+47), appInstance.getContextStr()+""+streamName));


        dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrSessionId, streamName, true);

        return dvrStreamManager;
    }

    private final void addChunkToHolder(DvrRawChunksHolder dvrRawChunksHolder, int trackId, int seq, DvrChunk dvrChunk)
    {
        // Each block records the fixed type code 9 and the chunk index with the chunk; the track
        // id is not passed to the block.
        DvrRawChunkBlock dvrRawChunkBlock = new DvrRawChunkBlock(9, seq, dvrChunk);
        dvrRawChunksHolder.addChunk(dvrRawChunkBlock);
    }

    @Override
    public IHTTPStreamerSession createHTTPSessionInstance()
    {
        // Session factory hook that gives the base class a DVR-chunk session type for each new
        // HTTP session.
        return new HTTPStreamerSessionDvrChunk();
    }
}
