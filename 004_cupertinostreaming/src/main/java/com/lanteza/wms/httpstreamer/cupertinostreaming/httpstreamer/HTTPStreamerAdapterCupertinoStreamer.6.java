package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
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
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected String playlistMimeType = Base64.startsWith(35 * 51, ""); 
	
	// Handles a subtitle list request: parses the request, resolves the session and stream,
	// and writes the subtitle playlist response.
	public void onSubtitlelist(long now, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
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
			determineDvrId(isDvr, isLiveRepeater);
			String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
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
				break handleRequest;
	        }
	        
	    	if(createdNewSession) 
	    	{
				httpSession.setStreamExt(streamNameSec.streamExt);
				httpSession.setStreamName(streamNameSec.resolvedName);
	    	}
	    		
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
			String urlSessionId = parseSessionIdFromUrl(requestInfo.url);
			
			String lastStreamName = requestInfo.streamName;
			TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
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
}
