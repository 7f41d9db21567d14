/*
 * Keeps the per-stream state for RTP and RTSP delivery: the tracks keyed by id, the clientless
 * server media stream, the file reader for on-demand playback, and the RTSP and UDP settings.
 * Settings load once from the application instance through initProperties and applyContext, with a
 * per-stream context applied last so its values win. describe builds the SDP text and creates one
 * track per medium (or one MPEG-TS stream track), each with its packetizer. createStream must run
 * before play or record, because startStream returns an empty result while no media stream exists.
 * idle enforces the session timeout and pushes pending player packets. shutdown tears everything
 * down. Most mutable state is guarded by streamLock, and the same monitor is handed to the RTP
 * player.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.IoSession;

/**
 * Tracks, the media stream and the timing fields are guarded by streamLock. The plain
 * configuration getters and setters are unsynchronized, so values changed on one thread after
 * start-up are not guaranteed to be seen on another.
 */
public class RTPStream
{
	/**
	 * These location values match the media-type tags on extra SDP lines. describe writes type 0
	 * lines after the session header, type 1 lines inside the audio media section, and type 2
	 * lines inside the video or MPEG-TS stream section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;
	/**
	 * startStream copies its requested mode into the mode field only while the field is still
	 * MODE_UNKNOWN, so the first play or record fixes the mode unless setMode is called later.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;
	/**
	 * isAVSyncNonSR is true for SYSTEMCLOCK and RTPTIMECODE. avSyncNameToId maps configuration
	 * names onto these values, and startStream forces SYSTEMCLOCK on the first start when the
	 * stream has at most one track.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = ""; 
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = ""; 
	public static final String DEFAULT_RTSPSESSIONNAME = "";
	/**
	 * Starting values for the two ignore flags; applyContext may replace them from the application
	 * or per-stream context.
	 */
	public static final boolean DEFAULT_RTPIGNOREPROFILELEVELID = false;
	public static final boolean DEFAULT_RTPIGNORESPROPPARAMETERSETS = false;

	/**
	 * An extra SDP line plus the section it belongs in. describe emits only tags 0, 1 and 2; lines
	 * with any other tag are stored but never written.
	 */
	class RTSPExtraLine
	{
		public RTSPExtraLine(int mediaType, String text)
		{
			super();
			this.mediaType = mediaType;
			this.text = text;
		}
		String text = null;
		int mediaType = 0;
	}

