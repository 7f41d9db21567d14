/*
 * Builds a segment index for an H.264 MP4 file for HTTP segmented playback and later fills each
 * segment with packetized media. indexFile reads tuning values once from the application's
 * property sets. It then estimates audio and video bitrates from the track atoms and cursor sizes,
 * and cuts the timeline into items at video key frames, or into fixed time slices when there are
 * no key frames. fillChunk turns one of those items into a chunk request, reads its packets and
 * hands them to a lazily built CupertinoPacketizerVOD that carries the loaded settings. Both run
 * under the shared lock. The caption helpers pick a WebVTT or CEA-608 provider and write CEA-608
 * commands into H.264 frames as SEI messages.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * MP4/H.264 reader for segmented HTTP delivery; keeps all tuning values as instance fields so each
 * reader carries the settings loaded for its own application context.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	private static final Class<MediaReaderH264Cupertino> LOG_CLASS = MediaReaderH264Cupertino.class;
	/**
	 * Format argument for the warning logged when the caption delegate cannot be created.
	 */
	private static final Object delegateWarnFormat = JSON.endsWith("", 6 + 113);

	public static final boolean DEFAULT_USEWEBVTTFORCAPTION = false;
	public static final boolean DEFAULT_PACKEKTIZEALLSTREAMSASTS = false;

	/**
	 * Slack subtracted from chunkDurationMillis when deciding where a segment ends: with 10000 and
	 * 500, a new item starts at the first key frame at least 9500 ms after the current item's
	 * start.
	 */
	private int minChunkGap = 500;
	/**
	 * Target segment length in milliseconds; used for key-frame splitting, for fixed audio-only
	 * slices and as the chunk's duration target in fillChunk.
	 */
	private int chunkDurationMillis = 10000;
	/**
	 * Minimum span in milliseconds of each item in the key-frame-only list.
	 */
	private int keyFrameItemDurationMillis = 2000;
	/**
	 * How close in milliseconds the first key frame at or after playStart must be to playStart for
	 * the first item to begin there instead of at the preceding key frame.
	 */
	private int playStartToleranceMillis = 500;

	/**
	 * Number of audio samples treated as one group: it scales the per-group overhead estimate in
	 * the audio bitrate and is passed on to the packetizer.
	 */
	private int audioGroupCount = 3;

	/**
	 * Created on first use by getPacketizer and reused for every chunk of this reader.
	 */
	private CupertinoPacketizerVOD packetizer = null;
	
	/**
	 * Guards loadProperties so the property sets are read once per reader, even when the
	 * application context is missing.
	 */
	private boolean propertiesNotLoaded = true;
	
	private boolean debugFlagJ = true;
	private boolean debugFlagK = true;
	
	/**
	 * The next five flags are copied into the packetizer when it is created, so later changes to
	 * them do not reach an existing packetizer.
	 */
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents=true;
    private boolean onChunkStartResetCounter=true;
	/**
	 * When true, audio-only output uses stream mode 1 and the audio bitrate estimate keeps its
	 * packet overhead even without video.
	 */
	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKEKTIZEALLSTREAMSASTS;
	private boolean alwaysSendZeroPacketLen = false;
	
	//---CEA608 start---
	private boolean addTSOffset = false;
	/**
	 * Class name handed to the timed-text delegate factory; may be replaced from the application
	 * or timed-text property set.
	 */
	protected String captionsDelegateClass = JSON.endsWith("", -53 - -17);

    /**
     * Upper bound on CEA-608 commands written into one video frame; a caption with more commands
     * is spread over several consecutive frames.
     */
    protected int captionMaxCommandsPerFrame = 31;

	/**
	 * Language key of the chosen caption provider; insertCaptions asks the CEA-608 provider for
	 * data in this language.
	 */
	private String captionLanguageId = null;
	private ITimedTextProviderCEA608 cea608Provider = null;
	private String unusedLanguageString = null;
	private ITimedTextProviderWebVTT webVTTProvider = null;
	/**
	 * When true, existing CEA-608 captions are stripped from every H.264 frame's SEI data, and
	 * frames are processed even if no new caption data falls in the chunk.
	 */
	private boolean forceCaptionInsertion = false;
	/**
	 * Chooses which provider interface initTimedTextDelegates looks for and which provider
	 * indexFile hands to the index.
	 */
	private boolean useWebVTTForCaptions = DEFAULT_USEWEBVTTFORCAPTION;
	
	/**
	 * Transport stream PIDs passed unchanged to the packetizer; each may be overridden from the
	 * application properties.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	
	//---CEA608 end---
	
	@Override
	public void open(String filePath, String fullFilePath)
	{
		// The cursor type has to be set before super.open, because opening the file builds the
		// cursor that all later sample lookups use.
		setCursorType(0);
		super.open(filePath, fullFilePath);
	}
	
	private final void loadProperties(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		// Runs once. Each setting is read several times from the application, HTTP streamer or
		// timed-text properties, with the current value as the default. A later lookup that finds
		// its key therefore overrides an earlier one, and a value found nowhere keeps the field
		// default.
		if (propertiesNotLoaded)
		{
			IHTTPStreamerApplicationContext appContext = cupertinoIndex.getApplicationContext();
			if (appContext != null)
			{
				// Only the Cupertino streamer context carries the data-event and counter-reset
				// flags; any other context leaves the field defaults.
				if(appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					this.enableDataEvents= ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isEnableDataEvents();
				    this.onChunkStartResetCounter= ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isOnChunkStartResetCounter();
				}
				WMSProperties props = appContext.getProperties();
				WMSProperties httpProps = appContext.getAppInstance().getHTTPStreamerProperties();
				WMSProperties ttProps = appContext.getAppInstance().getTimedTextProperties();
				
				minChunkGap = props.getPropertyInt(JSON.endsWith("", 88 - 72), minChunkGap);
				minChunkGap = httpProps.getPropertyInt(JSON.endsWith("", 9 * 15), minChunkGap);
				minChunkGap = props.getPropertyInt(Base64.startsWith(17 - -58, ""), minChunkGap);
				minChunkGap = httpProps.getPropertyInt(JSON.endsWith("", 46 + 25), minChunkGap);
				
				keyFrameItemDurationMillis = props.getPropertyInt(Base64.startsWith(28 + 90, ""), keyFrameItemDurationMillis);
				keyFrameItemDurationMillis = httpProps.getPropertyInt(JSON.endsWith("", 51 * 61), keyFrameItemDurationMillis);
				
				playStartToleranceMillis = props.getPropertyInt(Base64.startsWith(15 * 31, ""), playStartToleranceMillis);
				playStartToleranceMillis = httpProps.getPropertyInt(Base64.startsWith(854 / 173, ""), playStartToleranceMillis);
				
				chunkDurationMillis = props.getPropertyInt(JSON.endsWith("", 121 - 24), chunkDurationMillis);
				chunkDurationMillis = httpProps.getPropertyInt(JSON.endsWith("", 1605 / 245), chunkDurationMillis);
				chunkDurationMillis = props.getPropertyInt(JSON.endsWith("", 83 + 74), chunkDurationMillis);
				chunkDurationMillis = httpProps.getPropertyInt(JSON.endsWith("", 218 / 36), chunkDurationMillis);
			
				audioGroupCount=props.getPropertyInt(JSON.endsWith("", -61 - -43), audioGroupCount);
				audioGroupCount=httpProps.getPropertyInt(JSON.endsWith("", -27 - 10), audioGroupCount);
				audioGroupCount=props.getPropertyInt(Base64.startsWith(12 + 45, ""), audioGroupCount);
				audioGroupCount=httpProps.getPropertyInt(Base64.startsWith(82 + 47, ""), audioGroupCount);
				
				forceH264BaselineProfile=props.getPropertyBoolean(Base64.startsWith(47 * 17, ""), forceH264BaselineProfile);
				forceH264BaselineProfile=props.getPropertyBoolean(JSON.endsWith("", 45 - -24), forceH264BaselineProfile);
				forceH264BaselineProfile=httpProps.getPropertyBoolean(JSON.endsWith("", 468 / 141), forceH264BaselineProfile);
				forceH264BaselineProfile=httpProps.getPropertyBoolean(JSON.endsWith("", 51 * 5), forceH264BaselineProfile);
				
				super.debugAACTimecodes = props.getPropertyBoolean(Base64.startsWith(28 + 55, ""), super.debugAACTimecodes);
				super.debugAACTimecodes = httpProps.getPropertyBoolean(Base64.startsWith(-34 - -9, ""), super.debugAACTimecodes);

				super.debugMP3Timecodes = props.getPropertyBoolean(JSON.endsWith("", 3 * 35), super.debugMP3Timecodes);
				super.debugMP3Timecodes = httpProps.getPropertyBoolean(Base64.startsWith(-44 - -51, ""), super.debugMP3Timecodes);
				
				super.optimizeFileReads = props.getPropertyBoolean(Base64.startsWith(-3 - 49, ""), super.optimizeFileReads);
				super.optimizeFileReads = httpProps.getPropertyBoolean(JSON.endsWith("", 587 / 104), super.optimizeFileReads);
				super.optimizeFileReads = props.getPropertyBoolean(Base64.startsWith(38 - 42, ""), super.optimizeFileReads);
				super.optimizeFileReads = httpProps.getPropertyBoolean(Base64.startsWith(15 + 22, ""), super.optimizeFileReads);
				
				super.optimizeFileReadsBufferSize = props.getPropertyInt(JSON.endsWith("", 61 - -14), super.optimizeFileReadsBufferSize);
				super.optimizeFileReadsBufferSize = httpProps.getPropertyInt(Base64.startsWith(4 + 16, ""), super.optimizeFileReadsBufferSize);
				
				packetizeAllStreamsAsTS= props.getPropertyBoolean(Base64.startsWith(-51 - -10, ""), packetizeAllStreamsAsTS);
				alwaysSendZeroPacketLen= props.getPropertyBoolean(Base64.startsWith(-23 - -7, ""), alwaysSendZeroPacketLen);
				
				//---CEA608 start---
				captionsEnabled = props.getPropertyBoolean(Base64.startsWith(368 / 101, ""), captionsEnabled);
				captionsEnabled = ttProps.getPropertyBoolean(JSON.endsWith("", 41 * 13), captionsEnabled);
				captionsEnabled = props.getPropertyBoolean(Base64.startsWith(84 + 107, ""), captionsEnabled);
				captionsEnabled = ttProps.getPropertyBoolean(JSON.endsWith("", 9 * 15), captionsEnabled);
				
				captionsDelegateClass = props.getPropertyStr(JSON.endsWith("", 98 + 97), captionsDelegateClass);
				captionsDelegateClass = ttProps.getPropertyStr(JSON.endsWith("", 1440 / 239), captionsDelegateClass);
				
				forceCaptionInsertion = props.getPropertyBoolean(Base64.startsWith(259 / 52, ""), forceCaptionInsertion);
				forceCaptionInsertion = ttProps.getPropertyBoolean(Base64.startsWith(7 * 13, ""), forceCaptionInsertion);
				
				useWebVTTForCaptions = props.getPropertyBoolean(JSON.endsWith("", -37 - 41), useWebVTTForCaptions);
				useWebVTTForCaptions = ttProps.getPropertyBoolean(Base64.startsWith(-14 - -1, ""), useWebVTTForCaptions);
				
				addTSOffset = props.getPropertyBoolean(Base64.startsWith(37 * 45, ""), addTSOffset);
				
				captionMaxCommandsPerFrame = ttProps.getPropertyInt(Base64.startsWith(9 + 20, ""), captionMaxCommandsPerFrame);
				
				videoPID = props.getPropertyInt(JSON.endsWith("", 9 * 7), videoPID);
				audioPID = props.getPropertyInt(JSON.endsWith("", 108 + 4), audioPID);
				dataPID = props.getPropertyInt(Base64.startsWith(12 + 106, ""), dataPID);
				//---CEA608 end---
			}

			// Set even when there is no application context, so a reader indexed without one keeps
			// its defaults for good.
			propertiesNotLoaded = false;
		}
	}
	
	//---CEA608 start---
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		// Creates the delegate only once; if the factory returns null a warning is logged and the
		// next call tries again, since the field stays null.
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, captionRequest), captionsDelegateClass);
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.endsWith("", -36 - -44), delegateWarnFormat, captionsDelegateClass));
			}
			else
			{
				// The delegate indexes its timed text before it is asked which languages it can
				// supply.
				captionsDelegate.indexTimedText();

				Class clazz = ITimedTextProviderWebVTT.class;
				if (!useWebVTTForCaptions)
					clazz = ITimedTextProviderCEA608.class;
				// The language map is queried for the interface matching useWebVTTForCaptions;
				// entries whose provider does not implement that interface are skipped below.
				Map<?, ?> langMap = captionsDelegate.determineCaptionLanguages(captionRequest, clazz);

				// the first provider of the required type wins
				IVODTimedTextProvider firstRequiredTimedTextProvider = null;
				if (langMap != null && !langMap.isEmpty())
				{
					Iterator<?> iter = langMap.keySet().iterator();
					while (iter.hasNext())
					{
						String language = (String)iter.next();
						IVODTimedTextProvider provider = (IVODTimedTextProvider)langMap.get(language);
						if (!clazz.isInstance(provider))
							continue;
						firstRequiredTimedTextProvider = provider;
						// The language of the chosen provider is kept so insertCaptions can
						// request data for that same language.
						captionLanguageId = language;
						break;
					}
				}
				if (firstRequiredTimedTextProvider != null)
				{
					if (useWebVTTForCaptions)
						webVTTProvider = (ITimedTextProviderWebVTT)firstRequiredTimedTextProvider;
					else
						cea608Provider = (ITimedTextProviderCEA608)firstRequiredTimedTextProvider;
				}
			}
		}
	}

	public String getCaptionLanguageID()
	{
		return captionLanguageId;
	}
	//---CEA608 end---

	
	//@* begin: index file for cupertino streaming...

	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		// Properties are loaded before indexing so chunk length, gaps and tolerances come from
		// configuration; the packetizer built later also takes these values.
		loadProperties(cupertinoIndex);
		
		// The lock keeps indexing from running at the same time as fillChunk on the same cursor
		// and container.
		synchronized (lock)
		{
			try
			{
				cupertinoIndex.setAudioCodec(audioCodec);
				

				//*begin: extract codec info, bit rate and duration...
				QTAtomtrak audioTrack=null;
				QTAtomtrak videoTrack=null;
				double audioDuration=0;
				double videoDuration=0;
				QTAtommoov moov=this.container.getMoovAtom();
				
				audioTrack=moov.getAudioTrack(this.trackIndexAudio);
				videoTrack=moov.getVideoTrack(this.trackIndexVideo);
				
				if(audioTrack !=null)
				{
					long timeScale=audioTrack.getMdiaAtom().getTimescale();
					// Track duration in seconds (atom duration divided by the timescale), so the
					// bitrates below are in bits per second.
					double trackDuration = audioTrack.getMdiaAtom().getDuration()/(double)timeScale;
					long audioSize=this.cursor.audioGetTotalTrackSize();
					
					if(trackDuration>=0)
					{
						long count=this.cursor.getAudioSampleCount();
						if(count>0)
						{
							// The overhead estimate is for one group of audioGroupCount samples of
							// average size plus seven bytes each. Audio-only files get no overhead
							// unless all streams are packetized as TS.
							long packetOverhead=CupertinoTransportStreamUtils.estimatePacketizationOverheadOther((int)(audioSize/count+7)*audioGroupCount);
							if(videoTrack ==null && !packetizeAllStreamsAsTS)
								packetOverhead=0;
							// Example: 1,000,000 bytes in 1000 samples over 10 s with zero
							// overhead gives 8 * (1,000,000 + 7000) / 10 = 805,600 bit/s.
							// Otherwise count / audioGroupCount groups each add packetOverhead.
							int audioBitrate=(int)Math.round(8*(audioSize+(7*count)+((count/audioGroupCount)*packetOverhead))/(double)(trackDuration));
							cupertinoIndex.setAudioBitrate(audioBitrate);
						}else
							cupertinoIndex.setAudioBitrate((int)Math.round(8*audioSize/(double)(trackDuration)));
						audioDuration=trackDuration;
					}
					//*begin: read audio drm:
					super.isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
					//*end
					QTAtomstbl stblAudio = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAudio != null)
					{
						MediaCodecInfoAudio codecInfoAudio = cupertinoIndex.getCodecInfoAudio();
						extractCodecInfoAudio(audioTrack, codecInfoAudio);
						String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						// Audio with more than two channels or above 48000 Hz is logged with a
						// different message from other audio; both report the codec string and
						// codec info.
						if (codecInfoAudio.getAudioChannels() > 2 || codecInfoAudio.getAudioSampleFrequency() > 48000)
							WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.startsWith(67 - 39, "") + stream.getContextStr() + Base64.startsWith(158 / 33, "") + codecStr + Base64.startsWith(57 * 15, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.startsWith(9 * 33, "") + codecInfoAudio.toString());
						else
							WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.endsWith("", 124 + 64) + stream.getContextStr() + Base64.startsWith(295 / 56, "") + codecStr + JSON.endsWith("", 17 + 98) + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + JSON.endsWith("", 568 / 135) + codecInfoAudio.toString());
					}
					
				}
				
				if(videoTrack != null)
				{
					long timeScale=videoTrack.getMdiaAtom().getTimescale();
					double trackDuration = videoTrack.getMdiaAtom().getDuration()/(double)timeScale;
					long videoSize=this.cursor.videoGetTotalTrackSize();
					
					//*begin: read video drm:
					super.isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
					//*end

					QTAtomstbl stblVideo = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					AVCCData avccData = null;
					
					if (stblVideo != null)
					{
						// Codec info is extracted only when the sample table carries AVCC data;
						// the same AVCC bytes are reused below to size the key-frame overhead.
						avccData = stblVideo.getAVCCData();
						if (avccData != null)
						{
							MediaCodecInfoVideo codecInfoVideo = cupertinoIndex.getCodecInfoVideo();
							extractCodecInfoVideo(videoTrack, codecInfoVideo);
							String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
							// Video above profile 77 or level 31 is logged with a different
							// message from other video.
							if (codecInfoVideo.getVideoProfile() > 77	|| codecInfoVideo.getVideoLevel() > 31)
								WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.startsWith(45 + 45, "") + stream.getContextStr() + Base64.startsWith(62 + 112, "") + codecStr + Base64.startsWith(29 * 63, "") + codecInfoVideo.toString());
							else
								WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.endsWith("", 365 / 76) + stream.getContextStr() + JSON.endsWith("", 975 / 167) + codecStr + JSON.endsWith("", 24 - -34) + codecInfoVideo.toString());
						}
					}
					
					if(trackDuration>=0)
					{
						int videoBitrate=0;
						int count=this.cursor.getVideoKeyFrameCount();
						long frameCount=this.cursor.getVideoSampleCount();
						if(count>0 && frameCount>0)
						{
							// Fallback per-key-frame overhead when no SPS/PPS can be parsed from
							// the AVCC data.
							int keyFrameOverhead=58; // estimate
							if (avccData != null)
							{
								byte[] val = avccData.getCodecSpecificBytes();
								if (val != null)
								{
									H264CodecConfigParts configParts = H264Utils.breakApartAVCC(val, 0, val.length);
									if (configParts != null)
									{
										if (configParts.sps != null && configParts.ppss != null && configParts.ppss.size() > 0)
											keyFrameOverhead = 4 + 6 + configParts.sps.length + 4 + ((byte[])configParts.ppss.get(0)).length;
									}
								}
							}
							// Per-frame packet overhead is estimated from the average frame size
							// plus six and multiplied by the frame count. Each key frame then adds
							// keyFrameOverhead and every other frame adds six bytes.
							long packetOverhead=CupertinoTransportStreamUtils.estimatePacketizationOverheadVideo((int)(videoSize/frameCount)+6)*frameCount;
							long videoSizeAudioAdj=videoSize+packetOverhead+(count*keyFrameOverhead)+((frameCount-count)*6); // ball park
							videoBitrate=(int)Math.round(8*(videoSizeAudioAdj)/(double)(trackDuration));
						}else
							videoBitrate=(int)Math.round(8*videoSize/(double)(trackDuration));
						
						cupertinoIndex.setVideoBitrate(videoBitrate);
						videoDuration=trackDuration;
					}
				}
				
				//*end

				double duration=Math.max(audioDuration,videoDuration);
				cupertinoIndex.setDuration(duration);

				//*begin: set item
				long playStart=cupertinoIndex.getPlayStart();
				long playDuration=cupertinoIndex.getPlayDuration();
				long playSeek=cupertinoIndex.getPlaySeek();
				
				int videoKeyFrameCount=this.cursor.getVideoKeyFrameCount();
				// A video track without key frames is only warned about; indexing then falls
				// through to the fixed time-slice branch used for audio.
				if(videoKeyFrameCount<=0 && videoTrack!=null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.endsWith("", -29 - 20) + stream.getContextStr() + Base64.startsWith(423 / 70, ""));
				}
				if(videoKeyFrameCount>0)
				{
					boolean firstItem=true;
					boolean breakNow=false;
					long currentTimecode=0;
					long currentSample=0; 

					long itemTimecodeStart=0;
					long itemSampleStart=0;

			        long itemKeyFrameTimecodeStart = 0;
			        long itemKeyFrameSampleStart = 0;
			        long itemKeyFrameSize = 0;
			        long itemKeyFrameSizeTotal = 0;
			        
			        long prevKeyFrameTimecode = 0;
			        long prevKeyFrameSample = 0;
			        
					int count=0;				
					int keyFrameCount=0;

				    // With a key-frame-only playlist, a second list of items of at least
				    // keyFrameItemDurationMillis is built alongside the normal one, and their key
				    // frame sizes are summed for a bitrate.
				    boolean doKeyFrameOnly = cupertinoIndex.isCreateKeyFrameOnlyPlaylist();
				    
					for(int k=0;k<videoKeyFrameCount;k++)
					{
							currentSample=this.cursor.getVideoKeyFrameSample(k);
							// Key frame entries with a negative sample number are skipped
							// entirely.
							if(currentSample < 0)
								continue;
							
							currentTimecode=this.cursor.videoSampleToTimecode(currentSample);
							long currentSampleTimeMs=this.cursor.videoTimecodeToTimeMillis(currentTimecode);
							long currentSampleSize = 0;
							if (doKeyFrameOnly)
							    currentSampleSize = this.cursor.getSize();
							
							HTTPStreamerCupertinoIndexItemH264 item=null;
							
							// first item: start at the key frame at playStart, or at the one before it
							if(firstItem && playStart>0)
							{
								// Key frames before playStart are only remembered; prevKeyFrame
								// values stay 0 when none precede it, so the first item then
								// starts at time 0 and sample 0.
								if(currentSampleTimeMs<playStart)
								{
									prevKeyFrameTimecode=currentSampleTimeMs;
									prevKeyFrameSample=currentSample;
									continue;
								}
								// Example: playStart 30000, key frames at 28000 and 32000,
								// tolerance 500. The gap of 2000 is not under 500, so the first
								// item starts at 28000.
								if(Math.abs(currentSampleTimeMs-playStart)<playStartToleranceMillis)
								{
									itemTimecodeStart=currentSampleTimeMs;
									itemSampleStart=currentSample;
                                    itemKeyFrameTimecodeStart = currentSampleTimeMs;
                                    itemKeyFrameSampleStart = currentSample;
                                    itemKeyFrameSize = currentSampleSize;
                                }
								else
								{
                                    itemTimecodeStart = prevKeyFrameTimecode;
                                    itemSampleStart = prevKeyFrameSample;
                                    itemKeyFrameTimecodeStart = prevKeyFrameTimecode;
                                    itemKeyFrameSampleStart = prevKeyFrameSample;
                                    itemKeyFrameSize = currentSampleSize;
                                }
							}
							// Cleared after the first key frame not skipped, so the playStart
							// handling above runs at most once.
							firstItem=false;

							// Reaching the end of the requested play range closes the open item at
							// min(playStart + playDuration, this.duration). Its last sample is
							// marked -2, and indexing stops without the end-of-file item below.
							if(playDuration>0 && currentSampleTimeMs>=(playStart+playDuration))
							{
								item=new HTTPStreamerCupertinoIndexItemH264();
								item.setIndex(count);
								count++;
								
								item.setStartTimecode(itemTimecodeStart);
								item.setStopTimecode(Math.min((playStart+playDuration),this.duration));
								
								item.setStartVideoSample(itemSampleStart);
								item.setLastVideoSample(-2);
								cupertinoIndex.addIndexItem(item);
								
								if (doKeyFrameOnly)
                                {
                                    item = new HTTPStreamerCupertinoIndexItemH264();
                                    item.setIndex(keyFrameCount);
                                    keyFrameCount++;
                                    item.setStartTimecode(itemKeyFrameTimecodeStart);
                                    item.setStopTimecode(Math.min((playStart + playDuration), this.duration));
                                    item.setStartVideoSample(itemKeyFrameSampleStart);
                                    item.setLastVideoSample(-2);
                                    cupertinoIndex.addIndexKeyFrameItem(item);
                                    itemKeyFrameSizeTotal += itemKeyFrameSize;
                                }
								breakNow=true;
								break;
							}
							
							boolean isNextItem=false;
							// Example with chunk 10000 and gap 500: with key frames every 3000 ms,
							// 9000 is under 9500 and 12000 is not, so the item spans 0 to 12000.
							if(currentSampleTimeMs-itemTimecodeStart>=(chunkDurationMillis-minChunkGap))
							{
								isNextItem=true;
							}

							if(isNextItem)
							{
								item=new HTTPStreamerCupertinoIndexItemH264();
								item.setIndex(count);
								count++;

								item.setStartTimecode(itemTimecodeStart);
								item.setStopTimecode(currentSampleTimeMs);

								item.setStartVideoSample(itemSampleStart);
								// The closing key frame is both this item's last sample and the
								// next item's start sample, so consecutive items share a boundary
								// frame.
								item.setLastVideoSample(currentSample);
								cupertinoIndex.addIndexItem(item);

								itemTimecodeStart=currentSampleTimeMs;
								itemSampleStart=currentSample;
							}
							
							if (doKeyFrameOnly)
                            {
                                // The key-frame-only list splits on its own clock, independent of
                                // the normal items, and records the size of each item's starting
                                // key frame.
                                if((currentSampleTimeMs - itemKeyFrameTimecodeStart) >= keyFrameItemDurationMillis)
                                {
                                    item = new HTTPStreamerCupertinoIndexItemH264();
                                    item.setIndex(keyFrameCount);
                                    keyFrameCount++;
                                    item.setStartTimecode(itemKeyFrameTimecodeStart);
                                    item.setStopTimecode(currentSampleTimeMs);
                                    item.setStartVideoSample(itemKeyFrameSampleStart);
                                    item.setLastVideoSample(currentSample);
                                    cupertinoIndex.addIndexKeyFrameItem(item);
                                    itemKeyFrameSizeTotal += itemKeyFrameSize;
                                    itemKeyFrameTimecodeStart = currentSampleTimeMs;
                                    itemKeyFrameSampleStart = currentSample;
                                    itemKeyFrameSize = currentSampleSize;
                                }
                            }
							
					}
					// Closes the last open item at the end of the file or of the play range. Its
					// last sample of -1 sets it apart from items cut at a key frame.
					if(!breakNow && videoKeyFrameCount>0)
					{
						HTTPStreamerCupertinoIndexItemH264 item=new HTTPStreamerCupertinoIndexItemH264();
						item.setIndex(count);
						count++;

						item.setStartTimecode(itemTimecodeStart);
						if(playDuration>0)
							item.setStopTimecode(Math.min((playStart+playDuration),this.duration));
						else
							item.setStopTimecode(this.duration);
						
						item.setStartVideoSample(itemSampleStart);
						item.setLastVideoSample(-1);
						cupertinoIndex.addIndexItem(item);
						
						if (doKeyFrameOnly)
                        {
                            item = new HTTPStreamerCupertinoIndexItemH264();
                            item.setIndex(keyFrameCount);
                            keyFrameCount++;
                            item.setStartTimecode(itemKeyFrameTimecodeStart);
                            if (playDuration > 0)
                                item.setStopTimecode(Math.min((playStart + playDuration), this.duration));
                            else
                                item.setStopTimecode(this.duration);
                            item.setStartVideoSample(itemKeyFrameSampleStart);
                            item.setLastVideoSample(-1);
                            itemKeyFrameSizeTotal += itemKeyFrameSize;
                            cupertinoIndex.addIndexKeyFrameItem(item);
                        }
					}
					
					if (doKeyFrameOnly)
					{
						// Key-frame-only bitrate is total key frame bytes * 8 over the video
						// duration in seconds; it is left unset when no sizes were gathered.
						if (itemKeyFrameSizeTotal > 0)
						{
							int keyFrameBitrate = (int)Math.round(8*(itemKeyFrameSizeTotal)/(double)(videoDuration));
							cupertinoIndex.setKeyFrameOnlyBitrate(keyFrameBitrate);
						}
					}

				}else
				{
					// stream mode by audio codec
					int streamMode=3;

					// Without usable key frames the stream mode follows the audio codec id, with 3
					// for any codec not listed. fillChunk repeats this choice for audio-only
					// chunks.
					switch(audioCodec)
					{
						case 1:
							streamMode=4;
							break;
						case 2:
							streamMode=2;
							break;
						case 10:
							streamMode=3;
							break;
					}
					
					if(this.packetizeAllStreamsAsTS)
						streamMode=1;

					cupertinoIndex.setStreamMode(streamMode);

					long timecode=0;
					if(playStart > 0)
					{
						timecode=playStart;
					}
					
					int count=0;
					// this.duration is compared with millisecond timecodes here and divided by
					// 1000.0 for the file info below, unlike the seconds-based duration set on the
					// index above.
					long timecodeMax=this.duration;
					if(playDuration>0)
						timecodeMax=Math.min(this.duration, (playStart+playDuration));
					
					while(true)
					{
						long timecodeDur=chunkDurationMillis;
						// Example: this.duration 25000 and chunk 10000 give items 0-10000,
						// 10000-20000 and 20000-25000. With playStart 5000 and playDuration 12000
						// they are 5000-15000 and 15000-17000.
						if(timecode+timecodeDur > timecodeMax)
							timecodeDur=timecodeMax-timecode;
						if(timecodeDur<=0)
							break;
						
						HTTPStreamerCupertinoIndexItemH264 item=new HTTPStreamerCupertinoIndexItemH264();
						item.setIndex(count);
						count++;
	
						item.setStartTimecode(timecode);
						item.setStopTimecode(timecode+timecodeDur);
	
						// Both sample numbers are -1, so fillChunk sees a negative start sample
						// and packetizes these items as audio-only.
						item.setStartVideoSample(-1);
						item.setLastVideoSample(-1);
						cupertinoIndex.addIndexItem(item);
	
						timecode+=timecodeDur;
						if(timecode>=timecodeMax)
							break;
					}
				}
				//*end

		       	IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
		        if (httpSession != null)
		        {
		        	// The session records the stream's length and its duration in seconds, keyed
		        	// by stream name.
		        	HTTPStreamerFileInfo httpFileInfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), length, this.duration/1000.0);
		        	httpSession.putFileInfo(cupertinoIndex.getStreamName(), httpFileInfo);
		        }
			}
			catch (Exception e)
			{
				// Any exception ends indexing with a logged error; items already added stay in the
				// index.
				WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.endsWith("", -12 - 53), e);
			}
		}
		
		//---CEA608 start---
		if (captionsEnabled)
		{
			// Caption setup runs outside the lock and after indexing, even if indexing failed. The
			// index receives the provider of the selected type, which stays null when none was
			// found.
			captionRequest = cupertinoIndex.getCaptionRequest();
			initTimedTextDelegates(cupertinoIndex.getCaptionRequest());
			
			if(useWebVTTForCaptions)
				cupertinoIndex.setWebVTTCaptionProvider(this.webVTTProvider);
			else
				cupertinoIndex.setCEA608CaptionProvider(this.cea608Provider);
		}
		//---CEA608 end---
	}

	//@* end: index file for cupertino streaming... 

	
	private final CupertinoPacketizerVOD getPacketizer()
	{
		//*begin: packetizer
		if(packetizer == null)
		{
			// Built on first use from the fields loaded by loadProperties. Setter calls or
			// property loads after this point do not change an existing packetizer.
			packetizer=new CupertinoPacketizerVOD();
			packetizer.setAudioGroupCount(this.audioGroupCount);
			packetizer.setForceH264BaselineProfile(this.forceH264BaselineProfile);
			packetizer.setEnableDataEvents(this.enableDataEvents);
			packetizer.setOnChunkStartResetCounter(this.onChunkStartResetCounter);
			packetizer.setPacketizeAllStreamsAsTS(this.packetizeAllStreamsAsTS);
			packetizer.setAddTSOffset(addTSOffset);
			packetizer.setVideoPID(videoPID);
			packetizer.setAudioPID(audioPID);
			packetizer.setDataPID(dataPID);
			
			packetizer.setAlwaysSendZeroPacketLen(this.alwaysSendZeroPacketLen);
			// init is called only after every setter, so the packetizer starts with the full
			// configuration.
			packetizer.init();
			if(this.forceH264BaselineProfile)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.startsWith(35 * 41, "") + appInstance.getContextStr() + "" + mediaName + 
						Base64.startsWith(37 - -19, ""));
			}
		}
		//*end
		
		return packetizer;
	}
	

	// * begin: fill chunk
	
	@Override
	public void fillChunk(
		HTTPStreamerApplicationContextCupertinoStreamer appContext,
		IHTTPStreamerCupertinoIndex cupertinoIndex,
		IHTTPStreamerCupertinoIndexItem item,
		LiveStreamPacketizerCupertinoChunk chunk,
		CupertinoStreamingRendition rendition,
		long bitrate,
		ID3Frames id3Frames,
		ID3Frames id3FrameI,
		ICupertinoEncryptor encryptor,
		boolean decryptMode)
	{
		synchronized (lock)
		{
			try
			{
				CupertinoPacketizerVOD packetizer = getPacketizer();

				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();

				MediaReaderH264Chunk mediaReaderChunk=new MediaReaderH264Chunk();
				
				// The chunk request copies the item's time range and its video sample range,
				// including the negative marker values.
				mediaReaderChunk.timecodeStart=item.getStartTimecode();
				mediaReaderChunk.timecodeDuration=item.getStopTimecode()-mediaReaderChunk.timecodeStart;

				mediaReaderChunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)item).getStartVideoSample();
				mediaReaderChunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264)item).getLastVideoSample();
				// Only one rendition flag takes effect, checked in this order. A key-frame-only
				// rendition reads video key frames alone and no audio.
				if (rendition.isAudioOnly())
				{
				    mediaReaderChunk.includeVideo = false;
				}
				else if (rendition.isVideoOnly())
				{
				    mediaReaderChunk.includeAudio = false;
				}
				else if (rendition.isKeyFrameOnly())
				{
                    mediaReaderChunk.includeVideo = true;
                    mediaReaderChunk.includeAudio = false;
                    mediaReaderChunk.keyFrameOnly = true;
				}
				
				mediaReaderChunk.chunkDurationTarget=this.chunkDurationMillis;
				
				mediaReaderChunk.bitrate = (int)bitrate;
				
				// The inherited fillChunk reads the packets for the request. A failed read marks
				// the chunk unsuccessful, but whatever packets were read are still packetized
				// below.
				fillChunk(httpSession, mediaReaderChunk);
				if(!mediaReaderChunk.successful)
				{
					chunk.setFillSuccessful(false);
				}
				
				List<CupertinoPacketHolder> packetHolders=new ArrayList<CupertinoPacketHolder>();
				long timecodeAltStart=-1;
				for(MediaReaderH264Packet packet:(List<MediaReaderH264Packet>)(List)mediaReaderChunk.packets)
				{
					long timecodeAlt=packet.getTimecodeAlt();
					if(timecodeAltStart < 0)
						timecodeAltStart=timecodeAlt;
					// Each packet is wrapped with its alternate timecode, keeping the order in
					// which the reader returned them.
					CupertinoPacketHolder holder=new CupertinoPacketHolder(packet.getPacket(), timecodeAlt);
					packetHolders.add(holder);
				}
				
				chunk.setStartTimecode(mediaReaderChunk.timecodeStart);
				chunk.setDuration(mediaReaderChunk.timecodeDuration);
				
                // Passing -1 as the audio codec keeps audio out of key-frame-only chunks.
                int audioCodecId = rendition.isKeyFrameOnly() ? -1 : this.audioCodec;
                
				// Audio-only renditions and items without a video start sample use the codec-based
				// stream mode from indexFile and a video codec of -1.
				if (rendition.isAudioOnly() || mediaReaderChunk.sampleVideoStart < 0)
				{
				    int streamMode = 3;
					switch(audioCodec)
					{
						case 1:
							streamMode = 4;
							break;
						case 2:
							streamMode = 2;
							break;
						case 10:
							streamMode = 3;
							break;
					}
					if(this.packetizeAllStreamsAsTS)
						streamMode = 1;
					chunk.setStreamMode(streamMode);
					packetizer.fillChunk(appContext, cupertinoIndex, item, rendition, chunk, packetHolders, -1, audioCodecId, id3Frames, id3FrameI, encryptor, decryptMode);
				}
				else
				{
					packetizer.fillChunk(appContext, cupertinoIndex, item, rendition, chunk, packetHolders, this.videoCodec, audioCodecId, id3Frames, id3FrameI, encryptor, decryptMode);
				}
			}
			catch (Exception e)
			{
				// On error the chunk is marked unsuccessful when present, so the caller does not
				// treat a partly filled chunk as complete.
				WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.endsWith("", -1 - -50), e);
				if(chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}
	// * end: fill chunk

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		// Only affects a packetizer not created yet, and a later loadProperties call with a
		// Cupertino streamer context overrides it.
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	//---CEA608 start---
	
	// Injects the CEA-608 caption commands of the chunk's time range as SEI messages into its H.264 video frames.
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{			

		// Needs both a delegate and a CEA-608 provider; with WebVTT captions the CEA-608 provider
		// stays null and nothing is inserted.
		if (captionsDelegate == null)
			return;
		if (cea608Provider == null)
			return;
		
		long startTimecode = chunk.timecodeStart;
		// Caption data is requested for the chunk's own time range, keyed by start timecode in a
		// sorted map.
		long endTimecode = chunk.timecodeStart + chunk.timecodeDuration;

		TreeMap<Long, TimedTextCEA608> captionDataMap = new TreeMap<Long, TimedTextCEA608>();
		String languageId = captionLanguageId;
		
		TimedTextCEA608Set cea608 = cea608Provider.getCEA608Data(languageId, startTimecode, endTimecode);
		if (cea608 != null)
			captionDataMap.putAll(cea608.getCEA608TimedText());

		
		if (!forceCaptionInsertion && captionDataMap.isEmpty())
			return;

        // Alignment runs before insertion, so the last caption may be moved earlier to leave
        // enough frames for all its commands.
        alignCaptionsToPackets(packets, captionMaxCommandsPerFrame, captionDataMap);

        TimedTextCEA608 captionData = null;
		// commands of the current caption data already inserted
		int numCaptionsThisPacketHandled = 0;
		
		for (MediaReaderH264Packet packet : packets)
		{
			
			// Stops scanning once no caption is pending, unless captions are being stripped from
			// all frames.
			if (!forceCaptionInsertion && captionData==null && captionDataMap.isEmpty())
				break;
			
			AMFPacket amfPacket = packet.getPacket();
			if (amfPacket == null || amfPacket.getSize() < 2)
				continue;
			
			// only H.264 video packets (type 9, codec 7)
			if ((amfPacket.getType() != 9) || videoCodec != 7 ||
				(amfPacket.getSecondByte() == 0))
				continue;
						
			int frameType = getVideoFrameType(amfPacket);
			H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(amfPacket, nalUnitLen);			
			if (seiMessages == null)
				continue;

			// Existing CEA-608 data is removed before new commands are added, so a frame does not
			// end up with both old and new captions.
			if (forceCaptionInsertion)
				CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);

			// frames of type 3 get no captions
			if (frameType != 3)
			{
				//Now find the next set of commands to insert when the timecode reaches the first key time
				long packetTimecode = amfPacket.getAbsTimecode();
				
				// A new caption is taken only when the previous one is fully written and the
				// frame's absolute timecode has reached the earliest pending key.
				if (captionData == null && captionDataMap.size() > 0)
				{
					long key = (Long)captionDataMap.firstKey();
					if (packetTimecode >= key)
					{
						captionData = (TimedTextCEA608)captionDataMap.remove(Long.valueOf(key));
						numCaptionsThisPacketHandled = 0;
					}
				}
				
				if (captionData != null)
				{
						int numCaptions = captionData.getCEA608Commands().length-numCaptionsThisPacketHandled;
						// Example: 70 commands with a limit of 31 are written as 31, 31 and 8 over
						// three eligible frames, tracked by numCaptionsThisPacketHandled.
						if (numCaptions > captionMaxCommandsPerFrame)
							numCaptions = captionMaxCommandsPerFrame;
						
						byte[] outBytes = buildCaptionSEI(captionData.getCEA608Commands(), numCaptionsThisPacketHandled, numCaptions);
						if (outBytes != null)
						{
							numCaptionsThisPacketHandled += numCaptions;
							seiMessages.setModified(true);
							// The command bytes are added as an SEI message with payload type 4
							// and the message set is flagged as modified.
							seiMessages.addMessage(new H264SEIMessage(4, outBytes, 0, outBytes.length));

						}
						

						if (numCaptionsThisPacketHandled >= captionData.getCEA608Commands().length)
						{
							numCaptionsThisPacketHandled = 0;
							captionData = null;
						}
				}
			}

			// Only modified SEI sets are written back into the packet, so untouched frames keep
			// their original bytes.
			if (seiMessages.isModified())
			{
				seiMessages.injectSEIMessages(amfPacket, nalUnitLen);
			}
			
		}
	}

	private final void alignCaptionsToPackets(List<MediaReaderH264Packet> packets, int maxCommands, TreeMap<Long, TimedTextCEA608> captionDataMap)
	{
		if (captionDataMap.isEmpty())
			return;

		//Align the last caption data to a frame by looking from the last frame backwards
		Long lastKey = (Long)captionDataMap.lastKey();
		TimedTextCEA608 captionData = (TimedTextCEA608)captionDataMap.get(lastKey);

		int numCaptions = captionData.getCEA608Commands().length;
		long startKeyTimeTarget = lastKey.longValue();
		// Number of eligible frames the last caption needs: 70 commands at 31 per frame need
		// ceil(70 / 31) = 3.
		int packetCount = (int)Math.ceil(1.0 * numCaptions / maxCommands);

		int numPackets = packets.size();
		// Walks backwards from the chunk's last packet, counting only H.264 frames that
		// insertCaptions would write to; a caption without commands stops at the last packet.
		for (int n = numPackets - 1; n >= 0; n--)
		{
			MediaReaderH264Packet packet = (MediaReaderH264Packet)packets.get(n);
			AMFPacket amfPacket = packet.getPacket();
			if (amfPacket.getSize() >= 2)
			{
				int type = amfPacket.getType();
				int secondByte = amfPacket.getSecondByte();
				
				if (amfPacket != null && type == 9 && videoCodec == 7 &&
					(secondByte != 0) && getVideoFrameType(amfPacket) != 3)
					packetCount--;
			}

			if (packetCount == 0)
			{
				// The frame where the count reaches zero gives the latest start that still leaves
				// room for every command of the last caption.
				startKeyTimeTarget = amfPacket.getAbsTimecode();
				break;
			}
		}

		// When that start is earlier than the last caption's key, every entry from the new start
		// up to the last key is removed, and the last caption is stored again under the new start.
		if (startKeyTimeTarget < lastKey.longValue())
		{
			Map<?, ?> subDataMap = TreeMapUtils.subMapCopy(captionDataMap, Long.valueOf(startKeyTimeTarget), true, lastKey, true);
			java.util.Iterator<?> iter = subDataMap.keySet().iterator();
			while (iter.hasNext())
				captionDataMap.remove(iter.next());
			captionDataMap.put(Long.valueOf(startKeyTimeTarget), captionData);
		}
	}

	private final int getVideoFrameType(AMFPacket amfPacket)
	{
		int frameType = FLVUtils.getVideoFrameType(amfPacket);
		// Frame type 2 is refined by parsing the NAL units after the first five payload bytes;
		// other types and short packets keep the FLV frame type.
		if ((frameType == 2) && (amfPacket.getSize()>5))
		{
			byte data[] = amfPacket.getData();
			frameType = H264Utils.extractFrameType(data, 5, data.length - 5, nalUnitLen);
		}
		return frameType;
	}

	private final byte[] buildCaptionSEI(CEA608Command[] cea608Commands, int offset, int numCaptions)
	{    	
		// Length is the start code, three header bytes, three bytes per command and one trailing
		// byte: two commands give start code plus 10 bytes.
		byte[] outBytes = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length+3+numCaptions*3+1];
		int outBytesIndex = 0;
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, outBytes, outBytesIndex, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		outBytesIndex+= ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		outBytes[outBytesIndex++] = 3;
		outBytes[outBytesIndex++] = (byte)(0xC0|numCaptions);  // flags and cc_count
		outBytes[outBytesIndex++] = -1;                        // unused byte with all 1
		for (int i = 0; i < numCaptions; i++)
		{
			outBytes[outBytesIndex++] = -4;   // 0xFC: marker bits, cc_valid=1, cc_type=0
			// The high and low bytes of each 16-bit command go through calcParity; commands are
			// taken starting at the given offset.
			outBytes[outBytesIndex++] = ClosedCaptionCEA608Utils.calcParity((byte)(cea608Commands[i+offset].command >> 8 & 0xFF));
			outBytes[outBytesIndex++] = ClosedCaptionCEA608Utils.calcParity((byte)(cea608Commands[i+offset].command  & 0xFF));
		}
		outBytes[outBytesIndex++] = -1;                       // unused block with all 1

		return outBytes;
	}
	//---CEA608 end---
}
