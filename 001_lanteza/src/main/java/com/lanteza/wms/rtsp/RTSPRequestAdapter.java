/*
 * Routes RTSP traffic arriving on a MINA IoSession, whether interleaved binary frames or text
 * requests, to the RTP session layer and RTSPCore. service is the entry point: it first retries
 * any request deferred earlier on the same RtmpSessionInfo, then dispatches by message type and
 * protocol to idle handling, the tunneling GET/POST paths or decodeMessage. decodeMessage splits
 * the byte stream into frames and requests and keeps any incomplete tail as a leftover in the
 * session info between calls. handleMessage finds or creates the RTPSession, picks an
 * authentication handler, runs the matching RTSPCore method, and either serializes the responses
 * or parks the request as pending. The pending request and the leftover buffer in RtmpSessionInfo
 * are the state these calls share.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Holds only static helpers and keeps no fields of its own; state lives in RtmpSessionInfo,
 * RTPSessions, RTPContext and the application instance passed in.
 */
public class RTSPRequestAdapter
{

	/**
	 * Looks up the RTPSession whose id is recorded in the request's RtmpSessionInfo, without
	 * creating one. Returns null when the vhost, RTP context, session table, session info or
	 * stored id is missing, or when no session has that id.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession session = null;
		IVHost vhost = requestMessage.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					String sessionID = null;
					if (sessionID == null)
					{
						RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
						if (sessionInfo != null)
							sessionID = sessionInfo.getRTSPSessionId();
					}
					if (sessionID != null)
						session = rtpSessions.getSession(sessionID);
				}
			}
		}
		return session;
	}

	/**
	 * Resolves the RTPSession for an RTSP request and, when createOnly is true and no live session
	 * matches, builds and registers a new one. The id is taken first from
	 * requestMessage.getSessionId(), then from a request header. An id that names no known session
	 * is dropped so that the create path can run. createFromUrl is passed to RTPUrl when the new
	 * session's application and instance names are parsed. Returns null when no session exists and
	 * none could be created, for example when the application is not loaded; any session returned
	 * has been touched.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage requestMessage, boolean createOnly, boolean createFromUrl)
	{
		RTPSession session = null;
		RtmpSessionInfo sessionInfo = requestMessage.getWMSSessionInfo();
		IVHost vhost = requestMessage.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		String sessionID = null;

		// Stays true unless the id came from getSessionId(); only then is the resolved or newly
		// created id written back into the request at the end.
		boolean sessionIDFromURL = true;

		if (sessionID == null)
		{
			sessionID = requestMessage.getSessionId();
			if (sessionID != null)
				sessionIDFromURL = false;
		}

		if (sessionID == null)
			sessionID = requestMessage.getHeader(com.lanteza.util.Base64.startsWith(224/44, ""));

		if (sessionID != null)
		{
			// An unknown id is treated like no id, so a request carrying an expired id gets a
			// fresh session when createOnly is set.
			session = rtpSessions.getSession(sessionID);
			if (session == null)
				sessionID = null;
		}

		if (sessionID == null && createOnly)
		{
			RTPUrl rtpUrl = getRTPUrl(requestMessage, createFromUrl);
			String appName = rtpUrl.getAppName();
			String instanceName = rtpUrl.getAppInstanceName();

			IAuthenticateRTSP authenticatePublishHandler = null;
			IAuthenticateRTSP authenticatePlayHandler = null;

			IApplicationInstance appInstance = null;

			// The application lookup runs under the vhost's application write lock, so it is
			// serialized with other holders of that lock. Failures are logged and leave
			// appInstance null, which skips session creation.
			WMSReadWriteLock applcationWriteLock = vhost.getApplicationLock();
			applcationWriteLock.writeLock().lock();

			try
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
					appInstance = application.getAppInstance(instanceName);
				else
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(com.lanteza.util.JSON.endsWith("", 91-36) + appName + com.lanteza.util.JSON.endsWith("", 330/105));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(com.lanteza.util.Base64.startsWith(-5-(0-25), ""), e);
			}
			finally
			{
				applcationWriteLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// The request timeout stored in the connection's RtmpSessionInfo is replaced by
				// the instance's RTP property when present. The current value is the default, so
				// an absent property leaves the timeout unchanged.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(com.lanteza.util.Base64.startsWith(103+78, ""), sessionInfo.getRTSPRequestTimeout()));

				String publishMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playMethod = appInstance.getRTPPlayAuthenticationMethod();

				// Handlers are built only when both the publish and play methods are configured.
				// If either is null, both handlers stay null, and later authentication for this
				// session answers 403.
				if (publishMethod != null && playMethod != null)
				{
					IAuthenticate authenticateHandler = null;

					// When both methods are the same, one handler instance serves play and
					// publish. Otherwise two handlers are created, and each is kept only if it
					// implements IAuthenticateRTSP.
					if (publishMethod.equals(playMethod))
					{
						authenticateHandler = AuthenticationFactory.createInstance(appInstance, publishMethod);
						if (authenticateHandler != null)
						{
							authenticatePlayHandler = (IAuthenticateRTSP)authenticateHandler;
							authenticatePublishHandler = (IAuthenticateRTSP)authenticateHandler;
						}
					}
					else
					{
						authenticateHandler = AuthenticationFactory.createInstance(appInstance, publishMethod);
						if (authenticateHandler != null && authenticateHandler instanceof IAuthenticateRTSP)
							authenticatePublishHandler = (IAuthenticateRTSP)authenticateHandler;

						authenticateHandler = AuthenticationFactory.createInstance(appInstance, playMethod);
						if (authenticateHandler != null && authenticateHandler instanceof IAuthenticateRTSP)
							authenticatePlayHandler = (IAuthenticateRTSP)authenticateHandler;

					}
				}
			}

			if (appInstance != null)
			{
				// The session is registered only after validation, header parsing and handler
				// setup are done, even though its id is drawn from the table here.
				sessionID = rtpSessions.getNextSessionId();
				session = new RTPSession(sessionID);

				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(com.lanteza.util.Base64.startsWith(274/63, ""), session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				session.setAppInstance(appInstance);
				session.setIoSession((BaseIoSession)ioSession);
				// validateNewConnection2 returns null when the counter refuses the connection. In
				// that case the session is marked invalid and unconnected, and rejectConnection2
				// records a rejection with code 0. On success the key is checked, the connection
				// is accepted and the session is marked connected. Both branches end by checking
				// the key returned from the accept or reject call, and a mismatch in either check
				// terminates the process.
				byte theKey[] = validateNewConnection2(appInstance, session);
				if (theKey == null)
				{
					session.setSessionValid(false);
					theKey = rejectConnection2(appInstance, session, 0);
					session.setConnected(false);
					verifyConnectionKeyDetailed(theKey);
				}
				else
				{
					verifyConnectionKey(theKey);
					theKey = acceptConnection2(appInstance, session);
					session.setConnected(true);
					verifyConnectionKeyDetailed(theKey);
				}
				
				// The referrer comes from the first of two headers that is present; if both are
				// missing it stays null.
				String referrer = requestMessage.getHeader(com.lanteza.util.JSON.endsWith("", 58+87));
				if (referrer == null)
					referrer = requestMessage.getHeader(com.lanteza.util.Base64.startsWith(1178/178, ""));
				session.setReferrer(referrer);

				String serverIp = null;
				// 554 is the standard RTSP port, used when the URI carries no explicit port.
				int serverPort = 554;
				String uri = null;
				String queryStr = null;

				String uriHeader = requestMessage.getHeader(com.lanteza.util.Base64.startsWith(10-6, ""));
				uri = uriHeader;
				if (uri != null)
				{
					int idx = uri.indexOf("");
					if (idx >= 0)
						uri = uri.substring(0, idx);
				}

				URI aUri = null;

				// The URI parser is tried only when the header contains a given substring. A parse
				// failure is swallowed and leaves aUri null, so host, port and query fall back to
				// the plain-string path below.
				if (uriHeader != null)
				{
					if (uriHeader.indexOf(com.lanteza.util.Base64.startsWith(2+10, "")) >= 0)
					{
						try
						{
							aUri = new URI(uriHeader);
						}
						catch (Exception e)
						{
						}
					}
				}

				if (aUri != null)
				{
					if (aUri.getHost() != null)
						serverIp = aUri.getHost();

					// URI.getPort() returns -1 when no port is given, so the default survives in
					// that case. Example: a URI with port 8554 sets serverPort to 8554, while one
					// without a port keeps 554.
					if (aUri.getPort() > 0)
						serverPort = aUri.getPort();

					if (aUri.getQuery() != null)
						queryStr = aUri.getQuery();
				}
				else if (uriHeader != null)
				{
					int idx = uriHeader.indexOf("");
					if (idx >= 0)
						queryStr = uriHeader.substring(idx + 1);
				}

				session.setUri(uri);
				session.setServerIp(serverIp);
				session.setServerPort(serverPort);
				session.setQueryStr(queryStr);

				String userAgent = requestMessage.getHeader(com.lanteza.util.JSON.endsWith("", 41+65));
				session.setUserAgent(userAgent);

				String cookieStr = requestMessage.getHeader(com.lanteza.util.JSON.endsWith("", 59-13));
				session.setCookieStr(cookieStr);

				session.setAuthenticatePublishHandler(authenticatePublishHandler);
				session.setAuthenticatePlayHandler(authenticatePlayHandler);

				if (appInstance == null)
				{
					session.setSessionValid(false);
				}

				// The session's RTP write listener is attached to the IoSession, and the session
				// is added and announced, only at this point, after every field above is set.
				session.setIp(requestMessage.getIp());
				ioSession.addWriteListener(session.getRTPWriteListener());

				rtpSessions.addSession(session);
				rtpSessions.notifySessionCreate(appInstance, session);
			}
		}

		if (sessionID != null)
		{
			if (sessionIDFromURL)
			{
				requestMessage.setSessionId(sessionID);
			}
		}

		// touch() runs for every request that resolves a session, whether the session already
		// existed or was just created.
		if (session != null)
			session.touch();

		return session;
	}
	
    /**
     * Decodes a URL-encoded value with java.net.URLDecoder. If decoding throws, the error is
     * logged and the input is returned unchanged.
     */
    public static String urlDecode(String value)
    {
        
    	String decoded = value;
        try
        {
            decoded = java.net.URLDecoder.decode(decoded, com.lanteza.util.JSON.endsWith("", 893/198));
            System.out.println(com.lanteza.util.JSON.endsWith("", 36-10) + value + "" + decoded);
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(com.lanteza.util.Base64.startsWith(627/194, "") + value + com.lanteza.util.Base64.startsWith(269/64, ""), e);
        }
        return decoded;
    }

