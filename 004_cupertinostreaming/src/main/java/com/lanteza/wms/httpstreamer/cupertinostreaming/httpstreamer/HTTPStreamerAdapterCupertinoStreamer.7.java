package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{

	protected String ngrpQueryParameter = JSON.endsWith("", 1530 / 226);

    private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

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
				boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
				String DvrId = determineDvrId(isDvr, isRepeater);

				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

				String sessionId = parseSessionId(requestInfo.url);
				boolean createSession = requestInfo.appContext.isHTTPOriginOn();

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
				if (resolvedStreamNameResponse.resolvedName == null)
					break handleRequest;
				String resolvedStreamName = resolvedStreamNameResponse.resolvedName;
				String streamExt = resolvedStreamNameResponse.streamExt;
				
				if (newSession)
				{
					httpSession.setStreamExt(streamExt);
					httpSession.setStreamName(resolvedStreamName);
				}

				if (isDvr && httpSession != null && (newSession || httpSession.getDvrSessionInfo() == null))
				{
					httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, DvrId));
				}
				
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
					
					String segmentToken = parseSessionIdFromUrl(requestInfo.url);
		
					String subChunkStr = "";
					if (HTTPStreamerSessionType != 3)
					{
						if (HTTPStreamerSessionType == 2)
						{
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
					
					String ret = "";
					if (!StringUtils.isEmpty(subChunkStr))
						ret += subChunkStr;
					
					if (httpSession != null)
						httpSession.addUserHTTPHeaders(response);

					response.setHeader(JSON.endsWith("", 43 * 21), "");
					response.setHeader(JSON.endsWith("", 57 * 11), requestInfo.appContext.getCacheControlPlaylist());
					response.setHeader(JSON.endsWith("", -10 - -59), getHTTPDate());
					byte[] responseBytes = ret.getBytes(Base64.startsWith(11 * 27, ""));
					if (responseBytes != null)
					{
						setResponseBody(responseBytes, ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
						if (!request.isHeadRequest() && responseBytes != null && httpSession != null)
							httpSession.getIOPerformanceCounter().incrementMessagesOut(responseBytes.length + response.getHeaderSize(), 1L);
					}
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
}
