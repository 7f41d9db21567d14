/*
 * Turns one live stream into Smooth Streaming fragments for audio, video and data, and keeps the
 * finished fragments plus a manifest text that describes them. The start, add-packet, end and
 * header methods build each audio or video fragment in a pending map keyed by its start timecode.
 * The header call moves the fragment into the track's SmoothStreamingFragments store, trims old
 * entries and rebuilds the manifest. Every step also appends an item to the audio or video
 * repeater list under one shared lock and bumps a common sequence counter. Manifest pieces are
 * cached in fields guarded by ismcXMLLock and read through synchronized getters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends the base live packetizer. Packets reach it through internalHandlePacket, and clients
 * read fragments, manifest pieces and repeater items through the public getters.
 */
public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	public static final int DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION = 2000;
	public static final int DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHREPEATERTARGETDURATION = 24000;
	public static final int DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHMANIFESTTARGETDURATION = 24000;
	public static final int DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT = 4;
	public static final boolean DEFAULT_ALIGNAUDIOWITHVIDEO = false;
	public static final int DEFAULT_PACKETSORTTIME = 0;
	public static final int MILLISTOSILVERLIGHT = 10000; // Milliseconds to Silverlight 100 nanosecond units
	/**
	 * Ten million units per second, which matches MILLISTOSILVERLIGHT at 10000 units per
	 * millisecond. Timecodes and durations in this class are kept in those units unless a comment
	 * says milliseconds.
	 */
	public static final long SECONDSTOSILVERLIGHT = 10000000L;
	public static final long MAXTIMECODE_BIGINTEGER = 922337203685L;
	/**
	 * Default cap for each read-ahead timecode list. It is copied into maxReadAheadTimecodes and
	 * can be changed later through the setter.
	 */
	public static final int MAX_READAHEAD_TIMECODES = 100;
	
	/**
	 * Finished video fragments, keyed by start timecode. The code 9 passed here is also set as the
	 * type on every video repeater item below.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	/**
	 * Finished audio fragments. The code 8 passed here is also set as the type on every audio
	 * repeater item, so the store and its repeater items carry the same code.
	 */
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Video fragments that have started but have no header yet, keyed by start timecode. An entry
	 * lives from startFragmentVideo until setFragmentVideoHeader removes it. A second start with
	 * the same timecode replaces the earlier entry in the map.
	 */
	protected Map<Long,SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
	/**
	 * Audio counterpart of pendingVideoFragments, with the same lifetime and the same
	 * replace-on-duplicate rule.
	 */
	protected Map<Long,SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
	/**
	 * Video timecodes recorded as read ahead, oldest first, holding at most maxReadAheadTimecodes
	 * entries. The list object itself is the lock for every access.
	 */
	protected List<Long> readAheadTimecodesVideo = new ArrayList<Long>();
	/**
	 * Audio counterpart of readAheadTimecodesVideo, locked on itself in the same way.
	 */
	protected List<Long> readAheadTimecodesAudio = new ArrayList<Long>();
	
	/**
	 * Complete manifest text from the last successful updateISMCXML. It keeps its initial
	 * helper-built value until fragments exist in at least one track.
	 */
	protected String xmlISMC = JSON.endsWith("", 55 - -49);
	/**
	 * These cached pieces are each rewritten in one block under ismcXMLLock. A reader holding that
	 * lock therefore sees pieces from the same rebuild.
	 */
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	/**
	 * Guards every xml field. It is also handed to dataTracks and returned by getManifestLock, so
	 * outside code can lock the same object.
	 */
	protected Object ismcXMLLock = new Object();
	/**
	 * Builds fragments from incoming packets once init has given it this packetizer.
	 * internalResetStream replaces it with a fresh handler.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	
	/**
	 * Written into the manifest header line. init can override it from the packetizer properties.
	 */
	protected int readAheadSize = 2;
	/**
	 * The major and minor versions are written into the manifest header. In init, application
	 * properties override the packetizer properties for both.
	 */
	protected int smoothStreamingMediaMajorVersion = 2; 
	protected int smoothStreamingMediaMinorVersion = 1; 
	protected int smoothBufferTargetDuration = 50000; 				// Total size of file to buffer before sending to client (ms)
	protected int smoothMinimumVideoFragmentDuration = 0;			// Minimum video fragment duration
	protected int smoothBufferMinFragmentCount = DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT;	// Minimum number fragments to buffer before sending to client
	protected int smoothManifestTargetDuration = DEFAULT_SMOOTHMANIFESTTARGETDURATION;		// Target duration of the manifest window (ms)
	protected int smoothManifestMinFragmentCount = DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT;	// Minimum number of fragments in the manifest
	protected int smoothRepeaterTargetDuration = DEFAULT_SMOOTHREPEATERTARGETDURATION;		// Target duration kept in the repeater lists (ms)
	protected int smoothRepeaterMinFragmentCount = DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT;	// Minimum number of fragments kept in the repeater lists
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION;
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Next fragment id for each track, taken and incremented on every start. The clear methods do
	 * not reset these counters, so ids keep rising after a reset.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	/**
	 * A negative value turns off the per-fragment info log and 0 logs every fragment. A positive
	 * value logs only ids up to and including it; for example, 10 logs ids 0 through 10.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = DEFAULT_PACKETSORTTIME;
	protected boolean alignAudioWithVideo = DEFAULT_ALIGNAUDIOWITHVIDEO;

	/**
	 * One lock shared by both repeater lists, repeaterSeq and the PlayReady key info and
	 * encryptors. Adding an item and bumping the counter therefore happen as one step.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts items added to either repeater list. It is incremented once for each audio or video
	 * item, clear items included.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;

	/**
	 * Shares ismcXMLLock, so data track changes and manifest swaps contend on the same monitor.
	 */
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	/**
	 * These three fields are only set together, by setPlayReadKeyInfo. They are either all null or
	 * hold the key info and two encryptors built from it.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;
	/**
	 * Both data event settings are read in init, first from the packetizer properties and then
	 * from the application properties, which win when set.
	 */
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;

	/**
	 * Stays empty unless one of the random-id flags is set in init. It is spliced into the audio,
	 * video and data stream index text, so an empty value adds nothing.
	 */
	private String randomId = "";
	/**
	 * Read in init. It is multiplied by 10000 when written into the manifest header, the same
	 * factor used to turn millisecond settings into timecode units.
	 */
	private long dvrWindowLength = 0L;
	private int maxReadAheadTimecodes = MAX_READAHEAD_TIMECODES;
	
	/**
	 * Lets callers hold the manifest lock while they read several xml getters, so all the values
	 * come from one rebuild.
	 */
	public Object getManifestLock()
	{
		return this.ismcXMLLock;
	}
	
	/**
	 * Both repeater lists get the shared repeater lock and the same type codes as the matching
	 * fragment stores.
	 */
	public  LiveStreamPacketizerSmoothStreaming()
	{
		super();
		this.repeaterListAudio = new SmoothStreamingRepeaterList(this.reapeaterItemsLock, 8);
		this.repeaterListVideo = new SmoothStreamingRepeaterList(this.reapeaterItemsLock, 9);
	}
		
	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// The base init runs first, because getProperties is used right after it to read every
		// setting below.
		super.init(streamName, streamType, appInstance, packetizerItem);
		// The application's HTTP streamer context, requested with the create flag set.
		// updateISMCXML uses it to swap the video FourCC.
		this.appContext = appInstance.getHTTPStreamerApplicationContext(JSON.endsWith("", 27 * 15), true);
		// Log prefix, also handed to all three fragment stores.
		this.contextStr = appInstance.getContextStr() + "" + streamName;
		
		WMSProperties props = this.getProperties();
		WMSProperties appiProps = appInstance.getProperties();
		// Each read passes the current field as the default, so the field defaults above stay in
		// force when a property is absent.
		this.readAheadSize = props.getPropertyInt(JSON.endsWith("", 17 + 99), this.readAheadSize);
		this.smoothBufferTargetDuration = props.getPropertyInt(Base64.startsWith(106 + 1, ""), this.smoothBufferTargetDuration);		
		this.smoothMinimumVideoFragmentDuration = props.getPropertyInt(JSON.endsWith("", 27 - 16), this.smoothMinimumVideoFragmentDuration);		
		this.smoothManifestTargetDuration = props.getPropertyInt(JSON.endsWith("", 59 * 23), this.smoothManifestTargetDuration);
		this.smoothRepeaterTargetDuration = props.getPropertyInt(Base64.startsWith(586 / 156, ""), this.smoothRepeaterTargetDuration);
		this.smoothBufferMinFragmentCount = props.getPropertyInt(JSON.endsWith("", 7 + 123), this.smoothBufferMinFragmentCount);
		this.smoothManifestMinFragmentCount = props.getPropertyInt(Base64.startsWith(57 - 16, ""), this.smoothManifestMinFragmentCount);
		this.smoothRepeaterMinFragmentCount = props.getPropertyInt(JSON.endsWith("", -5 + 64), this.smoothRepeaterMinFragmentCount);
		this.dvrWindowLength = props.getPropertyLong(Base64.startsWith(1647 / 239, ""), this.dvrWindowLength);
		this.smoothPlayReadyH264ClearSize = props.getPropertyInt(JSON.endsWith("", 15 * 9), this.smoothPlayReadyH264ClearSize);
		this.smoothFragmentTargetAudioDuration = props.getPropertyInt(JSON.endsWith("", 39 + 40), this.smoothFragmentTargetAudioDuration);
		this.smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.startsWith(670 / 222, ""), this.smoothFragmentMaximumAudioDuration);
		this.alignAudioWithVideo = props.getPropertyBoolean(JSON.endsWith("", 713 / 139), this.alignAudioWithVideo);
		this.maxChunkLogCount = props.getPropertyInt(JSON.endsWith("", 99 + 53), this.maxChunkLogCount);
		// The second read takes the first result as its default. When both keys are set, the later
		// key wins.
		this.maxChunkLogCount = props.getPropertyInt(JSON.endsWith("", 42 + 15), this.maxChunkLogCount);
		// Same pattern: the value from the second key, if present, overrides the first.
		this.packetSortTime = props.getPropertyInt(Base64.startsWith(558 / 99, ""), this.packetSortTime); 
		this.packetSortTime = props.getPropertyInt(JSON.endsWith("", 21 - -22), this.packetSortTime);
		this.enableDataEvents = props.getPropertyBoolean(Base64.startsWith(17 - -18, ""), this.enableDataEvents);
		// The application-level property is read after the packetizer one, so it wins when both
		// are set.
		this.enableDataEvents = appiProps.getPropertyBoolean(JSON.endsWith("", 533 / 113), this.enableDataEvents);
		this.dataEventFrequency = props.getPropertyInt(Base64.startsWith(910 / 218, ""), this.dataEventFrequency);
		this.dataEventFrequency = appiProps.getPropertyInt(JSON.endsWith("", 37 * 63), this.dataEventFrequency);
		// Pushes the window and count settings into the three stores. This has to follow the
		// property reads, or the stores would keep the defaults.
		this.videoFragments.setSmoothBufferTargetDuration(this.smoothBufferTargetDuration);
		this.videoFragments.setSmoothManifestTargetDuration(this.smoothManifestTargetDuration);
		this.videoFragments.setSmoothBufferMinFragmentCount(this.smoothBufferMinFragmentCount);
		this.videoFragments.setSmoothManifestMinFragmentCount(this.smoothManifestMinFragmentCount);
		this.videoFragments.setContextStr(this.contextStr);
		this.audioFragments.setSmoothBufferTargetDuration(this.smoothBufferTargetDuration);
		this.audioFragments.setSmoothManifestTargetDuration(this.smoothManifestTargetDuration);
		this.audioFragments.setSmoothBufferMinFragmentCount(this.smoothBufferMinFragmentCount);
		this.audioFragments.setSmoothManifestMinFragmentCount(this.smoothManifestMinFragmentCount);
		this.audioFragments.setContextStr(this.contextStr);
		this.dataFragments.setSmoothBufferTargetDuration(this.smoothBufferTargetDuration);
		this.dataFragments.setSmoothManifestTargetDuration(this.smoothManifestTargetDuration);
		this.dataFragments.setSmoothBufferMinFragmentCount(this.smoothBufferMinFragmentCount);
		this.dataFragments.setSmoothManifestMinFragmentCount(this.smoothManifestMinFragmentCount);
		this.dataFragments.setContextStr(this.contextStr);

		// Version numbers come from the packetizer properties and then from the application
		// properties. The application values win when present.
		this.smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.startsWith(436 / 113, ""), this.smoothStreamingMediaMajorVersion);
		this.smoothStreamingMediaMinorVersion = props.getPropertyInt(JSON.endsWith("", 47 * 31), this.smoothStreamingMediaMinorVersion);
		this.smoothStreamingMediaMajorVersion = appiProps.getPropertyInt(Base64.startsWith(38 - 4, ""), this.smoothStreamingMediaMajorVersion);
		this.smoothStreamingMediaMinorVersion = appiProps.getPropertyInt(Base64.startsWith(119 - 66, ""), this.smoothStreamingMediaMinorVersion);

		// The flag goes through four keys, packetizer then application, twice. Each read uses the
		// previous result as its default, so the last key that is present decides.
		boolean randomId = false;
		randomId = props.getPropertyBoolean(JSON.endsWith("", 63 - -48), randomId);
		randomId = appiProps.getPropertyBoolean(JSON.endsWith("", 15 * 17), randomId);
		randomId = props.getPropertyBoolean(JSON.endsWith("", -55 - -59), randomId);
		randomId = appiProps.getPropertyBoolean(JSON.endsWith("", 5 - 51), randomId);
		if (randomId)
		{
			// An 8-character random string placed between two fixed helper strings. It is used
			// verbatim in the stream index text.
			this.randomId = JSON.endsWith("", 19 * 31) + HTTPStreamerUtils.getRandomString(8) + "";
		}
		
		// Key info starts from the stream's encryption settings or, when there are none, an empty
		// object. That gives the module hook below something to fill in.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		// The hook runs even with an empty object, so modules can supply keys for a stream that
		// has no stored encryption info.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
		// Only complete key info turns on encryption. An incomplete object is dropped and the
		// encryptors stay null.
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		if (playReadyKeyInfo != null)
		{
			this.setPlayReadKeyInfo(playReadyKeyInfo);
		}
		
		// The handler is initialised last, after all settings are in place, because it receives
		// this packetizer.
		this.packetHandler.init(this);
	}

	/**
	 * Sets the key info and rebuilds both encryptors under the repeater lock. A reader of
	 * getPlayReadKeyInfo then never sees new key info paired with old encryptors. Audio and video
	 * each get their own encryptor, initialised from the same key info. Passing null clears all
	 * three. The log line is written outside the lock and only when key info is set.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		synchronized(this.reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			if (playReadyKeyInfo != null)
			{
				this.playReadyEncryptorAudio = new PlayReadyEncryptor();
				this.playReadyEncryptorAudio.init(playReadyKeyInfo);
				this.playReadyEncryptorVideo = new PlayReadyEncryptor();
				this.playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				this.playReadyEncryptorAudio = null;
				this.playReadyEncryptorVideo = null;
			}
		}
		if (playReadyKeyInfo != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.startsWith(547 / 103, "") + this.contextStr + Base64.startsWith(43 - 3, "") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + JSON.endsWith("", 86 - 22) + playReadyKeyInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * Read under the same lock that setPlayReadKeyInfo writes under.
	 */
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(this.reapeaterItemsLock)
		{
			return this.playReadyKeyInfo;
		}
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		// Forwards to the current handler. After a reset, the fresh handler receives later calls.
		this.packetHandler.startStream(stream);
	}

	/**
	 * Discards the old handler with all its state and builds a new one bound to this packetizer.
	 * It then clears audio and video, and each clear rebuilds the manifest and appends a clear
	 * item to its repeater list. Data fragments are left as they are.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.endsWith("", 448 / 75) + stream.getContextStr() + "");
		
		this.packetHandler = new SmoothStreamingPacketHandler();
		this.packetHandler.init(this);
		this.clearFragmentAudio();
		this.clearFragmentVideo();
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// The same timestamp marks the packetizer as active and is passed to the handler, so both
		// use one clock reading for this packet.
		long leaseTime = System.currentTimeMillis();
		this.touch(leaseTime);
		this.packetHandler.handlePacket(leaseTime, stream, amfPacket);
	}

	public long getRepeaterAudioLastSeqence()
	{
		// Last sequence number of the audio list alone. getRepeaterLastSeqence gives the counter
		// shared by both lists.
		return this.repeaterListAudio.getRepeaterLastSeqence();
	}
    
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeatersOut, long repeaterCurrentSeq)
	{
		// Delegates to the audio list with the caller's last seen sequence and fills repeatersOut.
		this.repeaterListAudio.getRepeaterItems(repeatersOut, repeaterCurrentSeq);
	}
	
	public long getRepeaterVideoLastSeqence()
	{
		return this.repeaterListVideo.getRepeaterLastSeqence();
	}

	public long getRepeaterLastSeqence()
	{
		// The -1 start value is always overwritten inside the lock, so callers get repeaterSeq.
		long repeaterSeqOut = -1L;
		synchronized(this.reapeaterItemsLock)
		{
			repeaterSeqOut = this.repeaterSeq;
		}
    	return repeaterSeqOut;
	}
    
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeatersOut, long repeaterCurrentSeq)
	{
		this.repeaterListVideo.getRepeaterItems(repeatersOut, repeaterCurrentSeq);
	}
	
	/**
	 * Adds an audio repeater item and bumps the shared counter in one locked step. Only
	 * endFragmentAudio passes trim true. The list is then trimmed against the earlier of the two
	 * tracks' last fragment starts, keeping at least the configured count and target duration.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repeater, boolean trim)
	{
		synchronized(this.reapeaterItemsLock)
		{
			this.repeaterListAudio.addRepeaterItem(repeater);
			this.repeaterSeq++;
			if (trim)
				this.repeaterListAudio.trim(this.smoothRepeaterMinFragmentCount, this.smoothRepeaterTargetDuration, this.getLastFragmentStartTimecode());
		}
	}
	
	/**
	 * Video counterpart of addAudioRepeaterItem, using the same lock and counter, so the sequence
	 * orders items across both tracks.
	 */
	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repeater, boolean trim)
	{
		synchronized(this.reapeaterItemsLock)
		{
			this.repeaterListVideo.addRepeaterItem(repeater);
			this.repeaterSeq++;
			if (trim)
				this.repeaterListVideo.trim(this.smoothRepeaterMinFragmentCount, this.smoothRepeaterTargetDuration, this.getLastFragmentStartTimecode());
		}
	}
	
	/**
	 * Turns a pending fragment into a stored one. The stop timecode is start plus duration; for
	 * example, start 20,000,000 with duration 20,000,000 gives stop 40,000,000. The payload is the
	 * header data first, followed by each frame's fragment list in arrival order. The callers
	 * compute trimTimecode before this fragment is added.
	 */
	private final void addPendingFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long trimTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime+pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);

		PacketFragmentList fragmentList = fragment.getFragmentList();
		fragmentList.addPacketFragment(fragmentHeader.getHeaderData());
		// The frames list is iterated through a raw cast, so an element that is not an
		// IMP4MediaPacket throws ClassCastException here.
		for(IMP4MediaPacket frame : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
		{
			fragmentList.addPacketFragments(frame.getFragmentList());
		}
		
		// The fragment is stored under its start timecode, which is the key that getFragmentBytes
		// and getTimeInfo work from.
		fragments.addFragment(fragment.getStartTimecode(), fragment);
		// Trimming happens after the add. The manifest rebuild below therefore sees the trimmed
		// store.
		fragments.trim(trimTimecode);			
		// Each completed fragment triggers a full manifest rebuild.
		this.updateISMCXML();
	}
		
	/**
	 * Drops pending and stored audio and rebuilds the manifest. It then appends an untrimmed audio
	 * item with repeater type 5, the type only the clear methods use. The fragment id counter is
	 * not reset.
	 */
	public void clearFragmentAudio()
	{
		this.pendingAudioFragments.clear();
		this.audioFragments.clear();
		this.updateISMCXML();
		
		SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
		repeater.setType(8);
		repeater.setRepeaterType(5);
		this.addAudioRepeaterItem(repeater, false);
	}
	
	/**
	 * Opens a pending audio fragment under a new id and appends a repeater type 1 item. A start
	 * timecode that is already pending replaces that entry, and the earlier fragment is lost.
	 */
	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = this.nextFragmentIdAudio++;
		this.pendingAudioFragments.put(startTime, pendingFragment);
				
		SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
		repeater.setFragmentId(pendingFragment.fragmentId);
		repeater.setType(8);
		repeater.setRepeaterType(1);
		repeater.setStartTime(startTime);
		
		this.addAudioRepeaterItem(repeater, false);
	}
	
	/**
	 * A null packet is ignored. A packet whose start timecode has no pending fragment is logged
	 * and dropped, with no repeater item. Otherwise the packet joins the fragment's frames and is
	 * published as a type 2 item.
	 */
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = this.pendingAudioFragments.get(startTime);
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);
				SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
				repeater.setFragmentId(pendingFragment.fragmentId);
				repeater.setType(8);
				repeater.setRepeaterType(2);
				repeater.setStartTime(startTime);
				repeater.setMediaPacket(mediaPacket);
				this.addAudioRepeaterItem(repeater, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.startsWith(241 / 69, "") + this.getContextStr() + Base64.startsWith(675 / 195, "") + startTime);				
			}
		}
	}

	
	/*
	 * Returns the earlier of the last audio and last video fragment start
	 * timecodes (or whichever one exists, else -1). It is used as the trim
	 * point for fragments and repeater items.
	 */
	private final long getLastFragmentStartTimecode()
	{
		// Get the min of both of audio and video and determine purge time based upon that
		long audioTimecode = this.audioFragments.getLastStartTimecode();
		// Timecodes of 0 or below count as absent. For example, audio 50,000,000 and video
		// 48,000,000 give 48,000,000, while audio 0 and video 48,000,000 give 48,000,000.
		long videoTimecode = this.videoFragments.getLastStartTimecode();
		
		if (audioTimecode > 0 && videoTimecode > 0)
			return Math.min(audioTimecode, videoTimecode);
		else
		if (audioTimecode > 0)
			return audioTimecode;
		else
		if (videoTimecode > 0)
			return videoTimecode;
		else
			return -1;
	}
	
	/**
	 * Removing the entry means a second header for the same start is ignored. A later
	 * endFragmentAudio for that start also finds nothing and only logs a warning. The stored
	 * duration is whatever endFragmentAudio set before this call. The trim point is taken before
	 * the new fragment is added, and the header item (type 3) does not trim the repeater list.
	 */
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio audioMediaInfo)
	{
		SmoothStreamingPendingFragment pendingFragment = this.pendingAudioFragments.remove(startTime);
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = audioMediaInfo;
			this.addPendingFragment(this.audioFragments, pendingFragment, fragmentHeader, this.getLastFragmentStartTimecode());

			SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
			repeater.setFragmentId(pendingFragment.fragmentId);
			repeater.setType(8);
			repeater.setRepeaterType(3);
			repeater.setStartTime(startTime);
			repeater.setFragmentHeader(fragmentHeader);
			repeater.setMediaInfoAudio(audioMediaInfo);
			this.addAudioRepeaterItem(repeater, false);
			
			if (this.maxChunkLogCount >= 0)
			{
				// The id is compared with the limit. With a limit of 10, ids 0 to 10 are logged
				// and later ones are not.
				if (this.maxChunkLogCount==0 || (pendingFragment.fragmentId <= this.maxChunkLogCount))
				{
					// The duration is divided by 10000, so the log shows milliseconds.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.startsWith(25 + 81, "") + this.getContextStr() + Base64.startsWith(32 + 79, "") + pendingFragment.fragmentId + JSON.endsWith("", 48 - -19) + pendingFragment.frames.size() + Base64.startsWith(9 + 2, "") + pendingFragment.duration/10000);				
				}
			}
		}			
	}

	// Sums the deltas between the frame timecodes and up to nextTimecode;
	// a negative delta is replaced by the previous delta.
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long nextTimecode)
	{
		// Example: frames at 0, 400,000 and 300,000 with nextTimecode 700,000. The deltas are
		// 400,000, then -100,000 replaced by 400,000, then 400,000, for a total of 1,200,000. A
		// negative first delta falls back to 0.
		long duration = 0;
		long lastTimecode = -1;
		long lastDuration = 0;

		for(IMP4MediaPacket frame : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
		{
			long timecode = frame.getTimecode();
			
			if (lastTimecode >= 0)
			{
				long delta = timecode - lastTimecode;
				
				if (delta < 0)
					delta = lastDuration;
				else
					lastDuration = delta;
				
				duration += delta;
			}
			lastTimecode = timecode;
		}

		// With no frames, lastTimecode stays -1, no tail delta is added and the result is 0.
		if (lastTimecode >= 0)
		{
			long delta = nextTimecode - lastTimecode;
			if (delta < 0)
				delta = lastDuration;
			duration += delta;
		}
		
		return duration;		
	}
	
	
	/**
	 * The duration is normally end minus start. When end is before start, for example start 1,000
	 * and end 500, the negative result is replaced by the frame-based sum from
	 * recalculateDuration. The fragment stays pending until its header arrives. The end item (type
	 * 4) is the only audio item that trims the repeater list.
	 */
	public void endFragmentAudio(long startTime, long endTime)
	{
		SmoothStreamingPendingFragment pendingFragment = this.pendingAudioFragments.get(startTime);
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTime-startTime;
			if (pendingFragment.duration < 0)
			{
				pendingFragment.duration = recalculateDuration(pendingFragment, endTime);
			}

			SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
			repeater.setFragmentId(pendingFragment.fragmentId);
			repeater.setType(8);
			repeater.setRepeaterType(4);
			repeater.setStartTime(startTime);
			repeater.setEndTime(endTime);
			
			this.addAudioRepeaterItem(repeater, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("", 39 * 13) + this.getContextStr() + JSON.endsWith("", 86 + 4) + startTime);				
		}
	}
	
	/**
	 * Video counterpart of clearFragmentAudio. It clears pending and stored video, rebuilds the
	 * manifest and appends an untrimmed type 5 item.
	 */
	public void clearFragmentVideo()
	{
		this.pendingVideoFragments.clear();
		this.videoFragments.clear();
		this.updateISMCXML();

		SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
		repeater.setType(9);
		repeater.setRepeaterType(5);
		this.addVideoRepeaterItem(repeater, false);		
	}
	
	/**
	 * Video counterpart of startFragmentAudio, using nextFragmentIdVideo. A duplicate start
	 * timecode replaces the pending entry.
	 */
	public void startFragmentVideo(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = this.nextFragmentIdVideo++;
		this.pendingVideoFragments.put(startTime, pendingFragment);
				
		SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
		repeater.setFragmentId(pendingFragment.fragmentId);
		repeater.setType(9);
		repeater.setRepeaterType(1);
		repeater.setStartTime(startTime);
		
		this.addVideoRepeaterItem(repeater, false);
	}

	/**
	 * Video counterpart of addFragmentAudioMediaPacket. Null packets are ignored, and packets
	 * without a pending fragment are logged and dropped.
	 */
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = this.pendingVideoFragments.get(startTime);
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);
				
				SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
				repeater.setFragmentId(pendingFragment.fragmentId);
				repeater.setType(9);
				repeater.setRepeaterType(2);
				repeater.setStartTime(startTime);
				repeater.setMediaPacket(mediaPacket);
				this.addVideoRepeaterItem(repeater, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.startsWith(-61 - -40, "") + this.getContextStr() + Base64.startsWith(67 + 111, "") + startTime);				
			}
		}
	}

	/**
	 * Video counterpart of setFragmentAudioHeader. It removes the pending entry, stores the
	 * fragment, rebuilds the manifest and appends a type 3 item without trimming.
	 */
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo videoMediaInfo)
	{
		SmoothStreamingPendingFragment pendingFragment = this.pendingVideoFragments.remove(startTime);
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = videoMediaInfo;
			this.addPendingFragment(this.videoFragments, pendingFragment, fragmentHeader, this.getLastFragmentStartTimecode());

			SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
			repeater.setFragmentId(pendingFragment.fragmentId);
			repeater.setType(9);
			repeater.setRepeaterType(3);
			repeater.setStartTime(startTime);
			repeater.setFragmentHeader(fragmentHeader);
			repeater.setMediaInfoVideo(videoMediaInfo);
			
			this.addVideoRepeaterItem(repeater, false);

			if (this.maxChunkLogCount >= 0)
			{
				if (this.maxChunkLogCount==0 || (pendingFragment.fragmentId <= this.maxChunkLogCount))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.startsWith(1 - 16, "") + this.getContextStr() + JSON.endsWith("", 572 / 176) + pendingFragment.fragmentId + Base64.startsWith(1340 / 246, "") + pendingFragment.frames.size() + JSON.endsWith("", 91 - 82) + pendingFragment.duration/10000);				
				}
			}
			
		}
	}

	/**
	 * Video counterpart of endFragmentAudio. A negative end minus start is recomputed from the
	 * frames, and the type 4 item trims the video repeater list.
	 */
	public void endFragmentVideo(long startTime, long endTime)
	{
		SmoothStreamingPendingFragment pendingFragment = this.pendingVideoFragments.get(startTime);
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTime-startTime;
			if (pendingFragment.duration < 0)
			{
				pendingFragment.duration = recalculateDuration(pendingFragment, endTime);	
			}
				
			SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
			repeater.setFragmentId(pendingFragment.fragmentId);
			repeater.setType(9);
			repeater.setRepeaterType(4);
			repeater.setStartTime(startTime);
			repeater.setEndTime(endTime);
			
			this.addVideoRepeaterItem(repeater, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.startsWith(-15 - -12, "") + this.getContextStr() + JSON.endsWith("", 326 / 98) + startTime);				
		}		
	}
		
	/**
	 * Builds every manifest piece into locals without holding ismcXMLLock, then swaps all cached
	 * fields in one locked block. When no track has fragments, nothing is replaced and the
	 * previous manifest stays. Any exception is logged and also leaves the previous cached values
	 * in place.
	 */
	public void updateISMCXML()
	{
       try
       {
    	   	String streamIndexVideo = "";
			String qualityLevelVideo = "";
			StringBuffer samplesVideo = new StringBuffer();
    	   
			String streamIndexAudio = "";
			String qualityLevelAudio = "";
			StringBuffer samplesAudio = new StringBuffer();
			
			StringBuffer streamIndexData = new StringBuffer();
			StringBuffer dataTrackXml = new StringBuffer();
			StringBuffer protection = new StringBuffer();
			    	   
	       		int videoFragmentsCount = this.videoFragments.size();
	       		int audioFragmentsCount = this.audioFragments.size();
				int dataFragmentsCount = this.dataFragments.size();
	       		// The later sections test the counts taken here, even if the stores change while
	       		// the text is being built.
	       		if (videoFragmentsCount>0 || audioFragmentsCount>0 || dataFragmentsCount > 0)
	       		{
	        		// A null array means the track contributes no range. Element 0 is taken as the
	        		// start, element 1 as the stop, and element 2 can raise the window length
	        		// below.
	        		long[] audioStartStopTimecodes = this.audioFragments.getStartStopTimecodes(this.smoothManifestMinFragmentCount);
	        		long[] videoStartStopTimecodes = this.videoFragments.getStartStopTimecodes(this.smoothManifestMinFragmentCount);
	        		
	        		String smoothStreamingMedia = "";
	   				// The target window in timecode units. For example, 24000 ms times 10000 gives
	   				// 240,000,000, raised to either track's element 2 if that is larger.
	   				long duration = (long)this.smoothManifestTargetDuration * 10000L;
	        		if (audioStartStopTimecodes != null)
	        			duration = Math.max(duration, audioStartStopTimecodes[2]);	        		
	        		if (videoStartStopTimecodes != null)
	        			duration = Math.max(duration, videoStartStopTimecodes[2]);	        		

	        		// determine the range of fragments to send out in manifest
	      			long startTimecode = -1;
	       			long endTimecode = -1;
	          		
	                // With both tracks present, the window sits inside their overlap when the
	                // overlap is long enough. Example: audio 0 to 300,000,000, video 20,000,000 to
	                // 300,000,000, window 240,000,000. The overlap runs from 20,000,000 to
	                // 300,000,000, so the window becomes 60,000,000 to 300,000,000.
	                if (audioStartStopTimecodes != null && videoStartStopTimecodes != null)
	        		{
	        			// later of the two start timecodes
	        			long min = Math.max(audioStartStopTimecodes[0],videoStartStopTimecodes[0]);
	
	        			// earlier of the two stop timecodes
		        		long max = Math.min(audioStartStopTimecodes[1],videoStartStopTimecodes[1]);
		        		if ((max-min) >= duration)
	        			{
			        		endTimecode = max;
			        		startTimecode = endTimecode-duration;
			        		
			        		// The start is never left negative. When clamped, the window becomes 0
			        		// to duration, even if that runs past the data.
			        		if (startTimecode < 0)
			        		{
				        		startTimecode = 0;
				        		endTimecode = startTimecode+duration;
			        		}
	        			}
	        			else
	        			{
	        				// Short overlap. Example: audio 0 to 100,000,000, video 50,000,000 to
	        				// 150,000,000, window 240,000,000. The start is 50,000,000 and the end
	        				// 290,000,000, which is past 150,000,000. The end is pulled back to
	        				// 150,000,000, and the start of -90,000,000 is clamped, giving 0 to
	        				// 240,000,000.
	        				if ((max-min) > 0)
	        				{
	        					// the overlap of audio and video is shorter than the target duration
	
	        					startTimecode = min;
	        					endTimecode = startTimecode+duration;
	        					
	        					if (endTimecode > Math.max(audioStartStopTimecodes[1],videoStartStopTimecodes[1]))
	        					{
	        						endTimecode = Math.max(audioStartStopTimecodes[1],videoStartStopTimecodes[1]);
	        						startTimecode = endTimecode-duration;
	
	        						if (startTimecode < 0)
	        						{
	        			        		startTimecode = 0;
	        			        		endTimecode = startTimecode+duration;
	        						}
	        					}
	        				}
	        				else
	        				{
	        					// audio      <-------->
	        					// video <-------->
	        					
	        					endTimecode = Math.max(audioStartStopTimecodes[1],videoStartStopTimecodes[1]);
	        					// With no overlap, the window ends at the later stop and reaches
	        					// back by one duration, clamped at 0.
	        					startTimecode = endTimecode-duration;
	
	        					if (startTimecode < 0)
	        					{
	        		        		startTimecode = 0;
	        		        		endTimecode = startTimecode+duration;
        						}
	        				}
	        			}
	        		}
	        		else
	        		{
	        			// With one track present, the window ends at that track's stop. When
	        			// neither array exists, both timecodes stay -1 and are passed on as they
	        			// are.
	        			if (audioStartStopTimecodes != null)
	        			{
	                    	endTimecode = audioStartStopTimecodes[1];
	                		startTimecode = endTimecode-duration;
	
	                		if (startTimecode < 0)
	                		{
	                    		startTimecode = 0;
	                    		endTimecode = startTimecode+duration;
	                		}
	                    }
	            		else if (videoStartStopTimecodes != null)
	            		{
	                		endTimecode = videoStartStopTimecodes[1];
	                		startTimecode = endTimecode-duration;
	                		
	                		if (startTimecode < 0)
	                		{
	                    		startTimecode = 0;
	                    		endTimecode = startTimecode+duration;
	                		}
	            		}
	        		}
	          		        		
	                // The header line carries the version, the read-ahead size and the DVR window
	                // scaled by 10000.
	                smoothStreamingMedia = JSON.endsWith("", 23 * 61) +
	                                        this.smoothStreamingMediaMajorVersion + Base64.startsWith(3 - -42, "") +
	                                        this.smoothStreamingMediaMinorVersion +
	                        				JSON.endsWith("", 594 / 193) +
	   										this.readAheadSize + JSON.endsWith("", 57 - 51) +
	                        				this.dvrWindowLength * 10000L +
	                        				Base64.startsWith(3 + 15, "") + "\n";
	                
	                if (audioFragmentsCount > 0)
	   	         	{
	          			SmoothStreamingMediaInfoAudio audioMediaInfo = null;
	          			// Media info and the chunk list are read under the store's own lock, so
	          			// both describe the same set of fragments.
	          			synchronized(this.audioFragments.getLock())
	          			{
	          				audioMediaInfo = this.audioFragments.getMediaInfoAudio();
	          				
	          				streamIndexAudio = Base64.startsWith(72 + 52, "") +
	                    		this.randomId + JSON.endsWith("", -3 + 61) +
	                    		Base64.startsWith(39 * 31, "") + JSON.endsWith("", 791 / 124) +
	                    		Base64.startsWith(-17 - 55, "") + JSON.endsWith("", 199 / 48) + "\n";
	              		
	                		
	                        String audioWaveFormatEx = "";
	                        // The wave format hex is added only when the media info has it.
	                        // Otherwise an empty string goes in its place.
	                        if (audioMediaInfo.getAudioWaveFormatEx() != null)
	                        	audioWaveFormatEx = Base64.startsWith(1332 / 239, "") + BufferUtils.encodeHexString(audioMediaInfo.getAudioWaveFormatEx()) + "";
	                        
	                        String fourCC = audioMediaInfo.getAudioFourCC();
	                        
	                         qualityLevelAudio = Base64.startsWith(43 * 59, "") +
	                     			fourCC +
	                     			JSON.endsWith("", -53 - 61) + audioMediaInfo.getAudioSamplingRate() +
	                     			JSON.endsWith("", 9 * 41) + audioMediaInfo.getAudioChannels() +
	                     			JSON.endsWith("", -47 - -9) + audioMediaInfo.getAudioBitsPerSample() +
	                     			Base64.startsWith(16 - -8, "") + audioMediaInfo.getAudioPacketSize() +
	                     			JSON.endsWith("", 13 - -10) + audioMediaInfo.getAudioTag() +
	                     			"" + 
	                     			audioWaveFormatEx + 
	                     			JSON.endsWith("", 39 - 49) + "\n";
	  
	                        // Each entry is a start and stop pair within the chosen window. Only
	                        // the last chunk line also gets its length; for example, 280,000,000
	                        // to 300,000,000 adds 20,000,000.
	                        List<long[]> timeInfo = this.audioFragments.getTimeInfo(startTimecode, endTimecode, this.smoothManifestMinFragmentCount);	                        
	                        int n = 0;
	                        for(long[] time : timeInfo)
	                        {
	                        	String d = "";
	                        	n++;
	                        	if (n==timeInfo.size())
	                        	{
	                        		d = JSON.endsWith("", -30 - -32) + (time[1]-time[0]) + "";
	                        	}
	                        	samplesAudio.append(JSON.endsWith("", 19 * 7) + time[0] + "" + d + Base64.startsWith(1683 / 241, "") + "\n");
	                        }
	          			}
	         	 	}

	         	 	if (videoFragmentsCount > 0)
	   	         	{
	          			SmoothStreamingMediaInfoVideo videoMediaInfo = null;

	          			// Video section, built under the video store's lock in the same way as
	          			// audio.
	          			synchronized(this.videoFragments.getLock())
	          			{
	          				videoMediaInfo = this.videoFragments.getMediaInfoVideo();
	          				
	          				streamIndexVideo = Base64.startsWith(11 * 59, "") +
	                    		videoMediaInfo.getVideoWidth() + JSON.endsWith("", 15 * 33) +
	                    		videoMediaInfo.getVideoHeight() + JSON.endsWith("", 79 - 44) +
	                    		videoMediaInfo.getDisplayWidth() + Base64.startsWith(721 / 212, "") +
	                    		videoMediaInfo.getDisplayHeight() +
	                    		JSON.endsWith("", 33 + 43) + this.randomId + JSON.endsWith("", 77 - 62) +
	             				JSON.endsWith("", -1 - -54) + Base64.startsWith(61 * 43, "") +
							    JSON.endsWith("", 7 * 63) + Base64.startsWith(29 * 49, "") + "\n";
	          				
	                        String codecPrivateData = "";
	                        // The codec private data hex is included only when present.
	                        if (videoMediaInfo.getVideoCodecPrivateData() != null)
	                        	codecPrivateData = JSON.endsWith("", 21 - 5) + BufferUtils.encodeHexString(videoMediaInfo.getVideoCodecPrivateData()) + "";
	                  
	                        String fourCC = videoMediaInfo.getVideoFourCC();
	                        // When an application context exists and the FourCC equals a fixed
	                        // string, the FourCC is replaced by the context's H.264 codec id. The
	                        // cast requires the context to be a
	                        // HTTPStreamerApplicationContextSmoothStreamer.
	                        if (this.appContext != null && Base64.startsWith(637 / 92, "").equals(fourCC))
	                        	fourCC = ((HTTPStreamerApplicationContextSmoothStreamer)this.appContext).getH264CodecId();
	        				
	                        qualityLevelVideo = Base64.startsWith(-8 + 54, "") +
	                     			fourCC + Base64.startsWith(965 / 145, "") +
	                     			videoMediaInfo.getVideoWidth() + JSON.endsWith("", -35 - -59) +
	                     			videoMediaInfo.getVideoHeight() +
	                     			"" + 
	                     			codecPrivateData + 
	                     			Base64.startsWith(77 + 68, "") + "\n";

	                        List<long[]> timeInfo = this.videoFragments.getTimeInfo(startTimecode, endTimecode, this.smoothManifestMinFragmentCount);	                        
	                        int n = 0;
	                        for(long[] time : timeInfo)
	                        {
	                        	String d = "";
	                        	n++;
	                        	// As for audio, only the last video chunk line gets the stop minus
	                        	// start length.
	                        	if (n==timeInfo.size())
	                        	{
	                        		d = JSON.endsWith("", 15 * 51) + (time[1]-time[0]) + "";
	                        	}
	                        	samplesVideo.append(Base64.startsWith(45 * 33, "") + time[0] + "" + d + Base64.startsWith(34 + 26, "") + "\n");
	                        }
	          			}
	         	 	}

	            	if (dataFragmentsCount > 0)
	            	{
	            		// Data track text uses the same window as audio and video. It is empty
	            		// when no data track handler is set.
	            		appendDataTrackXml(dataTrackXml, startTimecode, endTimecode, this.dataTrackHandler);	            			           		
	            	}
	            	
	           		// The protection section is written only when key info is set. Null header
	           		// bytes still produce the section, with an empty header value.
	           		if (this.playReadyKeyInfo != null)
	           		{
	           			String protectionHeader = "";
	           			byte[] protectionHeaderBytes = this.playReadyKeyInfo.getProtectionHeaderBytes(10240);
	           			if (protectionHeaderBytes != null)
	           			{
	           				// we have data, now Base64 encode it into a String
	           				protectionHeader = Base64.encodeBytes(protectionHeaderBytes, 8);
	           			}
	           			
	        			protection.append(JSON.endsWith("", 21 - 55));
	        			protection.append(JSON.endsWith("", 706 / 134) + protectionHeader + JSON.endsWith("", 711 / 152) + "\n");
	        			protection.append(Base64.startsWith(121 + 67, ""));
	           		}

	            	StringBuffer xmlDataBuffer = new StringBuffer();
	           		// Every cached field is replaced inside this one block, so locked readers see
	           		// one consistent rebuild.
	           		synchronized(this.ismcXMLLock)
	           		{
	        	   		xmlDataBuffer.append(JSON.endsWith("", 40 - 7));
	               	   	xmlDataBuffer.append(smoothStreamingMedia);
	               	   	this.xmlSmoothStreamingMedia = smoothStreamingMedia.toString();
	               	   	           	   	
	               	   	// Each section is appended only when its count was above zero, in the
	               	   	// order header, audio, video, data, protection.
	               	   	this.xmlIsAudio = audioFragmentsCount>0;
	    	         	if (this.xmlIsAudio)
	    	         	{
	    	         		xmlDataBuffer.append(streamIndexAudio);
	    		         	xmlDataBuffer.append(qualityLevelAudio);
	    		         	xmlDataBuffer.append(samplesAudio);
	    		         	xmlDataBuffer.append(Base64.startsWith(13 * 11, ""));
	    	         	}

	           	   	    this.xmlIsVideo = videoFragmentsCount>0;
	    	         	if (this.xmlIsVideo)
	    	         	{
	    	         		// The full manifest gets the video stream index with a fixed substring
	    	         		// removed. The cached xmlStreamIndexVideo keeps the unedited text.
	    	         		xmlDataBuffer.append(streamIndexVideo.toString().replace(JSON.endsWith("", 15 * 27), ""));
	    		         	xmlDataBuffer.append(qualityLevelVideo);
	    		         	xmlDataBuffer.append(samplesVideo);
	    		         	xmlDataBuffer.append(Base64.startsWith(23 * 5, ""));
	    	         	}
	    	         	
	    	         	// The per-track fields are stored even when a track is empty, which makes
	    	         	// them empty strings in that case.
	    	         	this.xmlStreamIndexVideo = streamIndexVideo.toString();
	    	         	this.xmlQualityLevelVideo = qualityLevelVideo.toString();
	    	         	this.xmlSamplesVideo = samplesVideo.toString();
	    	         	
	    	         	this.xmlStreamIndexAudio = streamIndexAudio.toString();
	    	         	this.xmlQualityLevelAudio = qualityLevelAudio.toString();
	    	         	this.xmlSamplesAudio = samplesAudio.toString();
	    	         	
	    	         	
	    	    		this.xmlIsLiveData = dataFragmentsCount > 0;
	    	    		if (this.xmlIsLiveData)
	    	    		{
	    	    			xmlDataBuffer.append(dataTrackXml);
		    	        }	    	         	
		    	         		    	         	
	    	    		// The protection flag follows whether any protection text was built above.
	    	    		this.xmlIsProtection = protection.length() > 0;
	    	    		if (this.xmlIsProtection)
	    	    		{
	    			        xmlDataBuffer.append(protection);
		    	      	}
	    				this.xmlProtection = protection.toString();
	    	         	
	           	   	   	xmlDataBuffer.append(JSON.endsWith("", 780 / 164));
	        		   	// The full text is published last, after every piece has been appended.
	        		   	this.xmlISMC = xmlDataBuffer.toString();
	        	}
		    }
       }
       catch(Exception e)
       {
    	   // Failures are logged with the exception, and the cached fields keep their earlier
    	   // values.
    	   WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.startsWith(31 - 7, ""), e);				
       }
	}

	/**
	 * Returns 0 until the video store has media info. It reads under the store's lock.
	 */
	public int getVideoBitrate()
	{
		int videoBitrate = 0;
    	synchronized(this.videoFragments.getLock())
    	{
			SmoothStreamingMediaInfoVideo videoMediaInfo = this.videoFragments.getMediaInfoVideo();
    		if (videoMediaInfo != null)
    			videoBitrate = videoMediaInfo.getVideoBitrate();
    	}
		return videoBitrate;
	}
	
	/**
	 * Audio counterpart of getVideoBitrate, also 0 when there is no media info.
	 */
	public int getAudioBitrate()
	{
		int audioBitrate= 0;
    	synchronized(this.audioFragments.getLock())
    	{
    		SmoothStreamingMediaInfoAudio audioMediaInfo = this.audioFragments.getMediaInfoAudio();
    		if (audioMediaInfo != null)
    			audioBitrate = audioMediaInfo.getAudioBitrate();
    	}
		return audioBitrate;
	}
	
	public PacketFragmentList getAudioPacket(long fragmentNumber, boolean isLevelQuery)
	{
	    // Looks up the stored audio fragment by number and returns its packet list, header data
	    // first and then frames.
	    return this.audioFragments.getFragmentBytes(fragmentNumber, isLevelQuery);
	}
		    
	public PacketFragmentList getVideoPacket(long fragmentNumber, boolean isLevelQuery)
	{
	    // Uses quality level 0 when the caller gives none.
	    return this.getVideoPacket(fragmentNumber, isLevelQuery, 0);
	}
		
	public PacketFragmentList getVideoPacket(long fragmentNumber, boolean isLevelQuery, int qualityLevel)
	{
	    return this.videoFragments.getFragmentBytes(fragmentNumber, isLevelQuery, qualityLevel);
	}
	
	/**
	 * Every xml getter locks ismcXMLLock, so it returns the value from the latest completed swap
	 * rather than a partial rebuild.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized(this.ismcXMLLock)
		{
		    return this.xmlSmoothStreamingMedia;
		}
	}
	
	public boolean isXMLIsVideo()
	{
		synchronized(this.ismcXMLLock)
		{
			return this.xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized(this.ismcXMLLock)
		{
	    	return this.xmlStreamIndexVideo;
		}
	}
	
	public String getXMLQualityLevelVideo()
	{
		synchronized(this.ismcXMLLock)
		{
			return this.xmlQualityLevelVideo;
		}
	}
	
	public String getXMLSamplesVideo()
	{
	    synchronized(this.ismcXMLLock)
	    {
	    	return this.xmlSamplesVideo;
	    }
	}

	public boolean isXMLIsAudio()
	{
		synchronized(this.ismcXMLLock)
		{
			return this.xmlIsAudio;
		}
	}
	
	public boolean isXMLIsData()
	{
		synchronized(this.ismcXMLLock)
		{
			return this.xmlIsData;
		}
	}
	
	public boolean isXMLIsProtection()
	{
		synchronized(this.ismcXMLLock)
		{
			return this.xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized(this.ismcXMLLock)
		{
	    	return this.xmlStreamIndexAudio;
		}
	}
	
	public String getXMLQualityLevelAudio()
	{
		synchronized(this.ismcXMLLock)
		{
			return this.xmlQualityLevelAudio;
		}
	}
	
	public String getXMLSamplesAudio()
	{
	    synchronized(this.ismcXMLLock)
	    {
	    	return this.xmlSamplesAudio;
	    }
	}
	
	public String getXMLData()
	{
	    synchronized(this.ismcXMLLock)
	    {
	    	return this.xmlData;
	    }
	}
	
	public String getXMLProtection()
	{
	    synchronized(this.ismcXMLLock)
	    {
	    	return this.xmlProtection;
	    }
	}
	
	/**
	 * Returns the full manifest. Callers needing several pieces from one rebuild should hold
	 * getManifestLock themselves.
	 */
	public String getXMLISMC()
	{
		synchronized(this.ismcXMLLock)
		{
	    	return this.xmlISMC;
		}
	}
	
	
	/*
	 * Returns the larger of the video and audio fragment durations in milliseconds.
	 */
	public long getPlaylistDuration()
	{
		long duration = Math.max(this.videoFragments.getDuration(), this.audioFragments.getDuration());
		// Example: a store duration of 240,000,000 divided by 10000 gives 24000 ms.
		return duration/10000;
	}

	/**
	 * A time of 0 always passes. Otherwise the longer track must cover the time; for example,
	 * 24000 passes for 24000 ms of content and 30000 fails.
	 */
	public boolean testPlaylistDuration(long time)
	{
		long duration = getPlaylistDuration();
		return (time==0 || duration >= time);
	}

	/**
	 * Both handlers are null until set. Without a data track handler, updateISMCXML writes no data
	 * track text.
	 */
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	
	public SmoothStreamingDataTracks getDataTracks()
	{
		return this.dataTracks;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}

	/**
	 * Drops stored data fragments and rebuilds the manifest. Unlike the audio and video clears, it
	 * adds no repeater item and keeps the id counter.
	 */
	public void clearFragmentData()
	{
		this.dataFragments.clear();
		this.updateISMCXML();
	}
	
	/**
	 * Data fragments skip the pending stage. The header is stored at once with the given start and
	 * duration, and the trim point is taken from the audio and video stores.
	 */
	public void addDataFragment(long startTime, long duration, SmoothStreamingFragmentHeader fragmentHeader)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.duration = duration;
		pendingFragment.fragmentId = this.nextFragmentIdData++;
		this.addPendingFragment(this.dataFragments, pendingFragment, fragmentHeader, this.getLastFragmentStartTimecode());
	}
	
	/**
	 * Writes a data track block only when a handler exists, it returns a track, and that track has
	 * at least one quality level. Any exception is logged, and text already appended stays in the
	 * buffer the caller uses.
	 */
	private final void appendDataTrackXml(StringBuffer dataTrackXml, long startTimecode, long stopTimecode, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
   	{
   		try
   		{
   			if (dataTrackHandler != null)
   			{
	    	   	SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
	    	   	if (dataTrack != null)
	    	   	{
	    	   		List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
	    	   		if (!CollectionUtils.isEmpty(qualityLevels))
	    	   		{
		    	   		String type = dataTrack.getType();
		    	   		// An empty type falls back to a fixed default. Empty name, subtype and
		    	   		// language become empty strings, so their optional attribute text is left
		    	   		// out.
		    	   		if (StringUtils.isEmpty(type))
		    	   			type = Base64.startsWith(21 + 40, "");
		    	   		String name = dataTrack.getName();
		    	   		if (StringUtils.isEmpty(name))
		    	   			name = "";
		    	   		else
		    	   			name = String.format(JSON.endsWith("", 1095 / 230), name);
		    	   		String subType = dataTrack.getSubType();
		    	   		if (StringUtils.isEmpty(subType))
		    	   			subType = "";
		    	   		else
		    	   			subType = String.format(Base64.startsWith(1351 / 218, ""), subType);
		    	   		String language = dataTrack.getLanguage();
		    	   		if (StringUtils.isEmpty(language))
		    	   			language = "";
		    	   		else
		    	   			language = String.format(JSON.endsWith("", 57 - 41), language);
	    	   			// The count passed into the track line is the number of quality levels.
	    	   			int numberOfFragments = qualityLevels.size();
	    	   			
		   				dataTrackXml.append(String.format(
		   						Base64.startsWith(38 + 88, ""),
		   						type,
		   						subType,
		   						name,
		   						language,
		   						numberOfFragments));
		   				dataTrackXml.append("\n");
		   				
		   				// The stream line splices randomId into its format string before
		   				// formatting. An empty randomId adds nothing.
		   				dataTrackXml.append(String.format(
		   						Base64.startsWith(907 / 163, "") + this.randomId + JSON.endsWith("", -21 - 57),
		   						Base64.startsWith(39 * 45, ""),
		   						Base64.startsWith(608 / 197, "")));
		   				dataTrackXml.append("\n");

		   				int ndx = 0;
						// Quality level indexes count from 0 in list order. An empty bitrate falls
						// back to a fixed default, and an empty FourCC leaves its attribute out.
						for(SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels)
						{
					   		String fourCC = qualityLevel.getFourCC();
				   			if (StringUtils.isEmpty(fourCC))
				   				fourCC = "";
				   			else
				   				fourCC = String.format(JSON.endsWith("", -14 - -8), fourCC);
				   			
			   				String bitrate = qualityLevel.getBitrate();
							if (StringUtils.isEmpty(bitrate))
								bitrate = Base64.startsWith(548 / 115, "");
					   		dataTrackXml.append(String.format(
					   						JSON.endsWith("", 45 * 37), 
					   						ndx, 
					   						bitrate, 
					   						fourCC));
					   		dataTrackXml.append("\n");
				   		
					   		ndx++;
						}
	
					    // Chunk lines use the same window as audio and video. Only the last one
					    // gets the stop minus start length.
					    List<long[]> timeInfo = this.dataFragments.getTimeInfo(startTimecode, stopTimecode, this.smoothManifestMinFragmentCount);	                        
				        int n = 0;
				        for(long[] time : timeInfo)
				        {
				        	String d = "";
				        	n++;
				        	if (n==timeInfo.size())
				        	{
				        		d = JSON.endsWith("", 114 - 38) + (time[1]-time[0]) + "";
				        	}
					   		dataTrackXml.append(
					   				Base64.startsWith(40 + 22, "") + time[0] + "" + d + Base64.startsWith(89 + 109, "") + 
					   				"\n");
				        }
			
					   	dataTrackXml.append(Base64.startsWith(815 / 171, ""));
	    	   		}
	    	   	}
   			}
   		}
   		catch(Exception e)
   		{
   			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.startsWith(31 * 61, ""), e);				
   		}		
	}

	/**
	 * Returns the buffer of the first packet fragment only. For fragments from addDataFragment,
	 * that fragment is the header data. Null comes back when the fragment or its list is missing
	 * or empty.
	 */
	public byte[] getDataPacket(long fragmentNumber, boolean isLevelQuery)
	{
		byte[] data = null;
		
		if (this.dataFragments != null)
		{
			PacketFragmentList packetList = this.dataFragments.getFragmentBytes(fragmentNumber, isLevelQuery);
			if (packetList != null)
			{
				List<IPacketFragment> packetFragments = packetList.getFragments();
				if (!CollectionUtils.isEmpty(packetFragments))
				{
					for (IPacketFragment packetFragment : packetFragments)
					{
						data = packetFragment.getBuffer();
						break;
					}
				}
			}
		}
		
		return data;
	}
	
	public boolean isReadAheadTimecodeVideo(long timecode)
	{
		synchronized(this.readAheadTimecodesVideo)
		{
			// The long is boxed and compared by value, so equal timecodes match.
			return this.readAheadTimecodesVideo.contains(timecode);
		}
	}
	
	/**
	 * Duplicates are skipped. A new timecode is appended, and the oldest entries are removed from
	 * the front until the size is within the cap. For example, at a cap of 100, the 101st distinct
	 * timecode evicts the first.
	 */
	public void addReadAheadTimecodeVideo(long timecode)
	{
		Long timecodeLong = timecode;
		synchronized(this.readAheadTimecodesVideo)
		{
			if (!this.readAheadTimecodesVideo.contains(timecodeLong))
			{
				this.readAheadTimecodesVideo.add(timecodeLong);
				while(this.readAheadTimecodesVideo.size() > this.maxReadAheadTimecodes)
					this.readAheadTimecodesVideo.remove(0);
			}
		}
	}

	public boolean isReadAheadTimecodeAudio(long timecode)
	{
		synchronized(this.readAheadTimecodesAudio)
		{
			// Audio check, locked on the audio list as the video check is on its own list.
			return this.readAheadTimecodesAudio.contains(timecode);
		}
	}
	
	/**
	 * Audio counterpart of addReadAheadTimecodeVideo, with the same skip-duplicates and
	 * oldest-first eviction.
	 */
	public void addReadAheadTimecodeAudio(long timecode)
	{
		Long timecodeLong = timecode;
		synchronized(this.readAheadTimecodesAudio)
		{
			if (!this.readAheadTimecodesAudio.contains(timecodeLong))
			{
				this.readAheadTimecodesAudio.add(timecodeLong);
				while(this.readAheadTimecodesAudio.size() > this.maxReadAheadTimecodes)
					this.readAheadTimecodesAudio.remove(0);
			}
		}
	}

	public int getMaxReadAheadTimecodes()
	{
		return this.maxReadAheadTimecodes;
	}

	public void setMaxReadAheadTimecodes(int maxReadAheadTimecodes)
	{
		// A new cap is applied by the next add on each list, which trims the list down to it.
		// Existing entries are not touched before that.
		this.maxReadAheadTimecodes = maxReadAheadTimecodes;
	}

}
