package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	protected boolean debugLog = false;

	protected String videoMimeType = Base64.startsWith(113 + 121, "");
	protected String audioAACMimeType = Base64.startsWith(1041 / 236, "");
	protected String audioMP3MimeType = Base64.startsWith(677 / 141, "");
	protected String audioAC3MimeType = Base64.startsWith(48 + 31, "");

	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession session, IVHost host, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", 79 - 54));

		getMediaFileBlock:
		{
			try
			{
				if (!info.parseRequest(req, Base64.startsWith(27 * 61, "")))
					break getMediaFileBlock;

				setThreadContext(info.appInstance);

				String psdStr = getStreamDomainStr(info.appInstance, info.streamName);

				boolean isLive = isLive(info.appInstance);
				boolean isRepeater = isRepeater(info.appInstance);
				boolean isDvrPlaylistRequest = isDvrPlaylistRequest(info.appInstance, info.queryParams, info);
				String dvrId = determineDvrId(isDvrPlaylistRequest, isRepeater);
				TimedTextRequest timedTextRequest = buildTimedTextRequest(info);
				String sessionId = parseSessionId(info.url);

				boolean hasHTTPOriginHeader = info.appContext.isHTTPOriginOn();

				if (hasHTTPOriginHeader && (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000))
				{
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
					try
					{
						String sinfo1 = (String) MediaStreamBase.sinfo.get("");
						BigInteger sinfo2 = (BigInteger) MediaStreamBase.sinfo.get("");
						String chkStr = RTMPRequestAdapter.fS(sinfo2.toByteArray(), sinfo1);
						if (chkStr.indexOf(JSON.endsWith("", 51 - 48) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								&& chkStr.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.startsWith(51 * 25, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
					}
					catch (Exception e)
					{
						throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
					}
				}

				HTTPSessionGetResponse hres = getOrCreateSession(req, this, info.appContext, sessionId, psdStr, hasHTTPOriginHeader, isDvrPlaylistRequest, lastHTTPOriginLicenseCheck);
				IHTTPStreamerSession httpStreamerSession = hres.httpStreamerSession;
				boolean isNewSession = hres.didCreate;

				HTTPStreamerStreamNameParts sparts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), info.appInstance, isRepeater, info.streamName);
				if (sparts.resolvedName != null)
				{
					if (isNewSession)
					{
						httpStreamerSession.setStreamExt(sparts.streamExt);
						httpStreamerSession.setStreamName(sparts.resolvedName);
					}

					if (isDvrPlaylistRequest && httpStreamerSession != null && (isNewSession || httpStreamerSession.getDvrSessionInfo() == null))
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId));

					int sessionType = 0;

					boolean isSessionOkay = true;
					boolean isAuthSessionOkay = false;

					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid vres = markSessionValid(info.appInstance, sparts.resolvedName, sparts.streamExt, info.queryStr, JSON.endsWith("", 429 / 112), httpStreamerSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvrPlaylistRequest, isLive);
						isAuthSessionOkay = vres.isValidated;
						isSessionOkay = vres.isActive;

						sessionType = httpStreamerSession.getSessionType();

						httpStreamerSession.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);
					}

					// reject session based on valid session from authentication handler
					if (!isAuthSessionOkay)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(
								Base64.startsWith(43 * 51, "") + info.url + JSON.endsWith("", 184 / 37));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.parsed = true;
					}
					else if (!isSessionOkay)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.parsed = true;
					}
					// fire notification when creating a new session
					else
					{
						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, info.appInstance);

						if (!httpStreamerSession.isValidStreamDomainStr(psdStr) && info.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 235 / 61) + info.url + Base64.startsWith(3 * 51, "") + psdStr + Base64.startsWith(4 + 13, "") + httpStreamerSession.validStreamDomainToString());
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.parsed = true;
						}
						else if (isSessionOkay)
						{
							if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", -25 - -11) + info.url + Base64.startsWith(59 * 57, ""));
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, info.appContext);
								info.parsed = true;
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 23 * 45) + info.url + JSON.endsWith("", 45 * 33) + httpStreamerSession.getSessionId() + JSON.endsWith("", 18 + 12) + httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(resp);
								info.parsed = true;
							}
							else
							{
								int extPos = info.url.lastIndexOf("");
								if (extPos >= 0)
								{
									String fileName = info.url.substring(extPos + 1);

									int chunkPos = fileName.indexOf("");
									if (chunkPos >= 0)
										fileName = fileName.substring(0, chunkPos);

									if (sessionType == 0)
										sessionType = determineSessionType(isLive, isDvrPlaylistRequest);

									long playbackStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
									long playbackDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
									long playbackSeekTime = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
									String sessionvodtranscodengrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

									if (info.ngrpStr != null)
										sessionvodtranscodengrp = info.ngrpStr;

									if (info.playStartStr != null)
										try
										{
											playbackStart = Long.parseLong(info.playStartStr);
										}
										catch (Exception e1)
										{ /* ignore */ }

									if (info.playDurationStr != null)
										try
										{
											playbackDuration = Long.parseLong(info.playDurationStr);
										}
										catch (Exception e1)
										{ /* ignore */ }

									if (info.playSeekStr != null)
										try
										{
											playbackSeekTime = Long.parseLong(info.playSeekStr);
										}
										catch (Exception e1)
										{ /* ignore */ }

									HTTPStreamerStreamNameParts sparts2 = sparts;

									String qualityStreamName = info.streamName;

									if ((info.bitrate) > 0 && info.appInstance.getMediaReaderContentType(sparts.streamExt) == 2)
									{
										HTTPStreamerSessionCupertino httpStreamerSessionHLS = (HTTPStreamerSessionCupertino) httpStreamerSession;

										IHTTPStreamerCupertinoIndex cupertinoIndex = httpStreamerSessionHLS.getIndex(info.appContext, httpStreamerSession, info.streamName, sparts.streamExt, sparts.resolvedName, playbackStart, playbackDuration, playbackSeekTime, timedTextRequest,
												sessionvodtranscodengrp);

										if (cupertinoIndex != null)
										{
											if (httpStreamerSession != null)
											{
												httpStreamerSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());

												if (isRepeater && !isDvrPlaylistRequest)
													httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
												else if (isDvrPlaylistRequest && isRepeater)
													httpStreamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
											}

											String srcName = cupertinoIndex.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
											if (srcName != null)
											{
												qualityStreamName = srcName;
												sparts2 = resolveStreamName(httpStreamerSession, info.appInstance, isRepeater, qualityStreamName);
											}
										}
									}

									LiveStreamPacketizerCupertinoChunk chunk = null;

									if (sessionType == 3)
									{
										if (isRepeater)
											startDvrRepeat(info.appContext, sparts2.repeaterName);

										String streamName = sparts2.resolvedName;
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);

										if (streamManager == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 39 * 49), Base64.startsWith(59 * 57, ""), info.url, streamName));
											break getMediaFileBlock;
										}

										String quality = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);

										IDvrStreamStore streamStore = streamManager.getStreamStore(quality);
										if (streamStore == null || !streamStore.isLoaded())
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(60 + 90, ""), JSON.endsWith("", -8 + 19), info.url, streamName, quality));
											break getMediaFileBlock;
										}

										IDvrMbrPlaylistAlignment playlistAlignmentWrapper = null;
										if (httpStreamerSession != null)
										{
											playlistAlignmentWrapper = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);

											DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
											if (dvrSessionInfo != null && dvrSessionInfo.getPlaylistRequest() == null)
												dvrSessionInfo.setPlaylistRequest(super.dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, streamStore, info.queryParams));
										}

										chunk = getDvrCupertinoFragments(info.appContext, streamStore, fileName, playlistAlignmentWrapper);
									}
									// handle vod playback
									else if (sessionType == 2)
									{
										HTTPStreamerSessionCupertino httpStreamerSessionHLS = httpStreamerSession == null ? null : (HTTPStreamerSessionCupertino) httpStreamerSession;
										IHTTPStreamerCupertinoIndex cupertinoIndex = httpStreamerSession == null ? null : httpStreamerSessionHLS.getIndex(info.appContext, httpStreamerSession, qualityStreamName, sparts2.streamExt, sparts2.resolvedName, playbackStart, playbackDuration, playbackSeekTime, timedTextRequest, sessionvodtranscodengrp);
										if (cupertinoIndex != null)
										{
											boolean isByteRangeRequest = ((HTTPStreamerRequest) req).isByteRangeRequest();
											chunk = cupertinoIndex.getChunk(fileName, info.rendition, info.bitrate, isByteRangeRequest);
											if (!info.rendition.isKeyFrameOnly())
												httpStreamerSessionHLS.logVODChunk(chunk);
										}
										else
											break getMediaFileBlock;
									}
									else
									{
										MediaStreamMap streamList = info.appInstance.getStreams();

										if (isRepeater)
											startLiveStreamRepeat(info.appContext, sparts2.repeaterName);

										ILiveStreamPacketizer liveStreamPacketizerBase = streamList.getLiveStreamPacketizer(sparts2.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizerBase == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(88 + 26, "") + info.url + JSON.endsWith("", 475 / 96) + sparts2.resolvedName);
											break getMediaFileBlock;
										}

										switch (info.rendition.getRendition())
										{
											case 1: // audio
												chunk = ((LiveStreamPacketizerCupertino) liveStreamPacketizerBase).getChunkAudioByFilename(fileName);
												break;
											case 2: // video
												chunk = ((LiveStreamPacketizerCupertino) liveStreamPacketizerBase).getChunkVideoByFilename(fileName);
												break;
											case 3: // muxed hls stream
												chunk = ((LiveStreamPacketizerCupertino) liveStreamPacketizerBase).getChunkByFilename(fileName);
												break;
											default:
												WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 895 / 238) + info.url + Base64.startsWith(9 * 45, "") + info.rendition.toString());
												break;
										}

										if (chunk != null)
										{
											HTTPStreamerSessionCupertino httpStreamerSessionHLS = (HTTPStreamerSessionCupertino) httpStreamerSession;
											httpStreamerSessionHLS.logLiveChunk(chunk);
										}
									}

									if (chunk != null)
									{
										if (!chunk.isFillSuccessful())
										{
											int incompleteChunkResponseCode = info.appContext.getResponseOnIncompleteChunk();
											if (incompleteChunkResponseCode > 0)
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 9 + 28) + info.url + Base64.startsWith(4 - 62, "") + incompleteChunkResponseCode);
												resp.setResponseCode(incompleteChunkResponseCode);
												setHTTPResponseHeader4xx(resp, info.appContext);
												info.parsed = true;
												break getMediaFileBlock;
											}
										}

										if (!httpStreamerSession.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), JSON.endsWith("", 58 - 22), "", 200, httpStreamerSession.getStreamName());

										String mimeType = videoMimeType;

										switch (chunk.getStreamMode())
										{
											case 2:
												mimeType = audioMP3MimeType;
												break;
											case 3:
												mimeType = audioAACMimeType;
												break;
											case 4:
												mimeType = audioAC3MimeType;
												break;
										}

										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(resp);

										resp.setHeader(Base64.startsWith(25 * 25, ""), mimeType);
										resp.setHeader(JSON.endsWith("", 1545 / 222), (chunk.isCacheable() ? Base64.startsWith(102 - 87, "") : info.appContext.getCacheControlMediaChunk()));
										resp.setHeader(JSON.endsWith("", 19 * 27), getHTTPDate());

										int writtenBytes = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);

										if (debugLog)
											WMSLoggerFactory.getLogger(loggerClass).info(Base64.startsWith(39 - 43, "") + writtenBytes);

										if (httpStreamerSession != null)
										{
											IMediaStream stream = httpStreamerSession.getStream();
											if (stream != null)
												stream.getMediaIOPerformance().incrementMessagesOut(writtenBytes, 1L);
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(writtenBytes + resp.getHeaderSize(), 1L);
										}

										info.parsed = true;
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith(84 - 9, ""), e);
			}
		}

		if (!info.parsed)
			if (info.ready)
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}

	}

}