	/**
	 * Result holder for getRTPInfo. A sequence left at -1 means no matching packet was found, and
	 * startStream passes only non-negative sequences on to the player.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}

	/**
	 * Tracks visible to RTSP, keyed by track id. They drive SDP generation, RTP-Info, pause,
	 * announce and shutdown. Adding a second track with the same id replaces the first one.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Tracks added through addTrackInternal. Apart from add and remove, only getMetadataPacket
	 * reads this map, and it prefers it over tracks whenever it is non-empty.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Map from a type key to a track id, separate from the track objects. clearTracks and shutdown
	 * leave it untouched.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null; 
	/**
	 * Shared monitor for the track maps, the media stream reference, the play state and the VOD
	 * timecodes. createStream gives the same object to the RTP player so both sides serialize on
	 * one lock.
	 */
	private Object streamLock = new Object();
	/**
	 * Cached application instance. createStream sets it from the new stream, and a failed creation
	 * or shutdown clears it. While it is empty, getAppInstance looks the instance up by appName
	 * and appInstanceName.
	 */
	private AtomicReference<IApplicationInstance> appInstanceRef = new AtomicReference<IApplicationInstance>(null);
	private boolean resyncAudioVideoOnSR = false;
	private Map<String, String> streamInfoMap = new HashMap<String, String>(); 
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Ids of tracks whose metadata packet has already been sent. checkSendMetadata adds to it, and
	 * resetSentMetadataFlag empties it so every track triggers one more send.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
	private String streamType = null;
	private String host = null;
	private String outHost = null;
	private String appName = JSON.endsWith("", 31 + 43);
	private String appInstanceName = JSON.endsWith("", 543 / 119);
	private String streamName = Base64.startsWith(515 / 130, "");
	private String streamNameLogging = JSON.endsWith("", 53 * 51);
	private String streamExt = Base64.startsWith(77 + 116, "");
	private String streamQueryStr = "";
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.startsWith(374 / 70, "");
	private String rtspConnectionAddressType = JSON.endsWith("", 62 - 37);
	private String rtspOriginIpAddress = Base64.startsWith(531 / 163, "");
	private String rtspOriginAddressType = JSON.endsWith("", 61 * 29);
	private boolean forceMPEGTSOut = false;
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	private IUDPTransport udpTransport = null;
	/**
	 * Replaced by the application instance's setting when createStream builds the stream.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	private int maxRTCPWaitTime = 10000;
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
	private boolean rtsp = false;
	private boolean rtspPull = false;
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	private long startTimeMillis = System.currentTimeMillis();
	/**
	 * Stays -1 until the first getNormalizedNTPTimecode call, which records that call's input as
	 * the zero point.
	 */
	private long normalizationBaseTC = -1;
	/**
	 * The repeaterNames list serves as the monitor for lockRepeaterStreams and
	 * unlockRepeaterStreams. repeaterStreams holds the media-caster items acquired by the lock
	 * call so the unlock call can release them.
	 */
	private List<String> repeaterNames = new ArrayList<String>();
	private List<MediaCasterStreamItem> repeaterStreams = new ArrayList<MediaCasterStreamItem>();
	private boolean repeaterLocked = false;
	/**
	 * initProperties uses getAndSet on this flag, so settings are loaded at most once per
	 * instance, even when several threads race or the load throws part way through.
	 */
	private AtomicBoolean propertiesInitialized = new AtomicBoolean(false);
	/**
	 * Compared in isPublishStreamReady against the source stream's elapsed time; once exceeded,
	 * the stream counts as ready. A value of zero or below disables the shortcut.
	 */
	private int streamReadyTimeout = 10000;
	private String metadataProviderClass = null;
	private boolean forceRTSPInterleaved = false;
	private boolean mpegtsOut = false;
	/**
	 * Readiness rules: when a flag is true, isPublishStreamReady also needs a recent packet of
	 * that kind. lockRepeaterStreams may overwrite both flags from media-caster properties.
	 */
	private boolean waitForAudio = true;
	private boolean waitForVideo = true;
	private boolean refuseIncomingUDPConnections = false;
	private boolean refuseOutgoingUDPConnections = false;
	private String rtspSessionName = DEFAULT_RTSPSESSIONNAME;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	private boolean sendSDESEvents = true;
	/**
	 * getAutoAllocateInterleavePorts hands out this value and then adds 2, so successive calls
	 * return 0, 2, 4 and so on, one even/odd channel pair per call.
	 */
	private int nextInterleavePort = 0;
	/**
	 * Chooses between the live path, where the source stream is looked up by name in the
	 * application's stream map, and the on-demand path, which uses mediaReader. initProperties may
	 * set it from the stream-type definition.
	 */
	private boolean live = false;
	private IMediaReader mediaReader = null;
	private boolean rtspVodEnabled = true;
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = DEFAULT_RTPIGNOREPROFILELEVELID;
	private boolean rtpIgnoreSPropParameterSets = DEFAULT_RTPIGNORESPROPPARAMETERSETS;
	private int rtspMaximumPendingWriteBytes = 0;
	/**
	 * Activity bookkeeping. touch increments touchCount, and isTimeout measures how long the count
	 * has stayed unchanged. Both are guarded by timeoutLock rather than streamLock.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastTimeoutCheck = -1;
	/**
	 * Starts true. startStream clears it and pause sets it again.
	 */
	private boolean paused = true;
	private boolean resetPlayStream = false;
	/**
	 * Set at the end of the first startStream. Later calls are treated as restarts: they set
	 * resetPlayStream when a range is given, and on-demand playback reports them as seeks.
	 */
	private boolean streamStarted = false;
	/**
	 * On-demand timing in the reader's timecode units. startStream sets the start from the seek
	 * result, copies it into the last timecode, and sets the play length only when the requested
	 * stop lies at the file end.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	/**
	 * When set, describe takes the multicast addresses, ports, TTL and MPEG-TS choice from it,
	 * startStream skips Range and RTP-Info handling, and idle no longer pushes player packets.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = JSON.endsWith("", 49 * 47);
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	private boolean rtspAlwaysUseSDPPorts = false;
	private boolean blockUDPOut = false;
	/**
	 * Per-stream override context. initProperties applies it after the application-level context,
	 * so any value it carries replaces the application value.
	 */
	private RTPStreamContext rtpStreamContext = null;
	
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Sets the track's back-reference before storing it, so the track can reach this stream as
	 * soon as it becomes visible in the map.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.remove(trackId);
		}
		return track;
	}
	
	public void addTrackInternal(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}
	
	public void clearTracks()
	{
		synchronized (streamLock)
		{
			tracks.clear();
		}
	}
	
	public void incrementMediaInBytes(long inBytes)
	{
		synchronized (streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(inBytes);
		}
	}
	
	/**
	 * Returns a track whose id is a suffix of the given string, or equals it ignoring case. For
	 * example, the request string "a/b/x" finds a track with id "x". When several tracks match,
	 * HashMap iteration order decides which one is returned. A null trackId throws
	 * NullPointerException.
	 */
	public RTPTrack sloppyGetTrack(String trackId)
	{
		RTPTrack track = null;
		
		synchronized (streamLock)
		{
			// Each candidate is tested for a suffix match first, then for a case-insensitive equal
			// match. The loop stops at the first candidate that passes either test.
			for(RTPTrack track1 : tracks.values())
			{
				if (trackId.endsWith(track1.getTrackId()))
					track = track1;
				else if (trackId.equalsIgnoreCase(track1.getTrackId()))
					track = track1;
				
				if (track != null)
					break;
			}
		}
		return track;
	}
	
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{			
			track = tracks.get(trackId);
		}
		return track;
	}
	
	public void addTrackId(String type, String trackId)
	{
		synchronized (streamLock)
		{			
			trackIds.put(type, trackId);
		}
	}
	
	public String getTrackId(String type)
	{
		String trackId = null;
		synchronized (streamLock)
		{			
			trackId = trackIds.get(type);
		}
		return trackId;
	}
	
	/**
	 * Returns a snapshot copy, so callers can iterate it while tracks are added or removed.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackNames = new ArrayList<String>();
		synchronized (streamLock)
		{			
			trackNames.addAll(tracks.keySet());
		}
		return trackNames;
	}
	
	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}
	
	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		synchronized (streamLock)
		{
			stream =  this.stream;
		}
		return stream;
	}
	
	/**
	 * Returns the first audio track in HashMap order, or null when there is none. With several
	 * audio tracks, which one is returned is not fixed.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack audioTrack = null;
		synchronized (streamLock)
		{			
			for(RTPTrack track1 : tracks.values())
			{
				if (track1.isAudio())
				{
					audioTrack = track1;
					break;
				}
			}
		}
		return audioTrack;
	}
	
	public RTPTrack getVideoTrack()
	{
		RTPTrack videoTrack = null;
		synchronized (streamLock)
		{			
			for(RTPTrack track1 : tracks.values())
			{
				if (track1.isVideo())
				{
					videoTrack = track1;
					break;
				}
			}
		}
		return videoTrack;
	}
	
	/**
	 * Returns the first track flagged as a stream track (the MPEG-TS case). getRTPInfo computes
	 * RTP-Info only when this returns null.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{			
			for(RTPTrack track1 : tracks.values())
			{
				if (track1.isStreamTrack())
				{
					track = track1;
					break;
				}
			}
		}
		return track;
	}
	
	public void addStreamInfo(String type, String value)
	{
		synchronized (streamLock)
		{			
			streamInfoMap.put(type, value);
		}
	}
	
	public String getStreamInfo(String type)
	{
		String info = null;
		
		synchronized (streamLock)
		{			
			info = streamInfoMap.get(type);
		}
		return info;
	}
	
	public void addStreamAttribute(String type, String value)
	{
		synchronized (streamLock)
		{			
			streamAttributes.put(type, value);
		}
	}
	
	/**
	 * The session is read under the lock, but its vhost is fetched outside it so the lock is not
	 * held across the session call.
	 */
	public IVHost getVHost()
	{
		IVHost vhost = null;
		RTPSession session = null;
		synchronized (streamLock)
		{
			session = this.session;
		}
		if (session != null)
			vhost = session.getVHost();
		return vhost;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public boolean streamExists()
	{
		boolean hasStream = false;
		synchronized (streamLock)
		{
			hasStream = (stream != null);
		}
		return hasStream;
	}

    /**
     * Always true when no media-caster type is configured, and true for non-live streams once an
     * application instance exists. For live streams it is false until the source stream exists by
     * name; after that it is true once either the ready timeout has passed or the source reports
     * readiness and the latest audio and video packets required by waitForAudio and waitForVideo
     * are present. It is false when no application instance can be found.
     */
    public boolean isPublishStreamReady()
	{
		boolean isReady = false;
		
		String mediaCasterType = getMediaCasterType();
		
		// With no media-caster type the stream is not a repeater and needs no readiness check.
		if (mediaCasterType == null)
    	{
			isReady = true;
    	}
    	else
    	{
	    	IApplicationInstance appInstance = getAppInstance();
	    	if (appInstance != null)
	    	{
	        	// A non-live stream counts as ready immediately; only live sources are inspected.
	        	boolean isSimulcast = isLive();
	        	if (!isSimulcast)
	        	{
	        		isReady = true;
	        	}
	        	else
	        	{
		    		IMediaReader fileReader = null;
		
		        	IMediaStream srcStream = null;
		    		if (isSimulcast)
		    		{
		    			MediaStreamMap srcMediaStreams = appInstance.getStreams();
		    			srcStream = srcMediaStreams.getStream(getStreamName());
		    			if (srcStream == null)
		    				return isReady;
		    		}
		    		else
		    		{
		    			fileReader = this.mediaReader;
		    			if (fileReader == null)
		    				return isReady;
		    		}
		    		
		        	// Example: with streamReadyTimeout 10000 and a source that has run for 12000,
		        	// readiness is reported even if no packets have arrived.
		        	if (streamReadyTimeout > 0 && srcStream.getElapsedTime().getTime() > streamReadyTimeout)
		        	{
		        		isReady = true;
		        	}
		        	else
		        	{
		    			if (srcStream.isPublishStreamReady(waitForAudio, waitForVideo))
		        		{
		        	        // Index 0 of the returned array holds the latest audio packet and
		        	        // index 1 the latest video packet; either may be null.
		        	        AMFPacket[] simulcastTypePackets = getLastPacketsByType(srcStream);
		
		        			AMFPacket audioSimulcastPacket = simulcastTypePackets[0];
		        			AMFPacket videoSimulcastPacket = simulcastTypePackets[1];
		
		        			if ((!waitForAudio || audioSimulcastPacket != null)
		        					&& (!waitForVideo || videoSimulcastPacket != null))
		        				isReady = true;
		        		}
		        	}
	        	}
	    	}
    	}
				
		return isReady;
    }
    
    /**
     * Only the first call does any work, because repeaterLocked is set at once and never cleared
     * here. Each name is acquired from the application's media-caster map under that map's write
     * lock, and null results are skipped. When the unique-names property is on, each name is
     * remapped first and also becomes this stream's name, so with several names the last one wins.
     */
    public void lockRepeaterStreams(List<String> names)
    {
    	synchronized(repeaterNames)
		{
			// The check-and-set runs inside the repeaterNames monitor, so two concurrent callers
			// cannot both acquire streams.
			if (repeaterLocked == false)
			{
				repeaterLocked = true;

				String mediaCasterType = getMediaCasterType();
				if (mediaCasterType != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					IVHost vhost = appInstance.getVHost();
					MediaCasterStreamMap repeaterStreamMap = appInstance.getMediaCasterStreams();
					MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
					// Read only when a definition exists; when it is missing, a warning is logged
					// and nothing is acquired.
					boolean uniqueNames = (mediaCasterDef != null && mediaCasterDef.getProperties().getPropertyBoolean(JSON.endsWith("", 45 * 61), false));
					if (mediaCasterDef == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.startsWith(1072 / 223, "")+mediaCasterType);
					}
					else
					{
						// Each flag is read from the media-caster definition and then from the
						// application's media-caster properties, each using the previous value as
						// its default, so the application-level setting wins when both are
						// present.
						waitForAudio = mediaCasterDef.getProperties().getPropertyBoolean(Base64.startsWith(27 - 9, ""), waitForAudio);
						waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.startsWith(73 + 63, ""), waitForAudio);
		    			waitForVideo = mediaCasterDef.getProperties().getPropertyBoolean(JSON.endsWith("", 104 + 30), waitForVideo);
		    			waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.endsWith("", 788 / 133), waitForVideo);
		    			
						// Items are acquired under the write lock; the names are logged only after
						// the lock is released.
						WMSReadWriteLock lock = repeaterStreamMap.getLock();
						lock.writeLock().lock();
						try
						{
							for(String repeaterName : names)
							{
								// The remapped name is what gets acquired, so release in
								// unlockRepeaterStreams works on the mapped id.
								if (uniqueNames)
								{
									repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, repeaterName);
									setStreamName(repeaterName);
								}
									
								MediaCasterStreamItem repeaterStream = repeaterStreamMap.acquire(repeaterName, mediaCasterDef);
								if (repeaterStream != null)
								{
									repeaterStreams.add(repeaterStream);
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.startsWith(975 / 170, ""), e);
						}
						finally
						{
							lock.writeLock().unlock();
						}
						
						for(String repeaterName : names)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.endsWith("", 45 - 2)+repeaterName);
						}
					}
				}
			}
		}
    }
    
    /**
     * Releases every non-null acquired item under the media-caster map's write lock and logs each
     * released id after the lock is dropped. It does nothing unless the lock call ran and acquired
     * at least one item, and it does nothing without an application instance.
     */
    public void unlockRepeaterStreams()
    {
    	synchronized(repeaterNames)
		{
    		if (repeaterLocked && repeaterStreams.size() > 0)
    		{
    			IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					List<String> tempRepeaterNames = new ArrayList<String>();
					
					MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
					WMSReadWriteLock lock = mediaCasterStreams.getLock();
					lock.writeLock().lock();
					try
					{
						// Ids are collected while releasing so that the logging can happen outside
						// the write lock.
						for(MediaCasterStreamItem msi : repeaterStreams)
						{
							if (msi == null)
								continue;
							msi.release();
							tempRepeaterNames.add(msi.getMediaCasterId());
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.startsWith(-44 - -32, ""),e);
					}
					finally
					{
						lock.writeLock().unlock();
					}

					// Only ids whose release returned without throwing reach this list.
					for(String repeaterName : tempRepeaterNames)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.endsWith("", 1205 / 235)+repeaterName);
					}
				}
    		}
		}
    }
        
    /**
     * The stream type is this object's own type or, failing that, the application's default. The
     * media-caster type comes from the stream-type definition's properties and is then overridden
     * by the application's stream properties. The result is null without an application instance
     * or a matching definition.
     */
    public String getMediaCasterType()
    {
    	String mediaCasterType = null;
    	
    	IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
			IVHost vhost = appInstance.getVHost();
			StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
			if (streamDef != null)
			{
				// Passing the previous value as the default lets the second lookup keep the first
				// result when the application sets nothing.
				mediaCasterType	= streamDef.getProperties().getPropertyStr(Base64.startsWith(451 / 80, ""), mediaCasterType);

				mediaCasterType	= appInstance.getStreamProperties().getPropertyStr(JSON.endsWith("", 51 * 29), mediaCasterType);
			}
		}
		
		return mediaCasterType;
    }

    /**
     * Picks a reader by extension from the vhost's reader list, initializes it with the storage
     * path and file name, and opens it when openIt is true. Exceptions are logged, and whatever
     * reader was created is still returned, even if open failed. The result is null when the
     * factory has no reader for the extension.
     */
    private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamFileName, String reqExt, boolean openIt)
	{
		IMediaReader mediaReader = null;

		try
		{
			IVHost vhost = appInstance.getVHost();

			mediaReader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), reqExt);
			if (mediaReader != null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();

				mediaReader.init(appInstance, stream, reqExt, streamStoragePath, streamFileName);

				// describe and startStream need an opened reader for duration, seeking and packet
				// peeking.
				if (openIt)
					mediaReader.open(streamStoragePath, streamFileName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 31 * 41), e);
		}

		return mediaReader;
	}
	
	public boolean createStream(RTPRequestStatus requestStatus)
	{
		return createStream(requestStatus, null);
	}
	
	/**
	 * Creates the clientless media stream once. It returns true only for the call that actually
	 * creates the stream, and false when a stream already exists, when no application instance is
	 * available, or when creation fails. A caller-supplied instance triggers initProperties
	 * directly; otherwise getAppInstance does it.
	 */
	public boolean createStream(RTPRequestStatus requestStatus, IApplicationInstance appInstance)
    {
		boolean hasStream = false;
		try
		{
			synchronized (streamLock)
			{
				// The whole creation runs under streamLock, so concurrent callers cannot create
				// two streams.
				if (stream == null)
				{
					// Without a caller-supplied instance, getAppInstance finds one by name and
					// loads properties as a side effect.
					if (appInstance == null)
					{
						appInstance = getAppInstance();
					}
					else
					{
						initProperties(appInstance);
					}
					
					if (appInstance != null)
					{
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
						
						MediaStreamMap mediaStreams = appInstance.getStreams();
					
						int streamIndex = mediaStreams.getNextStreamIndex();
						String mediaStreamType = getStreamType();
						if (mediaStreamType == null)
							mediaStreamType = appInstance.getStreamType();
						
						// Play (clientless) streams always use one fixed stream type; only
						// publishing honours the configured stream type.
						if (!isModePublish())
							mediaStreamType = JSON.endsWith("", 46 + 44);
						
						// When no stream can be created, the cached instance is cleared so a later
						// getAppInstance repeats the name lookup.
						stream = mediaStreams.getStreamClientless(streamIndex, mediaStreamType);
						if (stream == null)
						{
							appInstanceRef.set(null);
						}
						else
						{
							// acquiring app instance ref
							appInstanceRef.set(stream.getStreams().getAppInstance());
							
							stream.setRTPStream(this);
	
							// setting stream lock object for RTP players to use
							RTPPlayer rtpPlayer = getRTPPlayer();
							// The player synchronizes on the same object as this class, so player
							// packet handling and stream state changes exclude each other.
							if (rtpPlayer != null)
								rtpPlayer.setLock(streamLock);
							
							appInstance.getModFunctions();
	
							WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 59 * 15), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(51 * 5, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(10 - 14, ""), appInstance.getName());
							WMSLoggerFactory.getLogger(null).info(null, stream, Base64.startsWith(62 - -33, ""), "", 200, Base64.startsWith(626 / 92, "")+mediaStreamType+Base64.startsWith(11 - 5, "")+streamIndex);
							
							hasStream = true;
							
							// For on-demand content the reader is opened here, so describe and
							// startStream can use it without opening it again.
							if (rtspVodEnabled && !isLive())
							{
								mediaReader = (IMediaReader)createMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 72 + 16),e);
		}
		return hasStream;
    }

	/**
	 * Releases repeater streams first, outside streamLock. It then works on local snapshots of the
	 * tracks, reader, stream, transport and application instance. Tracks, reader, stream
	 * notifications, stream close, map removal and transport unbind each sit in their own try, so
	 * one failure does not skip the later steps. Last, all references are cleared so streamExists
	 * reports false.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		// Done before taking streamLock, because unlocking takes the repeater monitor and the
		// media-caster map's write lock.
		unlockRepeaterStreams();
		
		try
		{
			synchronized (streamLock)
			{
				// Copied so that track shutdown can change the map without disturbing this loop.
				List<RTPTrack> tracks = new ArrayList<RTPTrack>();
				tracks.addAll(this.tracks.values());
				
				IMediaReader mediaReader = this.mediaReader;
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				
				// Diagnostic context appended to every error logged below.
				String errStr = Base64.startsWith(39 * 59, "")+mediaReader+JSON.endsWith("", 47 * 29)+stream+JSON.endsWith("", 47 - -43)+udpTransport+Base64.startsWith(33 + 114, "")+appInstance+"";
				for(RTPTrack track : tracks)
				{
					try
					{
						// A failing track is logged and the loop continues with the remaining
						// tracks.
						track.shutdown(requestStatus);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.startsWith(1101 / 252, "")+errStr+JSON.endsWith("", 1504 / 216), e);
					}
				}
				
				// close stream and media reader if they exist
				
				if (mediaReader != null)
				{
					// Closing the reader releases the file before the stream is torn down.
					try
					{
						mediaReader.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.startsWith(22 - 4, "")+errStr+JSON.endsWith("", 1232 / 177), e);
					}
				}
				
				// destroy our stream object
				if (stream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 241 / 66), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -42 + 120), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(-58 - -51, ""), appInstance.getName());
						}
						
						// notify the session disconnect back to the server
						if (stream.isPlay())
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 13 - 42), "", 200, stream.getName());
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 672 / 220), "", 200, stream.getName());
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 55 * 37)+errStr+Base64.startsWith(766 / 116, ""), e);
					}

					// Destroy stream
					try
					{
						stream.close();
						
						// Destroy the stream object
						if (!stream.isPlay())
						{
							// Publish streams are stopped through the publish/stop pair. Play
							// streams are instead removed from the application's play-stream
							// registry.
							stream.publish();
							stream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(stream);
						}
						
						// Notify stream listeners
						if  (stream.isPlay())
						{
							// The flag is cleared before notifying, so a repeated shutdown does
							// not send a second stop event.
							if (stream.isSendPlayStopLogEvent())
							{
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
						}
						else
						{
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
						}
					}
					catch (Exception e)
					{
						// The cause, when present, is reported instead of the wrapper, together
						// with its top stack frame.
						Throwable t = e;
						if (e.getCause() != null)
							t = e.getCause();
						
						String traceStr = Base64.startsWith(90 + 99, "");
						StackTraceElement[] strArray = t.getStackTrace();
						if (strArray != null && strArray.length > 0)
							traceStr = strArray[0].getClassName()+""+strArray[0].getMethodName()+""+strArray[0].getFileName()+""+strArray[0].getLineNumber()+"";
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.startsWith(9 * 45, "")+errStr+""+traceStr+Base64.startsWith(24 + 4, ""), e);
					}

					try
					{
						// The stream is removed from the map by its source id, which requires the
						// application instance snapshot taken above.
						if (appInstance != null)
						{
							MediaStreamMap streams = appInstance.getStreams();
							streams.removeStream(stream.getSrc());
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 46 + 11)+errStr+Base64.startsWith(1617 / 245, ""),e);
					}
				}
				
				// close the udp transport connection
				try
				{
					if (udpTransport != null)
					{
						// Unbinding releases the UDP ports used by this stream's tracks.
						udpTransport.unbindAll();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.startsWith(-39 - -40, "")+errStr+Base64.startsWith(234 / 36, ""),e);
				}
				
				// Cleared inside streamLock, so no thread holding the lock sees a half-torn-down
				// stream.
				this.mediaReader = null;
				this.stream = null;
				appInstanceRef.set(null);
				this.udpTransport = null;
				this.tracks.clear();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.startsWith(-18 - -49, ""),e);
		}
	}

	/**
	 * Builds an application-level context from the instance's RTSP addresses, pending-write limit,
	 * session timeout and RTP properties, and applies it. It then applies the per-stream context
	 * so that stream values override application ones. Finally it reads the live flag from the
	 * stream-type definition, but only when that definition contains the key. The whole load
	 * happens at most once per instance.
	 */
	public void initProperties(IApplicationInstance appInstance)
    {
    	IVHost vhost = (IVHost)appInstance.getVHost();
    	if (appInstance != null)
    	{
    		// The flag is set before loading, so an exception during the load is logged and the
    		// load is not retried.
    		boolean loaded = propertiesInitialized.getAndSet(true);
     		if (!loaded)
        	{
    	    	try
        		{
    	    		synchronized(streamLock)
    	    		{
		        		// The fresh context is filled from the instance first; loadSettings may
		        		// then replace entries from the RTP property set.
		        		RTPStreamContext appRTPStreamContext = new RTPStreamContext();
		        		
		        		appRTPStreamContext.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
		        		appRTPStreamContext.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
		        		appRTPStreamContext.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
		        		appRTPStreamContext.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
		        		appRTPStreamContext.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
		        		appRTPStreamContext.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
		        		appRTPStreamContext.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
		        		
		        		appRTPStreamContext.loadSettings(appInstance.getRTPProperties());
		        		
		        		// Order matters: application values are applied first and stream values
		        		// second, so stream values win.
		        		applyContext(appRTPStreamContext);
		        		
		        		// A null per-stream context is ignored by applyContext.
		        		applyContext(getRTPStreamContext());
		        		
		        		String streamType = getStreamType();
		        		if (streamType == null)
		        			streamType = appInstance.getStreamType();
		        		StreamItem streamDef = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
		        		// Without a matching stream-type definition, live keeps its current value.
		        		if (streamDef != null)
		        		{
		        			WMSProperties streamProperties = streamDef.getProperties();
		    				// The live flag is overwritten only when the key is present, so a
		    				// value set through setLive survives otherwise.
		    				if (streamProperties.containsKey(JSON.endsWith("", 29 * 61)))
		    					live = streamProperties.getPropertyBoolean(Base64.startsWith(1006 / 203, ""), live);
		        		}
	    	    	}
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 15 + 66),e);
    			}
        	}
    	}
	}
	
	/**
	 * Copies each setting from the context into this object. Every read passes the current value
	 * as the fallback, so entries the context does not supply leave the current value in place.
	 * Setters are used where they normalize input; for example, an empty bind address becomes
	 * null.
	 */
	private final void applyContext(RTPStreamContext rtpStreamContext)
	{
		if (rtpStreamContext == null)
			return;

		// The bind, connection and origin addresses go through their setters, so a context value
		// passes the same checks as a direct call.
		setRTSPBindIpAddress(rtpStreamContext.rtspBindIpAddress.get(getRTSPBindIpAddress()));
		setRTSPConnectionIpAddress(rtpStreamContext.rtspConnectionIpAddress.get(getRTSPConnectionIpAddress()));
		setRTSPConnectionAddressType(rtpStreamContext.rtspConnectionAddressType.get(getRTSPConnectionAddressType()));
		setRTSPOriginIpAddress(rtpStreamContext.rtspOriginIpAddress.get(getRTSPOriginIpAddress()));
		setRTSPOriginAddressType(rtpStreamContext.rtspOriginAddressType.get(getRTSPOriginAddressType()));
		
		setRTSPMaximumPendingWriteBytes(rtpStreamContext.rtspMaximumPendingWriteBytes.get(getRTSPMaximumPendingWriteBytes()));
		setRTSPSessionTimeout(rtpStreamContext.rtspSessionTimeout.get(getRTSPSessionTimeout()));
		// The remaining settings are plain fields without setters.
		streamReadyTimeout = rtpStreamContext.streamReadyTimeout.get(streamReadyTimeout);
		
		metadataProviderClass = rtpStreamContext.rtpMetadataProviderPath.get(metadataProviderClass);
		forceMPEGTSOut = rtpStreamContext.isForceMPEGTSOut.get(forceMPEGTSOut);
		forceRTSPInterleaved = rtpStreamContext.isForceRTSPInterleaved.get(forceRTSPInterleaved);
		udpManagedDeliveryDelay = rtpStreamContext.udpManagedDeliveryDelay.get(udpManagedDeliveryDelay);
		udpManagedDeliveryCount = rtpStreamContext.udpManagedDeliveryCount.get(udpManagedDeliveryCount);
		rtspSessionName = rtpStreamContext.rtspSessionName.get(rtspSessionName);
		rtspSessionDescription = rtpStreamContext.rtspSessionDescription.get(rtspSessionDescription);
		sendSDESEvents = rtpStreamContext.sendSDESEvents.get(sendSDESEvents);
		rtspVodEnabled = rtpStreamContext.enableRTSPVOD.get(rtspVodEnabled);
		rtspAlwaysUseSDPPorts = rtpStreamContext.rtspAlwaysUseSDPPorts.get(rtspAlwaysUseSDPPorts);
		rtpIgnoreProfileLevelId = rtpStreamContext.rtpIgnoreProfileLevelId.get(rtpIgnoreProfileLevelId);
		rtpIgnoreSPropParameterSets = rtpStreamContext.rtpIgnoreSPropParameterSets.get(rtpIgnoreSPropParameterSets);
		resyncAudioVideoOnSR = rtpStreamContext.resyncAudioVideoOnSR.get(resyncAudioVideoOnSR);
		blockUDPOut = rtpStreamContext.blockUDPOut.get(blockUDPOut);
		refuseIncomingUDPConnections = rtpStreamContext.refuseIncomingUDPConnections.get(refuseIncomingUDPConnections);
		refuseOutgoingUDPConnections = rtpStreamContext.refuseOutgoingUDPConnections.get(refuseOutgoingUDPConnections);
	}
	
	/**
	 * Returns the cached instance when present. Otherwise it looks up the application and instance
	 * by name under the vhost's application write lock, which requires a session with a vhost and
	 * both names non-null. Any instance found triggers initProperties, which does real work only
	 * on its first call.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		
		// The cached reference is read without streamLock, so this method is safe to call while
		// that lock is held.
		appInstance = appInstanceRef.get();
		if (appInstance == null)
		{
			IVHost vhost = getVHost();
			// Without a session there is no vhost, so the lookup is skipped and null is returned.
			if (vhost != null && appName != null && appInstanceName != null)
			{
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				// The write lock is held across the application and instance lookup; it is always
				// released in finally.
				appLock.writeLock().lock();
				try
				{
					IApplication application = vhost.getApplication(appName);
					if (application != null)
					{
						appInstance = application.getAppInstance(appInstanceName);
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.endsWith("", 86 - 58)+appName+Base64.startsWith(-60 - -48, ""));
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.startsWith(80 + 107, ""),e);
				}
				finally
				{
					appLock.writeLock().unlock();
				}
			}
		}
		// initProperties is re-entered on every successful call but returns at once after the
		// first load.
		if (appInstance != null)
		{
			initProperties(appInstance);
		}
		return appInstance;
	}

	public boolean isPaused()
	{
		boolean isPaused = false;
		
		synchronized(streamLock)
		{
			isPaused = paused;
		}
		return isPaused;
	}

	/**
	 * Converts the reader duration to seconds. For example, a reader duration of 90500 gives 90.5.
	 * It returns -1 when there is no reader or the duration is not positive.
	 */
	public double getDuration()
	{
		double duration = -1;
		
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long value = mediaReader.getDuration();
				// A zero or negative duration is treated as unknown and left at -1.
				if (value > 0)
					duration = value / 1000.0;
			}
		}
		return duration;
	}

	public boolean isResetPlayStream()
	{
		boolean isResetPlayStream = false;
		
		synchronized(streamLock)
		{
			isResetPlayStream = resetPlayStream;
		}
		return isResetPlayStream;
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Returns the internal RTP player only when the stream's player is an RTP player; any other
	 * player kind yields null.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay player = null;
		IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		if (stream != null)
		{
			player = (IMediaStreamPlay)stream.getPlayer();
			// The instanceof test also fails for a null player.
			if (player != null && player instanceof MediaStreamRTPPlay)
			{
				MediaStreamRTPPlay rtpPlay = (MediaStreamRTPPlay)player;
				rtpPlayer = rtpPlay.getInternalPlayer();
			}
		}
		return rtpPlayer;
	}
	
	/**
	 * Shared by play and record. It returns the effective range and any RTP-Info header. For
	 * on-demand play it positions the reader at the requested start. On the first call it opens
	 * the stream for publishing or playing, then logs and notifies listeners. It always returns a
	 * result object, and the result keeps the requested range when no stream exists. Exceptions
	 * are logged and the partly filled result is returned.
	 */
	private final RTPStreamPlayResult startStream(RTPRequestStatus requestStatus, int mode, double rangeStart, double rangeStop)
	{
		RTPStreamPlayResult streamPlayResult = new RTPStreamPlayResult();
		streamPlayResult.setRangeStart(rangeStart);
		streamPlayResult.setRangeStop(rangeStop);

		IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		// Without a stream, createStream has not run or shutdown has already cleared it.
		if (stream == null)
		{
			return streamPlayResult;
		}
		
		try
		{
			String rtpInfo = null;
			RTPInfo rtpInfoObj = null;
			synchronized(streamLock)
			{
				// Only the first start decides the mode; later play or record calls do not switch
				// it.
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;
				
				// A negative start on on-demand content means the request carried no Range. Live
				// streams never take the no-range path.
				boolean noRange = false;
				if (rangeStart < 0 && !isLive())
					noRange = true;

				paused = false;

				// Restarting with an explicit range asks the player to reset its stream.
				if (streamStarted && !noRange)
					resetPlayStream = true;

				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap mediaStreams = appInstance.getStreams();
				RTPSession session = getSession();
				
				// A negative start echoes the session's stored range; otherwise the new range is
				// stored in the session for later requests.
				if (rangeStart < 0)
				{
					streamPlayResult.setRangeStart(session.getRTSPPlayRangeStart());
					streamPlayResult.setRangeStop(session.getRTSPPlayRangeStop());
				}
				else
				{
					session.setRTSPPlayRangeStart(rangeStart);
					session.setRTSPPlayRangeStop(rangeStop);
				}
						
				boolean record = false;
				boolean append = stream.isAppend();
				String oldStreamName = null;

				double startTime = 0;
				double length = -1;

				// Range positioning and RTP-Info are computed only for play without a fixed RTP
				// destination.
				if (this.mode == MODE_PLAY && rtpDestination==null)
				{
					// Only on-demand playback with an explicit range moves the reader; live and
					// no-range requests keep the reader where it is.
					if (!isLive() && !noRange)
					{
						this.vodPlayLen = 0;
						this.vodStartTimeTC = 0;
						
						IMediaReader fileReader = getMediaReader();
						if (fileReader != null)
						{
							if (rangeStart >= 0)
							{
								// Seconds are converted to reader milliseconds. For example, a
								// start of 12.5 becomes 12500.
								long vodPlayStart = Math.round(rangeStart*1000);
								long vodPlayTo = Math.round(rangeStop*1000);
								
								// A stop within 2 units of the file's end sets the play length to
								// the stop. For example, a duration of 60000 and a stop of 59.999
								// give 59999 with a distance of 1, so vodPlayLen becomes 59999.
								// Stops further from the end leave vodPlayLen at 0.
								double toEnd = fileReader.getDuration() - vodPlayTo;
								if (vodPlayTo > 0 && Math.abs(toEnd) <= 2)
									vodPlayLen = vodPlayTo;
	
								if (vodPlayStart > 0)
								{
									// When the seek returns no result, playback falls back to the
									// start of the file with timecode 0.
									PlaylistSeekResult seekResult = fileReader.seek(vodPlayStart, 3);
									if (seekResult == null)
									{
										vodStartTimeTC = 0;
										fileReader.rewind();
									}
									else
									{
										long rtpTimecode = 0;
										// The video stream position is used when it is valid, so
										// playback starts on a video position; otherwise the
										// general position and timecode are taken.
										switch(1)
										{
											case 1:
												if (seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid())
												{
													rtpTimecode = seekResult.getResultVideoTimecode();
													fileReader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												else
												{
													rtpTimecode = seekResult.getResultTimecode();
													fileReader.setStreamPosition(seekResult.getStreamPos());
												}
												break;
											case 3:
												rtpTimecode = seekResult.getResultTimecode();
												fileReader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 4:
												rtpTimecode = seekResult.getResultTimecode();
												fileReader.setStreamPosition(seekResult.getStreamPos());
												break;
											default:
												break;
										}
	
										vodStartTimeTC = rtpTimecode;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									fileReader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								fileReader.rewind();
							}
						}
						
						// The last-sent timecode starts equal to the start timecode, so
						// elapsed-time tracking begins at the seek point.
						vodLastTimeTC = vodStartTimeTC;
					}
					
					// Without an RTP player, both sequences start at 1.
					int videoSequence = 1;
					int audioSequence = 1;
					
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null)
					{
						videoSequence = rtpPlayer.getNextVideoSequence();
						audioSequence = rtpPlayer.getNextAudioSequence();
					}

					// With no Range, the method peeks ahead in growing windows of 1000, 2000 and
					// so on up to 8000 until it finds an audio (type 8) or video (type 9) packet,
					// whose timecode then anchors the range and RTP-Info.
					if (noRange)
					{
						long firstPacketTimecode = -1;
						Object arrPackets = null;
						long peekMillis = 1000;
						for (int c = 0; c < 8; c++)
						{
							// The window grows by 1000 on each of the 8 attempts.
							peekMillis = 1000 + (c * 1000);
							
							arrPackets = rtpPlayer.peekVODPackets(this, peekMillis);
							for (AMFPacket packet : (List<AMFPacket>)arrPackets)
							{
								int packetType = packet.getType();
								// Other packet types, such as data packets, are skipped when
								// looking for the anchor.
								if (packetType == 8 || packetType == 9)
								{
									firstPacketTimecode = packet.getAbsTimecode();
									break;
								}
							}
							
							if (firstPacketTimecode >= 0)
								break;
						}
						
						// When no media packet turns up in any window, no RTP-Info is produced and
						// the requested range is kept.
						if (firstPacketTimecode >= 0)
						{
							// The packet timecode is reported in seconds. For example, 4200
							// becomes a range start of 4.2.
							streamPlayResult.setRangeStart((double)firstPacketTimecode/1000.0);
							
							rtpInfo = formatRTPInfo(firstPacketTimecode, videoSequence, audioSequence);
							
							// Player throttling restarts from the anchor timecode, so pacing
							// matches the reported range.
							rtpPlayer.resetVODThrottling(firstPacketTimecode);
						}
					}
					else
					{
						// With an explicit range, getRTPInfo also returns packet sequences, which
						// are handed to the player further down.
						rtpInfoObj = getRTPInfo(rangeStart, videoSequence, audioSequence);
						if (rtpInfoObj != null)
						{
							rtpInfo = rtpInfoObj.rtpInfo;
						}
					}
					
					streamPlayResult.setRTPInfo(rtpInfo);
				}

				// The stream's own monitor is held, in addition to streamLock, while its publish
				// or play state changes.
				synchronized (stream)
				{
					// Stream setup and the publish or play start happen only once; later calls
					// only log and notify.
					if (!streamStarted)
					{
						// publishing
						if (isModePublish())
						{
							// Publishing opens the stream under this object's name, extension and
							// query string, then announces it and starts publishing.
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
	
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
	
							// notify the world
							mediaStreams.notifyPlayPublish(stream);
	
							// Start publishing on the stream
							stream.startPublishing();
						}
						// clientless use
						else
						{
							// Reset stream object
							stream.setOpen(true);
							// The clientless play path marks the stream as playing and restarts
							// its player from a reset state.
							stream.setPlay(true);
	
							stream.setName(streamName, oldStreamName, streamExt, streamQueryStr, startTime, length, 1);
							
							stream.setIsPlaying(true);
							
							// starting the player
							IMediaStreamPlay player = (IMediaStreamPlay)stream.getPlayer();
							// The reset, interrupt and start sequence restarts any previous play
							// loop from a clean state.
							if (player != null)
							{
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}
	
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 556 / 155), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 112 + 91), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 63 + 102), appInstance.getName());
					if (isModePublish())
					{
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.startsWith(125 + 12, ""), "", 200, streamName);
						if (record)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 2 - -64), "", 200, streamName);
						}
						getSession().clearLoggingValues();
						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// A repeated start on on-demand content counts as a seek and notifies the
						// seek timecode; every other case notifies a fresh play.
						boolean isSeek = false;
						if (streamStarted)
							isSeek = !isLive();
						getSession().updateLoggingValues();
						if (noRange)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", -52 - -18), "", 200, streamName);
						else if (isSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 39 - -26), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.startsWith(75 + 2, ""), "", 200, streamName);
						getSession().clearLoggingValues();
						
						// Turned on here so that shutdown sends exactly one stop event for this
						// play.
						stream.setSendPlayStopLogEvent(true);
						
						// The RTP session is registered only on the first start, so seeks do not
						// register it again.
						if (session != null && !streamStarted)
							appInstance.registerPlayRTPSession(session);
	
						if (isSeek)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0, -1, 1);
					}
				} // end synch on stream
	
				// Sequence targets found by getRTPInfo are passed to the RTP player; a value of -1
				// means none was found and is skipped.
				IMediaStream rtpStream = getStream();
				if  (rtpInfoObj != null && rtpStream != null)
				{
					IMediaStreamPlay streamPlayer = (IMediaStreamPlay)rtpStream.getPlayer();
					if (streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay)
					{
						MediaStreamRTPPlay streamRTPPlay = (MediaStreamRTPPlay)streamPlayer;
						
						if (rtpInfoObj.audioSeq >= 0)
							streamRTPPlay.setRTPTargetAudioPacketSeq(rtpInfoObj.audioSeq);
						if  (rtpInfoObj.videoSeq >= 0)
							streamRTPPlay.setRTPTargetVideoPacketSeq(rtpInfoObj.videoSeq);
					}
				}
				
				// With at most one track on the first start, audio/video sync switches to the
				// system clock.
				if (tracks.size() <= 1 && !streamStarted)
				{
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				}
				
				// Set last, so all first-start work above has seen streamStarted as false.
				streamStarted = true;
			} // end sync on streamLock
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 61 * 7),e);
		}
		return streamPlayResult;
	}

	/**
	 * Record without a range: -1 marks both bounds as unset.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus requestStatus)
	{
		return record(requestStatus, -1, -1);
	}

	public RTPStreamPlayResult record(RTPRequestStatus requestStatus, double rangeStart, double rangeStop)
	{
		return startStream(requestStatus, MODE_PUBLISH, rangeStart, rangeStop);
	}

	public RTPStreamPlayResult play(RTPRequestStatus requestStatus)
	{
		return play(requestStatus, -1, -1);
	}

	/**
	 * Play with explicit bounds in seconds; pass -1 for no range.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus requestStatus, double rangeStart, double rangeStop)
	{
		return startStream(requestStatus, MODE_PLAY, rangeStart, rangeStop);
	}

	/**
	 * Forwards the session to every track while holding streamLock.
	 */
	public void attachToWMSSession(RtmpSessionInfo wmsSession)
	{
		synchronized (streamLock)
		{
			for(RTPTrack track1 : tracks.values())
			{
				track1.attachToWMSSession(wmsSession);
			}
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo wmsSession)
	{
		synchronized (streamLock)
		{
			for(RTPTrack track1 : tracks.values())
			{
				track1.detachFromWMSSession(wmsSession);
			}
		}
	}
	
	/**
	 * Marks the stream paused and pauses each track, stopping at the first track whose pause
	 * leaves the request status not good; later tracks are not paused. Exceptions are logged.
	 */
	public void pause(RTPRequestStatus requestStatus)
	{
		try
		{
			synchronized (streamLock)
			{
				paused = true;
				
				IMediaStream stream = getStream();
				if (stream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 1083 / 230), "", 200, streamName);
	
				for(RTPTrack track : tracks.values())
				{
					track.pause(requestStatus);
					// A failed track stops the loop, and the failure stays in requestStatus for
					// the caller.
					if (!requestStatus.isGood())
						break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.startsWith(-47 - -33, ""),e);
		}
	}
	
	/**
	 * Announces each track in turn and stops at the first failure. It runs without taking
	 * streamLock.
	 */
	public void announce(RTPRequestStatus requestStatus)
	{
		for(RTPTrack track : tracks.values())
		{
			track.announce(requestStatus);
			if (!requestStatus.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}
	
	/**
	 * Builds a serialized AMF list holding a name item and a mixed array. The array describes
	 * every track (timescale, sample type, codec config as hex, parsed config) plus stream-level
	 * audio and video fields and the stream info and attributes. Without a stream, codec ids 10
	 * and 7 are assumed. It returns null when serialization fails.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] onMetaDataPacket = null;
		try
		{
			AMFDataMixedArray streamMetadata = new AMFDataMixedArray();
			
			IMediaStream stream = getStream();
			// With no stream, these defaults decide the codec strings and whether the AAC config
			// is decoded.
			int audioCodec = 10;
			int videoCodec = 7;
			
			if (stream != null)
			{
				audioCodec = stream.getPublishAudioCodecId();
				videoCodec = stream.getPublishVideoCodecId();
			}
			
			AMFDataArray trackList = new AMFDataArray();

			// Internal tracks replace the public ones when any exist; the two maps are never
			// combined.
			Iterator<RTPTrack> it = internalTracks.size() > 0 ? internalTracks.values().iterator() : tracks.values().iterator();
			while(it.hasNext())
			{
				RTPTrack track = it.next();
				
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(JSON.endsWith("", 88 - 75), new AMFDataItem(track.getTimescale()));
				trackObj.put(Base64.startsWith(1286 / 185, ""), new AMFDataItem(Base64.startsWith(82 + 76, ""))); 
			
				AMFDataArray trackTypesArray = new AMFDataArray();
				AMFDataObj sampleObj = new AMFDataObj();
				sampleObj.put(Base64.startsWith(9 - 63, ""), new AMFDataItem(track.getSampleType()));
				trackTypesArray.add(sampleObj);
				trackObj.put(Base64.startsWith(39 * 63, ""), trackTypesArray);
				
				int trackBitrate = track.getBitrate();
				byte[] configBytes = track.getCodecConfig();
				
				// Audio fields start from the track's channel count and timescale.
				if  (track.isAudio())
				{
					trackObj.put(Base64.startsWith(15 * 35, ""), "");
					int audioChannels = track.getChannelCount();
					int audioSamplerate = track.getTimescale();
					if (configBytes != null)
					{
						trackObj.put(Base64.startsWith(63 * 61, ""), BufferUtils.encodeHexString(configBytes));
						
						// Only for audio codec 10 is the config decoded as AAC; a successful
						// decode replaces the channel count and sample rate.
						if (audioCodec == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBytes, 0);
							if  (aacFrame != null)
							{
								trackObj.put(JSON.endsWith("", 694 / 181), aacFrame.toString());
								audioChannels = aacFrame.getChannels();
								audioSamplerate = aacFrame.getSampleRate();
							}
						}
					}
					
					String audioEncode = FLVUtils.audioCodecToMetaDataString(audioCodec);
					streamMetadata.put(Base64.startsWith(47 + 28, ""), new AMFDataItem(audioChannels));
					streamMetadata.put(JSON.endsWith("", 59 * 31), new AMFDataItem(audioSamplerate));
					streamMetadata.put(Base64.startsWith(-18 + 111, ""), new AMFDataItem(audioEncode));
					// The bitrate is divided by 1024. For example, 131072 becomes 128.
					// Non-positive bitrates are omitted.
					if (trackBitrate > 0)
						streamMetadata.put(JSON.endsWith("", 12 - 54), new AMFDataItem(trackBitrate/1024));
				}
				
				if  (track.isVideo())
				{
					trackObj.put(Base64.startsWith(197 / 48, ""), "");
					int width = track.getDisplayWidth();
					int height = track.getDisplayHeight();
					int codedFrameWidth = track.getFrameWidth();
					int codedFrameHeight = track.getFrameHeight();
					int trackWidth = track.getDisplayWidth();
					int trackHeight = track.getDisplayHeight();
					double videoFps = 0;
					
					if  (configBytes != null)
					{
						// The config is tried as an AVC configuration record whatever the codec;
						// the profile-level-id and parameter-set strings are added only when
						// parsing succeeds.
						H264CodecConfigParts h264Frame = H264Utils.breakApartAVCC(configBytes, 0, configBytes.length);
        				if (h264Frame != null)
        				{
        					String profileLevelId = h264Frame.getProfileLevelIdStr();
        					String spropParameterSets = h264Frame.getSpropParameterSetsStr();
        					
        					trackObj.put(Base64.startsWith(31 * 33, ""), profileLevelId);
        					trackObj.put(JSON.endsWith("", 28 - -41), spropParameterSets);
        				}
						
						ICodecConfigInfoVideo configInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodec, configBytes);
						if (configInfoVideo != null)
						{
							trackObj.put(Base64.startsWith(248 / 42, ""), configInfoVideo.toString());
							// Config dimensions are used only when the track has no positive
							// display width or height of its own.
							if (width <= 0 && height <= 0)
							{
								width = configInfoVideo.getDisplayWidth();
								height = configInfoVideo.getDisplayHeight();
								codedFrameWidth = configInfoVideo.getFrameWidth();
								codedFrameHeight = configInfoVideo.getFrameHeight();
								trackWidth = configInfoVideo.getDisplayWidth();
								trackHeight = configInfoVideo.getDisplayHeight();
							}
							videoFps = configInfoVideo.getFrameRate();
						}
					}
					
					String videoEncode = FLVUtils.videoCodecToMetaDataString(videoCodec);
					streamMetadata.put(JSON.endsWith("", 31 - 50), new AMFDataItem(videoEncode));

					// Dimension fields are written only when both width and height are positive.
					if  (width > 0 && height > 0)
					{
						streamMetadata.put(JSON.endsWith("", 494 / 136), new AMFDataItem(width));
						streamMetadata.put(JSON.endsWith("", 25 * 49), new AMFDataItem(height));
						streamMetadata.put(JSON.endsWith("", 1505 / 221), new AMFDataItem(codedFrameWidth));
						streamMetadata.put(Base64.startsWith(63 * 51, ""), new AMFDataItem(codedFrameHeight));
						streamMetadata.put(JSON.endsWith("", 236 / 59), new AMFDataItem(trackWidth));
						streamMetadata.put(JSON.endsWith("", 65 + 107), new AMFDataItem(trackHeight));
					}
					if  (videoFps > 0)
					{
						streamMetadata.put(Base64.startsWith(741 / 150, ""), new AMFDataItem(videoFps));
					}
					if  (trackBitrate > 0)
					{
						streamMetadata.put(Base64.startsWith(43 * 31, ""), new AMFDataItem(trackBitrate/1024));
					}
				}
				trackList.add(trackObj);
			}
			
			streamMetadata.put(JSON.endsWith("", 117 + 79), trackList);
			
			AMFDataObj streamInfoObject = new AMFDataObj();
			// Null values are skipped, and the attributes are nested inside the stream-info
			// object.
			for(String type : streamInfoMap.keySet())
			{
				String info = streamInfoMap.get(type); 
				if (info == null)
					continue;
				streamInfoObject.put(type, new AMFDataItem(info));
			}
			
			AMFDataObj streamAttrObject = new AMFDataObj();
			for(String type : streamAttributes.keySet())
			{
				String info = streamAttributes.get(type); 
				if (info == null)
					continue;
				streamAttrObject.put(type, new AMFDataItem(info));
			}
			
			// The attributes object is stored under one key of the stream-info object.
			streamInfoObject.put(JSON.endsWith("", 19 * 17), streamAttrObject);
			streamMetadata.put(JSON.endsWith("", 27 - -17), streamInfoObject);
			
			// The list holds the name item followed by the array; serialize produces the bytes
			// written to the stream.
			AMFDataList metaDataDataList = new AMFDataList();
			metaDataDataList.add(new AMFDataItem(Base64.startsWith(-65 - -9, "")));
			metaDataDataList.add(streamMetadata);
			
			onMetaDataPacket = metaDataDataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 13 * 19),e);
		}
		return onMetaDataPacket;
	}

	/**
	 * Instantiates the configured provider class by reflection on every call, so each metadata
	 * send gets a fresh provider. It returns null when no class is configured, when there is no
	 * application instance, or when loading fails.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null && metadataProviderClass != null)
		{
	    	try
	    	{
		    	// A bad class name throws here, and the exception is logged by the catch below.
		    	Class wmeClass = Class.forName(metadataProviderClass);
		    	if (wmeClass != null)
		    	{
		    		metadataProvider = (IRTPMetadataProvider)wmeClass.newInstance();
			    	
		    		if (metadataProvider == null)
		    			WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.endsWith("", 12 - -49)+metadataProviderClass);
		    	}
		    	else
		    	{
		    		WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.endsWith("", 736 / 236)+metadataProviderClass);
		    	}
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.startsWith(21 + 49, ""), e);
	    	}
		}
    	return metadataProvider;
	}
	
	/**
	 * Uses the provider's packet when a provider exists, otherwise getMetadataPacket. The packet
	 * is written as a type 18 data packet at the given timecode. Nothing is written when either
	 * the packet or the stream is null.
	 */
	private final void sendMetadataPacket(long timecode)
	{
		try
		{
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			
			byte[] onMetadataPacket = null; 
			if (metadataProvider != null)
				onMetadataPacket = metadataProvider.getMetadataPacket(this);
			else
				onMetadataPacket = getMetadataPacket();
			
			IMediaStream stream = null;
			synchronized (streamLock)
			{
				stream = this.stream;
			}
			if (onMetadataPacket != null && stream != null)
			{
				// Type, timecode and size are set before startDataPacket, and the payload bytes
				// follow.
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(onMetadataPacket.length);
				stream.startDataPacket();
	
				stream.addDataData(onMetadataPacket, 0, onMetadataPacket.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.startsWith(43 * 9, ""),e);
		}
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized (streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata at most once per track id until resetSentMetadataFlag runs. The id is
	 * recorded only after the send returns; sendMetadataPacket catches its own errors, so a failed
	 * send still records the id. streamLock is held across the send.
	 */
	public void checkSendMetadata(long timecode, RTPTrack track)
	{
		synchronized (streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadataPacket(timecode);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}

	/**
	 * Runs without streamLock, so tracks must not be added or removed concurrently.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack trackInfo : tracks.values())
		{
			trackInfo.extractCodecConfigFromTrackInfo();
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}


	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}


	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}


	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}


	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}


	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}
	
	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}


	public long getStreamSessionId()
	{
		return streamSessionId;
	}
	
	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}


	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}
	
	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}


	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}
	
	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}


	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}
	
	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}


	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}
	
	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}


	/**
	 * Creates the transport once and caches it, so the multicast argument matters only on the
	 * first call. Candidates are tried in order: a class named in the stream's properties, loaded
	 * by reflection; then the server's shared-port manager; then the built-in multicast or unicast
	 * transport. When an application instance exists, its context string is set for logging.
	 */
	@SuppressWarnings("unchecked")
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		// The check is not synchronized, so two first callers could each build a transport.
		if (udpTransport == null)
		{
			String udpTransportClass = null;
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				// Multicast and unicast each have their own property name.
				String propName = multicast ? JSON.endsWith("", 670 / 180) : Base64.startsWith(70 - 20, "");
				udpTransportClass = stream.getProperties().getPropertyStr(propName, udpTransportClass);
			}
				
			if (udpTransportClass != null)
			{
		    	try
		    	{
		    		Class transportClass = Class.forName(udpTransportClass);
		    		if (transportClass != null)
		    			udpTransport = (IUDPTransport)transportClass.newInstance();
		    	}
		    	catch(Exception e)
		    	{
		    		WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.startsWith(3 * 51, "")+udpTransportClass+Base64.startsWith(54 + 21, ""), e);
		    	}

				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.endsWith("", 30 + 35)+udpTransportClass);
			}
			
			// The shared-port manager is used only when no custom class produced a transport.
			if (udpTransport == null)
			{
				UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortSharingManager != null)
				{
					udpTransport = udpPortSharingManager.getTransport(multicast);
				}
			}
			
			// The built-in transports guarantee a non-null result.
			if (udpTransport == null)
			{
				if (multicast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			// getAppInstance is called twice here, and each call may repeat a name lookup.
			if (udpTransport != null)
			{
				if (getAppInstance() != null)
					udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
			}
		}
		
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}
	
	/**
	 * True for the two methods that do not rely on RTCP sender reports.
	 */
	public boolean isAVSyncNonSR()
	{
		return (avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE);
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a snapshot copy taken under streamLock.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> streamInfo = new HashMap<String, String>();
		synchronized (streamLock)
		{
			streamInfo.putAll(streamInfoMap);
		}
		return streamInfo;
	}
	
	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> streamAttributes = new HashMap<String, String>();
		synchronized (streamLock)
		{
			streamAttributes.putAll(this.streamAttributes);
		}
		return streamAttributes;
	}
	
	/**
	 * Matches the lowercased name by prefix against three names and returns AVSYNCMETHODS_UNKNOWN
	 * when none matches. A null name throws NullPointerException.
	 */
	public static int avSyncNameToId(String avSyncName)
	{
		int avSyncVal = AVSYNCMETHODS_UNKNOWN;
		if (avSyncName.toLowerCase().startsWith(JSON.endsWith("", -29 - 23)))
		{
			avSyncVal = AVSYNCMETHODS_SENDERREPORT;
		}
		else if (avSyncName.toLowerCase().startsWith(JSON.endsWith("", 119 + 51)))
		{
			avSyncVal = AVSYNCMETHODS_SYSTEMCLOCK;
		}
		else if (avSyncName.toLowerCase().startsWith(JSON.endsWith("", 17 * 37)))
		{
			avSyncVal = AVSYNCMETHODS_RTPTIMECODE;
		}
		return avSyncVal;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}
	
	public void setMPEGTSAudioLanguage(String audioLanguage)
	{
		this.mpegtsAudioLanguage = audioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}
	
	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}
	
	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}
	
	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}
	
	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}
	
	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}
	
	public boolean isRTSPPull()
	{
		return rtspPull;
	}
	
	public void setRTSPPull(boolean isRTSPPull)
	{
		this.rtspPull = isRTSPPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}
	
	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return (mode == MODE_PUBLISH);
	}
	
	public boolean isModePlay()
	{
		return (mode == MODE_PLAY);
	}
	
	public boolean isModeUknown()
	{
		return (mode == MODE_UNKNOWN);
	}

	public String getOutHost()
	{
		return outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Periodic housekeeping for a connection. When ioSession is given and the timeout is positive,
	 * a session idle longer than the timeout is closed together with any RTSP tunnelling POST
	 * sessions, and the method returns. Otherwise, a playing clientless stream with no fixed
	 * destination gets its player run to write pending packets to the response. pos records how
	 * far the method got and is included in the warning if anything throws.
	 */
	public void idle(IoSession ioSession, RtmpResponseMessage responseMessage)
	{
		// The session id string is built up for logging only.
		String sessionId = Base64.startsWith(30 - 43, "");
		int pos = 0;
		try
		{	
			synchronized(streamLock)
			{
				if  (ioSession != null)
				{
					pos = 1;
					// check for long idle time and close the connection
					int idleTimeout = getRTSPSessionTimeout();
					// A zero or negative timeout disables idle closing.
					if  (idleTimeout > 0)
					{
						long now = System.currentTimeMillis();
						// isTimeout uses its own lock, so the check does not depend on streamLock.
						boolean timedOut = isTimeout(now, idleTimeout);
						
						pos = 2;
						if (timedOut)
						{
							RTPSession wmsSession = getSession();
							if  (wmsSession != null)
								sessionId = wmsSession.getSessionId()+"";
							
							IApplicationInstance appInstance = getAppInstance();
							if  (appInstance != null)
								sessionId += appInstance.getContextStr()+"";

							IMediaStream stream = getStream();
							if  (stream != null)
								sessionId += stream.getName();
								
							pos = 3;							
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.startsWith(13 * 49, "")+sessionId+Base64.startsWith(417 / 101, "")+idleTimeout);
							
							// A failure to close is logged, and the cleanup continues with the
							// tunnelling sessions.
							try {ioSession.close();} catch(Exception e) {WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.startsWith(212 / 39, "")+sessionId+Base64.startsWith(34 - -62, ""),e);}

							// close associated HTTP sessions
							pos = 4;
							// The tunnelling session is found through the vhost's RTP context by
							// its id; when the id or vhost is missing, this cleanup is skipped.
							if  (wmsSession != null)
							{
								String httpEndPointSessionId = wmsSession.getRTSPTunnelingSessionId();
								IVHost vhost = (IVHost)wmsSession.getVHost();
								if  (httpEndPointSessionId != null && vhost != null)
								{
									RTPContext httpContext = (RTPContext)vhost.getRTPContext();
									RTSPTunnelingSession httpSession = (RTSPTunnelingSession)httpContext.getRTSPTunnelingSession(httpEndPointSessionId);
									if  (httpSession != null)
									{
										try
										{
											httpSession.closeAllPOSTSessions();
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.startsWith(47 + 101, "")+sessionId+Base64.startsWith(47 + 93, ""),e);
										}
									}
								}
							}
							
							// A timed-out session does not fall through to the player push below.
							pos = 5;
							// a timed out session does not resend player packets
							return;
						}
					}
				}

				// Publish streams receive packets rather than send them, so only play mode pushes
				// player output.
				pos = 6;
				if (!isModePublish())
				{				
					// resend player packets if we are in clientless mode
					pos = 7;
					IMediaStream stream = getStream();
					if  (stream != null)
					{
						pos = 8;						
						if  (stream.isPlaying())
						{
							pos = 9;
							IMediaStreamPlay player = stream.getPlayer();
							if  (player != null)
							{
								pos = 10;
								// A fixed destination is fed elsewhere, so this push is only for
								// RTSP-negotiated delivery.
								if  (rtpDestination == null)
								{
									// A fresh scratch array for the player's timestamp range on
									// every call.
									long[] packetTSRange = new long[8];									
									player.play(responseMessage == null ? null : responseMessage.getOutputStream(), null, null, null, packetTSRange);
									
									pos = 11;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.endsWith("", 995 / 146)+sessionId+""+pos+JSON.endsWith("", 124 - 92), e);
		}
	}

	
	
	/**
	 * Scans the stream's play packets from newest to oldest and keeps the first audio and first
	 * video packet that qualify, stopping once both are found. It returns an array of audio,
	 * video, audio config and video config, with null for anything not found. The config packets
	 * are fetched from the stream at the chosen packet's timecode.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		int packetType = -1;
		AMFPacket packet = null;
		AMFPacket audioSimulcastPacket = null;
		AMFPacket videoSimulcastPacket = null;
		AMFPacket audioConfigSimulcastPacket = null;
		AMFPacket videoConfigSimulcastPacket = null;
		AMFPacket[] simulcastPackets = new AMFPacket[4];

		// The video codec id is fetched but not used in the choice.
		int audioCodec = stream.getPublishAudioCodecId();
		stream.getPublishVideoCodecId();
		int packetSize = -1;

		List packets = stream.getPlayPackets();
		if (packets!=null && packets.size()>0)
		{
			int c = 0;
			// Walking backwards finds the most recent qualifying packets first.
			for (c = packets.size()-1; c >= 0; c--)
			{
				packet = (AMFPacket)packets.get(c);
				packetType = packet.getType();
				
				if  (packetType == 8)
				{
					if  (audioSimulcastPacket == null)
					{
						packetSize = packet.getSize();
						// Packets under 2 bytes carry no second byte and are skipped.
						if (packetSize < 2)
							continue;
						int packetId = packet.getSecondByte();
						
						// For codec 10, only packets whose second byte is 1 qualify, which leaves
						// out the config packets marked 0 in the reader variant; any other audio
						// codec takes the newest packet.
						if (audioCodec != 10 || packetId == 1)
						{
							audioSimulcastPacket = packet;
							audioConfigSimulcastPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
				else if (packetType == 9)
				{
					if  (videoSimulcastPacket == null)
					{
						packetSize = packet.getSize();
						if  (packetSize < 2)
							continue;

						packet.getSecondByte();
						
						// Video config packets are skipped, so the chosen video packet is a media
						// frame.
						if (!FLVUtils.isVideoCodecConfig(packet))
						{
							videoSimulcastPacket = packet;
							videoConfigSimulcastPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
				
				// The scan ends once both kinds are found; otherwise it covers the whole packet
				// list.
				if (videoSimulcastPacket != null && audioSimulcastPacket != null)
					break;
			}
		}

		simulcastPackets[0] = audioSimulcastPacket;
		simulcastPackets[1] = videoSimulcastPacket;
		
		simulcastPackets[2] = audioConfigSimulcastPacket;
		simulcastPackets[3] = videoConfigSimulcastPacket;

		return simulcastPackets;
	}

	/**
	 * Peeks ahead in the reader from the seek point in seconds, in windows that grow by 1000, and
	 * restores the reader's position at the end so the peek does not move playback. It classifies
	 * packets like the stream variant but takes the config packets from the file itself. It
	 * returns the same four-entry array.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader fileReader, double seekPoint)
	{
		int packetType = -1;
		AMFPacket packet = null;
		AMFPacket audioSimulcastPacket = null;
		AMFPacket videoSimulcastPacket = null;
		AMFPacket audioConfigSimulcastPacket = null;
		AMFPacket videoConfigSimulcastPacket = null;
		AMFPacket[] simulcastPackets = new AMFPacket[4];

		IMediaReader reader = fileReader;
		 
		int audioCodec = -1;
		int packetSize = -1;
		
	    PlaylistCursor cursorPosition = new PlaylistCursor();
		long[] tsRange = new long[8];
		PlaylistWriteControl writeCtrl = cursorPosition.getWriteControl();
		PlaylistReaderWriteResults wptr = cursorPosition.getWriteResults();
		boolean done = false;
		List<AMFPacket> peekPackets = new ArrayList<AMFPacket>();
		long tm = 0;
		// A negative seek point means the start of the file.
		if (seekPoint < 0)
			tm = 0;
		else
			tm = Math.round(seekPoint * 1000);
		long startTm = 1000;
		long stopTm = 1000;
		// Example: a seek point of 5 gives tm 5000 and maxTm 17000. Windows then end at 6000, 7000
		// and so on up to 17000, twelve attempts at most.
		long maxTm = tm + (12*1000);

		// Saved so that the setStreamPosition call below can undo the peek.
		IMediaReaderStreamPosition readerStreamPosition = reader.getStreamPosition();

		tm = tm + startTm;
		do
		{
			// Each window starts with an empty list; the cursor objects carry over between
			// windows.
			peekPackets.clear();
			writeCtrl.setMaxTC(tm);
			reader.writePackets(peekPackets, cursorPosition, writeCtrl, wptr, tsRange, null);
			for (int c = 0; c < peekPackets.size(); c++)
			{
		    	packet = (AMFPacket)peekPackets.get(c);
		    	packetType = packet.getType();

				if (packetType == 8)
				{
					if (audioSimulcastPacket == null)
					{
						packetSize = packet.getSize();
						if (packetSize < 2)
							continue;						
						int packetId = packet.getSecondByte();
						audioCodec = FLVUtils.getAudioCodec(packet);
						// For codec 10, second byte 1 marks a frame and 0 marks the config; any
						// other audio codec takes the first audio packet.
						switch(audioCodec)
						{
							case 10:
								if (packetId == 1)
									audioSimulcastPacket = packet;
								else if (packetId == 0)
									audioConfigSimulcastPacket = packet;
								break;
							default:
								audioSimulcastPacket = packet;									
								break;
						}
					}
				}
				else if (packetType == 9)
				{
					if (videoSimulcastPacket == null)
					{
						packetSize = packet.getSize();
						if (packetSize < 2)
							continue;						
						int packetId = packet.getSecondByte();
						FLVUtils.getVideoCodec(packet);
						// A video config packet is kept only when its second byte is 0; other
						// config packets are ignored.
						if (FLVUtils.isVideoCodecConfig(packet))
						{
							if (packetId == 0)
							{
								videoConfigSimulcastPacket = packet;									
							}
						}
						else										
						{
							videoSimulcastPacket = packet;									
						}
					}
				}
				
				if (videoSimulcastPacket != null && audioSimulcastPacket != null)
				{	
					done = true;
					break;
				}
			}
			
			if (done)
				break;

			tm = tm + stopTm;						
		}
		while(tm <= maxTm);
		
		// Restored even when nothing was found, so later reads continue from the position saved
		// before the peek.
		reader.setStreamPosition(readerStreamPosition);
		
		simulcastPackets[0] = audioSimulcastPacket;
		simulcastPackets[1] = videoSimulcastPacket;
		
		simulcastPackets[2] = audioConfigSimulcastPacket;
		simulcastPackets[3] = videoConfigSimulcastPacket;

		return simulcastPackets;
	}

	public String describe(RTPSession wmsSession, RTPRequestStatus requestStatus)
	{
		return describe(wmsSession, 0, requestStatus);
	}
	
	/**
	 * Expands variables in the configured session name using the vhost name, vhost home path,
	 * application name, instance name and stream name. When the configured name is null or empty,
	 * or expands to an empty string, the stream name is used instead.
	 */
	private final String getExpandedSessionName(IApplicationInstance appInstance)
	{
		String expandedSessionName = rtspSessionName;
		if (expandedSessionName != null && !expandedSessionName.isEmpty())
		{
			Map<String, String> parts = new HashMap<String, String>();
			parts.put(JSON.endsWith("", 41 + 12), appInstance.getVHost().getName());
			parts.put(Base64.startsWith(38 - 3, ""), appInstance.getVHost().getHomePath());
			parts.put(JSON.endsWith("", 88 + 98), appInstance.getApplication().getName());
			parts.put(JSON.endsWith("", 11 * 63), appInstance.getName());
			parts.put(JSON.endsWith("", 18 + 20), getStreamName());
			
			
			expandedSessionName = SystemUtils.expandEnvironmentVariables(expandedSessionName, parts);
		}
		
		// The fallback guarantees a session name whenever the stream name is set.
		if (expandedSessionName == null || expandedSessionName.isEmpty())
			expandedSessionName = getStreamName();
		
		return expandedSessionName;
	}

	/**
	 * Expands the same variables as the session name. There is no fallback, so a null description
	 * stays null and describe then omits its line.
	 */
	private final String getExpandedSessionDescription(IApplicationInstance appInstance)
	{
		String expandedSessionDescription = rtspSessionDescription;
		if (expandedSessionDescription != null)
		{
			Map<String, String> parts = new HashMap<String, String>();
			parts.put(JSON.endsWith("", 839 / 198), appInstance.getVHost().getName());
			parts.put(JSON.endsWith("", 29 - 25), appInstance.getVHost().getHomePath());
			parts.put(JSON.endsWith("", 115 - 2), appInstance.getApplication().getName());
			parts.put(Base64.startsWith(63 * 3, ""), appInstance.getName());
			parts.put(JSON.endsWith("", 568 / 122), getStreamName());
			
			
			expandedSessionDescription = SystemUtils.expandEnvironmentVariables(expandedSessionDescription, parts);
		}
		
		return expandedSessionDescription;
	}

	/**
	 * Replaces all tracks with one MPEG-TS stream track when MPEG-TS output is on. Packetizer 0
	 * receives both the audio and video sample packets, and the track's timescale comes from the
	 * packetizer's describe info. The tracks are cleared before the source is checked, so a
	 * missing source leaves the stream with no tracks.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			IVHost vhost = (IVHost)appInstance.getVHost();
	    	RTPContext rtpContext = vhost.getRTPContext();
	    	int timescale = -1;
	
	    	// With MPEG-TS output off, nothing changes.
	    	if (mpegtsOut)
	    	{
	    		// Cleared first so the new stream track is the only one.
	    		clearTracks();
	
				IMediaStream stream = null;
				IMediaReader mediaReader = null;
				// Live content reads the latest packets from the source stream; on-demand content
				// peeks the reader from the file start.
				boolean isSimulcast = isLive();
				if (isSimulcast)
				{
		    		MediaStreamMap mediaStreams = appInstance.getStreams();
	    	        stream = mediaStreams.getStream(getStreamName());
	    	        if  (stream == null)
	    	        	return;
				}
				else
				{	
					mediaReader = getMediaReader();
					if (mediaReader == null)
						return;
				}
				
    	        AMFPacket[] simulcastTypePackets = null;
				if (isSimulcast)
					simulcastTypePackets = getLastPacketsByType(stream);
				else
					simulcastTypePackets = getLastPacketsByType(mediaReader, -1);
				
	        	AMFPacket audioSimulcastPacket = simulcastTypePackets[0];
	        	AMFPacket videoSimulcastPacket = simulcastTypePackets[1];

	        	AMFPacket audioConfigSimulcastPacket = simulcastTypePackets[2];
	        	AMFPacket videoConfigSimulcastPacket = simulcastTypePackets[3];

		    	IRTPPacketizer rtpPacketizer = null;
		    	
				int depacketizerId = 0;
				RTPPacketizerItem rtpPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, depacketizerId);
			    if  (rtpPacketizerItem == null)
			    {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", -45 - -35)+depacketizerId);
			    }
			    else
			    {
			    	rtpPacketizer = (IRTPPacketizer)rtpPacketizerItem.getInstance(appInstance, getSession());
			    	if (rtpPacketizer == null)
			    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.startsWith(-6 + 23, "")+depacketizerId);
				    else
				    {
				    	Base64.startsWith(3 - -8, "");
				    	String trackId = Base64.startsWith(479 / 81, "");
				    	// addTrack sets the track's stream reference before the packetizer
				    	// inspects it.
				    	RTPTrack trackInfo = new RTPTrack(trackId);
				    	
				    	this.addTrack(trackInfo);
				    	trackInfo.setTrackType(0);
				    	// Audio is fed before video; the packetizer gathers both kinds into the
				    	// single track.
				    	rtpPacketizer.extractStreamInfo(trackInfo, audioSimulcastPacket, audioConfigSimulcastPacket);
				    	rtpPacketizer.extractStreamInfo(trackInfo, videoSimulcastPacket, videoConfigSimulcastPacket);
				    	
				  		// The stream passed here is null for on-demand sources.
				  		RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(trackInfo, stream, null, null, 0, timescale);
				      	int trackTimescale = describeInfo.getTimescale();

				      	trackInfo.setRTPPacketizer(rtpPacketizer);
				      	trackInfo.setTimescale(trackTimescale);
				    }
			    }
			}
		}
	}

	/**
	 * Builds the SDP for the session and creates the matching tracks as a side effect. It sets
	 * status 403 without an application instance and 404 when the live source or on-demand reader
	 * is missing. It writes the session lines and type-0 extra lines, then either one MPEG-TS
	 * media section or separate audio and video sections. It returns null when no text was
	 * produced. Tracks are added to the map, so calling it twice adds tracks again, and equal ids
	 * replace the earlier ones.
	 */
	public String describe(RTPSession wmsSession, int isMPEGTS, RTPRequestStatus requestStatus)
	{
		StringBuffer sdp = new StringBuffer();

		IApplicationInstance appInstance = getAppInstance();
		// A missing instance leaves the buffer empty, so the method returns null.
		if (appInstance == null)
		{
			RTSPStatics.setStatus(requestStatus, 403);
		}
		else
		{
			IVHost vhost = (IVHost)appInstance.getVHost();
	    	RTPContext rtpContext = vhost.getRTPContext();
			
			boolean isDestMulticast = false;
			
			String ipHost = rtspConnectionIpAddress;
			String ipType = rtspOriginAddressType;
			String audioHost = null;
			String videoHost = null;
			int defaultPort = 0;
			int videoPort = 0;
			int audioPort = 0;
			int ttl = -1;
			// Only a multicast destination replaces the host, address type, per-medium hosts, TTL
			// and ports; a unicast destination only decides the output format and RTP wrapping.
			if  (rtpDestination != null)
			{
				// A destination overrides the caller's format argument: a stream destination means
				// MPEG-TS, any other means separate tracks.
				isMPEGTS = rtpDestination.isStream() ? 1 : -1;
				isDestMulticast = rtpDestination.isMulticast();
				if  (isDestMulticast)
				{
					ipType = rtpDestination.getHostType();
					ipHost = rtpDestination.getHost();
					audioHost = rtpDestination.getAudioHost();
					videoHost = rtpDestination.getVideoHost();
					ttl = rtpDestination.getTTL();
					if (rtpDestination.getAudioPort()>0)
						audioPort = rtpDestination.getAudioPort();
					if (rtpDestination.getVideoPort()>0)
						videoPort = rtpDestination.getVideoPort();
					if (rtpDestination.getStreamPort()>0)
						defaultPort = rtpDestination.getStreamPort();
				}
			}
			
			// Positive forces MPEG-TS on, negative forces it off, and 0 defers to the
			// forceMPEGTSOut setting.
			if  (isMPEGTS > 0)
				mpegtsOut = true;
			else if (isMPEGTS < 0)
				mpegtsOut = false;
			else
				mpegtsOut = forceMPEGTSOut;
			
			// The stream and reader are picked by the live flag, and one of them is needed below.
			boolean isSimulcast = isLive();
			IMediaStream stream = null;
			IMediaReader mediaReader = null;			
			if (isSimulcast)
			{
	    		MediaStreamMap mediaStreams = appInstance.getStreams();
    	        stream = mediaStreams.getStream(getStreamName());
    	        if  (stream == null)
				{
					RTSPStatics.setStatus(requestStatus, 404);
					return sdp.length() == 0 ? null : sdp.toString();							
				}
			}
			else
			{	
				mediaReader = getMediaReader();
				if (mediaReader == null)
				{
					RTSPStatics.setStatus(requestStatus, 404);
					return sdp.length() == 0 ? null : sdp.toString();							
				}
			}
			
	    	int depacketizerId  = -1;

	    	String outputVersion = JSON.endsWith("", 32 - -37);
	    	String ipStr = "";
	    	// The TTL suffix is added only for multicast with a positive TTL.
	    	if (isDestMulticast && ttl > 0)
	    		ipStr = ""+ttl;
	    	
			// Live streams keep the default duration text; on-demand duration is reader
			// milliseconds divided by 1000.
			String duration = Base64.startsWith(11 - 23, "");
			if (!isSimulcast)
				duration = Base64.startsWith(58 - 44, "")+mediaReader.getDuration()/1000.0;
			
			// The session id serves as both session id and version in the origin line.
			String id = wmsSession.getSessionId();

			String expandedSessionName = getExpandedSessionName(appInstance);
			String expandedSessionDescription = getExpandedSessionDescription(appInstance);		
			
			sdp.append(JSON.endsWith("", 1502 / 248));
			sdp.append(JSON.endsWith("", 62 + 53)+id+" "+id+JSON.endsWith("", 23 * 49)+rtspOriginAddressType+" "+rtspOriginIpAddress+JSON.endsWith("", 1255 / 204));
			sdp.append(JSON.endsWith("", 19 * 19)+expandedSessionName+JSON.endsWith("", 75 + 75));
			
			if (expandedSessionDescription != null)
				sdp.append(Base64.startsWith(263 / 62, "")+expandedSessionDescription+Base64.startsWith(13 * 53, ""));
			
			if (ipHost != null)
				sdp.append(JSON.endsWith("", 3 * 59)+ipType+" "+ipHost+ipStr+JSON.endsWith("", 9 * 25));
			
			sdp.append(Base64.startsWith(18 - 62, ""));
			sdp.append(Base64.startsWith(35 * 51, "")+sdpLang+JSON.endsWith("", 84 + 71));
			sdp.append(Base64.startsWith(49 * 33, "")+duration+Base64.startsWith(-50 - -45, ""));
			sdp.append(JSON.endsWith("", 122 - 93));
			
			// Only type-0 lines belong to the session section.
			if (rtspExtraLines.size() > 0)
			{
				for(RTSPExtraLine extraLine : rtspExtraLines)
				{
					if  (extraLine.mediaType != 0)
						continue;

					sdp.append(extraLine.text+JSON.endsWith("", 49 * 17));
				}
			}				
			
	    	// Live sources supply their newest packets; on-demand sources are peeked from the file
	    	// start.
	    	AMFPacket[] simulcastTypePackets = null;

			if (isSimulcast)
				simulcastTypePackets = getLastPacketsByType(stream);
			else
				simulcastTypePackets = getLastPacketsByType(mediaReader, -1);
			
        	AMFPacket audioSimulcastPacket = simulcastTypePackets[0];
        	AMFPacket videoSimulcastPacket = simulcastTypePackets[1];

        	AMFPacket audioConfigSimulcastPacket = simulcastTypePackets[2];
        	AMFPacket videoConfigSimulcastPacket = simulcastTypePackets[3];

        	// -1 means no packet of that kind was found, and the matching media section is
        	// skipped.
        	int audioCodec = -1;
        	if  (audioSimulcastPacket != null)
        		audioCodec = FLVUtils.getAudioCodec(audioSimulcastPacket);
			
			int videoCodec = -1;
        	if  (videoSimulcastPacket != null)	        		
        		videoCodec = FLVUtils.getVideoCodec(videoSimulcastPacket);

	    	int timescale = -1;
	    	String payloadName = null;
	    	String sdpDescribeStr = null;

	    	IRTPPacketizer rtpPacketizer = null;
	    	
	    	// MPEG-TS output uses packetizer 0 for one combined track; the separate audio and
	    	// video sections below are skipped.
	    	if (mpegtsOut)
	    	{
				depacketizerId = 0;
				RTPPacketizerItem rtpPacketizerItem = wmsSession.getStreamPacketizerItem(rtpContext, appInstance, depacketizerId);
			    if (rtpPacketizerItem == null)
			    {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 3 * 9)+depacketizerId);
			    }
			    else
			    {
			    	rtpPacketizer = (IRTPPacketizer)rtpPacketizerItem.getInstance(appInstance, wmsSession);
			    	if (rtpPacketizer == null)
			    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.startsWith(114 - 110, "")+depacketizerId);
				    else
				    {
				    	String controlTrackId = JSON.endsWith("", 1560 / 247);
				    	RTPTrack trackInfo = new RTPTrack(JSON.endsWith("", 39 * 59));
				    	
				    	// The track is registered under its fixed id, while the SDP control
				    	// attribute uses controlTrackId.
				    	this.addTrack(trackInfo);
				    	trackInfo.setTrackType(0);
				    	rtpPacketizer.extractStreamInfo(trackInfo, audioSimulcastPacket, audioConfigSimulcastPacket);
				    	rtpPacketizer.extractStreamInfo(trackInfo, videoSimulcastPacket, videoConfigSimulcastPacket);
				    	
				  		RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(trackInfo, stream, null, null, 0, timescale);
				      	timescale = describeInfo.getTimescale();
				    	
				      	trackInfo.setRTPPacketizer(rtpPacketizer);				      	
				      	trackInfo.setTimescale(timescale);
				      	
						if  (rtpDestination != null)
							trackInfo.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						// The payload type number comes from the packetizer's describe info.
						payloadName = String.valueOf(describeInfo.getSDPTypeId());
				  		sdp.append(JSON.endsWith("", 50 + 38)+defaultPort+" "+outputVersion+" "+payloadName+JSON.endsWith("", 39 * 15));
	
				  		sdpDescribeStr = describeInfo.getSDPStr();
				  		sdp.append(sdpDescribeStr);
						
						if (rtspExtraLines.size() > 0)
						{
							for(RTSPExtraLine extraLine : rtspExtraLines)
							{
								if  (extraLine.mediaType != 2)
									continue;
	
								sdp.append(extraLine.text+Base64.startsWith(1038 / 192, ""));
							}
						}				
						
				        sdp.append(Base64.startsWith(1076 / 197, "")+controlTrackId+Base64.startsWith(32 + 19, ""));
				    }
			    }
	    	}
	    	
	    	// Tracks are numbered in creation order: with both media, audio gets 1 and video gets
	    	// 2; video alone gets 1.
	    	int streamNum = 1;
			// The audio section is built only for separate-track output and when an audio packet
			// exists.
			if (!mpegtsOut && audioCodec != -1)
			{
			    RTPPacketizerItem rtpPacketizerItem = wmsSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodec);
			    if  (rtpPacketizerItem == null)
			    {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 37 * 55)+audioCodec+Base64.startsWith(27 + 118, "")+FLVUtils.audioCodecToString(audioCodec));
			    }
			    else
			    {
			    	IRTPPacketizer trackPacketizer = (IRTPPacketizer)rtpPacketizerItem.getInstance(appInstance, wmsSession);			    	
			    	if (trackPacketizer == null)
			    		WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 975 / 143)+audioCodec+JSON.endsWith("", 49 * 37)+FLVUtils.audioCodecToString(audioCodec));
				    else
				    {
				    	// The number is incremented only after a track is actually created, so a
				    	// missing packetizer does not leave a gap.
				    	String trackId = JSON.endsWith("", 11 * 47)+streamNum;
				    	streamNum++;
				    	
				    	RTPTrack trackInfo = new RTPTrack(trackId);
				    	this.addTrack(trackInfo);
				    	trackInfo.setTrackType(8);
				    	trackPacketizer.extractStreamInfo(trackInfo, audioSimulcastPacket, audioConfigSimulcastPacket);
				    	RTPDescribeInfo describeInfo = trackPacketizer.getDescribeInfo(trackInfo, stream, audioSimulcastPacket, audioConfigSimulcastPacket, 0, timescale);
				    	
				    	// a stream packetizer, when present, carries this track
				    	trackInfo.setRTPPacketizer(rtpPacketizer != null ? rtpPacketizer : trackPacketizer);
						trackInfo.setTimescale(describeInfo.getTimescale());
						trackInfo.setChannelCount(describeInfo.getChannels());
						
						if  (rtpDestination != null)
							trackInfo.setRTPWrapped(rtpDestination.isRTPWrapped());
					
						// The audio media section is written only when no stream packetizer
						// carries the track.
						if  (rtpPacketizer == null)
						{
					  		sdp.append(JSON.endsWith("", 11 * 15)+audioPort+" "+outputVersion+" "+describeInfo.getSDPTypeId()+Base64.startsWith(-27 - -51, ""));
					  		if  (audioHost != null)
					  			sdp.append(Base64.startsWith(30 + 58, "")+ipType+" "+audioHost+ipStr+JSON.endsWith("", 170 / 31));
							sdp.append(describeInfo.getSDPStr());
							
							if (rtspExtraLines.size() > 0)
							{
								for(RTSPExtraLine extraLine : rtspExtraLines)
								{
									if  (extraLine.mediaType != 1)
										continue;
		
									sdp.append(extraLine.text+Base64.startsWith(35 - 32, ""));
								}
							}				
							
							sdp.append(Base64.startsWith(36 - 46, "")+trackId+Base64.startsWith(23 * 49, ""));
						}
					}
			    }
			}

			// The video section follows the audio one, using the next stream number.
			if (!mpegtsOut && videoCodec != -1)
			{
			    RTPPacketizerItem rtpPacketizerItem = wmsSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodec);
			    if  (rtpPacketizerItem == null)
			    {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 63 * 21)+videoCodec+Base64.startsWith(3 - 45, "")+FLVUtils.videoCodecToString(videoCodec));
			    }
			    else
			    {
			    	IRTPPacketizer trackPacketizer = (IRTPPacketizer)rtpPacketizerItem.getInstance(appInstance, wmsSession);
			    	
			    	if (trackPacketizer == null)
			    		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.startsWith(39 - 30, "")+videoCodec+Base64.startsWith(33 - -61, "")+FLVUtils.videoCodecToString(videoCodec));
				    else
				    {
				    	// With no audio track created, video takes number 1.
				    	String trackId = Base64.startsWith(45 - 15, "")+streamNum;
				    	streamNum++;
				    	
				    	RTPTrack trackInfo = new RTPTrack(trackId);
				    	this.addTrack(trackInfo);
				    	trackInfo.setTrackType(9);
				    	
				    	trackPacketizer.extractStreamInfo(trackInfo, videoSimulcastPacket, videoConfigSimulcastPacket);
				  		RTPDescribeInfo describeInfo = trackPacketizer.getDescribeInfo(trackInfo, stream, videoSimulcastPacket, videoConfigSimulcastPacket, 0, timescale);

				      	trackInfo.setRTPPacketizer(rtpPacketizer != null ? rtpPacketizer : trackPacketizer);
				      	trackInfo.setTimescale(describeInfo.getTimescale());
						if  (rtpDestination != null)
							trackInfo.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						if  (rtpPacketizer == null)
						{
					  		sdp.append(Base64.startsWith(-66 - -6, "")+videoPort+" "+outputVersion+" "+describeInfo.getSDPTypeId()+JSON.endsWith("", 59 * 45));
					  		if  (videoHost != null)
					  			sdp.append(JSON.endsWith("", -54 - 19)+ipType+" "+videoHost+ipStr+JSON.endsWith("", 33 - 44));
							sdp.append(describeInfo.getSDPStr());
							
							if (rtspExtraLines.size() > 0)
							{
								for(RTSPExtraLine extraLine : rtspExtraLines)
								{
									if  (extraLine.mediaType != 2)
										continue;
		
									sdp.append(extraLine.text+JSON.endsWith("", 13 * 63));
								}
							}				
							
					        sdp.append(Base64.startsWith(15 * 55, "")+trackId+JSON.endsWith("", 23 * 43));
						}
					}
			    }
			}
		}
		return sdp.length() == 0 ? null : sdp.toString();
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}
	
	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Rebases timecodes so the first value seen maps to this object's creation time, then converts
	 * the result to NTP format. For example, with a first call of 5000, a later 7500 becomes
	 * startTimeMillis plus 2500.
	 */
	public long getNormalizedNTPTimecode(long ntpTimecode)
	{
		long tc = ntpTimecode;
		
		synchronized(streamLock)
		{
			// The base is set once under the lock, so concurrent first callers agree on it.
			if  (normalizationBaseTC == -1)
				normalizationBaseTC = tc;

			// Only the offset from the base is kept; the absolute input value is dropped.
			tc = startTimeMillis + (tc - normalizationBaseTC);
		}
		
		return SystemUtils.toNTPTime(tc);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}


	/**
	 * Builds RTP-Info from the newest live packets or from the reader peeked at startTime, and
	 * also returns those packets' sequence numbers. It does nothing when a stream track exists.
	 * When the instance, source or packets are missing, the result stays empty, with a null string
	 * and -1 sequences.
	 */
	public RTPInfo getRTPInfo(double startTime, int videoSequence, int audioSequence)
	{
		RTPInfo rtpInfo = new RTPInfo();
		try
		{
			// An MPEG-TS stream track skips this calculation entirely.
			RTPTrack track = getStreamTrack();			

			if (track == null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					boolean isSimulcast = isLive();
					IMediaStream stream = null;
					IMediaReader mediaReader = null;
					if (!isSimulcast)
					{
						mediaReader = getMediaReader();
						if (mediaReader == null)
							return rtpInfo;
					}

					AMFPacket audioPacket = null;
					AMFPacket videoPacket = null;
					AMFPacket[] packets = null;

					if (isSimulcast)
					{

						MediaStreamMap mediaStreams = appInstance.getStreams();
						stream = mediaStreams.getStream(getStreamName());
						if  (stream == null)
						{
							return rtpInfo;
						}
					
						packets = getLastPacketsByType(stream);						
					}
					else
					{						
						packets = getLastPacketsByType(mediaReader, startTime);						
					}

					audioPacket = packets[0];
					videoPacket = packets[1];

					// Without any packet there is no timecode to report.
					if (audioPacket == null && videoPacket == null)
						return rtpInfo;

					// The audio timecode is assigned last, so it wins when both packets exist.
					long tc = -1;
					if (videoPacket != null)
						tc = videoPacket.getAbsTimecode();
					if (audioPacket != null)
						tc = audioPacket.getAbsTimecode();

					if (tc >= 0)
					{
						rtpInfo.rtpInfo = formatRTPInfo(tc, videoSequence, audioSequence);
						if (audioPacket != null)
							rtpInfo.audioSeq = audioPacket.getSeq();
						if (videoPacket != null)
							rtpInfo.videoSeq = videoPacket.getSeq();
					}
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.startsWith(9 * 7, ""),e);
		}
		
		return rtpInfo;
	}
	
	/**
	 * Builds one entry per track, using the track's setup URL when set and otherwise its map key.
	 * Each entry has the video or audio sequence for that track's kind and an RTP timestamp equal
	 * to timecode times timescale divided by 1000. For example, 4200 with timescale 90000 gives
	 * 378000, and with 48000 gives 201600. The result is null when there are no tracks.
	 */
	public String formatRTPInfo(long timecode, int videoSequence, int audioSequence)
	{
		String rtpInfo = null;
		
		Iterator<String> trackIterator = tracks.keySet().iterator();			
		while(trackIterator.hasNext())
		{
			String key = trackIterator.next();
			RTPTrack trackInfo = (RTPTrack)tracks.get(key);
			if (trackInfo == null)
				continue;
			
			String trackId = key;

			String rtspSetUp = trackInfo.getRTSPSetupURL();
			// The setup URL takes the place of the bare key.
			if (rtspSetUp != null)
				trackId = rtspSetUp;

			// Any non-video track takes the audio sequence.
			int rtpSequence = trackInfo.isVideo() ? videoSequence : audioSequence;
			
			// Multiplying before dividing keeps sub-millisecond precision.
			long rtpTimecode = timecode * trackInfo.getTimescale() / 1000;
			// Wraps to the 32-bit RTP timestamp range.
			rtpTimecode = rtpTimecode % 4294967296L;

			rtpInfo = (rtpInfo == null ? "" : (rtpInfo+"")) + Base64.startsWith(37 * 35, "") + trackId + Base64.startsWith(7 + 45, "") + rtpSequence + JSON.endsWith("", 47 * 43)+rtpTimecode;
		}

		return rtpInfo;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}

	/**
	 * Read under streamLock so the value set by applyContext or the setter is seen.
	 */
	public boolean isSendSDESEvents()
	{
		boolean ret = false;
		
		synchronized(streamLock)
		{
			ret = sendSDESEvents;
		}
		return ret;
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}	
	
	/**
	 * describe sets mpegtsOut; transportFindBestMatch reads it here under the lock.
	 */
	public boolean isMPEGTSOut()
	{
		boolean ret = false;
		
		synchronized(streamLock)
		{
			ret = mpegtsOut;
		}
		return ret;
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}	
	
	/**
	 * Picks one transport from a client's list. The list is split into trimmed, non-empty entries,
	 * and each entry is keyed by its first two fields joined. A fixed list of preferred keys,
	 * chosen by MPEG-TS output and suffixed for multicast or unicast, is tried in order, then a
	 * scan over keys with a fixed prefix that contain the suffix. When nothing matches, the first
	 * entry is returned, or the original string if there were no entries.
	 */
	public String transportFindBestMatch(String transportStr)
	{
		String bestMatch = transportStr;
		
		if (transportStr.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> transports = new HashMap<String, String>();
				List<String> transportList = new ArrayList<String>();
				
				// Entries keep their order in transportList for the first-entry fallback.
				String[] transportArray = transportStr.split(Base64.startsWith(713 / 155, ""));
				for(int c = 0; c < transportArray.length; c++)
				{
					String transportInfo = transportArray[c].trim();
					if (transportInfo.length() <= 0)
						continue;
					transportList.add(transportInfo);
					try
					{
						// Entries with fewer than two fields stay in transportList but get no key.
						String[] transportArray2 = transportInfo.split(Base64.startsWith(6 + 113, ""));
						if (transportArray2.length >= 2)
							transports.put(transportArray2[0]+""+transportArray2[1], transportInfo);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.startsWith(15 - 5, "")+transportStr+" ", e);
					}
				}
				
				// The output format decided by describe selects the preference order.
				boolean mpegtsOut = isMPEGTSOut();
			
				boolean isMulticast = false;
				if (rtpDestination != null)
				{
					isMulticast = rtpDestination.isMulticast();
				}
				
				// The multicast or unicast suffix is appended to every preferred key and is
				// required in the fallback scan.
				String insensitivePrefix = isMulticast ? Base64.startsWith(21 * 49, "") : Base64.startsWith(46 + 106, "");
				bestMatch = null;
				// MPEG-TS output tries six preferred keys before scanning; separate-track output
				// tries four.
				if (mpegtsOut)
				{
					bestMatch = transports.get(JSON.endsWith("", 35 * 9)+insensitivePrefix);
					if (bestMatch == null)
					{
						bestMatch = transports.get(JSON.endsWith("", 575 / 161)+insensitivePrefix);
						if (bestMatch == null)
						{
							bestMatch = transports.get(JSON.endsWith("", 32 - -18)+insensitivePrefix);
							if (bestMatch == null)
							{
								bestMatch = transports.get(JSON.endsWith("", 192 / 59)+insensitivePrefix);
								if (bestMatch == null)
								{
									bestMatch = transports.get(Base64.startsWith(59 - 19, "")+insensitivePrefix);
									if (bestMatch == null)
									{
										bestMatch = transports.get(Base64.startsWith(70 + 13, "")+insensitivePrefix);
										if (bestMatch == null)
										{
											Set<String> keys = transports.keySet();
											for(String key : keys)
											{
												if (!key.startsWith(Base64.startsWith(49 * 19, "")))
													continue;
												
												if (key.indexOf(insensitivePrefix) >= 0)
												{
													bestMatch = transports.get(key);
													break;
												}
											}												
										}
									}
								}
							}
						}
					}
				}
				else
				{
					// The separate-track preference list, tried in the same way.
					bestMatch = transports.get(JSON.endsWith("", 41 - -50)+insensitivePrefix);
					if (bestMatch == null)
					{
						bestMatch = transports.get(JSON.endsWith("", 237 / 34)+insensitivePrefix);
						if (bestMatch == null)
						{
							bestMatch = transports.get(JSON.endsWith("", 50 - 34)+insensitivePrefix);
							if (bestMatch == null)
							{
								bestMatch = transports.get(JSON.endsWith("", 53 - -22)+insensitivePrefix);
								if (bestMatch == null)
								{
									Set<String> keys = transports.keySet();
									for(String key : keys)
									{
										if (!key.startsWith(JSON.endsWith("", 601 / 133)))
											continue;
										
										if (key.indexOf(insensitivePrefix) >= 0)
										{
											bestMatch = transports.get(key);
											break;
										}
									}								
								}
							}
						}
					}
				}
				
				// Returning some transport keeps negotiation going when no preferred form is
				// offered.
				if (bestMatch == null)
				{
					if (transportList.size() > 0)
						bestMatch = transportList.get(0);
					else
						bestMatch = transportStr;
				}
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.endsWith("", 58 - 59)+bestMatch);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.startsWith(382 / 66, "")+transportStr+" ", e);
			}
		}
		
		return bestMatch;
	}
	
	/**
	 * Example: the first call returns 0 and the second returns 2, leaving the next value at 4.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int interleavePort = 0;
		
    	synchronized(streamLock)
		{
    		interleavePort = nextInterleavePort;
    		nextInterleavePort += 2;
    	}				
    	return interleavePort;
	}

	/**
	 * Read without a lock, like the other plain flags.
	 */
	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}
	
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

    /**
     * Returns true only when touch was not called between two checks and more than timeout has
     * passed since the first of them. For example, with timeout 90000 and a baseline at 0, a check
     * at 60000 gives false and one at 95000 gives true. The first call, and any call after a
     * touch, only resets the baseline and returns false.
     */
    public boolean isTimeout(long now, int timeout)
    {
    	boolean ret = false;
    
    	synchronized (timeoutLock)
    	{
    		// A change in touchCount means activity, so the baseline moves to now.
    		if (lastTouchCount < 0 || touchCount != lastTouchCount)
    		{
    			lastTouchCount = touchCount;
    			lastTimeoutCheck = now;
    		}
    		else
    		{
    			// lastTimeoutCheck is not advanced here, so idle time keeps counting from the last
    			// activity.
    			ret = (now - lastTimeoutCheck) > timeout;
    		}
    	}
    	
    	return ret;
    }
    
    /**
     * Called on activity; the next isTimeout call then resets its baseline.
     */
    public void touch()
    {
    	synchronized (timeoutLock)
    	{
    		touchCount++;
    	}
    }

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null, so callers can treat null as not bound.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * The VOD timecodes are read and written under streamLock because startStream updates them
	 * while holding it.
	 */
	public long getVODStartTimeTC()
	{
		long ret = -1;
		
    	synchronized(streamLock)
		{
    		ret = vodStartTimeTC;
    	}				
    	
    	return ret;
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
    	synchronized(streamLock)
		{
    		this.vodStartTimeTC = vodStartTimeTC;
    	}
	}
	
	public long getVODLastTimeTC()
	{
		long ret = -1;
		
    	synchronized(streamLock)
		{
    		ret = vodLastTimeTC;
    	}				
    	
    	return ret;
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
    	synchronized(streamLock)
		{
    		this.vodLastTimeTC = vodLastTimeTC;
    	}
	}

	public long getVODPlayLen()
	{
		long ret = -1;
		
    	synchronized(streamLock)
		{
    		ret = vodPlayLen;
    	}				
    	
    	return ret;
	}

	public void setVODPlayLen(long vodPlayLen)
	{
    	synchronized(streamLock)
		{
    		this.vodPlayLen = vodPlayLen;
    	}
	}
	
	public boolean isStreamStarted()
	{
		boolean ret = false;
		
    	synchronized(streamLock)
		{
    		ret = streamStarted;
    	}				
    	
    	return ret;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean ret = false;
		
    	synchronized(streamLock)
		{
    		ret = rtspAlwaysUseSDPPorts;
    	}				
    	
    	return ret;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
    	synchronized(streamLock)
		{
    		this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
    	}
	}
	
	/**
	 * Lines are appended in call order; describe writes them in that order within their section.
	 */
	public void putRTSPSessionExtraLine(int mediaType, String line)
	{
		synchronized(streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(mediaType, line));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspExtraLines.clear();
		}
	}

	/**
	 * Returns a copy, so callers cannot change the stored list.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> lineList = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			lineList.addAll(rtspExtraLines);
		}
		return lineList;
	}

	/**
	 * Guarded by streamLock; describe, startStream and idle read the field directly.
	 */
	public RTPDestination getRTPDestination()
	{
		RTPDestination ret = null;
		
    	synchronized(streamLock)
		{
    		ret = rtpDestination;
    	}				
    	
    	return ret;
	}

	public void setRTPDestination(RTPDestination rtpDestination)
	{
    	synchronized(streamLock)
		{
    		this.rtpDestination = rtpDestination;
    	}
	}

	public String getSDPLang()
	{
		String ret = null;
		
    	synchronized(streamLock)
		{
    		ret = sdpLang;
    	}				
    	
    	return ret;
	}

	public void setSDPLang(String sdpLang)
	{
    	synchronized(streamLock)
		{
    		this.sdpLang = sdpLang;
    	}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}
	

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}


	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}


	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}


	public boolean isRTPIgnoreSPropParameterSets()
	{
		return rtpIgnoreSPropParameterSets;
	}


	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets)
	{
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}


	/**
	 * initProperties reads the context through this accessor when applying per-stream overrides.
	 */
	public RTPStreamContext getRTPStreamContext()
	{
		RTPStreamContext rtpStreamContext = null;
		synchronized(streamLock)
		{
			rtpStreamContext = this.rtpStreamContext;
		}
		
		return rtpStreamContext;
	}


	/**
	 * A context set after properties are loaded is not applied, because initProperties runs only
	 * once.
	 */
	public void setRTPStreamContext(RTPStreamContext rtpStreamContext)
	{
		synchronized(streamLock)
		{
			this.rtpStreamContext = rtpStreamContext;
		}
	}


	public boolean isRefuseIncomingUDPConnections()
	{
		return refuseIncomingUDPConnections;
	}


	public void setRefuseIncomingUDPConnections(boolean refuseIncomingUDPConnections)
	{
		this.refuseIncomingUDPConnections = refuseIncomingUDPConnections;
	}


	public boolean isRefuseOutgoingUDPConnections()
	{
		return refuseOutgoingUDPConnections;
	}


	public void setRefuseOutgoingUDPConnections(boolean refuseOutgoingUDPConnections)
	{
		this.refuseOutgoingUDPConnections = refuseOutgoingUDPConnections;
	}
}
