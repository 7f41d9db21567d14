package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected String playlistMimeType = Base64.startsWith(35 * 51, "");
	
	// Handles an HLS playlist request and writes the playlist response
	public void onPlaylist(long curTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("", 3 * 7));
		
		requestBlock:
		{
			try
			{
				if (requestInfo.parseRequest(request, JSON.endsWith("", -44 - 56)))
				{
					this.setThreadContext(requestInfo.appInstance);
					
					String streamDomainStr = this.getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
					
					String currentSessionId = this.parseSessionId(requestInfo.url, requestInfo.queryStr);
					
					boolean httpOriginOn = requestInfo.appContext.isHTTPOriginOn();
	
					if (httpOriginOn && (super.lastHTTPOriginLicenseCheck < 0L || curTimeMillis - super.lastHTTPOriginLicenseCheck > 5000L))
					{
						super.lastHTTPOriginLicenseCheck = curTimeMillis;
						try
						{
							String fs = (String)MediaStreamBase.sinfo.get("");
							BigInteger bigInt = (BigInteger)MediaStreamBase.sinfo.get("");
							String str = RTMPRequestAdapter.fS(bigInt.toByteArray(), fs);
							if (str.indexOf(Base64.startsWith(989 / 180, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && str.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.startsWith(48 + 74, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					
					boolean isFullPlaylistRequest = !requestInfo.streamingUrl.isChunkList();
					
					boolean isLive = isLive(requestInfo.appInstance);
					boolean isRepeater = this.isRepeater(requestInfo.appInstance);
	
					boolean isDvrPlaylistRequest = this.isDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
					String dvrId = determineDvrId(isDvrPlaylistRequest, isRepeater);
									
					boolean wasSessionCreated = false;
					
					IHTTPStreamerSession httpStreamerSession = null;
	
					HTTPSessionGetResponse getResponse = this.getOrCreateSession(request, this, requestInfo.appContext, currentSessionId, streamDomainStr, httpOriginOn, isDvrPlaylistRequest, curTimeMillis);
					httpStreamerSession = getResponse.httpStreamerSession;
					wasSessionCreated = getResponse.didCreate;
					
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
					
					TimedTextRequest timedTextRequest = this.buildTimedTextRequest(requestInfo);

					IHTTPStreamerSession phantomSession = this.createPhantomSessionIfNeeded(httpStreamerSession, request);
					HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(phantomSession, requestInfo.appInstance, isRepeater, requestInfo.streamName);
					
					if (streamNameParts.resolvedName != null)
					{				
						if (httpStreamerSession == null)
						{
							// ignore remote request where session hasn't been established
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(-54 - -41, "") + requestInfo.url + Base64.startsWith(115 + 107, "") + requestInfo.appName + "" + requestInfo.appInstanceName);
						}
						else
						{
							if (isDvrPlaylistRequest && isRepeater)
							{
								int streamType = requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
								if (streamType == 2)
								{
									IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, timedTextRequest, null);
									if (index != null)
									{
										List<String> streamNames = index.getStreamNames();
										for(int i=0;i<streamNames.size();i++)
										{
											String streamName = streamNames.get(i);
											HTTPStreamerStreamNameParts streamNameParts2 = this.resolveStreamName(this.createPhantomSessionIfNeeded(null, request), requestInfo.appInstance, isRepeater, streamName);
											if (streamNameParts2.resolvedName == null)
											{
												break;
											}
											if (isRepeater)
										    {
												this.startDvrRepeat(requestInfo.appContext, streamNameParts2.repeaterName);
										    }
										}
									}
								}
								else if (streamNameParts.resolvedName != null)
							    {
									if (isRepeater)
								    {
										this.startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
								    }
							    }
								else
							    {
									break requestBlock; 
							    }
							}
								
							if (isDvrPlaylistRequest)
							{
								if(!wasSessionCreated)
								{
									DvrSessionInfo dvrSessionInfo = httpStreamerSession==null?null:httpStreamerSession.getDvrSessionInfo();
									if (dvrSessionInfo != null)
									{
										dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
										dvrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
									}							
								}
								else if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									if (doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
									{
										IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, timedTextRequest, null);
										List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
										List<Long> bitrates = new ArrayList<Long>();
										if (index != null)
										{
											List<Long> streamBitrates = index.getStreamBitrates();
											List<String> streamNames = index.getStreamNames();
											
											for(int i=0;i<streamNames.size();i++)
										    {
												String streamName = streamNames.get(i);
												long bitrate = streamBitrates.get(i);
												
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
												if (dvrStreamManager == null)
												{
													if(isRepeater)
												    {
														requestInfo.ready = true;
												    }
													else
													{	
														WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 32 - -38), JSON.endsWith("", -10 - 25), requestInfo.url, streamName));
													}
												}
												else 
												{
													String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
													if (dvrStreamStore != null && dvrStreamStore.isLoaded())
													{
														dvrStreamStores.add(dvrStreamStore);
														bitrates.add(bitrate);
													}
													else
													{
														if(isRepeater)
													    {
															requestInfo.ready = true;
													    }
														else
														{
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 65- 64), JSON.endsWith("", 70 + 6), requestInfo.url, streamName, streamVersion));
														}
													}
												}
										    }
											if (!dvrStreamStores.isEmpty())
										    {
												if (dvrPlaylistRequest == null)
												{
													dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStores, requestInfo.queryParams);	
												}
												if (dvrPlaylistAlignment == null)
												{
													dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, bitrates, dvrStreamStores);	
												}
										    }
										}
									}
								}
								else
							    {
									IDvrStreamStore dvrStreamStore = null;
									String streamName = streamNameParts.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
									if (dvrStreamManager == null)
									{
										if(isRepeater)
									    {
											requestInfo.ready = true;
											break requestBlock;
									    }
																			
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 46 - -5), Base64.startsWith(-55 - 27, ""), requestInfo.url, streamName));
										break requestBlock;
									}
									
									String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
									dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										if(isRepeater)
									    {
											requestInfo.ready = true;
											break requestBlock;
									    }
																			
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 1625/254), Base64.startsWith(45 - 27, ""), requestInfo.url, streamName, streamVersion));
										break requestBlock;
									}	
									
									if (dvrPlaylistRequest == null)
									{
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams);									
									}
									
							    }
							
								if (requestInfo.ready)
								{
									break requestBlock; 
								}
								
							}
								
							if (wasSessionCreated)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);						
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							}
	
							if (isDvrPlaylistRequest && httpStreamerSession != null && (wasSessionCreated || httpStreamerSession.getDvrSessionInfo() == null))
							{
								String alignmentId = null; 
								
								if (dvrPlaylistAlignment != null)
									alignmentId = dvrPlaylistAlignment.getId();
								
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId, null, dvrPlaylistRequest, alignmentId));
							}
			
							String queryString = HTTPUtils.assembleQueryStr(this.filterNonPlayerParameters(requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));
							if (httpStreamerSession != null)
								httpStreamerSession.addHTTPSessionToTCPSession(requestInfo.sessionInfo, requestInfo.appContext);
												
							if(isDvrPlaylistRequest && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
						    {
								if (isRepeater)
								{
									this.startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
								}
								
								IDvrStreamStore dvrStreamStore = null;
								String streamName = streamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, false);
								if (dvrStreamManager == null)
								{
									if(isRepeater)
								    {
										requestInfo.ready = true;
										break requestBlock;
								    }
									
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 103 - 34), JSON.endsWith("", 21 * 7), requestInfo.url, streamName));
									break requestBlock;
								}
								
								String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
								dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if(isRepeater)
								    {
										requestInfo.ready = true;
										break requestBlock;
								    }
									
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.startsWith(500 / 121, ""), Base64.startsWith(1064/171, ""), requestInfo.url, streamName, streamVersion));
									break requestBlock;
								}	
						    }
							else if (isLive && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
					    	{
								MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
								
								if (isRepeater)
								{
									this.startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
								}
								
								if (streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null)
								{
									if (isRepeater)
								    {
										requestInfo.ready = true;
										break requestBlock;
								    }
									
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 649/106) + requestInfo.url + JSON.endsWith("", 41 * 43) + streamNameParts.resolvedName);
									break requestBlock;
								}						    	
					    	}
									
							boolean isValidated = false;
							boolean isActive = false;
							
							if (httpStreamerSession != null)
							{
								// validate the request to the stream
								HTTPStreamerSessionValid httpStreamerSessionValid = this.markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.startsWith(658 / 190, ""), httpStreamerSession, request.getRemoteAddr(), curTimeMillis, isDvrPlaylistRequest, isLive);
								isValidated = httpStreamerSessionValid.isValidated;
								isActive = httpStreamerSessionValid.isActive; 
							}
		
							if (!isValidated)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 61 * 27) + requestInfo.url + JSON.endsWith("", 1 + 47));
								
								response.setResponseCode(403);
								this.setHTTPResponseHeader4xx(response, requestInfo.appContext);
								requestInfo.parsed = true;	
							}
							else if (!isActive)
							{
								response.setResponseCode(403);
								this.setHTTPResponseHeader4xx(response, requestInfo.appContext);
								requestInfo.parsed = true;	
							}
							else
							{
								// if the session was just created then notify the stream creation
								if (httpStreamerSession.getAndClearNotifyCreate())
								{
									this.notifySessionCreate(httpStreamerSession, requestInfo.appInstance);
								}
			
								long playStart = httpStreamerSession==null?0:httpStreamerSession.getPlayStart();
								long playDuration = httpStreamerSession==null?-1:httpStreamerSession.getPlayDuration();
								long playSeek = httpStreamerSession==null?0:httpStreamerSession.getPlaySeek();
								String ngrpStr = httpStreamerSession==null?null:httpStreamerSession.getVODTranscodeNGRP();
								if (requestInfo.ngrpStr != null)
									ngrpStr = requestInfo.ngrpStr;
								if (requestInfo.playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(requestInfo.playStartStr);
									}
									catch(Exception e)
									{
										
									}
								}
								
								if (requestInfo.playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(requestInfo.playDurationStr);
									}
									catch(Exception e)
									{
										
									}
								}
								
								if (requestInfo.playSeekStr != null)
								{
									try
									{
										playSeek = Long.parseLong(requestInfo.playSeekStr);
									}
									catch(Exception e)
									{
										
									}
								}
								
								if (!httpStreamerSession.isAcceptSession())
								{
									// session is not accepting requests
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 5 * 31)+requestInfo.url+JSON.endsWith("", 28 + 85) + httpStreamerSession.getSessionId() + "");
									
									response.setResponseCode(403);
									this.setHTTPResponseHeader4xx(response, requestInfo.appContext);
									
									requestInfo.parsed = true;	
								}
								else if(httpStreamerSession.isRedirectSession())
								{
									// redirect the user to another session
									WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 37 + 25)+requestInfo.url+JSON.endsWith("", 1 - -8) + httpStreamerSession.getSessionId() + JSON.endsWith("", -33 - -26) + httpStreamerSession.getRedirectSessionURL());
									
									httpStreamerSession.doSessionRedirect(response);
									
									requestInfo.parsed = true;	
								}
								else if(!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
								{
									// not the proper domain do not accept the request
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(-14 - -35, "") + requestInfo.url + JSON.endsWith("", 57 * 39) + httpStreamerSession.getSessionId() + Base64.startsWith(758/119, "") + streamDomainStr + Base64.startsWith(471 / 95, "") +httpStreamerSession.validStreamDomainToString());
									
									response.setResponseCode(403);
									this.setHTTPResponseHeader4xx(response, requestInfo.appContext);
									requestInfo.parsed = true;	
								}
								else
								{
								    String playlistStr = "";					
									boolean addStreamExtToPlaylistURLs = false;
									boolean isEmpty = false;
								    boolean gzipEncode = false;
								    int gzipEncodeThreshold = 4000;
									
									IHTTPStreamerCupertinoIndex index = null;
									
									if(requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
										{
											break requestBlock;
										}
										
										index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
										if (index == null)
										{
											break requestBlock;
										}
										
										if (httpStreamerSession != null)
										{
											// do domain validation for multistream index files
											httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
											
											if(isRepeater && !isDvrPlaylistRequest)
											{
												httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
											}
											else if (isDvrPlaylistRequest && isRepeater)
											{
												httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
											}
										}
									}
									
									if (requestInfo.bitrate <= 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										String queryStr = httpStreamerSession.getUserQueryStr();
										if (queryStr != null)
										{
											if (queryString.length() > 0)
												queryString += "";
											queryString += queryStr;
										}
										if (index == null)
										{
											break requestBlock;									
										}	
										playlistStr = index.getPlaylistStr(requestInfo.rendition);
										addStreamExtToPlaylistURLs = true;
									}										
									else if (isFullPlaylistRequest)
									{
										String queryStr = httpStreamerSession.getUserQueryStr();
										if (queryStr != null)
										{
											if (queryString.length() > 0)
												queryString += "";
											queryString += queryStr;
										}
		
									    boolean createFullMultiPlaylist = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
									    boolean calculatePlaylistBandwidth = requestInfo.appContext.isUseCalculatedVideoBitrate();
									    boolean calculateAudioPlaylistBandwidth = requestInfo.appContext.isUseCalculatedAudioBitrate();
									    boolean calculateBandwidth = requestInfo.appContext.isCalculatePlaylistBitrates();
									    boolean includeCodecs = requestInfo.appContext.isCalculateCodecs();
									    boolean includeResolution = requestInfo.appContext.isCalculateResolution();
									    boolean includePlaylistPaths = requestInfo.appContext.isRelativePlaylistPlaylists();
									    boolean setPlaylistIdToFriendlyName = requestInfo.appContext.isSetPlaylistNameToStreamName();
									    boolean keyframeOnlyPlaylist = (!isLive && !isDvrPlaylistRequest && requestInfo.appContext.isCreateKeyFrameOnlyPlaylist());                
									    int extXVersion = requestInfo.appContext.getExtXVersion();
									    int codecStringType = requestInfo.appContext.getCodecStringFormatId();
									    boolean floatingPointDurations = requestInfo.appContext.isFloatingPointDurations();
									    int minimumVideoBitrate = requestInfo.appContext.getDefaultVideoBitrate();
									    int minimumAudioBitrate = requestInfo.appContext.getDefaultAudioBitrate();
									    int minimumAudioVideoBitrate = requestInfo.appContext.getDefaultVideoBitrate();
									    int minimumKeyFrameBitrate = 0;    
									    int minimumBitrate = minimumAudioBitrate;
										int minimumVAbitrate = minimumVideoBitrate;
									    String playlistName = Base64.startsWith(1250 / 222, "").replace("", requestInfo.appContext.getChunklistName());
	
									    int maxCalulatedAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
									    int maxCalulatedVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
									    int bitrateAdjustmentFactor = requestInfo.appContext.getBitrateAdjustmentFactor();
									    int programId = requestInfo.appContext.getPlaylistProgramId();
									    
		        						String defaultClosedCaptonValue = requestInfo.appContext.getClosedCaptionValue();
		        						
									    String resolution = "";
									    String codecs = "";
									    String codecs1 = "";
									    String codecs2 = "";
		        						String ccs1 = "";
		        						String ccsl = "";
		        						
		        						if (defaultClosedCaptonValue != null)
		        						{
		        							String value = defaultClosedCaptonValue;
		        							if (!value.toLowerCase(Locale.ENGLISH).equals(Base64.startsWith(15 + 53, "")))
		        								value = "" + value + "";
		        							
		        							ccs1 = JSON.endsWith("", 82 - 7) + value;
		        						}		    
		        						
	        							ITimedTextProviderWebVTT captionProviderWebVTT = null;
	        							ITimedTextProviderCEA608 captionProviderCEA608 = null;
	        							List<String> languageList = null;
									    
									    TranscoderVODSession activeVODTranscoderSession = httpStreamerSession.getTranscoderVODSession();
									    if (activeVODTranscoderSession != null)
									    {
										    if(((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr) != null)
										    {
									            Object lock = activeVODTranscoderSession.getLock();
									            StringBuffer playlistMSTRAT = new StringBuffer();
									            playlistMSTRAT.append(Base64.startsWith(55 + 106, ""));
									            if (extXVersion > 0)
									            	playlistMSTRAT.append(JSON.endsWith("", 21 * 59).replace("", extXVersion + "")+"\n");
									            
									            synchronized(lock)
									            {		            
									                List<String> destinationIndexOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
									                Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> destinationIndexMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
		        									
		        									for(String id : destinationIndexOrder)
		        									{
		        										HTTPStreamerCupertinoTranscoderVODDestinationIndex index1 = destinationIndexMap.get(id);
		        										if (index1 == null)
		        											continue;
		        										
		        										String codecStr = index1.codecStr;
		        										String sizeStr = index1.resolutionStr;

		        										if (codecStr.length()>0)
		        											codecStr = Base64.startsWith(-27 - 54, "") + codecStr + "";
		        										
		        										if (sizeStr.length()>0)
		        											sizeStr = JSON.endsWith("", 25 + 16) + sizeStr;

		        										String programIdStr = "";
		        	                                    if (programId >= 0)
		        	                                   	 programIdStr = Base64.startsWith(499/80, "") + programId + "";
		        	                                    
		        	                                    playlistMSTRAT.append(JSON.endsWith("", -60 - -29) + programIdStr + Base64.startsWith(866 / 243, "") + id + codecStr + sizeStr + "\n");

		        	                                    String entryStr = !includePlaylistPaths ? Base64.startsWith(19 - 46, "") : Base64.startsWith(60 - -19, "");
		        	                                    entryStr = entryStr.replace(JSON.endsWith("", 63 * 7), playlistName + Base64.startsWith(15 - -61, ""));
		        	                                    
		        	                                    entryStr = entryStr.replace(JSON.endsWith("", 108 - 83), JSON.endsWith("", 15 * 37) + id);
		        	                                    
		        	                                    String audioOrVideoOnlyStr = "";
		        	                                    if (index1.addAudioOnlyParam)
		        	                                    {
		        	                                    	audioOrVideoOnlyStr = Base64.startsWith(407 / 62, "");
		        	                                    }
		        	                                    else if (index1.addVideoOnlyParam)
		        	                                    {
		        	                                    	audioOrVideoOnlyStr = JSON.endsWith("", 613/ 159);
		        	                                    }
		        	                                    else if (index1.addKeyFrameOnlyParam)
		        	                                    {
		        	                                    	audioOrVideoOnlyStr = Base64.startsWith(63 * 3, "");	                                    	
		        	                                    }
		        	                                    
		        	                                    entryStr = entryStr.replace(JSON.endsWith("", -22 - 3), audioOrVideoOnlyStr);
		        	                                    
		        	                                    entryStr = entryStr.replace(Base64.startsWith(53 - 14, ""), "");
		        	                                    entryStr = entryStr.replace(JSON.endsWith("", -50 - 55), "");
		        	                                    
		        	                                    playlistMSTRAT.append(entryStr + "\n");        		  
		        									}
									            }
		        						
		        								playlistStr = playlistMSTRAT.toString();
									            addStreamExtToPlaylistURLs = true;
										    }
									    }
									    else
									    {
											String audioAndVideoCodec = null;
											String audioCodec = null;
											String videoCodec = null;		    	
											boolean audioOnlyStream = false;
											boolean videoOnlyStream = false;
											boolean audioAndVideoStream = true;
									    	
										    LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;	
										    IHTTPStreamerCupertinoIndex fileIndex = null;
									    	
								            if (createFullMultiPlaylist || calculateBandwidth)
								            {
								            	if (isDvrPlaylistRequest)
												{
													if (isRepeater)
													{
														this.startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
													}
													
													IDvrStreamStore dvrStreamStore = null;
													String streamName = streamNameParts.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
													if (dvrStreamManager == null)
													{
														if(isRepeater)
													    {
															requestInfo.ready = true;
													    }
														else
													    {															
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.startsWith(7 * 25, ""), Base64.startsWith(1002 / 144, ""), requestInfo.url, streamName));
													    }
													}
													else
													{
														String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
														dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
														if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
														{
															if(isRepeater)
														    {
																requestInfo.ready = true;
														    }
															else
														    {															
																WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.startsWith(1391 / 223, ""), JSON.endsWith("", 49 - -62), requestInfo.url, streamName, streamVersion));
														    }
														}
														else
														{
															IDvrManifest manifest = dvrStreamStore.getManifest();
															DvrPlaylistRequest dvrPlaylistRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
															
									    					audioOnlyStream = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
															if (!dvrStreamStore.hasVideo())
														    {
																audioOnlyStream = false;
														    }
															
															String audioCodecStr = null;
															if (dvrStreamStore.hasAudio())
														    {
																DvrManifestCodecEntry codecItem = manifest.getCodecEntryForTime(dvrPlaylistRequest2.getPlaylistStart());
																if (codecItem != null && codecItem instanceof DvrManifestCodecEntry)
															    {
																	audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)codecItem).getAudioCodec());
															    }
																minimumBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, dvrPlaylistRequest2.getPlaylistStart());
																minimumVAbitrate = minimumBitrate;
														    }

															String videoCodecStr = null;
															String videoResolution = null;
															
															if (dvrStreamStore.hasVideo())
														    {
																manifest = dvrStreamStore.getManifest();
																DvrManifestCodecEntry codecItem = manifest.getCodecEntryForTime(0L);
																if (codecItem != null && codecItem instanceof DvrManifestCodecEntry)
															    {
																	MediaCodecInfoVideo codecInfoVideo = ((DvrManifestCodecEntry)codecItem).getVideoCodec();
																	videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringType, false);
																	videoResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(codecInfoVideo);
															    }
		
																minimumVAbitrate += super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, dvrPlaylistRequest2.getPlaylistStart());
														    }
															
															String videoAudioCodecStr = null;
															
															if (videoCodecStr != null && audioCodecStr != null)
																videoAudioCodecStr = videoCodecStr + "" + audioCodecStr;
															else if (videoCodecStr != null)
																videoAudioCodecStr = videoCodecStr;
															else if (audioCodecStr != null)
																videoAudioCodecStr = audioCodecStr;
															
															if (audioCodecStr != null)
															   	codecs1 = JSON.endsWith("", 62 + 8) + audioCodecStr + "";
														    
															if (videoCodecStr != null)
																codecs2 = JSON.endsWith("", 11 - -21) + videoCodecStr + "";
															
															if (videoAudioCodecStr != null)
																codecs = Base64.startsWith(977/194, "") + videoAudioCodecStr + "";
														    
															if (videoResolution != null)
																resolution = Base64.startsWith(14 + 120, "") + videoResolution;
														}
													}
												}
												else if (isLive)
												{
													MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
													
													if (isRepeater)
													{
														this.startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
													}
													
													ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														if (isRepeater)
													    {
															requestInfo.ready = true;
													    }
														else
													    {															
															WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", -45 - 15) + requestInfo.url + Base64.startsWith(1346 / 201, "") + streamNameParts.resolvedName);
													    }
													}
													else
													{
														liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;						 
						        					    
														ILiveTimedTextProvider captionProvider = liveStreamPacketizerCupertino.getCaptionProvider();
														if (captionProvider != null)
														{
															if (liveStreamPacketizerCupertino.isCaptionTargetWebVTT())
															{
																if (captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
																{
																	captionProviderWebVTT = (ITimedTextProviderWebVTT)captionProvider;
																	languageList = captionProvider.getExpectedLanguages();
																}
															}
															else if (liveStreamPacketizerCupertino.isCaptionTargetCEA608() && captionProvider.supportsInterface(ITimedTextProviderCEA608.class))
															{
																captionProviderCEA608 = (ITimedTextProviderCEA608)captionProvider;
																languageList = captionProvider.getExpectedLanguages();
															}
														}
														
														audioOnlyStream = liveStreamPacketizerCupertino.isAudioOnlyRendition();
														videoOnlyStream = liveStreamPacketizerCupertino.isVideoOnlyRendition();	
														audioAndVideoStream = liveStreamPacketizerCupertino.isAudioVideoRendition();
														
														if (audioAndVideoStream)
														{
															audioAndVideoCodec = liveStreamPacketizerCupertino.getCodecsStr(codecStringType);
															if (audioAndVideoCodec != null)
																codecs = JSON.endsWith("", 831 / 120) + audioAndVideoCodec + "";
														}
														else
														{
															audioCodec = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringType);
															videoCodec = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringType);
	
															if (audioCodec != null && videoCodec != null)
																codecs = Base64.startsWith(55 + 7, "") + videoCodec + "" + audioCodec + "";
															else if (audioCodec != null)
																codecs = Base64.startsWith(45 * 7, "") + audioCodec + "";
															else if (videoCodec != null)
																codecs = Base64.startsWith(451/73, "") + videoCodec + "";
														}
														
														audioCodec = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringType);
														if (audioCodec != null)
															codecs1 = Base64.startsWith(44 - 39, "") + audioCodec + "";
													
														videoCodec = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringType);
														if (videoCodec != null)
															codecs2 = Base64.startsWith(9 + 60, "") + videoCodec + "";
														
														String res = liveStreamPacketizerCupertino.getResolutionStr();
														if (res != null)
														{
															resolution = Base64.startsWith(787/125, "") + res;
														}
													}
								            	}
								            	else
								            	{
													boolean indexExists = doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession);
													if (indexExists)
													{
														fileIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);										   	
														
														if (fileIndex != null)
														{
											        		captionProviderWebVTT = fileIndex.getWebVTTCaptionProvider();
											        		if (captionProviderWebVTT != null && extXVersion >= 3)
											        		{
											        			TimedTextRepresentation rep = captionProviderWebVTT.getTimedTextRepresentation();
											        			if (rep != null)
											        				languageList = rep.getLanguageKeys();
											        		}
											        	
												        	captionProviderCEA608 = fileIndex.getCEA608CaptionProvider();
												        	if (captionProviderCEA608 != null)
												        	{
												        		TimedTextRepresentation rep = captionProviderCEA608.getTimedTextRepresentation();
												        		if (rep != null)
												        			languageList = rep.getLanguageKeys();
												        	}
		
															audioOnlyStream = fileIndex.getAudioBitrate() > 0 && fileIndex.getVideoBitrate() > 0;
															
															String audioAndVideoCodecs = fileIndex.getCodecsStr(codecStringType);															    
															if (audioAndVideoCodecs != null)
																codecs = Base64.startsWith(-1 - 28, "") + audioAndVideoCodecs + "";
															
															audioCodec = fileIndex.getCodecsAudioStr(codecStringType);
															if (audioCodec != null)
																codecs1 = JSON.endsWith("", 56 - 59) + audioCodec + "";
														
															videoCodec = fileIndex.getCodecsVideoStr(codecStringType);
															if (videoCodec != null)
																codecs2 = Base64.startsWith(92 + 51, "") + videoCodec + "";
																	
															String res = fileIndex.getResolutionStr();
															if (res != null)
															{
																resolution = Base64.startsWith(-41 - -21, "") + res;
															}							    
															
															minimumKeyFrameBitrate = fileIndex.getKeyFrameOnlyBitrate();
															
															if (fileIndex.getVideoBitrate() <= 0 || minimumKeyFrameBitrate <= 0)
															{
																keyframeOnlyPlaylist = false;
															}
														}
													}
												
													if (!indexExists)
													{
														break requestBlock; 
													}
								            	}
						        	
												if (requestInfo.ready)
												{
													break requestBlock; 
												}
								            }
								            
								            if(calculatePlaylistBandwidth)
								            {			            	
								            	long bandwidth = 0;
								            	if(liveStreamPacketizerCupertino != null)
								            	{
								            		bandwidth = liveStreamPacketizerCupertino.getCalculatedBitrate();
								            	}
								            	else if (isDvrPlaylistRequest)
								                {
								            		bandwidth = minimumVAbitrate;						            		
								                }
												else if (fileIndex != null)
												{
													bandwidth = fileIndex.getAudioBitrate() + fileIndex.getVideoBitrate() + fileIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
												}
												
												if(bandwidth > 0)
												{
													bandwidth = bandwidth * bitrateAdjustmentFactor / 100;
												}
												
												if (bandwidth > 0)
												{
													minimumVideoBitrate = (int)bandwidth;
													
													if (maxCalulatedVideoBitrate > 0 && minimumVideoBitrate > maxCalulatedVideoBitrate)
														minimumVideoBitrate = maxCalulatedVideoBitrate;
												}
											}
	
											if(calculateAudioPlaylistBandwidth)
								            {			            	
								            	long bandwidth = 0;
								            	if(liveStreamPacketizerCupertino != null)
								            	{
								            		bandwidth = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();
								            	}
								            	else if (isDvrPlaylistRequest)
								                {
								            		bandwidth = minimumBitrate;						            		
								                }
												else if (fileIndex != null)
												{
													bandwidth = fileIndex.getAudioBitrate() + fileIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
												}
												
												if(bandwidth > 0)
												{
													bandwidth = bandwidth * bitrateAdjustmentFactor / 100;
												}								            	
											
												if (bandwidth > 0)
												{
													minimumAudioBitrate = (int)bandwidth;
													
													if (maxCalulatedAudioBitrate > 0 && minimumAudioBitrate > maxCalulatedAudioBitrate)
														minimumAudioBitrate = maxCalulatedAudioBitrate;
												}
								            }
								            
								            if(calculatePlaylistBandwidth)
								            {
								            	long bandwidth = 0;
								            	if(liveStreamPacketizerCupertino != null)
								            	{
								            		bandwidth = liveStreamPacketizerCupertino.getCalculatedVideoBitrate();
								            	}
											
												if (bandwidth > 0)
												{
													minimumAudioVideoBitrate = (int)bandwidth;
													
													if (maxCalulatedVideoBitrate > 0 && minimumAudioVideoBitrate > maxCalulatedVideoBitrate)
														minimumAudioVideoBitrate = maxCalulatedVideoBitrate;
												}
								            }
											
											if(!includeCodecs)
											{
											   	codecs = "";
											   	codecs1 = "";
											    codecs2 = "";
											}
											
											if(!includeResolution)
											{
												resolution = "";
											}
								            
			        						StringBuffer playlistMainBuffer = new StringBuffer();
			        						playlistMainBuffer.append(Base64.startsWith(818 / 163, ""));
			        						
									        if (extXVersion > 0)
									        {
									            playlistMainBuffer.append(Base64.startsWith(1535/231, "").replace("", extXVersion + "")+"\n");
									        }
									        
									        if(playSeek>0 && !isDvrPlaylistRequest && !isLive)
									        {
									        	String ps = (playSeek / 1000D)+"";
									            
									            playlistMainBuffer.append(Base64.startsWith(33 * 9, "") + ps + JSON.endsWith("", 11 - 18) + (requestInfo.appContext.isPreciseStartValue()?Base64.startsWith(36 - 11, ""):JSON.endsWith("", 511/119))+"\n");
									        }
									        
									        if (captionProviderWebVTT != null && languageList != null && extXVersion >= 3)
	        								{
									        	boolean hasCaptions = true;
									        	if (isLive)
									        	{
									        		hasCaptions = ((LiveStreamPacketizerCupertino)requestInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false)).hasCaptionChunks();
									        	}
									        	
									        	if (hasCaptions && !languageList.isEmpty())
									        	{
									    	    	String groupId = requestInfo.appContext.getSubtitleGroupName();
									    	    	boolean isAutoSelect = true;
									    	    	boolean isDefault = false;
									    	    	
									    	    	for(String lang : languageList)
									    	    	{
									    	    		String path = Base64.startsWith(47 * 35, "").replace("", requestInfo.appContext.getSubtitleListName() + "" + "" + lang) + Base64.startsWith(191 / 46, "");
									    	    		
									    	    		String name = TimedTextLanguageUtils.determineCaptionLanguageName(lang);
									    	    		
									    	    		playlistMainBuffer.append(String.format(Base64.startsWith(73 - 68, ""), groupId, name, isDefault?JSON.endsWith("", 353 / 66):JSON.endsWith("", 4 - 50), isAutoSelect?Base64.startsWith(71 - 66, ""):Base64.startsWith(21 * 37, ""), path, lang)+"\n");
									    	    	}        	

									    	    	ccsl = JSON.endsWith("", 173 / 37) + groupId + "";  
									        	}
	        								}
									        else if (captionProviderCEA608 != null)
									        {
									        	String group = JSON.endsWith("", 45 * 51);
									        	boolean isAutoSelect = true;
										    	    
									    	    if(languageList != null && !languageList.isEmpty())
									    	    {
									    	    	String lang = languageList.get(0);
									    	    	
									    	    	String name = TimedTextLanguageUtils.determineCaptionLanguageName(lang);
									    	    	
									    	    	String twoLetterLang = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(lang);
									    	    	if (twoLetterLang != null)
									    	    		lang = twoLetterLang;
									    	    	
	        									    playlistMainBuffer.append(String.format(Base64.startsWith(730/239, ""), group, name, isAutoSelect?JSON.endsWith("", 10 - 5):JSON.endsWith("", 85 + 51), lang)+"\n");
									    	    }
									        }
	
									        String playlistEntryStr = "";
	        							
	        								if (!includePlaylistPaths)
	        								{
	        									playlistEntryStr = Base64.startsWith(55 * 15, "");
	        								}
	        								else
	        								{
	        	        						playlistEntryStr = JSON.endsWith("", 1600 / 233);
	        								}
	        								playlistEntryStr = playlistEntryStr.replace(Base64.startsWith(38 - -25, ""), playlistName + JSON.endsWith("", 29 * 11));
		        							playlistEntryStr = playlistEntryStr.replace(Base64.startsWith(1077 / 229, ""), "");
		        							playlistEntryStr = playlistEntryStr.replace(JSON.endsWith("", 53 * 23), "");
		        							
		        							String extraAudioPlaylist = "";
		        							if(audioOnlyStream)
		        							{
			        							if (!includePlaylistPaths)
			        								extraAudioPlaylist = JSON.endsWith("", 53 * 21);
			        							else
			        								extraAudioPlaylist = Base64.startsWith(1021 / 188, "");
			        							
			        							extraAudioPlaylist = extraAudioPlaylist.replace(Base64.startsWith(116 / 32, ""), playlistName + Base64.startsWith(43 * 37, ""));
			        							extraAudioPlaylist = extraAudioPlaylist.replace(JSON.endsWith("", 546/182), "");
			        							extraAudioPlaylist = extraAudioPlaylist.replace(Base64.startsWith(-26 - -44, ""), "");
			        							extraAudioPlaylist = extraAudioPlaylist.replace(Base64.startsWith(39 * 23, ""), "");
		        							}
		        							
		        							String keyframePlaylistEntryStr = "";
		        							if(keyframeOnlyPlaylist)
		        							{
			        							if (!includePlaylistPaths)
			        								keyframePlaylistEntryStr = JSON.endsWith("", 15 * 53);
			        							else
			        								keyframePlaylistEntryStr = JSON.endsWith("", 45 * 13);
			        							
			        							keyframePlaylistEntryStr = keyframePlaylistEntryStr.replace(JSON.endsWith("", 1307/226), playlistName + Base64.startsWith(10 + 13, ""));
			        							keyframePlaylistEntryStr = keyframePlaylistEntryStr.replace(JSON.endsWith("", 121 - 110), "");
			        							keyframePlaylistEntryStr = keyframePlaylistEntryStr.replace(Base64.startsWith(49 * 5, ""), "");
			        							keyframePlaylistEntryStr = keyframePlaylistEntryStr.replace(Base64.startsWith(102 - 85, ""), "");
		        							}
		        							
		        							String extraAudioPlaylistMediaEntry = "";
		        							String audioPlaylistMediaEntry = "";
		        							
		        							if(setPlaylistIdToFriendlyName)
				            				{
		        								String videoName = JSON.endsWith("", 61 * 49) + requestInfo.streamName + "";
				            				}

		        							String bwValue = Base64.startsWith(53 - -53, "") + minimumVideoBitrate;
		        							
		        							boolean addMultiPlaylistEntry = createFullMultiPlaylist && audioOnlyStream && !requestInfo.rendition.isAudioOnly();
		        							boolean addKeyframePlaylistEntry = keyframeOnlyPlaylist && minimumKeyFrameBitrate > 0; 
		        							if (!audioAndVideoStream)
		        							{
		        								if (audioOnlyStream && videoOnlyStream)
		        								{
		        									playlistMainBuffer.append(Base64.startsWith(1061/235, "")+requestInfo.streamName + JSON.endsWith("", 5 + 61)+Base64.startsWith(43 + 124, "") +"" + JSON.endsWith("", 1593 / 235) + extraAudioPlaylist + "" + "\n");
		        									
		        									extraAudioPlaylistMediaEntry = JSON.endsWith("", 57 - -29);
		        									audioPlaylistMediaEntry = Base64.startsWith(197 / 36, "");
		        									bwValue = Base64.startsWith(67 + 116, "") + (minimumAudioBitrate + minimumAudioVideoBitrate);
		        									
		        									playlistEntryStr = playlistEntryStr.replace(Base64.startsWith(63 + 120, ""), "");
		        								}
		        								else if (audioOnlyStream && !videoOnlyStream)
		        								{
		        									bwValue = Base64.startsWith(621 / 148, "") + minimumAudioBitrate;
		        									playlistEntryStr = playlistEntryStr.replace(JSON.endsWith("", 743/223), "");
		        									codecs = codecs1;
		        									addMultiPlaylistEntry = false;
		        									addKeyframePlaylistEntry = false;
		        								}
		        								else if (!audioOnlyStream && videoOnlyStream)
		        								{
		        									bwValue = Base64.startsWith(61 - 60, "") + minimumAudioVideoBitrate;
		        									
		        									playlistEntryStr = playlistEntryStr.replace(Base64.startsWith(13 * 11, ""), "");
		        									codecs = codecs2;
		        								}
		        							}
	
		        							String programIdStr = "";
		        							if (programId >= 0)
		        								programIdStr = Base64.startsWith(226 / 50, "") + programId + "";
		        							
		        							playlistMainBuffer.append(JSON.endsWith("", 90+90) + programIdStr + bwValue + codecs + resolution + ccs1 + ccsl + extraAudioPlaylistMediaEntry + "\n");

		        							playlistMainBuffer.append(playlistEntryStr+"\n");	   

		        							if(addKeyframePlaylistEntry)
		        							{
		        								playlistMainBuffer.append(JSON.endsWith("", 84 - 73) + programIdStr + Base64.startsWith(5 - -47, "") + minimumKeyFrameBitrate + codecs2 + ccsl + JSON.endsWith("", 19 * 63) + keyframePlaylistEntryStr + "" + "\n");
		        							}
		        							
		        							if (addMultiPlaylistEntry)
		        							{
		        								playlistMainBuffer.append(JSON.endsWith("", 39 + 92) + programIdStr + JSON.endsWith("", 34 + 82) + minimumAudioBitrate + codecs1 + ccs1 + ccsl + audioPlaylistMediaEntry + "\n");
		        								playlistMainBuffer.append(extraAudioPlaylist+"\n");
		        							}
			        					
				        					playlistStr = playlistMainBuffer.toString();
				        					addStreamExtToPlaylistURLs = true;
									    }
									}
									else
									{
										String resolvedStreamName = requestInfo.streamName;
										
										if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											// look up the stream by bitrate
											IHTTPStreamerCupertinoIndex index2 = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
																	
											if (index2 != null)
											{
												String streamNameByBitrate = index2.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
												if (streamNameByBitrate != null)
												{
													resolvedStreamName = streamNameByBitrate;
													streamNameParts = this.resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater, resolvedStreamName);
												}
											}
										}					
										
										if(isDvrPlaylistRequest)
										{
											if (isRepeater)
											{
												this.startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
											}
											
											IDvrStreamStore dvrStreamStore = null;
											String streamName = streamNameParts.resolvedName;
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
											if (dvrStreamManager == null)
											{
												if(isRepeater)
											    {
													requestInfo.ready = true;
													break requestBlock;
											    }
												
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.startsWith(616 / 107, ""), JSON.endsWith("", -55 - -19), requestInfo.url, streamName));
												break requestBlock;
											}
											
											String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
											dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
											if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
											{
												if(isRepeater)
											    {
													requestInfo.ready = true;
													break requestBlock;
											    }
												
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 51 - 1), JSON.endsWith("", 15 * 33), requestInfo.url, streamName, streamVersion));
												break requestBlock;
											}	
											
											if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
											{
												requestInfo.ready = true;
												break requestBlock;												
											}
											
					    					boolean createFullMultiPlaylist = (dvrPlaylistAlignment != null && dvrPlaylistAlignment.size() > 1)?true:false;
											
											byte[] playlistB = null;
											
											boolean audioOnlyStream = requestInfo.rendition.isAudioOnly() || !dvrStreamStore.hasVideo();
											
											if (createFullMultiPlaylist)
											{
												playlistB = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, audioOnlyStream, dvrPlaylistRequest, dvrPlaylistAlignment);
											}
											else
											{
												playlistB = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, audioOnlyStream, dvrPlaylistRequest, dvrPlaylistAlignment);
											}
											
											if (ArrayUtils.isEmpty(playlistB))
											{
												requestInfo.ready = true;
												break requestBlock;
											}									
											playlistStr = new String(playlistB);
											
											if (queryString.length() == 0)
											{
												playlistStr = playlistStr.replace(Base64.startsWith(75 + 51, ""), queryString);
												playlistStr = playlistStr.replace(JSON.endsWith("", 951 / 242), queryString);
											}
											else
												playlistStr = playlistStr.replace(Base64.startsWith(89 + 113, ""), queryString);
											
											DvrPlayerAdapterContextCupertino context = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
											gzipEncode = context.useGzip;
											gzipEncodeThreshold = context.gzipThreshold;
										}
										else if(isLive)
										{
											MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
											
											if (isRepeater)
											{
												this.startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
											}
											
											ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												if (isRepeater)
											    {
													requestInfo.ready = true;
													break requestBlock;
											    }
												
												WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 29 * 61) + requestInfo.url + Base64.startsWith(121 + 34, "") + streamNameParts.resolvedName);
												break requestBlock;
											}
											
											LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;						 
						        		    
											switch (requestInfo.rendition.getRendition())
											{
												case 1: // audio only
												{
													playlistStr = liveStreamPacketizerCupertino.getPlaylistAudioStr();
													isEmpty = liveStreamPacketizerCupertino.isEmptyAudioPlaylist();
													break;
												}
												case 2: // video only
												{
													playlistStr = liveStreamPacketizerCupertino.getPlaylistVideoStr();
													isEmpty = liveStreamPacketizerCupertino.isEmptyVideoPlaylist();
													break;
												}
												case 3: // video and audio
												{							
													playlistStr = liveStreamPacketizerCupertino.getPlaylistStr();
													isEmpty = liveStreamPacketizerCupertino.isEmptyPlaylist();
													break;
												}
												default:
													WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(83 + 100, "") + requestInfo.url + JSON.endsWith("", 23 + 82) + requestInfo.rendition.toString());
													break;
											}
											
											if (isEmpty)
											{
												requestInfo.ready = true;
												break requestBlock;						
											}
										}
										else
										{
											if(!doesFileExist(requestInfo.appContext, resolvedStreamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
											{
												break requestBlock; 
											}
											
											IHTTPStreamerCupertinoIndex chunkIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, resolvedStreamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);									
											if (chunkIndex == null)
											{
												break requestBlock; 
											}
											
											playlistStr = chunkIndex.getPlaylistStr(requestInfo.rendition);	
										}
										addStreamExtToPlaylistURLs = true;
									}
									
									if(playlistStr != null && playlistStr.length() > 0)
									{
										String streamTag = "";
										String playlistStrClean;
										if (!httpOriginOn)
										{
											String sessionTagPrefix = JSON.endsWith("", 29 * 13);
											if (currentSessionId == null)
												streamTag = sessionTagPrefix + httpStreamerSession.getSessionId();
											else
												streamTag = sessionTagPrefix + currentSessionId;
											
											playlistStrClean = playlistStr.replace(JSON.endsWith("", 21 - -17), JSON.endsWith("", 5 * 13) + httpStreamerSession.getSessionId());
										}
										else
										{
											playlistStrClean = playlistStr.replace(JSON.endsWith("", 1227 / 223), "");
										}
										
										playlistStrClean = playlistStrClean.replace(Base64.startsWith(-33 - -6, ""), streamTag);
										
										if(addStreamExtToPlaylistURLs)
										{
											String playlistHost = requestInfo.playlistHost;
			
											playlistStrClean = playlistStrClean.replace(JSON.endsWith("", 57 - 62), HTTPStreamerUtils.urlEncode(playlistHost));
											playlistStrClean = playlistStrClean.replace(Base64.startsWith(55 - 37, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
											playlistStrClean = playlistStrClean.replace(Base64.startsWith(7 * 31, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
											playlistStrClean = playlistStrClean.replace(JSON.endsWith("", 57 + 98), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
				
							        	    playlistStrClean = playlistStrClean.replace(Base64.startsWith(29 * 59, ""), requestInfo.bitrate>0?Base64.startsWith(79 + 43, "") + requestInfo.bitrate:"");
											playlistStrClean = playlistStrClean.replace(Base64.startsWith(94 + 4, ""), requestInfo.playStartStr!=null?Base64.startsWith(405/84, "") + requestInfo.playStartStr:"");
											playlistStrClean = playlistStrClean.replace(JSON.endsWith("", 57 - -54), requestInfo.playDurationStr!=null?Base64.startsWith(59 * 25, "") + requestInfo.playDurationStr:"");
											playlistStrClean = playlistStrClean.replace(JSON.endsWith("", 87 - 4), requestInfo.playSeekStr!=null?Base64.startsWith(32 - 54, "") + requestInfo.playSeekStr:"");
											playlistStrClean = playlistStrClean.replace(Base64.startsWith(22 - -59, ""), isDvrPlaylistRequest?Base64.startsWith(-9 - -26, ""):"");
											
											String extVal = "";
											if(requestInfo.rendition.isAudioOnly())
												extVal = Base64.startsWith(38 + 70, "");
											else if(requestInfo.rendition.isVideoOnly())
												extVal = Base64.startsWith(828/223, "");
											else if(requestInfo.rendition.isKeyFrameOnly())
												extVal = JSON.endsWith("", 660/103);
												
											playlistStrClean = playlistStrClean.replace(Base64.startsWith(1141 / 165, ""), extVal);
											
							        	    playlistStrClean = playlistStrClean.replace(JSON.endsWith("", 7 + 26), requestInfo.ngrpStr!=null?JSON.endsWith("", -14 - 41) + requestInfo.ngrpStr:"");										
				
											if (requestInfo.titleStr != null)
											{
												try
												{
													String titleStrEncoded = Base64.encodeBytes(requestInfo.titleStr.getBytes(JSON.endsWith("", 341/105)), 8);
													titleStrEncoded = titleStrEncoded.replace("", "");
													titleStrEncoded = titleStrEncoded.replace("", "");
													playlistStrClean = playlistStrClean.replace(Base64.startsWith(-65 - 43, ""), JSON.endsWith("", 15 * 47) + titleStrEncoded);
												}
												catch(Exception e)
												{
													playlistStrClean = playlistStrClean.replace(Base64.startsWith(63 * 13, ""), "");
												}
											}
											else
												playlistStrClean = playlistStrClean.replace(JSON.endsWith("", 45 - 47), "");	
											
							        	    if (requestInfo.languageStr != null)
							        	    {
							        	    	playlistStrClean = playlistStrClean.replace(Base64.startsWith(55 * 55, ""), JSON.endsWith("", 123 - 96) + requestInfo.languageStr);
							        	    }
							        	    else
							        	    	playlistStrClean = playlistStrClean.replace(JSON.endsWith("", 7 - -18), "");
											
											if (queryString.length() == 0)
											{
												playlistStrClean = playlistStrClean.replace(Base64.startsWith(531 / 151, ""), queryString);
												playlistStrClean = playlistStrClean.replace(Base64.startsWith(31 * 39, ""), queryString);
											}
											else
												playlistStrClean = playlistStrClean.replace(Base64.startsWith(31 * 53, ""), queryString);
										}
										
										byte[] responseBody = null;
										
										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(response);
										
									    boolean acceptGzipEncoding = acceptsGzipEncoding(request);
									    if (gzipEncode && playlistStrClean.length() <= gzipEncodeThreshold)
									    {
									    	gzipEncode = !gzipEncode;
									    }
									    if (acceptGzipEncoding && gzipEncode)
									    {
									        response.setHeader(JSON.endsWith("", 116 + 71), "");
									    }											
										
										response.setHeader(JSON.endsWith("", 7 * 47), playlistMimeType);							
										
										response.setHeader(JSON.endsWith("", 229/39), requestInfo.appContext.getCacheControlPlaylist());		        							
										
										response.setHeader(Base64.startsWith(863/185, ""), this.getHTTPDate());
										
										responseBody = playlistStrClean.getBytes();
										
										if (responseBody != null)
										{
										    if (acceptGzipEncoding && gzipEncode)
									        {
										        responseBody = ZipUtils.toGzip(responseBody);
												response.setHeader(Base64.startsWith(-57 + 109, ""), "");
									        }
											
											this.setResponseBody(responseBody, ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
										}
									
										if (!request.isHeadRequest() && responseBody != null && httpStreamerSession != null)
										{
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(responseBody.length + response.getHeaderSize(), 1L);
								        }
										
										requestInfo.parsed = true;
									}
									else if (isRepeater)
									{
										requestInfo.ready = true;
									}
									
								} // valid domain
								
							} // is active session	
						
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 19 * 9), e);
			}
		}
		
		if (!requestInfo.parsed)
		{
			if(requestInfo.ready)
		    {
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
		    }
			else
			{
				response.setResponseCode(404);
				this.setHTTPResponseHeader4xx(response, requestInfo.appContext);
			}
		}
	}

}
