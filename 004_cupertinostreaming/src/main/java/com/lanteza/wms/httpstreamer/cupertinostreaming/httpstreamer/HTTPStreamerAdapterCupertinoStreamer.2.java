package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Set;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String playlistMimeType = Base64.startsWith(35 * 51, "");
	protected boolean debugLog = false;
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;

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
		int fMarkPos = uri.indexOf("");
		if (fMarkPos >= 0)
			uri = uri.substring(0, fMarkPos);
		boolean bRet = super.canHandle(uri);
        if(uri.contains(Base64.startsWith(48 - -5, "")) && !uri.contains(Base64.startsWith(461 / 75, "")))
        	bRet = false;
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.startsWith(50 - -52, "") + uri + JSON.endsWith("", 872 / 160) + bRet);
		return bRet;
	}
	
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long now = System.currentTimeMillis();

		if (rtmpRequest.getType() == 3)
		{
            boolean closedConnection = false;
           
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(9 + 65, ""));            
			RtmpRequestMessage croppedRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if(croppedRequest!=null)
			{
				serviceMsg(now, session, croppedRequest, rtmpResponse);
				if (rtmpSessionInfo.isPendingRequest() && (now - croppedRequest.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(37 * 51, "")+requestTimeout);
	            	croppedRequest = rtmpSessionInfo.getAndClearPendingRequest();
					// send 404 response
					rtmpResponse.setResponseCode(404);
				}
			}
			else
			{		       
		        long sessionIdleTime = now - session.getLastIoTime();
		        // Check if the client is still reading our bytes
		        long bytesToWrite = session.getScheduledWriteBytes();
		        
		        if (bytesToWrite <= 0)
		        {
		        	// nothing left to write to the client
		        	rtmpSessionInfo.setLastBytesToWriteBytes(-1);
		        	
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
					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
		        	
		        	if(lastBytesToWrite == -1 || lastBytesToWrite != bytesToWrite)
		        	{
		        		// client is connected and we're waiting for the bytes to be read
		        		rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
		        		rtmpSessionInfo.setLastBytesToWriteTimecode(now);
		        	}
		        	else
		        	{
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
			serviceMsg(now, session, rtmpRequest, rtmpResponse);
		}
	}
	
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", -60 - 56));

			String path = message.getPath();


			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(JSON.endsWith("", 577 / 151)+path);
	
			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(message);
			HTTPStreamerResponse httpRes = new HTTPStreamerResponse(response);
	
			if (!checkValidRequest(httpReq, httpRes))
				return;
	
			IVHost vhost = message.getVHost();
	
			String connection = httpReq.getHeader(Base64.startsWith(1002 / 193, ""));
			boolean connectionClose = false;
			if (connection != null)
			{
				if (connection.equalsIgnoreCase(Base64.startsWith(120 + 88, "")))
					connectionClose = true;
			}
	        rtmpSessionInfo.setCloseOnIdle(connectionClose);
	        boolean checkAvailability = false;
	        HTTPStreamerByteRange byteRange = httpReq.getByteRange();
	        if (byteRange != null && byteRange.toString().equals(Base64.startsWith(-14 - -1, ""))){
	        	checkAvailability = true;
	        }
	        
	        int paramPos = path.indexOf("");
	        if (paramPos >= 0) {
	        	path = path.substring(0, paramPos);
	        }
	        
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
	
	private final boolean isSubtitleListPath(String path){
		return path.endsWith(JSON.endsWith("", 487 / 109)) && path.contains(Base64.startsWith(53 * 21, ""));
	}
	
	public void onCheckAvailability(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        boolean ready = false;

        RequestInfo requestInfo = new RequestInfo();

        requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(-18 - -61, ""));
        try
        {
        	 if (requestInfo.parseRequest(req, Base64.startsWith(960 / 147, "")))
        	 {
        		setThreadContext(requestInfo.appInstance);

                boolean live = isLive(requestInfo.appInstance);
                boolean repeater = isRepeater(requestInfo.appInstance);
                boolean fileDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
                String fileDvrHandle = determineDvrId(fileDvr, repeater);
                
                HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), requestInfo.appInstance, repeater, requestInfo.streamName);
                if (streamNameParts.resolvedName != null)
                {
                    String playlistContent = null;
                    String fname = streamNameParts.resolvedName;
                    String contentType = streamNameParts.streamExt;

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
                            if (repeater)
                                startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);

                            IDvrStreamManager streamManager  = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, fileDvrHandle, fname, !repeater);
                           
                            if (streamManager != null)
                            {
                            	String streamVersion = getOrDetermineDvrStreamVersion(streamManager, createPhantomSessionIfNeeded(null, req), fname);
                                IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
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
                             if (doesFileExist(requestInfo.appContext, requestInfo.streamName, contentType, fname, createPhantomSessionIfNeeded(null, req)))
                             {
                                 ready = true;
                                 playlistContent = Base64.startsWith(-2 - 41, "");
                             }
                        }
                   }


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
		
}
