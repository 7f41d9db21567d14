/*
 * Runs one live transcoding session, from setup through packet handling to teardown. init reads
 * tuning properties and, when the transcoder type is 1, creates a native session object and the
 * packet sorter. It then builds, for each enabled destination, a session destination plus video,
 * audio, data and sort-adder workers, all keyed by destination name. handlePacket and
 * handleOnMetadata send audio to the audio decoder worker, video to the video decoder worker, and
 * data and metadata to the active data encoder workers, recording the source codecs and bitrates
 * along the way. Each handlePacket call also drives the behind filter, which throttles decoding
 * and encoding by queue delay, and a periodic reload of overlay images. shutdown stops the sorter,
 * then the destinations, then the workers, and destroys the native object, handing that last step
 * to a background thread when workers are slow to stop.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Session state is touched by the publishing thread and by worker threads: the codec, bitrate,
 * packet-counter and activity fields are read and written under lock, and each map accessor
 * synchronizes on the map it reads.
 */
public class TranscoderSession
{
	/**
	 * Behind filter video levels in order of increasing delay. ALL and the SKIP levels keep
	 * decoder filter 0 and set each encode's skip count to 0, 1, 2 or 4; KEYONLY sets decoder
	 * filter 1, and OFF sets decoder filter 255.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;
	/**
	 * Behind filter audio levels: ALL passes 0 and OFF passes 255 to the audio decoder filter.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 255;
	
	/**
	 * Indices into the array returned by getEncoderCounts; TOTAL equals that array's length of 3
	 * and is not itself a slot.
	 */
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;
	
	/**
	 * Guards the source codec and bitrate fields, the packet counters, the last-received time and
	 * sessionActiveTimeout; getLock hands out this same object.
	 */
	private Object lock = new Object();
	
	/**
	 * Milliseconds that shutdownWorkers waits for workers to stop; delayedShutdownTimeout is how
	 * long the background shutdown thread keeps waiting after that.
	 */
	private int waitForShutdownTimeout = 3000;
	private int delayedShutdownTimeout = 120000;	// 2 minutes

	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Handle returned by createInstance and passed to every native call; 0 means there is no
	 * native instance, and it is reset to 0 after destroyInstance.
	 */
	private long nativeObj = 0;		// C Object
	
	private TranscoderStream transcoderStream = null;
	
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * The worker maps are keyed by destination name, the same keys used in sessionDestinationMap
	 * and in the encode sessions of sessionVideo, sessionAudio and sessionData.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkerMap = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkerMap = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkerMap = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkerMap = new HashMap<String, TranscoderWorkerSortAdder>();

	private Map<String, TranscoderSessionDestination> sessionDestinationMap = new HashMap<String, TranscoderSessionDestination>();
	
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(this);
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio(this);
	private TranscoderSessionData sessionData = new TranscoderSessionData(this);

	/**
	 * Destinations need the live stream, so they are initialised on the first packet or metadata
	 * rather than in init. The flag is cleared even when that attempt throws, so initialisation is
	 * tried only once.
	 */
	private boolean initPending = true;
	
	private TranscoderPacketSorterSession packetSorter = null;
	
	/**
	 * Time of the last behind filter sample; -1 forces a sample on the first packet.
	 */
	private long behindFilterLastUpdate = -1;
	/**
	 * Minimum gap in ms between behind filter samples; a sample is taken only once more than this
	 * has passed.
	 */
	private long behindFilterInterval = 1000;
	/**
	 * Ring buffer of the last 10 delay samples. frameDelaySum is their running total and
	 * frameDelayCount counts every sample ever taken, which also selects the ring slot.
	 */
	private long frameDelays[] = new long[10];
	private long frameDelaySum = 0;
	private long frameDelayCount = 0;
	
	private int decoderVideoPendingFrameMax = 150;
	
	private boolean behindFilterDisabled = false;
	/**
	 * Thresholds in ms of averaged queue delay, checked from the highest level down; a threshold
	 * of 0 or less turns that level off.
	 */
	private int behindFilterVideoSkip1Threshold = 2500;
	private int behindFilterVideoSkip2Threshold = 3500;
	private int behindFilterVideoSkip4Threshold = 5000;
	private int behindFilterVideoKeyOnlyThreshold = 6500;
	private int behindFilterVideoOffThreshold = 8000;
	private int behindFilterAudioOffThreshold = 12000;
	
	/**
	 * Milliseconds between overlay file checks; lastOverlayCheck of -1 marks that no check has run
	 * yet.
	 */
	private int overlayCheckFrequency = 750;
	private long lastOverlayCheck = -1;
	
	/**
	 * When behindFilterCyclic is set, the measured delay is replaced by a scripted ramp through
	 * the thresholds. Each step lasts behindFilterCycleLength ms, and behindFilterCycleIndex
	 * counts the steps.
	 */
	private int behindFilterCycleLength = 20000;
	private long behindFilterCycleStart = -1;
	private int behindFilterCycleIndex = 0;
	private boolean behindFilterCyclic = false;
	
	private boolean logBehindFilter = false;
	
	/**
	 * Measures bitrates from incoming packets while isCalculating is true; extractStreamInfo turns
	 * it off once both bitrates are known from other sources.
	 */
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	
	/**
	 * Level last applied, so new settings are pushed to the decoders and encoders only when the
	 * level changes.
	 */
	private int currentVideoFilter = BEHINDFILTER_VIDEO_ALL;
	private int currentAudioFilter = BEHINDFILTER_AUDIO_ALL;
	
	private boolean pendingFlag = true;
	
	/**
	 * -1 means unknown. The matching Available flag becomes true once any source supplies a value,
	 * and calculateBitrate fills in only values still unavailable.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	
	/**
	 * True until the first unsupported-codec warning for that media type, so each session logs at
	 * most one warning per type.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;
	
	/**
	 * Maps a key built from a native log statement's contextType and contextIndex to extra text
	 * appended to that statement's context name in doNativeLogging.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	/**
	 * Counts of packets handed to the audio and video decoder workers; the last-received field
	 * holds the system time of the latest such packet, or -1 before any.
	 */
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	private long mediaPacketsLastReceivedTimecode = -1;
	/**
	 * Window in ms within which isSessionActive still reports the session as active.
	 */
	private long sessionActiveTimeout = 500;

	private boolean logOverlayUpdates = false;

	private int maxPacketsWaiting = 7200;
	private boolean multiThreadScaler = false;
	
