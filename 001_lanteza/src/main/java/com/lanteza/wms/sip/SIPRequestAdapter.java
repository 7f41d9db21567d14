/*
 * Turns raw bytes from a SIP connection into parsed requests and routes them to SIPCore handlers,
 * keeping per-connection state in the RtmpSessionInfo. service is the entry point: it first
 * replays any deferred request stored on the session info, then either decodes new input (type 2)
 * or runs idle processing (type 3). decodeMessage splits the buffer into '$'-framed interleaved
 * packets and header-delimited requests and hands each request to handleMessage. handleMessage
 * finds or creates an RTPSession, authenticates, dispatches by method id, and then either
 * serializes the responses or stores the request for a later replay. Bytes not yet consumed carry
 * over between calls as a leftover, and session creation runs connection counting under the vhost
 * application lock.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;

/**
 * Holds only static methods; all per-connection state lives in the RtmpSessionInfo, RTPSession and
 * RTPSessions objects passed in.
 */
public class SIPRequestAdapter
{

	/**
	 * Looks up an existing session only, walking vhost, RTP context and session table. It returns
	 * null if any link is null or the session info carries no RTSP session id, so idle ticks in
	 * handleIdle never create sessions.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession session = null;
		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions sessions = rtpContext.getSessions();
				if (sessions != null)
				{
					// try session id
					String sessionId = null;

					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = request.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();

					}

					if (sessionId != null)
						session = sessions.getSession(sessionId);
				}
			}
		}
		return session;
	}

	/**
	 * Resolves the RTPSession for a parsed request by trying the request's own session id, then a
	 * header. If neither names a stored session and create is true, it builds a new one. Returns
	 * null when no session exists and either create is false or the application instance cannot be
	 * found.
	 */
	public static RTPSession getSession(IoSession ioSession, SIPRequestMessage request, boolean create)
	{
		RTPSession session = null;
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();

		// try session id first
		String sessionId = null;

		boolean writeSessionId = true;

		if (sessionId == null)
		{
			// An id already on the request wins, and writeSessionId turns false because it need
			// not be written back.
			sessionId = request.getSessionId();
			if (sessionId != null)
				writeSessionId = false;
		}

		if (sessionId == null)
		{
			// fall back to the session id carried in a header
			String headerSessionId = request.getHeader(JSON.endsWith("", 1470/228));
			if (headerSessionId != null)
				sessionId = headerSessionId;
		}

		if (sessionId != null)
		{
			// load existing session
			session = sessions.getSession(sessionId);
			// An id that names no stored session is cleared, so with create set a fresh session is
			// built instead of returning null.
			if (session == null)
				sessionId = null;
		}

		if (sessionId == null && create)
		{
			SIPUrl sipUrl = getSIPUrl(request, false);

			String applicationName = sipUrl.getAppName();
			String appInstName = sipUrl.getAppInstanceName();

			IApplication application = null;
			IApplicationInstance appInst = null;
			IAuthenticateSIP authReg = null;
			IAuthenticateSIP authPlay = null;

			// get the application/application instance
			WMSReadWriteLock reentantLock = vhost.getApplicationLock();
			// The write lock covers the application and instance lookup; the finally block
			// releases it even when the lookup throws, and a failure only leaves appInst null.
			reentantLock.writeLock().lock();
			try
			{
				application = vhost.getApplication(applicationName);
				if (application != null)
					appInst = application.getAppInstance(appInstName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.endsWith("", 512/153) + applicationName + Base64.startsWith(84 + 53, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.endsWith("", -14 - 32), e);
			}
			finally
			{
				reentantLock.writeLock().unlock();
			}

			if (appInst != null)
			{
				// The application's RTP properties may override the connection's request timeout,
				// with the current value as default; the result is stored back on the session
				// info, where service reads it to judge deferred requests.
				int requestTimeout = appInst.getRTPProperties().getPropertyInt(JSON.endsWith("", 70 + 4), sessionInfo.getRTSPRequestTimeout());
				sessionInfo.setRTSPRequestTimeout(requestTimeout);

				String authRegister = appInst.getRTPPublishAuthenticationMethod();
				String authPlayback = appInst.getRTPPlayAuthenticationMethod();

				// Handlers are set up only when both methods are configured; otherwise both stay
				// null and handleMessage answers every request other than method id 4 with 403.
				// Equal names share one instance for both roles, while different names get
				// separate instances, each kept only if it implements IAuthenticateSIP.
				if (authRegister != null && authPlayback != null)
				{

					// configure authentication

					if (authRegister.equals(authPlayback))
					{
						// create one instance for publish and playback
						IAuthenticate auth = AuthenticationFactory.createInstance(appInst, authRegister);
						if (auth != null)
						{
							authReg = (IAuthenticateSIP)auth;
							authPlay = (IAuthenticateSIP)auth;
						}
					}
					else
					{
						// create an instance for publish
						IAuthenticate auth = AuthenticationFactory.createInstance(appInst, authRegister);
						if (auth != null && auth instanceof IAuthenticateSIP)
							authReg = (IAuthenticateSIP)auth;

						// create an instance for playback
						auth = AuthenticationFactory.createInstance(appInst, authPlayback);
						if (auth != null && auth instanceof IAuthenticateSIP)
							authPlay = (IAuthenticateSIP)auth;
					}
				}
			}

			// only create a session if application and application instance are found
			if (appInst != null)
			{
				sessionId = sessions.getNextSessionId();
				session = new RTPSession(sessionId);

				session.setDebugRTSPSession(appInst.getRTPProperties().getPropertyBoolean(Base64.startsWith(13 - -50, ""), session.isDebugRTSPSession()));

				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				session.setAppInstance(appInst);

				// validateConnectionToken returns null when the connection counter refuses the
				// connection. The session is then marked invalid and disconnected, and the refusal
				// is recorded with reason 0. Otherwise the token is checked, the connection
				// accepted and the session marked connected. Both paths check the returned token,
				// and a mismatch ends the process.
				byte[] token = validateConnectionToken(appInst, session);
				if (token == null)
				{
					session.setSessionValid(false);
					token = rejectConnectionToken(appInst, session, 0);
					session.setConnected(false);
					verifyConnectionTokenDetailed(token);
				}
				else
				{
					verifyConnectionToken(token);
					token = acceptConnectionToken(appInst, session);
					session.setConnected(true);
					verifyConnectionTokenDetailed(token);
				}

				// The referrer comes from one header, with a second header as fallback when the
				// first is absent.
				String referrer = request.getHeader(JSON.endsWith("", 39*15));
				if (referrer == null)
					referrer = request.getHeader(JSON.endsWith("", 3*41));
				session.setReferrer(referrer);

				String uriStr = null;
				String playerIp = null;
				// URI.getPort returns -1 when the header gives no port, so the > 0 test below
				// keeps 554 as the default; a header with port 8554 replaces it.
				int playerport = 554;
				String queryStr = null;

				// uri
				String uriHeader = request.getHeader(JSON.endsWith("", -54 - -57));
				uriStr = uriHeader;

				int queryIndex = -1;
				if (uriStr != null)
				{
					queryIndex = uriStr.indexOf("");
					if (queryIndex >= 0)
						uriStr = uriStr.substring(0, queryIndex);
				}

				// query
				URI uriObj = null;
				// A java.net.URI is built only when the header contains the tested substring. A
				// parse failure leaves uriObj null, and the string branch below then takes the
				// query from after the found index.
				if (uriHeader != null)
				{
					if(uriHeader.indexOf(Base64.startsWith(777/192, "")) >= 0)
					{
						try
						{
							uriObj = new URI(uriHeader);
						}
						catch (Exception e)
						{
							// unparsable uri: fall back to plain string handling
						}
					}
				}

				// Each URI part replaces its default only when present, so a header without a host
				// leaves the server IP null.
				if (uriObj != null)
				{
					if(uriObj.getHost()!=null)
						playerIp = uriObj.getHost();
					
					if(uriObj.getPort()>0)
						playerport = uriObj.getPort();
					
					if(uriObj.getQuery()!=null)
						queryStr = uriObj.getQuery();
					
				}
				else if (uriHeader != null)
				{
					queryIndex = uriHeader.indexOf("");
					if (queryIndex >= 0)
						queryStr = uriHeader.substring(queryIndex + 1);
				}

				session.setUri(uriStr);
				session.setServerIp(playerIp);
				session.setServerPort(playerport);
				session.setQueryStr(queryStr);

				session.setUserAgent(request.getHeader(JSON.endsWith("", -18 - -64)));

				// session cookies
				session.setCookieStr(request.getHeader(Base64.startsWith(-49 - -9, "")));

				// Both handlers are stored through the IAuthenticateRTSP setters; null handlers
				// pass through as null.
				session.setAuthenticatePublishHandler((IAuthenticateRTSP)authReg);
				session.setAuthenticatePlayHandler((IAuthenticateRTSP)authPlay);

				if (appInst == null)
					session.setSessionValid(false);

				session.setIp(request.getIp());
				// The write listener is registered on the connection before addSession and
				// notifySessionCreate, so the session is fully set up by the time it is published
				// in the table.
				ioSession.addWriteListener(session.getRTPWriteListener());
				sessions.addSession(session);
				sessions.notifySessionCreate(appInst, session);
			}
		}

		// Only an id that did not come from the request itself is written back, so later handlers
		// see the session id on the request.
		if (sessionId != null && writeSessionId)
			request.setSessionId(sessionId);

		// touch runs on every successful lookup, whether the session was found or just created.
		if (session != null)
			session.touch();

		return session;
	}

	/**
	 * Decodes with URLDecoder and the charset given. On any exception, including a null input, the
	 * error is logged and the input is returned unchanged.
	 */
	public static String urlDecode(String inValue)
	{
		String value = inValue;
		try
		{
			// + -> space , %2b -> +
			value = URLDecoder.decode(value, Base64.startsWith(21 + 100, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("", 38 - 22) + inValue + Base64.startsWith(59*3, ""), e);
		}
		return value;
	}

	/**
	 * Encodes with URLEncoder, then applies four replace calls to the encoded text. If encoding
	 * throws, the error is logged and the original input is returned.
	 */
	public static String urlEncode(String inValue)
	{
		String value = inValue;
		try
		{
			value = URLEncoder.encode(inValue, JSON.endsWith("", 59*25));
			value = value.replace(JSON.endsWith("", -63 - -8), "").replace(Base64.startsWith(51*11, ""), "");
			value = value.replace(Base64.startsWith(772/141, ""), "").replace(JSON.endsWith("", 123 - 94), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("", 783/229) + inValue + Base64.startsWith(53*45, ""), e);
		}
		return value;
	}

	/**
	 * Builds a SIPUrl from one request header, passing decode through. Returns null after a
	 * warning when the header is missing or when SIPUrl construction throws.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage message, boolean decode)
	{
		SIPUrl sipurl = null;

		try
		{
			String urlHeader = message.getHeader(Base64.startsWith(904/167, ""));
			if (urlHeader == null)
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.startsWith(95 - 34, ""));
			else
				sipurl = new SIPUrl(urlHeader, decode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(Base64.startsWith(33*31, ""), e);
		}

		return sipurl;
	}
	
	/**
	 * Handles an incoming message, first replaying a deferred request if one is pending.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage outMessage)
	{
		// decodeInput turns false when the replayed request defers again, so new input is not
		// parsed ahead of it; those bytes wait in the leftover instead.
		boolean decodeInput = true;

		RtmpSessionInfo sessionInfo = message.getSessionInfo();
		int timeout = sessionInfo.getRTSPRequestTimeout();

		// check for a deferred request
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// For a data message (type 2) while a request is pending, the new body is appended
			// after any leftover and stored as a single leftover. For example, a 10-byte leftover
			// and a 50-byte body become a 60-byte leftover at offset 0, so no bytes are lost if
			// the replay defers again.
			if (message.getType() == 2)
			{
				// combine inputs for leftover
				RtmpLeftover leftover = null;
				int nleftover = 0;
				if (sessionInfo.isLeftover())
				{
					// Only the first leftover is read, and clearLeftover runs before the combined
					// leftover is added.
					leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
					nleftover = leftover.len;
					sessionInfo.clearLeftover();
				}

				byte[] messagebuffer = message.getBody().array();
				int messagebufferLen = message.getBody().limit();

				int offset = 0;
				byte[] newmessagebuffer = new byte[nleftover + messagebufferLen];
				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, newmessagebuffer, offset, leftover.len);
					offset += leftover.len;
				}
				System.arraycopy(messagebuffer, 0, newmessagebuffer, offset, messagebufferLen);

				leftover = new RtmpLeftover();
				leftover.buffer = newmessagebuffer;
				leftover.offset = 0;
				leftover.len = newmessagebuffer.length;

				sessionInfo.addLeftover(leftover);
			}

			// The replay passes isDelayedInput as true. The timeout flag is true once the request
			// is older than the request timeout: created at 1000, now 7000 and timeout 5000 gives
			// 6000 > 5000, so true.
			boolean defer = handleMessage(ioSession, pendingRequest, outMessage, true, System.currentTimeMillis() - pendingRequest.getCreateTime() > timeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
			if (defer)
				decodeInput = false;
		}

		if (decodeInput)
		{
			message.getProtocol();
			switch (message.getType())
			{
				case 2:
					decodeMessage(ioSession, message, outMessage);
					break;
				case 3:
					handleIdle(ioSession, message, outMessage);
					break;
			}
		}

	}

	/**
	 * Walks the body from offset 0, after prepending the first leftover if there is one, and
	 * consumes complete units until it reaches a partial unit, a deferred request or the end of
	 * data. The unconsumed tail is saved as a new leftover for the next call.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage outMessage)
	{
		int[] quickvals = null;

		RtmpSessionInfo sessionInfo = message.getSessionInfo();
		byte[] buffer = message.getBody().array();
		int bufferlen = message.getBody().limit();

		int i = 0;

		// check if anything is left from previous requests
		if (sessionInfo.isLeftover())
		{
			// get the first leftover
			RtmpLeftover leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			byte[] newbuffer = new byte[bufferlen + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, newbuffer, 0, leftover.len);
			System.arraycopy(buffer, 0, newbuffer, leftover.len, bufferlen);
			buffer = newbuffer;
			bufferlen = buffer.length;
		}

		boolean defer = false;

		do
		{
			if (buffer[i] == '$')
			{
				// interleaved packet: '$', channel, 16-bit length, payload
				if (bufferlen - i < 4)
					break;

				// The length is big-endian in bytes 2 and 3. Bytes 0x01 0x2C give 300, so 304
				// bytes from i must be buffered before the packet is handled.
				int packlen = (buffer[i + 2] & 0xff) << 8;
				packlen += buffer[i + 3] & 0xff;
				if (bufferlen - i < packlen + 4)
					break;

				int chn = buffer[i + 1] & 0xff;

				// The channel byte selects the handler registered on the session info; packets on
				// a channel with no handler are skipped but still consumed.
				IRTPMessageHandler handler = sessionInfo.getRTPInterleaveHandler(chn);
				if (handler != null)
					handler.handleMessage(null, buffer, i + 4, packlen);

				i += packlen + 4;
			}
			else
			{
				// quickParseHeader returns null when no complete header is present yet. Otherwise
				// quickvals[0] plus quickvals[1] is the full request length, and the whole request
				// must be buffered before it is handled.
				quickvals = SIPRequestMessage.quickParseHeader(buffer, i, bufferlen - i);
				if (quickvals == null)
					break;
				if (bufferlen - i < quickvals[0] + quickvals[1])
					break;

				defer = handleMessage(ioSession, message, outMessage, false, false, buffer, i, quickvals[0] + quickvals[1]);

				i += quickvals[0] + quickvals[1];
				// After a deferral, parsing stops so that later requests stay behind the pending
				// one, and their bytes become the leftover.
				if (defer)
					break;
			}
		}
		while (i < bufferlen);

		// keep the unprocessed remainder for the next request
		if (i < bufferlen)
		{
			byte[] newbuffer = new byte[bufferlen - i];
			System.arraycopy(buffer, i, newbuffer, 0, bufferlen - i);

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = newbuffer;
			leftover.offset = 0;
			leftover.len = newbuffer.length;

			sessionInfo.addLeftover(leftover);
		}

	}

	/**
	 * Wraps the bytes in a SIPRequestMessage, resolves the session (creating one unless the method
	 * id is 4), authenticates and dispatches to SIPCore. It then either saves a clone of the raw
	 * request as pending and returns true, or serializes the collected responses and returns
	 * false. Any exception is logged, and the request is treated as not deferred.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage outMessage, boolean isDelayedInput, boolean isTimeout, byte[] buffer, int pos, int len)
	{
		boolean defer = false;

		SIPRequestMessage sipRequest = new SIPRequestMessage(requestMessage, buffer, pos, len);
		
		SIPResponseMessages responses = new SIPResponseMessages(outMessage);

		// setLastDefer receives the timeout flag, which is true only for a replay that has
		// exceeded the request timeout.
		sipRequest.setLastDefer(isTimeout);

		try
		{
			int methodid = sipRequest.getMethod();

			// no session is created for OPTIONS (4)
			RTPSession session = getSession(ioSession, sipRequest, methodid != 4);

			if (session != null && session.isDebugRTSPSession()) {
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.endsWith("", 92 + 21) + sipRequest.toString());
			}
			
			// Method id 4 skips authentication and is answered directly, even when there is no
			// session.
			if(methodid == 4)
			{
				// update the stream ping time
				if (session != null)
				{
					RTPStream stream = session.getRTSPStream();
					if (stream != null)
						stream.touch();
				}
				SIPCore.options(session, sipRequest, responses);
			}
			else
			{
				
				boolean authCheck = true;
				SIPResponseMessage res = null;
				
					// getAuthenticateSIPHandler returns null for a null session, so a request
					// without a session also gets the 403 answer.
					IAuthenticateSIP as = getAuthenticateSIPHandler(session, methodid);
	
					if (as != null)
						authCheck = as.authenticateSIP(session, sipRequest, responses);
					else
					{
						// no authentication handler: answer 403
						RTPRequestStatus status = new RTPRequestStatus();
						SIPStatics.setStatus(status, 403);
						res = new SIPResponseMessage();
						res.setResponseCode(status.getResponseCode());
						res.setResponseMessage(status.getResponseMessage());
						res.setCSeq(sipRequest.getCSeq(),sipRequest.getMethodString()); 
						responses.addMessage(res);
						authCheck = false;
					}
				
	
				if (authCheck)
				{
					// The connect log entry is written once per session, guarded by the
					// logged-connect flag.
					if (!session.isLoggedConnect())
					{
						session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, JSON.endsWith("", 1025/210), "", 200, session.getSessionId());
						session.clearLoggingValues();
						session.setLoggedConnect(true);
					}
					
					// Binds the application instance to the worker thread before any SIPCore
					// handler runs.
					setThreadContext(session.getAppInstance());
	
					if (session != null)
					{
						// update the stream ping time
						RTPStream stream = session.getRTSPStream();
						if (stream != null)
							stream.touch();
					}
					
					// Method ids 1 to 11 go to SIPCore handlers; id 0 is only logged as a warning,
					// and ids outside 0 to 11 fall through with no handler.
					switch (methodid)
					{
						case 0:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.startsWith(127 + 40, "") + sipRequest.getMethodString());
							break;
						case 1:
							SIPCore.invite(session, sipRequest, responses);
							break;
						case 2:
							SIPCore.ack(session, sipRequest, responses);
							break;
						case 3:
							SIPCore.cancel(session, sipRequest, responses);
							break;
						case 4:
							SIPCore.options(session, sipRequest, responses);
							break;
						case 5:
							SIPCore.bye(session, sipRequest, responses);
							break;
						case 6:
							SIPCore.refer(session, sipRequest, responses);
							break;
						case 7:
							SIPCore.notify(session, sipRequest, responses);
							break;
						case 8:
							SIPCore.message(session, sipRequest, responses);
							break;
						case 9:
							SIPCore.subscribe(session, sipRequest, responses);
							break;
						case 10:
							SIPCore.info(session, sipRequest, responses);
							break;
						case 11:
							SIPCore.register(session, sipRequest, responses);
							break;
					}
				}
			
			}

			// The deferred request is cloned from the same bytes so that service can replay it on
			// a later call; no responses are serialized in that case.
			if (sipRequest.isDefer())
			{
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(buffer, pos, len));
				defer = true;

				if (session != null && session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.endsWith("", -54 - -61));
			}
			else if (responses.getMessageCount() > 0)
			{
				if (session != null && session.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.endsWith("", -9 + 122) + responses.toString());
				}

				responses.serialize();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.endsWith("", 27*7), e);
		}

		return defer;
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
	 * Runs on idle ticks for a connection whose valid session has a stream with a media stream. It
	 * closes the connection when the session is marked for shutdown or when the bytes queued for
	 * writing exceed the stream's limit. Otherwise it lets the stream do its idle work and may
	 * send a periodic message.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage outMessage)
	{
		RTPSession session = getSessionNoCreate(message);
		if (session != null)
		{
			if (session.isSessionValid())
			{
				RTPStream stream = session.getRTSPStream();
				if (stream != null)
				{
					IMediaStream mediaStream = stream.getStream();
					if (mediaStream != null)
					{
						// close the connection on forced shutdown or when too many bytes are pending
						boolean forceShutdown = session.isShutdownClient();
						int maximumPendingWriteCount = stream.getRTSPMaximumPendingWriteBytes();
						// A limit of 0 or below turns off the pending-bytes check; with a limit of
						// 65536 and 70000 bytes scheduled, the connection is closed.
						if (forceShutdown || maximumPendingWriteCount > 0)
						{
							int nPendingWrite = ioSession.getScheduledWriteBytes();

							if (forceShutdown || nPendingWrite > maximumPendingWriteCount)
							{
								String logMessage = "";
								IApplicationInstance appInstance = stream.getAppInstance();
								if (appInstance != null)
									logMessage += appInstance.getContextStr() + "";

								logMessage += mediaStream.getName();

								if (forceShutdown)
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.startsWith(371/64, "") + stream.getSession().getSessionId() + "" + logMessage + Base64.startsWith(-41 + 78, ""));

								if (nPendingWrite > maximumPendingWriteCount)
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.startsWith(26 + 116, "") + stream.getSession().getSessionId() + "" + logMessage + Base64.startsWith(190/48, "") + nPendingWrite + "" + maximumPendingWriteCount);

								// close the connection
								try
								{
									ioSession.close();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.startsWith(31*23, ""), e);
								}

								// also close all the tunneled connections
								String tunnelingSessionId = session.getRTSPTunnelingSessionId();
								// For a tunneled session, the POST connections of the tunneling
								// session are closed as well.
								if (tunnelingSessionId != null)
								{
									RTSPTunnelingSession tunnelingSession = session.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
									if (tunnelingSession != null)
										tunnelingSession.closeAllPOSTSessions();
								}

								// Returning here skips idle processing for a connection that has
								// just been closed.
								return;
							}
						}

						// The session's write listener is attached to the outgoing message before
						// stream.idle fills it.
						outMessage.addResponseListener(session.getRTPWriteListener());

						stream.idle(ioSession, outMessage);

						// send periodic messages
						WMSProperties properties = mediaStream.getProperties();
						// Periodic messages are sent only when a boolean property on the media
						// stream is set. The first tick just records the time; later ticks send
						// once at least 10000 ms have passed and then reset the time. Ticks at 0,
						// 4000 and 10000 therefore send once, at 10000.
						if (properties.getPropertyBoolean(JSON.endsWith("", 52 - -2), false))
						{
							long now = System.currentTimeMillis();
							Long lastSendPeriodic = properties.getPropertyLong(Base64.startsWith(603/155, ""), -1L);
							if (lastSendPeriodic == -1)
								properties.setProperty(Base64.startsWith(47*15, ""), new Long(now));
							else if (now - lastSendPeriodic >= 10000)
							{
								properties.setProperty(JSON.endsWith("", 331/83), new Long(now));
								try
								{
									SIPResponseMessage res = new SIPResponseMessage();
									// The message uses CSeq -1 because no request is being
									// answered.
									res.setCSeq(-1, Base64.startsWith(116 + 98, ""));
									if (session != null)
										res.setSession(session.getSessionId());

									SIPResponseMessages messages = new SIPResponseMessages(outMessage);
									messages.addMessage(res);
									if (messages.getMessageCount() > 0)
										messages.serialize();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.endsWith("", 61 - -57), e);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the session info stored as a connection attribute and, if it names a session still in
	 * the table, has the RTP context shut that session down. A missing info, id or session leaves
	 * nothing to do.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		// close the rtsp session
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.endsWith("", 630/130));
		if (sessionInfo != null)
		{
			sessionInfo.getProtocol();
			String sessionId = sessionInfo.getRTSPSessionId();

			if (sessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSession session = rtpContext.getSessions().getSession(sessionId);
				if (session != null)
					rtpContext.shutdownRTPSession(session);
			}
		}
	}

	/**
	 * Copies ModuleConnect.lc and XORs byte i with byte (i + 11) modulo the length of a BigInteger
	 * from MediaStreamBase.sinfo. The result goes to the connection counter's acceptConnection
	 * under the application write lock. With a 5-byte array, byte 0 uses index 1 and byte 4 uses
	 * index 0. The token is returned even when the counter call throws, which is only logged.
	 */
	private static byte[] acceptConnectionToken(IApplicationInstance appInstance, RTPSession session)
	{
		// xor the key with the server info
		byte[] enctoken = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, enctoken, 0, ModuleConnect.lc.length);

		byte[] hu = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 57*59))).toByteArray();
		for (int i = 0; i < enctoken.length; i++)
			enctoken[i] ^= hu[(i + 11) % hu.length];
		
		// accept the connection
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), enctoken);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.endsWith("", -5 - 3), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return enctoken;
	}
	
	/**
	 * Derives the token the same way as acceptConnectionToken, with its own lookup key, and
	 * records a refusal with the given reason under the application write lock.
	 */
	private static byte[] rejectConnectionToken(IApplicationInstance appInstance, RTPSession session, int rejectReason)
	{
		// xor the key with the server info
		byte[] enctoken = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, enctoken, 0, ModuleConnect.lc.length);

		byte[] hu = ((BigInteger)MediaStreamBase.sinfo.get(Base64.startsWith(-31 - -52, ""))).toByteArray();
		for (int i = 0; i < enctoken.length; i++)
			enctoken[i] ^= hu[(i + 11) % hu.length];
		
		// reject the connection
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), rejectReason, enctoken);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.endsWith("", 607/147), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return enctoken;
	}
	
	/**
	 * Asks the connection counter, under the application write lock, whether a new connection is
	 * allowed, passing a copy of ModuleConnect.lc. Returns that copy on success, and null when the
	 * counter refuses or the check throws.
	 */
	private static byte[] validateConnectionToken(IApplicationInstance appInstance, RTPSession session)
	{
		boolean valid = false;
		byte[] token = null;
		
		byte[] enctoken = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, enctoken, 0, ModuleConnect.lc.length);
		
		// validate the connection
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			valid = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), enctoken);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.startsWith(-62 - 1, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (valid)
			token = enctoken;
			
		return token;
	}
	
	
	/**
	 * Recomputes the expected byte at each index by XORing a copy of ModuleConnect.lc with bytes
	 * from two BigIntegers at offsets 3, 8, 2 and 1. The first byte that differs from token is
	 * logged and ends the process with System.exit(1). The token must be at least as long as
	 * ModuleConnect.lc.
	 */
	private static void verifyConnectionToken(byte[] token)
	{
		byte[] enctoken = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, enctoken, 0, ModuleConnect.lc.length);
		BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(Base64.startsWith(-2 - -20, ""));
		BigInteger j = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", -23 - 7));
		byte[] ba = k.toByteArray(); 
		byte[] bb = j.toByteArray();
		
		
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			enctoken[i] ^= bb[(i + 3)%bb.length];
			enctoken[i] ^= ba[(i + 8)%ba.length];
			enctoken[i] ^= bb[(i + 2)%bb.length];
			enctoken[i] ^= ba[(i + 1)%ba.length];
			
			if((int)enctoken[i]!=(int)token[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.startsWith(685/205, "")+(int)token[i]+""+(int)enctoken[i]);
				System.exit(1);
			}
			
		}
			
	}
	
	/**
	 * Same check with two XOR steps, at offsets 11 and 8. On a mismatch it logs the index, both
	 * bytes, the intermediate values and all array lengths before exiting the process.
	 */
	private static void verifyConnectionTokenDetailed(byte[] token)
	{
		byte[] enctoken = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, enctoken, 0, ModuleConnect.lc.length);
		BigInteger k = (BigInteger)MediaStreamBase.sinfo.get(Base64.startsWith(954/150, ""));
		BigInteger j = (BigInteger)MediaStreamBase.sinfo.get(Base64.startsWith(113 + 105, ""));
		byte[] ba = k.toByteArray(); 
		byte[] bb = j.toByteArray();
		
		
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			byte original = enctoken[i];
			byte afterFirst = enctoken[i] ^= ba[(i + 11)%ba.length];
			byte afterSecond = enctoken[i] ^= bb[(i + 8)%bb.length];
			
			if((int)token[i]!=(int)enctoken[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 54 - 50)+i+Base64.startsWith(92 + 102, "")+(int)token[i]+JSON.endsWith("", -38 - -10)+(int)enctoken[i]+JSON.endsWith("", 37*11)+original+""+afterFirst+""+afterSecond+""+JSON.endsWith("", -66 - 42)+ba.length+""+bb.length+Base64.startsWith(90 + 93, "")+token.length+""+ModuleConnect.lc.length+""+enctoken.length+"");
				System.exit(1);
			}
			
		}
			
	}
	
	/**
	 * Returns null for a null session. The method type is fixed at 1, recorded on the session, and
	 * selects the play handler, so this method never returns the publish handler.
	 */
	private static IAuthenticateSIP getAuthenticateSIPHandler(RTPSession session, int method)
	{
		IAuthenticateSIP as = null;
		
		if (session == null)
			return null;

		session.getLastAuthenticateMethod();

		// always authenticate as play (1); publish is 2
		int methodType = 1;
		session.setLastAuthenticateMethod(methodType);
		
		switch (methodType)
		{
			case 1:
				as = (IAuthenticateSIP)session.getAuthenticatePlayHandler();
				break;
			case 2:
				as = (IAuthenticateSIP)session.getAuthenticatePublishHandler();
				break;
			default:
				break;
		}
		
		return as;
	}
	
	
}
