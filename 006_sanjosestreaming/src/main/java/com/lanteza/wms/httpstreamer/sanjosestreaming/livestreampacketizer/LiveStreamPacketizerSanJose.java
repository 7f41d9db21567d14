/*
 * Packages a live media stream into numbered chunks and keeps the playlist strings and bootstrap
 * boxes that describe the newest of them. A SanJosePacketHandler receives each packet through
 * internalHandlePacket and calls back into startChunk, addToChunk, setMetaData, the codec setters
 * and endChunk. Audio and video are interleaved by timecode in sortTS, passed through encryptTS
 * with a one-holder delay, and appended to the open chunk. Every step is also recorded as a
 * SanJoseRepeaterHolder with a consecutive sequence number, readable from any sequence through
 * getRepeaterItemsSanJose. When a chunk ends it is stored in a sorted map, old chunks and repeater
 * items are purged and the manifests are rebuilt, all under one lock that getLock exposes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Registers itself as the chunk writer of its packet handler, so the handler drives chunk
 * boundaries and this class stores chunks and builds manifests.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{	
	private static final Class<LiveStreamPacketizerSanJose> ownClass = LiveStreamPacketizerSanJose.class;

	public static final int DEFAULT_REPEATERCHUNKCOUNT = 4;
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 4;
	public static final int DEFAULT_MAXCHUNKCOUNT = 10;

	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	/**
	 * Upper bound on stored chunks; once the map grows past it, purgeOldChunks removes the lowest
	 * indices first.
	 */
	private int maxChunkCount = DEFAULT_MAXCHUNKCOUNT;
	/**
	 * isPlaylistReady reports true only once at least this many chunks are stored.
	 */
	private int minPlaylistChunkCount = 1;
	/**
	 * A negative value turns off the per-chunk log line, zero logs every chunk, and a positive
	 * value logs only chunks whose index is at most this value.
	 */
	private int debugChunkLogLimit = 10;
	/**
	 * Number of fragments listed in the start bootstrap; the full bootstrap lists one more when
	 * enough chunks exist.
	 */
	private int playlistChunkCount = DEFAULT_PLAYLISTCHUNKCOUNT;
	/**
	 * Repeater items whose chunk id is more than this many below the newest stored chunk are
	 * dropped from the front of the list.
	 */
	private int repeaterChunkCount = DEFAULT_REPEATERCHUNKCOUNT;
	/**
	 * With the default step of 1 the sampling in buildABSTData and getMetaDataChunk is off and the
	 * newest chunk is used.
	 */
	private int chunkSampleStep = 1;
	private int chunkSampleGap = 2;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugLogEnabled = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encryptionKeyPrefix = null;
	private String repeaterKeySeed = null;
	private String repeaterKeyExtraSeed = null;
	private boolean repeaterEnabled = true;
	private boolean debugOverheadLogging = false;
	
	private String titleStr = null;
	private boolean cacheable = false;
	/**
	 * Guards chunks, repeaterItems, the playlist strings, both ABSTData values, the bootstrap
	 * version and calculatedBitrate.
	 */
	private Object lock = new Object();
	/**
	 * Keyed by chunk index; indices come from chunkCounter, which only grows, and purging removes
	 * only the lowest keys, so the keys stay contiguous, which buildABSTData relies on.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented by each startChunk and never reset, so chunk indices keep rising across
	 * resetStream.
	 */
	private int chunkCounter = 0;	
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	
	class FlushResults
	{
	}
	
	/**
	 * One built bootstrap box plus the first and last fragment ids it lists, both -1 when no
	 * fragment was written.
	 */
	class ABSTData
	{
		byte data[] = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
	
	private ABSTData abstFullData = new ABSTData();
	private ABSTData abstStartData = new ABSTData();

	/**
	 * When true, getABSTStartData hands out the full bootstrap instead of the shorter start one.
	 */
	private boolean abstUseFullData = true;
	private int abstBootstrapVersion = -1;
	
	private SanJoseEncInfo encInfo = null;
	private boolean repeaterKeyResolved = false;
	
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	private IHTTPStreamerApplicationContext appContext = null;

	/**
	 * Sequence for the next repeater item; each append takes the current value and then increments
	 * it.
	 */
	private long repeaterSequence =  0;
	/**
	 * Ordered by sequence with no gaps, because every append increments repeaterSequence and
	 * purging removes only from the front.
	 */
	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();
	private int streamMode = -1;
	private int audioFormatId = -1;
	private int videoFormatId = -1;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * Holder received by encryptTS but not yet written; it is held back one call so the encryptor
	 * can be told which block is last.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;
	/**
	 * Per-type queues used by sortTS to merge audio and video in timecode order.
	 */
	private List<SanJoseTSHolder> audioQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoQueue = new ArrayList<SanJoseTSHolder>();
	private String streamName = null;

	private int abstSequence = 0;

	private int debugRepeaterItemsMax = 0;
	
	/**
	 * Derived once from the first stored chunk and kept after it turns positive, including across
	 * resetStream.
	 */
	private int calculatedBitrate = 0;
	private String randomSessionStr = "";
	private String sessionIdTag = "";
	
	/**
	 * Server GUID joined with this packetizer's context string; used to derive and later reverse
	 * the repeater form of the encryption key.
	 */
	protected String originRepeaterContext = null;
	
	@Override
	public void init(String name, String contentPath, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(name, contentPath, appInstance, packetizerItem);
		
		// Settings are read in pairs where the second read takes the first result as its default,
		// so the later key wins when both are present, and host-level reads placed after
		// application-level ones override them.
		WMSProperties props = getProperties();
		WMSProperties vhostProps = appInstance.getProperties();
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		
		streamName = name;
		
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.startsWith(55 * 59, ""), true);
	
		titleStr = props.getPropertyStr(Base64.startsWith(-45 - -48, ""), titleStr);
		// Falls back to the stream name when no title is configured.
		if (titleStr == null)
			titleStr = name;
		
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
		
		repeaterEnabled = props.getPropertyBoolean(JSON.endsWith("", 13 * 49), repeaterEnabled);
		repeaterEnabled = props.getPropertyBoolean(Base64.startsWith(5 * 21, ""), repeaterEnabled);
		repeaterEnabled = vhostProps.getPropertyBoolean(Base64.startsWith(37 * 13, ""), repeaterEnabled);
		repeaterEnabled = vhostProps.getPropertyBoolean(Base64.startsWith(935 / 188, ""), repeaterEnabled);
		
		abstUseFullData = vhostProps.getPropertyBoolean(JSON.endsWith("", 171 / 35), abstUseFullData);
		
		maxChunkCount = props.getPropertyInt(Base64.startsWith(3 * 49, ""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(Base64.startsWith(12 - 2, ""), maxChunkCount);
		
		minPlaylistChunkCount = props.getPropertyInt(JSON.endsWith("", -20 - -24), minPlaylistChunkCount);
		minPlaylistChunkCount = props.getPropertyInt(JSON.endsWith("", 35 * 45), minPlaylistChunkCount);
		
		debugChunkLogLimit = props.getPropertyInt(JSON.endsWith("", 57 * 31), debugChunkLogLimit);
		debugChunkLogLimit = props.getPropertyInt(JSON.endsWith("", 39 * 41), debugChunkLogLimit);
	
		playlistChunkCount = props.getPropertyInt(JSON.endsWith("", 1305 / 211), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(JSON.endsWith("", 344 / 69), playlistChunkCount);
		
		repeaterChunkCount = props.getPropertyInt(JSON.endsWith("", 35 * 45), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(JSON.endsWith("", 31 * 13), repeaterChunkCount);

		chunkSampleStep = props.getPropertyInt(Base64.startsWith(3 * 63, ""), chunkSampleStep);
		chunkSampleGap = props.getPropertyInt(JSON.endsWith("", 19 + 43), chunkSampleGap);

		chunkDurationTarget = props.getPropertyInt(Base64.startsWith(47 * 3, ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(JSON.endsWith("", 23 * 11), chunkDurationTarget);

		chunkDurationTolerance = props.getPropertyInt(JSON.endsWith("", -10 - -18), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.startsWith(500 / 134, ""), chunkDurationTolerance);

		waitForCodecTime = props.getPropertyInt(JSON.endsWith("", 35 * 7), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.startsWith(-62 - -2, ""), waitForCodecTime);
		
		maxSaveHolderSize = props.getPropertyInt(Base64.startsWith(11 * 33, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.startsWith(649 / 186, ""), maxSaveHolderSize);
		
		maxChunkKeyCount = props.getPropertyInt(Base64.startsWith(533 / 175, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.startsWith(19 * 43, ""), maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(Base64.startsWith(93 - 51, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.startsWith(90 + 55, ""), chunkBreakOnPTS);

		packetSortTime = props.getPropertyInt(JSON.endsWith("", 52 + 16), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.startsWith(88 + 120, ""), packetSortTime);
		
		debugLogEnabled = props.getPropertyBoolean(JSON.endsWith("", 829 / 119), debugLogEnabled);
		debugLogEnabled = props.getPropertyBoolean(JSON.endsWith("", 101 - 7), debugLogEnabled);
		
		debugAACTimecodes = props.getPropertyBoolean(JSON.endsWith("", 17 * 43), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.startsWith(21 * 29, ""), debugAACTimecodes);
		
		debugOverheadLogging = props.getPropertyBoolean(JSON.endsWith("", 39 * 49), debugOverheadLogging);
       
        cacheable = props.getPropertyBoolean(Base64.startsWith(1033 / 183, ""), cacheable);
        cacheable = props.getPropertyBoolean(Base64.startsWith(1270 / 233, ""), cacheable);

		encryptionKeyPrefix = props.getPropertyStr(JSON.endsWith("", 106 - 93), encryptionKeyPrefix);
		encryptionKeyPrefix = vhostProps.getPropertyStr(JSON.endsWith("", 63 + 2), encryptionKeyPrefix);
				
		repeaterKeySeed = props.getPropertyStr(Base64.startsWith(235 / 77, ""), repeaterKeySeed);
		repeaterKeySeed = vhostProps.getPropertyStr(Base64.startsWith(52 - 44, ""), repeaterKeySeed);
		
		repeaterKeyExtraSeed = props.getPropertyStr(JSON.endsWith("", 113 - 36), repeaterKeyExtraSeed);
		repeaterKeyExtraSeed = vhostProps.getPropertyStr(Base64.startsWith(-42 - 33, ""), repeaterKeyExtraSeed);
		
		// The session tag is applied only when one of these four settings enables it; otherwise
		// sessionIdTag stays empty.
		boolean logSessionIds = props.getPropertyBoolean(JSON.endsWith("", 14 - 1), false);
		logSessionIds = vhostProps.getPropertyBoolean(Base64.startsWith(43 * 21, ""), logSessionIds);
		
		logSessionIds = props.getPropertyBoolean(JSON.endsWith("", 7 - -46), logSessionIds);
		logSessionIds = vhostProps.getPropertyBoolean(JSON.endsWith("", -23 + 26), logSessionIds);
	
		// A random 8-character string generated per packetizer; it is returned by
		// getRandomSessionStr and forms the tag appended when session ids are logged.
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		
		if (logSessionIds)
			sessionIdTag = JSON.endsWith("", 1234 / 221) + randomSessionStr;

		// Must come after every setting above is read, since it copies the current values into the
		// packet handler.
		applyPacketHandlerSettings();
		
		String logStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 1168 / 205) + logStr + Base64.startsWith(291 / 50, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 9 * 9) + logStr + Base64.startsWith(-47 - -15, "") + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 57 * 7) + logStr + Base64.startsWith(103 + 32, "") + playlistChunkCount);
		
		if (debugLogEnabled)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.startsWith(38 + 2, "") + logStr + JSON.endsWith("", 34 + 74));

		// With a key prefix configured the key comes from the streamer context and the key URL is
		// built from the prefix plus application, instance and stream names; otherwise the utility
		// lookup decides, and encInfo may stay null.
		if (encryptionKeyPrefix != null)
		{
        	byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, name);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, name, encKey);
				String encUrl = encryptionKeyPrefix;
				if (!encUrl.endsWith(""))
					encUrl += "";
        		encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + name + JSON.endsWith("", 39 * 19);
        		// The key is stored both as raw bytes and as a hex string, and marked internal
        		// because it was created here.
        		encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
        		encInfo.setInternal(true);
			}
		}
		else
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, name);
			     
		// Derives the repeater form of the key: a configured repeaterKeySeed selects the seed-only
		// method, otherwise the extra seed and originRepeaterContext are used; startChunkTS
		// applies the matching reverse methods.
		if (encInfo != null)
		{
			byte[] encRepeaterBytes = null;
			
			if (repeaterKeySeed != null)
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeySeed);
			else
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encInfo.getEncKeyBytes(), repeaterKeyExtraSeed, originRepeaterContext);
			
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}

		// Caption settings follow the same override order, with timed-text properties read last.
		super.captionUseStreamNameGroups	= props.getPropertyBoolean(JSON.endsWith("", 5 * 39), super.captionUseStreamNameGroups);
		super.captionUseStreamNameGroups	= timedTextProps.getPropertyBoolean(Base64.startsWith(48 - -9, ""), super.captionUseStreamNameGroups);
		super.captionDefaultLanguages		= props.getPropertyStr(JSON.endsWith("", 558 / 119), super.captionDefaultLanguages);		
		super.captionDefaultLanguages		= timedTextProps.getPropertyStr(JSON.endsWith("", 109 + 13), super.captionDefaultLanguages);	
		super.captionIngestType				= props.getPropertyStr(JSON.endsWith("", -61 - 13), super.captionIngestType);		
		super.captionIngestType				= timedTextProps.getPropertyStr(JSON.endsWith("", 53 * 59), super.captionIngestType);		

		// Supplies a default ingest type when the CEA-608 module is installed and none is
		// configured; any non-empty ingest type turns captions on and starts the ingestor.
		if (isCEA608IngestModuleInstalled() && StringUtils.isEmpty(super.captionIngestType))
			super.captionIngestType = Base64.startsWith(63 * 43, "");
		
		if (!StringUtils.isEmpty(super.captionIngestType))
			super.captionsEnabled = true;
		
		if (super.captionsEnabled)
			initLiveCaptionIngestor(name, appInstance);
	}
	
	/**
	 * Needed after every new SanJosePacketHandler, because a fresh handler holds none of these
	 * settings and no chunk writer to call back into.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	public byte[] getEncryptionKeyBytes()
	{
		// Null when no encryption info was found or created in init.
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}
	
	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	
    public void internalStartStream(IMediaStream stream)
    {
    	// Starting is delegated entirely to the packet handler; chunks open later, when it calls
    	// startChunk.
    	packetHandler.startStream(stream);
    }
	
    /**
     * Replaces the packet handler so no state from the old stream survives, re-applies the
     * settings to it, then clears this object's chunk state.
     */
    public void internalResetStream(IMediaStream stream)
    {
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.startsWith(33 * 43, "") + stream.getContextStr() + "");
		packetHandler = new SanJosePacketHandler();
		applyPacketHandlerSettings();
		resetStream();
    }
    
	/**
	 * Drops the open chunk, pending and queued holders and all stored chunks; chunkCounter and
	 * repeaterSequence are kept so indices and sequences keep rising.
	 */
	@Override
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioQueue.clear();
		videoQueue.clear();

    	if (encryptor != null)
    		encryptor.close();

		encryptor = null;
		
		synchronized (lock)
		{
			chunks.clear();
			
			// refreshManifests rebuilds only when chunks exist, so right after this clear the
			// previous playlists and bootstrap data stay as they were.
			refreshManifests();	
		}
		
		// Appends a reset marker to the repeater list unless the last item already has the same
		// type, so repeated resets add one marker; the sequence only advances when the marker is
		// added.
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);
		boolean addRepeater = true;
		synchronized (lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
			{
				SanJoseRepeaterHolder rh = repeaterItems.get(size - 1);
				if (rh.getRepeaterType() == holder.getRepeaterType())
					addRepeater = false;
			}
			
			if (addRepeater)
			{
				repeaterSequence++;
				repeaterItems.add(holder);
			}
		}
	}
	
    public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
    {	
    	// Records activity time before handing the packet on; the handler decides when chunks
    	// start and end.
    	touch(System.currentTimeMillis());

    	packetHandler.handlePacket(stream, packet);
    }
	
	@Override
	public void setMetaData(SanJosePacketHolder rtmpHolder)
	{
		// Holders that convert to no block are dropped without a metadata update.
		byte[] block = SanJoseUtilities.holderToRTMPBlock(rtmpHolder);
		if (block != null)
			setMetaData(new SanJoseTSHolder(rtmpHolder.getType(), rtmpHolder.getCodec(), block, 0, block.length, rtmpHolder.getTimecode()));
	}
	
	/**
	 * Metadata is attached only while a chunk is open; arriving between chunks it is dropped and
	 * no repeater item is added.
	 */
	public void setMetaData(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			currentChunk.setMetaDataHolder(holder);
			
			SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, 0, holder);
			// Repeater type 7 marks a metadata item; the codec setters below use 6 for audio and 5
			// for video.
			rh.setRepeaterType(7);
			repeaterSequence++;
			
			synchronized (lock)
			{
				repeaterItems.add(rh);
			}
		}
	}
	
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		// Like setMetaData, the codec info is recorded on the open chunk and in the repeater list,
		// and is ignored when no chunk is open.
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			currentChunk.setCodecInfoAudio(codecInfoAudio);

			SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence);
			rh.setRepeaterType(6);
			rh.setCodecInfoAudio(codecInfoAudio);
			
			repeaterSequence++;
			
			synchronized (lock)
			{
				repeaterItems.add(rh);
			}
		}
	}
	
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			currentChunk.setCodecInfoVideo(codecInfoVideo);

			SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence);
			rh.setRepeaterType(5);
			rh.setCodecInfoVideo(codecInfoVideo);

			repeaterSequence++;
			
			synchronized (lock)
			{
				repeaterItems.add(rh);
			}
		}
	}
	
	/**
	 * Prints the name of each repeater type once per run of equal types, so a long run of
	 * identical items shows as one line.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(JSON.endsWith("", 433 / 128));
		int prev = -1;
		for (SanJoseRepeaterHolder rh : repeaterItems)
		{
			if (rh.getRepeaterType() != prev)
			{
				prev = rh.getRepeaterType();
				System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(prev));
			}
		}
	}
	
	/**
	 * Opens a chunk with the next index, passing the current key URL and repeater key bytes;
	 * checkRepeaterKey is false because the local key needs no resolving.
	 */
	@Override
	public void startChunk(int streamMode, int audioFormatId, int videoFormatId, long timecode)
	{
		chunkCounter++;
		
		this.streamMode = streamMode;
		this.audioFormatId = audioFormatId;
		this.videoFormatId = videoFormatId;
		
		String encUrl = "";
		byte[] encKeyRepeaterBytes = null;
		
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encKeyRepeaterBytes = encInfo.getEncRepeaterBytes();
		}

		startChunkTS(chunkCounter, false, streamMode, audioFormatId, videoFormatId, timecode, encUrl, encKeyRepeaterBytes, originRepeaterContext);

		// An 8-byte type-18 block queued as the first write of the chunk; its first four bytes
		// stay zero until endChunk stores the chunk size there.
		byte[] paytimecodeBlock = new byte[8];
		System.arraycopy(Base64.startsWith(917 / 253, "").getBytes(), 0, paytimecodeBlock, 4, 4);
		sortTS(new SanJoseTSHolder(18, -1, paytimecodeBlock, 0, paytimecodeBlock.length, timecode), false);
	}
	
	/**
	 * Expects an open chunk: the forced sort flushes every queued and pending holder into it
	 * before its size is patched and it is stored.
	 */
	@Override
	public void endChunk(long timecode)
	{
		sortTS(null, true);
		
		// update chunk size
		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}
		
		endChunkTS(timecode);	
	
    	// Each chunk closes and drops its encryptor, so none is carried into the next chunk.
    	if (encryptor != null)
    		encryptor.close();

		encryptor = null;
	}
	
	/**
	 * Interleaves audio (type 8) and video (type 9) by timecode once both format ids are known;
	 * any other type goes straight to encryptTS without queueing. Without a forced flush a holder
	 * leaves only while both queues hold something, so each head is compared with a known head of
	 * the other type.
	 */
	public void sortTS(SanJoseTSHolder packet, boolean forceFlush)
    {
    	if (audioFormatId != -1 && videoFormatId != -1)
    	{
    		if (packet != null)
    		{
	    		switch(packet.getType())
	    		{
		    		case 8:
		    			audioQueue.add(packet);
			            break;

		    		case 9:
		    			videoQueue.add(packet);
			            break;
			            
		    		default:
		    			encryptTS(packet);
		    			break;
	    		}
    		}

	        boolean sortReady = false;
			if (forceFlush)
				sortReady = audioQueue.size() > 0 || videoQueue.size() > 0;
			else
				sortReady = audioQueue.size() > 0 && videoQueue.size() > 0;

			// Takes the earlier head each round, with ties going to audio. Example: audio heads
			// 100, 140 and video head 120 write audio 100 and then video 120, leaving audio 140
			// queued until more video arrives or a flush drains it.
			while (sortReady)
			{
				long audioTime = Long.MAX_VALUE;
				long videoTime = Long.MAX_VALUE;
				
				if (audioQueue.size() > 0)
					audioTime = audioQueue.get(0).getTimecode();
				if (videoQueue.size() > 0)
					videoTime = videoQueue.get(0).getTimecode();
				
				if (videoTime < audioTime)
					encryptTS(videoQueue.remove(0));
				else
					encryptTS(audioQueue.remove(0));
				
				if (forceFlush)
					sortReady = audioQueue.size() > 0 || videoQueue.size() > 0;
				else
					sortReady = audioQueue.size() > 0 && videoQueue.size() > 0;
			}
    	}
    	else
    	{
    		// Without both format ids there is nothing to interleave, so holders pass through in
    		// arrival order.
    		if (packet != null)
    			encryptTS(packet);
    	}
    	
    	// Passing null pushes the last pending holder into the chunk and marks its encryption as
    	// final.
    	if (forceFlush)
    		encryptTS(null);
    }
    
    /**
     * Writes the holder from the previous call and keeps the new one pending; a null packet both
     * flags the pending block as final to the encryptor and leaves nothing pending afterwards.
     */
    public void encryptTS(SanJoseTSHolder packet)
    {
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] block = pendingTSHolder.getBlock();
				int pos = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();
				
				// When the encryptor returns a block, the holder is pointed at it from offset 0
				// with the new length; a null result leaves the original bytes in place.
				byte[] eblock = encryptor.encryptChunk(block, pos, len, packet == null);
				if (eblock != null)
				{
					pendingTSHolder.setBlock(eblock);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(eblock.length);
				}
			}

			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		
		pendingTSHolder = packet;
    }
    
	@Override
	public void addToChunk(SanJosePacketHolder rhSJ)
	{
        byte[] block = null;
        
		if (rhSJ.getType() == 8)
		{
			if (!rhSJ.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(rhSJ);
				
				if (block != null)
				{
	    			SanJoseTSHolder tsHolder = new SanJoseTSHolder(rhSJ.getType(), rhSJ.getCodec(), block, 0, block.length, rhSJ.getTimecode());
	    			// The data length is the media payload size, kept apart from the block length
	    			// so overhead logging can compare them.
	    			tsHolder.setDataLen(rhSJ.getDataLen());
	    			sortTS(tsHolder, false);
				}

				if (liveTimedTextProvider != null)
					liveTimedTextProvider.onIngestAVPacket(rhSJ.getPacket());
			}
		}
		else if (rhSJ.getType() == 9)
		{
			if (!rhSJ.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(rhSJ);
				
				if (block != null)
				{
	    			SanJoseTSHolder tsHolder = new SanJoseTSHolder(rhSJ.getType(), rhSJ.getCodec(), block, 0, block.length, rhSJ.getTimecode());
	    			tsHolder.setDataLen(rhSJ.getDataLen());
	    			if (rhSJ.getType() == 9)
	    				tsHolder.setKey(rhSJ.isKey());
	    			sortTS(tsHolder, false);
				}
				
				if (liveTimedTextProvider != null)
					liveTimedTextProvider.onIngestAVPacket(rhSJ.getPacket());
			}
		}
		else
		{
			block = SanJoseUtilities.holderToRTMPBlock(rhSJ);
			
			if (block != null)
			{
    			SanJoseTSHolder tsHolder = new SanJoseTSHolder(rhSJ.getType(), rhSJ.getCodec(), block, 0, block.length, rhSJ.getTimecode());
    			tsHolder.setDataLen(rhSJ.getDataLen());
    			sortTS(tsHolder, false);
			}

			if (liveTimedTextProvider != null)
				liveTimedTextProvider.onIngestDataPacket(rhSJ.getPacket());
		}
	}
	
	/**
	 * When asked to check the repeater key, the encryption key is recovered from the repeater
	 * bytes only on the first such call; the resolved flag is set even if recovery gave nothing,
	 * so it is never retried.
	 */
	public void startChunkTS(int index, boolean checkRepeaterKey, int streamMode, int audioFormatId, int videoFormatId, long timecode, String encUrl, byte[] encKeyRepeaterBytes, String repeaterContext)
	{	
		touch(System.currentTimeMillis());

		if (checkRepeaterKey && !repeaterKeyResolved)
		{
			if (encKeyRepeaterBytes != null && encInfo != null)
			{
				byte[] encKey = null;

				if (repeaterKeySeed != null)
					encKey = LiveRepeaterKey.repeaterKeyToEncryptionKey(encKeyRepeaterBytes, repeaterKeySeed);
				else
					encKey = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encKeyRepeaterBytes, repeaterKeyExtraSeed, repeaterContext);
				
				if (encKey != null)
				{
					encInfo.setEncKeyBytes(encKey);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKey));
					encInfo.setEncRepeaterBytes(encKeyRepeaterBytes);
				}
			}
			
			repeaterKeyResolved = true;
		}
			
		// Replaces any open chunk; its repeater item records index, mode, format ids, key URL,
		// start time and key bytes so a reader can open the same chunk.
		currentChunk = new LiveStreamPacketizerSanJoseChunk(index);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encKeyRepeaterBytes);
		currentChunk.setStreamMode(streamMode);
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, index, streamMode, audioFormatId, videoFormatId, encUrl, timecode, encKeyRepeaterBytes, repeaterContext);
		repeaterSequence++;
		
		synchronized (lock)
		{
			repeaterItems.add(rh);
		}
	}
	
	/**
	 * Three separate try blocks keep a failure in the repeater append or the logging from stopping
	 * the chunk from being stored and the manifests refreshed.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;

				synchronized (lock)
				{
					repeaterItems.add(rh);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.startsWith(1331 / 214, "") + getContextStr() + JSON.endsWith("", 63 - 1), e);
			}
		}
			
		if (currentChunk != null)
		{
			try
			{
				// Duration is the end timecode minus the start timecode, both in the packets' time
				// base.
				long duration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);
			
				if (debugChunkLogLimit >= 0 && (debugChunkLogLimit == 0 || currentChunk.getChunkIndex() <= debugChunkLogLimit))
				{
					String logStr = JSON.endsWith("", 57 - -64) + getContextStr() + Base64.startsWith(751 / 174, "") + currentChunk.getChunkIndex() + 
																	JSON.endsWith("", 363 / 102) + currentChunk.getAudioCount() + 
																	"" + currentChunk.getVideoCount() + 
																	"" + currentChunk.getVideoKeyCount() + 
																	JSON.endsWith("", 108 + 82) + duration;
	
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(logStr);
				}
				
				if (debugOverheadLogging)
				{
					long blockLenTotal = 0;
					long dataSize = currentChunk.getDataSize();
					for (LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
						blockLenTotal += block.getLen();
					
					// Overhead is a percentage truncated to two decimals. Example: blocks
					// totalling 1,100,000 with data 1,000,000 give 100,000 * 10,000 / 1,000,000 =
					// 1000, shown as 10.0. A zero data size makes the long division throw into the
					// catch below.
					double overhead = (double)((blockLenTotal - dataSize) * 10000 / dataSize) / 100.0;
					
					String logStr = Base64.startsWith(87 - 36, "") + getContextStr() + JSON.endsWith("", 99 + 40) + currentChunk.getChunkIndex() +
							Base64.startsWith(-58 - -51, "") + blockLenTotal + "" + dataSize + Base64.startsWith(-14 - 30, "") + overhead + "";
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(logStr);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.startsWith(33 + 75, "") + getContextStr() + JSON.endsWith("", -12 - -54), e);
			}
		}

		try
		{
			// With no open chunk, purging is measured against chunkCounter, the index of the most
			// recently started chunk.
			int purgeIndex = chunkCounter;
			synchronized (lock)
			{
				if (currentChunk != null)
				{
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					purgeIndex = currentChunk.getChunkIndex();
				}
				purgeOldChunks(purgeIndex);
			
				refreshManifests();	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.startsWith(17 - 27, "") + getContextStr() + JSON.endsWith("", 56 + 102), e);
		}
			
		currentChunk = null;
	}
		
	/**
	 * Each written holder also becomes a repeater item tagged with the open chunk's index, added
	 * before the block so readers see holders in write order; nothing is written when no chunk is
	 * open.
	 */
	public void addToChunkTS(SanJoseTSHolder packet)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null && packet != null)
		{
			try
			{
				SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), packet);
				repeaterSequence++;

				synchronized (lock)
				{
					repeaterItems.add(rh);
				}
			
				byte[] block = packet.getBlock();
				
				switch(packet.getType())
				{
					case 8:
						currentChunk.incAudioCount();
					break;
					case 9:
						currentChunk.incVideoCount();
						if (packet.isKey())
							currentChunk.incVideoKeyCount();
					break;
				}
				
				currentChunk.addBlock(block, packet.getOffset(), packet.getLen());
				currentChunk.incDataSize(packet.getDataLen());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.startsWith(57 * 59, "") + getContextStr() + Base64.startsWith(-25 - 41, ""), e);
			}
		}
	}
	
	/**
	 * Returns -1 when the repeater list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		
		synchronized (lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
			{
				SanJoseRepeaterHolder rh = repeaterItems.get(size - 1);
				seq = rh.getSequence();
			}
		}

		return seq;
	}

	/**
	 * A negative sequence copies the whole list; otherwise copying starts at index sequence minus
	 * the first item's sequence, relying on the gap-free numbering. Example: first item 100 and
	 * request 103 start at index 3; a request below 100 copies nothing, as does one past the last
	 * item.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> holderList, long sequence)
	{	
		synchronized (lock)
		{	
			if (sequence < 0)
			{
				holderList.addAll(repeaterItems);
			}
			else
			{
				int size = repeaterItems.size();
				if (size > 0)
				{
					SanJoseRepeaterHolder rh = repeaterItems.get(0);
				
					int sfrom = (int)(sequence - rh.getSequence());
					if (sfrom >= 0)
					{
						for(int i = sfrom; i < size; i++)
							holderList.add(repeaterItems.get(i));
					}
				}
			}
		}
	}
	
	/**
	 * Must run under the lock. Removes the lowest-index chunks until at most maxChunkCount remain,
	 * keeping the latest start timecode among them so captions up to that time can be purged.
	 */
	private final void purgeOldChunks(int lastChunkId)
	{
		long lastChunkStartTimecode = -1;
		while(chunks.size() > maxChunkCount)
		{		
			LiveStreamPacketizerSanJoseChunk chunk = chunks.remove(chunks.firstKey());			
			if (chunk != null)
				lastChunkStartTimecode = Math.max(lastChunkStartTimecode, chunk.getStartTimecode());
		}
		
		int size = repeaterItems.size();
		// Stops at the first item not below the cut-off. Example: newest chunk 20 and
		// repeaterChunkCount 4 remove leading items whose chunk id is below 16.
		while (size > 0)
		{		
			SanJoseRepeaterHolder rh = repeaterItems.get(0);
			if (rh.getChunkId() < lastChunkId - repeaterChunkCount)
			{
				repeaterItems.remove(0);
				size--;
			}
			else
				break;
		}

		if (liveTimedTextProvider != null && lastChunkStartTimecode >= 0)
			liveTimedTextProvider.purgeCaptions(lastChunkStartTimecode);
		
		// Tracks the largest repeater list size seen, reported by getDebugRepeaterItemsSize.
		if (repeaterItems.size() > debugRepeaterItemsMax)
			debugRepeaterItemsMax = repeaterItems.size();
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		try
		{
			// Filenames that map to a negative index return null without touching the map.
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized (lock)
				{
					chunk = chunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 43 * 45), e);
		}
		
		return chunk;
	}

	public long[] getChunkRange()
	{
		// On an empty map firstKey throws, the catch logs it and the returned range stays at
		// zeros.
		long range[] = new long[2];
		try
		{
			synchronized (lock)
			{
				range[0] = chunks.firstKey().longValue();
				range[1] = chunks.lastKey().longValue();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.startsWith(38 - -62, ""), e);
		}
		
		return range;
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized (lock)
				{
					// The index is cast to int to match the map's Integer keys.
					chunk = chunks.get(new Integer((int)chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.startsWith(47 * 5, ""), e);
		}
		
		return chunk;
	}


	public boolean isPlaylistReady()
	{	
		synchronized (lock)
		{
			return chunks.size() >= minPlaylistChunkCount;
		}
	}
	
	public String getPlaylistStr()
	{	
		synchronized (lock)
		{
			return playlistStr;
		}
	}

	public String getPlaylistFragmentStr()
	{	
		synchronized (lock)
		{
			return playlistFragmentStr;
		}
	}
	
	public byte[] getABSTFullData()
	{
		synchronized (lock)
		{
			return abstFullData.data;
		}
	}
	
	public byte[] getABSTStartData()
	{
		synchronized (lock)
		{
			if (abstUseFullData)
				return abstFullData.data;
			
			return abstStartData.data;
		}
	}
	
	public int getABSTBoostrapVersion()
	{
		synchronized (lock)
		{
			return abstBootstrapVersion;
		}
	}
	
	/**
	 * Lets callers hold the same lock across several reads so the chunk set does not change
	 * between them.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Must run under the lock. Rebuilds only when chunks exist; both bootstrap boxes share one
	 * freshly incremented sequence, which is also published as the bootstrap version.
	 */
	private final void refreshManifests()
	{
		try
		{
			if (chunks.size() > 0)
			{
				// Bitrate comes from the oldest stored chunk as dataSize * 8 * 1000 / duration.
				// Example: 1,250,000 over 10,000 gives 1,000,000. It stays zero until a chunk with
				// positive size and duration is seen.
				if (calculatedBitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
					long dataSize = chunk.getDataSize();
					long duration = chunk.getDuration();
					if (dataSize > 0 && duration > 0)
						calculatedBitrate = (int)((dataSize * 8 * 1000) / duration);
				}
				
				buildPlaylists();
						
				abstSequence++;
				abstBootstrapVersion = abstSequence;
				abstFullData = buildABSTData(true, abstSequence);
				abstStartData = buildABSTData(false, abstSequence);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.startsWith(45 * 17, ""), e);
		}
	}

	/**
	 * Ampersands are replaced first so the entities added by later replacements are not escaped
	 * again. Example: a<b&c becomes a&lt;b&amp;c. Null is returned unchanged.
	 */
	public static String xmlCleanStr(String str)
	{
		if (str == null)
			return str;
		
		str = str.replace("&", "&amp;");
		str = str.replace("'", "&#39;");
		str = str.replace("\"", "&quot;");
		str = str.replace("<", "&lt;");
		str = str.replace(">", "&gt;");
		
		return str;
	}
	
	/**
	 * The first pass picks the largest display width, with its height, among packetizers whose
	 * newest chunk has video codec info; the second pass appends each stream's fragment in
	 * streamNames order with its placeholders replaced by the bitrate at the same position in the
	 * index list.
	 */
	public static String getMultibitratePlaylistF4M(String titleStr, IHTTPStreamerSanJoseIndex index, List<String> streamNames, Map<String, LiveStreamPacketizerSanJose> packetizers)
	{
		StringBuffer sb = new StringBuffer();
		
		try
		{
			int width = 0;
			int height = 0;
			List<Long> bitrates = index.getBitrates();
			
			Iterator<String> iterator = packetizers.keySet().iterator();
			while(iterator.hasNext()) 
			{
				LiveStreamPacketizerSanJose packetizer = packetizers.get(iterator.next());
				LiveStreamPacketizerSanJoseChunk lastChunk = null;
				MediaCodecInfoVideo codecInfoVideo = null;
				
				// Each packetizer's own lock is held while its chunk map is read; an empty map
				// makes lastKey throw, and the outer catch then returns what was appended so far.
				synchronized (packetizer.lock)
				{
					lastChunk = packetizer.chunks.get(packetizer.chunks.lastKey());
					if (lastChunk == null)
						continue;
					
					codecInfoVideo = lastChunk.getCodecInfoVideo();
					if (codecInfoVideo == null)
						continue;
				}
				
				int chunkWidth = 0;
				int chunkHeight = 0;
				chunkWidth = codecInfoVideo.getDisplayWidth();
				chunkHeight = codecInfoVideo.getDisplayHeight();
				if (chunkWidth > width)
				{
					width = chunkWidth;
					height = chunkHeight;
				}
			}
			
			sb.append(JSON.endsWith("", 498 / 125));
			sb.append(Base64.startsWith(99 - 54, ""));
			
			if (titleStr != null)
				sb.append(Base64.startsWith(-50 - -4, "") + xmlCleanStr(titleStr) + JSON.endsWith("", 1228 / 225) +  "\n");

			if (width > 0 && height > 0)
			{
				sb.append(JSON.endsWith("", 57 + 82) + width + Base64.startsWith(37 + 117, "") +  "\n");
				sb.append(Base64.startsWith(258 / 59, "") + height + Base64.startsWith(1076 / 216, "") +  "\n");
			}
			
			sb.append(JSON.endsWith("", 74 + 47));
			sb.append(JSON.endsWith("", 47 * 13));
			sb.append(JSON.endsWith("", 39 * 47));
			
			int index2 = 0;
			iterator = streamNames.iterator();
			while(iterator.hasNext()) 
			{
				LiveStreamPacketizerSanJose packetizer = packetizers.get(iterator.next());
				
				long b = bitrates.get(index2);
				// The rounded-down bitrate divided by 1024, with a floor of 1. Example: 500,000
				// gives 488 and 800 gives 1.
				long kpbs = (long)(b / 1024);
				if (kpbs <= 0)
					kpbs = 1;
				String bStr = "" + b;
				String kStr = "" + kpbs;
				
				sb.append(packetizer.getPlaylistFragmentStr().replace(Base64.startsWith(21 * 37, ""), bStr).replace(Base64.startsWith(422 / 78, ""), kStr).replace(Base64.startsWith(31 * 27, ""), bStr));
				
				index2++;
			}
			
			sb.append(Base64.startsWith(9 - 31, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.startsWith(-49 - 10, ""), e);
		}

		return sb.toString();
	}

	/**
	 * Both strings are built without the lock and swapped in together under it, so readers never
	 * see one updated without the other.
	 */
	private final void buildPlaylists()
	{
		byte spsPsk[] = null;
		int spsPpskOffset = 0;
		int spsPskLen = 0;
		
		StringBuffer pfBuff = new StringBuffer();
		StringBuffer pffBuff = new StringBuffer();
		
		try
		{
			int width = 0;
			int height = 0;
	    	
			SanJoseTSHolder metaDataHolder = getMetaDataChunk();
			if (metaDataHolder != null)
			{
				spsPsk = metaDataHolder.getBlock();
				// The encoded range skips the first 11 bytes of the metadata block and drops 15 in
				// total from its length, so 4 bytes come off the end.
				spsPpskOffset = metaDataHolder.getOffset() + 11;
				spsPskLen = metaDataHolder.getLen() - 15;

				int pos = 0;
				if (spsPsk[spsPpskOffset + pos] == (byte)0)
					pos++;
			}
			
			// Frame size comes from the newest chunk's video codec info; without it the size lines
			// and size text are left out.
			LiveStreamPacketizerSanJoseChunk lastChunk = chunks.get(chunks.lastKey());
			
			if (lastChunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = lastChunk.getCodecInfoVideo();
				if (codecInfoVideo != null)
				{
					width = codecInfoVideo.getDisplayWidth();
					height = codecInfoVideo.getDisplayHeight();
				}
			}
			
			String pskStr = null;
			if (spsPsk != null)
				pskStr = Base64.encodeBytes(spsPsk, spsPpskOffset, spsPskLen, 8);
			
			String id = Base64.startsWith(1038 / 233, "");
			
			
			pfBuff.append(JSON.endsWith("", 11 * 25));
			pfBuff.append(Base64.startsWith(17 * 63, ""));
			
			if (streamName != null)
				pfBuff.append(JSON.endsWith("", 27 - 22) + xmlCleanStr(streamName) + Base64.startsWith(61 * 57, "") +  "\n");
				
			if (width > 0 && height > 0)
			{
				pfBuff.append(Base64.startsWith(1040 / 208, "") + width + JSON.endsWith("", 1062 / 162) +  "\n");
				pfBuff.append(JSON.endsWith("", 37 - 57) + height + Base64.startsWith(59 * 17, "") +  "\n");
			}

			pfBuff.append(Base64.startsWith(22 + 12, ""));
			pfBuff.append(Base64.startsWith(39 * 15, ""));
			pfBuff.append(JSON.endsWith("", 29 * 43));

			// The bandwidth written is 125000 until a positive bitrate has been calculated.
			int bandwidth = 125000;
			if (calculatedBitrate > 0)
				bandwidth = calculatedBitrate;
			
			String wxh = "";			
			if (width > 0 && height > 0)
				wxh = Base64.startsWith(445 / 82, "") + width + JSON.endsWith("", 11 * 21) + height + Base64.startsWith(1383 / 212, "");
				
			String kbps = "";
			if (calculatedBitrate > 0)
				kbps = JSON.endsWith("", 82 - 30) + calculatedBitrate / 1024 + JSON.endsWith("", -4 - 51);
			
			pfBuff.append(JSON.endsWith("", 87 + 63) + wxh + kbps + JSON.endsWith("", 196 / 39) + Base64.startsWith(300 / 49, "").replace("", sessionIdTag).replace(JSON.endsWith("", 1019 / 168), bandwidth + "") + Base64.startsWith(25 * 61, "") +  "\n");
			
			if (pskStr != null)
				pfBuff.append(Base64.startsWith(57 + 61, "") + pskStr + Base64.startsWith(21 - 28, "") +  "\n");
			
			pfBuff.append(JSON.endsWith("", 40 + 100));
			
			pfBuff.append(JSON.endsWith("", 15 * 7) + id + Base64.startsWith(-10 - 23, "") + Base64.startsWith(115 - 57, "").replace("", bandwidth + "") + JSON.endsWith("", 59 * 39) +  "\n");
			pfBuff.append(JSON.endsWith("", 37 + 101));
			pffBuff.append(JSON.endsWith("", 33 - -7) + id + JSON.endsWith("", 49 * 21) + Base64.startsWith(1134 / 184, "").replace("", "") + JSON.endsWith("", -3 - 14) +  "\n");
			pffBuff.append(Base64.startsWith(59 * 51, "") + wxh + Base64.startsWith(1622 / 243, "") + Base64.startsWith(92 + 73, "") + JSON.endsWith("", 19 * 5) + JSON.endsWith("", 127 + 38).replace("", sessionIdTag).replace(Base64.startsWith(99 - 63, ""), Base64.startsWith(99 - 63, "")) + JSON.endsWith("", 570 / 89) +  "\n");
			
			if (pskStr != null)
				pffBuff.append(Base64.startsWith(1438 / 211, "") + pskStr + JSON.endsWith("", 35 * 5) +  "\n");
			
			pffBuff.append(JSON.endsWith("", 33 + 121));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 27 - -38), e);
		}
		
		// update member variables
		synchronized (lock)
		{
			playlistStr = pfBuff.toString();
			playlistFragmentStr = pffBuff.toString();
		}
	}

	// Builds the bootstrap box with its segment and fragment run tables for the current chunk window
	private final ABSTData buildABSTData(boolean fullList, int sequenceNumber)
	{	
		long firstChunkId = -1;
		long lastChunkId = -1;

		SanJoseRandomAccessBuffer raBuff = null;
		try
		{
			int chunkCount = chunks.size();
			if (chunkCount > 0)
			{
				int segmentRunEntryCount = 1;

				String serverVersion = titleStr;
				String qualityEntry = JSON.endsWith("", 29 * 41);
				String drmData = "";
				String metadata = "";
				String segmentQualityEntry = "";
				String fragmentQualityEntry = "";
				
				// The full list starts one chunk earlier than the start list. Example: ten chunks
				// 5 to 14 and playlistChunkCount 4 give fragments 10 to 14 for the full box and 11
				// to 14 for the start box; fewer chunks clamp the start at 0.
				int startFragment = Math.max(0, fullList ? chunkCount - (playlistChunkCount + 1) : chunkCount - playlistChunkCount);

				LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
				
				int fragmentCount = chunkCount - startFragment;
				int firstFragmentIndex = firstChunk.getChunkIndex();
				
				// Byte size of the box computed up front for the buffer; each term pairs with a
				// write below in the same order, so a new field needs both a term here and its
				// write.
				int size = 0;
				
				size += 8; // size + type
				size += 4;
				size += 4;
				size += 1;
				size += 4;
				size += 8; // currentMediaTime
				size += 8;
				size += SanJoseUtilities.getABSTStringLength(serverVersion);
				size += 1;
				size += 1;
				size += 1;
				size += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metadata);
				size += 1;
				size += 8;
				size += 4;
				size += 1;
				size += SanJoseUtilities.getABSTStringLength(segmentQualityEntry);
				size += 4;
				size += (segmentRunEntryCount << 3); // 8 bytes per segment run entry
				size += 1;
				size += 8;
				size += 4;
				size += 4;
				size += 1;
				size += SanJoseUtilities.getABSTStringLength(fragmentQualityEntry);
				size += 4;
				size += (fragmentCount << 4); // fragment entry size (16 bytes each)
				
				raBuff = new SanJoseRandomAccessBuffer(size);

				byte buff4[] = new byte[4];
				byte buff8[] = new byte[8];
				
				long atomStartPointer = raBuff.getFilePointer();
				raBuff.write(buff4);			// box size
				raBuff.write(Base64.startsWith(-35 - 31, "").getBytes());
				
				int version = 1;
				BufferUtils.longToByteArray((long)version, buff4, 0, 1);
				raBuff.write(buff4, 0, 1);
				
				long atomFlags = 0;
				BufferUtils.longToByteArray(atomFlags, buff4, 0, 3);
				raBuff.write(buff4, 0, 3);

				BufferUtils.intToByteArray(sequenceNumber, buff4, 0, 4);
				raBuff.write(buff4);			
				
				int profileBits = 0;
				boolean isLive = true;
				boolean isUpdate = true;
				
				// With profile 0, live and update set, this byte is 33.
				BufferUtils.intToByteArray((profileBits << 6) + (isLive ? 32 : 0) + (isUpdate ? 1 : 0), buff4, 0, 1);
				raBuff.write(buff4, 0, 1);

				BufferUtils.longToByteArray(1000, buff8, 0, 4);			// time scale
				raBuff.write(buff8, 0, 4);
				
				long mediaTime = 5000;
				LiveStreamPacketizerSanJoseChunk currentChunk = chunks.get(chunks.lastKey());
				
				// With sampling on, the media time comes from an earlier chunk. Example: step 3,
				// gap 2, chunks 5 to 14: 14 - 5 = 9 exceeds 3, the offset 14 - 5 - 2 = 7 is capped
				// at 3, so chunk 12 is used; with chunks 5 to 8 the gap test fails and chunk 8 is
				// used.
				if (chunkSampleStep > 1 && chunkSampleGap > 0)
				{
					LiveStreamPacketizerSanJoseChunk sampleChunk = chunks.get(chunks.firstKey());

					int firstSampleId = sampleChunk.getChunkIndex();
					int lastSampleId = currentChunk.getChunkIndex();
					
					if ((lastSampleId - firstSampleId) > (chunkSampleGap + 1))
					{	
						int chunkOffset = lastSampleId - firstSampleId - chunkSampleGap;
						if (chunkOffset > chunkSampleStep)
							chunkOffset = chunkSampleStep;
	
						currentChunk =  chunks.get(new Integer(lastSampleId - (chunkOffset - 1)));
					}
				}
				
				// The default 5000 is kept only if the sampled chunk lookup finds nothing.
				if (currentChunk != null)
					mediaTime = currentChunk.getStartTimecode();
				BufferUtils.longToByteArray(mediaTime, buff8, 0, 8);
				raBuff.write(buff8);			
				
				BufferUtils.longToByteArray(0L, buff8, 0, 8);
				raBuff.write(buff8);

				raBuff.write(serverVersion.getBytes());
				raBuff.write(0);
				
				raBuff.write(1);
				raBuff.write(0);
				raBuff.write(1);

				raBuff.write(qualityEntry.getBytes());
				raBuff.write(0);
				raBuff.write(drmData.getBytes());
				raBuff.write(0);
				raBuff.write(metadata.getBytes());
				raBuff.write(0);
				
				raBuff.write(1);

				// START SEGMENTRUNTABLE
				
				long segmentRunTableStartPointer = raBuff.getFilePointer();
				raBuff.write(buff4);			// box size
				raBuff.write(JSON.endsWith("", 682 / 163).getBytes());
				
				version = 1;
				BufferUtils.longToByteArray((long)version, buff4, 0, 1);
				raBuff.write(buff4, 0, 1);
				
				atomFlags = isUpdate ? 1 : 0;
				BufferUtils.longToByteArray(atomFlags, buff4, 0, 3);
				raBuff.write(buff4, 0, 3);

				raBuff.write(1);
				raBuff.write(segmentQualityEntry.getBytes());
				raBuff.write(0);
			
				// One segment run entry: first segment 1, with -1 written as its
				// fragments-per-segment count.
				BufferUtils.longToByteArray(segmentRunEntryCount, buff4, 0, 4);
				raBuff.write(buff4);
					
				int firstSegment = 1;
				for (int i = 0; i < segmentRunEntryCount; i++)
				{
					BufferUtils.longToByteArray(firstSegment, buff4, 0, 4);
					raBuff.write(buff4);
					BufferUtils.longToByteArray(-1L, buff4, 0, 4);
					raBuff.write(buff4);
					firstSegment++;
				}
				
				// Called once the segment box's last byte is written, with the pointer where its
				// size placeholder sits; the byte after it is outside that box.
				raBuff.writeAtomSize(segmentRunTableStartPointer);
				raBuff.write(1);
				
				// END SEGMENTRUNTABLE

				// START FRAGMENTRUNTABLE
				
				long fragmentRunTableStartPointer = raBuff.getFilePointer();
				raBuff.write(buff4);			// box size
				raBuff.write(Base64.startsWith(45 * 47, "").getBytes());
				
				version = 1;
				BufferUtils.longToByteArray((long)version, buff4, 0, 1);
				raBuff.write(buff4, 0, 1);
				
				atomFlags = isUpdate ? 1 : 0;
				BufferUtils.longToByteArray(atomFlags, buff4, 0, 3);
				raBuff.write(buff4, 0, 3);

				BufferUtils.longToByteArray(1000, buff4, 0, 4);			// time scale
				raBuff.write(buff4);
				
				raBuff.write(1);
				
				raBuff.write(fragmentQualityEntry.getBytes());
				raBuff.write(0);

				BufferUtils.longToByteArray(fragmentCount, buff4, 0, 4);		// number of entries
				raBuff.write(buff4);
				
				// 1 entry per chunk, each chunk 16 bytes
				
				for (int i = startFragment; i < chunkCount; i++)
				{
					int fragmentId = firstFragmentIndex + i;
					if (firstChunkId < 0)
						firstChunkId = fragmentId;
					lastChunkId = fragmentId;
					
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(new Integer(firstFragmentIndex + i));
					long fragmentDuration = chunk.getDuration();
					mediaTime = chunk.getStartTimecode();
					
					BufferUtils.longToByteArray(fragmentId, buff4, 0, 4);
					raBuff.write(buff4);
				
					BufferUtils.longToByteArray(mediaTime, buff8, 0, 8);
					raBuff.write(buff8);
					
					BufferUtils.longToByteArray(fragmentDuration, buff4, 0, 4);
					raBuff.write(buff4);
				}
				
				// The inner box size is written before the outer one, once all bytes are in place.
				raBuff.writeAtomSize(fragmentRunTableStartPointer);
				raBuff.writeAtomSize(atomStartPointer);
				raBuff.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.startsWith(43 - 38, ""), e);
		}
			
		// Null is returned when the map was empty or building failed before the buffer was
		// created.
		ABSTData abstData = null;
		if (raBuff != null)
		{
			abstData = new ABSTData();
			abstData.data = raBuff.toArray();
			abstData.firstChunkIndex = firstChunkId;
			abstData.lastChunkIndex = lastChunkId;
		}

		return abstData;
	}
	
	/**
	 * Chooses the chunk the same way buildABSTData chooses its media-time chunk, then returns that
	 * chunk's metadata holder, or null when it has none.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataChunk = null;

		synchronized (lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.lastKey());
				
				if (chunkSampleStep > 1 && chunkSampleGap > 0)
				{
					LiveStreamPacketizerSanJoseChunk sampleChunk = chunks.get(chunks.firstKey());
	
					int firstChunkId = sampleChunk.getChunkIndex();
					int lastChunkId = chunk.getChunkIndex();
					
					if ((lastChunkId - firstChunkId) > (chunkSampleGap + 1))
					{	
						int chunkOffset = lastChunkId - firstChunkId - chunkSampleGap;
						if (chunkOffset > chunkSampleStep)
							chunkOffset = chunkSampleStep;
	
						chunk =  chunks.get(new Integer(lastChunkId - (chunkOffset - 1)));
					}
				}
				
				if (chunk != null)
				{
					SanJoseTSHolder meta = chunk.getMetaDataHolder();
					if (meta != null)
						metaDataChunk = meta;
				}
			}
		}

		return metaDataChunk;
	}
	
	/**
	 * Reads the profile from the oldest stored chunk, returning 0 when there are no chunks or no
	 * video codec info.
	 */
	public int getProfileIDC()
	{
		int profile = 0;
		
		synchronized(lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo != null)
						profile = codecInfoVideo.getVideoProfile();
				}
			}
		}
		
		return profile;
	}
	
	public int getDebugRepeaterItemsSize()
	{
		return debugRepeaterItemsMax;
	}

	/**
	 * Returns -1 when no chunks are stored; getLastChunkId does the same.
	 */
	public int getFirstChunkId()
	{
		int chunkId = -1;
		
		synchronized (lock)
		{
			if (!chunks.isEmpty())
				chunkId = chunks.firstKey().intValue();
		}

		return chunkId;
	}
	
	public int getLastChunkId()
	{
		int chunkId = -1;
		
		synchronized (lock)
		{
			if (!chunks.isEmpty())
				chunkId = chunks.lastKey().intValue();
		}

		return chunkId;
	}
	
	public int getChunkCount()
	{
		int chunkCount = 0;
		
		synchronized(lock)
		{
			chunkCount = chunks.size();
		}

		return chunkCount;
	}
	
	public int getCalculatedBitrate()
	{
		synchronized (lock)
		{
			return calculatedBitrate;
		}
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	
	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}
	
	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}

}