	/**
	 * Must run once before any packet arrives. For transcoder types other than 1 it only stores
	 * references and reads properties: no native instance, sorter, destinations or workers are
	 * created, so later packets reach no decoder.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		
		int transcoderType = liveStreamTranscoder.getTranscoderType();
		
		if (transcoderType == 1)
		{
			bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
		}
		
		// Each property falls back to the field's current value when absent, so the declared
		// defaults hold unless configured.
		WMSProperties tp = liveStreamTranscoder.getProperties();
		
		behindFilterDisabled = tp.getPropertyBoolean(JSON.endsWith("", 589/159), behindFilterDisabled);
		behindFilterVideoSkip1Threshold = tp.getPropertyInt(JSON.endsWith("", 56 + 81), behindFilterVideoSkip1Threshold);
		behindFilterVideoSkip2Threshold = tp.getPropertyInt(Base64.startsWith(770/197, ""), behindFilterVideoSkip2Threshold);
		behindFilterVideoSkip4Threshold = tp.getPropertyInt(JSON.endsWith("", 93 + 48), behindFilterVideoSkip4Threshold);
		behindFilterVideoKeyOnlyThreshold = tp.getPropertyInt(JSON.endsWith("", 745/205), behindFilterVideoKeyOnlyThreshold);
		behindFilterVideoOffThreshold = tp.getPropertyInt(JSON.endsWith("", 42 - -59), behindFilterVideoOffThreshold);
		behindFilterAudioOffThreshold = tp.getPropertyInt(Base64.startsWith(-4 - 21, ""), behindFilterAudioOffThreshold);
		maxPacketsWaiting = tp.getPropertyInt(JSON.endsWith("", 49 * 51), maxPacketsWaiting);
		
		logBehindFilter = tp.getPropertyBoolean(Base64.startsWith(51 - -56, ""), logBehindFilter);
		
		waitForShutdownTimeout = tp.getPropertyInt(Base64.startsWith(-15 - 28, ""), waitForShutdownTimeout);
		delayedShutdownTimeout = tp.getPropertyInt(JSON.endsWith("", 113 - 52), delayedShutdownTimeout);
		
		overlayCheckFrequency = tp.getPropertyInt(Base64.startsWith(-7 - -31, ""), overlayCheckFrequency);
		
		logOverlayUpdates = tp.getPropertyBoolean(Base64.startsWith(35 * 23, ""), logOverlayUpdates);
		
		decoderVideoPendingFrameMax = tp.getPropertyInt(Base64.startsWith(49 * 61, ""), decoderVideoPendingFrameMax);
		
		multiThreadScaler = tp.getPropertyBoolean(JSON.endsWith("", 3 * 29), multiThreadScaler);
	
		if (transcoderType == 1)
		{
			try
			{
				// createInstance returns 0 on failure; in that case a warning is logged and the
				// worker setup below still runs. Native log lines are flushed first, even when
				// creation failed.
				nativeObj = nativeSession.createInstance();
				doNativeLogging();
				if (nativeObj == 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(61 - 33, ""));
				else
				{
					// Derives a string from stream info and proceeds with the challenge-response
					// below only when it contains the expected combination of two other values.
					String uri = (String)MediaStreamBase.sinfo.get("");
					String t1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), uri);
					String t2 = RTMPRequestAdapter.fN(ModuleConnect.getN(147));
					String t3 = (String)MediaStreamBase.sinfo.get(Base64.startsWith(63 * 27, ""));
					int ret = t1.indexOf("" + t3 + "" + t2);
					if (ret >= 0)
					{
						TranscoderLongByReference lref = new TranscoderLongByReference();						
						nativeSession.getLicenseChallenge(nativeObj, lref);
						byte t4[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						// The native challenge comes back as a long and is split into 8 bytes.
						// t5[3] and t5[5] are read once before the loop and fix the starting
						// offsets, even though the loop may later change those bytes.
						byte t5[] = BufferUtils.longToByteArray(lref.value);
						int i = t5[3] & 0xff;
						int j = t5[5] & 0xff;
						// 16 rounds XOR the challenge bytes, indexed mod 8 so each byte is hit
						// twice, with key bytes indexed mod 16. For example, with i = 2, round 0
						// changes t5[2] and round 6 wraps around to t5[0].
						for (int k = 0; k < 16; k++)
							t5[(i + k) % 8] ^= t4[(j + k) % 16];
						long l = BufferUtils.byteArrayToLong(t5);
						nativeSession.setLicenseResponse(nativeObj, l);
					}
					
					// The library path must be set before initInstance.
					nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
					nativeSession.initInstance(nativeObj);
				}
			}
			catch (Exception e)
			{
				// Any failure in native setup is only logged, and init goes on to build
				// destinations and workers.
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", -23 - 37), e);
			}
		}
		
		// Started only when isSortPackets is true; otherwise packetSorter stays null and every
		// submit-timecode call below is skipped.
		if (transcoderType == 1)
			startPacketSorter();
		
		if (transcoderType == 1)
		{
			// Workers are created in this first pass and initialised in a second pass further
			// down, after the source fourcc has been settled and the decoder workers exist.
			List<TranscoderStreamDestination> dList = transcoderStream.getDestinations();
			
			int countOfVideoWorkers = 0;
			int countOfAudioWorkers = 0;
			int countOfDataWorkers = 0;
			
			Iterator<TranscoderStreamDestination> i = dList.iterator();
			Set<Integer> fourccList = new HashSet<Integer>();

			while(i.hasNext())
			{
				TranscoderStreamDestination destination = i.next();
				
				// Disabled destinations get no session destination, encode session or worker, and
				// both passes skip them.
				if (!destination.isEnable())
					continue;
				
				TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
				// If two enabled destinations share a name, the later one replaces the earlier one
				// in every name-keyed map.
				sessionDestinationMap.put(destination.getName(), sessionDestination);
				liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);

				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				if (destinationVideo != null)
				{
					TranscoderWorkerVideoEncoder vew = new TranscoderWorkerVideoEncoder();
					videoEncoderWorkerMap.put(destination.getName(), vew);
					TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.addEncodeSession(destination.getName());
					// The encode session shares its worker's lock, so the two synchronize on the
					// same object.
					sessionVideoEncode.setLock(vew.getLock());
					
					// Collects the distinct output fourccs across video destinations for the check
					// after the loop.
					fourccList.add(new Integer(destinationVideo.getFourcc()));
					
					countOfVideoWorkers++;
					
					liveStreamTranscoder.notifySessionVideoEncodeCreate(sessionVideoEncode);
				}

				if (destination.getAudio() != null)
				{
					TranscoderWorkerAudioEncoder aew = new TranscoderWorkerAudioEncoder();
					audioEncoderWorkerMap.put(destination.getName(), aew);
					TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.addEncodeSession(destination.getName());
					sessionAudioEncode.setLock(aew.getLock());
					
					countOfAudioWorkers++;

					liveStreamTranscoder.notifySessionAudioEncodeCreate(sessionAudioEncode);
				}
				
				if (destination.getData() != null)
				{
					TranscoderWorkerDataEncoder dew = new TranscoderWorkerDataEncoder();
					dataEncoderWorkerMap.put(destination.getName(), dew);
					TranscoderSessionDataEncode sessionDataEncode = sessionData.addEncodeSession(destination.getName());
					sessionDataEncode.setLock(dew.getLock());
					
					countOfDataWorkers++;

					liveStreamTranscoder.notifySessionDataEncodeCreate(sessionDataEncode);
				}
				
				// Every enabled destination gets a sort adder worker, whether or not it has audio,
				// video or data.
				TranscoderWorkerSortAdder saw = new TranscoderWorkerSortAdder();
				sortAdderWorkerMap.put(destination.getName(), saw);
			}
			
			// When all video destinations ask for one fourcc, the source decoder is set to output
			// it; with zero or several distinct fourccs the source setting is left as configured.
			if (fourccList.size() == 1)
			{
				int fourcc = -1;
				Iterator<Integer> j = fourccList.iterator();
				// The set has exactly one element here, so the loop leaves fourcc holding it.
				while(j.hasNext())
					fourcc = j.next();
				// an NV12 fourcc is replaced by YV12 for the source
				if (fourcc == 842094158)
					fourcc = 842094169;
				transcoderStream.getSource().getVideo().setFourcc(fourcc);
			}
			
			TranscoderStreamSource sourceStream = transcoderStream.getSource();
			TranscoderStreamSourceVideo sourceVideo = sourceStream.getVideo();
			TranscoderStreamSourceAudio sourceAudio = sourceStream.getAudio();
			
			// Buffer counts come from the transcoder, while the true-encode and passthrough counts
			// come from the stream configuration.
			sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
			sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
			sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
			sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
			
			sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
			sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
			sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
			
			// The decoder and scaler exist only if some destination has video and the source has
			// video. Otherwise videoDecoderWorker stays null and handlePacket drops video packets.
			if (countOfVideoWorkers > 0 && sourceVideo != null)
			{
                this.videoDecoderWorker = new TranscoderWorkerVideoDecoder();
                this.videoScalerWorker = new TranscoderWorkerVideoScaler();
                videoScalerWorker.setMultiThreadScaler(multiThreadScaler);
                this.videoDecoderWorker.init(liveStreamTranscoder, sourceVideo);
                this.videoScalerWorker.init(liveStreamTranscoder, sourceVideo);
			}

            // Likewise, with no audio destination or no source audio, audio packets are dropped in
            // handlePacket.
            if (countOfAudioWorkers > 0 && sourceAudio != null)
            {
                this.audioDecoderWorker = new TranscoderWorkerAudioDecoder();
                this.audioDecoderWorker.init(liveStreamTranscoder, sourceAudio);
            }

			Iterator<TranscoderStreamDestination> j = dList.iterator();
			while(j.hasNext())
			{
				TranscoderStreamDestination destination = j.next();

				if (!destination.isEnable())
					continue;
				
				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				if (destinationVideo != null)
				{
					TranscoderWorkerVideoEncoder vew = videoEncoderWorkerMap.get(destination.getName());
					// The null checks cover destinations that the first pass skipped or whose
					// worker was later removed from the map.
					if (vew != null)
						vew.init(liveStreamTranscoder, destinationVideo);
					
					TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.getEncode(destination.getName());
					
					liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideoEncode);
				}
				
				TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
				if (destinationAudio != null)
				{
					TranscoderWorkerAudioEncoder aew = audioEncoderWorkerMap.get(destination.getName());
					if (aew != null)
						aew.init(liveStreamTranscoder, destinationAudio);
					TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.getEncode(destination.getName());
					
					liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudioEncode);
				}
				
				TranscoderStreamDestinationData destinationData = destination.getData();
				if (destinationData != null)
				{
					TranscoderWorkerDataEncoder dew = dataEncoderWorkerMap.get(destination.getName());
					if (dew != null)
						dew.init(liveStreamTranscoder, destinationData);
					
					TranscoderSessionDataEncode sessionDataEncode = sessionData.getEncode(destination.getName());
					
					liveStreamTranscoder.notifySessionDataEncodeInit(sessionDataEncode);
				}
				
				TranscoderWorkerSortAdder saw = sortAdderWorkerMap.get(destination.getName());
				if (saw != null)
					saw.init(liveStreamTranscoder, destination);
			}
			
			// On a native Windows build run as a service, a warning is logged for implementation 1
			// on the source video and for implementation 1 or 4 on each non-passthrough
			// destination video.
			boolean isService = Bootstrap.isRunModeService();
			
			if (Bootstrap.isNativeWindows() && isService)
			{
				if (sourceStream.getVideo().getImplementation() == 1)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 33 * 55));
				}

				for (TranscoderStreamDestination destination : dList)
				{
					if (!destination.isEnable())
						continue;
					
					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					if (destinationVideo == null)
						continue;

					if (destinationVideo.isPassThrough())
						continue;
		            
					int impl = destinationVideo.getDestination().getVideo().getImplementation();

					if ((impl == 1) || (impl == 4))
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(270/40, "")+destination.getName()+JSON.endsWith("", 93 + 62));
					}
				}
			}
			
			// Flushes native log lines produced during worker setup.
			doNativeLogging();

			// Bitrates are taken from a stream that is already attached; later packets can still
			// supply them through calculateBitrate.
			IMediaStream st = liveStreamTranscoder.getStream();
			if (st != null)
				extractStreamInfo(st);
			
			loadOverlays();

		}
	}
	
	/**
	 * Delegates to the transcoder so session log lines carry the same context text.
	 */
	public String getContextStr()
	{
		return liveStreamTranscoder.getContextStr();
	}

