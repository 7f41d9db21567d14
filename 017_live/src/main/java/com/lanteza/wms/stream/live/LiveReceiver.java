/*
 * Assembles a live stream's audio, video and data packets from fragments into AMFPackets, stamps
 * each with a timecode and sequence number, and publishes them in batches to an atomically swapped
 * play-packet list that readers poll. tryFlush decides when a batch is due: either the stream
 * timecode or the wall clock has moved by flushInterval. flushPackets then appends the new
 * packets, trims the list to maximumLiveLatency and can wake players through ThreadedNotify on a
 * thread pool. Codec config packets are kept in timecode-keyed maps, so later lookups pick the
 * config in force at a given time. Each finished packet also goes to packetizer, transcoder and
 * DVR runners, which initPacketizers creates lazily; until the stream has a name, those calls wait
 * as PacketizerDelayHolder entries. init must run before any packet method, and resetTimecodes or
 * close clear the timing state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver {

	/**
	 * Default for sortPackets when the stream properties don't override it; with false, packets
	 * are published in arrival order.
	 */
	public static final boolean DEFAULT_SORTPACKETS = false;
	/**
	 * Default window handed to packetSorter.getPackets together with the current wall time when
	 * sorting is enabled.
	 */
	public static final int DEFAULT_SORTBUFFERSIZE = 250;

	/**
	 * Debug baselines for each packet type. For the first 30 packets of a type, the wall time and
	 * timecode are overwritten on every packet, so the baseline ends up being the 30th packet.
	 * After that, each packet logs how far its expected wall time (baseline wall time plus
	 * timecode delta) is from the actual time. lastFlushTimecode holds the wall time of the
	 * previous flush, not a stream timecode.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoTimecode = -1;
		int videoCount = 0;
		long audioWallTime = -1;
		long audioTimecode = -1;
		int audioCount = 0;		
		long dataWallTime = -1;
		long dataTimecode = -1;
		int dataCount = 0;		
		long lastFlushTimecode = -1;
	}
	/**
	 * Non-null only when init saw the enabling property or debug logging with debugTimecodes.
	 * resetTimecodes and close replace it, so the 30-packet baseline starts over.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
	/**
	 * When set, debug timing lines are written only for the stream with exactly this name; null
	 * means every stream.
	 */
	private String debugStreamName = null;
	
	/**
	 * Controls whether wrapped metadata data packets are also queued for players. When false they
	 * only update the merged metadata.
	 */
	private boolean forwardWrapped = false;
	/**
	 * When true, the data packet's payload is replaced by the merged metadata before it is queued,
	 * and it is queued even if it arrived wrapped.
	 */
	private boolean rewriteMetadata = false;
	private boolean logDataPackets = false;

	/**
	 * Runnable that wakes everything that plays this stream. Each loop removes one token from
	 * notifyQueue, then calls doIdle on every play stream's client and on every RTSP play session
	 * whose stream name matches. processingCompleted is read and written only under the
	 * notifyQueue lock, both here and in queueNotify. That means a token added while run is
	 * finishing either gets consumed or causes queueNotify to schedule a new run. At most one run
	 * drains the queue at a time.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		/**
		 * Holds null tokens; only the count matters, one wake-up pass per flush that queued a
		 * token.
		 */
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}
		
		public void run()
		{
			while(true)
			{
				// The empty check and the setting of processingCompleted share one lock with
				// queueNotify, which closes the window where a token could be queued with no
				// runner scheduled.
				synchronized(notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						break;
					}
					else
						notifyQueue.remove(0);
				}

				// The players are looked up again for every token, so players that joined since
				// the last pass are woken too.
				List list = appInstance.getPlayStreamsByName(stream.getName());
				if (list != null)
				{
					Iterator<IMediaStream> iter = list.iterator();
					while(iter.hasNext())
					{
						IMediaStream playStream = iter.next();
						// Assumes every play stream's client is a Client, because doIdle is called
						// on that concrete type.
						Client playClient = (Client)playStream.getClient();
						playClient.doIdle();
					}
				}
				
				// Only RTSP sessions in play mode whose stream name equals this stream are woken;
				// a null name is skipped.
				List<RTPSession> rtpSessions = appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
					String streamName = stream.getName();
					Iterator<RTPSession> iter = rtpSessions.iterator();
					while(iter.hasNext())
					{
						RTPSession rtpSession = iter.next();
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null && rtpStream.isModePlay())
						{
							String rtpStreamName = rtpStream.getStreamName();
							if (rtpStreamName == null || !rtpStreamName.equals(streamName))
								continue;
							
							rtpSession.doIdle();
						}
					}
				}
			}
		}
	};

	/**
	 * Obtained once, on the first packet of any type. While it reports invalid, every add*Data
	 * call returns before assembling anything.
	 */
	private LicenseHolder licenseHolder = null;
	/**
	 * Read and cleared under licenseLock, so only the first of several concurrent audio, video or
	 * data calls runs the license step.
	 */
	private boolean firstPacketCheck = true;
	private Object licenseLock = new Object();
	/**
	 * Serialises tryFlush, so the flush-timing fields and flushPackets are never run by two
	 * threads at once.
	 */
	private Object timeLock = new Object();

	private IMediaStream stream = null;
	/**
	 * Completed packets waiting for the next flush. It is used only when sorting is off; with
	 * sorting on, packets go to packetSorter instead.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest key frame received since the last unsorted flush. flushPackets moves it into
	 * lastKeyFrameRef.
	 */
	private AMFPacket pendingKeyFrame = null;
	/**
	 * Packet currently being assembled from fragments. It is null between packets and set back to
	 * null once the packet completes, even if processing threw.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Counts accepted packets of all three types. With sorting off it becomes the packet's seq;
	 * with sorting on, sortedSeq numbers packets in release order instead.
	 */
	private long packetSeq = 0;
	private long sortedSeq = 0;
	/**
	 * Milliseconds of stream timecode kept in the play list. trim drops packets older than newest
	 * timecode minus this value.
	 */
	private int maximumLiveLatency = 8000;		//8 seconds
	/**
	 * Together with maximumLiveLatency this caps the list size in a forced trim: 200 * 8000 / 1000
	 * = 1600 packets.
	 */
	private int maxPacketsPerSecond = 200;		//200 packets per second
	/**
	 * Source id passed to each new audio, video and data AMFPacket.
	 */
	private int src = 0;
	/**
	 * Added to every incoming audio (or video) timecode before any other use; both come from
	 * stream properties and default to 0.
	 */
	private int audioTimecodeOffset = 0;
	private int videoTimecodeOffset = 0;
 	
	/**
	 * lastReceived* hold the timecode of the last accepted packet of each type. flushPackets
	 * copies them into lastFlush*, and getPlayPackets copies those into lastSent*, so the three
	 * sets trail each other.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	/**
	 * The vhost pool that runs ThreadedNotify; it is only used when threadedNotifyEnabled is set.
	 */
	private ThreadPool threadPool = null;
	private boolean threadedNotifyEnabled = false;

	private boolean sortPackets = DEFAULT_SORTPACKETS;
	private int sortBufferSize = DEFAULT_SORTBUFFERSIZE;
	/**
	 * Created in init when sorting is enabled and replaced by resetTimecodes. Its contents are
	 * drained by flushPackets.
	 */
	private LiveReceiverPacketSorter packetSorter = null;
	
	/**
	 * Milliseconds that either the stream timecode or the wall clock must advance before a
	 * non-forced flush happens.
	 */
	private int flushInterval = 50;
	/**
	 * Highest timecode passed to a non-forced tryFlush since the last reset; it may lag a newer
	 * packet that was flushed by force.
	 */
	private long latestTimecode = -1;
	private long lastFlushTimecode = -1;
	/**
	 * lastFlushCheckTime is the wall time of the latest non-forced check; lastFlushRTTime is the
	 * wall time of the last non-forced flush.
	 */
	private long lastFlushCheckTime = -1;
	private long lastFlushRTTime = -1;

	private boolean debugEnabled = false;
	/**
	 * Wall time and latestTimecode captured at the first flush after a reset. They form the
	 * baseline that later flushes measure timecodeOffset from.
	 */
	private long firstFlushReceivedTC = -1;
	private long firstFlushTime = -1;
	private long lastFlushTime = -1;
	private long lastQueueTime = -1;
	private boolean debugTimecodes = false;
	private long timecodeOffset = 0;		// offset between the flush RT and timecodes 
	
	/**
	 * Number of consecutive trims that removed nothing from the front. The third such trim in a
	 * row forces a deeper cut.
	 */
	private int untrimmedCount = 0;
	private boolean hasTrimmed = false;

	/**
	 * Largest recent timecode across audio and video, with the packetSeq at which it was set.
	 * After more than 10 packets without an update, any timecode replaces it, so the value can
	 * fall after the stream jumps backward.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);
	/**
	 * Published snapshot for players. Each flush builds a new list and swaps it in, so a reader
	 * holding the previous list sees it unchanged by this class.
	 */
	private AtomicReference<List> playPackets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> playPacketsBackup = new AtomicReference<List>(new ArrayList());
	/**
	 * Newest key frame that has been published by a flush.
	 */
	private AtomicReference<AMFPacket> lastKeyFrameRef = new AtomicReference<AMFPacket>(null);
	/**
	 * Latest merged metadata packet. onStreamStart hands it to new players, and the next metadata
	 * merge uses it as the base.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	private ThreadedNotify threadedNotify = null;

	/**
	 * Set by the two-byte sequence control video packets. While holdTimecode is true, video
	 * packets are neither timestamped nor queued.
	 */
	private boolean holdTimecode = false;
	private boolean releaseTimecode = false;
	/**
	 * Maps timecode to the audio config packet that took effect there. A null value marks a switch
	 * to a codec with no config packet. Lookups return the entry at or before a given timecode.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Mirrors the map size so trim can test for more than 10 entries without taking the map lock.
	 */
	private int audioCodecConfigCount = 0;
	/**
	 * For codecs that have no config packet, codec info is sent once, on the first packet after a
	 * reset, and these flags guard that.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;

	/**
	 * Most recent audio config packet, or null after a switch to a codec without one. It is only
	 * used to detect that switch.
	 */
	private AtomicReference<AMFPacket> audioCodecConfigPacket = new AtomicReference<AMFPacket>(null);	

	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> videoCodecConfigPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * These stay null unless initPacketizers found at least one packetizer, transcoder or DVR
	 * recorder for this stream. Each handler call checks for null.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Codec ids of the latest packets, -1 until one arrives. They are read and written under the
	 * matching codec-config map lock.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	private boolean logKeyFrameInfo = false;

	/**
	 * Optional H.264/H.265 repairs read from properties: rewrite the FLV frame type from the NAL
	 * data, fix mixed start codes and lengths, and add missing AUD, SPS and PPS units.
	 */
	private boolean fixFrameType = false;
	private boolean fixNALStartcodes = false;
	/**
	 * Mode value passed through to H264Utils.fixH264VideoNALLenStartcodeMix.
	 */
	private int nalFixMode = 3;
	private boolean injectParamSets = false;
	
	private boolean logVideoNAL = false;
	
	/**
	 * Runner calls queued while the stream name is still empty. The type codes are 1 metadata, 2
	 * packet, 3 timecode reset, 4 close and 5 shutdown. flushDelayed replays them in arrival
	 * order.
	 */
	private List<PacketizerDelayHolder> delayedCalls = new ArrayList<PacketizerDelayHolder>();
	/**
	 * Stays true until a call sees a non-empty stream name or finds more than 100 queued calls;
	 * after that, calls go straight to the runners.
	 */
	private boolean delayPending = true;
	/**
	 * Each start method runs at most once; initPacketizers clears the flag even when nothing was
	 * found.
	 */
	private boolean needPacketizers = true;
	private boolean needTranscoders = true;
	private boolean needDvrs = true;
	
	/**
	 * Extra data collected by add*ExtraData. It is attached to the next packet of that type when
	 * the packet is created, and then the map is dropped.
	 */
	private Map<String, IAMFPacketExtraData> audioExtraData = null;
	private Map<String, IAMFPacketExtraData> videoExtraData = null;
	private Map<String, IAMFPacketExtraData> dataExtraData = null;
	
	/**
	 * One deferred runner call. type selects the action in flushDelayed; packet, timecode and
	 * wrapped are only filled for the types that use them.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean wrapped = false;

		private PacketizerDelayHolder(int type) {
			this.type = type;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet) {
			this.type = type;
			this.packet = packet;
		}
		
		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean wrapped) {
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.wrapped = wrapped;
		}	
	}
	
	/**
	 * Creates the transcoders named in the stream's transcoder list. Each trimmed, non-empty name
	 * must be allowed by the application's transcoder control and have a definition, and the
	 * transcoder engine must be available. A transcoder is kept only if it exposes a license
	 * holder; it then goes through the license counter step and server registration. It is stored
	 * on the stream and in the local map, and the runner is created only when at least one was
	 * stored.
	 */
	private final void startTranscoders()
	{
		int cnt = 0;
		IVHost vhost = null;
		
		Map liveStreamTranscoders = new HashMap();
		
		String transcode = stream.getLiveStreamTranscoderList();
		if (transcode != null && transcode.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
	
				// Split on a separator into names; each name is trimmed, and names that are empty
				// after trimming are ignored.
				String[] tlist = transcode.replace("","").replace("","").split(JSON.endsWith("", 81 + 15));
	
				for(int i=0;i<tlist.length; i++)
				{
					String transcoderName = tlist[i].trim();
					if (transcoderName.length() > 0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName,stream))
					{
				    	LiveStreamTranscoderItem transcoderDef = liveStreamTranscoderList.getLiveStreamTranscoderDef(transcoderName);
						if (transcoderDef != null && LiveStreamTranscoder.isTranscoderAvailable())
						{
							ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, transcoderDef, 1);
							if (liveStreamTranscoder != null)
							{
								LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
								if (lh != null)
								{
									boolean isValid = false;
									// isValid stays false unless a template is loaded and the
									// license counter accepts the connection. Any exception in the
									// block below also leaves it false.
									if (liveStreamTranscoder.isTemplateLoaded())
									{
										try
										{
											int moduleType = 1;
											
											// Builds per-call byte arrays by XOR-combining a copy
											// of ModuleConnect.lc with bytes from two server-held
											// BigIntegers. These arrays are what the license
											// counter calls take.
											BigInteger bs1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", -66 - 60));
											BigInteger bs2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.startsWith(756 / 113, ""));
											byte[] bsa1 = bs1.toByteArray();
											byte bsa2[] = bs2.toByteArray();
											
											int idx = 0;
	
											byte s[] = new byte[ModuleConnect.lc.length];
											byte js[] = new byte[ModuleConnect.lc.length];
											
											/*
											 * license check for connections
											 */
											System.arraycopy(ModuleConnect.lc,0,s,0,ModuleConnect.lc.length);
											System.arraycopy(ModuleConnect.lc,0,js,0,ModuleConnect.lc.length);
	
											for (idx=0; idx < js.length; idx++ )
											{
												js[idx] ^= bsa1[(idx+11) % bsa1.length];
											}
	
											LicenseCounter wmsLicenseCounter = Server.getInstance().getLicenseCounter(moduleType);
											LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(moduleType);
											
											boolean isLicensed;
											// Validation and accept or reject run under the
											// server-wide counter's lock, so they form one step
											// with respect to other code that locks the same
											// counter.
											synchronized(wmsLicenseCounter)
											{
												isLicensed = appLicenseCounter.validateNewConnection(lh,s);
												if (isLicensed)
												{
													appLicenseCounter.acceptConnection(lh,js);
													isValid = true;
												}
												else
													appLicenseCounter.rejectConnection(lh,0,js);
											}
	
											// Recomputes the expected array and terminates the JVM
											// on the first mismatched byte.
											if (s != null)
											{
												byte ds[] = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc,0,ds,0,ModuleConnect.lc.length);
												for (idx=0; idx < ModuleConnect.lc.length; idx++ )
												{
													ds[idx] ^= bsa2[(idx+3) % bsa2.length];
													ds[idx] ^= bsa1[(idx+8) % bsa1.length];
													ds[idx] ^= bsa2[(idx+2) % bsa2.length];
													ds[idx] ^= bsa1[(idx+1) % bsa1.length];
													if (ds[idx] != s[idx])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.startsWith(17 - -2, "")+s[idx]+""+ds[idx]);
														System.exit(1);
													}
												}
											}
	
											if (js != null)
											{
												byte xs[] = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc,0,xs,0,ModuleConnect.lc.length);
												for (idx=0; idx < ModuleConnect.lc.length; idx++ )
												{
													byte oldVal3 = xs[idx];
													xs[idx] ^= bsa1[(idx+11) % bsa1.length];
													byte oldVal = xs[idx];
													xs[idx] ^= bsa2[(idx+8) % bsa2.length];
													byte oldVal2 = xs[idx];
													if (js[idx] != xs[idx])
													{
														WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 14 + 22)+idx+JSON.endsWith("", 216 / 65)+js[idx]+JSON.endsWith("", -3 - -39)+xs[idx]+Base64.startsWith(-44 - 23, "")+oldVal3+""+oldVal+""+oldVal2+""+JSON.endsWith("", 10 - 59)+bsa1.length+""+bsa2.length+JSON.endsWith("", -29 - 59)+js.length+""+ModuleConnect.lc.length+""+xs.length+"");
														System.exit(1);
													}
												}
											}
	
											// On rejection, a warning is logged from a message
											// template with the application context and stream
											// name filled in.
											if (!isLicensed)
											{
												String tmpnote = ModuleConnect.getN(146);
												tmpnote = RTMPRequestAdapter.fN(tmpnote);
												String contextStr = appInstance.getContextStr();
												tmpnote = tmpnote.replace(Base64.startsWith(45 + 2, ""), contextStr+""+stream.getName());
												WMSLoggerFactory.getLogger(LiveReceiver.class).warn(tmpnote);
											}
										}
										catch(Exception e)
										{
										}
									}
									
									// A transcoder that failed the license step is shut down, and
									// the application is told it was destroyed. Failures in that
									// cleanup are ignored.
									if (!isValid)
									{
										try
										{
											liveStreamTranscoder.shutdown(stream);
											stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
										}
										catch(Exception ee)
										{
											
										}
									}
									
									// Registers the transcoder with the server using another
									// derived byte array, again exiting the JVM if the recomputed
									// check array differs.
									try
									{
										BigInteger bs1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.startsWith(34 - 24, ""));
										BigInteger bs2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.startsWith(253 / 50, ""));
										byte[] bsa1 = bs1.toByteArray();
										byte bsa2[] = bs2.toByteArray();
										
										byte s[] = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc,0,s,0,ModuleConnect.lc.length);
										for (int idx=0; idx < s.length; idx++ )
										{
											s[idx] ^= bsa1[(idx+11) % bsa1.length];
										}
										Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoder, s);

										if (s != null)
										{
											byte ds[] = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc,0,ds,0,ModuleConnect.lc.length);
											for (int idx=0; idx < ModuleConnect.lc.length; idx++ )
											{
												ds[idx] ^= bsa1[(idx+11) % bsa1.length];
												ds[idx] ^= bsa2[(idx+13) % bsa2.length];
												if (s[idx] != ds[idx])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.endsWith("", 15 * 59)+s[idx]+""+ds[idx]);
													System.exit(1);
												}
											}
										}
									}
									catch(Exception es)
									{
									}
									
									// The transcoder is stored on the stream and counted once the
									// steps above have run.
									stream.putLiveStreamTranscoder(transcoderName,liveStreamTranscoder);
									liveStreamTranscoders.put(transcoderName,liveStreamTranscoder);
									cnt++;
								}
							}
						}
					}
				}
			}
		}
		
		// vhost is non-null here, because cnt only grows inside the branch that set it.
		if (cnt > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream,vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveStreamTranscoders);				
		}
	}	
	
	/**
	 * Collects the packetizer names from the stream's packetizer list that the application's
	 * packetizer control allows. Repeater definitions and definitions whose boolean property is
	 * set are skipped. Each name goes into the map with a null value, and the runner receives the
	 * map.
	 */
	private final void startPacketizers()
	{
		int cnt = 0;
		IVHost vhost = null;
		
		Map liveStreamPacketizers = new HashMap();
		
		String packetize = stream.getLiveStreamPacketizerList();
		if (packetize != null && packetize.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
	
				String[] tlist = packetize.replace("","").replace("","").split(JSON.endsWith("", 875 / 134));
	
				for(int i=0;i<tlist.length; i++)
				{
					String packetizerName = tlist[i].trim();
					if (packetizerName.length() > 0)
					{
						if (!appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName,stream))
							continue;
						
				    	LiveStreamPacketizerItem packetizerDef = liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerName);
						// Only definitions that are not repeaters and whose boolean property is
						// unset or false count toward cnt.
						if (packetizerDef != null && (!packetizerDef.isRepeater() && !packetizerDef.getProperties().getPropertyBoolean(JSON.endsWith("", -47 + 103), false)))
						{
							liveStreamPacketizers.put(packetizerName, null);
							cnt++;
						}
					}
				}
			}
		}

		if (cnt > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream,vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(liveStreamPacketizers);
		}
	}
	
	/**
	 * Creates the DVR recorders named in the stream's DVR list that the application's DVR control
	 * allows and that have a definition. Each recorder comes from the stream group and is put on
	 * the stream and in the runner's map; names where no recorder is returned are skipped.
	 */
	private final void startDvrRecorders()
	{
		int cnt = 0;
		IVHost vhost = null;
		
		Map liveStreamDvrRecorders = new HashMap();
		
		String dvrRecorders = stream.getDvrRecorderList();
		if (dvrRecorders != null && dvrRecorders.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();
	
				String[] tlist = dvrRecorders.replace("","").replace("","").split(Base64.startsWith(18 + 102, ""));
	
				for(int i=0;i<tlist.length; i++)
				{
					String dvrRecorderName = tlist[i].trim();
					if (dvrRecorderName.length() > 0)
					{
						if (!appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrRecorderName,stream))
							continue;
						
						if (dvrRecorderList.getDvrRecorderDef(dvrRecorderName) != null)
						{
							ILiveStreamDvrRecorder liveStreamDvr = stream.getStreams().getDvrRecorder(stream.getName(), dvrRecorderName,true);
							if (liveStreamDvr != null)
							{
								stream.putDvrRecorder(dvrRecorderName, liveStreamDvr);
								liveStreamDvrRecorders.put(dvrRecorderName,liveStreamDvr);
								cnt++;
							}
						}
					}
				}
			}
		}
		
		if (cnt > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream,vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(liveStreamDvrRecorders);				
		}
	}
	
	/**
	 * Binds this receiver to its stream and reads the tuning properties. Every other method uses
	 * stream, so this must run first. Each property read falls back to the current field value, so
	 * the defaults above hold when a key is absent. If the stream has no properties, sorting stays
	 * off and packetSorter stays null.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		threadedNotify = new ThreadedNotify(this.stream);
		threadPool = this.stream.getStreams().getVHost().getThreadPool();
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();

		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			threadedNotifyEnabled = props.getPropertyBoolean(JSON.endsWith("", 1487 / 226), threadedNotifyEnabled);
			flushInterval = props.getPropertyInt(Base64.startsWith(24 + 35, ""), flushInterval);
			debugTimecodes = props.getPropertyBoolean(JSON.endsWith("", 136 / 38), debugTimecodes);
			sortPackets = props.getPropertyBoolean(JSON.endsWith("", -4 - -52), sortPackets);
			sortBufferSize = props.getPropertyInt(JSON.endsWith("", 107 - 43), sortBufferSize);
			audioTimecodeOffset = props.getPropertyInt(Base64.startsWith(51 * 59, ""), audioTimecodeOffset);
			videoTimecodeOffset = props.getPropertyInt(Base64.startsWith(23 * 45, ""), videoTimecodeOffset);
			logKeyFrameInfo = props.getPropertyBoolean(Base64.startsWith(847 / 141, ""), logKeyFrameInfo);
			fixFrameType = props.getPropertyBoolean(Base64.startsWith(1691 / 250, ""), fixFrameType);
			fixNALStartcodes = props.getPropertyBoolean(JSON.endsWith("", 45 + 124), fixNALStartcodes);
			nalFixMode = props.getPropertyInt(JSON.endsWith("", 34 + 52), nalFixMode);
			injectParamSets = props.getPropertyBoolean(Base64.startsWith(55 * 57, ""), injectParamSets);
			forwardWrapped = props.getPropertyBoolean(Base64.startsWith(66 + 5, ""), forwardWrapped);
			rewriteMetadata = props.getPropertyBoolean(Base64.startsWith(414 / 68, ""), rewriteMetadata);
			logDataPackets = props.getPropertyBoolean(JSON.endsWith("", 7 - -14), logDataPackets);
			logVideoNAL = props.getPropertyBoolean(JSON.endsWith("", 63 * 33), logVideoNAL);

			// Timecode debugging turns on either through its own property or when debug logging is
			// on and debugTimecodes is set.
			if (props.getPropertyBoolean(JSON.endsWith("", 33 + 114), false) || debugEnabled && debugTimecodes)
			{
				timecodeDebug = new PacketTimecodeDebug();
				debugStreamName = props.getPropertyStr(Base64.startsWith(9 * 41, ""), null);
			}

			// Non-zero timecode offsets are logged with the stream source, because they shift
			// every timecode that follows.
			if (audioTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.startsWith(39 * 29, "")+this.stream.getSrc()+Base64.startsWith(540 / 157, "")+audioTimecodeOffset);

			if (videoTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.endsWith("", -25 - 57)+this.stream.getSrc()+JSON.endsWith("", -29 - -58)+videoTimecodeOffset);

			// The sorter is only created when sorting is on at init; the add*Data methods rely on
			// it whenever sortPackets is true.
			if (sortPackets)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.startsWith(31 * 63, "")+this.stream.getSrc()+JSON.endsWith("", 10 - 36)+sortBufferSize);
			}
		}

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.endsWith("", 611 / 141)+stream.getContextStr()+Base64.startsWith(49 * 49, "")+threadedNotifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.startsWith(1310 / 214, "")+stream.getContextStr()+Base64.startsWith(2 - 56, "")+flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.endsWith("", 42 - -23)+stream.getContextStr()+JSON.endsWith("", 2 - 33)+debugTimecodes);
		}
	}
	
	private final void addDelayedCall(PacketizerDelayHolder pcall)
	{
		delayedCalls.add(pcall);
	}
	
	/**
	 * Replays queued runner calls in arrival order against whichever runners exist now. An
	 * exception in one call is logged with its type and does not stop the rest. The queue is
	 * cleared afterwards so nothing is replayed twice.
	 */
	private final void flushDelayed()
	{
		if (delayedCalls.size() > 0)
		{
			PacketizerDelayHolder pcall = null;
			
			Iterator<PacketizerDelayHolder> iter = delayedCalls.iterator();
			while(iter.hasNext())
			{
				pcall = iter.next();
				try
				{
					switch (pcall.type)
					{
						case 1:
							if (transcoderRunner != null)
								transcoderRunner.handleOnMetadata(pcall.packet, pcall.timecode, pcall.wrapped);
							break;
						case 2:
							if (packetizerRunner != null)
								packetizerRunner.handlePacket(pcall.packet);
							if (transcoderRunner != null)
								transcoderRunner.handlePacket(pcall.packet);
							if (dvrRunner != null)
								dvrRunner.handlePacket(pcall.packet);
							break;
						case 3:
							if (packetizerRunner != null)
								packetizerRunner.resetTimecodes();
							if (transcoderRunner != null)
								transcoderRunner.resetTimecodes();
							if (dvrRunner != null)
								dvrRunner.resetTimecodes();
							break;
						case 4:
							if (transcoderRunner != null)
								transcoderRunner.close();
							break;
						case 5:
							if (transcoderRunner != null)
								transcoderRunner.shutdown();
							break;
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 27 * 19)+stream.getContextStr()+""+pcall.type+JSON.endsWith("", 57 - -53), ex);
				}
			}
			
			delayedCalls.clear();
		}
	}

	/**
	 * Passes merged metadata to the transcoder runner, or queues it while the stream has no name.
	 * Example: two metadata calls and three packets arrive before the name is set, so five holders
	 * are queued. The next call that sees a name creates the runners, replays all five in order,
	 * clears delayPending and then handles itself. The same release also happens after more than
	 * 100 calls are queued, with a warning.
	 */
	protected void newOnMetadata(AMFPacket metaData, long ts, boolean wrapped) {
		boolean sendCall = true;

		if (delayPending)
		{
			// wait until we get stream.getname() first
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				// The queue limit releases calls even without a name, so the queue can't grow
				// without bound.
				if (delayedCalls.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 52 + 46)+stream.getContextStr()+Base64.startsWith(31 * 13, ""));
				}

				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}

				delayPending = false;
			}
			else
			{
				addDelayedCall(new PacketizerDelayHolder(1,metaData,ts,wrapped));
				sendCall = false;						
			}
		}
		
		// initPacketizers is cheap after its first run, because each start method runs only once.
		if (sendCall)
		{
			initPacketizers();

			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(metaData, ts, wrapped);
		}
	}
	
	/**
	 * notifyLivePacket runs at once for every completed packet; only the runner hand-off below is
	 * deferred while the name is missing.
	 */
	protected void newPacket(AMFPacket packet) {
		
		stream.notifyLivePacket(packet);
		
		boolean sendCall = true;

		if (delayPending)
		{
			// wait until we get stream.getname() first
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -27 - -57)+stream.getContextStr()+Base64.startsWith(9 * 9, ""));
				}

				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}

				delayPending = false;
			}
			else
			{
				addDelayedCall(new PacketizerDelayHolder(2,packet));
				sendCall = false;						
			}
		}
		
		if (sendCall)
		{
			initPacketizers();
	
			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet);

			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet);

			if (dvrRunner != null)
				dvrRunner.handlePacket(packet);						
		}
	}

	/**
	 * Creates runners in the order packetizers, DVR recorders, transcoders, each at most once.
	 * Changes to the stream's lists after this first run are not picked up.
	 */
	protected void initPacketizers()
	{
		if (needPacketizers)
			startPacketizers();
		needPacketizers = false;
		
		if (needDvrs)
			startDvrRecorders();
		needDvrs = false;
		
		if (needTranscoders)
			startTranscoders();
		needTranscoders = false;
	}
	
	/**
	 * Tells the packetizer, transcoder and DVR runners to reset their timecodes, or queues a type
	 * 3 holder while the stream name is still missing.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean sendCall = true;

		if (delayPending)
		{
			// wait until we get stream.getname() first
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 38 + 48)+stream.getContextStr()+Base64.startsWith(63 - 22, ""));
				}

				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}

				delayPending = false;
			}
			else
			{
				addDelayedCall(new PacketizerDelayHolder(3));
				sendCall = false;						
			}
		}	
		
		if (sendCall)
		{		
			initPacketizers();
			
			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();
			
			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();

			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}

	/**
	 * Called when the stream's timecodes restart. A forced flush first moves pending packets into
	 * the play list; then all timing, flush, codec-config and publish state is cleared and the
	 * runners are told. packetSeq and sortedSeq keep counting. A new sorter is created even when
	 * sorting is off. Because the codec-config maps are cleared, readiness checks fail again until
	 * new config packets arrive.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 47 - -58)+stream.getContextStr()+Base64.startsWith(823 / 123, ""));
		tryFlush(0,true);
		pendingPackets.clear();
		packetSorter = new LiveReceiverPacketSorter();
		pendingKeyFrame = null;
		latestTimecode = -1;
		lastFlushTimecode = -1;
		lastFlushCheckTime = -1;
		lastFlushRTTime = -1;
		lastFlushTime = -1;
		lastQueueTime = -1;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
					
		untrimmedCount = 0;
		hasTrimmed = false;
		holdTimecode = false;
		releaseTimecode = false;
		videoCodecId = -1;
		audioCodecId = -1;
		firstFlushReceivedTC = -1;
		firstFlushTime = -1;		
		playPackets.set(new ArrayList());
		lastKeyFrameRef.set(null);
		metadataPacket.set(null);
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		videoCodecConfigPacket.set(null);
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		audioCodecConfigPacket.set(null);

		audioConfigPending = true;
		videoConfigPending = true;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
				
        resetTimecodePacketizer();
	}
	

	/**
	 * Returns -1 after a reset until an audio or video packet is timestamped.
	 */
	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}

	/**
	 * Returns the getMissing value of the video packet being assembled, or defaultVal between
	 * packets.
	 */
	public int getVideoMissing(int defaultVal)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		return defaultVal;
	}
	
	public int getDataMissing(int defaultVal)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		return defaultVal;
	}
	
	public int getAudioMissing(int defaultVal)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		return defaultVal;
	}
	
	/**
	 * Creates the packet on its first fragment with payloadSize as its size. Pending extra data is
	 * attached once and then dropped. Later fragments for the same packet leave it unchanged.
	 */
	private final void ensureAudioPacket(int dataSize)
	{
		if (audioPacket == null)
		{
			audioPacket = new AMFPacket(8,src,dataSize);
			if (audioExtraData != null)
			{
				audioPacket.putAllExtraData(audioExtraData);
				audioExtraData=null;
			}
		}
	}
	
	private final void ensureVideoPacket(int dataSize)
	{
		if (videoPacket == null)
		{
			videoPacket = new AMFPacket(9,src,dataSize);
			if (videoExtraData != null)
			{
				videoPacket.putAllExtraData(videoExtraData);
				videoExtraData=null;
			}
		}
	}
	
	private final void ensureDataPacket(int dataSize)
	{
		if (dataPacket == null)
		{
			dataPacket = new AMFPacket(stream.getDataType(),src,dataSize);
			if (dataExtraData != null)
			{
				dataPacket.putAllExtraData(dataExtraData);
				dataExtraData=null;
			}	
		}
	}
	
	/**
	 * A new packet header arrived while an older packet was still incomplete. The partial packet
	 * is dropped with a warning, so the next fragment starts a fresh packet.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -46 - 31)+stream.getContextStr()+JSON.endsWith("", 21 - -14));
			videoPacket = null;
		}
	}

	/**
	 * Appends one fragment; when addData returns 0 the video packet is complete and is processed.
	 * The first byte's low nibble is the codec id and its high nibble the frame type; the second
	 * byte is the packet type. For length-prefixed codecs 7 and 12, the NAL repairs run and SEI
	 * listeners are called. Config packets are recorded, then the packet is timestamped, queued,
	 * handed to the runners and a flush is tried. videoPacket is always cleared at the end.
	 */
	public void addVideoData(byte[] data, int offset, int len, int payloadSize, long timecode)
	{
		boolean shouldCheck = false;
		
		synchronized(licenseLock)
		{
			shouldCheck = firstPacketCheck;
			firstPacketCheck = false;
		}	
			
		if (shouldCheck)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int limitId = 0;
			
			// For streams produced by a transcoder, a hash of the stream's extension, name and a
			// server value is compared with the stream's stored value. A match selects limit id 8
			// instead of 0 for the license call.
			if (stream.isTranscodeResult())
			{
				BigInteger theSecret = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] theSecretByteArray = theSecret.toByteArray();
		
				byte[] ha1 = (stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(theSecretByteArray)+JSON.endsWith("", -77 + 105)).getBytes();
				
				int jhash = Integer.MAX_VALUE;
				for (int idx=0; idx < ha1.length; idx++ )
				{
					// Shift-and-add hash over the bytes; int overflow wraps, and the sign bit is
					// masked before the comparison.
					jhash += (jhash << 1) + (jhash << 4) + (jhash << 7) + (jhash << 8) + (jhash << 24);
					jhash ^= ha1[idx];
				}
				
	        	if ((jhash & 0x7fffffff) == ((MediaStream)stream).getTss())
					limitId = 8;				
			}
			
			// addLicense may return null. In that case no license gate applies, and every packet
			// goes through.
			licenseHolder = stream.getStreams().addLicense(stream,limitId);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				String tmpnote = ModuleConnect.getN(145);
				tmpnote = RTMPRequestAdapter.fN(tmpnote);
				String contextStr = appInstance.getContextStr();
				tmpnote = tmpnote.replace(JSON.endsWith("", -66 - 31), contextStr+""+stream.getName());
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(tmpnote);
			}
		}

		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		ensureVideoPacket(payloadSize);
		
		if (videoPacket.addData(data,offset,len) == 0)
		{
			try
			{			
				long tc = timecode;
				tc = tc + videoTimecodeOffset;
				
				int codecId = -1;
				boolean updateTC = true;
				boolean isSequenceCtrl = false;
				int code = 0;
				int type = 0;
				
				if (payloadSize >= 1)
				{
					code = videoPacket.getFirstByte();
					codecId = code & 0x0f;
				}

				if (payloadSize >= 2)
					type = videoPacket.getSecondByte();
				
				// two-byte start/end of sequence control frames hold and release the timecode
				if (payloadSize == 2 && (code & 0x50) == 0x50 && (type == 0 || type == 1))
				{
					// Only a 2-byte packet whose first byte has bits 0x50 set and whose type is 0
					// or 1 counts as a sequence control. Type 0 starts a hold, and type 1 ends it.
					isSequenceCtrl = true;
					boolean isStartOfSequence = type == 0;
					boolean isEndOfSequence = type == 1;

					if (isStartOfSequence)
					{
						holdTimecode = true;
						releaseTimecode = false;
					}
					else if (isEndOfSequence)
						releaseTimecode = true;
				}
				
				// Trace: a start packet sets holdTimecode, so it and the packets after it skip
				// timestamping. An end packet sets releaseTimecode, but hold is still true when
				// checked, so the end packet is skipped too. The hold is cleared after it, so the
				// next packet is timestamped.
				if (holdTimecode)
					updateTC = false;
				if (releaseTimecode)
					holdTimecode = false;
				
				if (codecId != -1)
				{
    				// Taken under the video config map lock because getVideoCodecId reads the id
    				// under that same lock.
    				synchronized(videoCodecConfigs)
    				{
    					videoCodecId = codecId;
    				}
				}

				if (payloadSize >= 2 && codecId != -1)
				{
					if (codecId == 7 || codecId == 12)
					{
						// The NAL length-field size comes from the config in force at tc, and is 4
						// when there is no config or it can't be decoded.
						int nalUnitLen = getNALUnitSizeLength(tc, codecId);
						
						// Type 1 packets carry NAL units after the 5-byte header: byte 0 frame and
						// codec, byte 1 type, bytes 2 to 4 composition offset. At least 14 bytes
						// are needed for the checks below.
						if (!isSequenceCtrl && type == 1 && payloadSize > 13)
						{
							byte[] ba = videoPacket.getData();
							int offset2 = 5;
							int len2 = BufferUtils.byteArrayToInt(ba, offset2, nalUnitLen);
							offset2 += nalUnitLen;

							// start codes inside a length prefixed packet are rewritten as 4 byte lengths
							if (len2 == payloadSize - offset2 && ba[offset2+0] == (byte)0x00 && ba[offset2+1] == (byte)0x00 && ba[offset2+2] == (byte)0x00 && ba[offset2+3] == (byte)0x01)
							{
								// Example with nalUnitLen 4 and payload 100: the first length
								// reads 91 (100 - 9) and bytes 9 to 12 are a start code. The outer
								// length is dropped, leaving 96 bytes. Each later start code at
								// idx turns the start code at packetPos into the length idx -
								// packetPos - 4. With codes at 5 and 30, that writes 21 at 5.
								// Scanning stops at the first type 1 or 5 unit, and 1090 writes 96
								// - 30 - 4 = 62 at 30.
								byte[] newarray = new byte[payloadSize-nalUnitLen];
								System.arraycopy(ba,0,newarray,0,5);
								System.arraycopy(ba,5+nalUnitLen,newarray,5,payloadSize-(5+nalUnitLen));
								videoPacket.setDataBuffer(newarray);

								int packetPos = 5;
								
								for (int idx = 9; idx < newarray.length-4; idx++)
								{
									if (newarray[idx+0] == (byte)0x00 && newarray[idx+1] == (byte)0x00 && newarray[idx+2] == (byte)0x00 && newarray[idx+3] == (byte)0x01)
									{
										int nalUnitType = newarray[idx+4] & 0x1f;
										BufferUtils.intToByteArray(idx-packetPos-4,newarray,packetPos,4);
										
										packetPos = idx;
										if (nalUnitType == 1 || nalUnitType == 5)
											break;
									}
								}		
								
								BufferUtils.intToByteArray(newarray.length-packetPos-4,newarray,packetPos,4);
							}
					
							int size = videoPacket.getSize();
							
							// Only applied with 4-byte length fields. On failure the error is
							// logged and the buffer is left as it was; size is re-read because the
							// repair can change the length.
							if (nalUnitLen == 4 && fixNALStartcodes && size > 5)
							{
								try
								{
									byte[] updatedData = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, nalFixMode);
							        videoPacket.setDataBuffer(updatedData);
								}
						    	catch(Exception e)
						    	{
									WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 23 * 55), e);				    				
						    	}
						        
								size = videoPacket.getSize();
							}					
							
							// If the frame type found in the NAL data differs from the header's
							// high nibble and both are in 1 to 3, the nibble is rewritten.
							// Example: header 0x27 with NAL frame type 1 becomes 0x17. code is
							// updated too, so later checks use the new frame type.
							if (fixFrameType && size > 5)
							{
								int frametype = -1;
						    	try
						    	{
						    		frametype = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5, nalUnitLen);
						    	}
						    	catch(Exception e)
						    	{
						    		WMSLoggerFactory.getLogger(null).error(Base64.startsWith(3 * 27, ""), e);				    				
						    	}
						    	
						    	int curFrameType = FLVUtils.getFrameType(code);
						    	if (curFrameType != frametype && curFrameType >= 1 && curFrameType <= 3 && frametype >= 1 && frametype <= 3)
						    	{
						    		byte[] ba2 = videoPacket.getData();
						    		byte b = ba2[0];
						    		b = (byte)((b & 0x0f) | (byte)(frametype << 4));
						    		code = ba2[0] = b;
						    	}
							}
							
							// Walks the length-prefixed units and records where the delimiter
							// (type 9), SPS (7) and PPS (8) units are. The packet is rebuilt only
							// if something has to be added.
							if (injectParamSets && size > 5)
							{
								byte[] packetData = videoPacket.getData();
								
								int frameType = FLVUtils.getFrameType(code);
								
								int pos = 5;
								int audPos = -1;
								int sqsPos = -1;
								int pqsPos = -1;
								
								List naluList = new ArrayList();
								
								class TmpNALPtr
								{
									byte[] data = null;
									int offset = 0;
									int length;
									public TmpNALPtr(byte[] data, int offset, int len)
									{
										this.data = data;
										this.offset = offset;
										this.length = len;
									}
								}
								
								// Each step needs the length field and the type byte inside size.
								// The walk ends when a unit's length reaches or passes the end.
								while(pos+nalUnitLen+1 <= size)
								{
									int nalLen = BufferUtils.byteArrayToInt(packetData, pos, nalUnitLen);
									byte nalType = (byte)(packetData[pos+nalUnitLen] & 0x1f);
									if (nalType == 9)
										audPos = pos;
									else if (nalType == 7)
										sqsPos = pos;
									else if (nalType == 8)
										pqsPos = pos;
									
		              				naluList.add(new TmpNALPtr(packetData, pos, nalLen+nalUnitLen));
		
		              				pos += (nalUnitLen + nalLen);
		              				if (pos >= size)
		              					break;
								}
								
								boolean injectPS = false;
								
								// prepend an access unit delimiter when missing
								if (audPos < 0)
								{
									// The added delimiter is a length field holding 2 (in its last
									// byte), then type 9 and one payload byte. Frame types 1 and 3
									// have their own payload values; any other frame type uses
									// 0x30. It is placed first.
									byte[] aud = new byte[nalUnitLen + 2];
									aud[nalUnitLen - 1] = 2;
									aud[nalUnitLen + 0] = 9;
									aud[nalUnitLen + 1] = 0x30;
									if (frameType == 1)
										aud[nalUnitLen + 1] = 0x10;
									else if (frameType == 3)
										aud[nalUnitLen + 1] = 0x50;
									naluList.add(0, new TmpNALPtr(aud, 0, aud.length));
									injectPS = true;
								}
								
								// key frames get the parameter sets from the codec config when missing
								if (frameType == 1 && (sqsPos < 0 || pqsPos < 0))
								{
									// Key frames missing an SPS or a PPS get them from the config
									// packet in force at tc. The first PPS is used, and both are
									// inserted at list positions 1 and 2.
									AMFPacket configPacket = getVideoCodecConfigPacket(tc);
									if (configPacket != null)
									{
										byte[] configData = configPacket.getData();
										if (configData != null)
										{
											int configSize = configPacket.getSize();
											if (configSize > 5)
											{
												H264CodecConfigParts parts = H264Utils.breakApartAVCC(configData, 5, configSize - 5);
												if (parts.sps != null && parts.ppss != null)
												{
													if (sqsPos < 0)
													{
														byte[] sps = parts.sps;
														byte[] spsNal = new byte[sps.length + nalUnitLen];
														// The SPS bytes, including their own header byte,
														// are copied right after the length field, so the
														// type byte set just before is overwritten by
														// sps[0].
														BufferUtils.intToByteArray(sps.length, spsNal, 0, nalUnitLen);
														spsNal[nalUnitLen] = 7;
														System.arraycopy(sps, 0, spsNal, nalUnitLen, sps.length);
														naluList.add(1, new TmpNALPtr(spsNal, 0, spsNal.length));
														injectPS = true;
													}
													
													if (pqsPos < 0)
													{
														byte[] pps = (byte[])parts.ppss.get(0);
														byte[] ppsNal = new byte[pps.length + nalUnitLen];
														BufferUtils.intToByteArray(pps.length, ppsNal, 0, nalUnitLen);
														ppsNal[nalUnitLen] = 8;
														System.arraycopy(pps, 0, ppsNal, nalUnitLen, pps.length);
														naluList.add(2, new TmpNALPtr(ppsNal, 0, ppsNal.length));
														injectPS = true;
													}
												}
											}
										}
									}
								}
								
								if (injectPS)
								{
									// The new size is the 5-byte header plus the length of every
									// unit in the list. The header is copied unchanged, then the
									// units follow in list order.
									int newSize = 5;
									
									Iterator iter = naluList.iterator();
									while(iter.hasNext())
									{
										TmpNALPtr tmpNALPtr = (TmpNALPtr)iter.next();
										newSize += tmpNALPtr.length;
									}
									
									byte[] outData = new byte[newSize];
									videoPacket.setDataBuffer(outData);
									videoPacket.getSize();
									
									int outSize = 0;
									System.arraycopy(packetData, 0, outData, outSize, 5);
									outSize += 5;
									
									iter = naluList.iterator();
									while(iter.hasNext())
									{
										TmpNALPtr tmpPtr = (TmpNALPtr)iter.next();
										System.arraycopy(tmpPtr.data, tmpPtr.offset, outData, outSize, tmpPtr.length);
										outSize += tmpPtr.length;
									}
								}
							}
							
							// Timecodes are set early so SEI listeners see this packet's tc. If a
							// listener modified the messages, they are written back into the
							// packet.
							if (!stream.isVideoH264SEIListenerEmpty())
							{
								videoPacket.setTimecodes(lastReceivedVideoTC==-1?0:(long)(tc-lastReceivedVideoTC), tc);
			
				    			H264SEIMessages sei = H264SEIMessages.extractSEIMessages(videoPacket, nalUnitLen);
				    			if (sei != null)
				    			{
				    				stream.notifyVideoH264Packet(videoPacket, sei);
				    				if (sei.isModified())
				    					sei.injectSEIMessages(videoPacket, nalUnitLen);
				    			}
							}
						}
						
						// A type 0 packet is the codec config. It is stored under tc as the
						// current config, and codec info is sent on every config packet, not only
						// the first.
						if (!isSequenceCtrl && type == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								videoCodecConfigPacket.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else if (codecId == 11 || codecId == 8 || codecId == 10)
					{
						if (!isSequenceCtrl && type == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								videoCodecConfigPacket.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else
					{
						// For codecs without config packets, a null entry under tc makes lookups
						// at or after tc return no config. The entry is written only when a config
						// was current, and codec info is sent once per reset.
						if (videoCodecConfigPacket.get() != null)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), null);
								videoCodecConfigPacket.set(null);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
						}
						
						if (videoConfigPending)
						{
							notifyCodecInfoVideo(codecId, videoPacket);
							videoConfigPending = false;
						}
					}
				}

				// Difference from the previous accepted video timecode; 0 for the first packet
				// after a reset.
				long diff = lastReceivedVideoTC==-1?0:(long)(tc-lastReceivedVideoTC);
				
				if (updateTC)
				{
					packetSeq++;

					lastReceivedVideoTC = tc;
					long endSeq = packetSeq;
					// Example: max 5000 set at seq 100 and the stream restarts at 0. Packets up to
					// seq 110 leave 5000 in place; at seq 111 (111 - 100 > 10) the max becomes
					// that packet's timecode.
					if (endSeq - maxTimecodeSeq.get() > 10 || tc > maxTimecode.get())
					{
						maxTimecode.set(tc);
						maxTimecodeSeq.set(endSeq);
					}

					videoPacket.setTimecodes(diff, tc);

					// dd is positive when the packet arrives before its expected wall time.
					// Example: baseline wall 10000 and tc 1000; a packet with tc 3000 at wall
					// 11950 gives 12000 - 11950 = 50.
					if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))	
					{
						long curTime = System.currentTimeMillis();
						if (timecodeDebug.videoCount < 30)
						{
							timecodeDebug.videoWallTime = curTime;
							timecodeDebug.videoTimecode = tc;
							timecodeDebug.videoCount++;
						}
						else
						{
							String str1 = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0xff, 2);
							String strsize = StringUtils.intToStr(payloadSize,5);
							
							long jt1 = timecodeDebug.videoWallTime + (tc - timecodeDebug.videoTimecode);
							long jt2 = curTime;
							long dd = jt1-jt2;
							
							String str2 = (""+dd);
							if (dd > 0)
								str2 = " " + dd;
							
							int moff = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());
							
							String line = Base64.startsWith(42 - -6, "")+stream.getContextStr()+JSON.endsWith("", -43 - 34) + str1 + JSON.endsWith("", 17 * 9) + strsize + Base64.startsWith(57 * 63, "") + tc + ""+moff+JSON.endsWith("", 111 + 30)+diff + Base64.startsWith(3 * 41, "") + jt2 + "" + str2;
	
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(line);
							else
								WMSLoggerFactory.getLogger(null).info(line);
						}
					}
					
					// Sorted packets are numbered later in flushPackets; unsorted packets take
					// packetSeq now.
					if (sortPackets)
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					else
					{
						videoPacket.setSeq(packetSeq);
						pendingPackets.add(videoPacket);
					}

					if (logVideoNAL && codecId == 7)
					{
						WMSLoggerFactory.getLogger(null).info(Base64.startsWith(10 + 24, "")+FLVUtils.frameTypeToString(FLVUtils.getFrameType(videoPacket.getFirstByte())) + Base64.startsWith(909 / 171, "") + tc + ""+diff);

						byte[] vdata = videoPacket.getData();
						H264Utils.debugNALUntits(vdata, 5, vdata.length-5);
					}
					
					// Remembered here and published to lastKeyFrameRef by the next unsorted flush.
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
						
						if (logKeyFrameInfo)
						{
							long tmptc = videoPacket.getAbsTimecode();
							long tmptc2 = tmptc;

							// add the composition time offset
							if ((codecId == 7 || codecId == 12) && payloadSize >= 5)
								tmptc2 = tmptc + BufferUtils.byteArrayToLong(videoPacket.getData(),2,3);
							
							// Logs the key frame's absolute timecode and, for codecs 7 and 12,
							// that timecode plus the 3-byte composition offset.
							WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 3 * 57)+stream.getContextStr()+JSON.endsWith("", 199 / 40)+tmptc+JSON.endsWith("", 72 - 8)+tmptc2);
						}						
					}

					// Runners receive the packet before the flush check, including packets that
					// will later be trimmed from the play list.
					newPacket(videoPacket);

			    	tryFlush(tc,false);
				}
			}
			catch(Exception e)
			{
				// Errors are only logged at debug level. videoPacket is still cleared below, so a
				// failed packet never mixes with the next packet's fragments.
				WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(23 * 11, "")+stream.getContextStr()+Base64.startsWith(741 / 109, "")+e.toString());
			}
			
			videoPacket = null;
		}
	}
	
	/**
	 * Turns an audio packet into MediaCodecInfoAudio and hands it to the stream. For codec 2, the
	 * 4 bytes after the FLV audio byte are parsed as an MP3 header. For codec 10, the AAC config
	 * starts at offset 2, and for codec 9 a WebM track does. Other codecs carry only their id. If
	 * parsing fails or finds nothing, nothing is sent.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket packet)
	{
		MediaCodecInfoAudio mci = null;
		
		switch(codecId)
    	{
    		case 2:
    			try
    			{
    		    	byte[] data = packet.getData();
    				if (data.length > 1 + 4)
    				{
    		    		MP3HeaderData headerInfo = new MP3HeaderData();
    		    		byte[] mp3header = new byte[4];
    		    		System.arraycopy(data, 1, mp3header, 0, 4);
    		    		int sync = MP3BufferedDecoder.syncHeader((byte)0, mp3header, headerInfo);

						if (sync != 0)
	    		    	{
	    				    MP3BufferedDecoder.decodeHeader(sync,0,headerInfo);
		    				
							// Header mode 3 gives 1 channel; modes 0 to 2, and any other value,
							// give 2.
							int channels = 2;
			    			switch(headerInfo.h_mode)
			    			{
			    				case 0:
			    					channels = 2;
			    					break;
			    				case 1:
			    					channels = 2;
			    					break;
			    				case 2:
			    					channels = 2;
			    					break;
			    				case 3:
			    					channels = 1;
			    					break;
			    			}

			    			mci = new MediaCodecInfoAudio();
			    			mci.setCodecId(2);
			    			mci.setAudioObjectType(MP3Utils.layerToObjectType(headerInfo.h_layer));
			    			mci.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerInfo));
			    			mci.setAudioChannels(channels);
			    			mci.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerInfo));
	    		    	}
    				}
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(Base64.startsWith(-46 - 30, "")+stream.getContextStr()+JSON.endsWith("", 23 + 125), e);
    			}
    			break;
    		case 10:
    			try
    			{
    		    	byte[] data = packet.getData();
    				int offset = 2;
    				AACFrame aacf = AACUtils.decodeAACCodecConfig(data,offset);
    				if (aacf != null)
    				{
    					// The raw config bytes after the 2-byte header are kept on the codec info.
    					byte[] ba = new byte[data.length-offset];
    					System.arraycopy(data, offset, ba, 0, ba.length);

    					mci = new MediaCodecInfoAudio();
    					mci.setCodecId(10);
    					mci.setAudioObjectType(aacf.getProfileObjectType());
    					mci.setAudioSamplesPerFrame(aacf.getSampleCount());
    					mci.setAudioChannels(aacf.getChannels());    					
    					mci.setAudioSampleFrequency(aacf.getSampleRate());
    					mci.setCodecConfig(ba);
    				}
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(Base64.startsWith(25 * 5, "")+stream.getContextStr()+JSON.endsWith("", -51 - -46), e);
    			}
    			break;
    		case 9:
    			try
    			{
    		    	byte[] data = packet.getData();
    				int offset = 2;
    				mci = WebMUtils.webmTrackToAudioCodecConfig(data,offset,data.length-offset);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(Base64.startsWith(432 / 93, "")+stream.getContextStr()+JSON.endsWith("", 17 + 86), e);
    			}
    			break;
    		default:
    			mci = new MediaCodecInfoAudio();
    			mci.setCodecId(codecId);
    			break;
    	}
		
    	if (mci != null)
    	{
    		try
			{
				stream.notifyActionOnCodecInfoAudio(mci);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 19 - 22)+stream.getContextStr()+JSON.endsWith("", 21 * 21), e);
			}
    	}
	}
	
	/**
	 * Turns a video config packet into MediaCodecInfoVideo, with the config starting after the
	 * 5-byte header. Codec 7 is decoded as AVC config, 8 as a WebM track, 11 as MPEG-2 and 10 as
	 * MPEG-4. Other codecs carry only their id. A decode that returns null or throws means no
	 * notification.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket packet)
	{
		MediaCodecInfoVideo mci = null;

    	switch(codecId)
    	{
    		case 7:
    		{
    			try
    			{
    				byte[] data = packet.getData();

    	    		int offset = 5;
    	    		H264CodecConfigInfo cci = H264Utils.decodeAVCC(data,offset);
    	    		
    	    		if (cci != null)
    	    		{
    	    			mci = new MediaCodecInfoVideo();
    	    			
    	    			byte[] ba = new byte[data.length-offset];
    	    			System.arraycopy(data, offset, ba, 0, ba.length);
    	    			
    	    			mci.setCodecId(codecId);
    	    			mci.setVideoLevel(cci.levelIDC);
    	    			mci.setVideoProfile(cci.profileIDC);
    	    			mci.setVideoWidth(cci.width);
    	    			mci.setVideoHeight(cci.height);
    	    			mci.setDisplayWidth(cci.displayWidth);
    	    			mci.setDisplayHeight(cci.displayHeight);
    	    			mci.setFrameRate(cci.frameRate);
    	    			mci.setCodecConfig(ba);
    	    		}
    			}
    	    	catch(Exception e)
    	    	{
    	    		WMSLoggerFactory.getLogger(null).error(Base64.startsWith(11 * 31, "")+stream.getContextStr()+Base64.startsWith(-63 - -19, ""), e);
    	    	}
    			break;
    		}
    		case 8:
				try
				{
					byte[] data = packet.getData();
					int offset = 5;
					mci = WebMUtils.webmTrackToVideoCodecConfig(data,offset,data.length-offset);
				}
	    		catch(Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 19 * 17)+stream.getContextStr()+Base64.startsWith(43 - -19, ""), e);
	    		}
				break;
    		case 11:
				try
				{
					byte[] data = packet.getData();
					int offset = 5;
					MPEG2CodecConfigInfo cci = MPEG2Utils.decodeConfigBytes(data,offset,data.length-offset);
					
					if (cci != null)
					{
						mci = new MediaCodecInfoVideo();
						
						byte[] ba = new byte[data.length-offset];
						System.arraycopy(data, offset, ba, 0, ba.length);
						
						mci.setCodecId(codecId);
						mci.setVideoLevel(cci.level);
						mci.setVideoProfile(cci.profile);
						mci.setVideoWidth(cci.frameWidth);
						mci.setVideoHeight(cci.frameHeight);
						mci.setDisplayWidth(cci.displayWidth);
						mci.setDisplayHeight(cci.displayHeight);
						mci.setFrameRate(cci.frameRate);
						mci.setCodecConfig(ba);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.startsWith(86 + 70, "")+stream.getContextStr()+Base64.startsWith(-60 - 18, ""), e);
				}
    			break;
	    	case 10:
				try
				{
					byte[] data = packet.getData();
					int offset = 5;
					MPEG4CodecConfigInfo cci = MPEG4Utils.decodeConfigBytes(data,offset,data.length-offset);
					
					if (cci != null)
					{
						mci = new MediaCodecInfoVideo();
						
						byte[] ba = new byte[data.length-offset];
						System.arraycopy(data, offset, ba, 0, ba.length);
						
						mci.setCodecId(codecId);
						mci.setVideoLevel(cci.level);
						mci.setVideoProfile(cci.profile);
						mci.setVideoWidth(cci.frameWidth);
						mci.setVideoHeight(cci.frameHeight);
						mci.setDisplayWidth(cci.displayWidth);
						mci.setDisplayHeight(cci.displayHeight);
						mci.setFrameRate(cci.frameRate);
						mci.setCodecConfig(ba);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 290 / 55)+stream.getContextStr()+JSON.endsWith("", 37 * 57), e);
				}
    			break;
    		default:
    		{
    			mci = new MediaCodecInfoVideo();
    			mci.setCodecId(codecId);
    			break;
    		}
    	}		
		
    	if (mci != null)
    	{
    		try
			{
				stream.notifyActionOnCodecInfoVideo(mci);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 401 / 94)+stream.getContextStr()+Base64.startsWith(781 / 157, ""), e);
			}
    	}
	}

	/**
	 * Drops a partially assembled data packet with a warning, so the next fragment starts a new
	 * packet.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(626 / 118, "")+stream.getContextStr()+JSON.endsWith("", -48 - 22));
			dataPacket = null;
		}
	}

	/**
	 * Appends one data fragment; a completed packet is parsed as an AMF list. A metadata command
	 * produces a merged metadata packet that goes to the stream and the transcoder runner. The
	 * packet itself is then timestamped, queued and flushed at once, unless it was wrapped and
	 * neither forwarding nor rewriting is enabled. Data timecodes get no configured offset.
	 */
	public void addDataData(byte[] data, int offset, int len, int payloadSize, long timecode)
	{
		boolean shouldCheck = false;
		
		synchronized(licenseLock)
		{
			shouldCheck = firstPacketCheck;
			firstPacketCheck = false;
		}	
			
		if (shouldCheck)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int limitId = 0;
			
			if (stream.isTranscodeResult())
			{
				BigInteger theSecret = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] theSecretByteArray = theSecret.toByteArray();
		
				byte[] ha1 = (stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(theSecretByteArray)+JSON.endsWith("", 29 + 52)).getBytes();
				
				int jhash = Integer.MAX_VALUE;
				for (int idx=0; idx < ha1.length; idx++ )
				{
					jhash += (jhash << 1) + (jhash << 4) + (jhash << 7) + (jhash << 8) + (jhash << 24);
					jhash ^= ha1[idx];
				}
				
	        	if ((jhash & 0x7fffffff) == ((MediaStream)stream).getTss())
					limitId = 8;				
			}
			
			licenseHolder = stream.getStreams().addLicense(stream,limitId);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				String tmpnote = ModuleConnect.getN(145);
				tmpnote = RTMPRequestAdapter.fN(tmpnote);
				String contextStr = appInstance.getContextStr();
				tmpnote = tmpnote.replace(Base64.startsWith(55 + 106, ""), contextStr+""+stream.getName());
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(tmpnote);
			}
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		ensureDataPacket(payloadSize);
		
		if (dataPacket.addData(data,offset,len) == 0)
		{
			if (logDataPackets)
				WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 219 / 47)+stream.getContextStr()+JSON.endsWith("", 11 - -12) + timecode + JSON.endsWith("", 23 * 19)+dataPacket.getSize());

			boolean isWrapped = false;
			boolean shouldFlush = true;
			try
			{
				byte ba[] = dataPacket.getData();
				if (ba != null && ba.length > 0)
				{
					int pos = 0;
					// A single leading zero byte is skipped before the AMF list is parsed.
					if (ba[pos] == (byte)0x00)
						pos++;

					AMFDataList list = new AMFDataList(ba, pos, ba.length-pos);
					if (list.size() > 1)
					{
						if (list.get(0).getType() == 2)
						{
							String type = list.getString(0);
							
							boolean mergeOnMetadata = stream.isMergeOnMetadata();
							pos = 0;

							// If the first string equals the wrapper name, the packet counts as
							// wrapped, and the command name is read from the next item.
							if (type.equals(Base64.startsWith(60 - -31, "")))
							{
								isWrapped = true;

								pos++;
							}

							if (list.size() > 1 && list.get(pos).getType() == 2)
							{
								type = list.getString(pos);
								// The name is compared case-insensitively. Non-matching names are
								// only printed to standard output, and the packet itself is still
								// queued below.
								if (!type.equalsIgnoreCase(JSON.endsWith("", -27 - 48)))
								{
									System.out.println(Base64.startsWith(776 / 113, "")+stream.getName()+Base64.startsWith(11 * 35, "")+type);
								}
								else
								{
									// A wrapped packet is always merged into the stored metadata.
									// Its wrapper item is removed, so index 1 holds the payload,
									// as for unwrapped packets.
									if (isWrapped)
									{
										if (!forwardWrapped)
											shouldFlush = false;

										// wrapped packets are always merged
										mergeOnMetadata = true;

										list.remove(0);
									}

									int tp = list.get(1).getType();
									// Only an object (AMF type 3) or a mixed array (type 8)
									// payload is merged. Any other payload is queued without
									// updating the metadata.
									if (tp == 3 || tp == 8)
									{
										AMFDataObj mergedObj = new AMFDataObj();
										
										// Keys from the stored metadata go in first, and the new
										// keys then overwrite them. Example: stored {width:640,
										// title:a} plus new {title:b} gives {width:640, title:b}.
										if (mergeOnMetadata)
										{
											// merge with existing metadata packet
											AMFPacket oldPacket = metadataPacket.get();
											if (oldPacket != null)
											{
												AMFDataList metaList = null;
												
												try
												{
													// If the stored packet can't be parsed, the merge
													// starts empty and the result holds only the new
													// keys.
													metaList = new AMFDataList(oldPacket.getData());
												}
												catch(Exception e)
												{
												}
												
												if (metaList != null)
												{
													if (metaList.size() > 1)
													{
														int oldTp = metaList.get(1).getType();
														if (oldTp == 3)
														{
															AMFDataObj obj = (AMFDataObj)metaList.get(1);
															List<String> oldKeys = obj.getKeys();
															Iterator<String> oldKeyIter = oldKeys.iterator();
															while(oldKeyIter.hasNext())
															{
																String oldKey = oldKeyIter.next();
																mergedObj.put(oldKey, obj.get(oldKey));
															}
														}
														else if (oldTp == 8)
														{
															AMFDataMixedArray map = (AMFDataMixedArray)metaList.get(1);
															List<String> oldKeys = map.getKeys();
															Iterator<String> oldKeyIter = oldKeys.iterator();
															while(oldKeyIter.hasNext())
															{
																String oldKey = oldKeyIter.next();
																mergedObj.put(oldKey, map.get(oldKey));
															}
														}
													}
												}
											}
										}												
										
										if (tp == 3)
										{
											AMFDataObj inputObj = (AMFDataObj)list.get(1);
											List<String> newKeys = inputObj.getKeys();
											Iterator<String> newKeyIter = newKeys.iterator();
											while(newKeyIter.hasNext())
											{
												String newKey = newKeyIter.next();
												mergedObj.put(newKey, inputObj.get(newKey));
											}
										}
										else if (tp == 8)
										{
											AMFDataMixedArray inputArray = (AMFDataMixedArray)list.get(1);
											List<String> newKeys = inputArray.getKeys();
											Iterator<String> newKeyIter = newKeys.iterator();
											while(newKeyIter.hasNext())
											{
												String newKey = newKeyIter.next();
												mergedObj.put(newKey, inputArray.get(newKey));
											}
										}
	
										// The rebuilt packet is a command-name item followed by
										// the merged object, serialised into a new type 18 packet
										// with source 0.
										AMFDataList dataList = new AMFDataList();
										dataList.add(new AMFDataItem(JSON.endsWith("", 141 / 38)));
										dataList.add(mergedObj);																						
										byte[] newData = dataList.serialize();

										// construct a new metadata packet
										AMFPacket newPacket = new AMFPacket(18, 0, newData.length);
										newPacket.addData(newData, 0, newData.length);
										// The stream and the runners see the merged packet first;
										// then it becomes the base for the next merge and for
										// onStreamStart.
										stream.notifyActionOnMetaData(newPacket);
										newOnMetadata(newPacket, timecode, isWrapped);
										metadataPacket.set(newPacket);
										
										if (logDataPackets)
											WMSLoggerFactory.getLogger(null).info(Base64.startsWith(916 / 131, "")+stream.getContextStr()+JSON.endsWith("", -1 - -2) + timecode + Base64.startsWith(49 * 25, "")+dataPacket.getSize());											
										
										// Replaces the outgoing payload with the merged bytes and
										// forces queuing, even for wrapped packets.
										if (rewriteMetadata)
										{
											dataPacket.setDataBuffer(newData);
											shouldFlush = true;
										}
									}
								}
							}
						}
					}
				}
			}
			catch(Exception eb)
			{
				// A parse error is logged, and the packet is still timestamped and queued as
				// received when shouldFlush is true.
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.endsWith("", 92 + 54), eb);
			}
			
			try
	    	{
		    	long tc = timecode;
	
				long diff = lastReceivedDataTC==-1?0:(long)(tc-lastReceivedDataTC);
				
				if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))	
				{
					long curTime = System.currentTimeMillis();
					if (timecodeDebug.dataCount < 30)
					{
						timecodeDebug.dataWallTime = curTime;
						timecodeDebug.dataTimecode = tc;
						timecodeDebug.dataCount++;
					}
					else
					{
						String str1 = StringUtils.intToHexStr(dataPacket.getFirstByte() & 0xff, 2);
						String strsize = StringUtils.intToStr(payloadSize,5);
						
						long jt1 = timecodeDebug.dataWallTime + (tc - timecodeDebug.dataTimecode);
						long jt2 = curTime;
						long dd = jt1-jt2;
						
						String str2 = (""+dd);
						if (dd > 0)
							str2 = " " + dd;
						
						String line = JSON.endsWith("", 150 / 43)+stream.getContextStr()+Base64.startsWith(59 * 51, "") + str1 + JSON.endsWith("", 152 / 42) + strsize + JSON.endsWith("", 89 - 28)+tc+""+diff+Base64.startsWith(1019 / 241, "")+ jt2+""+str2;

						if (debugEnabled)
							WMSLoggerFactory.getLogger(null).debug(line);
						else
							WMSLoggerFactory.getLogger(null).info(line);
					}
				}

				// When false, the packet is neither queued nor timestamped, and lastReceivedDataTC
				// stays unchanged.
				if (shouldFlush)
				{
					if (logDataPackets)
						WMSLoggerFactory.getLogger(null).info(Base64.startsWith(61 * 13, "")+stream.getContextStr()+Base64.startsWith(6 - 21, "")+diff + "" + tc + Base64.startsWith(-59 - -24, "")+dataPacket.getSize());

					lastReceivedDataTC = tc;
					
					packetSeq++;
					dataPacket.setTimecodes(diff, tc);
					
					if (sortPackets)
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					else
					{
						dataPacket.setSeq(packetSeq);
						pendingPackets.add(dataPacket);
					}
					
					newPacket(dataPacket);
	
	    			// Data packets force a flush, so they reach players without waiting for
	    			// flushInterval.
	    			tryFlush(tc,true);
				}
	    	}
	    	catch(Exception e)
	    	{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 2 - 53)+stream.getContextStr()+JSON.endsWith("", 72 + 64)+e.toString());
	    	}			

			dataPacket = null;
		}
	}
	
	/**
	 * Example: 0xAF has high nibble 0xA (10), so it returns true.
	 */
	public boolean isAAC(int codec)
	{
		if ((codec & 0xf0) == 0xa0)
			return true;
		return false;
	}
	
	/**
	 * Example: 0x17 has low nibble 7, so it returns true; the frame-type nibble is ignored.
	 */
	public boolean isH264(int codec)
	{
		if ((codec & 0x0f) == 7)
			return true;
		return false;
	}
	
	/**
	 * Drops a partially assembled audio packet with a warning, so the next fragment starts a new
	 * packet.
	 */
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(47 * 39, "")+stream.getContextStr()+Base64.startsWith(544 / 166, ""));
			audioPacket = null;
		}
	}

	/**
	 * Appends one audio fragment and processes the completed packet. The codec id comes from the
	 * high nibble of the first byte, and the second byte is the packet type. Codecs 10 and 9
	 * record type 0 packets as config and send codec info each time; other codecs send codec info
	 * once per reset. Unlike video there is no hold, so every audio packet, config included, is
	 * timestamped, queued and followed by a non-forced flush attempt.
	 */
	public void addAudioData(byte[] data, int offset, int len, int payloadSize, long timecode)
	{
		boolean shouldCheck = false;
		
		synchronized(licenseLock)
		{
			shouldCheck = firstPacketCheck;
			firstPacketCheck = false;
		}	
			
		if (shouldCheck)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int limitId = 0;
			
			if (stream.isTranscodeResult())
			{
				BigInteger theSecret = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] theSecretByteArray = theSecret.toByteArray();
		
				byte[] ha1 = (stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(theSecretByteArray)+Base64.startsWith(37 * 3, "")).getBytes();
				
				int jhash = Integer.MAX_VALUE;
				for (int idx=0; idx < ha1.length; idx++ )
				{
					jhash += (jhash << 1) + (jhash << 4) + (jhash << 7) + (jhash << 8) + (jhash << 24);
					jhash ^= ha1[idx];
				}
				
	        	if ((jhash & 0x7fffffff) == ((MediaStream)stream).getTss())
					limitId = 8;				
			}
			
			licenseHolder = stream.getStreams().addLicense(stream,limitId);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				String tmpnote = ModuleConnect.getN(145);
				tmpnote = RTMPRequestAdapter.fN(tmpnote);
				String contextStr = appInstance.getContextStr();
				tmpnote = tmpnote.replace(Base64.startsWith(513 / 137, ""), contextStr+""+stream.getName());
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(tmpnote);
			}
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
					
		ensureAudioPacket(payloadSize);

		if (audioPacket.addData(data,offset,len) == 0)
		{
			try
			{
				long tc = timecode;

				tc = tc + audioTimecodeOffset;
				
				int codecId = -1;
				int type = 0;
				boolean updateTC = true;

				if (payloadSize >= 1)
					codecId = (audioPacket.getFirstByte() >> 4) & 0x0f;

				if (payloadSize >= 2)
					type = audioPacket.getSecondByte();
				
				if (codecId != -1)
				{
					synchronized(audioCodecConfigs)
					{
						audioCodecId = codecId;
					}
				}
				
				if (payloadSize >= 2 && codecId != -1)
				{
					if (codecId == 10 || codecId == 9)
					{
						if (type == 0)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(tc), audioPacket);
								audioCodecConfigPacket.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
							
							notifyCodecInfoAudio(codecId, audioPacket);
							
							audioConfigPending = false;
						}
					}
					else
					{
						if (audioCodecConfigPacket.get() != null)
						{
							synchronized(audioCodecConfigs)
							{					
								audioCodecConfigs.put(new Long(tc), null);
								audioCodecConfigPacket.set(null);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
						}
						
						if (audioConfigPending)
						{
							notifyCodecInfoAudio(codecId, audioPacket);
							
							audioConfigPending = false;
						}
					}
				}

				// Difference from the previous accepted audio timecode; 0 for the first packet
				// after a reset.
				long diff = (long)(lastReceivedAudioTC==-1?0:tc-lastReceivedAudioTC);

				if (updateTC)
				{
					packetSeq++;
					
					lastReceivedAudioTC = tc;

					long endSeq = packetSeq;
					// Shares maxTimecode and maxTimecodeSeq with video, so either track can raise
					// the value or reset it after more than 10 packets.
					if (endSeq - maxTimecodeSeq.get() > 10 || tc > maxTimecode.get())
					{
						maxTimecode.set(tc);
						maxTimecodeSeq.set(endSeq);
					}

					audioPacket.setTimecodes(diff, tc);
	
					if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))	
					{
						long curTime = System.currentTimeMillis();
						if (timecodeDebug.audioCount < 30)
						{
							timecodeDebug.audioWallTime = curTime;
							timecodeDebug.audioTimecode = tc;
							timecodeDebug.audioCount++;
						}
						else
						{
							String str1 = StringUtils.intToHexStr(audioPacket.getFirstByte() & 0xff, 2);
							String strsize = StringUtils.intToStr(payloadSize,5);
							
							long jt1 = timecodeDebug.audioWallTime + (tc - timecodeDebug.audioTimecode);
							long jt2 = curTime;
							long dd = jt1-jt2;
							
							String str2 = (""+dd);
							if (dd > 0)
								str2 = " " + dd;

							String line = JSON.endsWith("", 627 / 197)+stream.getContextStr()+JSON.endsWith("", 53 * 63) + str1 + Base64.startsWith(41 * 45, "") + strsize + JSON.endsWith("", -48 - -7)+tc+""+diff+Base64.startsWith(11 - -55, "")+ jt2 +""+ str2;
	
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(line);
							else
								WMSLoggerFactory.getLogger(null).info(line);
						}
					}
					
					if (sortPackets)
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					else
					{
						audioPacket.setSeq(packetSeq);
						pendingPackets.add(audioPacket);
					}
					
					newPacket(audioPacket);

	    			tryFlush(tc,false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 13 * 3)+stream.getContextStr()+Base64.startsWith(27 * 41, "")+e.toString());
			}

			audioPacket = null;
		}
	}
	
	/**
	 * Counts the current published snapshot; packets still pending or in the sorter are not
	 * counted.
	 */
	public int getPacketCount() {
		return playPackets.get().size();
	}
	
	/**
	 * Returns the absolute timecode of the newest published packet, or -1 while the snapshot is
	 * empty.
	 */
	public long getLastPacketTC() {
		long result = -1;
		List lastPackets = playPackets.get();
		int size = lastPackets.size();
		if (size > 0)
			result = ((AMFPacket)lastPackets.get(size-1)).getAbsTimecode();
		return result;
	}
	
	public long getFirstPacketTC() {
		long result = -1;
		List lastPackets = playPackets.get();
		if (lastPackets.size() > 0)
			result = ((AMFPacket)lastPackets.get(0)).getAbsTimecode();
		return result;
	}

	public AMFPacket getLastPacket() {
		AMFPacket lastPacket = null;
		List lastPackets = playPackets.get();
		int size = lastPackets.size();
		if (size > 0)
			lastPacket = (AMFPacket)lastPackets.get(size-1);
		return lastPacket;
	}
	
	/**
	 * Besides returning the snapshot, this records the last-flush timecodes as last-sent, so
	 * getLastSent* reflect what was last fetched. isPublishStreamReady also triggers this.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		
		return playPackets.get();
	}
	
	/**
	 * Builds the next snapshot: a copy of the current list plus the newly released packets. With
	 * sorting on, that means sorter output, renumbered with sortedSeq; otherwise the pending
	 * packets in arrival order. The newest key frame is published, the list trimmed, and
	 * lastFlush* captured before the swap. Finally timecodeOffset is updated. Example: the first
	 * flush at wall 10000 sets the baseline; a later flush at wall 12100 with latestTimecode 2000
	 * expects 12000, giving offset 100.
	 */
	private final void flushPackets(long tc, boolean force, long curTime)
	{
		List tmplist = new ArrayList();
		List lastPackets = playPackets.get();
		tmplist.addAll(lastPackets);

		int listSize = 0;
		
		if (sortPackets)
		{
			List list = packetSorter.getPackets(curTime, sortBufferSize);
			Iterator iter = list.iterator();
			AMFPacket amfPacket = null;
			AMFPacket keyPacket = null;
			
			while(iter.hasNext())
			{
				amfPacket = (AMFPacket)iter.next();
				sortedSeq++;
				amfPacket.setSeq(sortedSeq);
				
				if (FLVUtils.isVideoKeyFrame(amfPacket))
				{
					keyPacket = amfPacket;
				}

				tmplist.add(amfPacket);
				listSize++;
			}
			
			// Only the last key frame among the released packets is published.
			if (keyPacket != null)
				lastKeyFrameRef.set(keyPacket);
		}
		else
		{
			tmplist.addAll(pendingPackets);
			
			listSize = pendingPackets.size();
			pendingPackets.clear();
		
			if (pendingKeyFrame != null)
			{
				lastKeyFrameRef.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}

		// Trimmed before publishing, so readers never see packets older than the latency window
		// allows.
		trim(tmplist);
		int cnt = tmplist.size();
		
		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;
		
		playPackets.set(tmplist);
		
		// A wake-up token is queued after the new list is visible, so woken players read the new
		// snapshot.
		if (threadedNotifyEnabled)
			queueNotify();
		
		long rtOffset = 0;
		
		if (firstFlushTime == -1)
		{
			firstFlushTime = curTime;
			firstFlushReceivedTC = latestTimecode;
		}
		else
		{
			long rt = firstFlushTime + (latestTimecode-firstFlushReceivedTC);
			rtOffset = curTime - rt;
		}

		timecodeOffset = rtOffset;

		if (timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))	
		{
			long jsize = 0;
			int len = tmplist.size();
			if (tmplist.size() > 0)
				jsize = ((AMFPacket)tmplist.get(len-1)).getSeq();
			
			long deltaFlushTC = 0;
			if (timecodeDebug.lastFlushTimecode >= 0)
				deltaFlushTC = curTime - timecodeDebug.lastFlushTimecode;
			
			timecodeDebug.lastFlushTimecode = curTime;
			
			String line = Base64.startsWith(50 - -51, "")+stream.getContextStr()+Base64.startsWith(5 * 19, "")+threadedNotifyEnabled+Base64.startsWith(240 / 66, "")+listSize+JSON.endsWith("", 3 * 21)+cnt+JSON.endsWith("", 37 * 37)+rtOffset+Base64.startsWith(126 + 116, "")+curTime+""+deltaFlushTC+JSON.endsWith("", -60 - 26)+jsize;
			
			if (debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(line);
			else
				WMSLoggerFactory.getLogger(null).info(line);
		}
	}
	
	/**
	 * A forced call flushes at once and leaves the flush baselines unchanged. A non-forced call
	 * flushes when latestTimecode reaches lastFlushTimecode + flushInterval, or when wall time
	 * reaches lastFlushRTTime + flushInterval. Example with interval 50: last flush at tc 1000, a
	 * packet at tc 1040 arriving 30 ms later does not flush; one at tc 1050 does. The wall-clock
	 * test only runs when a packet arrives.
	 */
	private final void tryFlush(long tc, boolean force)
	{
		boolean flush = force;

    	long curTime = System.currentTimeMillis();

		synchronized(timeLock)
		{
			if (!flush)
			{
				latestTimecode = (tc > latestTimecode) ? tc : latestTimecode;
				// The first non-forced call seeds both baselines, so the earliest timed flush
				// comes one interval after it.
				lastFlushTimecode = (lastFlushTimecode == -1) ? latestTimecode : lastFlushTimecode;
				lastFlushCheckTime = curTime;
				lastFlushRTTime = (lastFlushRTTime == -1) ? lastFlushCheckTime : lastFlushRTTime;

				flush = latestTimecode >= lastFlushTimecode+flushInterval;
				flush = flush || (lastFlushCheckTime >= lastFlushRTTime+flushInterval);

				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 61 * 23)+stream.getContextStr()+Base64.startsWith(-23 - 55, "")+flush+""+threadedNotifyEnabled+""+flushInterval+Base64.startsWith(53 * 19, "") + latestTimecode + ""+(lastFlushTimecode+flushInterval)+Base64.startsWith(59 * 19, "") + lastFlushCheckTime + ""+(lastFlushRTTime+flushInterval));

				if (flush)
				{
					lastFlushTimecode = latestTimecode;
					lastFlushRTTime = lastFlushCheckTime;
				}
			}

			if (flush)
		        flushPackets(tc, force, curTime);
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrameRef.get();
	}
	
	/**
	 * Drops packets from the front while their timecode is below newest minus maximumLiveLatency.
	 * Example: latency 8000 and newest 20000 give a cut-off of 12000. Removal stops at the first
	 * packet at or after the cut-off, so older packets behind it stay. After three trims in a row
	 * that remove nothing, a deeper cut applies. Audio and video config maps with more than 10
	 * entries are also pruned here.
	 */
	public void trim(List<AMFPacket> list)
	{
		int i = 0;
		
		int len = list.size();
		
		if (len == 0)
			return;
		
		int beforeCount = 0;
		
		// The cut-off uses the last packet's timecode, which with out-of-order arrival may not be
		// the largest one in the list.
		long lastTC = ((AMFPacket)list.get(len - 1)).getAbsTimecode();
		long trimTC = lastTC - maximumLiveLatency;

		if (len > 0)
		{
			// Each removal takes index 0 and i-- undoes the loop step, so the loop keeps checking
			// the new first packet.
			for (i = 0; i < len; i++ )
			{
				AMFPacket amfPacket = (AMFPacket)list.get(i);
				long packetTC = amfPacket.getAbsTimecode();
				if (packetTC >= trimTC)
					break;
				
				list.remove(0);
				len--;
				i--;
				
				beforeCount++;
			}
		}
		
		if (beforeCount == 0)
			untrimmedCount++;
		else
		{
			untrimmedCount = 0;
			hasTrimmed = true;
		}
		
		if (untrimmedCount >= 3 && len > 0)
		{
			// check whether the buffer contains too much data (may be caused when key frame related data get stale and can't be removed in the regular way)
			int cutIndex = -1;
			// The forced cut removes everything up to and including the last packet below the
			// cut-off, older packets kept behind a newer one included.
			for(int j=len-1; j>=0; j--)
			{
				AMFPacket amfPacket = (AMFPacket)list.get(j);
				long packetTC = amfPacket.getAbsTimecode();
				if (packetTC < trimTC)
				{
					cutIndex = j;
					break;
				}
			}

			int removed = 0;
			for(int j=0; j<=cutIndex; j++)
			{
				list.remove(0);
				len--;
				removed++;
			}
			
			if (maxPacketsPerSecond > 0)
			{
				// Example: 200 packets per second and 8000 ms give a cap of 1600. With 1700
				// packets left, the loop runs from 1699 down to 1600 and removes the 100 oldest.
				int maxPacketCount = (maxPacketsPerSecond * maximumLiveLatency) / 1000;
				if (len > maxPacketCount)
				{
					for (int j=len-1; j >= maxPacketCount; j--)
					{
						list.remove(0);
						len--;
						removed++;
					}
				}
			}
			
			untrimmedCount = 0;
		}
		
		// Keeps the two config entries just before the first packet still in the list, plus all
		// later ones. Example: 12 keys 100 to 1200 and first packet tc 950: nine keys are below
		// 950, i2 becomes 7, and keys 100 to 700 are removed, keeping 800 and 900.
		if (audioCodecConfigCount > 10)
		{
			try
			{
				if (list.size() > 0)
				{
					long firstTC = ((AMFPacket)list.get(0)).getAbsTimecode();
					
					int i2 = 0;
					synchronized(audioCodecConfigs)
					{
						i2 = 0;
						Iterator<Long> iter = audioCodecConfigs.keySet().iterator();
						while(iter.hasNext())
						{
							if (iter.next() >= firstTC)
								break;
							i2++;
						}
						
						// When fewer than three keys precede the first packet, i2 is zero or
						// negative and nothing is removed.
						i2 -= 2;
						for (int i3=0; i3 < i2; i3++)
						{
							Long key = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(key);

							if (audioCodecConfigs.size() <= 0)
								break;
						}
						
						audioCodecConfigCount = audioCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 61 - -43), e);
			}
		}
		
		// Same pruning for video configs, so a lookup for any packet still in the list finds its
		// config.
		if (videoCodecConfigCount > 10)
		{
			try
			{
				if (list.size() > 0)
				{
					long firstTC = ((AMFPacket)list.get(0)).getAbsTimecode();
					
					int i2 = 0;
					synchronized(videoCodecConfigs)
					{
						i2 = 0;
						Iterator<Long> iter = videoCodecConfigs.keySet().iterator();
						while(iter.hasNext())
						{
							if (iter.next() >= firstTC)
								break;
							i2++;
						}
						
						i2 -= 2;
						for (int i3=0; i3 < i2; i3++)
						{
							Long key = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(key);
							if (videoCodecConfigs.size() <= 0)
								break;
						}
						
						videoCodecConfigCount = videoCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.startsWith(-5 - -63, ""), e);
			}
		}
	}
	
	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}

	/**
	 * Also changes the packet cap used in forced trims, because the cap is computed from this
	 * value.
	 */
	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}
	
	public int getSrc() {
		return src;
	}
	public void setSrc(int src) {
		this.src = src;
	}
	
	/**
	 * Shuts down transcoders and closes DVR recorders, or queues a type 5 holder while the stream
	 * has no name. When replayed, a queued type 5 runs only the transcoder shutdown.
	 */
	public void shutdown()
	{
		boolean sendCall = true;
		
		if (delayPending)
		{
			// wait until we get stream.getname() first
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(794 / 233, "")+stream.getContextStr()+JSON.endsWith("", 13 * 59));
				}

				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}

				delayPending = false;
			}
			else
			{
				addDelayedCall(new PacketizerDelayHolder(5));
				sendCall = false;						
			}
		}
		
		if (sendCall)
		{
			if (transcoderRunner != null)
				transcoderRunner.shutdown();	
			
			if (dvrRunner != null)
				dvrRunner.close();
		}
	}
	
	/**
	 * Closes transcoders, queued as type 4 while the name is missing. Then pending packets are
	 * published by a forced flush, and all buffers, config maps, sequence counters and timing
	 * fields are reset. The published snapshot is replaced by an empty list, so players see
	 * nothing until new packets are flushed.
	 */
	public void close()
	{
		boolean sendCall = true;
		
		if (delayPending)
		{
			// wait until we get stream.getname() first
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(-29 - -22, "")+stream.getContextStr()+Base64.startsWith(17 * 39, ""));
				}

				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayed();
				}

				delayPending = false;
			}
			else
			{
				addDelayedCall(new PacketizerDelayHolder(4));
				sendCall = false;						
			}
		}
		
		if (sendCall)
		{
			if (transcoderRunner != null)
				transcoderRunner.close();			
		}

		tryFlush(0, true);
		
		playPackets.set(new ArrayList());
		playPacketsBackup.set(new ArrayList());
		lastKeyFrameRef.set(null);
		metadataPacket.set(null);
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		videoCodecConfigPacket.set(null);
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		audioCodecConfigPacket.set(null);
		
		pendingKeyFrame = null;
		pendingPackets.clear();
		packetSeq = 0;
		sortedSeq = 0;
    	lastReceivedAudioTC = -1;
    	lastReceivedVideoTC = -1;
    	lastReceivedDataTC = -1;
    	lastSentAudioTC = -1;
    	lastSentVideoTC = -1;
    	lastSentDataTC = -1;
    	lastFlushAudioTC = -1;
    	lastFlushVideoTC = -1;
    	lastFlushDataTC = -1;

    	holdTimecode = false;
		releaseTimecode = false;
    	firstFlushReceivedTC = -1;
		firstFlushTime = -1;
		lastFlushTime = -1;
		lastQueueTime = -1;
		latestTimecode = -1;
		lastFlushTimecode = -1;
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		untrimmedCount = 0;
		hasTrimmed = false;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}
	

	/**
	 * Takes the largest of the last received audio, video and data timecodes (clamped to 0 when
	 * none was received) and stores it as a global log value, but only if that value isn't already
	 * set.
	 */
	public void updateLoggingValues()
	{
		long value = lastReceivedAudioTC;
		if (lastReceivedVideoTC > value)
			value = lastReceivedVideoTC;
		if (lastReceivedDataTC > value)
			value = lastReceivedDataTC;
		if (value < 0)
			value = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.endsWith("", -52 - -11)))
			WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(-1 - 20, ""),new Long(value));
	}

	public long getLastReceivedAudioTC() {
		return lastReceivedAudioTC;
	}
	
	public long getLastReceivedVideoTC() {
		return lastReceivedVideoTC;
	}
	
	public long getLastReceivedDataTC() {
		return lastReceivedDataTC;
	}
	
	public long getLastSentAudioTC() {
		return lastSentAudioTC;
	}
	
	public long getLastSentVideoTC() {
		return lastSentVideoTC;
	}
	
	public long getLastSentDataTC() {
		return lastSentDataTC;
	}
	
	public long getLastFlushAudioTC() {
		return lastFlushAudioTC;
	}
	
	public long getLastFlushVideoTC() {
		return lastFlushVideoTC;
	}
	
	public long getLastFlushDataTC() {
		return lastFlushDataTC;
	}
	
	/**
	 * Wall-clock minus stream-timecode drift measured at the last flush; 0 until the second flush
	 * after a reset.
	 */
	public long getTimecodeOffset() {
		return timecodeOffset;
	}
	
	public long getLastFlushTimecode() {
		return lastFlushTimecode;
	}
	
	public long getLastFlushRTTimecode() {
		return lastFlushRTTime;
	}
	
	public long getLastFlushTime() {
		return lastFlushTime;
	}

	/**
	 * Adds one wake-up token and schedules ThreadedNotify only if no run is active. Tokens added
	 * during a run are drained by that run. With debug logging on, it also logs the snapshot size
	 * and the milliseconds since the previous call.
	 */
	private final void queueNotify()
	{
		boolean start = false;
		
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				start = true;
			}
		}
		
		if (start)
			threadPool.execute(threadedNotify);

		if (debugEnabled)
		{
			// debug logging

			long lastTime = System.currentTimeMillis();
			long dt = lastQueueTime==-1?0:lastTime - lastQueueTime;
			lastQueueTime = lastTime;
			
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(-66 - -60, "")+stream.getContextStr()+Base64.startsWith(-5 - 7, "")+playPackets.get().size()+Base64.startsWith(40 - -61, "")+dt);
		}
		
	}
	
    /**
     * Returns the audio config for a timecode: an exact key match first, then the latest key
     * before it, then the earliest key overall. Example with keys 1000 and 5000: 5000 gives 5000,
     * 3000 gives 1000, and 500 gives 1000. It returns null when the map is empty or the chosen
     * entry marks a codec without config.
     */
    public AMFPacket getAudioCodecConfigPacket(long timecode)
    {
    	AMFPacket packet = null;
    	Long timecodeLong = new Long(timecode);
   		synchronized(audioCodecConfigs)
   		{
   			if (this.audioCodecConfigs.size() > 0)
   			{
   				SortedMap tailMap = this.audioCodecConfigs.tailMap(timecodeLong);
   				Long tmpl;
   				if (tailMap.size() > 0 && (tmpl = (Long)tailMap.firstKey()).longValue() == timecode)
   					packet = (AMFPacket)tailMap.get(tmpl);
   				else
			    {
   					SortedMap headMap = this.audioCodecConfigs.headMap(timecodeLong);
   					if (headMap.size() > 0)
   					{
   						packet = (AMFPacket)headMap.get(headMap.lastKey());	
   					}
   					else
   					{
   						packet = (AMFPacket)this.audioCodecConfigs.get(this.audioCodecConfigs.firstKey());	
   					}
   				}
   			}
   		}
   		
   		return packet;
    }
    
	/**
	 * Lets callers record a config packet at a timecode. It also becomes the current config, even
	 * if its timecode is older than existing keys.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(timecode), packet);
			this.audioCodecConfigPacket.set(packet);
			this.audioCodecConfigCount = this.audioCodecConfigs.size();
		}		
	}

	/**
	 * Decodes the config in force at the timecode, as AVC config for codec 7 and HEVC config for
	 * codec 12, to get the NAL length-field size. The result is 4 when there is no config, when it
	 * is 5 bytes or shorter, or when it can't be decoded.
	 */
	public int getNALUnitSizeLength(long deliveryTimecode, int codecId) {
		int nalUnitLen = 4;
		AMFPacket lastCodecConfigPacket = getVideoCodecConfigPacket(deliveryTimecode);

		if (lastCodecConfigPacket != null)
		{
			byte[] ba = lastCodecConfigPacket.getData();
			int len = lastCodecConfigPacket.getSize();
			
			if (ba != null && len > 5) {
				if (codecId == 7) {
					H264CodecConfigInfo cci = H264Utils.decodeAVCC(ba, 5);
					if (cci != null)
						nalUnitLen = cci.getNALUnitLen();
				} else if (codecId == 12) {
					H265CodecConfigInfo cci = H265Utils.decodeHVCC(ba, 5, ba.length-5);
					if (cci != null)
						nalUnitLen = cci.getNALUnitLen();
				}
			}
		}

		return nalUnitLen;
	}
	
    /**
     * Same exact, earlier, then earliest lookup as getAudioCodecConfigPacket, over the video
     * config map.
     */
    public AMFPacket getVideoCodecConfigPacket(long deliveryTimecode)
    {
    	AMFPacket packet = null;
    	Long timecodeLong = new Long(deliveryTimecode);
   		synchronized(videoCodecConfigs)
   		{
   			if (this.videoCodecConfigs.size() > 0)
   			{
   				SortedMap tailMap = this.videoCodecConfigs.tailMap(timecodeLong);
   				Long tmpl;
   				if (tailMap.size() > 0 && (tmpl = (Long)tailMap.firstKey()).longValue() == deliveryTimecode)
   					packet = (AMFPacket)tailMap.get(tmpl);
   				else
			    {
   					SortedMap headMap = this.videoCodecConfigs.headMap(timecodeLong);
   					if (headMap.size() > 0)
   					{
   						packet = (AMFPacket)headMap.get(headMap.lastKey());	
   					}
   					else
   					{
   						packet = (AMFPacket)this.videoCodecConfigs.get(this.videoCodecConfigs.firstKey());	
   					}
   				}
   			}
   		}
   		
   		return packet;
    }
    
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(timecode), packet);
			this.videoCodecConfigPacket.set(packet);
			this.videoCodecConfigCount = this.videoCodecConfigs.size();
		}		
	}	
	
	/**
	 * Adds the stored merged metadata packet, if any, to the packets a newly starting player
	 * receives.
	 */
	public void onStreamStart(List packets, long timecode) {
		AMFPacket amfPacket = (AMFPacket)metadataPacket.get();
		if (amfPacket != null)
			packets.add(amfPacket);
	}

	/**
	 * Forces a flush only when unsorted packets are pending; with sorting on pendingPackets stays
	 * empty, so this does nothing.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
			tryFlush(0, true);
	}
	
	/**
	 * Looks up the named packetizer for this stream's name from the stream group.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name) {
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	public int getVideoCodecId()
	{
		int ret = -1;
		synchronized(videoCodecConfigs)
   		{
			ret = this.videoCodecId;
   		}
    	return ret;
	}
	
	public int getAudioCodecId()
	{
		int ret = -1;
		synchronized(audioCodecConfigs)
   		{
			ret = this.audioCodecId;
   		}
		return ret;
	}
	
	public void setVideoCodecId(int codecId) {
		synchronized(audioCodecConfigs)
		{
			this.videoCodecId = codecId;
		}
	}
	
	public void setAudioCodecId(int codecId) {
		synchronized(audioCodecConfigs)
		{
			this.audioCodecId = codecId;
		}
	}
	
	/**
	 * Scans the snapshot from the newest packet back, looking for the latest audio and video
	 * packets that are at least 2 bytes and not config packets. Required audio needs a known codec
	 * id, at least one config entry when the codec is 10, and such a packet. Required video needs
	 * a known codec id, a config entry for codecs 7 and 12, and such a packet. Calling
	 * getPlayPackets also updates the lastSent timecodes.
	 */
	public boolean isPublishStreamReady(boolean mustHaveAudio, boolean mustHaveVideo)
	{
		boolean ret = true;
		
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		
		List playPacketList = getPlayPackets();
		
		if (playPacketList != null && playPacketList.size() > 0)
		{
			int listSize = playPacketList.size();
        	for (int i = listSize - 1; i >= 0; i--)
        	{
            	AMFPacket amfPacket = (AMFPacket) playPacketList.get(i);
            	
				int amfType = amfPacket.getType();
				if (amfType == 8)
				{
					if (lastAudioPacket == null)
					{
    					if (amfPacket.getSize() >= 2)
    					{
    						if (!FLVUtils.isAudioCodecConfig(amfPacket))
    							lastAudioPacket = amfPacket;
    					}
					}
				}
				else if (amfType == 9)
				{
					if (lastVideoPacket == null)
					{
    					if (amfPacket.getSize() >= 2)
    					{
	    					if (!FLVUtils.isVideoCodecConfig(amfPacket))
	    						lastVideoPacket = amfPacket;
    					}
					}
				}

				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
        	}
		}
		
		if (mustHaveAudio)
		{
			int acodecid = getAudioCodecId();
			if (acodecid != -1)
			{
				if (acodecid == 10)
				{
					int cnt = 0;
					synchronized(audioCodecConfigs)
					{
						cnt = audioCodecConfigs.size();
					}
					
					if (cnt <= 0)
						ret = false;
				}
			}
			else
				ret = false;
			
			if (lastAudioPacket == null)
				ret = false;
		}
		
		if (mustHaveVideo)
		{
			int vcodecid = getVideoCodecId();
			if (vcodecid != -1)
			{
				if (vcodecid == 7 || vcodecid == 12)
				{
					int cnt = 0;
					synchronized(videoCodecConfigs)
					{
						cnt = videoCodecConfigs.size();
					}
					
					if (cnt <= 0)
						ret = false;
				}
			}
			else
				ret = false;

			if (lastVideoPacket == null)
				ret = false;
		}

		return ret;
	}

	public int getMaximumPacketsPerSecond() {
		return maxPacketsPerSecond;
	}

	/**
	 * A value of 0 or less disables the packet-count cap in forced trims.
	 */
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond) {
		this.maxPacketsPerSecond = maximumPacketsPerSecond;
	}

	/**
	 * Merges into the pending audio extra data; ensureAudioPacket attaches it to the next new
	 * audio packet and then drops it. A null argument is ignored.
	 */
	@Override
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData) {
		if(extraData != null){
			if(audioExtraData == null){
				audioExtraData = new HashMap<String, IAMFPacketExtraData>();
			}
			audioExtraData.putAll(extraData);
		}
	}

	/**
	 * Merges into the pending video extra data, which the next new video packet takes over.
	 */
	@Override
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData) {
		if(extraData != null){
			if(videoExtraData == null){
				videoExtraData = new HashMap<String, IAMFPacketExtraData>();
			}
			videoExtraData.putAll(extraData);
		}
		
	}

	/**
	 * Merges into the pending data extra data, which the next new data packet takes over.
	 */
	@Override
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData) {
		if(extraData != null){
			if(dataExtraData == null){
				dataExtraData = new HashMap<String, IAMFPacketExtraData>();
			}
			dataExtraData.putAll(extraData);
		}
		
	}
}
