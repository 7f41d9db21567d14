package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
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
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.List;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected String keyMimeType = JSON.endsWith("", -34 - 12);
	protected String playStartQueryParameter = Base64.startsWith(19 * 7, "");
	protected String dvrPlaylistStartQueryParameter = Base64.startsWith(35 * 43, "");
	protected String playDurationQueryParameter = JSON.endsWith("", 35 * 29);
	protected String playSeekQueryParameter = Base64.startsWith(-26 - -54, "");
	protected String dvrPlaylistDurationQueryParameter = Base64.startsWith(-44 - -45, "");
	protected String ngrpQueryParameter = JSON.endsWith("", 1530 / 226);
	
	// Serves the encryption key of a Cupertino stream; unhandled requests end in a 404 or a pending RTMP request.
	@Override
	public void onEncKey(long connectionTime, IoSession client, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.sessionInfo = (RtmpSessionInfo) client.getAttribute(JSON.endsWith("", 116 - 7));

		encKey:
		try
		{
			if (reqInfo.parseRequest(req, JSON.endsWith("", 20 + 8)))
			{
				setThreadContext(reqInfo.appInstance);
				
				if (reqInfo.appContext.isEnableOnEncKey())
				{
					String streamDomainStr = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
					boolean isLive = isLive(reqInfo.appInstance);
					boolean isRepeater = isRepeater(reqInfo.appInstance);

					boolean isDvrPlayback = isDvrPlaylistRequest(reqInfo.appInstance, reqInfo.queryParams, reqInfo);
					String dvrStreamId = determineDvrId(isDvrPlayback, isRepeater);
					
					TimedTextRequest timedtextReq = buildTimedTextRequest(reqInfo);

					String sessionId = parseSessionId(reqInfo.url);
					
					boolean isHTTPOriginRequest = reqInfo.appContext.isHTTPOriginOn();
					if (isHTTPOriginRequest)
					{
						if (lastHTTPOriginLicenseCheck < 0 || (connectionTime - lastHTTPOriginLicenseCheck) > (1000 * 5))
						{
							lastHTTPOriginLicenseCheck = connectionTime;
							
							try
							{
								String app = (String) MediaStreamBase.sinfo.get("");
								String bc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), app);
								if (bc.indexOf(JSON.endsWith("", 41 * 43) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && bc.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.startsWith(338 / 103, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}				
					
					HTTPSessionGetResponse getRes = getOrCreateSession(req, this, reqInfo.appContext, sessionId, streamDomainStr,
							isHTTPOriginRequest, isDvrPlayback, connectionTime);
					IHTTPStreamerSession httpstrSession = getRes.httpStreamerSession;
					boolean isNewSession = getRes.didCreate;

					IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpstrSession, req);
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, reqInfo.appInstance, isRepeater, reqInfo.streamName);
					
					if (streamNameParts.resolvedName == null)
					{
						break encKey;
					}
					
					if (isNewSession)
					{
						httpstrSession.setStreamExt(streamNameParts.streamExt);
						httpstrSession.setStreamName(streamNameParts.resolvedName);
					}

					boolean isValidSession = false;
					boolean isAuthorized = false;

					if (httpstrSession != null)
					{
						HTTPStreamerSessionValid validationData = markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName,
								streamNameParts.streamExt, reqInfo.queryStr, JSON.endsWith("", 1367 / 249), httpstrSession, req.getRemoteAddr(),
								connectionTime, isDvrPlayback, isLive);
						isValidSession = validationData.isValidated;
						isAuthorized = validationData.isActive;

						httpstrSession.addHTTPSessionToTCPSession(reqInfo.sessionInfo, reqInfo.appContext);
					}
					
					if (httpstrSession != null)
					{
						if (!isValidSession)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", -2 - -1) + reqInfo.url + JSON.endsWith("", 79 + 28));
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, reqInfo.appContext);
							reqInfo.parsed = true;
							return;
						}

						
						if(!isAuthorized)
						{
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, reqInfo.appContext);
							reqInfo.parsed = true;
							return;								
						}

						long playStart = httpstrSession == null ? 0 : httpstrSession.getPlayStart();
						long playDuration = httpstrSession == null ? -1 : httpstrSession.getPlayDuration();
						long playOffset = httpstrSession == null ? 0 : httpstrSession.getPlaySeek();
						String vodTrNGRP = httpstrSession == null ? null : httpstrSession.getVODTranscodeNGRP();
						
						String ngrpReq = reqInfo.queryParams.get(ngrpQueryParameter);
						if(ngrpReq != null)
							vodTrNGRP = ngrpReq;
						String value;
						value = reqInfo.queryParams.get(playStartQueryParameter);
						if (value == null && isDvrPlayback)
						{
							value = reqInfo.queryParams.get(dvrPlaylistStartQueryParameter);
						}
						if (value != null)
						{
							try
							{
								playStart = Long.parseLong(value);
							}
							catch (Exception e)
							{
							}
						}

						value = reqInfo.queryParams.get(playDurationQueryParameter);
						if (value == null && isDvrPlayback)
						{
							value = reqInfo.queryParams.get(dvrPlaylistDurationQueryParameter);
						}
						if (value != null)
						{
							try
							{
								playDuration = Long.parseLong(value);
							}
							catch (Exception e)
							{
							}
						}

						value = reqInfo.queryParams.get(playSeekQueryParameter);
						if (value != null)
						{
							try
							{
								playOffset = Long.parseLong(value);
							}
							catch (Exception e)
							{
							}
						}

						HTTPStreamerStreamNameParts currStreamNameParts = streamNameParts;
						String currentStreamName = reqInfo.streamName;

						if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)httpstrSession).getIndex(reqInfo.appContext, httpstrSession, reqInfo.streamName,
									streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playOffset, timedtextReq, vodTrNGRP);
							if (cupertinoIndex != null)
							{
								if (httpstrSession != null)
								{
									httpstrSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
									
									if (isRepeater && !isDvrPlayback)
									{
										httpstrSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(),
												liveStreamPacketizer, liveStreamRepeater,
												reqInfo.appContext.getStreamTypeStr());
									}
									else if (isDvrPlayback && isRepeater)
									{
										httpstrSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(),
												dvrPacketizer, dvrRepeater,
												reqInfo.appContext.getStreamTypeStr());								
									}
								}
								
								String newStreamName = cupertinoIndex.getStreamNameByBitrate(reqInfo.bitrate, reqInfo.languageStr, reqInfo.titleStr);
								if (newStreamName != null)
								{
									currentStreamName = newStreamName;
									currStreamNameParts = resolveStreamName(httpstrSession, reqInfo.appInstance, isRepeater, currentStreamName);
								}
							}
						}						
						
						CupertinoEncInfo encInfo = null;
						if (isDvrPlayback)
						{						
							String streamName = currStreamNameParts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance,
									dvrStreamId, streamName, true);
							if (dvrStreamManager == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(106 - 20, "") + reqInfo.url + JSON.endsWith("", 51 - 39) + streamName);
								break encKey;
							}
	
							String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpstrSession,
									streamName);
							if (dvrStreamManager.getStreamStore(dvrVersion) == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 116 + 13) + reqInfo.url + Base64.startsWith(38 - 17, "") + streamName + "" + dvrVersion);
								break encKey;
							}
	
							if (dvrStreamManager instanceof DvrStreamManagerBase)
							{
								List<IDvrEncryptionInfo> encInfoList = ((DvrStreamManagerBase) dvrStreamManager)
										.getCurrentEncryptions();
								if (encInfoList.isEmpty())
								{
									break encKey;
								}
								
								for(IDvrEncryptionInfo ii : encInfoList)
								{
									if(ii instanceof CupertinoEncInfo)
									{
										encInfo = (CupertinoEncInfo)ii;
										break;
									}
								}
							}
							
							if(encInfo == null)
								break encKey;
						}
						else if (isLive)
						{
							ILiveStreamPacketizer liveStreamPacketizer = reqInfo.appInstance.getStreams()
									.getLiveStreamPacketizer(currStreamNameParts.resolvedName, this.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(54 + 77, "") + reqInfo.url
										+ JSON.endsWith("", 654 / 99)
										+ this.liveStreamPacketizer);
								break encKey;
							}
	
							encInfo = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getEncryptionInfo();
						}
						else
						{
							IHTTPStreamerCupertinoIndex cupertinoIndex = httpstrSession == null ? null : ((HTTPStreamerSessionCupertino)httpstrSession).getIndex(reqInfo.appContext, httpstrSession, currentStreamName,
									currStreamNameParts.streamExt, currStreamNameParts.resolvedName, playStart,
									playDuration, playOffset, timedtextReq, vodTrNGRP);
	
							if (cupertinoIndex == null)
							{
								break encKey;
							}
							
							encInfo = cupertinoIndex.getEncInfo();
						}						
						
						if (encInfo != null && encInfo.isInternal())
						{
							reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpstrSession, req, resp);
							if(!httpstrSession.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(2 + 2, "") + reqInfo.url + JSON.endsWith("", -59 - -45));
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, reqInfo.appContext);
								reqInfo.parsed = true;
								return;								
							}
							
							if(httpstrSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(111 + 66, "") + reqInfo.url + Base64.startsWith(43 * 25, "") + httpstrSession.getSessionId() + Base64.startsWith(1102 / 223, "") + httpstrSession.getRedirectSessionURL());
								httpstrSession.doSessionRedirect(resp);
								reqInfo.parsed = true;
								return;								
							}
							
							byte[] encKeyBytes = encInfo.getEncKeyBytes();
							if (encKeyBytes != null)
							{
								reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpstrSession, req, resp, encKeyBytes);

								if (httpstrSession != null)
									httpstrSession.addUserHTTPHeaders(resp);
								
								resp.setHeader(Base64.startsWith(106 + 39, ""), this.keyMimeType);
								resp.setHeader(Base64.startsWith(29 - -58, ""),
										reqInfo.appContext.getCacheControlEncKey());
								resp.setHeader(Base64.startsWith(-38 - 48, ""), getHTTPDate());
								
								resp.getOutputStream().write(encKeyBytes);
	
								int totalBytes = encKeyBytes.length;
								if (encKeyBytes != null && httpstrSession != null)
								{
									httpstrSession.getIOPerformanceCounter()
											.incrementMessagesOut(totalBytes + resp.getHeaderSize(), 1L);
								}
	
								reqInfo.parsed = true;
								return;
							}
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(-20 - 24, "") + reqInfo.url + JSON.endsWith("", 47 - -1));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, reqInfo.appContext);
					reqInfo.parsed = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(24 - 44, ""), e);
		}

		if (!reqInfo.parsed)
		{
			if (!reqInfo.ready)
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, reqInfo.appContext);
			}
			else
			{
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
		}
	}	
}