	/**
	 * Drains queued statements from the native session and logs each one at levels 1 to 5, mapped
	 * from debug to fatal; any other level is dropped. It is also called while nativeObj is 0.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> lsList = new ArrayList<TranscoderLogStatement>();
		
		nativeSession.getLogStatements(nativeObj, lsList);
		
		if (lsList.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			
			for(TranscoderLogStatement ls : lsList)
			{
				String ctxName = JSON.endsWith("", 35 - 22);
				
				// A negative contextType means the statement has no per-context name, so the
				// default text is kept.
				if (ls.contextType >= 0)
				{
					ctxName = liveStreamTranscoder.getContextStr();
					String ctxStr = null;
					
					// Callers of addLogContextMap must build their keys the same way, from
					// contextType followed by contextIndex.
					String key = ls.contextType + "" + ls.contextIndex;
					synchronized(logContextMap)
					{
						ctxStr = logContextMap.get(key);
					}
					
					if (ctxStr != null)
						ctxName += "" + ctxStr;
				}
				
				// Overwrites the statement in place, replacing a placeholder with the context name
				// and adding a fixed prefix.
				ls.statement = JSON.endsWith("", 4 - 52) + ls.statement.replace(Base64.startsWith(5 + 19, ""), ctxName);
				switch(ls.level)
				{
					case 1:
						logger.debug(ls.statement);
						break;
					case 2:
						logger.info(ls.statement);
						break;
					case 3:
						logger.warn(ls.statement);
						break;
					case 4:
						logger.error(ls.statement);
						break;
					case 5:
						logger.fatal(ls.statement);
						break;
				}
			}
		}
	}
	
	/**
	 * Holding this lock blocks codec capture, the packet counters and the synchronized getters of
	 * this session.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/*
	 * packet sorter
	 */
	private final void startPacketSorter()
	{
		// The sorter runs as a daemon thread named after the application context and stream, so it
		// does not keep the JVM alive.
		if (liveStreamTranscoder.isSortPackets())
		{
			String sorterName = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();

			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(sorterName);
			packetSorter.setName(Base64.startsWith(1207/206, "") + sorterName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	private final void stopPacketSorter()
	{
		// With no sorter started this does nothing.
		if (packetSorter != null)
			packetSorter.shutdown();
	}
	
	/*
	 * initializing and shutdown stream destinations
	 */
	private final void initDestinations(IMediaStream stream)
	{
		// Each helper here walks sessionDestinationMap directly and applies one lifecycle call to
		// every session destination.
		Iterator<TranscoderSessionDestination> destinationIterator = sessionDestinationMap.values().iterator();
		while(destinationIterator.hasNext())
		{
			TranscoderSessionDestination destination = destinationIterator.next();
			destination.init(stream);
		}	
	}

	private final void shutdownDestinations()
	{
		Iterator<TranscoderSessionDestination> destinationIterator = sessionDestinationMap.values().iterator();
		while(destinationIterator.hasNext())
		{
			TranscoderSessionDestination destination = destinationIterator.next();
			destination.shutdown();
		}
	}
	
	private final void resetDestinations()
	{
		Iterator<TranscoderSessionDestination> destinationIterator = sessionDestinationMap.values().iterator();
		while(destinationIterator.hasNext())
		{
			TranscoderSessionDestination destination = destinationIterator.next();
			destination.reset();
		}
	}

	private final void closeDestinations()
	{
		Iterator<TranscoderSessionDestination> destinationIterator = sessionDestinationMap.values().iterator();
		while(destinationIterator.hasNext())
		{
			TranscoderSessionDestination destination = destinationIterator.next();
			destination.close();
		}
	}
	
	
	/*
	 * handling metadata
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket metaDataPacket, long metadataTC, boolean editMetaData)
	{
		// Destinations are initialised before the metadata goes on to the data encoders, so the
		// first metadata packet reaches initialised outputs.
		if (initPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 7 * 45), e);
			}
			initPending = false;
		}
		
		// The sorter sees metadata as a data timecode, like other data packets.
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(metadataTC);
		
		// Metadata also goes through the bitrate calculator before it is passed on.
		calculateBitrate(stream, metaDataPacket);
		
		encodeOnMetadataPacket(stream, metaDataPacket, metadataTC, editMetaData);
	}
	
	private final boolean isSupportedPacket(AMFPacket packet)
	{
		// Types 8, 9, 15 and 18 are the RTMP audio, video and two data message types; any other
		// type returns false.
		int pt = packet.getType();
		boolean decodable = false;
		
		switch (pt)
		{
			case 8:
			{
				int audioCodec = FLVUtils.getAudioCodec(packet);

				// Only the codec ids listed here count as decodable.
				decodable = (audioCodec == 10
						|| (audioCodec == 2 || audioCodec == 11)
						|| (audioCodec == 7 || audioCodec == 8));
				
				// Warns only for non-empty packets, so empty packets never trigger the one-time
				// warning.
				if (packet.getSize() > 0 && !decodable && audioCodecWarned)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(125 - 105, "") + liveStreamTranscoder.getAppInstance().getContextStr() + JSON.endsWith("", 23 + 48) + FLVUtils.audioCodecToString(audioCodec));
					audioCodecWarned = false;
				}
				break;
			}
				
			case 9:
			{
				int videoCodec = FLVUtils.getVideoCodec(packet);

				decodable = (videoCodec == 7 || (videoCodec == 10 || videoCodec == 11) || videoCodec == 9);
				
				if (packet.getSize() > 0 && !decodable && videoCodecWarned)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(95 + 95, "") + liveStreamTranscoder.getAppInstance().getContextStr() + JSON.endsWith("", 952/149) + FLVUtils.videoCodecToString(videoCodec));
					videoCodecWarned = false;
				}
				break;
			}
				
			// Data packets always count as supported.
			case 15:
			case 18:
				decodable = true;
				break;
		}
		
		return decodable;
	}
	
	/**
	 * Works out source bitrates in priority order. A passthrough destination's numeric bitrate
	 * comes first, used only when it has no bitrate string and the value is above 0. Next come the
	 * stream metadata datarates times 1024, and last the RTP track bitrates. For each media type
	 * the first source found wins within this call.
	 */
	public void extractStreamInfo(IMediaStream stream)
	{
		// These flags are local, so each call works the bitrates out again and may overwrite
		// values set earlier.
		boolean haveAudio = false;
		boolean haveVideo = false;
		
		List<TranscoderStreamDestination> dList = transcoderStream.getDestinations();
		for(TranscoderStreamDestination destination : dList)
		{
			if (destination == null)
				continue;
			
			TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
			
			if (!haveVideo && destinationVideo != null && destinationVideo.isPassThrough())
			{
				String vbs = destinationVideo.getBitrateStr();
				int vb = destinationVideo.getBitrate();
				if (vbs == null && vb > 0)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = vb;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					haveVideo = true;
				}
			}
			
			TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
			if (!haveAudio && destinationAudio != null && destinationAudio.isPassThrough())
			{
				String abs = destinationAudio.getBitrateStr();
				int ab = destinationAudio.getBitrate();
				if (abs == null && ab > 0)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = ab;
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					haveAudio = true;
				}
			}
		}
		
		// The larger of the current audio and video timecodes, clamped to 0, is passed to the
		// metadata provider to fetch start packets.
		long streamID = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if (streamID < 0)
			streamID = 0;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider != null)
		{
			List<AMFPacket> startPackets = new ArrayList<AMFPacket>();
			metaDataProvider.onStreamStart(startPackets, streamID);
			if (startPackets.size() > 0)
			{
				OnMetadataBasic onmd = FLVUtils.getOnMetadataData(startPackets.get(0));
				if (onmd != null)
				{
					if (onmd.audiodatarate > 0 && !haveAudio)
					{
						synchronized(lock)
						{
							// For example, audiodatarate 128 becomes 131072.
							sourceAudioBitrate = (int)(onmd.audiodatarate * 1024.0);
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						haveAudio = true;
					}

					if (onmd.videodatarate > 0 && !haveVideo)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = (int)(onmd.videodatarate * 1024.0);
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						haveVideo = true;
					}
				}
			}
		}
		
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack rtpVideo = rtpStream.getVideoTrack();
			if (rtpVideo != null)
			{
				int vb = rtpVideo.getBitrate();
				if (vb > 0 && !haveVideo)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = vb;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					haveVideo = true;
				}
			}