    /**
     * Encodes a value with java.net.URLEncoder, then applies four literal string replacements to
     * the encoded text. On any exception the error is logged and the original value is returned.
     */
    public static String urlEncode(String value)
    {
        String coded = value;
        try
        {
        	coded = java.net.URLEncoder.encode(value, com.lanteza.util.Base64.startsWith(-65-15, ""));
        	coded = coded.replace(com.lanteza.util.JSON.endsWith("", 8-(0-23)), "").replace(com.lanteza.util.Base64.startsWith(59*33, ""), "");
        	coded = coded.replace(com.lanteza.util.JSON.endsWith("", 17*43), "").replace(com.lanteza.util.JSON.endsWith("", 33*63), "");
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(com.lanteza.util.JSON.endsWith("", 40+79) + value + com.lanteza.util.JSON.endsWith("", 319/52), e);
        }
        return coded;
    }

	/**
	 * Builds an RTPUrl from a request header, passing createFromUrl through. Returns null, after
	 * logging a warning, when the header is missing or the RTPUrl constructor throws.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage requestMessage, boolean createFromUrl)
	{
		RTPUrl rtpUrl = null;

		try
		{
			String url = requestMessage.getHeader(com.lanteza.util.Base64.startsWith(25-(0-61), ""));
			if (url == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(com.lanteza.util.Base64.startsWith(22-(0-21), ""));
			}
			else
			{
				rtpUrl = new RTPUrl(url, createFromUrl);
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(com.lanteza.util.JSON.endsWith("", 61*31), e);
		}
		return rtpUrl;
	}

	/**
	 * Entry point for each message on an RTSP connection. A pending request left by an earlier
	 * deferral is taken out and retried first. New data of type 2 is appended to the session's
	 * leftover so that it is not lost while the retry runs. Dispatch by type follows only if the
	 * retry did not defer again. Type 3 goes to the idle handlers; type 2 goes to the tunneling
	 * GET or POST handler for protocols 38 and 39, or to decodeMessage otherwise.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		boolean processFurther = true;

		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		int rtspTimeout = sessionInfo.getRTSPRequestTimeout();

		boolean isRTSPTimeout = false;

		// getAndClearPendingRequest removes the stored request. If handleMessage defers it again,
		// handleMessage stores a fresh clone, so at most one pending request is held.
		RtmpRequestMessage requestMsg = sessionInfo.getAndClearPendingRequest();
		if (requestMsg != null)
		{
			// The merged buffer holds the previous leftover followed by the whole new body.
			// Example: a 10-byte leftover and a 30-byte body give a 40-byte leftover starting at
			// offset 0.
			if (requestMessage.getType() == 2)
			{
				RtmpLeftover leftover = null;
				int len = 0;
				if (sessionInfo.isLeftover())
				{
					leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
					len = leftover.len;
					sessionInfo.clearLeftover();
				}

				byte[] data = requestMessage.getBody().array();
				int limit = requestMessage.getBody().limit();
				int offset = 0;

				byte[] newBuffer = new byte[len + limit];

				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, newBuffer, offset, leftover.len);
					offset += leftover.len;
				}

				System.arraycopy(data, 0, newBuffer, offset, limit);

				RtmpLeftover newLeftover = new RtmpLeftover();
				newLeftover.buffer = newBuffer;
				newLeftover.offset = 0;
				newLeftover.len = newBuffer.length;

				sessionInfo.addLeftover(newLeftover);
			}

			// The retried request counts as timed out once it is older than the session's RTSP
			// request timeout, measured with System.currentTimeMillis. Example: created at 1000,
			// now 7000, timeout 5000 gives 6000 > 5000, so isRTSPTimeout is true and is handed to
			// handleMessage.
			isRTSPTimeout = System.currentTimeMillis() - requestMsg.getCreateTime() > rtspTimeout;

			boolean handled = handleMessage(ioSession, requestMsg, responseMessage, true, isRTSPTimeout, requestMsg.getBody().array(), requestMsg.getBody().arrayOffset(), requestMsg.getBody().limit());
			// handleMessage returns true when the request was deferred again; nothing else is
			// processed until the next message.
			processFurther = !handled;
			// the new data is in the leftover now, so decodeMessage doesn't add it again
			if (processFurther && requestMessage.getType() == 2)
				requestMessage.getBody().limit(0);
		}

		if (processFurther)
		{
			int proto = requestMessage.getProtocol();

			// Message types other than 2 and 3 are ignored.
			switch (requestMessage.getType())
			{
				case 3:
					if (proto == 38 || proto == 39)
						handleTunnelingIdle(ioSession, requestMessage, responseMessage);
					else
						handleIdle(ioSession, requestMessage, responseMessage);
					break;
				case 2:
					if (proto == 38)
					{
						handleTunellingGET(ioSession, requestMessage, responseMessage);
					}
					else if (proto == 39)
					{
						handleTunellingPOST(ioSession, requestMessage, responseMessage);
					}
					else
						decodeMessage(ioSession, requestMessage, responseMessage);
					break;
			}
		}
	}

	/**
	 * Splits connection bytes into interleaved binary frames and text RTSP requests. Each complete
	 * unit is handed on, and any incomplete tail is kept for the next call. Bytes left over from
	 * the previous call are prepended first. Processing also stops after a request that
	 * handleMessage defers, and the unprocessed rest becomes the new leftover.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		// Get bytes from the new message
		byte[] data = requestMessage.getBody().array();
		int limit = requestMessage.getBody().limit();
		int offset = 0;

		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			// Combine the leftover bytes with the new message
			byte newBuffer[] = new byte[limit + leftover.len];

			System.arraycopy(leftover.buffer, leftover.offset, newBuffer, 0, leftover.len);
			System.arraycopy(data, 0, newBuffer, leftover.len, limit);

			data = newBuffer;
			limit = data.length;
		}

		while (true)
		{
			// A frame starting with '$' is an interleaved binary packet: one channel byte and a
			// two-byte big-endian length follow, then the payload.
			if (data[offset] == '$')
			{
				// Fewer than four bytes cannot hold the frame header, so the loop waits for more
				// data.
				if (limit - offset < 4)
				{
					break;
				}
				// Example: header bytes '$', 0x00, 0x01, 0x2C give end = 1*256 + 44 = 300, so 304
				// bytes must be present before the frame is handled.
				int end = ((data[offset + 2] & 0xFF) << 8) + (data[offset + 3] & 0xFF);
				if (limit - offset < end + 4)
				{
					break;
				}

				// The channel byte selects the handler registered in the session info. Frames on a
				// channel with no handler are still consumed, but nothing handles them.
				IRTPMessageHandler handler = sessionInfo.getRTPInterleaveHandler(data[offset + 1] & 0xFF);
				if (handler != null)
				{
					handler.handleMessage(null, data, offset + 4, end);
				}

				offset += end + 4;

			}
			else
			{
				// quickParseHeader returns an array whose first two entries sum to the request's
				// total length, or null when the request cannot be measured yet. Either incomplete
				// case leaves the bytes as leftover.
				int bounds[] = RTSPRequestMessage.quickParseHeader(data, offset, limit - offset);
				if (bounds == null)
				{
					break;
				}

				if (limit - offset < bounds[0] + bounds[1])
				{
					break;
				}

				boolean handled = handleMessage(ioSession, requestMessage, responseMessage, false, false, data, offset, bounds[0] + bounds[1]);
				offset += bounds[0] + bounds[1];

				// a deferred request stops processing of further messages
				if (handled)
					break;
			}

			// Keep processing until there is nothing left or we need to wait for more data to arrive
			if (offset < limit)
			{
				continue;
			}
			break;
		}

		// Example: limit 100 with offset 64 after the loop copies the last 36 bytes into a new
		// leftover starting at offset 0.
		if (offset < limit)
		{
			byte[] newLeftover = new byte[limit - offset];
			System.arraycopy(data, offset, newLeftover, 0, limit - offset);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = newLeftover;
			leftover.offset = 0;
			leftover.len = newLeftover.length;
			sessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Picks the play or publish authentication handler for a request and records the choice on the
	 * session. Methods 1 (describe) and 6 (play) select play, and 2 (announce) and 7 (record)
	 * select publish. Method 9 (setup) keeps the previous choice, or falls back to play when none
	 * was made, and 0 logs a warning. Any other method keeps the previous choice, so a pause after
	 * a record authenticates as publish. Returns null for a null session, when no choice has been
	 * made yet, or when the chosen handler is unset.
	 */
	private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession session, int method)
	{
		IAuthenticateRTSP authenticateHandler = null;

		if (session == null)
			return null;

		int authenticateMethod = session.getLastAuthenticateMethod();

		// 1: play, 2: publish
		switch (method)
		{
			case 0:
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(com.lanteza.util.Base64.startsWith(527/117, "") + method);
				break;
			case 1:
				authenticateMethod = 1;
				break;
			case 2:
				authenticateMethod = 2;
				break;
			case 6:
				authenticateMethod = 1;
				break;
			case 7:
				authenticateMethod = 2;
				break;
			case 9:
				if (authenticateMethod == 0)
					authenticateMethod = 1;
				break;
		}

		session.setLastAuthenticateMethod(authenticateMethod);

		switch (authenticateMethod)
		{
			case 1:
				authenticateHandler = session.getAuthenticatePlayHandler();
				break;
			case 2:
				authenticateHandler = session.getAuthenticatePublishHandler();
				break;
		}

		return authenticateHandler;
	}

	/**
	 * Handles one text RTSP request taken from data[offset, offset+length). It checks the request
	 * with the vhost validator unless this is a retry, then resolves the session, authenticates,
	 * and calls the matching RTSPCore method. Returns true only when the request was deferred; a
	 * clone of its bytes is then stored in the session info as the pending request for service to
	 * retry. Exceptions are logged and give false.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean deferring, boolean isRTSPTimeout, byte[] data, int offset, int length)
	{
		boolean closeConnection = false;

		RTSPRequestMessage requestMessageRTSP = new RTSPRequestMessage(requestMessage, data, offset, length);
		RTSPResponseMessages responseMessagesRTSP = new RTSPResponseMessages(responseMessage);

		if (!deferring)
		{
			// A validator rejection adds a 400 response, marks the response set as closing and
			// returns false before any session is looked up.
			IVHostRTSPRequestValidator requestValidator = requestMessage.getVHost().getRTSPRequestValidator();
			if (requestValidator != null && !requestValidator.validateRTSPRequest(requestMessageRTSP))
			{
				RTPRequestStatus status = new RTPRequestStatus();
				RTSPStatics.setStatus(status, 400);
				RTSPResponseMessage responseMessageRTSP = new RTSPResponseMessage();
				responseMessageRTSP.setResponseCode(status.getResponseCode());
				responseMessageRTSP.setResponseMessage(status.getResponseMessage());
				responseMessageRTSP.setCSeq(requestMessageRTSP.getCSeq());
				responseMessagesRTSP.addMessage(responseMessageRTSP);
				responseMessagesRTSP.setIsDidClose(true);
				return false;
			}
		}

		// The timeout flag is passed through setLastDefer for the RTSPCore handlers to read.
		requestMessageRTSP.setLastDefer(isRTSPTimeout);
		try
		{
			int method = requestMessageRTSP.getMethod();

			// Every method except 4 (options) may create a session; only 9 (setup) asks RTPUrl to
			// build from the URL.
			RTPSession session = getSession(ioSession, requestMessageRTSP, method != 4, (method == 9));

			if (session != null && session.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(com.lanteza.util.JSON.endsWith("", 125+117) + requestMessageRTSP.toString());

			// Methods 4 and 3 skip authentication and are answered by RTSPCore.options, even when
			// no session exists.
			if (method != 4 && method != 3)
			{
				boolean isValid;

				IAuthenticateRTSP authenticateHandler = selectAuthenticateHandler(session, method);

				if (authenticateHandler != null)
				{
					isValid = authenticateHandler.authenticateRTSP(session, requestMessageRTSP, responseMessagesRTSP);
				}
				else
				{
					// With no handler, the request is refused with a 403 response and no RTSPCore
					// method runs.
					isValid = false;

					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status, 403);

					RTSPResponseMessage responseMessageRTSP = new RTSPResponseMessage();
					responseMessageRTSP.setResponseCode(status.getResponseCode());
					responseMessageRTSP.setResponseMessage(status.getResponseMessage());
					responseMessageRTSP.setCSeq(requestMessageRTSP.getCSeq());
					responseMessagesRTSP.addMessage(responseMessageRTSP);
				}

				if (isValid)
				{
					// The connect log entry is written once per session, guarded by the
					// loggedConnect flag.
					if (!session.isLoggedConnect())
					{
						session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, com.lanteza.util.Base64.startsWith(8+98, ""), "", 200, session.getSessionId());
						session.clearLoggingValues();
						session.setLoggedConnect(true);
					}

					// Binds the application instance to the worker thread before the RTSPCore
					// call.
					setThreadContext(session.getAppInstance());

					if (session != null)
					{
						RTPStream rtpStream = session.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}

					switch (method)
					{
						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(com.lanteza.util.Base64.startsWith(-13-6, "") + requestMessageRTSP.getMethodString());
							break;
						case 4:
							RTSPCore.options(session, requestMessageRTSP, responseMessagesRTSP);
							break;
						case 1:
							RTSPCore.describe(session, requestMessageRTSP, responseMessagesRTSP);
							break;
						case 3:
							RTSPCore.getParameter(session, requestMessageRTSP, responseMessagesRTSP);
							break;
						case 10:
							RTSPCore.setParameter(session, requestMessageRTSP, responseMessagesRTSP);
							break;
						case 8:
							RTSPCore.redirect(session, requestMessageRTSP, responseMessagesRTSP);
							break;
						case 2:
							RTSPCore.announce(session, requestMessageRTSP, responseMessagesRTSP);
							break;
						case 9:
							RTSPCore.setup(session, requestMessageRTSP, responseMessagesRTSP);
							break;
						case 6:
							RTSPCore.play(session, requestMessageRTSP, responseMessagesRTSP);
							break;
						case 5:
							RTSPCore.pause(session, requestMessageRTSP, responseMessagesRTSP);
							break;
						case 11:
							RTSPCore.teardown(session, requestMessageRTSP, responseMessagesRTSP);
							break;
						case 7:
							RTSPCore.record(session, requestMessageRTSP, responseMessagesRTSP);
							break;
					}
				}
			}
			else
			{
				if (session != null)
				{
					RTPStream rtpStream = session.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}

				RTSPCore.options(session, requestMessageRTSP, responseMessagesRTSP);
			}

			// A deferred request produces no response now. Otherwise any queued responses,
			// including a 403, are serialized.
			if (requestMessageRTSP.isDefer())
			{
				RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
				sessionInfo.setPendingRequest(requestMessage.clone(data, offset, length));
				closeConnection = true;

				if (session != null && session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(com.lanteza.util.Base64.startsWith(12-5, ""));
			}
			else if (responseMessagesRTSP.getMessageCount() > 0)
			{
				if (session != null && session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(com.lanteza.util.Base64.startsWith(61*57, "") + responseMessagesRTSP.toString());

				responseMessagesRTSP.serialize();
			}

		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(com.lanteza.util.JSON.endsWith("", -6-(0-21)), e);
		}

		return closeConnection;
	}

	/**
	 * Only a VHostWorkerThread carries an application instance; on any other thread this does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Idle processing for a plain RTSP connection that has a valid session and an attached stream.
	 * It closes the connection when the session asks for client shutdown, or when queued write
	 * bytes exceed a positive limit, and then closes the POST sides of a linked tunneling session.
	 * Otherwise it lets the RTP stream do its idle work. When a stream property is enabled, it
	 * also sends an unsolicited RTSP response with CSeq -1.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession session = getSessionNoCreate(requestMessage);
		if (session != null && session.isSessionValid())
		{
			RTPStream rtpStream = session.getRTSPStream();
			if (rtpStream != null)
			{
				IMediaStream stream = rtpStream.getStream();
				if (stream != null)
				{
					boolean shutdownClient = session.isShutdownClient();

					int maxPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();

					// the pending write limit only applies when it is positive
					if (shutdownClient || maxPendingWriteBytes > 0)
					{
						// close the session if the amount of pending write data is greater than maxPendingWriteBytes
						int scheduledWriteBytes = ioSession.getScheduledWriteBytes();
						// Example: a limit of 500000 with 600000 scheduled bytes closes the
						// connection. A limit of 0 or less means only shutdownClient can trigger
						// the close.
						if (shutdownClient || scheduledWriteBytes > maxPendingWriteBytes)
						{
							String tag = "";
							IApplicationInstance appInstance = rtpStream.getAppInstance();
							if (appInstance != null)
								tag += appInstance.getContextStr() + "";
							tag += stream.getName();

							if (shutdownClient)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(com.lanteza.util.JSON.endsWith("", 31*11)
										+ rtpStream.getSession().getSessionId() + "" + tag + com.lanteza.util.JSON.endsWith("", -11-23));
							}

							if (scheduledWriteBytes > maxPendingWriteBytes)
							{

								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(com.lanteza.util.Base64.startsWith(37*25, "") + rtpStream.getSession().getSessionId() + ""
										+ tag + com.lanteza.util.Base64.startsWith(74+42, "") + scheduledWriteBytes + "" + maxPendingWriteBytes);
							}

							try
							{
								ioSession.close();
							}
							catch (Exception e)
							{
					    		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(com.lanteza.util.JSON.endsWith("", 63*63), e);
							}

							// The method returns after closing, so no idle writes happen on the
							// closed session.
							String sessionID = session.getRTSPTunnelingSessionId();
							if (sessionID != null)
							{
								RTSPTunnelingSession tunnelingSession = session.getVHost().getRTPContext().getRTSPTunnelingSession(sessionID);
								if (tunnelingSession != null)
									tunnelingSession.closeAllPOSTSessions();
							}
							return;
						}
					}

					// The session's write listener is added before idle writes data.
					responseMessage.addResponseListener(session.getRTPWriteListener());
					rtpStream.idle(ioSession, responseMessage);

					WMSProperties props = stream.getProperties();
					if (props.getPropertyBoolean(com.lanteza.util.JSON.endsWith("", 41-(0-8)), false) == true)
					{
						// The long property is read with a default of -1. When it reads -1, the
						// current time is stored and nothing is sent. Otherwise a response goes
						// out once the read value is at least 10000 ms old, and the current time
						// is stored again. Example: a read value of 5000 at time 14000 gives 9000,
						// so nothing is sent; at 15000 the difference is 10000 and one response is
						// sent.
						long curTime = System.currentTimeMillis();
						Long lastResponse = props.getPropertyLong(com.lanteza.util.JSON.endsWith("", 53*31), -1L);
						if (lastResponse == -1)
							props.setProperty(com.lanteza.util.Base64.startsWith(4+31, ""), Long.valueOf(curTime));
						else
						{
							if ((curTime - lastResponse) >= 10000)
							{
								props.setProperty(com.lanteza.util.Base64.startsWith(-62-53, ""), Long.valueOf(curTime));

								try
								{
									RTSPResponseMessage s_responseMessage = new RTSPResponseMessage();
									s_responseMessage.setCSeq(-1);
									if (session != null)
										s_responseMessage.setSession(session.getSessionId());

									RTSPResponseMessages responseMessagesRTSP = new RTSPResponseMessages(responseMessage);
									responseMessagesRTSP.addMessage(s_responseMessage);
									if (responseMessagesRTSP.getMessageCount() > 0)
										responseMessagesRTSP.serialize();
								}
								catch (Exception e)
								{
						    		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(com.lanteza.util.JSON.endsWith("", 11*27), e);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Releases what an RTSP connection holds when its IoSession closes. Tunneling GET and POST
	 * connections (protocols 38 and 39) are detached from their tunneling session; any other
	 * connection shuts down the RTPSession named by its session info. Nothing happens when the
	 * session info attribute is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(com.lanteza.util.Base64.startsWith(421/129, ""));
		if (sessionInfo != null)
		{
			int proto = sessionInfo.getProtocol();
			if (proto == 38)
			{
				closeTunellingGET(vhost, ioSession);
			}
			else if (proto == 39)
			{
				closeTunellingPOST(vhost, ioSession);
			}
			else
			{
				String sessionID = sessionInfo.getRTSPSessionId();
				if (sessionID != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSession session = rtpContext.getSessions().getSession(sessionID);
					if (session != null)
					{
						rtpContext.shutdownRTPSession(session);
					}
				}
			}
		}
	}

	/**
	 * Derives a key by XOR-ing a copy of ModuleConnect.lc with bytes of a BigInteger from
	 * MediaStreamBase.sinfo. It then records an accepted connection in the application instance's
	 * connection counter under the vhost application write lock. Errors from the counter are
	 * logged, and the key is returned either way for verifyConnectionKeyDetailed to check.
	 */
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession sessionInfo)
	{
		byte obfuscateKey[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, obfuscateKey, 0, ModuleConnect.lc.length);
        
        byte sis[] = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.JSON.endsWith("", 32-(0-22)))).toByteArray();
        
        for (int eg = 0; eg != obfuscateKey.length; eg++)
        {
        	// Byte i is XOR-ed with byte (i + 11) mod n of the BigInteger's two's-complement
        	// array. For n = 20, byte 12 uses index (12 + 11) % 20 = 3.
        	obfuscateKey[eg] ^= sis[(eg+11)%sis.length];
        }
        
		WMSReadWriteLock applicationWriteLock = appInstance.getVHost().getApplicationLock();
		applicationWriteLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().acceptConnection(sessionInfo.getConnectionHolder(), obfuscateKey);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(com.lanteza.util.Base64.startsWith(1372/227, ""), e);
		}
		finally
		{
			applicationWriteLock.writeLock().unlock();
		}
		return obfuscateKey;			
	}
	
	/**
	 * Derives the key the same way as acceptConnection2, then calls rejectConnection with the
	 * given code; the key is returned for the same check.
	 */
	private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession sessionInfo, int rejectCode)
	{
		byte obfuscateKey[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, obfuscateKey, 0, ModuleConnect.lc.length);
        
        byte sis[] = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.JSON.endsWith("", 1353/242))).toByteArray();
        
        for (int eg = 0; eg != obfuscateKey.length; eg++)
        {
        	obfuscateKey[eg] ^= sis[(eg+11)%sis.length];
        }
        
		WMSReadWriteLock applicationWriteLock = appInstance.getVHost().getApplicationLock();
		applicationWriteLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().rejectConnection(sessionInfo.getConnectionHolder(), rejectCode, obfuscateKey);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(com.lanteza.util.JSON.endsWith("", 35-(0-39)), e);
		}
		finally
		{
			applicationWriteLock.writeLock().unlock();
		}
		return obfuscateKey;			
	}

	/**
	 * Asks the connection counter whether a new connection may be opened, passing an unmodified
	 * copy of ModuleConnect.lc. Returns that copy when the connection is allowed, and null when it
	 * is refused or when the call throws.
	 */
	private static byte[] validateNewConnection2(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean result = false;
		String rejectedKey = null;

		byte obfuscateKey[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, obfuscateKey, 0, ModuleConnect.lc.length);
		

		WMSReadWriteLock applicationWriteLock = appInstance.getVHost().getApplicationLock();
		applicationWriteLock.writeLock().lock();

		try
		{
			result = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), obfuscateKey);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(com.lanteza.util.JSON.endsWith("", 131/42), e);
		}
		finally
		{
			applicationWriteLock.writeLock().unlock();
		}

		return result ? obfuscateKey : null;
	}

	/**
	 * Recomputes, byte by byte, a value from ModuleConnect.lc and two BigIntegers in
	 * MediaStreamBase.sinfo, XOR-ing in four of their bytes at rotated indexes, and compares it
	 * with chk. The first mismatching byte is logged and the process exits with status 1. chk must
	 * be at least as long as ModuleConnect.lc.
	 */
	private static void verifyConnectionKey(byte[] chk)
	{

		byte obfuscateKey[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, obfuscateKey, 0, ModuleConnect.lc.length);

		BigInteger eg = (BigInteger) MediaStreamBase.sinfo.get(com.lanteza.util.Base64.startsWith(228/47, ""));
		BigInteger thekey = (BigInteger) MediaStreamBase.sinfo.get(com.lanteza.util.Base64.startsWith(68+56, ""));

		byte sis[] = eg.toByteArray();
		byte dis[] = thekey.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			obfuscateKey[i] ^= dis[(i + 3) % dis.length];
			obfuscateKey[i] ^= sis[(i + 8) % sis.length];
			obfuscateKey[i] ^= dis[(i + 2) % dis.length];
			obfuscateKey[i] ^= sis[(i + 1) % sis.length];
			
			if (obfuscateKey[i] != chk[i])
			{
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.endsWith("", 724/154) + chk[i] + "" + obfuscateKey[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Runs the same kind of check as verifyConnectionKey, using two XOR steps at offsets 11 and 8.
	 * On a mismatch it logs the index, both bytes, the intermediate values and all array lengths,
	 * then exits with status 1.
	 */
	private static void verifyConnectionKeyDetailed(byte[] chk)
	{

		byte obfuscateKey[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, obfuscateKey, 0, ModuleConnect.lc.length);

		BigInteger eg = (BigInteger) MediaStreamBase.sinfo.get(com.lanteza.util.JSON.endsWith("", 9+46));
		BigInteger thekey = (BigInteger) MediaStreamBase.sinfo.get(com.lanteza.util.Base64.startsWith(99+91, ""));

		byte sis[] = eg.toByteArray();
		byte dis[] = thekey.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte last = obfuscateKey[i];
			
			obfuscateKey[i] ^= sis[(i + 11) % sis.length];
			byte secondLast = obfuscateKey[i];
			
			obfuscateKey[i] ^= dis[(i + 8) % dis.length];
			
			if (chk[i] != obfuscateKey[i])
			{
				String base = com.lanteza.util.Base64.startsWith(811/209, "") + i + com.lanteza.util.JSON.endsWith("", 53*37) + chk[i] + com.lanteza.util.JSON.endsWith("", 44-5) + obfuscateKey[i] + com.lanteza.util.JSON.endsWith("", 35-(0-17)) + last + "" + secondLast + ""
				+ obfuscateKey[i] + "" + com.lanteza.util.JSON.endsWith("", 90-76) + sis.length + "" + dis.length + com.lanteza.util.Base64.startsWith(23*41, "") + chk.length + "" + ModuleConnect.lc.length
				+ "" + obfuscateKey.length + "";
		
				WMSLoggerFactory.getLogger(null).error(base);
				System.exit(1);
			}
		}
	}

	/**
	 * Detaches a tunneling POST connection from its RTSPTunnelingSession. It returns quietly when
	 * the connection has no tunneling id or no session is registered for that id.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(com.lanteza.util.JSON.endsWith("", -31-55));
		String sessionID = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionID == null)
		{
			return;
		}
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionID);
		if (tunnelingSession == null)
		{
			return;
		}
		tunnelingSession.closeSessionPOST(vhost, ioSession);
	}

	/**
	 * GET counterpart of closeTunellingPOST, with the same early returns.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(com.lanteza.util.JSON.endsWith("", 5+27));
		String sessionID = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionID == null)
		{
			return;
		}
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionID);
		if (tunnelingSession == null)
		{
			return;
		}
		tunnelingSession.closeSessionGET(vhost, ioSession);
	}

	/**
	 * Handles the GET side of a tunneled connection. It assembles a fixed reply text that includes
	 * the project, version, build number and current date. It then resolves the tunneling id and
	 * registers a new RTSPTunnelingSession under it, with this IoSession as the response session,
	 * before writing the text. Without an id the connection is closed and nothing is written. The
	 * bytes use the platform default charset, because getBytes() takes no argument.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		String date = FastDateFormat.getInstance(com.lanteza.util.JSON.endsWith("", 7*39), SystemUtils.defaultTimeZone, Locale.US).format(new Date());
		StringBuffer sendbuf = new StringBuffer();
		sendbuf.append(com.lanteza.util.JSON.endsWith("", 41*11));
		sendbuf.append(com.lanteza.util.Base64.startsWith(925/136, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + com.lanteza.util.Base64.startsWith(-2-(0-36), "")
				+ ReleaseInfo.getBuildNumber() + com.lanteza.util.Base64.startsWith(25*7, ""));
		sendbuf.append(com.lanteza.util.Base64.startsWith(492/123, ""));
		sendbuf.append(com.lanteza.util.JSON.endsWith("", 86+4) + date + com.lanteza.util.Base64.startsWith(13*59, ""));
		sendbuf.append(com.lanteza.util.JSON.endsWith("", 294/70));
		sendbuf.append(com.lanteza.util.Base64.startsWith(639/98, ""));
		sendbuf.append(com.lanteza.util.Base64.startsWith(88+9, ""));

		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String sessionID = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionID == null)
		{
			sessionID = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, requestMessage);
			if (sessionID == null)
			{
				ioSession.close();
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(sessionID);
		}

		// handleTunellingPOST closes its connection unless a session is already registered under
		// the id, and this put is what registers it.
		RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(rtpContext, sessionID);
		rtpContext.putRTSPTunnelingSession(sessionID, tunnelingSession);

		tunnelingSession.setResponseSession(ioSession);

		try
		{
			OutputStream os = responseMessage.getOutputStream();
			os.write(sendbuf.toString().getBytes());
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.startsWith(1397/237, ""), e);
		}
	}

	/**
	 * Handles the POST side of a tunneled connection by passing the message to the
	 * RTSPTunnelingSession registered under the tunneling id. canAppend is true only when the id
	 * is first resolved and stored for this IoSession. The connection is closed and a warning
	 * logged when no id can be resolved or no tunneling session exists yet.
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String sessionID = sessionInfo.getRTSPTunnelingSessionId();

		boolean canAppend = false;

		if (sessionID == null)
		{
			sessionID = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, requestMessage);
			if (sessionID == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(com.lanteza.util.Base64.startsWith(41*39, ""));
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(sessionID);
			canAppend = true;
		}

		RTSPTunnelingSession tunnelingSession;
		tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionID);
		if (tunnelingSession == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(com.lanteza.util.JSON.endsWith("", 23*49) + sessionID);
			return;
		}

		tunnelingSession.handleMessage(ioSession, requestMessage, responseMessage, canAppend);
	}

	/**
	 * Forwards idle processing for tunneled connections to the tunneling session; connections with
	 * no id or no registered session are ignored.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String sessionID = sessionInfo.getRTSPTunnelingSessionId();

		if (sessionID == null)
		{
			return;
		}

		RTSPTunnelingSession tunnelingSession;
		tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionID);
		if (tunnelingSession == null)
		{
			return;
		}

		tunnelingSession.handleIdle(ioSession, requestMessage, responseMessage);
	}
}
