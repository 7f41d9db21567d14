/*
 * Handles the RTSP request methods (DESCRIBE, ANNOUNCE, SETUP, PLAY, RECORD, PAUSE, TEARDOWN,
 * OPTIONS, GET_PARAMETER, SET_PARAMETER, REDIRECT) for one RTPSession, each adding at most one
 * RTSPResponseMessage to the shared RTSPResponseMessages. Each public method first calls the
 * session's matching on-hook and treats a session left invalid as 403. A fresh RTPRequestStatus
 * per request gathers the outcome from stream and track calls and supplies the response code and
 * message. DESCRIBE, ANNOUNCE or SETUP create the RTPStream through createRTPStream and attach it
 * to the session; PLAY, RECORD, PAUSE and TEARDOWN later fetch it with getRTSPStream. Each public
 * method catches any exception and logs it as a warning rather than passing it on.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	public static final java.lang.String HEADER_SESSION = "";
	public static final java.lang.String HEADER_CONTEXT = "";
	public static final java.lang.String HEADER_PUBLIC = "";
	public static final java.lang.String HEADER_USERAGENT = "";
	public static final java.lang.String HEADER_TRANSPORT = "";
	
	/**
	 * Builds an RTPStream for the request URL in the given mode (1 play, 2 record) and adds it to
	 * the session before the stream name is resolved, so a stream whose name fails to resolve is
	 * still attached. A null streamInfo gives a bare stream; otherwise the stream is decoded from
	 * that text, which announce passes as the request's SDP body. Any exception is logged and
	 * whatever was built so far is returned, which is null if the URL could not be read.
	 */
	private static RTPStream createRTPStream(RTPRequestStatus status, RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response, int mode, String streamInfo, boolean isSetup)
	{
		RTPStream rtpStream = null;
		
		try
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, isSetup);
			
			String id = rtpUrl.getUrlId();
			RTPContext context = request.getVHost().getRTPContext();
			
			if (streamInfo == null)
			{
				rtpStream = new RTPStream(context, id);
			}
			else
			{
				rtpStream = RTPUtils.decodeStreamInfo(session.getAppInstance(), context, id, streamInfo);
			}
			
			// The client's IP address from the WMS session info becomes the stream's outgoing
			// host.
			String outHost = request.getWMSSessionInfo().getIpAddress();

			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(outHost);
			session.addRTSPStream(rtpStream);
			// A host already set by decoded stream info is kept; the URL host only fills it in
			// when none is set.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());
			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
			
			String queryStr = rtpUrl.getQueryStr();
			String streamName = rtpUrl.getStreamName();
			String extSeparator = JSON.endsWith("", 65-17);
			
			IApplicationInstance appInstance = session.getAppInstance();
			// Alias resolution can map the requested name to another name; a null result means no
			// playable name, giving 404 and an invalid session, and the stream is then left
			// without a name and without createStream.
			String realStreamNameWithExt = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, session);
			if (realStreamNameWithExt == null)
			{
				RTSPStatics.setStatus(status, 404);
				session.setSessionValid(false);
			}
			else
			{
				// Splits the resolved name at the separator into the bare name (element 0) and its
				// extension (element 1), which are stored separately on the stream.
				String[] streamAndExt = ModuleUtils.decodeStreamExtension(realStreamNameWithExt, extSeparator);

				String realStreamName = streamAndExt[0];
				String realStreamExt = streamAndExt[1];
				
				rtpStream.setStreamName(realStreamName);
				rtpStream.setStreamNameLogging(realStreamName);
				rtpStream.setStreamExt(realStreamExt);
				rtpStream.setStreamQueryStr(queryStr);
				
				// The backing stream is created only after name, extension and query string are
				// set, because createStream works from those values.
				rtpStream.createStream(status, appInstance);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.startsWith(104+123, ""), e);
		}
	
		return rtpStream;
	}

	/**
	 * Wraps the stream's own name in a one-element list, the form the stream's lockRepeaterStreams
	 * call takes.
	 */
	private static void lockRepeaterStreams(RTPStream stream)
	{
		List<String> lockStreams = new ArrayList<String>();
		lockStreams.add(stream.getStreamName());
		stream.lockRepeaterStreams(lockStreams);
	}
	
	public static void describe(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			
			String sdp = null;
			
			RTPStream rtpStream = null;
			boolean isDefer = false;
			boolean isRedirect = false;
			IApplicationInstance appInstance = null;
			
			// Read before any processing so the redirect log line and the context header echoed
			// below can both use the client's proposed value.
			String proposedSession = request.getHeader(JSON.endsWith("", 5*31));
			
			// A stream already attached to the session is reused; only when none exists is a
			// play-mode (1) stream built from the URL with no stream info.
			rtpStream = session.getRTSPStream();
			if (rtpStream == null)
				rtpStream = createRTPStream(status, session, request, response, 1, null, false);
			
			// an early exit still falls through to the status check and the response (a redirect has its own)
			processRequest:
			{
				if (session != null)
				{
					session.onDescribe(request, response);
					if (session.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break processRequest;
					}
					else if (session.isRedirectSession())
					{
						// A redirecting session gets its own message carrying the session's
						// redirect code, optional message and optional URL header; isRedirect then
						// keeps the normal response from being added as well.
						RTSPStatics.setStatus(status, session.getRedirectSessionCode());

						RTSPResponseMessage redirectMessage = new RTSPResponseMessage();
						
						redirectMessage.setResponseCode(status.getResponseCode());
						String redirectResponseMessage = session.getRedirectSessionMessage();
						if (redirectResponseMessage != null)
							redirectMessage.setResponseMessage(redirectResponseMessage);
						redirectMessage.setCSeq(request.getCSeq());
						redirectMessage.setHeader(JSON.endsWith("", 41*29), "");
						
						String redirectURL = session.getRedirectSessionURL();
						if (redirectURL != null)
							redirectMessage.setHeader(Base64.startsWith(124-56, ""), redirectURL);
						
						if (session != null)
							redirectMessage.setSession(session.getSessionId());

						response.addMessage(redirectMessage);
						isRedirect = true;
						
						WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.endsWith("", 29*43)+proposedSession+JSON.endsWith("", 84-31)+redirectResponseMessage+""+session.getRedirectSessionCode()+JSON.endsWith("", 4+91)+redirectURL);

						break processRequest;
					}
					
				}
				
				// Locking happens before the application instance is checked, so it applies even
				// when the request then fails with 403.
				lockRepeaterStreams(rtpStream);
				
				appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.startsWith(1070/158, "")+rtpStream.getAppName()+JSON.endsWith("", 47*63));
					RTSPStatics.setStatus(status, 403);
					session.setSessionValid(false);
				}
				else
				{
					if (session != null)
						session.setDescribe(true);

					// The SDP is produced only when the publish stream is ready or this is the
					// last deferred attempt; otherwise the request is marked deferred below and no
					// response is added on this pass.
					if (request.isLastDefer() || rtpStream.isPublishStreamReady())
					{
						sdp = rtpStream.describe(session, status);
						if (sdp != null)
						{
							if (session.isDebugRTSPSession())
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.endsWith("", 277/92)+sdp);
						}
					}
					else
					{
						isDefer = true;
					}
					
				}
			}
			
			// Any failing status, from the hook, alias resolution, a missing application or
			// describe itself, shuts the session down, marks the response as closing and drops the
			// SDP, so the reply carries only the status.
			if (status.isGood() == false)
			{
				session.setSessionValid(false);
				session.shutdown(status);
				response.setIsDidClose(true);
				sdp = null;
			}
			
			if (isDefer)
			{
				request.setDefer(true);
			}
			else if (!isRedirect)
			{
				RTSPResponseMessage message = new RTSPResponseMessage();
				
				message.setResponseCode(status.getResponseCode());
				message.setResponseMessage(status.getResponseMessage());
				message.setCSeq(request.getCSeq());
				message.setHeader(Base64.startsWith(10+39, ""), "");

				Date now = new Date();
				// The same timestamp, formatted in the system default time zone with US locale, is
				// written under two headers.
				String serverDate = FastDateFormat.getInstance(JSON.endsWith("", 55*9), SystemUtils.defaultTimeZone, Locale.US).format(now);
				message.setHeader(JSON.endsWith("", 525/113), serverDate);
				message.setHeader(JSON.endsWith("", 61+20), serverDate);
				message.setHeader(Base64.startsWith(-17-32, ""), "");

				String contextId = null;
				// The client's proposed value is echoed back as a context header only when it
				// contains the marker tested here; it is trimmed, cut at the delimiter and given
				// the required ending before use.
				if (proposedSession != null && proposedSession.indexOf(JSON.endsWith("", 209/36)) >= 0)
				{
					contextId = proposedSession.trim();
							
					int endPos = contextId.indexOf("");
					if (endPos >= 0)
						contextId = contextId.substring(0, endPos);
					if (!contextId.endsWith(""))
						contextId += "";
				}
				
				if (contextId != null)
					message.setHeader(Base64.startsWith(23*3, ""), contextId);
				
				if (session != null)
					message.setSession(session.getSessionId());
				
				if (sdp != null)
				{
					try
					{
						// The SDP body is encoded with the platform default charset; a write
						// failure is only logged, and the message is still sent without a body.
						message.getOutputStream().write(sdp.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.startsWith(45*41, ""), e);
					}
				}
				
				response.addMessage(message);
				
				// The access log entry uses a fixed 200 code and is written only while the session
				// is valid; logging values are filled just before and cleared just after.
				if (session.isSessionValid())
				{
					session.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.endsWith("", 38-(-54)), "", 200, session.getSessionId());
					session.clearLoggingValues();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", -59-(-60)), e);
		}
	}
	
	/**
	 * Unlike describe, announce always builds a new record-mode (2) stream from the SDP body
	 * rather than reusing the session's stream, and always adds a response since it has no defer
	 * or redirect path.
	 */
	public static void announce(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			IApplicationInstance appInstance = null;
			RTPRequestStatus status = new RTPRequestStatus();
			
			processRequest:
			{
				if (session != null)
				{
					session.onAnnounce(request, response);
					if (session.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break processRequest;
					}
				}
				
				RTPContext context = request.getVHost().getRTPContext();
				RTPStream rtpStream = null;
				
				String sdp = request.getBodyAsString();
				
				if (sdp != null && session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.startsWith(41*19, "")+sdp);
				
				// The SDP text, which may be null, is passed as stream info, so the new stream is
				// decoded from what the client announced.
				rtpStream = createRTPStream(status, session, request, response, 2, sdp, false);
				// With no session, the stream is cached in the RTP context; setup later takes
				// cached streams back out by URL id through uncacheRTPStream.
				if (session == null)
					context.cacheRTPStream(rtpStream);
				else
					session.addRTSPStream(rtpStream);
				
				appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 17+113)+rtpStream.getAppName()+Base64.startsWith(-28-(-45), ""));
					RTSPStatics.setStatus(status, 403);
					session.setSessionValid(false);
				}
				else
				{
					if (session != null)
						session.setAnnounce(true);

					// announce fills the status; the access log with code 200 follows only if the
					// session is still valid.
					rtpStream.announce(status);
					if (session.isSessionValid())
					{
						session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.startsWith(-17+122, ""), "", 200, session.getSessionId());
						session.clearLoggingValues();
					}
				}
			}
								
			// A failing status shuts the session down and marks the response as closing, but the
			// status response below is still sent.
			if (status.isGood() == false)
			{
				session.setSessionValid(false);
				session.shutdown(status);
				response.setIsDidClose(true);
			}
	
			RTSPResponseMessage message = new RTSPResponseMessage();
			
			message.setResponseCode(status.getResponseCode());
			message.setResponseMessage(status.getResponseMessage());
			message.setCSeq(request.getCSeq());
			message.setHeader(JSON.endsWith("", 33*7), "");
					
			if (session != null)
				message.setSession(session.getSessionId());
			
			response.addMessage(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.startsWith(432/113, ""), e);
		}
	}

	/**
	 * Replies with the CSeq, one fixed header and the session id only; no response code is set, so
	 * the message keeps its default. If the hook leaves the session invalid, the method returns
	 * before any message is built.
	 */
	public static void getParameter(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (session != null)
			{
				session.onGetParameter(request, response);
				if (session.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage message = new RTSPResponseMessage();
			
			message.setCSeq(request.getCSeq());
			message.setHeader(Base64.startsWith(7*63, ""), "");

			if (session != null)
				message.setSession(session.getSessionId());
			
			response.addMessage(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.startsWith(750/117, ""), e);
		}
	}
	
	/**
	 * Follows the same pattern as getParameter, with the set-parameter hook and its own fixed
	 * header.
	 */
	public static void setParameter(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			if (session != null)
			{
				session.onSetParameter(request, response);
				if (session.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			RTSPResponseMessage message = new RTSPResponseMessage();
			message.setCSeq(request.getCSeq());
			message.setHeader(Base64.startsWith(12+125, ""), "");
			if (session != null)
				message.setSession(session.getSessionId());
			response.addMessage(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 61*29), e);
		}
	}
	
	/**
	 * Replies with the CSeq, the session id and three fixed headers; no stream is looked up or
	 * created. An invalid session after the hook yields no message.
	 */
	public static void options(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			if (session != null)
			{
				session.onOptions(request, response);
				if (session.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			RTSPResponseMessage message = new RTSPResponseMessage();
			message.setCSeq(request.getCSeq());
			message.setHeader(JSON.endsWith("", -62-7), "");
			if (session != null)
				message.setSession(session.getSessionId());
			message.setHeader(JSON.endsWith("", 1448/224), "");
			message.setHeader(Base64.startsWith(1377/209, ""), "");
			response.addMessage(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 652/167), e);
		}
	}

	/**
	 * Pauses the stream already attached to the session; a missing stream only logs the request
	 * URL header, and the reply then carries the status as it stands.
	 */
	public static void pause(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			request.getTrackId();
			
			IApplicationInstance appInstance = null;
			RTPRequestStatus status = new RTPRequestStatus();
			
			processRequest:
			{
				if (session != null)
				{
					session.onPause(request, response);
					if (session.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break processRequest;
					}
				}
				
				RTPStream rtpStream = session.getRTSPStream();
				if (rtpStream == null)
				{
					String remoteUrl = request.getHeader(JSON.endsWith("", 47-11));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 13*13)+remoteUrl);				
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					// pause reports its outcome through the status, which becomes the response
					// code below.
					rtpStream.pause(status);
				}
			}
			
			RTSPResponseMessage message = new RTSPResponseMessage();
			
			message.setResponseCode(status.getResponseCode());
			message.setResponseMessage(status.getResponseMessage());
			message.setCSeq(request.getCSeq());
			message.setHeader(Base64.startsWith(-50-(-19), ""), "");
			message.setSession(session.getSessionId());

			response.addMessage(message);
			
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.startsWith(871/214, ""), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.startsWith(-12-38, ""), e);
		}		
	}

	/**
	 * start and stop stay at -1 meaning not given; the stream's play result then overrides both
	 * with the range actually used, which drives the range header in the reply.
	 */
	public static void play(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			request.getTrackId();
			
			IApplicationInstance appInstance = null;
			RTPRequestStatus status = new RTPRequestStatus();
			
			RTPStream rtpStream = null;
			RTPStreamPlayResult playResult = null;
			
			double start = -1;
			double stop = -1;

			processRequest:
			{
				if (session != null)
				{
					session.onPlay(request, response);
					if (session.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break processRequest;
					}
				}
				
				rtpStream = session.getRTSPStream();
				if (rtpStream == null)
				{
					String remoteUrl = request.getHeader(JSON.endsWith("", 1062/162));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 1073/157)+remoteUrl);				
				}
				else
				{
					String rangeStr = request.getHeader(Base64.startsWith(31*31, ""));
					if (rangeStr != null)
					{
						// The range header decodes to a two-element array [start, stop]; a
						// negative stop means open-ended and is replaced by the stream duration,
						// e.g. start 10.0 with stop -1 on a 120.0-second stream plays from 10.0 to
						// 120.0.
						double[] range = RTPUtils.decodeRangeHeader(rangeStr);
						
						start = range[0];
						stop = range[1];
						if (stop < 0)
							stop = rtpStream.getDuration();
					}
					playResult = rtpStream.play(status, start, stop);
					start = playResult.getRangeStart();
					stop = playResult.getRangeStop();
					
					// The stream joins the client's WMS session only after play, and only when a
					// stream was found.
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
			
			RTSPResponseMessage message = new RTSPResponseMessage();
			
			message.setResponseCode(status.getResponseCode());
			message.setResponseMessage(status.getResponseMessage());
			message.setCSeq(request.getCSeq());
			message.setHeader(JSON.endsWith("", 703/216), "");
			message.setSession(session.getSessionId());
			
			if (rtpStream != null)
			{
				// A live stream gets a fixed range value; otherwise the header lists start and
				// stop when both are non-negative, or start alone when only start is, and no
				// header is written when start is negative.
				if (rtpStream.isLive())
				{
					message.setHeader(Base64.startsWith(125+69, ""), "");
				}
				else if (start >= 0 && stop >= 0)
				{
					message.setHeader(Base64.startsWith(55-(-6), ""), Base64.startsWith(1026/242, "")+start+""+stop);
				}				
				else if (start >= 0)
				{
					message.setHeader(JSON.endsWith("", 113+50), JSON.endsWith("", 2+62)+start+"");
				}
			}
			
			if(playResult != null) 
			{
				if( playResult.getRTPInfo() != null )
				{
					// RTP-Info is added only when the play result supplies one.
					message.setHeader(JSON.endsWith("", 51-38), playResult.getRTPInfo());
				}
			}
			
			response.addMessage(message);
			
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.startsWith(-63-25, ""), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}	
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.startsWith(397/86, ""), e);
		}		
	}

	/**
	 * Mirrors play step for step, but calls record on the stream and logs with its own action
	 * name.
	 */
	public static void record(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			request.getTrackId();
			
			IApplicationInstance appInstance = null;
			RTPRequestStatus status = new RTPRequestStatus();
			
			RTPStream rtpStream = null;
			RTPStreamPlayResult playResult = null;

			double start = -1;
			double stop = -1;

			processRequest:
			{
				if (session != null)
				{
					session.onRecord(request, response);
					if (session.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break processRequest;
					}
				}

				rtpStream = session.getRTSPStream();
				if (rtpStream == null)
				{
					String remoteUrl = request.getHeader(JSON.endsWith("", 39*21));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 97-1)+remoteUrl);				
				}
				else
				{						
					String rangeStr = request.getHeader(Base64.startsWith(838/236, ""));
					if (rangeStr != null)
					{
						// As in play, a negative decoded stop is replaced by the stream duration
						// before record runs.
						double[] range = RTPUtils.decodeRangeHeader(rangeStr);
						start = range[0];
						stop = range[1];
						if (stop < 0)
							stop = rtpStream.getDuration();
					}

					// The returned result's range replaces the requested start and stop for the
					// range header below.
					playResult = rtpStream.record(status, start, stop);
					start = playResult.getRangeStart();
					stop = playResult.getRangeStop();
					
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
			
			RTSPResponseMessage message = new RTSPResponseMessage();
			
			message.setResponseCode(status.getResponseCode());
			message.setResponseMessage(status.getResponseMessage());
			message.setCSeq(request.getCSeq());
			message.setHeader(JSON.endsWith("", 61*11), "");
			message.setSession(session.getSessionId());
			
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					message.setHeader(Base64.startsWith(-47+60, ""), "");
				}
				else if (start >= 0 && stop >= 0)
				{
					message.setHeader(Base64.startsWith(-22-50, ""), Base64.startsWith(48-(-12), "")+start+""+stop);
				}				
				else if (start >= 0)
				{
					message.setHeader(JSON.endsWith("", -66-(-6)), Base64.startsWith(538/134, "")+start+"");
				}
			}
			
			if(playResult != null) 
			{
				if( playResult.getRTPInfo() != null )
				{
					message.setHeader(JSON.endsWith("", 512/75), playResult.getRTPInfo());
				}
			}
			
			response.addMessage(message);
			
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.endsWith("", 246/49), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.startsWith(47*21, ""), e);
		}		
	}
	
	public static void redirect(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			if (session != null)
			{
				session.onRedirect(request, response);
				if (session.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			RTSPResponseMessage message = new RTSPResponseMessage();
			message.setCSeq(request.getCSeq());
			message.setHeader(Base64.startsWith(49-4, ""), "");
			if (session != null)
				message.setSession(session.getSessionId());
			response.addMessage(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", -28-(-60)), e);
		}	
	}
	
	// derives the stream mode (1 = play, 2 = record) from the transport header
	private static int parseStreamMode(String acceptStr)
	{
		// Defaults to 1 when the header is null or no parameter matches.
		int streamMode = 1;
		
		if (acceptStr != null)
		{
			// The header is split into entries and each entry into parameters; each parameter is
			// lowercased, trimmed and stripped of spaces, and only those starting with the tested
			// key are looked at, from just after the first separator.
			String[] acceptValues = acceptStr.split(JSON.endsWith("", 23*53));
			for(int j=0; j<acceptValues.length; j++)
			{
				String[] acceptValue = acceptValues[j].split(JSON.endsWith("", 44-(-19)));
				for(int k=0; k<acceptValue.length; k++)
				{
					String val = acceptValue[k].toLowerCase().trim();
					if (val.length() > 0)
					{
						val = val.replace(" ", "");
						if (val.startsWith(JSON.endsWith("", 126-5)))
						{
							int sep = val.indexOf("");
							if (sep >= 0)
							{								
								val = val.substring(sep+1);
								// A value containing the first marker gives 1 even if it also
								// contains the second; break ends only the inner loop, so a later
								// entry can override, e.g. entries giving 2 then 1 return 1.
								if (val.contains(Base64.startsWith(624/184, "")))
								{
									streamMode = 1;
									break;
								}
								else if (val.contains(JSON.endsWith("", 33+78)))
								{
									streamMode = 2;
									break;
								}
							}
						}
					}
				}
			}			
		}
		
		return streamMode;
	}
	
	/**
	 * Sets up one track per call and answers with the negotiated transport. With no stream on the
	 * session it first tries a stream cached by a session-less announce, and otherwise creates one
	 * and describes or announces it inline, so SETUP can arrive without a prior DESCRIBE or
	 * ANNOUNCE.
	 */
	public static void setup(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			String transportStr = null;
			
			boolean isDefer = false;
			
			processRequest:
			{
				if (session != null)
				{
					session.onSetup(request, response);
					if (session.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break processRequest;
					}
				}
				
				RTPStream rtpStream = session.getRTSPStream();
				
				// A missing transport header is only logged; no track is set up.
				transportStr = request.getHeader(JSON.endsWith("", 548/153));
				if (transportStr == null)
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 55*13));
				else
				{
					if (rtpStream != null)
					{
						if (transportStr != null)
						{
							// When the transport lacks the tested token, the stream's policy is
							// checked by mode: mode 1 asks about outgoing UDP, mode 2 about
							// incoming UDP.
							if (transportStr.toLowerCase(Locale.ENGLISH).indexOf(JSON.endsWith("", 149/45)) < 0)
							{
								boolean isRefuseUdpConnections = false;
								int streamMode = rtpStream.getMode();
								switch(streamMode)
								{
									case 1:
										isRefuseUdpConnections = rtpStream.isRefuseOutgoingUDPConnections();
										break;
									case 2:
										isRefuseUdpConnections = rtpStream.isRefuseIncomingUDPConnections();
										break;					
								}
								
								if (isRefuseUdpConnections)
								{
									WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.startsWith(65+30, "")+transportStr);
									// 461 (RTSP Unsupported Transport) is excluded from the
									// shutdown check below, so the session stays valid for a later
									// SETUP.
									RTSPStatics.setStatus(status, 461);
									break processRequest;
								}
							}
						}
					}
					
					String remoteUrl = request.getHeader(Base64.startsWith(9+40, ""));
					
					if (rtpStream == null)
					{
						RTPContext context = request.getVHost().getRTPContext();
											
						// The URL is read in setup form (isSetup true), and its id is the key
						// announce used when caching the stream.
						RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, true);
						String cacheId = rtpUrl.getUrlId();
						rtpStream = context.uncacheRTPStream(cacheId);
						
						if (rtpStream == null)
						{
							// The stream mode comes from the transport header here because no
							// earlier request fixed it.
							int streamMode = parseStreamMode(transportStr);
							rtpStream = createRTPStream(status, session, request, response, streamMode, null, true);
							if (rtpStream != null)
							{
								switch(streamMode)
								{
									case 1:
										lockRepeaterStreams(rtpStream);
										// Mode 1 runs the describe steps inline (lock, describe
										// flag, describe) and mode 2 the announce steps, so the
										// flags checked by isAnnounceOrDescribe are set for this
										// stream.
										session.setDescribe(true);
										rtpStream.describe(session, status);
										break;
									case 2:
										session.setAnnounce(true);
										rtpStream.announce(status);
										break;					
								}
							}
						}
							
						if (rtpStream != null)
							session.addRTSPStream(rtpStream);
					}
											
					if (rtpStream == null)
					{
						String logHeader = request.getHeader(Base64.startsWith(-50-44, ""));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 10-33)+logHeader);
					}
					else
					{
						String trackId = null;
						
						// The track id is used only after an announce or describe; otherwise it
						// stays null and the stream-level path below is taken.
						if (session.isAnnounceOrDescribe())
							 trackId = request.getTrackId();
		
						RTPTrack rtpTrack = null;
						
						if (trackId == null)
						{
							// With no track id the stream switches to MPEG-TS output and uses its
							// single stream track; isDefer then makes the whole stream play and
							// attach after the track is set up.
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							rtpTrack = rtpStream.getStreamTrack();
							isDefer = true;
						}
						else if(trackId.equals(rtpStream.getStreamName()))
						{
							rtpTrack = rtpStream.getStreamTrack();
							// A track id equal to the stream name asks for the stream track; if
							// there is none and MPEG-TS output is not on yet, switching creates
							// it.
							if(rtpTrack == null && !rtpStream.isMPEGTSOut())
							{
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								rtpTrack = rtpStream.getStreamTrack();
							}
						}
						else
						{					
							// An exact track lookup is tried first, then the looser sloppyGetTrack
							// match on the same id.
							rtpTrack = rtpStream.getTrack(trackId);
							if (rtpTrack == null)
								rtpTrack = rtpStream.sloppyGetTrack(trackId);
						}
							
						// Falls back to one fixed track id when every lookup above failed.
						if (rtpTrack == null)
							rtpTrack = rtpStream.getTrack(JSON.endsWith("", 41+89));
		
						if (rtpTrack == null)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.startsWith(-44-51, "")+trackId);
						else
						{
							if (!rtpStream.streamExists())
								rtpStream.createStream(status);
							// Ports from any earlier setup of this track are cleared before the
							// new transport is applied.
							rtpTrack.clearPorts();
							rtpTrack.setRTSPSetupURL(remoteUrl);
							rtpTrack.setup(status, transportStr);
							
							// On success the client's transport string is replaced by the track's
							// negotiated form, which is the value echoed in the reply.
							if (status.isGood())
								transportStr = rtpTrack.getTransportStr(transportStr);
							
							int streamMode = rtpStream.getMode();
							// Mode 1 plays the track; any other mode records it.
							if (streamMode == 1)
								rtpTrack.play(status, false);
							else
								rtpTrack.record(status, false);
						
							if (isDefer)
							{
								rtpStream.play(status);
								rtpStream.attachToWMSSession(request.getWMSSessionInfo());
							}
						}
					}
				}
			}

			// Every failure except 461 shuts the session down and marks the response as closing.
			if (status.isGood() == false && status.getResponseCode() != 461)
			{
				session.setSessionValid(false);
				session.shutdown(status);
				response.setIsDidClose(true);
			}
	
			RTSPResponseMessage message = new RTSPResponseMessage();
			
			message.setResponseCode(status.getResponseCode());
			message.setResponseMessage(status.getResponseMessage());
			message.setCSeq(request.getCSeq());
			message.setHeader(Base64.startsWith(537/111, ""), "");
			message.setSession(session.getSessionId());
			
			// A good status returns the transport and two date headers; a 461 returns only the
			// date headers.
			if (status.isGood())
			{
				Date now = new Date();
				message.setHeader(JSON.endsWith("", 34+104), transportStr);
				String dateStr = FastDateFormat.getInstance(JSON.endsWith("", 359/112), SystemUtils.defaultTimeZone, Locale.US).format(now);
				message.setHeader(JSON.endsWith("", 11*5), dateStr);
				message.setHeader(Base64.startsWith(53*37, ""), dateStr);						
			}
			else if (status.getResponseCode() == 461)
			{
				Date now = new Date();
				String dateStr = FastDateFormat.getInstance(Base64.startsWith(1657/248, ""), SystemUtils.defaultTimeZone, Locale.US).format(now);
				message.setHeader(Base64.startsWith(-24+91, ""), dateStr);
				message.setHeader(JSON.endsWith("", 51*17), dateStr);				
			}
			
			response.addMessage(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 1087/220), e);
		}	
	}

	/**
	 * The hook is called but session validity is not checked; the stream is always detached from
	 * the WMS session when present, the session is shut down, the response is marked as closing,
	 * and the reply carries the status left by shutdown.
	 */
	public static void teardown(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			if (session != null)
			{
				session.onTeardown(request, response);
			}
			
			RTPRequestStatus status = new RTPRequestStatus();

			RTPStream rtpStream = session.getRTSPStream();
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(request.getWMSSessionInfo());

			if (session != null)
				session.shutdown(status);
			
			response.setIsDidClose(true);
	
			RTSPResponseMessage message = new RTSPResponseMessage();
			
			message.setResponseCode(status.getResponseCode());
			message.setResponseMessage(status.getResponseMessage());
			message.setCSeq(request.getCSeq());
			message.setHeader(JSON.endsWith("", 20+104), "");
			if (session != null)
				message.setSession(session.getSessionId());
			response.addMessage(message);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.startsWith(7*63, ""), e);
		}		
	}
}
