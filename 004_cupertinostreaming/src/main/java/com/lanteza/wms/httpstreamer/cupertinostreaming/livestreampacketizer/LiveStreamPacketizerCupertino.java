/*
 * Splits one live stream into numbered, time-bounded chunks for up to three renditions (combined,
 * audio-only, video-only) plus WebVTT subtitle chunks, and keeps rolling playlist text and a
 * repeater record for them. Packets go from internalHandlePacket to a CupertinoPacketHandler that
 * is given chunkWriter (this object by default), the target of the startChunk, addToChunk and
 * endChunk callbacks. Each block is converted by a rendition packetizer, interleaved by timecode
 * in the combined rendition, passed one block behind through encryption and appended to the open
 * chunk; endChunk flushes, files, trims and republishes. chunkLock, encLock and playlistLock guard
 * chunks and repeater items, key state, and published strings; init must run before any packet.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Serves both as the packetizer the server configures and feeds, and as the ICupertinoChunkWriter
 * callback target; its fields fall into settings loaded by init, per-chunk work state cleared by
 * resetStream, and published chunk maps, playlists and repeater items read through the getters
 * under the three lock objects.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/** Defaults **/
	public static final boolean DEFAULT_ENABLEWEBVTTCAPTIONS = false;
	/**
	 * Audio-only output is off unless a property enables it; the combined rendition is on by
	 * default and the video-only one off (see the rendition flags below).
	 */
	public static final boolean DEFAULT_CREATEAUDIOONLYRENDITION = false;
	public static final boolean DEFAULT_ALWAYSSENDZEROPACKETLEN = false;
	
	/** STREAMMODE Constants **/
	public static final int STREAMMODE_TS = 1;
	/**
	 * TS is the only mode that gets a TS header and optional counter reset at chunk start; the
	 * MP3, AAC and AC3 modes start with an audio ID3 header and use the matching audioPacketsTo...
	 * conversion in addToChunk.
	 */
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;
	
	/** STREAMMODE_FILEEXTENSION Constants **/
	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION = "";
	
	/** Normal size limits for chunk buffers **/
	public static final int PLAYLISTCHUNKCOUNT = 3;			// number of chunk to include in playlist
	/**
	 * Window used by trimTSChunks: after chunk N ends, repeater items whose chunk id is below N
	 * minus this count are dropped, so with 3 and N = 20 items for chunks 17 and later stay
	 * queued.
	 */
	public static final int REPEATERCHUNKCOUNT = 3;			// number of chunk to include in repeater

	/** Chunk Constants **/
	public static final int MAXCHUNKCOUNT = 10;			// max number of chunk to keep on the server 
	public static final int MAXCHUNKLOGCOUNT = MAXCHUNKCOUNT;	// number of chunk to write to log on chunk creation

	/**
	 * Chunk length goal in milliseconds; it is also the divisor for time-based chunk ids and for
	 * the ID3 bitrate add-ons, and the reset value for each playlist's remembered maximum
	 * duration.
	 */
	public static final int CHUNKDURATIONTARGET = 10000;									// default for chunk duration target
	public static final int KEYFRAMEONLYDURATIONTARGET = 2000;								// target duration when using keyframes only
	/**
	 * With the default target this is 10000 / 20 = 500 ms; only the instance copy
	 * chunkDurationTolerance is used, and only by the packet handler.
	 */
	public static final int CHUNKDURATIONTOLERANCE = CHUNKDURATIONTARGET / 20; 				// default for how much to exceed chunk duration before changing chunks (next key frame)
	public static final int PLAYSTARTTOLERANCE = CHUNKDURATIONTARGET / 20; 					// play start tolerance
	public static final int AUDIOGROUPCOUNT = 3;											// number of audio to video groups
	/**
	 * Handed to the packet handler through configurePacketHandler; nothing in this class waits on
	 * it directly.
	 */
	public static final int WAITFORCODECTIME = 8000; 										// time to wait for codec info

	/** Chunk buffer size limits **/
	private int maxChunks = MAXCHUNKCOUNT; 			// max number of chunk to keep on the server 
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;	// number of chunk to write to log on chunk creation

	/**
	 * Playlists list at most this many of the newest stored chunks, so a value above maxChunks
	 * lists every stored chunk and behaves like maxChunks.
	 */
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;			// number of chunk to include in playlist
	/**
	 * Checked by the isEmpty...Playlist methods: at the default of 1 it never holds a playlist
	 * back, while 3 would keep a playlist reported empty until three TS chunks are stored.
	 */
	private int minPlaylistChunks = 1;										// number of chunks we need to have before it becomes playable
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;				// number of chunk to include in repeater

	/** Chunk creation properties **/
	private int chunkDurationTarget = CHUNKDURATIONTARGET;											// default for chunk duration target
	/**
	 * Instance copies of the defaults; init may override each from properties before
	 * configurePacketHandler copies them into the packet handler.
	 */
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE; 							// default for how much to exceed chunk duration before changing chunks (next key frame)
	private int audioGroupCount = AUDIOGROUPCOUNT;											// number of audio to video groups
	private int waitForCodecTime = WAITFORCODECTIME; 										// time to wait for codec info
	/**
	 * Passed to all three packetizers and, for the TS playlist only, to the video codecs string
	 * builder.
	 */
	private boolean forceH264BaselineProfile = false;										// Force encoder to output H264 baseline profile
	
	/**
	 * Rendition switches; each enabled one has its own chunk, packetizer, encryptor, chunk map and
	 * playlist, and the start, add and end paths test the flags independently, so any combination
	 * can run at once.
	 */
	private boolean audioOnlyRendition = DEFAULT_CREATEAUDIOONLYRENDITION;
	private boolean videoOnlyRendition = false;
	private boolean audioVideoRendition = true;
	
	/**
	 * Negative means no forced AAC profile; init logs the forced profile only for values of 0 and
	 * up.
	 */
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	
	/**
	 * These three limits, like packetSortTime and chunkBreakOnPTS below, are used only by the
	 * packet handler, which receives them in configurePacketHandler.
	 */
	private int maxSaveHolderSize = 500;	// Max number of packets we are willing to save/sort before creating chunk
	private int maxChunkKeyCount = 50;		// Max keyframe count before creating chunk
	private int maxChunkAudioCount = 1000;	// Max audio packet count before creating chunk
	private boolean chunkBreakOnPTS = true;
	/**
	 * Handed to the packet handler unchanged; 0 is the value used unless a property sets it.
	 */
	private int packetSortTime = 0;
	/**
	 * When set and mod encryption is off, init builds a key URL from this prefix plus the
	 * application, instance and stream names, using a key fetched from the virtual host.
	 */
	private String encUrlPrefix = null;
	private boolean useModEncryption = false;
	/**
	 * Secret for turning keys into repeater bytes and back; when null, repeaterSecretEx together
	 * with originRepeaterContext is used instead, both in updateRepeaterKey and in the unwrapping
	 * inside the startChunk...TS methods.
	 */
	private String repeaterSecret = null;
	private String repeaterSecretEx = null;
	private boolean playlistSegmentsEnabled = true;
	private boolean logChunkSizes = false;
	/**
	 * Appended to every segment duration line in all four playlists.
	 */
	private String titleStr = "";
	private boolean cacheable = false;
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	private boolean packetizeAllStreamsAsTS = false;
	
	/** Chunk ID properties **/
	private boolean onChunkStartResetCounter = true;
	/**
	 * Either a chunk id handler or this flag turns on custom chunk ids, which change the ids shown
	 * in playlists and make the ...ChunkIdsByTime maps necessary to translate requested ids back
	 * to internal indexes.
	 */
	private boolean chunkIdByTime = false;
	private IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler = null;
	
	/** Chunk Map Properties **/
	private Object chunkLock = new Object();
	/**
	 * Finished chunks keyed by internal chunk index; the TreeMap keeps keys ascending, so firstKey
	 * is always the oldest and is what trimming removes. These maps and repeaterItems are changed
	 * under chunkLock.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> tsChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerWebVTTChunk> subtitleChunks = new TreeMap<Integer, LiveStreamPacketizerWebVTTChunk>();
	/**
	 * Map an assigned chunk id to the internal index; each map is cleared and rebuilt from the
	 * surviving chunks after every trim, so ids of evicted chunks stop resolving.
	 */
	private Map<Long, Integer> tsChunkIdsByTime = new HashMap<Long, Integer>();
	private Map<Long, Integer> audioChunkIdsByTime = new HashMap<Long, Integer>();
	private Map<Long, Integer> videoChunkIdsByTime = new HashMap<Long, Integer>();
	/**
	 * Incremented once per startChunk before any rendition chunk is created, so all renditions of
	 * the same time span share one index; resetStream leaves it untouched.
	 */
	private int chunkCounter = 0;
	/**
	 * Count chunks logged so far per rendition; compared with maxChunkLogCount and reset to 0 by
	 * resetStream.
	 */
	private int tsChunkLogCount = 0;
	private int audioChunkLogCount = 0;
	private int videoChunkLogCount = 0;
	/**
	 * Counts calls to endChunkTS; it advances even when no chunk was in progress.
	 */
	private int endedChunkCount = 0;
	
	/** Current playlist TS**/
	String playlistStr = JSON.endsWith("", 368 / 102);
	/**
	 * Published playlist strings; each update builds a complete new string and swaps it in under
	 * playlistLock, so readers never see a half-built playlist.
	 */
	String playlistAudioStr = JSON.endsWith("", 35 * 35);
	String playlistVideoStr = Base64.startsWith(99 + 45, "");
	String subtitlePlaylistStr = JSON.endsWith("", 51 * 45);
	/**
	 * Codec and resolution strings taken from the first chunk of the current playlist window; null
	 * until a playlist with chunks has been built.
	 */
	String codecsStr = null;
	String resolutionStr = null;
	String codecsAudioStr = null;
	String codecsVideoStr = null;
	/**
	 * Lock for the published strings; holding it across several getters gives a consistent set.
	 */
	private Object playlistLock = new Object();
	private boolean stopped = false;

	/** CupertinoPacketizer instances**/
	private CupertinoPacketizerLive audioVideoPacketizer = new CupertinoPacketizerLive();
	/**
	 * One packetizer per rendition so each output keeps its own counters, codec config and
	 * encryptor; init gives all three the same profile, data event and PID settings.
	 */
	private CupertinoPacketizerLive audioPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive videoPacketizer = new CupertinoPacketizerLive();
	/**
	 * Buffers incoming packets for chunking; internalResetStream replaces it with a new instance
	 * so nothing buffered survives a reset.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Packet ids for the video, audio and data streams in TS output; properties may override them
	 * and init pushes the final values into every packetizer.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;

	
	/**
	 * Next repeater sequence number; every holder takes the current value and the counter then
	 * advances, which keeps the sequences in repeaterItems consecutive for getRepeaterItems.
	 */
	private long repeaterSequence = 0;
	/**
	 * Ordered record of chunk starts, blocks, ends, codec changes, subtitle chunks and stream
	 * resets; appended under chunkLock and shortened only from the front by trimTSChunks.
	 */
	private List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();
	/**
	 * Stay -1 until the first startChunk; addToChunk falls through to TS conversion for any value
	 * other than the three audio modes.
	 */
	private int tsStreamMode = -1;
	private int audioStreamMode = -1;
	private int videoStreamMode = -1;
	/**
	 * Set by startChunk; while either is -1, sortTS writes blocks straight through without
	 * interleaving.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/** Chunks in progress **/
	private LiveStreamPacketizerCupertinoChunk tsChunk = null;
	/**
	 * Chunks currently being filled; null before the first startChunk and after each end method,
	 * and the addToChunk...TS methods drop data while the matching one is null.
	 */
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerWebVTTChunk subtitleChunk = null;
	
	/**
	 * Codec info of the previous finished chunk per rendition, compared in the end methods to flag
	 * a codec change; resetStream clears them, so the first chunk after a reset is never flagged.
	 */
	private MediaCodecInfoVideo tsVideoCodecInfo = null;
	private MediaCodecInfoAudio tsAudioCodecInfo = null;
	private MediaCodecInfoAudio prevAudioCodecInfo = null;
	private MediaCodecInfoVideo prevVideoCodecInfo = null;

	/** Encryption Variables **/
	private Object encLock = new Object();
	/**
	 * Current key data, read and replaced under encLock together with the three encryptors; null
	 * when no encryption source supplied a key, in which case startChunk gives chunks its default
	 * key attributes.
	 */
	private CupertinoEncInfo encInfo = null;
	private ICupertinoEncryptor tsEncryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;
	private ICupertinoEncryptor videoEncryptor = null;

	/** Chunk variables **/
	private CupertinoTSHolder pendingTSHolder = null;
	/**
	 * Each holds the block received last, processed only when the next block or a null flush
	 * arrives; this lag lets the encryptor be told which block closes the chunk.
	 */
	private CupertinoTSHolder pendingAudioHolder = null;
	private CupertinoTSHolder pendingVideoHolder = null;
	/**
	 * Queues for the combined rendition's audio and video blocks, drained by sortTS in timecode
	 * order.
	 */
	private List<CupertinoTSHolder> audioTSHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoTSHolders = new ArrayList<CupertinoTSHolder>();
	/**
	 * Rolling bitrate per rendition, fed with each finished chunk's size and duration under
	 * chunkLock.
	 */
	private BitrateCalculator tsBitrate = new BitrateCalculator();
	private BitrateCalculator audioBitrate = new BitrateCalculator();
	private BitrateCalculator videoBitrate = new BitrateCalculator();
	
	/**
	 * ID3 frames written at the start (header) and end (footer) of every chunk of each rendition;
	 * callers fill them through the getters, and their sizes are added to the calculated bitrates.
	 */
	private ID3Frames headerFrames = new ID3Frames();
	private ID3Frames footerFrames = new ID3Frames();
	private ID3Frames headerAudioFrames = new ID3Frames();
	private ID3Frames footerAudioFrames = new ID3Frames();
	private ID3Frames headerVideoFrames = new ID3Frames();
	private ID3Frames footerVideoFrames = new ID3Frames();

	/**
	 * Given to the packet handler by configurePacketHandler; changing it with setChunkWriter
	 * reaches the handler only when that method runs again, in init or internalResetStream.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	/**
	 * Optional callback that fills ID3 frames from data packets; without it addToChunk writes
	 * nothing for data packets.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;

	/**
	 * Largest chunk duration seen per playlist, kept across rebuilds so the target duration does
	 * not shrink while it stays within three times the chunk target.
	 */
	private long maxTsChunkDuration = -1;
	private long maxAudioChunkDuration = -1;
	private long maxVideoChunkDuration = -1;
	private IHTTPStreamerApplicationContext appContext = null;
	/**
	 * Query text inserted into segment URLs; init replaces it when session queries are enabled.
	 */
	private String sessionQueryStr = JSON.endsWith("", 238 / 52);
	private int unusedCounter = 1;
	
	/** Closed caption properties **/
	private boolean captionTargetWebVTT = DEFAULT_ENABLEWEBVTTCAPTIONS;
	
	/**
	 * Eight random characters made in init, used as the session value in segment URLs.
	 */
	protected String randomSessionStr = null;
	/**
	 * Server GUID followed by this packetizer's context string; an input to the extended repeater
	 * key derivation and stamped on chunk repeater holders.
	 */
	protected String originRepeaterContext = null;
	private long maxSubtitleChunkDuration = -1;
	/**
	 * Time range of the subtitle chunk in progress; the end of one becomes the start of the next,
	 * and -1 means no subtitle chunk has ended yet.
	 */
	private long subtitleStartTimecode = -1;
	private long subtitleEndTimecode = -1;
	
	class FlushResults
	{
		
	}
	
	/**
	 * Averages over the last three chunks in a ring buffer. Example: sizes 100000, 120000 and
	 * 110000 bytes over 10000 ms each give 330000 * 8 * 1000 / 30000 = 88000 bps.
	 */
	class BitrateCalculator
	{
		/**
		 * -1 until the first chunk is added; getBitrate returns the value computed by the most
		 * recent addChunk.
		 */
		long bitrate = -1;
		int chunkCount = 0;
		long totalSize = 0;
		long totalDuration = 0;
		int[] chunkSizes = new int[3];
		long[] chunkDurations = new long[3];
		
		public void addChunk(int chunkSize, long chunkDuration)
		{
			// Once three chunks are held, slot chunkCount % 3 holds the oldest entry, so its size
			// and duration leave the totals before being overwritten; the fourth chunk (count 3)
			// replaces slot 0.
			if (chunkCount >= chunkSizes.length)
			{
				totalSize -= chunkSizes[chunkCount%chunkSizes.length];
				totalDuration -= chunkDurations[chunkCount%chunkSizes.length];
			}
			
			totalSize += chunkSize;
			totalDuration += chunkDuration;
			
			// The new entry takes the slot just emptied; the rate below falls back to 1 bps when
			// the window's total duration is 0, avoiding a division by zero.
			chunkSizes[chunkCount%chunkSizes.length] = chunkSize;
			chunkDurations[chunkCount%chunkSizes.length] = chunkDuration;
			
			// Set bitrate in bps
			if (totalDuration > 0)
				bitrate = (totalSize*8*1000)/totalDuration;
			else
				bitrate = 1;
			
			chunkCount++;
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}
	
	/**
	 * Resolves the chunk duration target for a stream without a packetizer instance, starting at
	 * 10000 ms and consulting stream-level and application-level packetizer properties in turn.
	 * Each lookup uses the value so far as its default, so the last source that defines its key
	 * wins.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appCupertinoProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamProps = null;
		// With no packetizer definition for this stream name, streamProps stays null and only the
		// application properties are consulted.
		LiveStreamPacketizerItem lspi = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (lspi != null)
			streamProps = lspi.getProperties();
		
		int chunkDurationTarget = CHUNKDURATIONTARGET;
		
		if (streamProps != null)
			chunkDurationTarget = streamProps.getPropertyInt(JSON.endsWith("", 57 * 13), chunkDurationTarget);
			
		chunkDurationTarget = appCupertinoProps.getPropertyInt(Base64.startsWith(924 / 234, ""), chunkDurationTarget);

		if (streamProps != null)
			chunkDurationTarget = streamProps.getPropertyInt(JSON.endsWith("", 661 / 155), chunkDurationTarget);
		
		return appCupertinoProps.getPropertyInt(JSON.endsWith("", 417 / 68), chunkDurationTarget);
	}
	
	/**
	 * Loads settings, creates the session and repeater context strings, configures the packet
	 * handler and packetizers, picks an encryption source and sets up captions; it must finish
	 * before the first packet arrives. Most settings are read several times from different
	 * property sets, each read defaulting to the previous result, so the last set that defines a
	 * key overrides the others.
	 */
	@Override
	public void init(String streamName, String streamExt, IApplicationInstance appInstance, LiveStreamPacketizerItem lspi)
	{
		super.init(streamName, streamExt, appInstance, lspi);
		
		// Must exist before sessionQueryStr is built further down.
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		// Every playlist builder casts this context to
		// HTTPStreamerApplicationContextCupertinoStreamer, inside a try block that logs failures.
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.startsWith(19 - 39, ""), true);

		originRepeaterContext = LiveRepeaterKey.getServerGUID()+""+getContextStr();

		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties httpProps = appInstance.getHTTPStreamerProperties();
		WMSProperties captionProps = appInstance.getTimedTextProperties();
		
		titleStr = props.getPropertyStr(JSON.endsWith("", 796 / 118), titleStr);
		
		// Five reads across packetizer, application and HTTP streamer properties; the HTTP
		// streamer properties are read last and therefore win.
		playlistSegmentsEnabled = props.getPropertyBoolean(JSON.endsWith("", 21 + 31), playlistSegmentsEnabled);
		playlistSegmentsEnabled = props.getPropertyBoolean(Base64.startsWith(19 * 49, ""), playlistSegmentsEnabled);
		playlistSegmentsEnabled = appProps.getPropertyBoolean(Base64.startsWith(112 + 49, ""), playlistSegmentsEnabled);
		playlistSegmentsEnabled = appProps.getPropertyBoolean(JSON.endsWith("", -30 - -24), playlistSegmentsEnabled);
		playlistSegmentsEnabled = httpProps.getPropertyBoolean(Base64.startsWith(517 / 96, ""), playlistSegmentsEnabled);
		
		playlistSegmentsEnabled = httpProps.getPropertyBoolean(JSON.endsWith("", 596 / 93), playlistSegmentsEnabled);

		// Caps every rendition's chunk map; the second read overrides the first when both keys are
		// set.
		maxChunks = props.getPropertyInt(Base64.startsWith(470 / 139, ""), maxChunks);
		maxChunks = props.getPropertyInt(JSON.endsWith("", 23 - 51), maxChunks);
		
		maxChunkLogCount = props.getPropertyInt(Base64.startsWith(25 * 47, ""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(Base64.startsWith(16 - 63, ""), maxChunkLogCount);

		// Two keys for the same value; the second one read takes precedence.
		playlistChunkCount = props.getPropertyInt(JSON.endsWith("", 30 + 35), playlistChunkCount);		
		playlistChunkCount = props.getPropertyInt(Base64.startsWith(29 * 39, ""), playlistChunkCount);	

		minPlaylistChunks = props.getPropertyInt(JSON.endsWith("", 1344 / 234), minPlaylistChunks);

		// Controls how far behind the newest TS chunk repeater items are kept; see trimTSChunks.
		repeaterChunkCount = props.getPropertyInt(JSON.endsWith("", -42 - -46), repeaterChunkCount);		
		repeaterChunkCount = props.getPropertyInt(Base64.startsWith(117 + 57, ""), repeaterChunkCount);	

		// Target and tolerance in milliseconds; both go to the packet handler, and the target is
		// also used for chunk ids by time, bitrate add-ons and playlist target durations.
		chunkDurationTarget = props.getPropertyInt(JSON.endsWith("", 100 + 119), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(Base64.startsWith(51 * 59, ""), chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt(JSON.endsWith("", 604 / 138), chunkDurationTolerance);		
		chunkDurationTolerance = props.getPropertyInt(JSON.endsWith("", 51 * 39), chunkDurationTolerance);		
		waitForCodecTime = props.getPropertyInt(Base64.startsWith(31 + 90, ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.startsWith(211 / 46, ""), waitForCodecTime);
		
		maxSaveHolderSize = props.getPropertyInt(Base64.startsWith(19 * 7, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.startsWith(113 - 5, ""), maxSaveHolderSize);
		
		maxChunkKeyCount = props.getPropertyInt(Base64.startsWith(518 / 98, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.startsWith(1729 / 253, ""), maxChunkKeyCount);
		
		maxChunkAudioCount = props.getPropertyInt(Base64.startsWith(85 - 58, ""), maxChunkAudioCount);
		maxChunkAudioCount = props.getPropertyInt(JSON.endsWith("", 57 * 27), maxChunkAudioCount);
		
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.endsWith("", 101 + 91), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.endsWith("", -58 - -28), chunkBreakOnPTS);
		
		// The first flag goes only to the packet handler; the second makes startChunk force TS
		// mode for every rendition.
		assumeStreamHasVideo = props.getPropertyBoolean(Base64.startsWith(61 * 55, ""), assumeStreamHasVideo);
		packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.startsWith(934 / 213, ""), packetizeAllStreamsAsTS);
		
		packetSortTime = props.getPropertyInt(Base64.startsWith(15 - -8, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(JSON.endsWith("", 58 + 115), packetSortTime);

		// Four reads, with the HTTP streamer properties last.
		forceH264BaselineProfile = props.getPropertyBoolean(JSON.endsWith("", 499 / 164), forceH264BaselineProfile);
		forceH264BaselineProfile = props.getPropertyBoolean(Base64.startsWith(5 * 21, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = httpProps.getPropertyBoolean(JSON.endsWith("", 843 / 187), forceH264BaselineProfile);
		forceH264BaselineProfile = httpProps.getPropertyBoolean(Base64.startsWith(1127 / 243, ""), forceH264BaselineProfile);
		
		// Each rendition flag may be overridden by the HTTP streamer properties, read second.
		audioOnlyRendition = props.getPropertyBoolean(Base64.startsWith(7 * 31, ""), audioOnlyRendition);
		audioOnlyRendition = httpProps.getPropertyBoolean(Base64.startsWith(2 - 23, ""), audioOnlyRendition);
		videoOnlyRendition = props.getPropertyBoolean(Base64.startsWith(943 / 193, ""), videoOnlyRendition);
		videoOnlyRendition = httpProps.getPropertyBoolean(Base64.startsWith(24 + 26, ""), videoOnlyRendition);
		audioVideoRendition = props.getPropertyBoolean(Base64.startsWith(-32 - -62, ""), audioVideoRendition);
		audioVideoRendition = httpProps.getPropertyBoolean(JSON.endsWith("", 902 / 176), audioVideoRendition);
		
		forceAACProfile = props.getPropertyInt(JSON.endsWith("", 540 / 128), forceAACProfile);
		forceAACProfile = props.getPropertyInt(Base64.startsWith(11 * 19, ""), forceAACProfile);

		debugAACTimecodes = props.getPropertyBoolean(JSON.endsWith("", 1 + 18), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(JSON.endsWith("", -64 - -7), debugAACTimecodes);

		debugMP3Timecodes = props.getPropertyBoolean(Base64.startsWith(262 / 53, ""), debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(JSON.endsWith("", 209 / 45), debugMP3Timecodes);

		logChunkSizes = props.getPropertyBoolean(JSON.endsWith("", 43 - 16), logChunkSizes);
		// Passed to every chunk via setCacheable and picks which value each media playlist's cache
		// line carries.
		cacheable = props.getPropertyBoolean(JSON.endsWith("", 2 - -32), cacheable);
		cacheable = props.getPropertyBoolean(JSON.endsWith("", 76 - 28), cacheable);

		audioGroupCount = props.getPropertyInt(JSON.endsWith("", 55 * 17), audioGroupCount);
		audioGroupCount = props.getPropertyInt(Base64.startsWith(44 - 30, ""), audioGroupCount);
		
		// Application properties override the packetizer properties for the key URL prefix, mod
		// encryption, both repeater secrets, data events, counter reset and chunk ids by time.
		encUrlPrefix = props.getPropertyStr(JSON.endsWith("", 125 + 82), encUrlPrefix);
		encUrlPrefix = appProps.getPropertyStr(JSON.endsWith("", 1016 / 171), encUrlPrefix);

		useModEncryption = props.getPropertyBoolean(Base64.startsWith(611 / 145, ""), useModEncryption);
		useModEncryption = appProps.getPropertyBoolean(Base64.startsWith(1541 / 245, ""), useModEncryption);

		repeaterSecret = props.getPropertyStr(Base64.startsWith(55 - 20, ""), repeaterSecret);
		repeaterSecret = appProps.getPropertyStr(Base64.startsWith(38 - -28, ""), repeaterSecret);
		
		repeaterSecretEx = props.getPropertyStr(JSON.endsWith("", 548 / 161), repeaterSecretEx);
		repeaterSecretEx = appProps.getPropertyStr(JSON.endsWith("", 19 - -48), repeaterSecretEx);
		
		enableDataEvents = props.getPropertyBoolean(Base64.startsWith(43 * 11, ""), enableDataEvents);
		enableDataEvents = appProps.getPropertyBoolean(JSON.endsWith("", 561 / 186), enableDataEvents);
		
		onChunkStartResetCounter = props.getPropertyBoolean(JSON.endsWith("", 1132 / 182), onChunkStartResetCounter);
		onChunkStartResetCounter = appProps.getPropertyBoolean(Base64.startsWith(25 * 9, ""), onChunkStartResetCounter);

		chunkIdByTime = props.getPropertyBoolean(Base64.startsWith(-10 - -38, ""), chunkIdByTime);
		chunkIdByTime = appProps.getPropertyBoolean(JSON.endsWith("", 724 / 167), chunkIdByTime);
		
		// This setting is applied to the combined-rendition packetizer only.
		audioVideoPacketizer.setAlwaysSendZeroPacketLen(props.getPropertyBoolean(JSON.endsWith("", 112 + 61), audioVideoPacketizer.getAlwaysSendZeroPacketLen()));
		audioVideoPacketizer.setAlwaysSendZeroPacketLen(appProps.getPropertyBoolean(JSON.endsWith("", 63 * 51), audioVideoPacketizer.getAlwaysSendZeroPacketLen()));

		// Optional chunk id handler class
		String cup_plugin = props.getPropertyStr(Base64.startsWith(35 * 21, ""), null);
		// A fully qualified class name: the class is loaded, built with its no-argument
		// constructor, cast to the chunk id handler interface and given this packetizer. Any
		// failure, including a class of the wrong type, is logged and leaves chunkIdHandler null.
		if (cup_plugin != null)
		{
			try
			{
				// Get the class from the plugin name
				Class<?> classObj = Class.forName(cup_plugin);
				if (classObj != null)
				{
					// Instantiate class
					chunkIdHandler = (IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler)classObj.newInstance();
					if (chunkIdHandler != null)
						chunkIdHandler.init(this);
				}
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.startsWith(53 - 1, "")+getContextStr()+JSON.endsWith("", 43 - -17)+cup_plugin);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.startsWith(-39 - -7, "")+getContextStr()+JSON.endsWith("", -4 - -57)+cup_plugin, e);
			}
		}

		// PID overrides come only from the packetizer properties.
		videoPID = props.getPropertyInt(JSON.endsWith("", -61 - 22), videoPID);
		audioPID = props.getPropertyInt(JSON.endsWith("", 85 + 16), audioPID);
		dataPID = props.getPropertyInt(JSON.endsWith("", 41 * 21), dataPID);

		// Four reads alternate packetizer and application properties; the application property
		// read last decides.
		boolean sessionQueryEnabled = false;
		sessionQueryEnabled = props.getPropertyBoolean(Base64.startsWith(7 + 16, ""), sessionQueryEnabled);
		sessionQueryEnabled = appProps.getPropertyBoolean(JSON.endsWith("", 17 * 27), sessionQueryEnabled);
		sessionQueryEnabled = props.getPropertyBoolean(JSON.endsWith("", 120 + 74), sessionQueryEnabled);
		sessionQueryEnabled = appProps.getPropertyBoolean(JSON.endsWith("", 27 + 69), sessionQueryEnabled);
		
		// The random session string follows a fixed prefix; playlists substitute the result into
		// each segment URL.
		if (sessionQueryEnabled)
			sessionQueryStr = JSON.endsWith("", 3 - -32)+randomSessionStr;
		
		// Must run after every setting above is loaded, because it copies them into the handler;
		// isCustomChunkIdEnabled also depends on chunkIdHandler and chunkIdByTime set earlier.
		configurePacketHandler();
		
		// The same settings go to all three packetizers whether or not their rendition is enabled.
		audioVideoPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		audioVideoPacketizer.setForceAACProfile(forceAACProfile);
		audioVideoPacketizer.setEnableDataEvents(enableDataEvents);
		audioVideoPacketizer.setVideoPID(videoPID);
		audioVideoPacketizer.setAudioPID(audioPID);
		audioVideoPacketizer.setDataPID(dataPID);

		audioPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		audioPacketizer.setForceAACProfile(forceAACProfile);
		audioPacketizer.setEnableDataEvents(enableDataEvents);

		audioPacketizer.setVideoPID(videoPID);
		audioPacketizer.setAudioPID(audioPID);
		audioPacketizer.setDataPID(dataPID);
		
		videoPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		videoPacketizer.setForceAACProfile(forceAACProfile);
		videoPacketizer.setEnableDataEvents(enableDataEvents);

		videoPacketizer.setVideoPID(videoPID);
		videoPacketizer.setAudioPID(audioPID);
		videoPacketizer.setDataPID(dataPID);
		
		String contextStr = getContextStr();
		// Startup log lines report the effective chunk target, audio group count and playlist
		// chunk count, plus any forced profile and the session query when active.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.startsWith(1378 / 231, "")+contextStr+JSON.endsWith("", -14 - 59)+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 59 + 9)+contextStr+Base64.startsWith(37 * 9, "")+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.startsWith(49 - 19, "")+contextStr+Base64.startsWith(175 / 54, "")+playlistChunkCount);
		
		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 75 + 6)+contextStr+JSON.endsWith("", 35 + 106));

		if (forceAACProfile>=0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 61 * 35)+contextStr+JSON.endsWith("", 1 + 105)+AACUtils.profileObjectTypeToString(forceAACProfile));

		if (sessionQueryEnabled)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.startsWith(19 * 11, "")+contextStr+Base64.startsWith(33 * 45, "")+sessionQueryStr);
		
		// Exactly one key source is tried, in this priority: a server module filling a
		// CupertinoEncInfo (mod encryption), a key from the virtual host combined with the URL
		// prefix, then a lookup through LiveStreamPacketizerCupertinoUtils. Whatever is found is
		// stored in encInfo under encLock.
		if (useModEncryption)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			// The module gets chunk index -1 and mode 1 for this first request;
			// refreshEncryptionKey later calls the same hook per chunk with mode 3. The result is
			// kept only if isValid reports true.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1, 1);
			synchronized(encLock)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					this.encInfo = encInfo;
				}
			}
		}
		else if (encUrlPrefix != null)
		{
			// Without a key from the virtual host, no encryption is set up on this path even
			// though a prefix exists.
			byte[] encKeyValue= appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
            if (encKeyValue != null)
            {
            	// Modules are notified of the key before the URL is assembled.
            	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKeyValue);
            	String encUrl = encUrlPrefix;
            	if (!encUrl.endsWith("")) encUrl+="";
            	encUrl += appInstance.getApplication().getName()+"";
            	encUrl += appInstance.getName()+"";
            	encUrl += HTTPStreamerUtils.urlEncode(streamName)+Base64.startsWith(108 + 59, "");
            	encUrl += Base64.startsWith(-35 - -46, "");
            	encUrl += JSON.endsWith("", 30 - -6);
            	
        		synchronized(encLock)
        		{
        			// The key is stored as hex text and raw bytes together with the built URL, and
        			// flagged internal.
        			encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKeyValue), encKeyValue, encUrl);
        			encInfo.setInternal(true);
        		}

            }        		
		}
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo != null)
			{
				synchronized(encLock)
				{
					this.encInfo = encInfo;
				}
			}
		}
		// Reads encInfo once under the lock so the following decision works on a single value.
		CupertinoEncInfo tmpEncInfo = null;
		synchronized(encLock)
		{
			tmpEncInfo = this.encInfo;
		}
		
		if (tmpEncInfo != null)
		{
			// Derives the repeater form of the key so repeater holders can carry it; see
			// updateRepeaterKey.
			updateRepeaterKey();
			
    		if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", -39 - -1)+contextStr+Base64.startsWith(54 - -17, "")+this.encInfo.getEncKey().substring(28)+Base64.startsWith(-19 - 31, "")+this.encInfo.getEncUrl());
    		else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.startsWith(3 - 6, "")+contextStr+Base64.startsWith(703 / 153, "")+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		}
		
		/** WEBVTT Closed Caption Logic **/
        captionTargetWebVTT = props.getPropertyBoolean(Base64.startsWith(51 - 44, ""), captionTargetWebVTT);
        // WebVTT output is set by packetizer properties, then timed text properties; it only has
        // an effect once captionsEnabled is true.
        captionTargetWebVTT = captionProps.getPropertyBoolean(Base64.startsWith(15 - -40, ""), captionTargetWebVTT);
        
        /** Closed caption ingest settings **/
        captionUseStreamNameGroups = props.getPropertyBoolean(Base64.startsWith(861 / 225, ""),captionUseStreamNameGroups);
        // Caption ingest settings live in inherited fields; timed text properties override the
        // packetizer ones.
        captionUseStreamNameGroups = captionProps.getPropertyBoolean(Base64.startsWith(19 * 47, ""),captionUseStreamNameGroups);
        captionDefaultLanguages = props.getPropertyStr(Base64.startsWith(935 / 144, ""), captionDefaultLanguages);
        captionDefaultLanguages = captionProps.getPropertyStr(JSON.endsWith("", 27 * 9), captionDefaultLanguages);
        
        captionIngestType = props.getPropertyStr(Base64.startsWith(7 * 15, ""), captionIngestType);
        captionIngestType = captionProps.getPropertyStr(Base64.startsWith(-24 - -55, ""), captionIngestType);
         
        // When isCEA608IngestModuleInstalled() reports true and no ingest type is configured, a
        // default type is filled in, which in turn enables captions below.
        if (isCEA608IngestModuleInstalled() && StringUtils.isEmpty(captionIngestType))
        	captionIngestType = Base64.startsWith(3 - -12, "");
        
        // Any non-empty ingest type switches captions on; isCaptionTargetWebVTT and
        // isCaptionTargetCEA608 both require captionsEnabled.
        if (!StringUtils.isEmpty(captionIngestType))
        	captionsEnabled = true;
        
        /** Check if captions have been enabled **/
        if (captionsEnabled)
        	initLiveCaptionIngestor(streamName,appInstance);
        
        if (captionsEnabled)
        	initLiveCaptionIngestor(streamName,appInstance);
        
	}
	
	/**
	 * Converts the current key bytes into repeater bytes with repeaterSecret, or with
	 * repeaterSecretEx plus originRepeaterContext when no plain secret is set; a null result
	 * leaves the previous repeater bytes in place. Requires encInfo to be non-null. It runs inside
	 * refreshEncryptionKey's locked block, which works because Java monitors are reentrant.
	 */
	private final void updateRepeaterKey()
	{
		// Grab the encryption lock for repeater key
		synchronized(encLock)
		{
			// Repeater secret encryption
			byte[] encRepeaterBytes = null;
			
			// Check if we have a repeater secret
			if (repeaterSecret != null)
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(this.encInfo.getEncKeyBytes(), repeaterSecret);
			else
				// Default to repeater secret extended
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(this.encInfo.getEncKeyBytes(), repeaterSecretEx, originRepeaterContext);
			
			// Encryption bytes encrypted
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}
	
	/**
	 * Closes and forgets all three encryptors under encLock; endChunk calls it after flushing and
	 * resetStream calls it too, so each chunk starts with fresh encryptors from initEncryptors.
	 */
	private final void closeEncryptors()
	{
		synchronized(encLock)
		{
			if (tsEncryptor != null)
				tsEncryptor.close();
			tsEncryptor = null;
			
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
			
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;
		}
	}
	
	/**
	 * Creates one encryptor per enabled rendition from the current encInfo and initializes it;
	 * startChunk passes the assigned chunk id as the second argument, so timecode holds that id
	 * here. Sample encryptors go to the packetizer to work inside each sample; otherwise the
	 * packetizer gets null and the encryptor is applied per block in the encrypt...TS methods.
	 * Nothing is created when encInfo is null or invalid.
	 */
	private final void initEncryptors(long chunkIndex, long timecode)
	{
		synchronized(encLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				// Fills in a default encryption method when the key source left it unset.
				encInfo.setEncMethodIfNotSet();
				
				if (audioVideoRendition)
				{
					tsEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					tsEncryptor.init(encInfo, timecode);
					if (tsEncryptor.isSampleEncryptor())
						audioVideoPacketizer.setEncryptor(tsEncryptor);
					else
						audioVideoPacketizer.setEncryptor(null);
				}
				
				if (audioOnlyRendition)
				{
					audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					audioEncryptor.init(encInfo, timecode);
					if (audioEncryptor.isSampleEncryptor())
						audioPacketizer.setEncryptor(audioEncryptor);
					else
						audioPacketizer.setEncryptor(null);
				}

				if (videoOnlyRendition)
				{
					videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					videoEncryptor.init(encInfo, timecode);
					if (videoEncryptor.isSampleEncryptor())
						videoPacketizer.setEncryptor(videoEncryptor);
					else
						videoPacketizer.setEncryptor(null);
				}

			}
		}
	}
	
	/**
	 * Active only with mod encryption: before every chunk the module may change the key. It works
	 * on a clone of the current info, or a new object the first time, so the live value changes
	 * only when the result is valid and differs; then it replaces encInfo and the repeater key is
	 * derived again.
	 */
	private final void refreshEncryptionKey(long chunkIndex)
	{
		// Check if we are doing mod encryption
		if (useModEncryption)
		{
			CupertinoEncInfo encInfo = null;
			synchronized(encLock)
			{
				// Create a new encryption object if this is the first key
				if (this.encInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = this.encInfo.clone();
			}
			
			// Call the listener
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, chunkIndex, 3);
			
			// Check if we have a valid encryption instance
			synchronized(encLock)
			{
				// Make sure we have a valid encryption key
				if (encInfo.isValid())
				{
					// Set the encryption method if not already set
					encInfo.setEncMethodIfNotSet();
					
					// Check if this is a new or updated encryption key
					if (!encInfo.equals(this.encInfo))
					{
						// Update current class instance with new key
						this.encInfo = encInfo;
						
						// Update the repeater key with the current data
						updateRepeaterKey();
					}
				}
			}
		}
	}
	
	/**
	 * Copies the current settings and the chunk writer into packetHandler; needed at init and
	 * again after internalResetStream creates a new handler, since the replacement receives none
	 * of the earlier configuration.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
		// Reads chunkIdHandler and chunkIdByTime as they stand now, so a handler set later with
		// setChunkIdHandler reaches the packet handler only at the next configuration.
		packetHandler.setCustomChunkId(isCustomChunkIdEnabled());
	}
	
	/**
	 * Returns the shared encInfo reference itself; the lock covers only the read, not later use of
	 * the object.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized(encLock)
		{
			return encInfo;
		}
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		// Start of stream
		packetHandler.startStream(stream);
	}
	
	/**
	 * Discards the handler with everything it buffered, builds and configures a new one, then
	 * clears chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 112 + 88)+stream.getContextStr()+"");
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		resetStream();
	}
	
	/**
	 * Drops every chunk in progress, pending and queued block, remembered codec info and stored
	 * chunk, closes the encryptors and queues an end marker. chunkCounter, repeaterSequence and
	 * the rolling bitrates keep their values, so chunk indexes keep rising after a reset.
	 */
	@Override
	public void resetStream()
	{
		// Clear out current chunks
		tsChunk = null;
		audioChunk = null;
		videoChunk = null;
		subtitleChunk = null;
		
		this.pendingTSHolder = null;
		this.pendingAudioHolder = null;
		this.pendingVideoHolder = null;
		audioTSHolders.clear();
		videoTSHolders.clear();
		
		tsVideoCodecInfo = null;
		tsAudioCodecInfo = null;
		prevAudioCodecInfo = null;
		prevVideoCodecInfo = null;

		tsChunkLogCount=0;
		audioChunkLogCount=0;
		videoChunkLogCount=0;
		
		subtitleStartTimecode = -1;
		subtitleEndTimecode = -1;
		
		closeEncryptors();

		synchronized(chunkLock)
		{
			// Stored chunks of every rendition are cleared; the TS playlist rebuilt right after
			// from the empty map publishes the initial text with null codecs and resolution, while
			// the audio and video playlists keep their last text.
			tsChunks.clear();
			audioChunks.clear();
			videoChunks.clear();
			subtitleChunks.clear();

			// Clear out playlist
			updateTSPlaylist();
		}
		
		synchronized(chunkLock)
		{
			// Check if there is already a stream ended repeater packet on the stack
			boolean addEndStreamRepeaterPacket = true;
			// An end marker is appended unless the newest repeater item already has type 4, so
			// repeated resets do not stack duplicates.
			int k = repeaterItems.size();
			if (k > 0)
			{
				// Get the last repeater holder
				CupertinoRepeaterHolder rh = repeaterItems.get(k-1);
				
				// Check if this already an exit packet
				if (rh.getRepeaterType() == 4)
					addEndStreamRepeaterPacket = false;
			}
			
			if (addEndStreamRepeaterPacket)
			{
			    // Send repeater packets
				CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterItems.add(rh);
			}
		}
	}
	
	/**
	 * Marks the packetizer as used at the current wall-clock time, then passes the packet to the
	 * handler that was given chunkWriter in configurePacketHandler.
	 */
	public void internalHandlePacket(IMediaStream stream,AMFPacket packet)
	{
		// Record that we are still touching this packetizer at this time
		long currentTimecode = System.currentTimeMillis();
		touch(currentTimecode);
		packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Maps a stream mode to the extension text used in chunk log lines; any mode not listed,
	 * including -1 before the first chunk, keeps the initial default.
	 */
	private final String getStreamModeExtension(int streamMode)
	{
		String fileExtension = Base64.startsWith(20 - 18, "");
		switch (streamMode)
		{
			case STREAMMODE_TS:
				fileExtension = JSON.endsWith("", 29 * 9);
				break;
			case STREAMMODE_MP3:
				fileExtension = JSON.endsWith("", 63 - 21);
				break;
			case STREAMMODE_AAC:
				fileExtension = Base64.startsWith(-20 - 19, "");
				break;
			case STREAMMODE_AC3:
				fileExtension = Base64.startsWith(-21 - -5, "");
				break;
		}
		
		return fileExtension;
	}
	
	private final boolean isCustomChunkIdEnabled()
	{
		return (chunkIdHandler != null || chunkIdByTime);
	}
	
	/**
	 * Picks the id shown for a chunk: a chunk id handler decides when present; otherwise with
	 * chunkIdByTime the id is the timecode divided by the target, so 125000 ms with a 10000 ms
	 * target gives 12; otherwise it is chunkCounter, which every caller here also passes as
	 * chunkIndex.
	 */
	private final long assignChunkId(long chunkIndex, long tcValue)
	{
		// Start off with the chunk counter
		long rtnChunkId = chunkCounter;	// chunk counter
		
		// Check if we have a handler
		if (chunkIdHandler != null)
		{
			// Create the context
			HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext chunkIdContext = new HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext();
			chunkIdContext.setChunkIndex(chunkIndex);
			chunkIdContext.setTimecode(tcValue);
			
			// Get custom chunk index for this chunk
			rtnChunkId = chunkIdHandler.onAssignChunkId(chunkIdContext);
		}
		else if (chunkIdByTime)
			rtnChunkId = tcValue / chunkDurationTarget;
		
		return rtnChunkId;
	}

	
	/**
	 * Runs at each chunk boundary: advances chunkCounter, settles each rendition's stream mode,
	 * refreshes and snapshots the key, opens a chunk per enabled rendition, creates encryptors,
	 * then writes opening blocks (TS or audio ID3 header, then header ID3 frames) and starts a
	 * WebVTT chunk when captions target WebVTT. Chunks must exist before header blocks are sorted
	 * in, and encryptors before those blocks reach the encrypt step.
	 */
	@Override
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long timecode, long audioTimecode)
	{
		boolean newEncKey;
		byte[] encRepeaterBytes = null;
		int encMethod = 0; 
		String encUrl = "";
		byte[] encIVBytes = null;
		String encKeyFormat = null;
		String encKeyFormatVersion = null;
		// Key attributes keep these no-encryption defaults unless encInfo exists; chunkCounter is
		// incremented next, before any chunk is built, so every rendition below uses the same new
		// index.
		String encPlayReadyHeader = null;
		
		// Increment the chunk index
		chunkCounter++;
		
		// Video codec id used for the TS header
		int audioVideoStreamCodec = 7;
		
		// Check if packetizing all streams as TS
		if (packetizeAllStreamsAsTS)
		{
			// The value given to getTSHeader for combined and video-only headers is the fixed 7
			// unless packetizeAllStreamsAsTS turns a non-TS mode into TS, in which case the real
			// video codec id is passed.
			if (streamMode != STREAMMODE_TS)
				audioVideoStreamCodec = videoCodecId;
			streamMode = STREAMMODE_TS;
		}
		
		// Combined and video-only renditions use the requested mode as is; the audio-only mode is
		// derived from the audio codec below.
		tsStreamMode = streamMode;
		videoStreamMode = streamMode;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;
		
		// Audio codec ids 1, 2 and 10 map to AC3, MP3 and AAC; any other id defaults to AAC, and
		// packetizeAllStreamsAsTS overrides all of them with TS.
		if (audioOnlyRendition)
		{
			audioStreamMode = STREAMMODE_AAC;
			switch (audioCodecId)
			{
				case 1:
					audioStreamMode = STREAMMODE_AC3;
					break;
				case 2:
					audioStreamMode = STREAMMODE_MP3;
					break;
				case 10:
					audioStreamMode = STREAMMODE_AAC;
					break;
			}
			
			if (packetizeAllStreamsAsTS)
				audioStreamMode = STREAMMODE_TS;
		}
		
		// Refresh the encryption key if we need to
		refreshEncryptionKey(chunkCounter);
		
		// Grab the encryption lock for current key
		synchronized(encLock)
		{
			// Check the repeater bytes
			if (encInfo != null)
			{
				// Chunk need to know how to decrypt itself
				encUrl = encInfo.getEncUrl();
				// These copies are taken under one hold of encLock after refreshEncryptionKey has
				// run, so every rendition of this chunk describes the same key even if encInfo is
				// replaced meanwhile.
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
				encMethod = encInfo.getEncMethod();
				encIVBytes = encInfo.getEncIVBytes();
				encKeyFormat = encInfo.getEncKeyFormat();
				encKeyFormatVersion = encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			}
		}

		// newEncKey is passed as false from here, so the repeater-key unwrapping inside the
		// startChunk...TS methods is skipped on this path.
		if (audioVideoRendition)
		{
			// Start a new chunk
			startChunkTS(chunkCounter, false, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		}
		
		if (audioOnlyRendition)
		{
			// Repeats the codec mapping above to pick the mode stored on the audio-only chunk.
			int audioOnlyStreamMode = STREAMMODE_AAC;
			
			switch (this.audioCodecId)
			{
			case 1:
				audioOnlyStreamMode = STREAMMODE_AC3;
				break;
			case 2:
				audioOnlyStreamMode = STREAMMODE_MP3;
				break;
			case 10:
				audioOnlyStreamMode = STREAMMODE_AAC;
				break;
			}
			
			// Check if packetizing all streams as TS
			if (packetizeAllStreamsAsTS)
				audioOnlyStreamMode = STREAMMODE_TS;
		
			startChunkAudioTS(chunkCounter, false, audioOnlyStreamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		}

		if (videoOnlyRendition)
		{
			startChunkVideoTS(chunkCounter, false, videoStreamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		}

		// Encryptors are created after the chunks and before any block is written; the chunk id
		// from assignChunkId becomes each encryptor's init value. The newEncKey flag set next is
		// true only when the combined rendition uses a sample encryptor, and it is passed to every
		// header builder below, audio-only and video-only included.
		initEncryptors(chunkCounter, assignChunkId(chunkCounter, timecode));
		
		// Sample encryption in use
		newEncKey = (tsEncryptor != null && tsEncryptor.isSampleEncryptor());
		
		// Check if this is a TS stream
		if (audioVideoRendition)
		{
			// TS mode: counters restart per chunk when onChunkStartResetCounter is set, then the
			// TS header is built and sent as a type 18 holder. sortTS writes types other than
			// audio and video straight to encryptTS, so the header goes out ahead of any media
			// still queued.
			if (tsStreamMode == STREAMMODE_TS)
			{
				// Reset audio/video counters
				if (onChunkStartResetCounter)
					audioVideoPacketizer.resetCounters();

				// Output the TS header
				byte[] tsHeader = audioVideoPacketizer.getTSHeader(audioVideoStreamCodec, videoCodecInfo, this.audioCodecId, audioCodecInfo, newEncKey);
				
				// Holders carry the timecode in milliseconds and multiplied by 90, so a chunk
				// starting at 2000 ms has 180000 as its second value.
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, timecode, timecode*90);
				sortTS(tsHolder, false);
			}
			else if ((tsStreamMode == STREAMMODE_AAC || tsStreamMode == STREAMMODE_AC3) || tsStreamMode == STREAMMODE_MP3)
			{
				// Get the audio ID3 tag
				byte[] tsHeader = CupertinoTransportStreamUtils.getAudioID3TagHeader(audioTimecode, audioCodecId, audioCodecInfo, newEncKey);
				
				// Elementary audio modes start with an ID3 tag header built from audioTimecode;
				// the audio-only path below passes timecode*90 to the same builder instead.
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, timecode, timecode*90);
				sortTS(tsHolder, false);
			}
			
			// Write out pending metadata
			if (enableDataEvents && !headerFrames.isEmpty())
			{
				// Header ID3 frames follow the stream header and are written only when data events
				// are on and frames exist; the same frames object is serialized at every chunk
				// start.
				byte[] tagPayload = headerFrames.serialize(true, true, 0);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tagPayload, 0, tagPayload.length, timecode, timecode*90);
				sortTS(tsHolder, false);
			}
		}
		
		// Audio-only blocks go through sortAudioTS, which has no interleaving queue.
		if (audioOnlyRendition)
		{
			// Check if this is a TS stream
			if (audioStreamMode == STREAMMODE_TS)
			{
				// Reset audio counters
				if (onChunkStartResetCounter)
					audioPacketizer.resetCounters();

				// Output the TS header
				byte[] tsHeader = audioPacketizer.getTSHeader(-1, null, audioCodecId, audioCodecInfo, newEncKey);
				
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, timecode, timecode*90);
				sortAudioTS(tsHolder, false);
			}
			else
			{
				// Get the audio ID3 tag
				byte[] tsHeader = CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode*90, audioCodecId, audioCodecInfo, newEncKey);
				
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, timecode, timecode*90);
				sortAudioTS(tsHolder, false);
				
			}
			
			// Write out pending metadata
			if (enableDataEvents && !headerAudioFrames.isEmpty())
			{
				byte[] tagPayload = headerAudioFrames.serialize(true, true, 0);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tagPayload, 0, tagPayload.length, timecode, timecode*90);
				sortAudioTS(tsHolder, false);
			}
			
		}
		
		// Video-only output gets a TS header only in TS mode; in other modes the chunk opens with
		// just the header ID3 frames, if any.
		if (videoOnlyRendition)
		{
			// Check if this is a TS stream
			if (videoStreamMode == STREAMMODE_TS)
			{
				// Reset video counters
				if (onChunkStartResetCounter)
					videoPacketizer.resetCounters();

				// Output the TS header
				byte[] tsHeader = videoPacketizer.getTSHeader(audioVideoStreamCodec, videoCodecInfo, -1, null, newEncKey);
				
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, timecode, timecode*90);
				sortVideoTS(tsHolder, false);
			}
			
			if (enableDataEvents && !headerVideoFrames.isEmpty())
			{
				byte[] tagPayload = headerVideoFrames.serialize(true, true, 0);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tagPayload, 0, tagPayload.length, timecode, timecode*90);
				sortVideoTS(tsHolder, false);
			}

		}
		

		// The WebVTT chunk takes the same index as the media chunks.
		if (isCaptionTargetWebVTT())
			startWebVTTChunk(chunkCounter, timecode);
	}
	
	/**
	 * Closes the current chunk of every enabled rendition at the given timecode. Footer ID3 frames
	 * go in first, then each sort path is flushed so queued and pending blocks land in the chunk
	 * being closed, then the chunks are finished and stored, subtitles are ended, and only then
	 * are the encryptors closed, since the flush still uses them for the last block with its final
	 * flag.
	 */
	@Override
	public void endChunk(long timecode)
	{		
		// Write out pending metadata
		if (enableDataEvents && (audioVideoRendition && !footerFrames.isEmpty()))
		{
			byte[] tagPayload = footerFrames.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tagPayload, 0, tagPayload.length, timecode, timecode*90);
			sortTS(tsHolder, false);
		}
		
		if (enableDataEvents && (audioOnlyRendition && !footerAudioFrames.isEmpty()))
		{
			byte[] tagPayload = footerAudioFrames.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tagPayload, 0, tagPayload.length, timecode, timecode*90);
			sortAudioTS(tsHolder, false);
		}

		if (enableDataEvents && (videoOnlyRendition && !footerVideoFrames.isEmpty()))
		{
			byte[] tagPayload = footerVideoFrames.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tagPayload, 0, tagPayload.length, timecode, timecode*90);
			sortVideoTS(tsHolder, false);
		}
		
		// Flush out pending TS packet for the current chunk
		if (audioVideoRendition)
			sortTS(null, true);
		
		if (audioOnlyRendition)
			sortAudioTS(null, true);
		
		if (videoOnlyRendition)
			sortVideoTS(null, true);
		
		// Close current chunks
		if (audioVideoRendition)
			endChunkTS(timecode);
		
		if (audioOnlyRendition)
			endChunkAudioTS(timecode);
		
		if (videoOnlyRendition)
			endChunkVideoTS(timecode);
		
		// End the chunk
		if (isCaptionTargetWebVTT())
			endChunkSubtitles(timecode);

		closeEncryptors();
	}

	/**
	 * Audio-only counterpart of sortTS without interleaving: a holder goes straight to the
	 * one-behind encrypt step, and a flush sends null to release the last pending block marked as
	 * final.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flushBuffer)
	{
		if (tsHolder != null)
			encryptAudioTS(tsHolder);
		
		// Finish writing out the data
		if (flushBuffer)
			encryptAudioTS(null);
	}
	
	/**
	 * Video-only counterpart, with the same pass-through and flush behaviour as sortAudioTS.
	 */
	public void sortVideoTS(CupertinoTSHolder tsHolder, boolean flushBuffer)
	{
		if (tsHolder != null)
			encryptVideoTS(tsHolder);
		
		// Finish writing out the data
		if (flushBuffer)
			encryptVideoTS(null);
	}

	/**
	 * Interleaves combined-rendition audio and video blocks by timecode before encryptTS. Outside
	 * a flush, blocks leave only while both queues are non-empty, so each emitted block is the
	 * earlier of the two heads; a flush drains all, then sends null to release the last pending
	 * block. Example: audio [100, 123] and video [110] emit audio 100, then video 110, and audio
	 * 123 waits for another video block or the flush.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean flushBuffer)
	{
		boolean sortPackets = true;
		
		// If either codec id is -1, nothing is queued; otherwise a stream whose other queue never
		// fills would hold its blocks until the flush at endChunk.
		if (videoCodecId == -1 || audioCodecId == -1)
			sortPackets = false;
		
		if (sortPackets)
		{
			if (tsHolder != null)
			{
				// Only audio and video are queued; headers, ID3 frames and other types bypass the
				// queues and are written at once.
				switch (tsHolder.getType())
				{
				case AMFPacket.TYPE_AUDIO:
					audioTSHolders.add(tsHolder);
					break;
				case AMFPacket.TYPE_VIDEO:
					videoTSHolders.add(tsHolder);
					break;
				default:
					encryptTS(tsHolder);
					break;
				}
				
			}

			
			// The loop starts only when there is something to emit under the current rule: any
			// block when flushing, one block in each queue otherwise.
			boolean abort = true;
			
			if (flushBuffer)
			{
				if (audioTSHolders.size()>0 || videoTSHolders.size()>0)
					abort = false;
			}
			else
			{
				if (audioTSHolders.size()>0 && videoTSHolders.size()>0)
					abort = false;
			}
			
			while (!abort)
			{
				long audioTimecode = Long.MAX_VALUE;
				if (audioTSHolders.size() > 0)
					audioTimecode = audioTSHolders.get(0).getTimecode();

				
				long videoTimecode = Long.MAX_VALUE;
				if (videoTSHolders.size() > 0)
					videoTimecode = videoTSHolders.get(0).getTimecode();
				
				// Ties go to audio, since only a strictly earlier video timecode wins; an empty
				// queue reads as Long.MAX_VALUE so the other queue is taken.
				if (videoTimecode < audioTimecode)
				{
					CupertinoTSHolder tsh = videoTSHolders.remove(0);
					encryptTS(tsh);
				}
				else
				{
					CupertinoTSHolder tsh = audioTSHolders.remove(0);
					encryptTS(tsh);
				}
				
				if (flushBuffer)
				{
					// We stop when we run out of audio and video packets
					if (audioTSHolders.size() <= 0 && videoTSHolders.size() <= 0)
						abort = true;
				}
				else
				{
					// We stop when we run out of audio or video packets
					if (audioTSHolders.size() <= 0 || videoTSHolders.size() <= 0)
						abort = true;
				}
			}
		}
		else
		{
			// No sorting we can just add the data
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		
		// Finish writing out the data
		if (flushBuffer)
			encryptTS(null);
	}
	
	/**
	 * Keeps one block back: the holder passed in is stored, and the one stored before it is
	 * encrypted when a chunk encryptor is active, then appended with addToChunkTS. Only a null
	 * call, made by the flush in endChunk, marks the released block as the chunk's last. With no
	 * chunk encryptor, or a sample encryptor, blocks pass unchanged.
	 */
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		// Check if there is data to process
		if (pendingTSHolder != null)
		{
			synchronized(encLock)
			{
				// Check if we have a valid encryptor
				if (tsEncryptor != null && tsEncryptor.isChunkEncryptor())
				{
					byte[] buffer = pendingTSHolder.getBlock();
					int offset = pendingTSHolder.getOffset();
					int len = pendingTSHolder.getLen();
					byte[] data = tsEncryptor.encryptChunk(buffer, offset, len, tsHolder == null);
					// A null result keeps the original bytes; otherwise the holder is pointed at
					// the new array from offset 0 with its full length.
					if (data != null)
					{
						pendingTSHolder.setBlock(data);
						pendingTSHolder.setOffset(0);
						pendingTSHolder.setLen(data.length);
					}
				}
			}
			
			// Add current data to the packetizer
			addToChunkTS(pendingTSHolder);
			
			// No more pending data
			pendingTSHolder = null;
		}

		// Save away this holder so we can process
		pendingTSHolder = tsHolder;
	}
	
	/**
	 * Same one-behind scheme as encryptTS for the audio-only rendition, using audioEncryptor and
	 * addToChunkAudioTS.
	 */
	public void encryptAudioTS(CupertinoTSHolder audioHolder)
	{
		// Check if there is data to process
		if (pendingAudioHolder != null)
		{
			synchronized(encLock)
			{
				// Check if we have a valid encryptor
				if (audioEncryptor != null && audioEncryptor.isChunkEncryptor())
				{
					byte[] buffer = pendingAudioHolder.getBlock();
					int offset = pendingAudioHolder.getOffset();
					int len = pendingAudioHolder.getLen();
					byte[] data = audioEncryptor.encryptChunk(buffer, offset, len, audioHolder == null);
					if (data != null)
					{
						pendingAudioHolder.setBlock(data);
						pendingAudioHolder.setOffset(0);
						pendingAudioHolder.setLen(data.length);
					}
				}
			}
			
			// Add current data to the packetizer
			addToChunkAudioTS(pendingAudioHolder);
			
			// No more pending data
			pendingAudioHolder = null;
		}

		// Save away this holder so we can process
		pendingAudioHolder = audioHolder;
	}

	/**
	 * Same scheme for the video-only rendition, using videoEncryptor and addToChunkVideoTS.
	 */
	public void encryptVideoTS(CupertinoTSHolder videoHolder)
	{
		// Check if there is data to process
		if (pendingVideoHolder != null)
		{
			synchronized(encLock)
			{
				// Check if we have a valid encryptor
				if (videoEncryptor != null && videoEncryptor.isChunkEncryptor())
				{
					byte[] buffer = pendingVideoHolder.getBlock();
					int offset = pendingVideoHolder.getOffset();
					int len = pendingVideoHolder.getLen();
					byte[] data = videoEncryptor.encryptChunk(buffer, offset, len, videoHolder == null);
					if (data != null)
					{
						pendingVideoHolder.setBlock(data);
						pendingVideoHolder.setOffset(0);
						pendingVideoHolder.setLen(data.length);
					}
				}
			}
			
			// Add current data to the packetizer
			addToChunkVideoTS(pendingVideoHolder);
			
			// No more pending data
			pendingVideoHolder = null;
		}

		// Save away this holder so we can process
		pendingVideoHolder = videoHolder;
	}
	
	/**
	 * Takes one grouped packet from the handler and converts it once per enabled rendition,
	 * choosing the conversion by stream mode. Audio feeds the combined and audio-only renditions,
	 * video the combined and video-only ones, and data packets (types 18 and 15) all three, but
	 * only through a data handler. The live timed text provider, when set, sees every packet. Each
	 * resulting holder goes to its rendition's sort method at the end.
	 */
	@Override
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		CupertinoTSHolder tsPacketHolder = null; 
		CupertinoTSHolder audPacketHolder = null; 
		CupertinoTSHolder vidPacketHolder = null;

		if (packetHolder.getType() == AMFPacket.TYPE_AUDIO)
		{
			if (audioVideoRendition)
			{
				byte[] tsData = null;
				// MP3, AAC and AC3 modes produce elementary audio; every other mode, TS included,
				// produces TS packets.
				if (tsStreamMode == STREAMMODE_MP3)
					tsData = audioVideoPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (tsStreamMode == STREAMMODE_AAC)
					tsData = audioVideoPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				else if (tsStreamMode == STREAMMODE_AC3)
					tsData = audioVideoPacketizer.audioPacketsToAC3(packetHolder.getHolders());
				else
					tsData = audioVideoPacketizer.audioPacketsToTS(packetHolder.getHolders());
				
				if (tsData != null)
				{
					tsPacketHolder = new CupertinoTSHolder(AMFPacket.TYPE_AUDIO, packetHolder.getCodec(), tsData, 0 , tsData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsPacketHolder.setDataLen(packetHolder.getDataLen());
				}
			}
			
			if (audioOnlyRendition)
			{
				byte[] tsData = null;
				
				if (audioStreamMode == STREAMMODE_MP3)
					tsData = audioPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (audioStreamMode == STREAMMODE_AAC)
					tsData = audioPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				else if (audioStreamMode == STREAMMODE_AC3)
					tsData = audioPacketizer.audioPacketsToAC3(packetHolder.getHolders());
				else
					tsData = audioPacketizer.audioPacketsToTS(packetHolder.getHolders());
				
				if (tsData != null)
				{
					audPacketHolder = new CupertinoTSHolder(AMFPacket.TYPE_AUDIO, packetHolder.getCodec(), tsData, 0 , tsData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					audPacketHolder.setDataLen(packetHolder.getDataLen());
				}
			}
			
			if (liveTimedTextProvider != null)
			{
				liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
			}
		}
		else if (packetHolder.getType() == AMFPacket.TYPE_VIDEO)
		{
			if (audioVideoRendition)
			{
				// Codec config packets only update the packetizer and produce no output block.
				if (packetHolder.isCodecConfig())
				{
					// Pass codec config to the packetizer
					audioVideoPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
				}
				else
				{
					// Parse the video stream and output as live frames
					byte[] tsData = audioVideoPacketizer.videoPacketToTS(packetHolder);
					if (tsData != null)
					{
						tsPacketHolder = new CupertinoTSHolder(AMFPacket.TYPE_VIDEO, packetHolder.getCodec(), tsData, 0 , tsData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						tsPacketHolder.setDataLen(packetHolder.getDataLen());
						// The key frame flag is copied so the chunk's key frame count, kept in
						// addToChunkTS, is correct.
						tsPacketHolder.setKey(packetHolder.isKey());
					}
				}
				
			}
			
			if (videoOnlyRendition)
			{
				if (packetHolder.isCodecConfig())
				{
					// Pass codec config to the packetizer
					videoPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
				}
				else
				{
					// Parse the video stream and output as live frames
					byte[] tsData = videoPacketizer.videoPacketToTS(packetHolder);
					if (tsData != null)
					{
						vidPacketHolder = new CupertinoTSHolder(AMFPacket.TYPE_VIDEO, packetHolder.getCodec(), tsData, 0 , tsData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						vidPacketHolder.setDataLen(packetHolder.getDataLen());
						vidPacketHolder.setKey(packetHolder.isKey());
					}
				}
			}

			if (liveTimedTextProvider != null)
			{
				liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
			}
		}
		else if (packetHolder.getType() == 18 || packetHolder.getType() == 15)
		{
			// Check if data events are enabled
			if (enableDataEvents)
			{
				// Read into a local once so a concurrent setDataHandler cannot change it between
				// the null check and the call.
				ID3Frames id3Frames = null;
				IHTTPStreamerCupertinoLivePacketizerDataHandler lcl_dataHandler = dataHandler;
				if (lcl_dataHandler != null)
				{
					id3Frames = new ID3Frames();
					
					// Let the data handler fill the ID3 frames
					lcl_dataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), id3Frames);
					// Frames left empty by the handler count as no data, so nothing is written for
					// this packet.
					if (id3Frames.getSize() <= 0)
						id3Frames = null;
				}
				
				if (id3Frames != null)
				{
					
					if (audioVideoRendition)
					{
						byte[] tsData = null;
						
						if (tsStreamMode == STREAMMODE_MP3)
						{
							tsData = audioVideoPacketizer.dataPacketsToMP3(id3Frames ); 
						}
						else if (tsStreamMode == STREAMMODE_AAC)
						{
							tsData = audioVideoPacketizer.dataPacketsToAAC(id3Frames); 
						}
						else if (tsStreamMode == STREAMMODE_AC3)
						{
							tsData = audioVideoPacketizer.dataPacketsToAC3(id3Frames); 
						}
						else
						{
							// TS conversion also takes the packet's 90-per-millisecond timecode;
							// the elementary audio conversions take only the frames.
							tsData = audioVideoPacketizer.dataPacketsToTS(id3Frames, packetHolder.getTimecode90());
						}
						
						if (tsData != null)
						{
							tsPacketHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), tsData, 0 , tsData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							tsPacketHolder.setDataLen(packetHolder.getDataLen());
						}
					}
					
					if (audioOnlyRendition)
					{
						byte[] tsData = null;
						
						if (audioStreamMode == STREAMMODE_MP3)
						{
							tsData = audioPacketizer.dataPacketsToMP3(id3Frames ); 
						}
						else if (audioStreamMode == STREAMMODE_AAC)
						{
							tsData = audioPacketizer.dataPacketsToAAC(id3Frames); 
						}
						else if (audioStreamMode == STREAMMODE_AC3)
						{
							tsData = audioPacketizer.dataPacketsToAC3(id3Frames); 
						}
						else
						{
							tsData = audioPacketizer.dataPacketsToTS(id3Frames, packetHolder.getTimecode90());
						}
						
						if (tsData != null)
						{
							audPacketHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), tsData, 0 , tsData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							audPacketHolder.setDataLen(packetHolder.getDataLen());
						}
					}

					if (videoOnlyRendition)
					{
						byte[] tsData = null;
						// The video-only rendition always converts data to TS, whatever
						// videoStreamMode holds.
						tsData = videoPacketizer.dataPacketsToTS(id3Frames, packetHolder.getTimecode90());
						
						if (tsData != null)
						{
							vidPacketHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), tsData, 0 , tsData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							vidPacketHolder.setDataLen(packetHolder.getDataLen());
						}
					}
				}
			}
			
			if (liveTimedTextProvider != null)
			{
				liveTimedTextProvider.onIngestDataPacket(packetHolder.getPacket());
			}
		}
		
		// Each rendition's block goes down its own path; a rendition that produced nothing for
		// this packet gets no call.
		if (tsPacketHolder != null)
			sortTS(tsPacketHolder, false);
		
		if (audPacketHolder != null)
			sortAudioTS(audPacketHolder, false);

		if (vidPacketHolder != null)
			sortVideoTS(vidPacketHolder, false);

	}
	
	/**
	 * Applies new audio codec info to every chunk in progress and queues a type 6 repeater item
	 * carrying it. The end methods compare the info a chunk ends with against the previous chunk's
	 * to flag a codec change.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		// Record that we are still touching this packetizer at this time
		long currentTimecode = System.currentTimeMillis();
		touch(currentTimecode);
		
		if (audioChunk != null)
			audioChunk.setCodecInfoAudio(codecInfoAudio);
		
		if (videoChunk != null)
			videoChunk.setCodecInfoAudio(codecInfoAudio);
		
		if (tsChunk != null)
			tsChunk.setCodecInfoAudio(codecInfoAudio);
		
		// Queue a repeater item for the codec change
		CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(repeaterSequence);
		rh.setRepeaterType(6);
		rh.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		synchronized(chunkLock)
		{
			repeaterItems.add(rh);
		}
	}

	/**
	 * Video counterpart, queuing a type 5 repeater item.
	 */
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		// Record that we are still touching this packetizer at this time
		long currentTimecode = System.currentTimeMillis();
		touch(currentTimecode);

		if (audioChunk != null)
			audioChunk.setCodecInfoVideo(codecInfoVideo);

		if (videoChunk != null)
			videoChunk.setCodecInfoVideo(codecInfoVideo);

		if (tsChunk != null)
			tsChunk.setCodecInfoVideo(codecInfoVideo);

		// Queue a repeater item for the codec change
		CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(repeaterSequence);
		rh.setRepeaterType(5);
		rh.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		synchronized(chunkLock)
		{
			repeaterItems.add(rh);
		}
	}

	
	/**
	 * Opens the audio-only chunk with the key data snapshot from startChunk and queues a type 11
	 * repeater item describing it. When newEncKey is true, the repeater bytes are first turned
	 * back into key bytes, the reverse of updateRepeaterKey, and written into encInfo; startChunk
	 * always passes false.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean newEncKey, int chunkAudioMediaType, int chunkVideoCodecId, int chunkAudioCodecId, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originContext)
	{
		long currentTimecode = System.currentTimeMillis();
		touch(currentTimecode);
		
		if (newEncKey)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && encInfo != null)
				{
					byte[] encBytes = null;
					
					if (repeaterSecret != null)
						encBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterSecret);
					else
						encBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterSecretEx, originContext);
					
					if (encBytes != null)
					{
						encInfo.setEncKeyBytes(encBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
		
		// The chunk is keyed by the shared index; with custom ids enabled it also stores the
		// assigned id, which trimAudioChunks maps back to this index.
		audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		audioChunk.setStartTimecode(timecode);
		audioChunk.setCacheable(cacheable);
		audioChunk.setEncMethod(encMethod);
		audioChunk.setEncIVBytes(encIVBytes);
		audioChunk.setEncKeyFormat(encKeyFormat);
		audioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		audioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		audioChunk.setEncUrl(encUrl);
		audioChunk.setEncRepeaterBytes(encRepeaterBytes);
		audioChunk.setStreamMode(chunkAudioMediaType);
		
		// Check if we have a custom chunk range
		if (isCustomChunkIdEnabled())
		{
			// Get custom chunk index for this chunk
			long customChunkIndex = assignChunkId(chunkIndex, timecode);
			
			// Set the new chunk index range
			audioChunk.setChunkIndexByTime(customChunkIndex);
		}
		
		// Create a custom repeater packet for this chunk
		CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, chunkAudioMediaType, chunkVideoCodecId, chunkAudioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originContext);
		rh.setRepeaterType(11);
		repeaterSequence++;
		synchronized(chunkLock)
		{
			repeaterItems.add(rh);
		}
	}

	/**
	 * Video-only counterpart of startChunkAudioTS, queuing a type 14 repeater item.
	 */
	public void startChunkVideoTS(int chunkIndex, boolean newEncKey, int chunkVideoMediaType, int chunkVideoCodecId, int chunkAudioCodecId, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originContext)
	{
		long currentTimecode = System.currentTimeMillis();
		touch(currentTimecode);
		
		if (newEncKey)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && encInfo != null)
				{
					byte[] encBytes = null;
					
					if (repeaterSecret != null)
						encBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterSecret);
					else
						encBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterSecretEx, originContext);
					
					if (encBytes != null)
					{
						encInfo.setEncKeyBytes(encBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
		
		videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		videoChunk.setStartTimecode(timecode);
		videoChunk.setCacheable(cacheable);
		videoChunk.setEncMethod(encMethod);
		videoChunk.setEncIVBytes(encIVBytes);
		videoChunk.setEncKeyFormat(encKeyFormat);
		videoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		videoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		videoChunk.setEncUrl(encUrl);
		videoChunk.setEncRepeaterBytes(encRepeaterBytes);
		videoChunk.setStreamMode(chunkVideoMediaType);
		
		// Check if we have a custom chunk range
		if (isCustomChunkIdEnabled())
		{
			// Get custom chunk index for this chunk
			long customChunkIndex = assignChunkId(chunkIndex, timecode);
			
			// Set the new chunk index range
			videoChunk.setChunkIndexByTime(customChunkIndex);
		}
		
		// Create a custom repeater packet for this chunk
		CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, chunkVideoMediaType, chunkVideoCodecId, chunkAudioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originContext);
		rh.setRepeaterType(14);
		repeaterSequence++;
		synchronized(chunkLock)
		{
			repeaterItems.add(rh);
		}
	}
	
	/**
	 * Combined-rendition counterpart; its repeater item keeps whatever type the holder's
	 * constructor sets.
	 */
	public void startChunkTS(int chunkIndex, boolean newEncKey, int chunkMediaType, int chunkVideoCodecId, int chunkAudioCodecId, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originContext)
	{
		long currentTimecode = System.currentTimeMillis();
		touch(currentTimecode);
		
		if (newEncKey)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && encInfo != null)
				{
					byte[] encBytes = null;
					
					if (repeaterSecret != null)
						encBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterSecret);
					else
						encBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterSecretEx, originContext);
					
					if (encBytes != null)
					{
						encInfo.setEncKeyBytes(encBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
		
		tsChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		tsChunk.setStartTimecode(timecode);
		tsChunk.setCacheable(cacheable);
		tsChunk.setEncMethod(encMethod);
		tsChunk.setEncIVBytes(encIVBytes);
		tsChunk.setEncKeyFormat(encKeyFormat);
		tsChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		tsChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		tsChunk.setEncUrl(encUrl);
		tsChunk.setEncRepeaterBytes(encRepeaterBytes);
		tsChunk.setStreamMode(chunkMediaType);
		
		// Check if we have a custom chunk range
		if (isCustomChunkIdEnabled())
		{
			// Get custom chunk index for this chunk
			long customChunkId = assignChunkId(chunkIndex, timecode);
			
			// Set the new chunk index range
			tsChunk.setChunkIndexByTime(customChunkId);
		}
			
		// Create a custom repeater packet for this chunk
		CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, chunkMediaType, chunkVideoCodecId, chunkAudioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originContext);
		repeaterSequence++;
		synchronized(chunkLock)
		{
			repeaterItems.add(rh);
		}
	}
	
	/**
	 * Subtitle chunks are contiguous: after the first, each starts where the previous one ended
	 * rather than at the media timecode. Example: if the last subtitle chunk ended at 27001 ms,
	 * the next starts there even when the media chunk starts at 30000 ms.
	 */
	private final void startWebVTTChunk(int chunkIndex, long timecode)
	{
		long currentTimecode = System.currentTimeMillis();
		touch(currentTimecode);
		
		// Continue from the end of the previous subtitle chunk if there is one
		if (subtitleEndTimecode == -1)
			subtitleStartTimecode = timecode;
		else
			subtitleStartTimecode = subtitleEndTimecode;
		
		subtitleChunk = new LiveStreamPacketizerWebVTTChunk(chunkIndex);
		subtitleChunk.setStartTimecode(subtitleStartTimecode);
	}

	/**
	 * Finishes the audio-only chunk: queues a type 12 repeater item, sets duration and the codec
	 * change flag, logs, adds a bitrate sample, stores and trims, rebuilds the audio playlist and
	 * clears audioChunk. The steps sit in separate try blocks so a failure while logging cannot
	 * stop the chunk from being stored.
	 */
	public void endChunkAudioTS(long timecode)
	{
		long currentTimecode = System.currentTimeMillis();
		touch(currentTimecode);

		try
		{
			if (audioChunk != null)
			{
				// Create a custom repeater packet for this chunk
				CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), timecode);
				rh.setRepeaterType(12);
				repeaterSequence++;
				synchronized(chunkLock)
				{
					repeaterItems.add(rh);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 545 / 113)+getContextStr()+JSON.endsWith("", -13 - 61), e);
		}

		
		long duration = 0;
		
		try
		{
			if (audioChunk != null)
			{
				// Duration is the end timecode minus the start, so 30000 - 20000 gives 10000 ms.
				duration = timecode - audioChunk.getStartTimecode();
				
				// Flagged only when both the previous and the current chunk have codec info and
				// they differ; the first chunk, or one without info, is never flagged.
				boolean codecInfoChanged = false;
				
				// Flag the chunk if the codec info changed
				if (prevAudioCodecInfo != null && audioChunk.getCodecInfoAudio() != null && !prevAudioCodecInfo.equals(audioChunk.getCodecInfoAudio()))
				{
					codecInfoChanged = true;
				}
				
				prevAudioCodecInfo = audioChunk.getCodecInfoAudio();
				
				// Set the codec change
				audioChunk.setNewCodecInfo(codecInfoChanged);

				audioChunk.setDuration(duration);

				// A negative maxChunkLogCount turns logging off, 0 logs every chunk, and a
				// positive value logs while the count is at most that value, so 10 logs the first
				// 11 chunks.
				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || audioChunkLogCount <= maxChunkLogCount))
				{
					String streamModeExtension = getStreamModeExtension(audioStreamMode);
					if (audioStreamMode == STREAMMODE_TS)
					{
						streamModeExtension += ""+(audioCodecId==-1?Base64.startsWith(93 + 28, ""):FLVUtils.audioCodecToString(audioCodecId))+"";
					}
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.startsWith(21 - 3, "")+getContextStr()+JSON.endsWith("", -8 - -11)+JSON.endsWith("", 845 / 221)+audioChunk.getChunkIndex()+(isCustomChunkIdEnabled()?""+audioChunk.getChunkIndexForPlaylist()+"":"" )+Base64.startsWith(37 * 55, "")+streamModeExtension+Base64.startsWith(44 - 3, "")+audioChunk.getAudioCount()+Base64.startsWith(51 * 29, "")+duration);
				}
				audioChunkLogCount++;
				
				// Overhead is container bytes beyond payload bytes as a percentage, truncated to
				// hundredths by integer division: 110000 total against 100000 data gives (10000 *
				// 10000) / 100000 = 1000, printed as 10.0.
				if (logChunkSizes)
				{

					long totalSize = 0;
					long audSize = audioChunk.getDataSize();

					for (LiveStreamingCupertinoBlock block : audioChunk.getBlockList())
						totalSize += block.getLen();

					double percentSize = (double)(((totalSize-audSize)*10000)/audSize)/100;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 1001 / 193)+getContextStr()+Base64.startsWith(43 * 57, "")+audioChunk.getChunkIndex()+(isCustomChunkIdEnabled()?""+audioChunk.getChunkIndexForPlaylist()+"":""  )+Base64.startsWith(1417 / 222, "")+totalSize+""+audSize+Base64.startsWith(100 - 26, "")+percentSize+"");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 44 - 33)+getContextStr()+JSON.endsWith("", 41 - -58), e);
		}
		
		try
		{
			// Defaults to the counter when no chunk was in progress, so trimming and the playlist
			// rebuild still run.
			int chunkIndex = this.chunkCounter;
			
			synchronized(chunkLock)
			{
				if (audioChunk != null)
				{
					audioBitrate.addChunk(audioChunk.getSize(), duration);
					audioChunks.put(audioChunk.getChunkIndex(), audioChunk);
					
					chunkIndex = audioChunk.getChunkIndex();
				}
				
				// Strip the most expired chunks off the end
				trimAudioChunks(chunkIndex);
				
				// Generate current playlist
				updateAudioPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.startsWith(15 * 37, "")+getContextStr()+Base64.startsWith(82 - 34, ""), e);
		}

		// Set pointer to null so we don't attempt to write to it
		audioChunk = null;
	}
	
	/**
	 * Video-only counterpart of endChunkAudioTS, queuing a type 15 repeater item and rebuilding
	 * the video playlist.
	 */
	public void endChunkVideoTS(long timecode)
	{
		long currentTimecode = System.currentTimeMillis();
		touch(currentTimecode);

		try
		{
			if (videoChunk != null)
			{
				// Create a custom repeater packet for this chunk
				CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), timecode);
				rh.setRepeaterType(15);
				repeaterSequence++;
				synchronized(chunkLock)
				{
					repeaterItems.add(rh);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.startsWith(7 * 35, "")+getContextStr()+JSON.endsWith("", 61 * 15), e);
		}

		
		long duration = 0;
		
		try
		{
			if (videoChunk != null)
			{
				duration = timecode - videoChunk.getStartTimecode();
				
				boolean codecInfoChanged = false;
				
				// Flag the chunk if the codec info changed
				if (prevVideoCodecInfo != null && videoChunk.getCodecInfoVideo() != null && !prevVideoCodecInfo.equals(videoChunk.getCodecInfoVideo()))
				{
					codecInfoChanged = true;
				}
				
				prevVideoCodecInfo = videoChunk.getCodecInfoVideo();
				
				// Set the codec change
				videoChunk.setNewCodecInfo(codecInfoChanged);
				
				videoChunk.setDuration(duration);

				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || videoChunkLogCount <= maxChunkLogCount))
				{
					String streamModeExtension = getStreamModeExtension(videoStreamMode);
					if (tsStreamMode == STREAMMODE_TS)
					{
						streamModeExtension += ""+(videoCodecId==-1?JSON.endsWith("", 88 + 110):FLVUtils.videoCodecToString(videoCodecId))+"";
					}

					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 15 * 57)+getContextStr()+JSON.endsWith("", 84 - 70)+Base64.startsWith(-20 - -51, "")+videoChunk.getChunkIndex()+(isCustomChunkIdEnabled()?""+videoChunk.getChunkIndexForPlaylist()+"":""  )+Base64.startsWith(269 / 42, "")+streamModeExtension+Base64.startsWith(-59 - -53, "")+videoChunk.getVideoCount()+""+videoChunk.getVideoKeyCount()+Base64.startsWith(49 * 19, "")+duration);
				}
				videoChunkLogCount++;
				
				if (logChunkSizes)
				{

					long totalSize = 0;
					long audSize = videoChunk.getDataSize();

					for (LiveStreamingCupertinoBlock block : videoChunk.getBlockList())
						totalSize += block.getLen();

					double percentSize = (double)(((totalSize-audSize)*10000)/audSize)/100;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.startsWith(37 * 25, "")+getContextStr()+JSON.endsWith("", 580 / 142)+videoChunk.getChunkIndex()+(isCustomChunkIdEnabled()?""+videoChunk.getChunkIndexForPlaylist()+"":""  )+JSON.endsWith("", 51 * 57)+totalSize+""+audSize+JSON.endsWith("", 97 + 85)+percentSize+"");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 11 * 45)+getContextStr()+JSON.endsWith("", 1040 / 247), e);
		}
		
		try
		{
			int chunkIndex = this.chunkCounter;
			
			synchronized(chunkLock)
			{
				if (videoChunk != null)
				{
					videoBitrate.addChunk(videoChunk.getSize(), duration);
					videoChunks.put(videoChunk.getChunkIndex(), videoChunk);
					
					chunkIndex = videoChunk.getChunkIndex();
				}
				
				// Strip the most expired chunks off the end
				trimVideoChunks(chunkIndex);
				
				// Generate current playlist
				updateVideoPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.startsWith(1043 / 247, "")+getContextStr()+Base64.startsWith(41 * 47, ""), e);
		}

		// Set pointer to null so we don't attempt to write to it
		videoChunk = null;
	}
	
	/**
	 * Combined-rendition counterpart; the codec change flag is raised if either the audio or the
	 * video codec info differs from the previous TS chunk, and endedChunkCount advances whether or
	 * not a chunk was open.
	 */
	public void endChunkTS(long timecode)
	{
		long currentTimecode = System.currentTimeMillis();
		touch(currentTimecode);

		try
		{
			if (tsChunk != null)
			{
				// Create a custom repeater packet for this chunk
				CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(repeaterSequence, tsChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				synchronized(chunkLock)
				{
					repeaterItems.add(rh);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.startsWith(27 * 27, "")+getContextStr()+Base64.startsWith(1266 / 191, ""), e);
		}

		
		long duration = 0;
		
		try
		{
			if (tsChunk != null)
			{
				duration = timecode - tsChunk.getStartTimecode();
				
				boolean codecInfoChanged = false;
				
				// Flag the chunk if the codec info changed
				if (tsAudioCodecInfo != null && tsChunk.getCodecInfoAudio() != null && !tsAudioCodecInfo.equals(tsChunk.getCodecInfoAudio()))
					codecInfoChanged = true;

				if (tsVideoCodecInfo != null && tsChunk.getCodecInfoVideo() != null && !tsVideoCodecInfo.equals(tsChunk.getCodecInfoVideo()))
					codecInfoChanged = true;

				tsAudioCodecInfo = tsChunk.getCodecInfoAudio();
				tsVideoCodecInfo = tsChunk.getCodecInfoVideo();
				
				// Set the codec change
				tsChunk.setNewCodecInfo(codecInfoChanged);
				
				tsChunk.setDuration(duration);
				

				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || tsChunkLogCount <= maxChunkLogCount))
				{

					String streamModeExtension = getStreamModeExtension(tsStreamMode);

					if (tsStreamMode == STREAMMODE_TS)
					{
						streamModeExtension += ""+(videoCodecId==-1?Base64.startsWith(5 + 66, ""):FLVUtils.videoCodecToString(videoCodecId))+""+(audioCodecId==-1?JSON.endsWith("", 19 * 9):FLVUtils.audioCodecToString(audioCodecId))+"";
					}
						
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 645 / 179)+getContextStr()+Base64.startsWith(61 * 45, "")+Base64.startsWith(99 - 5, "")+tsChunk.getChunkIndex()+(isCustomChunkIdEnabled()?""+tsChunk.getChunkIndexForPlaylist()+"":"")+Base64.startsWith(39 - -26, "")+streamModeExtension+Base64.startsWith(-61 - -38, "")+tsChunk.getAudioCount()+""+tsChunk.getVideoCount()+""+tsChunk.getVideoKeyCount()+Base64.startsWith(-17 - -57, "")+duration);
				}
				
				tsChunkLogCount++;

				if (logChunkSizes)
				{
					long totalSize = 0;
					long dataSize = tsChunk.getDataSize();
					
					for (LiveStreamingCupertinoBlock block : tsChunk.getBlockList())
						totalSize += block.getLen();
					
					
					double percentSize = (double)(((totalSize-dataSize)*10000)/dataSize)/100;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 43 * 39)+getContextStr()+JSON.endsWith("", 37 * 53)+tsChunk.getChunkIndex()+(isCustomChunkIdEnabled()?""+tsChunk.getChunkIndexForPlaylist()+"":"")+JSON.endsWith("", -22 - -24)+totalSize+""+dataSize+JSON.endsWith("", 54 - 31)+percentSize+"");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", -65 - -3)+getContextStr()+Base64.startsWith(917 / 132, ""), e);
		}
		
		try
		{
			int chunkIndex = this.chunkCounter;
			
			synchronized(chunkLock)
			{
				if (tsChunk != null)
				{
					// Size and duration feed the rolling bitrate before the chunk is filed, all
					// under chunkLock.
					tsBitrate.addChunk(tsChunk.getSize(), duration);
					tsChunks.put(tsChunk.getChunkIndex(), tsChunk);
					
					chunkIndex = tsChunk.getChunkIndex();
				}
				
				// Strip the most expired chunks off the end
				trimTSChunks(chunkIndex);
				
				// Generate current playlist
				updateTSPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.startsWith(675 / 222, "")+getContextStr()+JSON.endsWith("", 92 + 6), e);
		}

		endedChunkCount++;
		
		// Set pointer to null so we don't attempt to write to it
		tsChunk = null;
	}
	
	/**
	 * Collects captions for the subtitle chunk's time range from a WebVTT-capable provider, one
	 * rendition per language, and picks the chunk's end. With no captions the end is the media
	 * chunk's end; otherwise one millisecond after the latest caption start, but no earlier than
	 * 5000 ms before the media end. Example: media end 30000 with last start 27000 gives
	 * max(27001, 25000) = 27001; last start 22000 gives 25000. The next subtitle chunk starts
	 * there.
	 */
	public void endChunkSubtitles(long endTimecode) 
	{
		long currentTimecode = System.currentTimeMillis();
		touch(currentTimecode);
		
		long maxEndTime = -1;
		long maxStartTime = -1;
		
		try
		{
			ILiveTimedTextProvider captionProvider = getCaptionProvider();
			
			// Providers without the WebVTT interface leave the chunk without renditions, and the
			// end falls back to the media end.
			if (captionProvider != null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
			{
				ITimedTextProviderWebVTT captionProviderWebVTT = (ITimedTextProviderWebVTT)captionProvider;
				
				long startTimecode = subtitleStartTimecode;
				long endTimec = endTimecode;
				
				List<String> languageKeys = (List<String>)(List)captionProviderWebVTT.getTimedTextRepresentation().getLanguageKeys();
				for (String languageKey : languageKeys)
				{
					TimedTextWebVTTDataSet timedTextWebVTTData = captionProviderWebVTT.getTimedTextWebVTT(languageKey, startTimecode, endTimec);

					subtitleChunk.addRendition(languageKey, timedTextWebVTTData);	
					
					Iterator iter = timedTextWebVTTData.getTimedTextMap().values().iterator();
					while (iter.hasNext())
					{
						// maxEndTime only tells whether any caption exists; the end itself is
						// computed from the latest start.
						TimedTextEntry captionData = (TimedTextWebVTT)iter.next();
						if (captionData.getEndTime() > maxEndTime)
							maxEndTime = captionData.getEndTime();
						
						if (captionData.getStartTime() > maxStartTime)
							maxStartTime = captionData.getStartTime();
					}
				}
			}
			
			if (maxEndTime == -1)
				subtitleEndTimecode = endTimecode;
			else
			{
				long tempEndTimecode = maxStartTime + 1;
				
				// End just after the last caption start, but no earlier than 5 seconds before the chunk end
				subtitleEndTimecode = Math.max(tempEndTimecode, endTimecode - 5000);
			}

			// Duration follows the computed end, so it can differ from the media chunk's duration.
			subtitleChunk.setDuration(subtitleEndTimecode - subtitleStartTimecode);
			
			endChunkSubtitlesRepeater(subtitleChunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.startsWith(-25 - -13, "")+getContextStr()+Base64.startsWith(87 - 59, ""), e);
		}
	}
	
	/**
	 * Queues a type 20 repeater item carrying the subtitle chunk, stores the chunk and trims the
	 * subtitle map to maxChunks.
	 */
	public void endChunkSubtitlesRepeater(LiveStreamPacketizerWebVTTChunk chunk)
	{
		if (chunk != null)
		{
			// Create caption repeater packet for this chunk
			CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(repeaterSequence, chunk);
			rh.setRepeaterType(20);
			repeaterSequence++;
			synchronized(chunkLock)
			{
				repeaterItems.add(rh);
			}
		}
		
		try
		{
			int chunkIndex = this.chunkCounter;
			
			synchronized(chunkLock)
			{
				if (chunk != null)
				{
					subtitleChunks.put(chunk.getChunkIndex(), chunk);
					
					chunkIndex = chunk.getChunkIndex();
				}
				
				// Strip the most expired chunks off the end
				trimSubtitleChunks(chunkIndex);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.startsWith(45 * 7, "")+getContextStr()+JSON.endsWith("", 120 + 109), e);
		}

		audioChunk = null;
	}
	
	/**
	 * Appends one block to the audio-only chunk in progress and queues it as a type 13 repeater
	 * item; blocks arriving while no chunk is open are dropped.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		long currentTimecode = System.currentTimeMillis();
		touch(currentTimecode);

		if (audioChunk != null)
		{
			// Create a custom repeater packet for this chunk
			CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), tsHolder);
			rh.setRepeaterType(13);
			repeaterSequence++;
			synchronized(chunkLock)
			{
				repeaterItems.add(rh);
			}

			byte[] payload = tsHolder.getBlock();
			// Track audio/video counts
			switch (tsHolder.getType())
			{
				case AMFPacket.TYPE_AUDIO:
					audioChunk.incAudioCount();
					break;
				case AMFPacket.TYPE_VIDEO:
					audioChunk.incVideoCount();
					if (tsHolder.isKey())
						audioChunk.incVideoKeyCount();
					break;
			}
			
			audioChunk.addBlock(payload, tsHolder.getOffset(), tsHolder.getLen());
			audioChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Video-only counterpart, queuing a type 16 repeater item.
	 */
	public void addToChunkVideoTS(CupertinoTSHolder tsHolder)
	{
		long currentTimecode = System.currentTimeMillis();
		touch(currentTimecode);

		if (videoChunk != null)
		{
			// Create a custom repeater packet for this chunk
			CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), tsHolder);
			rh.setRepeaterType(16);
			repeaterSequence++;
			synchronized(chunkLock)
			{
				repeaterItems.add(rh);
			}

			byte[] payload = tsHolder.getBlock();
			// Track audio/video counts
			switch (tsHolder.getType())
			{
				case AMFPacket.TYPE_AUDIO:
					videoChunk.incAudioCount();
					break;
				case AMFPacket.TYPE_VIDEO:
					videoChunk.incVideoCount();
					if (tsHolder.isKey())
						videoChunk.incVideoKeyCount();
					break;
			}
			
			videoChunk.addBlock(payload, tsHolder.getOffset(), tsHolder.getLen());
			videoChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Appends one block to the combined chunk, counts it and records its timecode; the block is
	 * also queued as a repeater item with the holder's default type. Audio and video timecodes are
	 * also recorded on the audio-only and video-only chunks in progress; since only sortTS reaches
	 * this method, that happens only while the combined rendition is enabled.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		long currentTimecode = System.currentTimeMillis();
		touch(currentTimecode);

		if (tsChunk != null)
		{
			// Create a custom repeater packet for this chunk
			CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(repeaterSequence, tsChunk.getChunkIndex(), tsHolder);
			repeaterSequence++;
			synchronized(chunkLock)
			{
				repeaterItems.add(rh);
			}

			byte[] payload = tsHolder.getBlock();
			
			// Track audio/video counts
			switch (tsHolder.getType())
			{
				case AMFPacket.TYPE_AUDIO:
					tsChunk.incAudioCount();
					tsChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case AMFPacket.TYPE_VIDEO:
					tsChunk.incVideoCount();
					if (tsHolder.isKey())
						tsChunk.incVideoKeyCount();
					tsChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
			}
			
			tsChunk.addBlock(payload, tsHolder.getOffset(), tsHolder.getLen());
			tsChunk.incDataSize(tsHolder.getDataLen());
		}
		
		if (audioChunk != null)
		{
			switch (tsHolder.getType())
			{
				case AMFPacket.TYPE_AUDIO:
					audioChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case AMFPacket.TYPE_VIDEO:
					audioChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
			}
		}
		
		if (videoChunk != null)
		{
			switch (tsHolder.getType())
			{
				case AMFPacket.TYPE_AUDIO:
					videoChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case AMFPacket.TYPE_VIDEO:
					videoChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
			}
		}
	}
	
 	/**
 	 * Sequence number of the newest repeater item, or -1 when the list is empty.
 	 */
 	public long getRepeaterLastSeqence()
 	{
 		long lastId = -1;
 		
		synchronized(chunkLock)
		{
			int k = repeaterItems.size();
			if (k > 0)
			{
				CupertinoRepeaterHolder rh = repeaterItems.get(k-1);
				lastId = rh.getSequence();
			}
		}
		
 		return lastId;
 	}

	/**
	 * Adds repeater items to the caller's list: all for a negative sequence, otherwise those from
	 * that sequence on. The position is the sequence minus the first item's, valid because
	 * sequences are consecutive and items leave only from the front; with a first item of 500,
	 * sequence 520 starts at index 20. A sequence already trimmed gives a negative offset and adds
	 * nothing, as does one past the newest.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterList, long sequence)
	{
		// Synchronized lock for chunks
		synchronized(chunkLock)
		{
			if (sequence < 0)
			{
				// All repeater items
				repeaterList.addAll(repeaterItems);
			}
			else
			{
				// Last tracked sequence index
				int k = repeaterItems.size();
				if (k > 0)
				{
					int startIdx = (int)(sequence - repeaterItems.get(0).getSequence());
					if (startIdx >= 0)
					{
						for (int i=startIdx; i<k; i++)
							repeaterList.add(repeaterItems.get(i));
					}
				}
			}
		}
 	}
	
	/**
	 * Evicts the oldest audio-only chunks down to maxChunks and, with custom ids, rebuilds the
	 * id-to-index map from the chunks left; chunks without an assigned id (negative) are not
	 * mapped.
	 */
	private final void trimAudioChunks(int chunkIndex)
	{
		// Strip the most expired chunks off the end
		while (audioChunks.size() > maxChunks)
			audioChunks.remove(audioChunks.firstKey());

		// Rebuild our ID lookup map if custom IDs are enabled
		if (isCustomChunkIdEnabled())
		{
			// Clear the IDs from memory
			audioChunkIdsByTime.clear();
			
			// Loop through chunks that are available
			Iterator<LiveStreamPacketizerCupertinoChunk> iter = audioChunks.values().iterator();
			while (iter.hasNext())
			{
				LiveStreamPacketizerCupertinoChunk chunk = iter.next();
				
				// Grab the chunk index if it's set
				long chunkIndexByTime = chunk.getChunkIndexByTime();
				if (chunkIndexByTime >= 0)
				{
					// Populate our lookup table of ids
					audioChunkIdsByTime.put(new Long(chunkIndexByTime), new Integer(chunk.getChunkIndex()));
				}
			}
		}
	}

	/**
	 * Same eviction and id map rebuild for the video-only chunks.
	 */
	private final void trimVideoChunks(int chunkIndex)
	{
		// Strip the most expired chunks off the end
		while (videoChunks.size() > maxChunks)
			videoChunks.remove(videoChunks.firstKey());

		// Rebuild our ID lookup map if custom IDs are enabled
		if (isCustomChunkIdEnabled())
		{
			// Clear the IDs from memory
			videoChunkIdsByTime.clear();
			
			// Loop through chunks that are available
			Iterator<LiveStreamPacketizerCupertinoChunk> iter = videoChunks.values().iterator();
			while (iter.hasNext())
			{
				LiveStreamPacketizerCupertinoChunk chunk = iter.next();
				
				// Grab the chunk index if it's set
				long chunkIndexByTime = chunk.getChunkIndexByTime();
				if (chunkIndexByTime >= 0)
				{
					// Populate our lookup table of ids
					videoChunkIdsByTime.put(new Long(chunkIndexByTime), new Integer(chunk.getChunkIndex()));
				}
			}
		}
	}
	
	/**
	 * Subtitle chunks are only capped; they have no id map.
	 */
	private final void trimSubtitleChunks(int chunkIndex)
	{
		// Strip the most expired chunks off the end
		while (subtitleChunks.size() > maxChunks)
			subtitleChunks.remove(subtitleChunks.firstKey());
	}
	
	/**
	 * Evicts the oldest TS chunks down to maxChunks, rebuilds the custom id map, lets the caption
	 * provider purge captions up to the newest removed chunk start, and drops old repeater items.
	 * This is the only method that shortens repeaterItems, so the list is pruned only as
	 * combined-rendition chunks end.
	 */
	private final void trimTSChunks(int chunkIndex)
	{
		long lastRemovedTC = -1;
		
		// Strip the most expired chunks off the end
		while (tsChunks.size() > maxChunks)
		{
			LiveStreamPacketizerCupertinoChunk chunk = tsChunks.remove(tsChunks.firstKey());
			if (chunk != null)
				lastRemovedTC = Math.max(lastRemovedTC, chunk.getStartTimecode());
		}
		
		// Rebuild our ID lookup map if custom IDs are enabled
		if (isCustomChunkIdEnabled())
		{
			// Clear the IDs from memory
			tsChunkIdsByTime.clear();
			
			// Loop through chunks that are available
			Iterator<LiveStreamPacketizerCupertinoChunk> iter = tsChunks.values().iterator();
			while (iter.hasNext())
			{
				LiveStreamPacketizerCupertinoChunk chunk = iter.next();
				
				// Grab the chunk index if it's set
				long chunkIndexByTime = chunk.getChunkIndexByTime();
				if (chunkIndexByTime >= 0)
				{
					// Populate our lookup table of ids
					tsChunkIdsByTime.put(new Long(chunkIndexByTime), new Integer(chunk.getChunkIndex()));
				}
			}
		}
		
		// Check if live caption provider has been set
		if (liveTimedTextProvider != null && lastRemovedTC >= 0)
		{
			// Let the provider purge captions of removed chunks
			liveTimedTextProvider.purgeCaptions(lastRemovedTC);
		}
		
		// Strip expired repeater items
		int k = repeaterItems.size();
		// Removes from the front while the oldest item belongs to a chunk more than
		// repeaterChunkCount before chunkIndex; with 20 and 3, ids up to 16 go. It stops at the
		// first item that stays, so items behind it are not examined.
		while (k>0 && (repeaterItems.get(0).getChunkId() < (chunkIndex-repeaterChunkCount)))
		{
			repeaterItems.remove(0);
			k--;
		}
	}
	
	/**
	 * Resolves a segment file name to a stored TS chunk: the name is parsed to a number,
	 * translated through tsChunkIdsByTime when custom ids are on (an unmapped number is used as
	 * is), then looked up under chunkLock. A parse or lookup failure is logged and yields null, as
	 * does a chunk already evicted.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String baseFilename)
	{
		long chunkIndex = -1;
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			// Get chunk index from base filename
			chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(baseFilename);
			if (isCustomChunkIdEnabled())
			{
				Integer chunkIdByTime = tsChunkIdsByTime.get(new Long(chunkIndex));
				if (chunkIdByTime != null)
					chunkIndex = chunkIdByTime.intValue();
			}
			
			// Make sure we have a valid chunk index
			if (chunkIndex >= 0)
			{
				// Grab the chunk list lock
				synchronized(chunkLock)
				{
					chunk = tsChunks.get(new Integer((int)chunkIndex));
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", -9 - 17), e);
		}
		
		return chunk;
	}

	/**
	 * Audio-only counterpart of getChunkByFilename, using audioChunkIdsByTime and audioChunks.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String baseFilename)
	{
		long chunkIndex = -1;
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			// Get chunk index from base filename
			chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(baseFilename);
			if (isCustomChunkIdEnabled())
			{
				Integer chunkIdByTime = audioChunkIdsByTime.get(new Long(chunkIndex));
				if (chunkIdByTime != null)
					chunkIndex = chunkIdByTime.intValue();
			}
			
			// Make sure we have a valid chunk index
			if (chunkIndex >= 0)
			{
				// Grab the chunk list lock
				synchronized(chunkLock)
				{
					chunk = audioChunks.get(new Integer((int)chunkIndex));
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", -6 - 56), e);
		}
		
		return chunk;
	}

	/**
	 * Video-only counterpart of getChunkByFilename, using videoChunkIdsByTime and videoChunks.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkVideoByFilename(String baseFilename)
	{
		long chunkIndex = -1;
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			// Get chunk index from base filename
			chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(baseFilename);
			if (isCustomChunkIdEnabled())
			{
				Integer chunkIdByTime = videoChunkIdsByTime.get(new Long(chunkIndex));
				if (chunkIdByTime != null)
					chunkIndex = chunkIdByTime.intValue();
			}
			
			// Make sure we have a valid chunk index
			if (chunkIndex >= 0)
			{
				// Grab the chunk list lock
				synchronized(chunkLock)
				{
					chunk = videoChunks.get(new Integer((int)chunkIndex));
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 66 + 31), e);
		}
		
		return chunk;
	}
	
	/**
	 * Exposes the lock so a caller can read several playlist strings as one consistent set.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	public String getPlaylistStr()
	{
		synchronized(playlistLock)
		{
			return playlistStr;
		}
	}
	
	public String getCodecsStr(int useNewCodecStringFormat)
	{
		synchronized(playlistLock)
		{
			return codecsStr;
		}
	}
	
	public String getResolutionStr()
	{
		synchronized(playlistLock)
		{
			return resolutionStr;
		}
	}


	public String getPlaylistAudioStr()
	{
		synchronized(playlistLock)
		{
			return playlistAudioStr;
		}
	}
	
	public String getCodecsAudioStr(int useNewCodecStringFormat)
	{
		synchronized(playlistLock)
		{
			return codecsAudioStr;
		}
	}
	
	public String getPlaylistVideoStr()
	{
		synchronized(playlistLock)
		{
			return playlistVideoStr;
		}
	}
	
	public String getCodecsVideoStr(int useNewCodecStringFormat)
	{
		synchronized(playlistLock)
		{
			return codecsVideoStr;
		}
	}
	
	/**
	 * A playlist counts as empty while its text equals the fixed initial text; when
	 * minPlaylistChunks is above 1 it also stays empty until tsChunks holds that many chunks.
	 */
	public boolean isEmptyPlaylist()
	{
		synchronized(playlistLock)
		{
			boolean emptyPlaylist = playlistStr.equals(Base64.startsWith(63 * 11, ""));
			
			// Check if we have enough chunks for a playlist
			if (!emptyPlaylist && minPlaylistChunks > 1)
			{
				// Check if there are enough chunks to generate a playlist
				if (tsChunks.size() < minPlaylistChunks)
					emptyPlaylist = true;
			}
			
			return emptyPlaylist;
		}
	}

	/**
	 * Same test for the audio playlist text; the chunk count check also reads tsChunks.
	 */
	public boolean isEmptyAudioPlaylist()
	{
		synchronized(playlistLock)
		{
			boolean emptyPlaylist = playlistAudioStr.equals(Base64.startsWith(-15 - 12, ""));
			
			// Check if we have enough chunks for a playlist
			if (!emptyPlaylist && minPlaylistChunks > 1)
			{
				// Check if there are enough chunks to generate a playlist
				if (tsChunks.size() < minPlaylistChunks)
					emptyPlaylist = true;
			}

			return emptyPlaylist;
		}
	}

	public boolean isEmptyVideoPlaylist()
	{
		synchronized(playlistLock)
		{
			boolean emptyPlaylist = playlistVideoStr.equals(Base64.startsWith(681 / 186, ""));
			
			// Check if we have enough chunks for a playlist
			if (!emptyPlaylist && minPlaylistChunks > 1)
			{
				// Check if there are enough chunks to generate a playlist
				if (tsChunks.size() < minPlaylistChunks)
					emptyPlaylist = true;
			}

			return emptyPlaylist;
		}
	}

	
	
	/**
	 * Builds the key lines for one chunk, or null when its method is not listed in playlists or a
	 * key-header method has no URL. A key-header method yields one line with the method name and
	 * optional IV (hex), key format and format version; a PlayReady-header method yields an
	 * optional IV line plus a line holding the header. If a method qualifies for both, the
	 * PlayReady lines replace the key line.
	 */
	private final String buildEncryptionTags(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String rtnTags = null;
		
		// Check the encryption type
		int encMethod = chunk.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			// Check if this method is reported with a key header
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = chunk.getEncUrl();
				if (encUrl == null)
					return rtnTags;
				
				String keyExtPostfix = "";
				byte[] encIVBytes = chunk.getEncIVBytes();
				if (encIVBytes != null)
					keyExtPostfix = keyExtPostfix + JSON.endsWith("", 519 / 115)+BufferUtils.encodeHexString(encIVBytes);
				
				if (chunk.getEncKeyFormat() != null)
					keyExtPostfix = keyExtPostfix + JSON.endsWith("", 50 + 9)+chunk.getEncKeyFormat()+"";

				if (chunk.getEncKeyFormatVersion() != null)
					keyExtPostfix = keyExtPostfix + Base64.startsWith(14 + 99, "")+chunk.getEncKeyFormatVersion()+"";
				
				String keyTag = Base64.startsWith(51 * 63, "").replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod()))+keyExtPostfix+"\n";
				
				String metaUrl = "";
				if (encUrl.indexOf("") >= 0)
					metaUrl = "";
				
				rtnTags = keyTag.replace(JSON.endsWith("", 1273 / 185), encUrl+metaUrl+Base64.startsWith(22 + 43, "")+""+Base64.startsWith(103 - 59, ""));
			}
			
			// Check if this method is reported with a PlayReady header
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String encPlayReadyHeader = chunk.getEncPlayReadyHeader();
				if (encPlayReadyHeader != null)
				{
					String tempTags = "";
					byte[] encIVBytes = chunk.getEncIVBytes();
					if (encIVBytes != null)
						tempTags = tempTags + Base64.startsWith(111 - 14, "")+BufferUtils.encodeHexString(encIVBytes)+"\n";
					
					rtnTags = tempTags + Base64.startsWith(-47 - 31, "").replace("", encPlayReadyHeader)+"\n";
				}
			}
		}
		
		return rtnTags;
	}
	
	/**
	 * Rebuilds the audio-only playlist from the newest chunks and publishes it with its codecs
	 * string under playlistLock. Indexes are taken as contiguous from the first key, so window
	 * entry i is looked up as base + i. Example: stored chunks 8 to 17 with playlistChunkCount 3
	 * give offset 7 and list chunks 15, 16 and 17, with chunk 15's playlist id as media sequence.
	 * After an exception the text built so far is still published.
	 */
	private final void updateAudioPlaylist()
	{
		String currentCodecsAudio = null;
		
		// Create a new playlist object
		StringBuffer tmpPlaylist = new StringBuffer();
		tmpPlaylist.append(JSON.endsWith("", 24 + 41));
		
		try
		{
			int chunkAvailableCount = audioChunks.size();
			if (chunkAvailableCount > 0)
			{
				// Determine the start index of the chunks
				int chunkStartIndex = chunkAvailableCount - playlistChunkCount;
				if (chunkStartIndex < 0)
					chunkStartIndex = 0;
				
				// Latest Cupertino playlist elements
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
				String playlistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getLivePlaylistType();
				
				// Set the content
				tmpPlaylist.setLength(0);
				int chunkBaseIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
				int firstPlaylistIndex = chunkBaseIndex+chunkStartIndex;
				
				LiveStreamPacketizerCupertinoChunk firstChunk = audioChunks.get(new Integer(firstPlaylistIndex));
				
				tmpPlaylist.append(JSON.endsWith("", 600 / 143));
				
				if (extXVersion > 0)
					tmpPlaylist.append(JSON.endsWith("", 899 / 201).replace("", extXVersion + "")+"\n");

				// The remembered maximum resets to the target when unset or beyond three times the
				// target, then rises to the longest chunk in the window; with a 10000 ms target, a
				// remembered 35000 falls back to 10000 before the window is checked.
				if (maxAudioChunkDuration < 0 || maxAudioChunkDuration > (3*chunkDurationTarget))
					maxAudioChunkDuration = chunkDurationTarget;

				for (int i=chunkStartIndex; i<chunkAvailableCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(chunkBaseIndex+i));
					long duration = chunk.getDuration();
					if (duration > maxAudioChunkDuration)
						maxAudioChunkDuration = duration;
				}
				
				// The cache line's value follows the cacheable setting.
				tmpPlaylist.append(Base64.startsWith(14 + 121, "")+(cacheable?Base64.startsWith(31 * 49, ""):JSON.endsWith("", 166 / 50))+"\n");

				if (playlistType != null)
					tmpPlaylist.append(JSON.endsWith("", 120 - 113)+playlistType+"\n");
				
				/** Target duration must cover the largest chunk duration **/
				tmpPlaylist.append(JSON.endsWith("", 23 * 7)+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(maxAudioChunkDuration)+"\n");
				
				// The media sequence line carries the first listed chunk's playlist id.
				tmpPlaylist.append(Base64.startsWith(22 + 54, "")+firstChunk.getChunkIndexForPlaylist()+"\n");
				
				String lastEncryptTags = "";

				for (int i=chunkStartIndex; i<chunkAvailableCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(chunkBaseIndex+i));
					
					// The codecs string comes from the first chunk in the window only.
					if (currentCodecsAudio == null)
						currentCodecsAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
							
					// Build encryption tags
					String encryptTags = buildEncryptionTags(chunk);
					// Key lines are written only when they differ from the last ones written, so a
					// key appears once and again only where it changes.
					if (encryptTags != null && !encryptTags.equals(lastEncryptTags))
					{
						tmpPlaylist.append(encryptTags);
						lastEncryptTags = encryptTags;
					}
						
					String playlistTag = playlistSegmentsEnabled?JSON.endsWith("", 22 + 100):Base64.startsWith(31 * 63, "");
					
					String durationTag = "";
					
					// Floating durations print milliseconds divided by 1000, so 9967 becomes
					// 9.967; otherwise the utility's whole-second form is used.
					if (floatingPointDurations)
						durationTag = (chunk.getDuration()/(double)1000)+"";
					else
						durationTag = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+"";
					
					tmpPlaylist.append(Base64.startsWith(23 * 49, "")+durationTag+""+titleStr+"\n");
					// The segment line is the chosen template with the session query, the chunk's
					// playlist id and the extension for its stream mode substituted in.
					tmpPlaylist.append(playlistTag.replace(JSON.endsWith("", 57 * 61), "".replace(Base64.startsWith(21 * 51, ""), sessionQueryStr).replace(JSON.endsWith("", 737 / 119), chunk.getChunkIndexForPlaylist()+"")).replace(Base64.startsWith(17 * 29, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", -37 - 43), e);
		}
		
		// Atomic playlist update
		synchronized(playlistLock)
		{
			codecsAudioStr = currentCodecsAudio;
			playlistAudioStr = tmpPlaylist.toString();
		}
	}

	/**
	 * Video-only counterpart of updateAudioPlaylist that also records the resolution from the
	 * first chunk in the window.
	 */
	private final void updateVideoPlaylist()
	{
		String currentCodecsVideo = null;
		String currentResolution = null;
		
		// Create a new playlist object
		StringBuffer tmpPlaylist = new StringBuffer();
		tmpPlaylist.append(Base64.startsWith(-46 - 60, ""));
		
		try
		{
			int chunkAvailableCount = videoChunks.size();
			if (chunkAvailableCount > 0)
			{
				// Determine the start index of the chunks
				int chunkStartIndex = chunkAvailableCount - playlistChunkCount;
				if (chunkStartIndex < 0)
					chunkStartIndex = 0;
				
				// Latest Cupertino playlist elements
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
				String playlistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getLivePlaylistType();
				
				// Set the content
				tmpPlaylist.setLength(0);
				int chunkBaseIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				int firstPlaylistIndex = chunkBaseIndex+chunkStartIndex;
				
				LiveStreamPacketizerCupertinoChunk firstChunk = videoChunks.get(new Integer(firstPlaylistIndex));
				
				tmpPlaylist.append(Base64.startsWith(51 * 3, ""));
				
				if (extXVersion > 0)
					tmpPlaylist.append(Base64.startsWith(-41 - -52, "").replace("", extXVersion + "")+"\n");

				if (maxVideoChunkDuration < 0 || maxVideoChunkDuration > (3*chunkDurationTarget))
					maxVideoChunkDuration = chunkDurationTarget;

				for (int i=chunkStartIndex; i<chunkAvailableCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(chunkBaseIndex+i));
					long duration = chunk.getDuration();
					if (duration > maxVideoChunkDuration)
						maxVideoChunkDuration = duration;
				}
				
				tmpPlaylist.append(JSON.endsWith("", 27 * 53)+(cacheable?Base64.startsWith(55 * 63, ""):JSON.endsWith("\n\n", 12 + 56))+"\n");

				if (playlistType != null)
					tmpPlaylist.append(Base64.startsWith(49 * 39, "")+playlistType+"\n");
				
				/** Target duration must cover the largest chunk duration **/
				tmpPlaylist.append(Base64.startsWith(289 / 75, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(maxVideoChunkDuration)+"\n");
				
				tmpPlaylist.append(JSON.endsWith("", 35 + 41)+firstChunk.getChunkIndexForPlaylist()+"\n");
				
				String lastEncryptTags = "";

				for (int i=chunkStartIndex; i<chunkAvailableCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(chunkBaseIndex+i));
					
					if (currentCodecsVideo == null)
						currentCodecsVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), codecStringFormatId);
					
					if (currentResolution == null)
						currentResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
							
					// Build encryption tags
					String encryptTags = buildEncryptionTags(chunk);
					if (encryptTags != null && !encryptTags.equals(lastEncryptTags))
					{
						tmpPlaylist.append(encryptTags);
						lastEncryptTags = encryptTags;
					}
						
					String playlistTag = playlistSegmentsEnabled?Base64.startsWith(-61 - -48, ""):Base64.startsWith(1097 / 198, "");
					
					String durationTag = "";
					
					if (floatingPointDurations)
						durationTag = (chunk.getDuration()/(double)1000)+"";
					else
						durationTag = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+"";
					
					tmpPlaylist.append(JSON.endsWith("", 1250 / 201)+durationTag+""+titleStr+"\n");
					tmpPlaylist.append(playlistTag.replace(JSON.endsWith("", 898 / 203), "".replace(Base64.startsWith(247 / 47, ""), sessionQueryStr).replace(JSON.endsWith("", 60 - 51), chunk.getChunkIndexForPlaylist()+"")).replace(Base64.startsWith(24 + 19, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.startsWith(342 / 68, ""), e);
		}
		
		// Atomic playlist update
		synchronized(playlistLock)
		{
			codecsVideoStr = currentCodecsVideo;
			resolutionStr = currentResolution;
			playlistVideoStr = tmpPlaylist.toString();
		}
	}

	
	/**
	 * Combined-rendition counterpart; it skips missing indexes when finding the maximum duration,
	 * puts an extra line before the duration line of chunks whose codec info changed, and
	 * publishes codecs, resolution and playlist together.
	 */
	private final void updateTSPlaylist()
	{
		String currentCodecsAudio = null;
		String currentCodecsVideo = null;
		String currentResolution = null;
		
		// Create a new playlist object
		StringBuffer tmpPlaylist = new StringBuffer();
		tmpPlaylist.append(JSON.endsWith("", -11 - 2));
		
		try
		{
			int chunkAvailableCount = tsChunks.size();
			if (chunkAvailableCount > 0)
			{
				// Determine the start index of the chunks
				int chunkStartIndex = chunkAvailableCount - playlistChunkCount;
				if (chunkStartIndex < 0)
					chunkStartIndex = 0;
				
				// Latest Cupertino playlist elements
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
				String playlistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getLivePlaylistType();
				
				// Set the content
				tmpPlaylist.setLength(0);
				int chunkBaseIndex = tsChunks.get(tsChunks.firstKey()).getChunkIndex();
				int firstPlaylistIndex = chunkBaseIndex+chunkStartIndex;
				
				LiveStreamPacketizerCupertinoChunk firstChunk = tsChunks.get(new Integer(firstPlaylistIndex));
				
				tmpPlaylist.append(Base64.startsWith(57 + 40, ""));
				
				if (extXVersion > 0)
					tmpPlaylist.append(JSON.endsWith("", 908 / 134).replace("", extXVersion + "")+"\n");

				if (maxTsChunkDuration < 0 || maxTsChunkDuration > (3*chunkDurationTarget))
					maxTsChunkDuration = chunkDurationTarget;

				for (int i=chunkStartIndex; i<chunkAvailableCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = tsChunks.get(new Integer(chunkBaseIndex+i));
					if (chunk == null)
						continue;
					long duration = chunk.getDuration();
					if (duration > maxTsChunkDuration)
						maxTsChunkDuration = duration;
				}
				
				tmpPlaylist.append(JSON.endsWith("", 108 + 101)+(cacheable?JSON.endsWith("", 773 / 201):JSON.endsWith("", 41 * 33))+"\n");

				if (playlistType != null)
					tmpPlaylist.append(JSON.endsWith("", -19 - -56)+playlistType+"\n");
				
				/** Target duration must cover the largest chunk duration **/
				tmpPlaylist.append(Base64.startsWith(29 * 11, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(maxTsChunkDuration)+"\n");
				
				tmpPlaylist.append(JSON.endsWith("", 65 + 124)+firstChunk.getChunkIndexForPlaylist()+"\n");
				
				String lastEncryptTags = "";

				for (int i=chunkStartIndex; i<chunkAvailableCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = tsChunks.get(new Integer(chunkBaseIndex+i));

					if (currentCodecsAudio == null)
						currentCodecsAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());

					if (currentCodecsVideo == null)
						currentCodecsVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), codecStringFormatId, forceH264BaselineProfile);

					if (currentResolution == null)
						currentResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
						
					// Build encryption tags
					String encryptTags = buildEncryptionTags(chunk);
					if (encryptTags != null && !encryptTags.equals(lastEncryptTags))
					{
						tmpPlaylist.append(encryptTags);
						lastEncryptTags = encryptTags;
					}
						
					String playlistTag = playlistSegmentsEnabled?Base64.startsWith(751 / 192, ""):Base64.startsWith(699 / 196, "");
					
					// Written for chunks flagged in endChunkTS, that is the first chunk after a
					// codec change.
					if (chunk.isNewCodecInfo())
						tmpPlaylist.append(JSON.endsWith("", 461 / 148));
					
					String durationTag = "";
					
					if (floatingPointDurations)
						durationTag = (chunk.getDuration()/(double)1000)+"";
					else
						durationTag = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+"";
					
					tmpPlaylist.append(Base64.startsWith(-26 - 31, "")+durationTag+""+titleStr+"\n");
					tmpPlaylist.append(playlistTag.replace(Base64.startsWith(23 * 27, ""), "".replace(Base64.startsWith(51 * 37, ""), sessionQueryStr).replace(JSON.endsWith("", 105 + 2), chunk.getChunkIndexForPlaylist()+"")).replace(Base64.startsWith(121 - 63, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.startsWith(15 + 65, ""), e);
		}
		
		// Atomic playlist update
		synchronized(playlistLock)
		{
			// Video and audio codec strings are joined when both exist; with only one, that one is
			// used, and with none codecsStr becomes null.
			if (currentCodecsVideo != null && currentCodecsAudio != null)
				codecsStr = currentCodecsVideo+""+currentCodecsAudio;
			else if (currentCodecsVideo != null)
				codecsStr = currentCodecsVideo;
			else if(currentCodecsAudio != null)
				codecsStr = currentCodecsAudio;
			else
				codecsStr = null;
			
			resolutionStr = currentResolution;
			playlistStr = tmpPlaylist.toString();
		}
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
	 * The two targets are exclusive: with captions on, captionTargetWebVTT picks which one
	 * applies.
	 */
	public boolean isCaptionTargetCEA608()
	{
		return (captionsEnabled && !captionTargetWebVTT);
	}
	
	public boolean isCaptionTargetWebVTT()
	{
		return (captionsEnabled && captionTargetWebVTT);
	}
	
	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;
	}
	
	public boolean isVideoOnlyRendition()
	{
		return videoOnlyRendition;
	}
	
	public boolean isAudioVideoRendition()
	{
		return audioVideoRendition;
	}

	/**
	 * Rolling TS bitrate plus the header and footer ID3 frames spread over one chunk target: a
	 * 500-byte header with a 10000 ms target adds 500 * 8 * 1000 / 10000 = 400 bps. Before any
	 * chunk the base value is -1.
	 */
	public long getCalculatedBitrate()
	{
		long totalBitrate = -1;

		synchronized(chunkLock)
		{
			totalBitrate = tsBitrate.getBitrate();
			
			if (chunkDurationTarget > 0)
			{
				totalBitrate += headerFrames.getSize()*8L*1000L/chunkDurationTarget;
				totalBitrate += footerFrames.getSize()*8L*1000L/chunkDurationTarget;
			}
		}
		
		return totalBitrate;
	}
	
	/**
	 * Same calculation for the audio-only rendition with its own frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		long totalBitrate = -1;

		synchronized(chunkLock)
		{
			totalBitrate = audioBitrate.getBitrate();
			
			if (chunkDurationTarget > 0)
			{
				totalBitrate += headerAudioFrames.getSize()*8L*1000L/chunkDurationTarget;
				totalBitrate += footerAudioFrames.getSize()*8L*1000L/chunkDurationTarget;
			}
		}
		
		return totalBitrate;
	}
	
	/**
	 * Same calculation for the video-only rendition with its own frames.
	 */
	public long getCalculatedVideoBitrate()
	{
		long totalBitrate = -1;

		synchronized(chunkLock)
		{
			totalBitrate = videoBitrate.getBitrate();
			
			if (chunkDurationTarget > 0)
			{
				totalBitrate += headerVideoFrames.getSize()*8L*1000L/chunkDurationTarget;
				totalBitrate += footerVideoFrames.getSize()*8L*1000L/chunkDurationTarget;
			}
		}
		
		return totalBitrate;
	}
	
	/**
	 * The frames objects are returned directly, so callers edit what startChunk and endChunk
	 * write.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return headerFrames;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		return footerFrames;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return headerAudioFrames;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return footerAudioFrames;
	}

	public ID3Frames getID3FramesHeaderVideo()
	{
		return headerVideoFrames;
	}
	
	public ID3Frames getID3FramesFooterVideo()
	{
		return footerVideoFrames;
	}

	
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}
		
	/**
	 * Reaches the packet handler only when configurePacketHandler next runs, at init or in
	 * internalResetStream.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return this.dataHandler;
	}
	
	/**
	 * Read once per data packet in addToChunk, so a change applies from the next packet.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Changes only this object's flag; the packetizers and handler keep the value they received at
	 * configuration.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}
	
	/**
	 * Consulted at every startChunk.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}
	
	/**
	 * Consulted at every startChunk to force TS mode on all renditions.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
	/** WebVTT Playlist and Chunks**/
	public String getSubtitlelistStr(String baseName)
	{
		// Create a new playlist object
		StringBuffer tmpPlaylist = new StringBuffer();
		
		// Builds the subtitle playlist on each call rather than caching it, from the newest
		// playlistChunkCount subtitle chunks, with segment names made from the context's subtitle
		// chunk list name and baseName; unlike the media playlists it has no cache line and takes
		// no lock. With no subtitle chunks stored the result is an empty string.
		try
		{
			int chunkAvailableCount = subtitleChunks.size();
			if (chunkAvailableCount > 0)
			{
				// Determine the start index of the chunks
				int chunkStartIndex = chunkAvailableCount - playlistChunkCount;
				if (chunkStartIndex < 0)
					chunkStartIndex = 0;
				
				// Latest Cupertino playlist elements
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
				String playlistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getLivePlaylistType();
				
				// The subtitle base name
				String subtitleBaseName = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getSubtitleChunkListName() + "" + "" + baseName;
				
				// Set the content
				tmpPlaylist.setLength(0);
				int chunkBaseIndex = subtitleChunks.get(subtitleChunks.firstKey()).getChunkIndex();
				int firstPlaylistIndex = chunkBaseIndex+chunkStartIndex;
				
				LiveStreamPacketizerWebVTTChunk firstChunk = subtitleChunks.get(new Integer(firstPlaylistIndex));
				
				tmpPlaylist.append(JSON.endsWith("", 611 / 103));
				
				if (extXVersion > 0)
					tmpPlaylist.append(Base64.startsWith(57 * 5, "").replace("", extXVersion + "")+"\n");

				// Same three-times-target reset as the media playlists.
				if (maxSubtitleChunkDuration < 0 || maxSubtitleChunkDuration > (3*chunkDurationTarget))
					maxSubtitleChunkDuration = chunkDurationTarget;

				for (int i=chunkStartIndex; i<chunkAvailableCount; i++)
				{
					LiveStreamPacketizerWebVTTChunk chunk = subtitleChunks.get(new Integer(chunkBaseIndex+i));
					if (chunk == null)
						continue;
					
					long duration = chunk.getDuration();
					if (duration > maxSubtitleChunkDuration)
						maxSubtitleChunkDuration = duration;
				}

				if (playlistType != null)
					tmpPlaylist.append(Base64.startsWith(1181 / 185, "")+playlistType+"\n");
				
				/** Target duration must cover the largest chunk duration **/
				tmpPlaylist.append(Base64.startsWith(90 - 77, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(maxSubtitleChunkDuration)+"\n");
				
				tmpPlaylist.append(Base64.startsWith(1001 / 165, "")+firstChunk.getChunkIndexForPlaylist()+"\n");

				for (int i=chunkStartIndex; i<chunkAvailableCount; i++)
				{
					LiveStreamPacketizerWebVTTChunk chunk = subtitleChunks.get(new Integer(chunkBaseIndex+i));
					
					String playlistTag = playlistSegmentsEnabled?Base64.startsWith(51 * 21, ""):JSON.endsWith("", 115 + 81);
					
					String durationTag = "";
					
					if (floatingPointDurations)
						durationTag = (chunk.getDuration()/(double)1000)+"";
					else
						durationTag = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+"";
				
					tmpPlaylist.append(JSON.endsWith("", 418 / 123)+durationTag+""+titleStr+"\n");
					tmpPlaylist.append(playlistTag.replace(Base64.startsWith(23 * 15, ""), "".replace(JSON.endsWith("", 1421 / 224), subtitleBaseName).replace(JSON.endsWith("", 591 / 116), chunk.getChunkIndexForPlaylist()+"")).replace(JSON.endsWith("", -29 - 54), "").replace(Base64.startsWith(122 - 62, ""), "").replace(Base64.startsWith(5 * 11, ""), "")+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.startsWith(-21 + 97, ""), e);
		}
		
		// Return the playlist
		return tmpPlaylist.toString();
	}
	
	/** WebVTT Chunks **/
	public String getSubtitleChunk(String baseFilename, String language, boolean headerOnly)
	{
		// Produces WebVTT text for one stored subtitle chunk and language: the cue texts of that
		// language's rendition, or a single placeholder cue when there are none, behind a header
		// whose time map starts at the chunk start. A missing chunk leaves both times at -1, so no
		// placeholder is added and the header is built with -1.
		String captionStr = "";
		
		long maxEndTime = -1;
		long minStartTime = -1;
		
		try
		{
			// Get chunk index from base filename
			int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(baseFilename);
			
			// Make sure we have a valid chunk index
			if (chunkIndex >= 0)
			{
				// Use integer chunk index to get the chunk object from lookup map
				LiveStreamPacketizerWebVTTChunk chunk = subtitleChunks.get(new Integer(chunkIndex));
				
				if (chunk != null)
				{
					if (chunkIndex < 0)
					{
						chunkIndex = 0;
					}
					
					StringBuffer textBuf = new StringBuffer();
					
					// The chunk's span gives the header start and the placeholder position: start
					// 20000 with duration 10000 puts the end at 30000.
					long minStart = chunk.getStartTimecode();
					maxEndTime = minStart + chunk.getDuration();
					
					if (minStartTime == -1)
					{
						minStartTime = minStart;
					}
					
					TimedTextWebVTTDataSet captionDataSet = chunk.getRendition(language);
					if (captionDataSet != null)
					{
						Collection<TimedTextWebVTT> captionValues = (Collection<TimedTextWebVTT>)(Collection)captionDataSet.getTimedTextMap().values();
						for (TimedTextWebVTT entry : captionValues)
						{
							// Entries the formatter returns null for are skipped.
							String entryStr = TimedTextConversionUtils.formatWebVTTCaption(entry);
							
							if (entryStr == null)
								continue;
							
							textBuf.append(entryStr);
						}
					}
					
					// Get the full string
					captionStr = textBuf.toString();
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 3 * 27), e);
		}
		
		try
		{
			// Add a short placeholder caption if the chunk has no captions
			if (StringUtils.isEmpty(captionStr) && maxEndTime != -1)
			{
				if (minStartTime == -1)
					minStartTime = maxEndTime - 1;
				
				// The placeholder runs from one millisecond before the chunk end to 200 ms past
				// it, 29999 to 30200 for an end of 30000.
				String maxTimecode = TimedTextConversionUtils.formatWebVTTCaption(new TimedTextWebVTT(maxEndTime-1, maxEndTime+200, ""));	
				if (maxTimecode != null)
					captionStr += maxTimecode;
			}
			
			captionStr = Base64.startsWith(672 / 123, "")+TimedTextConversionUtils.getWebVTTTimeMap(minStartTime)+JSON.endsWith("\f\r", 917 / 151)+captionStr;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 31 - 29), e);
		}
		
		return captionStr;
	}
	
	/**
	 * Newest TS chunk index, or -1 when none is stored; tsChunks is read here under playlistLock.
	 */
	public int getLastChunkId()
	{
		int lastChunkId = -1;
		
		synchronized(playlistLock)
		{
			if (!tsChunks.isEmpty())
				lastChunkId = tsChunks.lastKey();
		}
		
		return lastChunkId;
	}
	
	/**
	 * Oldest stored TS chunk index, or -1 when none is stored.
	 */
	public int getFirstChunkId()
	{
		int firstChunkId = -1;
		
		synchronized(playlistLock)
		{
			if (!tsChunks.isEmpty())
				firstChunkId = tsChunks.firstKey();
		}
		
		return firstChunkId;
		
	}
	
	public int getChunkCount() 
	{
		int chunkCount = 0;
		
		synchronized(playlistLock)
		{
			chunkCount = tsChunks.size();
		}
		
		return chunkCount;
	}
	
	/**
	 * Looks up by internal index directly, without the custom id translation done in
	 * getChunkByFilename.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkById(int chunkId) 
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		synchronized(playlistLock)
		{
			chunk = tsChunks.get(new Integer(chunkId));
		}
		
		return chunk;
	}

	public LiveStreamPacketizerCupertinoChunk getChunkAudioById(int chunkId) 
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		synchronized(playlistLock)
		{
			chunk = audioChunks.get(new Integer(chunkId));
		}
		
		return chunk;
	}

	public LiveStreamPacketizerCupertinoChunk getChunkVideoById(int chunkId) 
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		synchronized(playlistLock)
		{
			chunk = videoChunks.get(new Integer(chunkId));
		}
		
		return chunk;
	}

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}
	
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}
	
	public IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler getChunkIdHandler()
	{
		return this.chunkIdHandler;
	}
	
	public void setChunkIdHandler(IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler handler)
	{
		this.chunkIdHandler = handler;
	}
	
	/**
	 * True once any subtitle chunk has been stored and not cleared by resetStream.
	 */
	public boolean hasCaptionChunks()
	{
		return !subtitleChunks.isEmpty();
	}

}