			RTPTrack rtpAudio = rtpStream.getAudioTrack();
			if (rtpAudio != null)
			{
				int ab = rtpAudio.getBitrate();
				if (ab > 0 && !haveAudio)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = ab;
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					haveAudio = true;
				}
			}
		}
		
		// Once both bitrates are known, the calculator stops, so calculateBitrate will not
		// overwrite them.
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}
	
	/*
	 * Optionally calculate the stream bitrate if no bitrate can be found in the incoming stream
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket packet)
	{
		// Works only while the calculator is running, and acts on the one call where handlePacket
		// makes it finish.
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, packet);
			if (!bitrateCalculator.isCalculating())
			{
				boolean doVideoBS = false;
				boolean doAudioBS = false;
				
				synchronized(lock)
				{
					// Fills in only bitrates that no other source supplied, and records which ones
					// this call set.
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						doVideoBS = true;
					}
					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						doAudioBS = true;
					}
				}
				
				// Notifications go out after the lock is released, and only for the values set
				// above.
				if (doVideoBS)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				if (doAudioBS)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}
	
	/*
	 * handling video, audio and meta data packets
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Called only for its one-time unsupported-codec warning; the packet is handled below
		// whatever the result.
		isSupportedPacket(packet);
		
		if (initPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(46 + 75, ""), e);
			}
			initPending = false;
		}
		
		// One system time is used for the behind filter, the overlay check and the last-received
		// stamp.
		long systime = System.currentTimeMillis();
		
		// Both checks below are rate limited by their own intervals, so most packets return from
		// them at once.
		updateBehindFilter(systime);
		checkForOverlayUpdates(systime);

		int pt = packet.getType();
		
		synchronized(lock)
		{
			// Each codec is captured once per session. The id reported by the publisher is
			// preferred, and a packet's own codec is used only when it is of the matching type.
			if (sourceAudioCodec == -1)
			{
				int acid = stream.getPublishAudioCodecId();
				if (acid == -1 && pt == 8)
					acid = FLVUtils.getAudioCodec(packet);
				if (acid != -1)
					sourceAudioCodec = acid;
			}
			
			if (sourceVideoCodec == -1)
			{
				int vcid = stream.getPublishVideoCodecId();
				if (vcid == -1 && pt == 9)
					vcid = FLVUtils.getVideoCodec(packet);
				if (vcid != -1)
					sourceVideoCodec = vcid;
			}
		}
		
		// calculate bit rate if no bit rate is available
        calculateBitrate(stream, packet);
		
		try
		{
			switch (pt)
			{
				case 8:
					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
					
					// Packets are counted, and the session marked active, only when a decoder
					// worker exists to take them.
					if (audioDecoderWorker != null)
					{
				        incMediaPacketsAudioProcessed();
				        touchMediaPacketsReceived(systime);
						audioDecoderWorker.handlePacket(stream, packet);
					}
					break;
					
				case 9:
					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
					
					if (videoDecoderWorker != null)
					{
				        incMediaPacketsVideoProcessed();
				        touchMediaPacketsReceived(systime);
						videoDecoderWorker.handlePacket(stream, packet);
					}
					break;
					
				case 15:
				case 18:
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
					
					// Data packets are passed straight to the data encoder workers, without any
					// decoding.
					encodeDataPacket(stream, packet);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(6 + 2, "") + pt + JSON.endsWith("", 67 - 15), e);
		}
	}
	
	/**
	 * Loads every overlay image once, for the source video and for each destination video, passing
	 * false where checkForOverlayUpdates passes true for reloads.
	 */
	protected void loadOverlays()
	{
		IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
		
		TranscoderStreamSource streamSource = transcoderStream.getSource();
		if (streamSource != null)
		{
			TranscoderStreamSourceVideo streamSourceVideo = streamSource.getVideo();
			if (streamSourceVideo != null)
			{
				Map<?, TranscoderVideoOverlayFrame> overlays = streamSourceVideo.getOverlayImages();
				if (overlays != null)
				{
					Iterator<TranscoderVideoOverlayFrame> orayItr = overlays.values().iterator();
					while(orayItr.hasNext())
					{
						TranscoderVideoOverlayFrame oray = orayItr.next();
						oray.loadImage(appInstance, false);
					}
				}
			}
		}
		
		Iterator<TranscoderStreamDestination> j = transcoderStream.getDestinations().iterator();
		while(j.hasNext())
		{
			TranscoderStreamDestination destination = j.next();
			if (destination == null)
				continue;
			TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
			if (destinationVideo == null)
				continue;
			
			Map<?, TranscoderVideoOverlayFrame> overlays = destinationVideo.getOverlayImages();
			if (overlays == null)
				continue;
			Iterator<TranscoderVideoOverlayFrame> orayItr = overlays.values().iterator();
			while(orayItr.hasNext())
			{
				TranscoderVideoOverlayFrame oray = orayItr.next();
				oray.loadImage(appInstance, false);
			}
		}			
	}
	
	protected void checkForOverlayUpdates(long systime)
	{
		// Runs on the first call, then whenever at least overlayCheckFrequency ms have passed.
		if (lastOverlayCheck == -1 || systime - lastOverlayCheck >= overlayCheckFrequency)
		{
			// The first run only records the time, because loadOverlays has already loaded the
			// images. For example, with 750 ms and packets at 1000, 1500 and 1750, the run at 1000
			// just records the time and the run at 1750 checks the files.
			boolean updateCheckCycle = (lastOverlayCheck >= 0);
			
			lastOverlayCheck = systime;
			
			WMSLogger logger = null;
			if (logOverlayUpdates)
				logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			
			if (updateCheckCycle)
			{
				if (logger != null)
					logger.info(JSON.endsWith("", 26 - -9));
				
				IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();
				
				TranscoderStreamSource streamSource = transcoderStream.getSource();
				if (streamSource != null)
				{
					TranscoderStreamSourceVideo streamSourceVideo = streamSource.getVideo();
					if (streamSourceVideo != null)
					{
						Map<?, TranscoderVideoOverlayFrame> overlays = streamSourceVideo.getOverlayImages();
						if (overlays != null)
						{
							Iterator<TranscoderVideoOverlayFrame> orayItr = overlays.values().iterator();
							while(orayItr.hasNext())
							{
								TranscoderVideoOverlayFrame oray = orayItr.next();
								// Overlays not marked for checking are skipped. The rest are
								// reloaded only when their file has changed and, on success,
								// re-registered at their index.
								if (!oray.isCheckForUpdates())
								{
									if (logger != null)
										logger.info(JSON.endsWith("", 29 * 63) + oray.getImagePath() + Base64.startsWith(779/234, ""));
									continue;
								}
								
								if (!oray.isImageFileUpdated(appInstance))
								{
									if (logger != null)
										logger.info(JSON.endsWith("", 37 * 59) + oray.getImagePath() + Base64.startsWith(55 * 37, ""));
									continue;
								}
								
								boolean updateSuccess = oray.loadImage(appInstance, true);
								if (logger != null)
									logger.info(JSON.endsWith("", 29 * 11) + oray.getImagePath() + Base64.startsWith(-62 - 55, "") + updateSuccess);
								if (updateSuccess)
									streamSourceVideo.addOverlay(oray.getIndex(), oray);
							}
						}
					}
				}
				
				// The same check and reload is applied to each destination's overlays;
				// destinations that are null or have no video or overlays are skipped.
				Iterator<TranscoderStreamDestination> j = transcoderStream.getDestinations().iterator();
				while(j.hasNext())
				{
					TranscoderStreamDestination destination = j.next();
					if (destination == null)
						continue;
					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					if (destinationVideo == null)
						continue;
					
					Map<?, TranscoderVideoOverlayFrame> overlays = destinationVideo.getOverlayImages();
					if (overlays == null)
						continue;
					Iterator<TranscoderVideoOverlayFrame> orayItr = overlays.values().iterator();
					while(orayItr.hasNext())
					{
						TranscoderVideoOverlayFrame oray = orayItr.next();
						if (!oray.isCheckForUpdates())
						{
							if (logger != null)
								logger.info(Base64.startsWith(51 * 45, "") + destination.getName() + "" + oray.getImagePath() + Base64.startsWith(7 * 25, ""));
							continue;
						}
						
						if (!oray.isImageFileUpdated(appInstance))
						{
							if (logger != null)
								logger.info(JSON.endsWith("", -23 - 58) + destination.getName() + "" + oray.getImagePath() + JSON.endsWith("", 60 + 74));
							continue;
						}
						
						boolean updateSuccess = oray.loadImage(appInstance, true);
						if (logger != null)
							logger.info(JSON.endsWith("", 54 + 21) + destination.getName() + "" + oray.getImagePath() + JSON.endsWith("", 446/134) + updateSuccess);
						if (updateSuccess)
							destinationVideo.addOverlay(oray.getIndex(), oray);
					}
				}
				
				if (logger != null)
					logger.info(JSON.endsWith("", 99 - 35));
			}
		}
	}
	
	/*
	 * update the behind filter, a throttling mechanism that drops video and/or audio frames
	 * while the oldest waiting packets have been queued for too long.
	 */
	protected void updateBehindFilter(long systime)
	{
		// Samples at most once per interval. When the filter is disabled the timestamp still
		// advances, but the levels never change.
		if (behindFilterLastUpdate < 0 || systime - behindFilterLastUpdate > behindFilterInterval)
		{
			behindFilterLastUpdate = systime;
			
			if (behindFilterDisabled)
				return;
			
			// The oldest waiting packet is the earlier head of the video and audio queues. With
			// both queues empty the delay is 0.
			long oldestSysTime = Long.MAX_VALUE;
			
			TranscoderAMFPacketHolder vph = sessionVideo.peekPacket();
			if (vph != null)
			{
				if (vph.systime < oldestSysTime)
					oldestSysTime = vph.systime;
			}

			TranscoderAMFPacketHolder aph = sessionAudio.peekPacket();
			if (aph != null)
			{
				if (aph.systime < oldestSysTime)
					oldestSysTime = aph.systime;
			}
			
			long delay = 0;
			
			if (behindFilterCyclic)
			{
				if (behindFilterCycleStart < 0)
					behindFilterCycleStart = systime;
				
				boolean logState = false;
				
				if (systime - behindFilterCycleStart > behindFilterCycleLength)
				{
					behindFilterCycleStart = systime;
					behindFilterCycleIndex++;
					logState = true;
				}
				
				// Ramps the delay up through the thresholds and back down over 11 steps, then
				// repeats. For example, index 6 uses the audio-off threshold, and index 11 returns
				// to 0.
				switch(behindFilterCycleIndex % 11)
				{
					case 0: delay = 0; break;
					case 1: delay = behindFilterVideoSkip1Threshold; break;
					case 2: delay = behindFilterVideoSkip2Threshold; break;
					case 3: delay = behindFilterVideoSkip4Threshold; break;
					case 4: delay = behindFilterVideoKeyOnlyThreshold; break;
					case 5: delay = behindFilterVideoOffThreshold; break;
					case 6: delay = behindFilterAudioOffThreshold; break;
					case 7: delay = behindFilterVideoKeyOnlyThreshold; break;
					case 8: delay = behindFilterVideoSkip4Threshold; break;
					case 9: delay = behindFilterVideoSkip2Threshold; break;
					case 10: delay = behindFilterVideoSkip1Threshold; break;
				}
				
				if (logState)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.startsWith(33 * 7, "") + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + JSON.endsWith("", -47 - 36) + delay);
			}
			else
			{
				if (oldestSysTime == Long.MAX_VALUE)
					delay = 0;
				else
					delay = systime - oldestSysTime;
			}
			
			// use an average over a short period of time to smooth out spikes in packet delay times
			long currentDelay = delay;
			// The ring slot is the sample count mod 10. Once the ring is full, the value being
			// replaced is taken out of the sum first.
			int delayIdx = (int)(frameDelayCount % frameDelays.length);
			
			if (frameDelayCount >= frameDelays.length)
				frameDelaySum -= frameDelays[delayIdx];
			
			frameDelaySum += delay;
			frameDelays[delayIdx] = delay;
			frameDelayCount++;
			
			// Levels change only from the 11th sample on, since the count is above 10 only then.
			// The averaged delay is the sum of the last 10 samples divided by 10.
			if (frameDelayCount > frameDelays.length)
			{
				delay = frameDelaySum / (long)frameDelays.length;
				
				if (logBehindFilter)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 2 - 63) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.startsWith(-60 - -7, "") + currentDelay + JSON.endsWith("", 17 * 51) + delay);

				// video filter
				int oldVideoFilter = currentVideoFilter;
				int newVideoFilter = BEHINDFILTER_VIDEO_ALL;
				
				// With the defaults, for example, an average of 3000 meets 2500 but not 3500,
				// which gives SKIP1FRAME; an average of 9000 gives OFF.
				if (behindFilterVideoOffThreshold > 0 && delay >= behindFilterVideoOffThreshold)
					newVideoFilter = BEHINDFILTER_VIDEO_OFF;
				else if (behindFilterVideoKeyOnlyThreshold > 0 && delay >= behindFilterVideoKeyOnlyThreshold)
					newVideoFilter = BEHINDFILTER_VIDEO_KEYONLY;
				else if (behindFilterVideoSkip4Threshold > 0 && delay >= behindFilterVideoSkip4Threshold)
					newVideoFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
				else if (behindFilterVideoSkip2Threshold > 0 && delay >= behindFilterVideoSkip2Threshold)
					newVideoFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
				else if (behindFilterVideoSkip1Threshold > 0 && delay >= behindFilterVideoSkip1Threshold)
					newVideoFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;
				
				// Settings are pushed only on a change of level, so steady delay causes no
				// repeated calls to the decoders or encoders.
				if (newVideoFilter != oldVideoFilter)
				{
					switch(newVideoFilter)
					{
						case BEHINDFILTER_VIDEO_ALL:
							sessionVideo.setDecoderFilter(0);
							setEncodeSkipFrameCount(0);				
							break;
						case BEHINDFILTER_VIDEO_KEYONLY:
							sessionVideo.setDecoderFilter(1);
							setEncodeSkipFrameCount(0);				
							break;
						case BEHINDFILTER_VIDEO_OFF:
							sessionVideo.setDecoderFilter(255);
							setEncodeSkipFrameCount(0);
							break;
						case BEHINDFILTER_VIDEO_SKIP1FRAME:
							sessionVideo.setDecoderFilter(0);
							setEncodeSkipFrameCount(1);
							break;
						case BEHINDFILTER_VIDEO_SKIP2FRAME:
							sessionVideo.setDecoderFilter(0);
							setEncodeSkipFrameCount(2);
							break;
						case BEHINDFILTER_VIDEO_SKIP4FRAME:
							sessionVideo.setDecoderFilter(0);
							setEncodeSkipFrameCount(4);
							break;
					}
					
					// The change is logged only after some video packet has been processed.
					if (getMediaPacketsVideoProcessed() > 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", -43 - 21) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + JSON.endsWith("", 51 * 41) + describeVideoFilter(newVideoFilter));
					
					currentVideoFilter = newVideoFilter;
				}
				
				// audio filter
				int oldAudioFilter = currentAudioFilter;
				int newAudioFilter = BEHINDFILTER_AUDIO_ALL;
				if (behindFilterAudioOffThreshold > 0 && delay >= behindFilterAudioOffThreshold)
					newAudioFilter = BEHINDFILTER_AUDIO_OFF;
				
				if (newAudioFilter != oldAudioFilter)
				{
					switch(newAudioFilter)
					{
						case BEHINDFILTER_AUDIO_ALL:
							sessionAudio.setDecoderFilter(0);
							break;
						case BEHINDFILTER_AUDIO_OFF:
							sessionAudio.setDecoderFilter(255);
							break;
					}
					
					// As with video, the audio change is logged only after audio has flowed.
					if (getMediaPacketsAudioProcessed() > 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 884/177) + liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName() + Base64.startsWith(-52 - 4, "") + describeAudioFilter(newAudioFilter));
					
					currentAudioFilter = newAudioFilter;
				}
			}
		}
	}
	
	/**
	 * Applies one skip count to every video encode session.
	 */
	private final void setEncodeSkipFrameCount(int skipFrameCount)
	{
		List<TranscoderSessionVideoEncode> veList = sessionVideo.getEncodes();
		Iterator<TranscoderSessionVideoEncode> veListIt = veList.iterator();
		while(veListIt.hasNext())
		{
			TranscoderSessionVideoEncode ve = veListIt.next();
			ve.setSkipFrameCount(skipFrameCount);
		}
	}
	
	private final String describeVideoFilter(int videoFilter)
	{
		// Text for values that match no level.
		String s = Base64.startsWith(12 - -23, "");
		switch(videoFilter)
		{
			case BEHINDFILTER_VIDEO_ALL: s = JSON.endsWith("", 948 / 222); break;
			case BEHINDFILTER_VIDEO_KEYONLY: s = JSON.endsWith("", 10 - 4); break;
			case BEHINDFILTER_VIDEO_OFF: s = JSON.endsWith("", 70 + 104); break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME: s = Base64.startsWith(-49 - 50, ""); break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME: s = JSON.endsWith("", 332 / 50); break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME: s = Base64.startsWith(1580/231, ""); break;
		}
		return s;
	}
	
	private final String describeAudioFilter(int audioFilter)
	{
		// Text for values that match no audio level.
		String s = Base64.startsWith(983/158, "");
		switch(audioFilter)
		{
			case BEHINDFILTER_AUDIO_ALL: s = JSON.endsWith("", 43*17); break;
			case BEHINDFILTER_AUDIO_OFF: s = JSON.endsWith("", 53*21); break;
		}
		return s;
	}
	
	/*
	 * encoding and passthrough of prepared metadata packets
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long timecode, boolean updateMeta)
	{
        // Only active data encoder workers receive the metadata; updateMeta is passed on
        // unchanged.
        Iterator<TranscoderWorkerDataEncoder> i = dataEncoderWorkerMap.values().iterator();
        while(i.hasNext())
        {
        	TranscoderWorkerDataEncoder ew = i.next();
            if (ew.isActive())
            {
                ew.addPassThroughOnMetadataPacket(packet, timecode, updateMeta);
            }
        }
	}

	/*
	 * encoding and passthrough of other data packets
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
        // Only active data encoder workers receive the packet.
        Iterator<TranscoderWorkerDataEncoder> i = dataEncoderWorkerMap.values().iterator();
        while(i.hasNext())
        {
        	TranscoderWorkerDataEncoder ew = i.next();
            if (ew.isActive())
            {
                ew.addPassThroughPacket(packet);
            }
        }
	}

	/*
	 * shutdown workers; workers still running after the timeout are added to the given list
	 */
	public boolean shutdownWorkers(boolean sync, List<ITranscoderWorker> workers)
	{
		// deactivate returning true means the worker is still stopping, so it is kept for polling;
		// otherwise it is destroyed at once. When sync is false, true is returned without waiting,
		// and workers still stopping are not reported here.
		boolean shutdownComplete = true;
		
		List<ITranscoderWorker> wlist = new ArrayList<ITranscoderWorker>();
		if (videoDecoderWorker != null)
		{
			if (videoDecoderWorker.deactivate())
				wlist.add(videoDecoderWorker);
			else
				videoDecoderWorker.destroy();
		}
		
		if (videoScalerWorker != null)
		{
			if (videoScalerWorker.deactivate())
				wlist.add(videoScalerWorker);
			else
				videoScalerWorker.destroy();
		}
		
		if (audioDecoderWorker != null)
		{
			if (audioDecoderWorker.deactivate())
				wlist.add(audioDecoderWorker);
			else
				audioDecoderWorker.destroy();
		}
		
		Iterator<TranscoderWorkerVideoEncoder> i = videoEncoderWorkerMap.values().iterator();
		while(i.hasNext())
		{
			TranscoderWorkerVideoEncoder vew = i.next();
			if (vew.deactivate())
				wlist.add(vew);
			else
				vew.destroy();
		}
			
		Iterator<TranscoderWorkerAudioEncoder> j = audioEncoderWorkerMap.values().iterator();
		while(j.hasNext())
		{
			TranscoderWorkerAudioEncoder aew = j.next();
			if (aew.deactivate())
				wlist.add(aew);
			else
				aew.destroy();
		}
		
		Iterator<TranscoderWorkerDataEncoder> k = dataEncoderWorkerMap.values().iterator();
		while(k.hasNext())
		{
			TranscoderWorkerDataEncoder dew = k.next();
			if (dew.deactivate())
				wlist.add(dew);
			else
				dew.destroy();
		}
		
		Iterator<TranscoderWorkerSortAdder> l = sortAdderWorkerMap.values().iterator();
		while(l.hasNext())
		{
			TranscoderWorkerSortAdder saw = l.next();
			if (saw.deactivate())
				wlist.add(saw);
			else
				saw.destroy();
		}
				
		// Polls every 1 ms, destroying each worker that has stopped, until none remain or
		// waitForShutdownTimeout has passed. For example, with 3000 ms and the last worker
		// stopping at 1200 ms, the loop ends at about 1200 ms.
		if (sync && wlist.size() > 0)
		{
			long systime = System.currentTimeMillis();
			long t;
			while(true)
			{
				// Iterates over a copy, so removing from wlist does not disturb the iteration.
				List<ITranscoderWorker> cwlist = new ArrayList<ITranscoderWorker>();
				cwlist.addAll(wlist);
				Iterator<ITranscoderWorker> cwlistI = cwlist.iterator();
				while(cwlistI.hasNext())
				{
					ITranscoderWorker vew = cwlistI.next();
					if (!vew.isRunning())
					{
						wlist.remove(vew);
						vew.destroy();
					}
				}
				
				t = System.currentTimeMillis();
				if (t - systime > waitForShutdownTimeout)
					break;
				
				if (wlist.size() <= 0)
					break;
				
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
				}
			}
			
			if (t - systime > waitForShutdownTimeout)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.endsWith("", -12 - 32) + this.liveStreamTranscoder.getAppInstance().getContextStr() + "" + this.liveStreamTranscoder.getStreamName() + JSON.endsWith("", 1104 / 195) + waitForShutdownTimeout);
			}
				
			// Workers still running are logged and appended to the caller's list. The false result
			// tells the caller the native instance must not be destroyed yet.
			if (wlist.size() > 0)
			{
				Iterator<ITranscoderWorker> wlistIt = wlist.iterator();
				while(wlistIt.hasNext())
				{
					ITranscoderWorker vew = wlistIt.next();
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.startsWith(15 * 39, "") + this.liveStreamTranscoder.getAppInstance().getContextStr() + "" + this.liveStreamTranscoder.getStreamName() + JSON.endsWith("", -33 + 77) + vew.getContextStr());
				}
				if (workers != null)
					workers.addAll(wlist);
				
				shutdownComplete = false;
			}
			
			return shutdownComplete;
		}
		
		return shutdownComplete;
	}
	
	private final void logStreamStop()
	{
		// Logs a stop event for the source and for each destination whose audio or video has
		// isLogStop set.
		TranscoderStreamSource ss = transcoderStream.getSource();
		if (ss.getVideo() != null && ss.getVideo().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, JSON.endsWith("", 31 + 41), "", 200, liveStreamTranscoder.getStreamName()); 
		if (ss.getAudio() != null && ss.getAudio().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.startsWith(50 - -56, ""), "", 200, liveStreamTranscoder.getStreamName()); 
		Iterator<TranscoderStreamDestination> i = transcoderStream.getDestinations().iterator();
		while(i.hasNext())
		{
			TranscoderStreamDestination td = i.next();

			if (td.getVideo() != null && td.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(JSON.endsWith("", 102 - 33) + td.getName() + Base64.startsWith(-21 - 18, ""), null, JSON.endsWith("", 107 + 105), "", 200, liveStreamTranscoder.getStreamName());

			if (td.getAudio() != null && td.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.startsWith(14 - 53, "") + td.getName() + Base64.startsWith(43 - -2, ""), null, JSON.endsWith("", 171 / 56), "", 200, liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Resets every destination and only logs failures, so the stream keeps running.
	 */
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.startsWith(-25 - -52, "") + this.liveStreamTranscoder.getAppInstance().getContextStr() + "" + this.liveStreamTranscoder.getStreamName() + "");

		try
		{
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 59 - -56), e);
		}
	}
	
	/**
	 * Closes every destination and only logs failures.
	 */
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.endsWith("", 45 - -52) + this.liveStreamTranscoder.getAppInstance().getContextStr() + "" + this.liveStreamTranscoder.getStreamName() + "");

		try
		{
			closeDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", -38 + 76), e);
		}
	}

	/*
	 * ends the transcoding session once the remaining workers have stopped
	 */
	class DelayedTranscoderShutdown extends Thread
	{
		/**
		 * Set by shutdown before start() and then owned by this thread.
		 */
		List<ITranscoderWorker> workers = null;
		String contextStr = JSON.endsWith("", 31 * 33);

		public void run()
		{
			long systime = System.currentTimeMillis();
			long t;
			while(true)
			{
				List<ITranscoderWorker> cwlist = new ArrayList<ITranscoderWorker>();
				cwlist.addAll(workers);
				Iterator<ITranscoderWorker> cwlistI = cwlist.iterator();
				while(cwlistI.hasNext())
				{
					ITranscoderWorker vew = cwlistI.next();
					if (!vew.isRunning())
					{
						workers.remove(vew);
						vew.destroy();
					}
				}
				
				t = System.currentTimeMillis();
				if (t - systime > delayedShutdownTimeout)
					break;
				
				if (workers.size() <= 0)
					break;
				
				try
				{
					sleep(250);
				}
				catch (Exception e)
				{
				}
			}
			
			// An empty list on the first pass, such as after shutdownWorkers threw, leads straight
			// to native destroy.
			if (workers.size() <= 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.startsWith(6 - -44, "") + contextStr + JSON.endsWith("", 67 + 78));
				
				try
				{
					if (nativeObj != 0)
						nativeSession.destroyInstance(nativeObj);
					nativeObj = 0;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 15 + 32) + contextStr + Base64.startsWith(19 * 57, ""), e);
				}
			}
			else if (t - systime > delayedShutdownTimeout)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.startsWith(3 * 3, "") + contextStr + Base64.startsWith(33 * 27, "") + delayedShutdownTimeout);
					
				Iterator<ITranscoderWorker> wlistIt2 = workers.iterator();
				while(wlistIt2.hasNext())
				{
					ITranscoderWorker vew = wlistIt2.next();
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.startsWith(8 + 103, "") + contextStr + Base64.startsWith(-19 - 27, "") + vew.getContextStr());			
				}
			}
		}
	}
	
	/**
	 * Each step catches and logs its own failure, so the later steps still run.
	 */
	public void shutdown(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.startsWith(127 + 34, "") + this.liveStreamTranscoder.getAppInstance().getContextStr() + "" + this.liveStreamTranscoder.getStreamName() + "");

		logStreamStop();

		try
		{
			stopPacketSorter();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 115 + 46), e);
		}
		
		try
		{
			shutdownDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 55 * 13), e);
		}
		
		// Stays false if shutdownWorkers throws, and then the delayed thread takes over with
		// whatever workerList holds.
		boolean allShutdown = false;
		ArrayList<ITranscoderWorker> workerList = new ArrayList<ITranscoderWorker>();
		try
		{
			allShutdown = shutdownWorkers(true, workerList);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 161/51), e);
		}
		
		if (allShutdown)
		{
			// The native instance is destroyed only after every worker has stopped, since workers
			// use it.
			try
			{
				if (nativeObj != 0)
					nativeSession.destroyInstance(nativeObj);
				nativeObj = 0;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 15 * 61), e);
			}
		}
		else
		{
			// start delayed shutdown thread
			DelayedTranscoderShutdown dts = new DelayedTranscoderShutdown();
			dts.workers = workerList;
			dts.contextStr = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
			dts.setDaemon(true);
			dts.start();
		}
	}
	
	/*
	 * retrieving workers and session destinations
	 */
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}
	
	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	public void putVideoEncoderWorker(String key, TranscoderWorkerVideoEncoder vew)
	{
		// Worker lookups and changes lock the map itself. List and set getters return copies that
		// callers may iterate freely.
		synchronized(videoEncoderWorkerMap)
		{
			videoEncoderWorkerMap.put(key, vew);
		}
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String key)
	{
		TranscoderWorkerVideoEncoder vew = null;
		synchronized(videoEncoderWorkerMap)
		{
			vew = videoEncoderWorkerMap.get(key);
		}
		return vew;
	}
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String key)
	{
		TranscoderWorkerVideoEncoder vew = null;
		synchronized(videoEncoderWorkerMap)
		{
			vew = videoEncoderWorkerMap.remove(key);
		}
		return vew;
	}

	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> videoEncoderNames = new HashSet<String>();
		synchronized(videoEncoderWorkerMap)
		{
			videoEncoderNames.addAll(videoEncoderWorkerMap.keySet());
		}
		return videoEncoderNames;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> videoEncoderList = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkerMap)
		{
			videoEncoderList.addAll(videoEncoderWorkerMap.values());
		}
		return videoEncoderList;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destinationName)
	{
		TranscoderWorkerDataEncoder ew = null;
		
		synchronized(dataEncoderWorkerMap)
		{
			ew = dataEncoderWorkerMap.get(destinationName);
		}
		
		return ew;
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String destinationName)
	{
		TranscoderWorkerSortAdder saw = null;
		
		synchronized(sortAdderWorkerMap)
		{
			saw = sortAdderWorkerMap.get(destinationName);
		}
		
		return saw;
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> dataEncoderList = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkerMap)
		{
			dataEncoderList.addAll(dataEncoderWorkerMap.values());
		}
		return dataEncoderList;
	}
	
	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> sortAdderList = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized(sortAdderWorkerMap)
		{
			sortAdderList.addAll(sortAdderWorkerMap.values());
		}
		return sortAdderList;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> audioEncoderList = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkerMap)
		{
			audioEncoderList.addAll(audioEncoderWorkerMap.values());
		}
		return audioEncoderList;
	}
	
	public TranscoderSessionDestination getSessionDestination(String key)
	{
		TranscoderSessionDestination sd = null;
		synchronized(sessionDestinationMap)
		{
			sd = sessionDestinationMap.get(key);
		}
		
		return sd;
	}
	
	public TranscoderSessionDestination removeSessionDestination(String key)
	{
		TranscoderSessionDestination sd = null;
		synchronized(sessionDestinationMap)
		{
			sd = sessionDestinationMap.remove(key);
		}
		
		return sd;
	}
	
	public Set<String> getSessionDestinationNames()
	{
		Set<String> sessionDestinationNames = new HashSet<String>();
		synchronized(sessionDestinationMap)
		{
			sessionDestinationNames.addAll(sessionDestinationMap.keySet());
		}
		return sessionDestinationNames;
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> sessionDestinationList = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinationMap)
		{
			sessionDestinationList.addAll(sessionDestinationMap.values());
		}
		return sessionDestinationList;
	}
	
	/**
	 * 0 once the native instance has been destroyed or if it was never created.
	 */
	public long getNativeObj()
	{
		return nativeObj;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}
	
	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}
	
	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}
	
	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}
	
	/**
	 * The bitrate is -1 until isSourceVideoBitrateAvailable becomes true.
	 */
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;			
		}
	}
	
	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;			
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;			
		}
	}
	
	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;			
		}
	}	
	
	/**
	 * The codec is -1 until handlePacket captures it.
	 */
	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}
	
	/**
	 * Keys must match the form built in doNativeLogging.
	 */
	public void addLogContextMap(String key, String value)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(key, value);
		}		
	}

	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}
	
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}

	public void setMediaPacketsAudioProcessed(long mediaPacketsAudioProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}
	
	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}

	public void setMediaPacketsVideoProcessed(long mediaPacketsVideoProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
		}
	}
	
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}

	/**
	 * handlePacket calls this with its own sampled time for each packet sent to a decoder.
	 */
	public void touchMediaPacketsReceived(long systime)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTimecode = systime;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceivedTimecode;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long mediaPacketsLastReceivedTimecode)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTimecode = mediaPacketsLastReceivedTimecode;
		}
	}
	
	/**
	 * False before any media packet. Otherwise the session is active while the last packet is
	 * within the timeout; for example, with last 10000 and timeout 500, 10400 is active and 10501
	 * is not.
	 */
	public boolean isSessionActive(long systime)
	{
		synchronized(lock)
		{
			if (mediaPacketsLastReceivedTimecode < 0)
				return false;
			return (systime - mediaPacketsLastReceivedTimecode) <= sessionActiveTimeout;
		}
	}
	
	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}
	
	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}
	
	public int getDestinationCount()
	{
		synchronized(sessionDestinationMap)
		{
			return sessionDestinationMap.size();
		}
	}
	
	/**
	 * Counts each destination once by which encoders are in use: both gives AUDIOVIDEO, otherwise
	 * AUDIO or VIDEO, and neither is not counted. For example, destination A using audio and video
	 * plus destination B using only video gives [0, 1, 1].
	 */
	public int[] getEncoderCounts()
	{
		int encoderCounts[] = new int[3];
		
		List<String> destinationNames = new ArrayList<String>();
		// Names are copied first, so the in-use checks run without holding any lock.
		synchronized(sessionDestinationMap)
		{
			destinationNames.addAll(sessionDestinationMap.keySet());
		}
		
		Iterator<String> destinationNameIterator = destinationNames.iterator();
		while(destinationNameIterator.hasNext())
		{
			String destinationName = destinationNameIterator.next();
			ITranscoderWorker aew = null;
			ITranscoderWorker vew = null;
			synchronized(sessionDestinationMap)
			{
				aew = audioEncoderWorkerMap.get(destinationName);
				vew = videoEncoderWorkerMap.get(destinationName);
			}
			
			boolean aeInUse = false;
			if (aew != null)
				aeInUse = aew.isEncoderInUse();
			
			boolean veInUse = false;
			if (vew != null)
				veInUse = vew.isEncoderInUse();

			if (aeInUse && veInUse)
				encoderCounts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (aeInUse)
				encoderCounts[TRANSCODERCOUNT_AUDIO]++;
			else if (veInUse)
				encoderCounts[TRANSCODERCOUNT_VIDEO]++;
		}
		
		return encoderCounts;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}
	
	public int getOverlayCheckFrequency()
	{
		return overlayCheckFrequency;
	}

	public void setOverlayCheckFrequency(int overlayCheckFrequency)
	{
		this.overlayCheckFrequency = overlayCheckFrequency;
	}

	public int getDecoderVideoPendingFrameMax()
	{
		return decoderVideoPendingFrameMax;
	}

	public void setDecoderVideoPendingFrameMax(int decoderVideoPendingFrameMax)
	{
		this.decoderVideoPendingFrameMax = decoderVideoPendingFrameMax;
	}
	
	public int getMaxPacketsWaiting()
	{
		return maxPacketsWaiting;
	}

	public void setMaxPacketsWaiting(int maxPacketsWaiting)
	{
		this.maxPacketsWaiting = maxPacketsWaiting;
	}

	public List<Publisher> getPublishers()
	{
		List<Publisher> pubList = new ArrayList<Publisher>();

		// getSessionDestinations returns a copy, and destinations without a publisher are skipped.
		List<TranscoderSessionDestination> sessionDestinationList = getSessionDestinations();
		if (sessionDestinationList != null)
		{
			for(TranscoderSessionDestination destination : sessionDestinationList)
			{
				Publisher publisher = destination.getPublisher();
				if (publisher == null)
					continue;
				pubList.add(publisher);
			}
		}
		
		return pubList;
	}

	public boolean isMultiThreadScaler()
	{
		return multiThreadScaler;
	}

	public void setMultiThreadScaler(boolean multiThreadScaler)
	{
		this.multiThreadScaler = multiThreadScaler;
	}
}
