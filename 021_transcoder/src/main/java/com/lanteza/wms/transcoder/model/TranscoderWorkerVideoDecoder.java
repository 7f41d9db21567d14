/*
 * Decodes incoming FLV-style video packets with a native decoder and hands decoded pictures to the
 * video scaler worker. handlePacket queues packets on the shared video session and run() pops them
 * one at a time, applying the key-frame filter and wait-for-key-frame rule under the session lock
 * before decodePacket works outside it. A codec config packet must come first: it parses the
 * H.264, MPEG-2 or MPEG-4 Part 2 config, resolves the frame rate, creates the decoder and its
 * buffers, sizes the encoder buffers and sets up every encoder worker once. Each frame sent to the
 * decoder is parked in pendingFrames under its adjusted timecode until the decoder reports a
 * picture with that timestamp.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Worker that shares its lock with the session video object, so queue state and decode bookkeeping
 * are changed under one monitor by this worker and by callers of handlePacket and
 * incDecoderCurrentFrame.
 */
public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	
	private TranscoderWorkerVideoScaler videoScalerWorker = null;

	private boolean needsDecoderSetup = true;
	private boolean needsEncoderSetup = true;
	/**
	 * Frames handed to the native decoder but not yet returned as pictures, keyed by the timecode
	 * passed to videoDecoderAddFrame; sorted so older entries can be dropped as a range.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> pendingFrames = new TreeMap<Long, TranscoderDecodedFrame>();
	/**
	 * Overflow threshold for pendingFrames, checked only on key frames; 0 or less disables the
	 * check. Replaced by the session value in init.
	 */
	private int pendingFrameMax = 150;
	
	/**
	 * Full config frame, including its leading header-length bytes, from the last config decode
	 * that succeeded; replayed when the decoder is rebuilt after an overflow.
	 */
	private byte[] codecConfigBytes = null;
	
	/**
	 * NAL length-prefix size used to walk H.264 frame data for SEI and in-band config extraction;
	 * stays 4 until an AVCC config supplies its own value.
	 */
	private int nalUnitLength = 4;
	/**
	 * Counts native decode calls; appended to the context string so log lines show how far
	 * decoding has progressed.
	 */
	private long decodeCallCount = 0;
	/**
	 * Each warning flag below lets its message be logged once per worker rather than on every
	 * config packet.
	 */
	private boolean frameRateWarningPending = true;
	private boolean maxFrameRateWarningPending = true;
	
	/**
	 * Stays true until a codec config is decoded successfully, whether it comes from a config
	 * packet or is extracted from frame data; frames are not decoded while it is set.
	 */
	private boolean codecConfigNeeded = true;
	/**
	 * Set after a failed config decode so the next config attempt rebuilds the decoder first.
	 */
	private boolean decoderResetNeeded = false;
	private boolean codecInfoLogPending = true;
	private boolean firstFrameLogPending = true;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		super.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);

		this.pendingFrameMax = transcodingSession.getDecoderVideoPendingFrameMax();
		this.sessionVideo = transcodingSession.getSessionVideo();
		// The worker adopts the session video lock, so its synchronized blocks exclude the
		// session's other users and not just this worker.
		this.lock = this.sessionVideo.getLock();
		this.streamSourceVideo = streamSourceVideo;
		
		this.videoScalerWorker = this.transcodingSession.getVideoScalerWorker();
	}

	@Override
	public String getContextStr()
	{
		// Appends decodeCallCount after a separator, so every log line built from this string
		// carries the current decode call count.
		return contextStr+JSON.endsWith("", 595 / 136)+this.decodeCallCount;
	}
	
	/**
	 * Creates the encoder buffer sets, then adds one buffer per configured output frame size,
	 * scaled from the decoded input dimensions. If creating the sets fails, no sizes are added.
	 * Each holder's index is stored only when its add succeeds.
	 */
	public void allocateEncoderBuffers(long inFrameWidth, long inFrameHeight)
	{
		long retVal = 0;
		try
		{
			long frameCount = this.sessionVideo.getEncoderTotalFrames();
			// One buffer set for each encoder frame slot in the session; a non-zero return skips
			// the per-size loop below.
			retVal = this.nativeSession.videoEncoderBufferSetsCreate(nativeObj, frameCount);
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 346 / 52)+getContextStr()+Base64.startsWith(610 / 113, ""), e);
		}   					
		
		if (retVal != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 1023 / 209)+getContextStr()+JSON.endsWith("", -37 - -54)+this.sessionVideo.getEncoderTotalFrames());
		}
		else
		{
			try
			{
				List<TranscoderVideoFrameSizeHolder> frameSizes = this.sessionVideo.getEncoderFrameSizes();
				Iterator<TranscoderVideoFrameSizeHolder> iterFrameSizes = frameSizes.iterator();
				while(iterFrameSizes.hasNext())
				{
					TranscoderVideoFrameSizeHolder holder = iterFrameSizes.next();
					
					// Computes the holder's actual width and height from the input size before
					// they are passed to the native call.
					holder.calculateActualSize(inFrameWidth, inFrameHeight);
					
					TranscoderLongByReference frameIndex = new TranscoderLongByReference();
					// Starts at -1 so a call that returns 0 but never fills the index is still
					// treated as a failure by the check below.
					frameIndex.value = -1;
					
					TranscoderVideoFrameSize videoFrameSize = holder.getVideoFrameSize();
					try
					{
						retVal = this.nativeSession.videoEncoderBufferAdd(this.nativeObj, holder.getActualWidth(), holder.getActualHeight(), videoFrameSize.getFitMode(), videoFrameSize.getFourcc(), frameIndex);
						doNativeLogging();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(31 - -54, "")+getContextStr()+JSON.endsWith("", 49 * 21)+holder.toString()+Base64.startsWith(1310 / 215, ""), e);
					}   					
					
					if (retVal != 0 || frameIndex.value < 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 35 + 24)+getContextStr()+JSON.endsWith("", 157 / 34)+holder.toString()+JSON.endsWith("", 14 + 21));
					}
					else
					{
						holder.setFrameIndex(frameIndex.value);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(-37 - -41, "")+getContextStr()+JSON.endsWith("", -58 - 30), e);
			}   					
		}		
	}
	
	/**
	 * Creates and configures the native decoder in a fixed order: optional frame size limits,
	 * create, GPU id, decode parameters, apply, optional read-back logging, then initialize. A
	 * non-zero return from one step is logged and the next step still runs. Reset paths pass
	 * showInitLogging as false so the parameter and codec summary are logged only on first
	 * creation.
	 */
	private final void createDecoder(int codecId, boolean showInitLogging)
	{
		try
		{
			long retVal = 0;
			
			TranscoderStreamSource streamSource = this.liveStreamTranscoder.getTranscodingStream().getSource();
			if (streamSource != null)
			{
				// Limits are set before videoDecoderCreate, and only when the transcoding stream
				// has a source.
				this.nativeSession.videoDecoderSetFrameSizeLimits(this.nativeObj, 
						streamSource.getDecoderFrameSizeWidthMax(),
						streamSource.getDecoderFrameSizeHeightMax(),
						streamSource.getDecoderFrameSizeWidthMin(),
						streamSource.getDecoderFrameSizeHeightMin());
				doNativeLogging();
			}
			
			retVal = this.nativeSession.videoDecoderCreate(this.nativeObj, codecId, liveStreamTranscoder.getDecoderVideoImplementation(codecId), streamSourceVideo.getFourcc());
			doNativeLogging();
			if (retVal != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 685 / 98)+getContextStr()+JSON.endsWith("", 42 - 16)+retVal);

			retVal = this.nativeSession.videoDecoderSetGPUID(this.nativeObj, this.streamSourceVideo.getGPUID());
			doNativeLogging();
			if (retVal != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(3 * 39, "")+getContextStr()+JSON.endsWith("", 5 * 3)+retVal);
			
			Map encodingParameters = streamSourceVideo.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				// Maps the configured name/value parameters to native decode parameter values;
				// nothing is sent when the map or the resolved list is empty.
				List<TranscoderNativeParameterValue> paramsList = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParameters, 0);
				if (paramsList != null && paramsList.size() > 0)
				{
					TranscoderNativeParameterValue[] parameters = paramsList.toArray(new TranscoderNativeParameterValue[paramsList.size()]);
					retVal = this.nativeSession.videoDecoderSetParameterValues(this.nativeObj, parameters);
					doNativeLogging();
					if (retVal != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 60 - 15)+getContextStr()+Base64.startsWith(25 * 51, "")+retVal);
				}
			}
		
			retVal = this.nativeSession.videoDecoderApplyParameters(this.nativeObj);
			doNativeLogging();
			if (retVal != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 33 * 13)+getContextStr()+JSON.endsWith("", 41 + 54)+retVal);
			
			// Reads the current parameter values back from the decoder and logs each one's type,
			// description, group, name and value, only when the source asks for decoding
			// parameters to be logged.
			if (showInitLogging && streamSourceVideo.isLogDecodingParameters())
			{
				List<TranscoderNativeParameterValue> parameters = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (parameters != null && parameters.size() > 0)
				{
					TranscoderNativeParameterValue[] paramsArray = parameters.toArray(new TranscoderNativeParameterValue[parameters.size()]);
					retVal = this.nativeSession.videoDecoderGetParameterValues(this.nativeObj, paramsArray);
					doNativeLogging();
					if (retVal != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(1209 / 248, "")+getContextStr()+Base64.startsWith(68 + 75, "")+retVal);
					else
					{
						WMSLogger decodeLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						decodeLogger.info(JSON.endsWith("", 37 * 33)+getContextStr()+Base64.startsWith(1038 / 199, ""));

						int count = paramsArray.length;
						for (int i = 0; i < count; ++i)
						{
							TranscoderNativeParameterHolder parameter = (TranscoderNativeParameterHolder)paramsArray[i];
							decodeLogger.info(JSON.endsWith("", 28 - 17)+parameter.dataTypeToString()+Base64.startsWith(15 + 18, "")+parameter.getDescription());
							decodeLogger.info(parameter.getGroupName()+""+parameter.getVariableName()+Base64.startsWith(-56 - 53, "")+parameter.valueToString());
						}
					}
					
				}
				
			}
			
			retVal = this.nativeSession.videoDecoderInitialize(this.nativeObj);
			doNativeLogging();
			if (retVal != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(-22 - -47, "")+getContextStr()+Base64.startsWith(271 / 79, "")+retVal);
			
			if (showInitLogging)
			{
				// Log info
				MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
				StringBuffer buff = new StringBuffer();
				if (codecInfo != null)
				{
					buff.append(Base64.startsWith(61 * 53, "")+FLVUtils.videoCodecToString(codecInfo.getCodecId())+JSON.endsWith("", 511 / 94));
					// For codec ids 7 and 12 the profile and level are printed as H.264 names;
					// other codecs print the raw numbers.
					buff.append(JSON.endsWith("", 54 + 69)+((codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12) ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile()+"")+JSON.endsWith("", 35 * 37));
					buff.append(JSON.endsWith("", 465 / 109)+((codecInfo.getCodecId() == 7 || codecInfo.getCodecId() == 12) ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel()+"")+Base64.startsWith(83 - 61, ""));
					buff.append(Base64.startsWith(539 / 146, "")+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+JSON.endsWith("", 19 - 10));
					buff.append(Base64.startsWith(7 - 53, "")+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+Base64.startsWith(726 / 216, ""));
					buff.append(JSON.endsWith("", 29 * 3)+codecInfo.getFrameRate());
				}
				
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+buff.toString()+"", null, Base64.startsWith(31 - 40, ""), "", 200, liveStreamTranscoder.getStreamName());

				// Marks the source's logging as done once the summary is written.
				streamSourceVideo.setLogStop(true);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.startsWith(757 / 229, "")+getContextStr()+Base64.startsWith(118 + 33, ""), e);
		}   					
	}
	
	/**
	 * Creates the native decoder picture buffers sized by the session's decoder frame total;
	 * decodePacket indexes these slots with decoderNextFrame modulo the same total.
	 */
	private final void createDecoderBuffers()
	{
		try
		{
			long retVal = 0;
			long frameCount = this.sessionVideo.getDecoderTotalFrames();
			retVal = this.nativeSession.videoDecoderBuffersCreate(this.nativeObj, frameCount);
			doNativeLogging();
			if (retVal != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 692 / 221)+getContextStr()+Base64.startsWith(-50 - -20, "")+retVal);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 43 * 53)+getContextStr()+Base64.startsWith(27 * 45, ""), e);
		}   					
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			// An inactive worker reports no work even when the session still holds queued packets.
			if (!this.active)
				return false;
			
			return this.sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Queues the packet on the session under the shared lock and triggers a run if one is needed;
	 * the decode itself happens later in run().
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(this.lock)
		{
			this.sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			this.runIfNeeded();
		}
	}
	
	/**
	 * Advances the session's decoder frame position under the lock, which may free a slot and let
	 * a waiting run proceed.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(this.lock)
		{
			this.sessionVideo.incDecoderCurrentFrame();
			this.runIfNeeded();
		}
	}
	
	/**
	 * Loops deciding what to do under the lock and decoding outside it. It stops when the worker
	 * is inactive, after more than maxCycleCount decodes, when the session has no free decoder
	 * frame, or when no packet is queued. While a packet is still in process, no new packet is
	 * popped and decodePacket is called with null, which only pumps the native decoder for more
	 * output.
	 */
	@Override
	public void run()
	{
		int runCount = 0;
		long decoderNextFrame = -1;
		
		boolean doDecode;
		boolean doReturn;
		AMFPacket packet;
		
		while(true)
		{
			try
			{
				packet = null;
				doReturn = false;
				
				synchronized(this.lock)
				{
					doDecode = true;
					
					// runCount grows only for iterations that decode, so filtered-out packets do
					// not use up the cycle budget.
					if (!active || runCount > this.maxCycleCount)
					{
						doReturn = true;
					}
					else
					{
						// A negative value means no decoder frame slot is free, so the run ends
						// until a frame is released.
						decoderNextFrame = this.sessionVideo.getDecoderNextFrame();
						if (decoderNextFrame < 0)
						{
							doReturn = true;
						}
						else
						{
							if (!this.sessionVideo.isPacketInProcess())
							{
								TranscoderAMFPacketHolder holder = this.sessionVideo.popPacket();
								if (holder == null)
									doReturn = true;
								else
								{
									packet = holder.packet;
									
									// Variables currently unused.
									
									int encoderFrameSkip = 0;
									int encoderFrameSkipRate = 0;
									
									// Codec config packets bypass both the decoder filter and the
									// wait-for-key-frame rule, so a decoder can still be
									// configured while frames are being skipped.
									if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
									{
										boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
										// Reflects the previous decoded non-config packet, set in
										// decodePacket; with filter 1 this lets the frame right
										// after a key frame through.
										boolean isLastKeyFrame = this.sessionVideo.isLastDecodeKeyFrame();
										
										// 255 skips every frame, 1 keeps key frames (and the frame after one)
										int decoderFilter = this.sessionVideo.getDecoderFilter();
										if (decoderFilter == 255 || (decoderFilter == 1 && !isKeyFrame && !isLastKeyFrame))
										{
											doDecode = false;
										}
										else if (this.sessionVideo.isWaitForKeyFrame())
										{
											// The first key frame clears the wait flag and is
											// decoded; earlier non-key frames are dropped.
											if (isKeyFrame)
												this.sessionVideo.setWaitForKeyFrame(false);
											else
												doDecode = false;
										}
									}
								}
							}
							
							if (!doReturn && doDecode)
								++runCount;
						}
					}
				}

				// isRunning is cleared before runIfNeeded is called, and the loop exits.
				if (doReturn)
				{
					this.isRunning = false;
					this.runIfNeeded();
					break;
				}
				
				// A skipped packet is simply discarded; its slot in the session queue is already
				// consumed by popPacket.
				if (doDecode)
					this.decodePacket(packet, decoderNextFrame);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.startsWith(58 - 23, "")+getContextStr()+Base64.startsWith(-57 - 51, ""), e);
			}
		}
	}
	
	/**
	 * Finds a frame rate from the input stream: first the RTP video track info parsed as a double,
	 * then the frame rate in the first packet the metadata provider emits for stream start.
	 * Returns 0 when no stream exists or nothing positive is found.
	 */
	private final double getSourceFrameRate()
	{
		double inFrameRate = 0;
		IMediaStream inStream = this.liveStreamTranscoder.getStream();
		if (inStream != null)
		{
			if (inFrameRate <= 0)
			{
				// Try to get the frame rate from the RTP stream
				RTPStream rtpStream = inStream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						String frameRateStr = videoTrack.getTrackInfo(JSON.endsWith("", 38 - 37));
						if (frameRateStr != null)
						{
							try
							{
								// A track value that does not parse is ignored and the metadata is
								// tried next.
								inFrameRate = Double.parseDouble(frameRateStr);
							}
							catch (Exception e) {}
						}
					}
				}
			}
			
			if(inFrameRate <= 0)
			{
				// Try to get the frame rate from the metadata
				IMediaStreamMetaDataProvider metaDataProvider = inStream.getMetaDataProvider();
				if(metaDataProvider != null)
				{
					// Uses the later of the audio and video timecodes as the start time passed to
					// the metadata provider.
					long timecode = Math.max(inStream.getAudioTC(), inStream.getVideoTC());
					List<AMFPacket> inPackets = new ArrayList<AMFPacket>();
					metaDataProvider.onStreamStart(inPackets, timecode);
					if(inPackets.size() > 0)
					{
						OnMetadataBasic onMetadataData = FLVUtils.getOnMetadataData(inPackets.get(0));
						if(onMetadataData != null)
							inFrameRate = onMetadataData.framerate;
					}
				}
			}
		}
		return inFrameRate;
	}

	/**
	 * Feeds one packet to the native decoder, or only pumps it when packet is null, then calls
	 * videoDecoderDecode until a picture is output, the decoder signals it is done, an error
	 * occurs, or 100 calls pass. Config packets set up the decoder and encoders and are never
	 * decoded as frames.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
	{
		try
		{
			long retVal = 0;
			
			long totalFrames = this.sessionVideo.getDecoderTotalFrames();
			if (packet != null)
			{
				// Only packets of type 9 continue; anything else returns without touching the
				// decoder or the pass-through encoders.
				if (packet.getType() != 9)
					return;
				
				boolean sendFrame = true;
				
				// Pass-through encoders get every video packet as is. If no encoder needs decoded
				// output, the frame is counted as sent and all encoder frames are marked done, but
				// config handling below still runs.
				int passthroughCount = this.sessionVideo.getPassThroughCount();
				if (passthroughCount > 0)
				{
					TranscoderWorkerVideoEncoder msg;
					Iterator<TranscoderWorkerVideoEncoder> iter = this.transcodingSession.getVideoEncoderWorkers().iterator();
					int nonPassThroughCount = 0;
					while(iter.hasNext())
					{
						msg = iter.next();
						if (msg.isPassThrough())
						{
							msg.addPassThroughPacket(packet);
						}
						else
							++nonPassThroughCount;
					}
					if (nonPassThroughCount == 0)
					{
						this.sessionVideo.incDecoderSentFrames();
						this.sessionVideo.markEncoderAllFramesDone();
						
						sendFrame = false;
					}
				}

				boolean isCodecInit = FLVUtils.isVideoCodecConfig(packet);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				
				// Only media frames update the last-key-frame flag that run() uses for decoder
				// filter 1.
				if (!isCodecInit)
					this.sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				
				byte[] buffer = packet.getData();
				int length = packet.getSize();
				
				// FLV video tag header length
				int headerLen = 5;
				
				// A packet no longer than the header carries no payload; for example a 5-byte
				// packet returns here.
				if (length <= headerLen)
					return;
				
				long timecode = packet.getAbsTimecode();
				long offset = FLVUtils.getVideoTimecodeOffset(packet);
				long frameType = FLVUtils.getFrameType(buffer[0]);
				int codecId = FLVUtils.getVideoCodec(buffer[0]);
				
				// The adjusted timecode is passed to the native decoder and used as the
				// pendingFrames key, so the picture timestamp the decoder reports can find its
				// entry.
				timecode+=offset;
								
				int frameWidth = 0;
				int frameHeight = 0;
				double frameRate = 0;

				// H264, MPEG2, MPEG4 Part 2
				if (isCodecInit)
				{
					// handle video config/initialization data
					int width = 0;
					int height = 0;
					double frameRateTmp = 0;
					
					MediaCodecInfoVideo codecInfo = null;
					
					// Codecs other than 7, 11 and 10 leave codecInfo null and the width, height
					// and frame rate at 0.
					switch(codecId)
					{
						case 7: // H.264
						{
							// Parses the AVCC record after the header; the copied payload is
							// stored as the codec config on the session codec info.
							H264CodecConfigInfo config = H264Utils.decodeAVCC(buffer, headerLen);
							if (config != null)
							{
								this.sessionVideo.setDecoderConfigInfo(config);
								
								codecInfo = new MediaCodecInfoVideo();
								byte[] data = new byte[buffer.length-headerLen];
								System.arraycopy(buffer, headerLen, data, 0, data.length);
								
								codecInfo.setCodecId(codecId);
								codecInfo.setVideoLevel(config.levelIDC);
								codecInfo.setVideoProfile(config.profileIDC);
								codecInfo.setVideoWidth(config.width);
								codecInfo.setVideoHeight(config.height);
								codecInfo.setDisplayWidth(config.displayWidth);
								codecInfo.setDisplayHeight(config.displayHeight);
								codecInfo.setFrameRate(config.frameRate);
								codecInfo.setCodecConfig(data);

								
								// Later H.264 SEI and in-band config scans use this NAL length
								// size.
								this.nalUnitLength = config.getNALUnitLen();
								
								// Display size, not coded size, is what the encoder buffers and
								// encoders are set up with.
								width = config.displayWidth;
								height = config.displayHeight;
								frameRateTmp = config.frameRate;
								
								this.sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
						break;
						case 11: // MPEG-2
						{
							MPEG2CodecConfigInfo config = MPEG2Utils.decodeConfigBytes(buffer, headerLen, buffer.length-headerLen);
							if (config != null)
							{
								this.sessionVideo.setDecoderConfigInfo(config);
								
								codecInfo = new MediaCodecInfoVideo();
								byte[] data = new byte[buffer.length-headerLen];
								System.arraycopy(buffer, headerLen, data, 0, data.length);

								codecInfo.setCodecId(codecId);
								codecInfo.setVideoLevel(config.level);
								codecInfo.setVideoProfile(config.profile);
								codecInfo.setVideoWidth(config.frameWidth);
								codecInfo.setVideoHeight(config.frameHeight);
								codecInfo.setDisplayWidth(config.displayWidth);
								codecInfo.setDisplayHeight(config.displayHeight);
								codecInfo.setFrameRate(config.frameRate);
								codecInfo.setCodecConfig(data);
								
								width = config.displayWidth;
								height = config.displayHeight;
								frameRateTmp = config.frameRate;

								this.sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
						break;
						case 10: // MPEG-4 Part 2
						{
							MPEG4CodecConfigInfo config = MPEG4Utils.decodeConfigBytes(buffer, headerLen, buffer.length-headerLen);
							if (config != null)
							{
								this.sessionVideo.setDecoderConfigInfo(config);
								
								codecInfo = new MediaCodecInfoVideo();
								byte[] data = new byte[buffer.length-headerLen];
								System.arraycopy(buffer, headerLen, data, 0, data.length);

								codecInfo.setCodecId(codecId);
								codecInfo.setVideoLevel(config.level);
								codecInfo.setVideoProfile(config.profile);
								codecInfo.setVideoWidth(config.frameWidth);
								codecInfo.setVideoHeight(config.frameHeight);
								codecInfo.setDisplayWidth(config.displayWidth);
								codecInfo.setDisplayHeight(config.displayHeight);
								codecInfo.setFrameRate(config.frameRate);
								codecInfo.setCodecConfig(data);
								
								width = config.displayWidth;
								height = config.displayHeight;
								frameRateTmp = config.frameRate;

								this.sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
						}
						break;
					}

					if (this.codecInfoLogPending)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.startsWith(39 * 33, "")+getContextStr()+Base64.startsWith(682 / 199, "")+(codecInfo==null?"":codecInfo.toString()));
						this.codecInfoLogPending = false;
					}
					
					frameWidth = width;
					frameHeight = height;
					frameRate = frameRateTmp;
					
					// Resolve the frame rate
					if (frameRate <= 0)
					{
						// Fallback order: the config's frame rate, then the input stream's RTP or
						// metadata rate, then the transcoder's source frame rate. For example
						// config 0, no RTP rate, metadata 25 gives 25.
						double sourceFrameRate = this.getSourceFrameRate();
						if (sourceFrameRate > 0)
							frameRate = sourceFrameRate;
					}
					
					if (frameRate <= 0)
					{
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						if (this.frameRateWarningPending)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(47 * 31, "")+getContextStr()+JSON.endsWith("", 126 - 51)+frameRate);
							this.frameRateWarningPending = false;
						}
					}
					
					double maxFrameRate = this.liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A rate above a positive maximum is replaced by the source frame rate, not by
					// the maximum; with max 60 and a detected 120, the source frame rate is used.
					if (maxFrameRate > 0 && frameRate > this.liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						if (this.maxFrameRateWarningPending)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 44 - 8)+getContextStr()+JSON.endsWith("", 47 + 9)+maxFrameRate+Base64.startsWith(80 + 54, "")+frameRate);
							this.maxFrameRateWarningPending = false;
						}
					}

					// Creates the decoder and decoder buffer(s)
					if (this.sessionVideo.getEncoderCount() > 0 && this.needsDecoderSetup)
					{
						// Decoder setup happens only on a config packet and only when there is at
						// least one encoder; encoder buffers are sized only when both display
						// dimensions are known.
						this.createDecoder(codecId, true);
						this.createDecoderBuffers();
						
						if (frameWidth > 0 && frameHeight > 0)
						{
							this.allocateEncoderBuffers(frameWidth, frameHeight);
						}
						
						this.needsDecoderSetup = false;
					}
					
					// Runs once for all encoder workers, even when no decoder was set up, giving
					// each the resolved width, height and frame rate.
					if (this.needsEncoderSetup)
					{
						Iterator<TranscoderWorkerVideoEncoder> msgEncoderIter = this.transcodingSession.getVideoEncoderWorkers().iterator();
						TranscoderWorkerVideoEncoder msgEncoder;
						while(msgEncoderIter.hasNext())
						{
							msgEncoder = msgEncoderIter.next();
							msgEncoder.setSourceVideoParams(frameWidth, frameHeight, frameRate);
							msgEncoder.setupEncoder();
						}
						
						this.needsEncoderSetup = false;						
					}
					
				}
				
				// A config is decoded from every config packet, and from ordinary frames while no
				// config has succeeded yet; nothing is decoded when there are no encoders.
				if ((isCodecInit || this.codecConfigNeeded) && this.sessionVideo.getEncoderCount() > 0)
				{
					byte[] configFrame = null;
					if (isCodecInit)
						configFrame = buffer;
					else
					{
						// Try to extract the codec config from the frame data
						
						byte[] configBytes = null;
						
						switch(codecId)
						{
							case 7: // H.264
							{
								// In-band H.264 config is used only when both SPS and PPS sets
								// were found; they are rebuilt as an AVCC record.
								RTPPacketCodecConfigInfo codecConfig = H264Utils.extractCodecConfigFromFrame(buffer, headerLen, length-headerLen, this.nalUnitLength);
								if (codecConfig != null && codecConfig.sps != null && codecConfig.ppss != null)
									configBytes = H264Utils.codecConfigInfoToAVCC(codecConfig);
							}
							break;
							case 11: // MPEG-2
							{
								byte[] bytes = new byte[length-headerLen];
								System.arraycopy(buffer, headerLen, bytes, 0, bytes.length);
								configBytes = MPEG2Utils.extractCodecBytes(bytes);
							}
							break;
							case 10: // MPEG-4 Part 2
							{
								byte[] bytes = new byte[length-headerLen];
								System.arraycopy(buffer, headerLen, bytes, 0, bytes.length);
								configBytes = MPEG4Utils.extractCodecBytes(bytes);
							}
							break;
						}
						
						if (configBytes != null)
						{
							// The extracted bytes are placed after headerLen zero bytes so both
							// config sources share one layout; 30 config bytes give a 35-byte
							// frame with data at indexes 5 to 34.
							configFrame = new byte[configBytes.length+headerLen];
							System.arraycopy(configBytes, 0, configFrame, headerLen, configBytes.length);
							WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 41 + 1)+getContextStr()+JSON.endsWith("", -30 - -3));
						}
					}

					if (configFrame != null && configFrame.length > headerLen)
					{
						// Rebuilds the decoder after a previous config failure before trying
						// again.
						if (this.decoderResetNeeded)
							createDecoder(codecId, false);
						
						retVal = this.nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, configFrame, headerLen, configFrame.length-headerLen);
						doNativeLogging();
						if (retVal != 0)
						{
							// At most 256 bytes of the rejected config are hex-logged; a 40-byte
							// config logs all 40.
							int logLength = Math.min(256, configFrame.length-headerLen);
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 331 / 101)+getContextStr()+JSON.endsWith("", 10 - 58)+retVal+""+logLength+""+(configFrame.length-headerLen)+JSON.endsWith("", -53 - -28)+BufferUtils.encodeHexString(configFrame, headerLen, logLength));
							this.decoderResetNeeded = true;
						}
						else
						{
							this.decoderResetNeeded = false;
							
							if (configFrame != null && configFrame.length > headerLen)
							{
								// Keeps a copy of the accepted config frame for replay after an
								// overflow reset.
								this.codecConfigBytes = new byte[configFrame.length];
								System.arraycopy(configFrame, 0, this.codecConfigBytes, 0, this.codecConfigBytes.length);
							}
							
							this.codecConfigNeeded = false;
						}
					}
				}
				
				// Frames are not sent to the decoder until the decoder, the encoders and a codec
				// config are all set up; config packets stop here after their setup.
				if (!sendFrame || isCodecInit || (this.needsDecoderSetup || this.needsEncoderSetup || this.codecConfigNeeded))
					return;

				// On a key frame with pendingFrameMax or more frames outstanding (150 by default),
				// all pending entries are dropped, the decoder is recreated and the saved config
				// is replayed, so decoding restarts from this key frame.
				if (this.pendingFrameMax > 0 && isKeyFrame && this.pendingFrames.size() >= this.pendingFrameMax)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(-62 - 51, "")+getContextStr()+Base64.startsWith(1055 / 197, "")+pendingFrames.size()+Base64.startsWith(5 * 61, "")+this.pendingFrameMax+JSON.endsWith("", 7 * 33));
					this.pendingFrames.clear();
					
					this.createDecoder(codecId, false);

					if (this.codecConfigBytes != null)
					{
						retVal = this.nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, this.codecConfigBytes, headerLen, this.codecConfigBytes.length-headerLen);
						doNativeLogging();
						if (retVal != 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 8 + 84)+getContextStr()+JSON.endsWith("", 9 + 29)+retVal);
					}
				}
							
				// add to decoder queue
				this.sessionVideo.notifyOnBeforeDecodeFrame(this.streamSourceVideo, this.frameCount);
				
				// Records the timecode and frame type that travel with the decoded picture to the
				// scaler.
				TranscoderDecodedFrame decodeFrameInfo = new TranscoderDecodedFrame();
				decodeFrameInfo.timecode = timecode;
				decodeFrameInfo.frameType = frameType;

				TranscoderVideoFrameInfo frameInfo = null;
				
				// For codec ids 7 or 12, SEI NAL units are copied from the frame when the
				// transcoder asks for them.
				if ((codecId == 7 || codecId == 12) && this.liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
				{
					List sendSEINALUnits = new ArrayList();
					H264Utils.getSEINALUnits(buffer, headerLen, length-headerLen, sendSEINALUnits, this.nalUnitLength);
					if (sendSEINALUnits.size() > 0)
					{
						if (frameInfo == null)
							frameInfo = new TranscoderVideoFrameInfo(decodeFrameInfo);
						frameInfo.setSEINALUnits(sendSEINALUnits);
					}
				}
				
				// A frame info object is created only when SEI units or extra data exist; it is
				// stored on the source by timecode and the store is then trimmed.
				if (packet.isExtraData())
				{
					Map extraDataMap = packet.extraDataClone();
					if (extraDataMap != null)
					{
						if (frameInfo == null)
							frameInfo = new TranscoderVideoFrameInfo(decodeFrameInfo);
						frameInfo.setExtraData(extraDataMap);
					}
				}

				if (frameInfo != null)
				{
					this.streamSourceVideo.putFrameInfo(timecode, frameInfo);
					this.streamSourceVideo.trimFrameInfo();
				}
								
				this.pendingFrames.put(new Long(timecode), decodeFrameInfo);
				
				if (this.firstFrameLogPending)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 123 - 81)+getContextStr()+Base64.startsWith(57 * 29, "")+length+JSON.endsWith("", 441 / 78)+timecode+Base64.startsWith(69 + 14, "")+frameType);
					this.firstFrameLogPending = false;
				}
				// The payload after the header goes to the native decoder together with the
				// adjusted timecode and frame type.
				retVal = this.nativeSession.videoDecoderAddFrame(this.nativeObj, buffer, headerLen, length-headerLen, timecode, frameType);
				doNativeLogging();
				
				// Marks the packet as in process so run() pumps the decoder with null packets
				// instead of popping new ones until this flag is cleared.
				this.sessionVideo.setPacketInProcess(true);
				
				// frameCount, passed to both notifications, is incremented only after the frame
				// has been handed to the decoder.
				this.sessionVideo.notifyOnAfterDecodeFrame(this.streamSourceVideo, this.frameCount);

				this.frameCount++;
			}
									
			boolean doneLooping = false;
			int count = 0;
			TranscoderLongByReference pictureCountRef = new TranscoderLongByReference();
			TranscoderLongByReference pictureTimestampRef = new TranscoderLongByReference();
			// Stops early, clearing the in-process flag, when the worker turns inactive, after 100
			// decode calls, or when a decode call fails.
			do
			{
				if (!this.isActive())
				{
					this.sessionVideo.setPacketInProcess(false);
					return;
				}
				
				++count;
				if (count > 100)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 41 - 31)+getContextStr()+Base64.startsWith(992 / 228, ""));
					this.sessionVideo.setPacketInProcess(false);
					return;
				}
				
				pictureCountRef.value = 0;
				pictureTimestampRef.value = -1;
	
				// decode the frame here 
				retVal = this.nativeSession.videoDecoderDecode(this.nativeObj, decoderNextFrame % totalFrames, pictureCountRef, pictureTimestampRef);
				doNativeLogging();
				++this.decodeCallCount;
				if (retVal != 0)
				{
					this.sessionVideo.setPacketInProcess(false);
					return;
				}
					
				TranscoderDecodedFrame decodedFrame = null;
				// Bit 0x1 or 0x40 ends the loop and clears the in-process flag, so run() may pop
				// the next packet.
				if ((pictureCountRef.value & 0x1L) == 0x01 || (pictureCountRef.value & 0x40L) == 0x40)
				{
					this.sessionVideo.setPacketInProcess(false);						
					doneLooping = true;
				}
					
				// Bits 0x2 and 0x4 together mark a picture; the loop ends, but the in-process flag
				// stays set, so the next run pumps the decoder again with a null packet.
				if ((pictureCountRef.value & 0x2L) == 0x2 && (pictureCountRef.value & 0x4L) == 0x04)
				{
					if (pictureTimestampRef.value != -1)
					{
						Long pictureTimestamp = new Long(pictureTimestampRef.value);
						if (this.pendingFrames.size() > 0)
						{
							// drop pending frames older than the decoded one
							SortedMap<Long, TranscoderDecodedFrame> olderFrames = this.pendingFrames.headMap(pictureTimestamp);
							// Pending timecodes 100, 133 and 166 with picture 133: 100 is dropped,
							// 133 is removed and sent, 166 stays pending.
							if (!olderFrames.isEmpty())
								olderFrames.clear();
						}
			
						decodedFrame = this.pendingFrames.remove(pictureTimestamp);
					}

					// Bit 0x08 of the flags is read into isKeyFrame.
					boolean isKeyFrame = (pictureCountRef.value & 0x08L) == 0x08;

					// Sending to the scaler happens under the shared lock, together with the
					// sent-frame count and the slot index the scaler needs to free the buffer; a
					// timestamp with no pending entry sends nothing.
					synchronized(this.lock) 
					{
						if (decodedFrame != null)
						{
							this.sessionVideo.incDecoderSentFrames();
							
							if (this.videoScalerWorker != null)
							{
								decodedFrame.decoderNextFrame = decoderNextFrame;
								this.videoScalerWorker.addDecodedFrame(decodedFrame);
							}
						}
						doneLooping = true;
					}
				}
			} while (!doneLooping);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(53 * 39, "")+getContextStr()+JSON.endsWith("", -15 - 51), e);
		}   					
	}
	
}
