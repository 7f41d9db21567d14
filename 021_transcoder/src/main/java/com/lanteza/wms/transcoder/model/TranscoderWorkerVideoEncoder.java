/*
 * Encodes one video destination of a live transcode and sends the result onward. init reads the
 * destination's settings and registers its frame size with the shared video session, and
 * setupEncoder then builds and configures a native encoder through a chain of calls in which each
 * step runs only if the one before it returned 0. Decoded frames and pass-through packets go into
 * a queue guarded by the session video lock, and run drains it on a worker thread. For each frame,
 * run applies skip and key-frame-only rules, encodes, and sends codec config before the first
 * frames. Every packet goes to the packet sorter when the session has one, or straight to the
 * publisher.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fields are read and written under lock when shared with the producer threads; the codec id
 * drives every codec switch in run, where 7, 8, 9 and 12 are the only ids with a send path.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase {

	private String destinationName = null;
	private TranscoderStreamDestinationVideo streamDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Slot index of this destination's frame size in the native encoder buffers; stays -1 when the
	 * encoder is pass-through or disabled, or when no size holder was found.
	 */
	private long encoderFrameIndex = -1;
	/**
	 * Native encoder handle from videoEncoderAdd; stays -1 if setup never reaches that point, and
	 * every later native call passes it as is.
	 */
	private long encoderHandle = -1;
	private long defaultsFlags = 0;
	private long profileId = 0;
	/**
	 * Queue of frames and pass-through packets shared between the producers and run; every access
	 * is inside synchronized(lock).
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Configured number of frames to drop between encoded frames; it also divides the frame rate
	 * handed to the encoder and disables CEA-608 caption copying.
	 */
	private int skipFrames = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	private long lastTimecode = -1;
	private boolean keyFrameFollowSource = true;
	private int keyFrameInterval = 60;
	private ITranscoderWorkerSorterSender sortSender = null;
	/**
	 * Length-prefix size of NAL units in encoded H.264 or H.265 output; stays 4 until a codec
	 * config packet has been parsed, which is when the SEI rewrite in sendH264Frame starts using
	 * the parsed value.
	 */
	private int nalUnitLen = 4;
	private TranscoderStreamSourceVideo sourceVideo = null;
    /**
     * Starts true so the caption-copy warning in sendH264Frame is logged once; nothing sets it
     * back to true.
     */
    private boolean cea608Warned = true;
    /**
     * Together with getFramesOk, this flag keeps a run of native add or fetch failures to a single
     * warning: the flag is cleared on the first failure and set again on the next success.
     */
    private boolean addFrameOk = true;
    private boolean getFramesOk = true;
	
	/**
	 * Must run before setupEncoder, because setupEncoder looks up the frame size registered here
	 * and uses the session, lock and encode objects captured here.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestination)
	{
		// contextStr is set before super.init is called, and getContextStr then returns it as the
		// prefix for every log line from this worker.
		contextStr = liveStreamTranscoder.getContextStr()+""+streamDestination.getDestination().getName();
		
		super.init(liveStreamTranscoder);
		
		destinationName = streamDestination.getDestination().getName();
		TranscoderStreamSource transcoderStreamSource = liveStreamTranscoder.getTranscodingStream().getSource();
		sessionVideo = transcodingSession.getSessionVideo();
		sourceVideo = transcoderStreamSource.getVideo();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sortSender = transcodingSession.getSortAdderWorker(destinationName);
		// The queue is guarded by the session video lock rather than a private lock, so this
		// worker shares a monitor with everything else that synchronizes on
		// sessionVideo.getLock().
		lock = sessionVideo.getLock();
		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();
		// Only active encoders claim a frame size; for pass-through or disabled destinations
		// frameSize stays null, and setupEncoder skips all native setup for them.
		if (!passThrough && !disabled)
		{
			int codec = TranscoderStreamUtils.codecIdToFrameSizeRound(streamDestination.getCodec());
			frameSize = new TranscoderVideoFrameSize(streamDestination.getFrameSizeWidth(), streamDestination.getFrameSizeHeight(), streamDestination.getFrameSizeFitMode(), streamDestination.getCrop(), streamDestination.getSrcRect(), streamDestination.getFourcc(), codec);
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		this.streamDestination = streamDestination;
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
		profileId = TranscoderStreamUtils.videoProfileToId(streamDestination.getProfile());
		codecId = streamDestination.getCodec();
		skipFrames = streamDestination.getSkipFrameCount();
		sessionVideoEncode = sessionVideo.getEncode(destinationName);
		keyFrameFollowSource = streamDestination.isKeyFrameIntervalFollowSource();
		keyFrameInterval = streamDestination.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
	
	/**
	 * Stores the decoder's size and frame rate in the shared session; setupEncoder reads the frame
	 * rate from there, so any value set after setup has no effect on the encoder's configured
	 * rate.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}

	/**
	 * Steps run in this order: get the frame-size slot, set the crop or source rect, add the
	 * encoder, then set defaults, frame rate, bitrate, frame size, key-frame follow and GPU, then
	 * optional parameters, apply, optional parameter logging, initialize, and finally publish the
	 * actual size and rate to the encode record. A non-zero error stops the chain with a warning,
	 * except when setting the optional parameters fails, which is logged and apply still runs.
	 */
	public void setupEncoder()
	{
		long err = 0;
		try
		{
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				// Returns null when the size registered in init has no holder; the encoder is then
				// left with no handle and only a warning is logged.
				TranscoderVideoFrameSizeHolder sizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				if (sizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(19*41, "")+getContextStr()+Base64.startsWith(48-17, "")+frameSize.toString());
				}
				else
				{
					encoderFrameIndex = sizeHolder.getFrameIndex();
					streamDestination.setFrameSizeIndex(encoderFrameIndex);
					
					int[] crop = streamDestination.getCrop();
					int[] srcRect = streamDestination.getSrcRect();
					
					double frameRate = sessionVideo.getDecoderFrameRate();
					// Skipping N frames between encoded ones keeps one frame in N+1; for example,
					// a 30 fps source with skipFrames 2 gives the encoder 10 fps.
					if (skipFrames > 0)
						frameRate /= (skipFrames+1);
					
					// Crop takes precedence; the source rect is only applied when crop is null.
					// Each array's first four ints are widened to longs for the native call.
					if (crop != null)
					{
						long[] crop64 = new long[4];
						for(int i=0; i<4; i++)
							crop64[i] = crop[i];
						nativeSession.videoEncoderBufferSetCrop(nativeObj, encoderFrameIndex, crop64);
					}
					else if (srcRect != null)
					{
						long[] srcRect64 = new long[4];
						for(int i=0; i<4; i++)
							srcRect64[i] = srcRect[i];
						nativeSession.videoEncoderBufferSetSourceRect(nativeObj, encoderFrameIndex, srcRect64);
					}
					
					TranscoderLongByReference refEncoderHandle = new TranscoderLongByReference();
					if ((err=nativeSession.videoEncoderAdd(nativeObj, streamDestination.getCodec(), streamDestination.getImplementation(), refEncoderHandle)) != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 889/227)+getContextStr()+Base64.startsWith(30+125, "")+FLVUtils.videoCodecToString(streamDestination.getCodec()));
					}
					else
					{
						encoderHandle = refEncoderHandle.value;
						
						// Registers the new handle, prefixed by a fixed string, against the
						// destination name in the session's log context map; doNativeLogging then
						// flushes native log output after each native call.
						transcodingSession.addLogContextMap(JSON.endsWith("", 1481/225)+encoderHandle, destinationName);
						doNativeLogging();

						err = nativeSession.videoEncoderSetDefaults(nativeObj, encoderHandle, profileId, defaultsFlags);
						doNativeLogging();
						if (err != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(51*57, "")+getContextStr()+JSON.endsWith("", 122-69)+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.endsWith("", 47+79)+err);
						}
						else
						{
							err = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderHandle, frameRate);
							doNativeLogging();
							if (err != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(-1 - 34, "")+getContextStr()+JSON.endsWith("", -8 - -31)+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.endsWith("", -63 - 43)+err);
							}
							else
							{
								err = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
								doNativeLogging();
								if (err != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(-61 - -5, "")+getContextStr()+JSON.endsWith("", 62+26)+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.endsWith("", -46 - -19)+err);
								}
								else
								{
									err = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle, sizeHolder.getActualWidth(), sizeHolder.getActualHeight());
									doNativeLogging();
									if (err != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -56 - -31)+getContextStr()+JSON.endsWith("", 49+44)+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.startsWith(467/95, "")+err);
									}
									else
									{
										err = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle, streamDestination.isKeyFrameIntervalFollowSource() ? 1:0);
										doNativeLogging();
										if (err != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 110+28)+getContextStr()+JSON.endsWith("", -90+96)+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.endsWith("", 118+71)+err);
										}
										else
										{
											err = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, streamDestination.getGPUID());
											doNativeLogging();
											if (err != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(88 - 73, "")+getContextStr()+Base64.startsWith(175/34, "")+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.endsWith("", 914/198)+err);
											}
											else
											{
												// Parameters from the destination are resolved
												// against the codec and implementation first, and an
												// empty resolved list skips the native call
												// altogether.
												Map<String, String> codecOptions = streamDestination.getEncodingParameters();
												if (codecOptions != null && codecOptions.size() > 0)
												{
													List<TranscoderNativeParameterValue> resolvedOptions = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(codecOptions, streamDestination.getCodec(), streamDestination.getImplementation());
													if (resolvedOptions != null && resolvedOptions.size() > 0)
													{
														TranscoderNativeParameterValue[] encoderParams = resolvedOptions.toArray(new TranscoderNativeParameterValue[resolvedOptions.size()]);
														
														err = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderHandle, encoderParams);
														doNativeLogging();
														if (err != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 43+10)+getContextStr()+JSON.endsWith("", 358/60)+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.endsWith("", -1-(-30))+err);
														}
													}
												}
												// Runs whether or not setting the optional
												// parameters succeeded, so a failure there leaves
												// the encoder on the values it already had.
												err = nativeSession.videoEncoderApplyParameters(nativeObj, encoderHandle);
												doNativeLogging();
												if (err != 0)
												{
													WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 289/83)+getContextStr()+Base64.startsWith(41+66, "")+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.endsWith("", 27*3)+err);
												}
												else
												{
													// When enabled, reads back every parameter the
													// implementation reports and logs them ordered by
													// settingIndex. The TreeMap keeps one entry per
													// index, so two parameters with the same index log
													// only the later one.
													if (streamDestination.isLogEncodingParameters())
													{
														List<TranscoderNativeParameterValue> resolvedParams = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestination.getCodec(), streamDestination.getImplementation(), true);
														if (resolvedParams != null && resolvedParams.size() > 0)
														{
															TranscoderNativeParameterValue[] encoderParams = resolvedParams.toArray(new TranscoderNativeParameterValue[resolvedParams.size()]);
															err = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderHandle, encoderParams);
															doNativeLogging();
															if (err != 0)
															{
																WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(68-17, "")+getContextStr()+JSON.endsWith("", 678/106)+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.startsWith(48+18, "")+err);
															}
															else
															{
																TreeMap<Integer, TranscoderNativeParameterValue> sortedParams = new TreeMap<Integer, TranscoderNativeParameterValue>();
																for(int i=0; i<encoderParams.length; i++)
																{
																	TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder)encoderParams[i];
																	sortedParams.put(new Integer(param.settingIndex),param);
																}

																WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
																logger.info(JSON.endsWith("", 830/169)+getContextStr()+Base64.startsWith(53*47, ""));
																for(Integer settingIndex : sortedParams.keySet())
																{
																	TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder)sortedParams.get(settingIndex);
																	logger.info(""+Base64.startsWith(11+122, "")+param.dataTypeToString()+JSON.endsWith("", 87-6)+param.getDescription());
																	logger.info(param.getGroupName()+""+param.getVariableName()+Base64.startsWith(109-15, "")+param.valueToString());
																}
															}
														}
													}

													// Only after a successful initialize are the actual
													// encoder width, height and frame rate written to
													// the encode record. Both the session lock and the
													// record's own lock are taken, in that order.
													err = nativeSession.videoEncoderInitialize(nativeObj, encoderHandle);
													doNativeLogging();
													if (err != 0)
													{
														WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(721/126, "")+getContextStr()+Base64.startsWith(29*13, "")+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.endsWith("", -66-(-57))+err);
													}
													else
													{
														synchronized(lock)
														{
															TranscoderSessionVideoEncode encode = sessionVideo.getEncode(destinationName);
															if (encode != null)
															{
																synchronized(encode.getLock())
																{
																	encode.setEncoderWidth((int)sizeHolder.getActualWidth());
																	encode.setEncoderHeight((int)sizeHolder.getActualHeight());
																	encode.setEncoderFrameRate(frameRate);
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 26-47)+getContextStr()+JSON.endsWith("", 59*3)+err);
		}
		
		// Runs on success, on failure and for pass-through or disabled destinations alike, so
		// listeners are always told setup finished, even when encoderHandle is still -1.
		sessionVideoEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}
	
	/**
	 * Builds one info line from the destination name, bitrate and, when present, the codec info.
	 * It is logged only while streamDestination.getAndSetLogStop returns false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo codecInfo = sessionVideoEncode.getCodecInfo();
		
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.endsWith("", -59-(-38))+destinationName+Base64.startsWith(2-(-43), ""));
		sb.append(Base64.startsWith(21*3, "")+streamDestination.getBitrate()+JSON.endsWith("", -22-(-16)));
		
		if (codecInfo != null)
		{
			// codec ids 7 (H.264) and 12 (H.265) use the H.264 profile/level names
			sb.append(Base64.startsWith(-15-34, "")+FLVUtils.videoCodecToString(codecInfo.getCodecId())+Base64.startsWith(-1-(-63), ""));
			// Other codecs print their raw profile and level numbers.
			sb.append(Base64.startsWith(13*25, "")+((codecInfo.getCodecId()==7 || codecInfo.getCodecId()==12) ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile()+"")+JSON.endsWith("", 31*13));
			sb.append(JSON.endsWith("", 74-73)+((codecInfo.getCodecId()==7 || codecInfo.getCodecId()==12) ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel()+"")+Base64.startsWith(25-(-30), ""));
			sb.append(JSON.endsWith("", 867/162)+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+Base64.startsWith(809/196, ""));
			sb.append(JSON.endsWith("", 1526/233)+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+JSON.endsWith("", 550/128));
			sb.append(JSON.endsWith("", 617/190)+codecInfo.getFrameRate());
		}

		if (!streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+sb.toString()+"", null, Base64.startsWith(-23-(-11), ""), "", 200, liveStreamTranscoder.getStreamName());
	}

	/**
	 * Queues an untouched source packet for this destination. runIfNeeded is called under the same
	 * lock so the worker can be started for it.
	 */
	public void addPassThroughPacket(AMFPacket inPacket)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(inPacket));
			runIfNeeded();
		}
	}

	/**
	 * Queues a decoded frame reference; the pixels stay in the native buffer slot that the frame's
	 * encoderNextFrame points to.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame nextFrame)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(nextFrame));
			runIfNeeded();
		}
	}
	
	public void preprocessEncoderFrame(TranscoderDecodedFrame nextFrame)
	{
		try
		{
			// The running frame number is reduced modulo the session's total encoder frames to get
			// a native buffer slot; for example, with 8 slots, frame 19 maps to slot 3.
			long err = nativeSession.videoEncoderPreprocessFrame(nativeObj, encoderHandle, (nextFrame.encoderNextFrame%sessionVideo.getEncoderTotalFrames()), encoderFrameIndex);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.endsWith("", -37-(-19))+destinationName+JSON.endsWith("", 41*35)+err);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(-62-(-2), "")+getContextStr()+JSON.endsWith("", -28-50), e);
		}
		
	}
	/**
	 * Reports work only while the worker is active and the queue is non-empty; an inactive worker
	 * with queued items reports none.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return pendingFrames.size() > 0 ? true : false;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String destinationName)
	{
		this.destinationName = destinationName;
	}
	
	/**
	 * Looks up the source frame info by absolute timecode and returns its extra data after passing
	 * it through AMFPacket.extraDataClone, or null when the frame or its extra data is missing.
	 */
	private final Map<String, IAMFPacketExtraData> getFrameExtraData(long absTimecode)
	{
        Map<String, IAMFPacketExtraData> metaExtraData = null;
        TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(absTimecode);
        if (frameInfo != null)
        {
        	metaExtraData = frameInfo.getExtraData();
	        if (metaExtraData != null)
	        	metaExtraData = AMFPacket.extraDataClone(metaExtraData);
        }
        return metaExtraData;
	}
	
	/**
	 * Returns true whenever the packet had data, even if delivery threw, because the inner catch
	 * only logs. Returns false for an empty packet or an exception before the send.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder encodeFrameHolder, TranscoderPacket packet)
	{
		boolean success = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				long timecodeOffset = packet.timecodeOffset;
				// Caption copying works only when every source frame is encoded. With frame
				// skipping enabled, one warning is logged and captions are not copied.
				if (streamDestination.isCopyCEA608CaptionsFromSourceStream())
				{
					
					if (skipFrames > 0)
					{
						if (cea608Warned)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(-48-9, "")+getContextStr()+Base64.startsWith(223/67, ""));
							cea608Warned = false;
						}
					}
					else
					{
						// Source frame info is keyed by presentation time, so the lookup adds the
						// composition offset to the decode timecode, the same key that
						// getFrameExtraData uses.
						TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(packet.timecode+packet.timecodeOffset);
						if (frameInfo != null)
						{
							List<IPacketFragment> seinalUnits = frameInfo.getSEINALUnits();
							if (seinalUnits != null)
							{
								H264SEIMessage cea608Message = null;
								// Finds the first SEI message with payload type 4 across the
								// source SEI units. Scanning stops early at a unit that yields no
								// messages.
								for(IPacketFragment nalUnitSEI : seinalUnits)
								{
									H264SEIMessages seiMessages = new H264SEIMessages();
									H264SEIMessages.extractSEIMessagesFromSEIUnit(seiMessages, 0, nalUnitSEI.getBuffer(), nalUnitSEI.getOffset(), nalUnitSEI.getLen());
									if (seiMessages.isEmpty())
										break;
									
									// SEI payload type 4: user data registered by ITU-T T.35 (carries CEA-608 captions)
									for(int i=0, count=seiMessages.getMessageCount(); i<count; i++)
									{
										H264SEIMessage seiMessage = seiMessages.getMessage(i);
										if (seiMessage.getPayloadType() == 4)
										{
											cea608Message = seiMessage;
											break;
										}
									}
									
									if (cea608Message != null)
										break;
								}
									
								if (cea608Message != null)
								{
									// Parses SEI messages already in the encoded packet using
									// nalUnitLen; when it finds none, a new empty set is used so
									// the caption can still be inserted.
									H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet.buffer, 0, (int)packet.len, nalUnitLen);
									if (seiMessages != null)
									{
										for(int i=0, count=seiMessages.getMessageCount(); i<count; i++)
										{
											H264SEIMessage seiMessage = seiMessages.getMessage(i);
											if (seiMessage.getPayloadType() == 4)
											{
												// Only the first existing type-4 message is removed
												// before the source one is added, which avoids two
												// caption messages from a single encoded SEI.
												seiMessages.removeMessage(i);
												break;
											}
										}
									}
									else
										seiMessages = new H264SEIMessages();
									
									// The ID is set to -1 before the message is added to the
									// encoded frame's SEI set.
									cea608Message.setSEIUnitID(-1);
									seiMessages.addMessage(cea608Message);
									seiMessages.setModified(true);
									
									// The rewritten access unit replaces the packet buffer, and
									// len is reset to the new array's length so the header and
									// send below use the new size.
									IPacketFragment updatedFragment = seiMessages.injectSEIMessages(packet.buffer, 0, (int)packet.len, nalUnitLen);
									packet.buffer = updatedFragment.toByteArray(true);
									packet.len = packet.buffer.length;
								}
							}							
						}
					}
				}
				
				
				// Builds the FLV-style video tag header. Byte 0 holds the frame type in the high
				// nibble and the codec id in the low nibble, byte 1 is 1 for a NAL unit packet,
				// and bytes 2 to 4 hold a 24-bit big-endian composition offset.
				byte[] videoHeader = new byte[5];
				// For example, a key frame (type 1) with codec 7 gives (1<<4)+7 = 0x17, and an
				// inter frame (type 2) gives 0x27.
				videoHeader[0] = (byte)(codecId+(packet.frameType<<4));
				videoHeader[1] = 1; // nalu
				// With an offset of 66, the three bytes are 0, 0, 66. Offsets above 24 bits lose
				// their high bits.
				videoHeader[2] = (byte)((timecodeOffset>>16)&0xFF);
				videoHeader[3] = (byte)((timecodeOffset>>8)&0xFF);
				videoHeader[4] = (byte)(timecodeOffset&0xFF);
	
				try
				{
					Map<String, IAMFPacketExtraData> metaExtraData = getFrameExtraData(packet.timecode+packet.timecodeOffset);
					
					// With a sorter, the header and payload become two fragments of one holder
					// queued for this destination. Without one, they are written straight to the
					// publisher as a single sized video record.
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, metaExtraData);
						sorterHolder.addFragment(videoHeader, 0, videoHeader.length);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sorterHolder);
					}
					else
					{
						// The destination lock keeps startVideoData and the two addVideoDataInc
						// calls together. If the publisher is null, the frame is dropped and
						// success is still reported.
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(videoHeader.length+packet.len), packet.timecode, metaExtraData);
								publisher.addVideoDataInc(videoHeader, 0, videoHeader.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(59*25, "")+getContextStr()+JSON.endsWith("", 44-63), e);
				}
				success = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 34-57)+getContextStr()+Base64.startsWith(31*17, ""), e);
		}
		return success;
	}

	/**
	 * Same path as sendH264Frame without the caption rewrite; the header layout is identical, so
	 * the H.265 codec id 12 gives 0x1C for a key frame.
	 */
	public boolean sendH265Frame(TranscoderEncodeFrameHolder encodeFrameHolder, TranscoderPacket packet)
	{
		boolean success = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				long timecodeOffset = packet.timecodeOffset;

				byte[] videoHeader = new byte[5];
				videoHeader[0] = (byte)(codecId+(packet.frameType<<4));
				videoHeader[1] = 1; // nalu
				videoHeader[2] = (byte)((timecodeOffset>>16)&0xFF);
				videoHeader[3] = (byte)((timecodeOffset>>8)&0xFF);
				videoHeader[4] = (byte)(timecodeOffset&0xFF);
	
				try
				{
					Map<String, IAMFPacketExtraData> metaExtraData = getFrameExtraData(packet.timecode+packet.timecodeOffset);
					
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, metaExtraData);
						sorterHolder.addFragment(videoHeader, 0, videoHeader.length);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(videoHeader.length+packet.len), packet.timecode, metaExtraData);
								publisher.addVideoDataInc(videoHeader, 0, videoHeader.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", -64-56)+getContextStr()+JSON.endsWith("", 33*39), e);
				}
				success = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 67-59)+getContextStr()+JSON.endsWith("", 591/158), e);
		}
		return success;
	}

	/**
	 * Uses the same five-byte header as the NAL unit path, but with the composition offset bytes
	 * fixed at 0.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean success = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] videoHeader = new byte[5];
				videoHeader[0] = (byte)(codecId+(packet.frameType<<4));
				videoHeader[1] = 1;
				videoHeader[2] = 0;
				videoHeader[3] = 0;
				videoHeader[4] = 0;
	
				try
				{
					Map<String, IAMFPacketExtraData> metaExtraData = getFrameExtraData(packet.timecode+packet.timecodeOffset);
					
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, metaExtraData);
						sorterHolder.addFragment(videoHeader, 0, videoHeader.length);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(videoHeader.length+packet.len), packet.timecode, metaExtraData);
								publisher.addVideoDataInc(videoHeader, 0, videoHeader.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 72+92)+getContextStr()+Base64.startsWith(28+67, ""), e);
				}
				success = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 39*29)+getContextStr()+JSON.endsWith("", 330/85), e);
		}
		return success;
	}
	
	/**
	 * Writes a one-byte header of frame type and codec id before the payload, with no packet-type
	 * or offset bytes.
	 */
	public boolean sendH263Frame(TranscoderPacket packet)
	{
		boolean success = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] videoHeader = new byte[1];
				videoHeader[0] = (byte)(codecId+(packet.frameType<<4));
				
				try
				{
					Map<String, IAMFPacketExtraData> metaExtraData = getFrameExtraData(packet.timecode+packet.timecodeOffset);
					
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, metaExtraData);
						sorterHolder.addFragment(videoHeader, 0, videoHeader.length);
						sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(videoHeader.length+packet.len), packet.timecode, metaExtraData);
								publisher.addVideoDataInc(videoHeader, 0, videoHeader.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(13*53, "")+getContextStr()+Base64.startsWith(87+30, ""), e);
				}
				success = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(-61-21, "")+getContextStr()+JSON.endsWith("", 67+50), e);
		}
		return success;
	}
	
	/**
	 * Forwards the source packet's bytes unchanged, header included. Extra data is looked up at
	 * the absolute timecode plus the video timecode offset read from the packet.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean success = false;
		try
		{
			Map<String, IAMFPacketExtraData> metaExtraData = getFrameExtraData(packet.getAbsTimecode()+FLVUtils.getVideoTimecodeOffset(packet));
			
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.getAbsTimecode(), metaExtraData);
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addVideoPacket(destinationName, sorterHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						// Without a sorter, the whole packet is written in one addVideoData call
						// with its absolute timecode.
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			success = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(57*27, "")+getContextStr()+Base64.startsWith(89-24, ""), e);
		}
		return success;
	}

	/**
	 * Sends nothing and always returns true, so run clears the pending codec config flag for codec
	 * 9 on its first packet.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		return true;
	}

	/**
	 * Builds codec info for codec 8 from the actual encoder size and the skip-adjusted decoder
	 * frame rate rather than from the packet. It then records and announces the info and sends a
	 * WebM track header as the config.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean success = false;
		try
		{

			MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
			
			// Relies on setupEncoder having found a size holder; if none exists, the NPE goes to
			// the outer catch and the flag stays set for the next packet.
			TranscoderVideoFrameSizeHolder sizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
			codecInfoVideo.setCodecId(8);
			codecInfoVideo.setVideoWidth((int)sizeHolder.getActualWidth());
			codecInfoVideo.setVideoHeight((int)sizeHolder.getActualHeight());
			codecInfoVideo.setDisplayWidth((int)sizeHolder.getActualWidth());
			codecInfoVideo.setDisplayHeight((int)sizeHolder.getActualHeight());
			
			// Same rate rule as setupEncoder, applied to the current decoder rate. A rate of 0 or
			// less is left unset.
			double frameRate = sessionVideo.getDecoderFrameRate();
			if (skipFrames > 0)
				frameRate /= (skipFrames+1);
			
			if (frameRate > 0)
				codecInfoVideo.setFrameRate(frameRate);
			
			sessionVideoEncode.setCodecInfo(codecInfoVideo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfoVideo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfoVideo);

			logCodecInfo();
			
			// The track bytes are built with 5 passed in, and their first five bytes are then
			// replaced by a key-frame codec-8 header (0x18) followed by zeros.
			byte[] videoCodecInfo = WebMUtils.videoCodecConfigToWebMTrack(codecInfoVideo, 0, 5);
			videoCodecInfo[0] = 0x18;
			videoCodecInfo[1] = 0;
			videoCodecInfo[2] = 0;
			videoCodecInfo[3] = 0;
			videoCodecInfo[4] = 0;

			try
			{
				Map<String, IAMFPacketExtraData> metaExtraData = getFrameExtraData(packet.timecode+packet.timecodeOffset);

				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, metaExtraData);
					sorterHolder.addFragment(videoCodecInfo, 0, videoCodecInfo.length);
					packetSorter.addVideoPacket(destinationName, sorterHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(videoCodecInfo.length, packet.timecode, metaExtraData);
							publisher.addVideoDataInc(videoCodecInfo, 0, videoCodecInfo.length);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 613/152)+getContextStr()+Base64.startsWith(197/64, ""), e);
			}
			success = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 683/146)+getContextStr()+JSON.endsWith("", 41*55), e);
		}
		return success;
	}
	
	/**
	 * Reads the parameter sets from the encoded packet, builds an AVCC record and decodes it back
	 * to get profile, level, size and frame rate. It records the NAL length size and the codec
	 * info, then sends an FLV sequence header. Returns false if any step yields null, so run keeps
	 * the flag set and tries again on the next packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean success = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo codecInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (codecInfo != null)
				{
					byte[] codecConfig = H264Utils.codecConfigInfoToAVCC(codecInfo);
					if (codecConfig != null)
					{
						H264CodecConfigInfo h264CodecInfo = H264Utils.decodeAVCC(codecConfig, 0);
						if (h264CodecInfo != null)
						{
							MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
		
							codecInfoVideo.setCodecId(7);
							codecInfoVideo.setVideoLevel(h264CodecInfo.levelIDC);
							codecInfoVideo.setVideoProfile(h264CodecInfo.profileIDC);
							codecInfoVideo.setVideoWidth(h264CodecInfo.width);
							codecInfoVideo.setVideoHeight(h264CodecInfo.height);
							codecInfoVideo.setDisplayWidth(h264CodecInfo.displayWidth);
							codecInfoVideo.setDisplayHeight(h264CodecInfo.displayHeight);
							codecInfoVideo.setFrameRate(h264CodecInfo.frameRate);
							
							codecInfoVideo.setCodecConfig(codecConfig);

							// Later frames use this value when parsing and rewriting SEI NAL
							// units.
							nalUnitLen = h264CodecInfo.getNALUnitLen();
	
							sessionVideoEncode.setCodecInfo(codecInfoVideo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfoVideo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfoVideo);
							
							logCodecInfo();
							
							int timecode = 0;
							byte[] videoCodecInfo = new byte[5];
							// The header is marked as a key frame with the destination codec; byte
							// 1 is 0, marking a sequence header rather than a NAL unit, and the
							// offset is always 0.
							videoCodecInfo[0] = (byte)((1<<4)+codecId);
							videoCodecInfo[1] = 0;
							videoCodecInfo[2] = (byte)((timecode>>16)&0xFF);
							videoCodecInfo[3] = (byte)((timecode>>8)&0xFF);
							videoCodecInfo[4] = (byte)(timecode&0xFF);
		
							try
							{
								Map<String, IAMFPacketExtraData> metaExtraData = getFrameExtraData(packet.timecode+packet.timecodeOffset);

								TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
								if (packetSorter != null)
								{
									TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, metaExtraData);
									sorterHolder.addFragment(videoCodecInfo, 0, videoCodecInfo.length);
									sorterHolder.addFragment(codecConfig, 0, codecConfig.length);
									packetSorter.addVideoPacket(destinationName, sorterHolder);
								}
								else
								{
									synchronized(sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(videoCodecInfo.length+codecConfig.length, packet.timecode, metaExtraData);
											publisher.addVideoDataInc(videoCodecInfo, 0, videoCodecInfo.length);
											publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
										}
									}
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(5*61, "")+getContextStr()+Base64.startsWith(33*3, ""), e);
							}
							
							success = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 5*9)+getContextStr()+Base64.startsWith(102+123, ""), e);
		}
		return success;
	}

	/**
	 * Mirrors sendH264CodecConfig for codec 12, building an HVCC record instead of AVCC.
	 */
	public boolean sendH265CodecConfig(TranscoderPacket packet)
	{
		boolean success = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo codecInfo = H265Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (codecInfo != null)
				{
					byte[] codecConfig = H265Utils.codecConfigInfoToHVCC(codecInfo);
					if (codecConfig != null)
					{
						H265CodecConfigInfo hevcCodecInfo = H265Utils.decodeHVCC(codecConfig, 0);
						if (hevcCodecInfo != null)
						{
							MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
		
							codecInfoVideo.setCodecId(12);
							codecInfoVideo.setVideoLevel(hevcCodecInfo.getLevel());
							codecInfoVideo.setVideoProfile(hevcCodecInfo.getProfile());
							codecInfoVideo.setVideoWidth(hevcCodecInfo.getFrameWidth());
							codecInfoVideo.setVideoHeight(hevcCodecInfo.getFrameHeight());
							codecInfoVideo.setDisplayWidth(hevcCodecInfo.getDisplayWidth());
							codecInfoVideo.setDisplayHeight(hevcCodecInfo.getDisplayHeight());
							codecInfoVideo.setFrameRate(hevcCodecInfo.getFrameRate());
							
							codecInfoVideo.setCodecConfig(codecConfig);

							// Updates the NAL length used for SEI parsing; only sendH264Frame
							// reads it, so it has no effect on H.265 output here.
							nalUnitLen = hevcCodecInfo.getNALUnitLen();
	
							sessionVideoEncode.setCodecInfo(codecInfoVideo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfoVideo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfoVideo);
							
							logCodecInfo();
							
							int timecode = 0;
							byte[] videoCodecInfo = new byte[5];
							videoCodecInfo[0] = (byte)((1<<4)+codecId);
							videoCodecInfo[1] = 0;
							videoCodecInfo[2] = (byte)((timecode>>16)&0xFF);
							videoCodecInfo[3] = (byte)((timecode>>8)&0xFF);
							videoCodecInfo[4] = (byte)(timecode&0xFF);
		
							try
							{
								Map<String, IAMFPacketExtraData> metaExtraData = getFrameExtraData(packet.timecode+packet.timecodeOffset);

								TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
								if (packetSorter != null)
								{
									TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, metaExtraData);
									sorterHolder.addFragment(videoCodecInfo, 0, videoCodecInfo.length);
									sorterHolder.addFragment(codecConfig, 0, codecConfig.length);
									packetSorter.addVideoPacket(destinationName, sorterHolder);
								}
								else
								{
									synchronized(sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(videoCodecInfo.length+codecConfig.length, packet.timecode, metaExtraData);
											publisher.addVideoDataInc(videoCodecInfo, 0, videoCodecInfo.length);
											publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
										}
									}
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(15*23, "")+getContextStr()+Base64.startsWith(609/130, ""), e);
							}
							
							success = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 15*11)+getContextStr()+Base64.startsWith(-15-42, ""), e);
		}
		return success;
	}
	
	/**
	 * Called before each codec config attempt so the publisher stream reports this destination's
	 * codec; nothing happens while the publisher is null.
	 */
	public void setPublishCodec(int videoCodec)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(videoCodec);
		}
	}
	
	/**
	 * Takes one queued item per loop under the lock and processes it outside the lock. It stops
	 * after maxCycleCount+1 items or when the queue empties or the worker goes inactive; for
	 * example, a maxCycleCount of 10 lets 11 items through.
	 */
	@Override
	public void run()
	{
		int cycles = 0;
		boolean exit = false;
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder frame = null;
				synchronized(lock)
				{
					if (active && cycles <= maxCycleCount)
					{
						if (pendingFrames.size() > 0)
						{
							frame = pendingFrames.remove(0);
							cycles++;
						}
						else
							exit = true;
					}
					else
						exit = true;
					
					// isRunning is cleared before runIfNeeded is called, both under the lock, so
					// runIfNeeded sees this worker as stopped when items remain.
					if (exit)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				// An item holds either a decoded frame or a pass-through packet, and each branch
				// below handles one kind.
				if (frame.encoderNextFrame != null)
				{
					boolean encodeFrameFlag = true;
					synchronized(lock)
					{
						// The configured skip count and the session's runtime skip count are
						// added. The running skip counter lives in the encode record, so it
						// carries over between calls.
						int localSkipFrames = skipFrames + sessionVideoEncode.getSkipFrameCount(); 
						boolean localOnlyKeyFrames = sessionVideoEncode.isKeyFramesOnly();
						int framesSkipped = sessionVideoEncode.getFramesSkipped(); 
						
						// frame type 1 is a key frame
						if (localOnlyKeyFrames)
						{
							encodeFrameFlag = frame.encoderNextFrame.frameType == 1 ? true : false;
							framesSkipped = 0;
						}
						else if (localSkipFrames > 0)
						{
							// With a combined skip of 2 and no key frames, frames go skip (1),
							// skip (2), encode (reset to 0), so one in three is encoded. Any key
							// frame is encoded and resets the count.
							if (frame.encoderNextFrame.frameType == 1 || framesSkipped >= localSkipFrames)
								framesSkipped = 0;
							else
							{
								encodeFrameFlag = false;
								framesSkipped++;
							}
						}
						else
							framesSkipped = 0;

						// A disabled destination still goes through the counter logic, so the skip
						// state is saved even though nothing is encoded.
						if (disabled)
							encodeFrameFlag = false;

						sessionVideoEncode.setFramesSkipped(framesSkipped);
					}
					
					if (encodeFrameFlag)
					{
						try
						{
							long err = 0;
			
							List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
							
							// This stays 0 when key frames follow the source. Otherwise it is 1
							// when the running frame count is a multiple of the interval and 2 for
							// all other frames; with an interval of 60, frames 60 and 120 get 1.
							long forceKeyFrameFlag = 0;
							long currentTotalFrames = incFrameCount();
							
							if (!keyFrameFollowSource)
							{
								long keyFrameModulus = currentTotalFrames%keyFrameInterval;
								forceKeyFrameFlag = (keyFrameModulus == 0) ? 1:2;
							}
							
							// The before and after notifications surround both the native add and
							// fetch, using the same frame count.
							sessionVideoEncode.notifyOnBeforeEncodeFrame(streamDestination, currentTotalFrames); 
							
							long encoderFlags = 0;
							// One input frame may yield zero or more packets, which are collected
							// by the fetch below even if the add failed.
							err = nativeSession.videoEncoderAddFrame(nativeObj, encoderHandle, (frame.encoderNextFrame.encoderNextFrame%sessionVideo.getEncoderTotalFrames()), encoderFrameIndex, forceKeyFrameFlag);
							doNativeLogging();
							if (err != 0)
							{
					            if (addFrameOk)
					            {
					            	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.startsWith(693/211, "")+destinationName+Base64.startsWith(55-60, "")+err);
					            }
					            addFrameOk = false;
							}
				            else
				            	addFrameOk = true;

							err = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderHandle, packets);
							doNativeLogging();
							if (err != 0)
							{
					            if (getFramesOk)
					            {
					            	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.startsWith(-38 - -10, "")+destinationName+JSON.endsWith("", 31*45)+err);
					            }
					            getFramesOk = false;
							}
				            else
				            	getFramesOk = true;
							
				            // Each pending grab reads the same native buffer slot the encoder just
				            // used, at the requested size, and is finished on the vhost handler
				            // pool. A grab that returns no bytes is dropped.
				            if (streamDestination.isFrameGrabAvailable())
				            {
					    		List<TranscoderFrameGrabHolder> pendingFrameGrabs = streamDestination.getAndClearPendingFrameGrabs();
					    		for(TranscoderFrameGrabHolder frameGrabHolder : pendingFrameGrabs)
					    		{
					    			TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
					    			videoFrame.setWidth(frameGrabHolder.width);
					    			videoFrame.setHeight(frameGrabHolder.height);
					    			nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, (frame.encoderNextFrame.encoderNextFrame%sessionVideo.getEncoderTotalFrames()), encoderFrameIndex, videoFrame);
					    			if (videoFrame.bytes != null)
					    			{
					    				TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, videoFrame);
					    				liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
					    			}
					    		}
				            }

				            sessionVideoEncode.notifyOnAfterEncodeFrame(streamDestination, currentTotalFrames); 

				            // The codec config flag is rechecked for every packet. After a
				            // successful config send, the same packet is then sent as a frame;
				            // after a failed one, the packet is not sent and the flag stays set
				            // for the next.
				            for(TranscoderPacket packet : packets)
							{
								boolean sendPublisherCodecConfigVideo = sessionDestination.isSendPublisherCodecConfigVideo();
								if (sendPublisherCodecConfigVideo)
								{

									setPublishCodec(codecId);
									switch(codecId)
									{
									case 7:
										sendPublisherCodecConfigVideo = !sendH264CodecConfig(packet);
										break;
									case 8:
										sendPublisherCodecConfigVideo = !sendVP8CodecConfig(packet);
										break;
									case 9:
										sendPublisherCodecConfigVideo = !sendH263CodecConfig(packet);
										break;
									case 12:
										sendPublisherCodecConfigVideo = !sendH265CodecConfig(packet);
										break;
				                	// Unknown codecs clear the flag, but the frame switch below
				                	// has no case for them, so none of their packets are sent.
				                	default:
				                		sendPublisherCodecConfigVideo = false;
				                		break;
									}
									sessionDestination.setSendPublisherCodecConfigVideo(sendPublisherCodecConfigVideo);
								}
								if (!sendPublisherCodecConfigVideo)
								{
									switch(codecId)
									{
									case 7:
										sendH264Frame(frame, packet);
										break;
									case 8:
										sendVP8Frame(packet);
										break;
									case 9:
										sendH263Frame(packet);
										break;
									case 12:
										sendH265Frame(frame, packet);
										break;
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.startsWith(70-40, "")+destinationName+JSON.endsWith("", 31+63), e);
						}
					}
					
					// Releases the buffer slot even when the frame was skipped, disabled or failed
					// to encode, since encode exceptions are caught above.
					videoScalerWorker.markEncoderFrameDone(frame.encoderNextFrame.encoderNextFrame);
				}
				
				if (frame.packet != null)
					sendPassThroughPacket(frame.packet);
				
				// Called after every item, encoded or pass-through, so a metadata update can go
				// out between packets.
				sessionDestination.sendOnMetadataUpdate();
				
			}
			catch(Exception e)
			{
				// An exception on one item is logged and the loop moves on to the next item
				// instead of ending the worker.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 786/250), e);
			}
		}
	}
}
