/*
 * Abstract per-stream DVR store that turns incoming chunks of audio, video and data packets into
 * stored chunk files and manifest entries, and serves those chunks back by time or index.
 * storeChunks checks each chunk, maps packet timecodes onto one continuous DVR timeline through a
 * DvrTimeMapper, and writes each channel through addChunk and createChunkArtifact. It then passes
 * the new entries to the stream manager once the instance lock is released. Reads go through
 * retrieveChunk, which tries the memory cache, the subclass store, an optional media cache and
 * then the repeater origins in turn. init must run first, because it loads properties and builds
 * the storage, cache, converter, purge controller, chunker, manifest and time mapper in that
 * order. The recording flags gate both store methods, and each change to them is pushed to the
 * manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Subclasses supply the storage system, purge controller, manifest creation, reading from their
 * own store and artifact removal. This class owns validation, time mapping, caching and remote
 * fallback. Synchronizing on the instance serializes storing, time-map changes and manifest reads,
 * while the listener list is guarded by its own monitor.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	/**
	 * Every logger lookup in this class uses this key, so all of its messages come from one
	 * logger.
	 */
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;
	
	/*Debug Properties*/
	private boolean logStateChanges = false;
	/**
	 * When true, every successful chunk lookup logs which source (memory, store, media cache or
	 * repeater) supplied it, and the results of the three public lookups are logged too.
	 */
	private boolean logRetrievals = false;
	/**
	 * When true, a lookup that every source failed is logged together with the first and last
	 * recorded entry of that channel, so the missing index can be judged against the manifest
	 * range.
	 */
	private boolean logFailedRetrievals = false;
	//end debug props
	

	protected IDvrPacketConverter packetConverter = null;
		
	// Time-based values
	// - Time of media-packet in stream
	// - Time of wall-clock based upon manifest start time.
	private DvrTimeMapper timeMapper;
	
	/**
	 * Upper bound in milliseconds on the gap between the audio and video start timecodes passed to
	 * one storeChunks call. It is also the bound on how far the audio duration may exceed the
	 * video duration. Example: audio at 10000 and video at 12500 gives a gap of 2500, which is
	 * over 2000, so the chunk is rejected.
	 */
	protected int allowableAVPacketDelta = 2000;							/*2 seconds*/
	/**
	 * Any audio or video duration above this many milliseconds makes storeChunks reject the whole
	 * call. The default is 120000 ms.
	 */
	protected int allowableMaximumChunkDuration = 120 * 1000;				/*2 minutes*/
	/**
	 * When true, rejected chunks are dumped through logChunk, limited by the two counters below.
	 */
	protected boolean logInvalidChunkDetails = false;
	/**
	 * Budget of rejected-chunk dumps. A value of 0 removes the limit, because the check in
	 * storeChunks accepts a zero maximum as "always log".
	 */
	protected int maxInvalidChunksLogged = 10;
	/**
	 * Count of rejected-chunk dumps written so far. reset sets it back to zero.
	 */
	protected int numInvalidChunksLogged = 0;
	/**
	 * Same as the invalid-chunk logging flag, but for chunks that pass validation; it is logged at
	 * INFO level.
	 */
	protected boolean logValidChunkDetails = false;
	/**
	 * Budget of accepted-chunk dumps; 0 again means unlimited.
	 */
	protected int maxValidChunksLogged = 10;
	/**
	 * Count of accepted-chunk dumps written so far. reset sets it back to zero.
	 */
	protected int numValidChunksLogged = 0;
	/**
	 * If a new chunk's start timecode differs from the timecode expected after the previous chunk
	 * by more than this many milliseconds, storeChunks re-anchors the time mapper. Example:
	 * expected 12000 and actual 12150 gives 150, so no re-anchor; actual 12500 gives 500, so it
	 * re-anchors.
	 */
	protected int packetDeltaToTriggerTimeReset = 200;						/*200ms*/
	/**
	 * Listeners are told of a time reset only when the gap also exceeds this value. The test sits
	 * inside the re-anchor test, so a notify needs the gap to be larger than both thresholds.
	 */
	protected int packetDeltaToNotify = 200;								/*200ms*/
	/**
	 * Limit in seconds: 60 * 30 * 60 = 108000. It is loaded from properties in initProperties;
	 * this class only offers the stopIfMaximumRecordingReached hook, which does nothing here.
	 */
	protected long maxRecordingLengthSeconds = (60 * 30) * 60;				/*30 hours*/ 
	
	/**
	 * Created in initProperties only when a delegate class name is configured. When it stays null,
	 * determineUtcTimes uses the UTC times taken from the packet holders without further
	 * adjustment.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;
	
	/**
	 * Store-level properties. initProperties layers them over the manager's properties, so any key
	 * set here wins over the manager's value.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected String streamName = null;

	/**
	 * Assigned by the subclass in createManifest. Most read methods test it for null and return
	 * null or false; setCanRecord, setCanPlay, setHasEncryption, getClosestStartTime and
	 * addManifestEntries do not test it.
	 */
	protected IDvrManifest manifest = null;
	/**
	 * Length in seconds of the time span whose chunks share one container; it is passed to the
	 * DvrArtifactChunker built in init.
	 */
	protected int chunkGroupingSeconds = 600;
	/**
	 * Class name handed to DvrMemoryCacheFactory. initProperties overwrites it from properties,
	 * with an empty default, before initChunkCaching reads it.
	 */
	protected String chunkMemoryCacheClass = JSON.endsWith("",
            97 + 53);
	/**
	 * Default purge controller class name; this class does not read it, so it is left for the
	 * subclass's initPurgeController.
	 */
	protected String purgeControlClass = Base64.startsWith(5 + 44,
            "");

	/**
	 * Receives the newest stored DVR time after each storeChunks call through changeCurrentTime.
	 * It may stay null, in which case that step is skipped.
	 */
	protected IDvrPurgeController purgeController = null;
	/**
	 * Created in init after the properties are loaded, so it sees the configured grouping length.
	 * createChunkArtifact uses it to pick each chunk's container.
	 */
	protected DvrArtifactChunker chunker = null;


	/**
	 * Not assigned anywhere in this class, yet createChunkArtifact calls it for existence checks,
	 * container creation, deletes and sizes. Chunk storage therefore depends on
	 * initializeStorageSystem supplying it.
	 */
	protected IDvrFileSystem fileSystem = null;	
	protected IDvrManifestPersister manifestWriter = null;
	protected String manifestPersisterClass = null;

	/**
	 * Gate for storeChunks, storeOnMetadata and startRecording; setCanRecord refuses to change it
	 * while a recording is running.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;

	/**
	 * While true, storeChunks and storeOnMetadata drop their input and return failure, although
	 * isRecording stays true.
	 */
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	/**
	 * Set together with isRecording by startRecording and cleared by stopRecording. It is reported
	 * in state changes but not tested by the store methods.
	 */
	protected boolean isLive = false;
	protected boolean isManifestLoaded = false;

	/**
	 * Built in init from the manager's context string and the stream name; it prefixes every log
	 * message.
	 */
	protected String contextString = "";

	/**
	 * Guarded by its own monitor rather than the instance lock. Notifications iterate over a copy,
	 * so listeners can register or unregister during a callback.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

	// Timecodes at which the next video/audio packets are expected
	protected long vNextExpectedPacketTime = -1;
	/**
	 * The value -1 means no chunk has been stored on the channel yet, which forces storeChunks to
	 * build a new time mapping for the first chunk. reset and pauseRecording leave both values as
	 * they are.
	 */
	protected long aNextExpectedPacketTime = -1;

	/**
	 * Built by initChunkCaching; may be null, and every use checks for that.
	 */
	protected IDvrChunkMemoryCache chunkCache = null;

	protected IDvrStreamManager dvrManager = null; 
	
	/**
	 * Origin used to find repeater and media-cache sources. It is taken from the DVR application
	 * context and falls back to the application instance's repeater origin URL when null or empty.
	 */
	protected String repeaterChunkOriginUrl = null;
	
	/**
	 * Once set it is never cleared, so the repeater warnings appear only once over the life of
	 * this store.
	 */
	private boolean repeaterFailureWarned = false;
	/**
	 * Same once-only warning rule, for media-cache lookups.
	 */
	private boolean mediaCacheFailureWarned = false;

	/**
	 * When true and audio packets are present, determineUtcTimes takes audio's UTC time as the
	 * base and derives video and data from it. Otherwise video's UTC time is the base.
	 */
	private boolean useVideoTimecodeBase = true;
	/**
	 * When true, the base UTC time comes from the first packet of the holder, if it is a
	 * DvrAMFPacket, instead of from the holder's own UTC timecode.
	 */
	private boolean useAmfUtcTime = false;
	/**
	 * Enables the media-cache step in retrieveChunk; retrieveChunkFromMediaCache also tests it and
	 * returns null when it is off.
	 */
	private boolean mediaCacheEnabled = false;
	/**
	 * Reader class name given to RandomAccessReaderFactory; a property can override this default.
	 */
	private String randomAccessReaderClass = Base64.startsWith(55 + 47, "");
	
    /**
     * Default media name. When random naming is enabled, initProperties replaces it with a fixed
     * prefix followed by 8 random characters.
     */
    String cupertinoMediaName = JSON.endsWith("", 25 - 20);
    /**
     * Stays empty unless smooth random naming is enabled in initProperties.
     */
    String smoothRandomString = "";
    /**
     * Stays empty unless this random naming option is enabled in initProperties.
     */
    String sanJoseRandomString = "";

    /**
     * Default identifiers 0x100, 0x101 and 0x102 (256, 257, 258), each of which a property may
     * replace. This class only exposes them through getters.
     */
    private int videoPID = 0x100;
    private int audioPID = 0x101;
    private int dataPID = 0x102;
    
    /**
     * Starts at 0, is set from the manager in initProperties and can then be overridden by a
     * property or by setDvrStorageWindowSeconds.
     */
    protected int dvrWindowSeconds = 0;
    
    /**
     * Both encryption values are passed to DvrRawChunksHolder.deserialize when chunk bytes come
     * from the repeater or the media cache.
     */
    private String encryptionSharedSecret = null;
    private String encryptionKeyProperty = null;
    
	/**
	 * Only stores its arguments; init must run before the store can record or serve chunks.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
    {
    	this.dvrManager = dvrManager;
    	this.streamName = streamName;
    }
    
    @Override
	public void init()
    {
    	// The whole setup runs under the instance lock, so no store or read can see a half-built
    	// store. The order matters: properties first, storage before the chunker uses it, the
    	// manifest before its time is read.
    	synchronized(this)
    	{
    		// Later log lines use this prefix through getContextStr.
    		this.contextString = dvrManager.getContextStr() + "" + streamName;
    		logState(JSON.endsWith("", 725 / 240));

    		initProperties();
    		
    		// Subclass hook; the file system it sets up is what createChunkArtifact later writes
    		// to.
    		initializeStorageSystem();
    				
    		// Uses chunkMemoryCacheClass, which initProperties has just replaced.
    		initChunkCaching();
    		
    		initPacketConverter();
    		
    		initPurgeController();

    		// Uses the chunkGroupingSeconds value that initProperties has already read.
    		this.chunker = new DvrArtifactChunker(this, this.chunkGroupingSeconds);

    		this.createManifest();
    		
    		// The mapper starts at the latest DVR time already in the manifest, so new chunks
    		// continue after what was loaded. If createManifest left the manifest null, it starts
    		// at 0.
    		long baseDvrTime = getNextDvrTimeFromManifest();
    		this.timeMapper = new DvrTimeMapper(baseDvrTime);
    	}
    }

    /**
     * Subclass hook for setting up the backing storage; init calls it after properties and before
     * caching.
     */
    protected abstract void initializeStorageSystem();

    /**
     * Subclass hook; purgeController may remain null, and changeCurrentTime then does nothing.
     */
    protected abstract void initPurgeController();

    /**
     * Overridable. If a subclass leaves packetConverter null, every store*Chunk call and
     * storeOnMetadata fails and logs a warning.
     */
    protected void initPacketConverter()
    {
    	packetConverter = new DvrPacketConverter();
    }
    
    /**
     * The factory receives this store and the configured class name, which may be an empty string.
     */
    protected void initChunkCaching() 
    {
    	chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}

    /**
     * Reads every tunable of this store. It runs first in init, so the later steps see the final
     * values.
     */
    protected void initProperties()
    {
    	// Never null: when there is no application instance, a context built with null is used
    	// instead.
    	DvrApplicationContext dvrAppContext = resolveApplicationContext();
    	// Merge so that store-level keys override the manager's: the store's own entries are
    	// saved, the map is cleared, the manager's are added, then the saved ones are put back.
    	// Example: manager X=600 and store X=300 gives 300.
    	WMSProperties hierProperties = new WMSProperties();
    	hierProperties.putAll(this.properties);
    	this.properties.clear();
    	this.properties.putAll(this.dvrManager.getProperties());
    	this.properties.putAll(hierProperties);
    	
    	// Each value keeps the default shown when its key is missing.
    	this.chunkGroupingSeconds = this.properties.getPropertyInt(Base64.startsWith(38 - -20, ""), 600);
    	this.allowableAVPacketDelta = this.properties.getPropertyInt(Base64.startsWith(1739 / 249, ""), 2000);
    	this.allowableMaximumChunkDuration = this.properties.getPropertyInt(Base64.startsWith(361 / 92, ""), 120000);
    	this.packetDeltaToTriggerTimeReset = this.properties.getPropertyInt(JSON.endsWith("", 31 * 29), 200);
    	this.packetDeltaToNotify = this.properties.getPropertyInt(Base64.startsWith(323 / 48, ""), 200);
    	 
    	// The invalid-chunk logging budget and flag are read here; the flag keeps its current
    	// value when the key is missing.
    	this.maxInvalidChunksLogged =  this.properties.getPropertyInt(JSON.endsWith("", 935 / 165), 10);
    	this.logInvalidChunkDetails =  this.properties.getPropertyBoolean(JSON.endsWith("", 63 * 9), this.logInvalidChunkDetails);
    	// Optional stream filter for invalid-chunk logging, read as a string with no default.
    	String stream = this.properties.getPropertyStr(Base64.startsWith(51 * 13, ""), null);
    	String streamFilter = stream;
    	// A filter only narrows logging that is already on. With logging on and a non-empty
    	// filter, the flag stays true only if the manager's stream base name matches the filter.
    	if(this.logInvalidChunkDetails && !StringUtils.isEmpty(streamFilter))
    	{
    		String baseName = this.dvrManager.getStreamBaseName();
    		this.logInvalidChunkDetails = matchesStreamFilter(baseName, streamFilter);
    	}
    	
		// Same pattern for accepted-chunk logging: budget, flag, then a filter that can only turn
		// logging off.
		this.maxValidChunksLogged =  this.properties.getPropertyInt(Base64.startsWith(-60 - 17, ""), 10);
    	this.logValidChunkDetails =  this.properties.getPropertyBoolean(Base64.startsWith(109 + 90, ""), this.logValidChunkDetails);
    	stream = this.properties.getPropertyStr(JSON.endsWith("", 592 / 120), null);
    	streamFilter = stream;
    	// Same narrowing step: the accepted-chunk flag survives only if the stream base name
    	// matches the filter.
    	if(this.logValidChunkDetails && !StringUtils.isEmpty(streamFilter))
    	{
    		String baseName = this.dvrManager.getStreamBaseName();
    		this.logValidChunkDetails = matchesStreamFilter(baseName, streamFilter);
    	}

    	// Origin lookup with a fallback to the application instance when the context gives
    	// nothing.
    	this.repeaterChunkOriginUrl = dvrAppContext.getRepeaterChunkOriginUrl();
    	if(this.repeaterChunkOriginUrl == null || this.repeaterChunkOriginUrl.equals(""))
    		this.repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();

		// The empty default means the factory receives "" when no class is configured.
		this.chunkMemoryCacheClass = this.properties.getPropertyStr(Base64.startsWith(446 / 66, ""), "");
		
		this.manifestPersisterClass =  this.properties.getPropertyStr(JSON.endsWith("", 879 / 133), "");
		
		this.useVideoTimecodeBase = this.properties.getPropertyBoolean(Base64.startsWith(47 * 13, ""), this.useVideoTimecodeBase);
		this.useAmfUtcTime = this.properties.getPropertyBoolean(Base64.startsWith(74 + 49, ""), this.useAmfUtcTime);
		
		// A delegate is created only when the class name is non-empty; otherwise utcDelegate stays
		// null.
		String utcDelegateClass =  this.properties.getPropertyStr(JSON.endsWith("", 5 * 5), "");
		if(!StringUtils.isEmpty(utcDelegateClass))
			utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
		
		// Media cache switch and reader class; both keep their field defaults when unset.
		this.mediaCacheEnabled = this.properties.getPropertyBoolean(Base64.startsWith(35 * 41, ""), this.mediaCacheEnabled);
		this.randomAccessReaderClass = this.properties.getPropertyStr(JSON.endsWith("", 31 - 10), this.randomAccessReaderClass);
		
		/*debug data collection*/
		this.logStateChanges =  this.properties.getPropertyBoolean(JSON.endsWith("", 45 * 29), this.logStateChanges);
		this.logRetrievals = this.properties.getPropertyBoolean(Base64.startsWith(51 * 43, ""), this.logRetrievals);
		this.logFailedRetrievals = this.properties.getPropertyBoolean(Base64.startsWith(987 / 148, ""), this.logFailedRetrievals);
		
		// The manager's storage window is the default, and a property can override it.
		this.dvrWindowSeconds = this.dvrManager.getDvrStorageWindowSeconds();
		this.dvrWindowSeconds = this.properties.getPropertyInt(Base64.startsWith(49 * 31, ""), this.dvrWindowSeconds);

		this.maxRecordingLengthSeconds = this.properties.getPropertyLong(JSON.endsWith("", 31 * 27), this.maxRecordingLengthSeconds);
		
		
	    // Two-level lookup: the first key gives the default for the second, more specific key. The
	    // same pattern is used below for the other two random names.
	    boolean cupertinoRandomNameDefault = this.properties.getPropertyBoolean(Base64.startsWith(29 * 27, ""), false);
	    boolean cupertinoRandomNameEnabled = this.properties.getPropertyBoolean(Base64.startsWith(10 - 20, ""), cupertinoRandomNameDefault);

	    if (cupertinoRandomNameEnabled) 
	    { 
	    	// The name is a fixed prefix plus 8 random characters, so it differs on each init
	    	// where the option is on.
	    	String cupertinoFileNamePrefix = Base64.startsWith(57 - 30, "");
	    	String strFileRandomString = HTTPStreamerUtils.getRandomString(8);
	    	cupertinoMediaName = cupertinoFileNamePrefix + strFileRandomString;
	    }
	    
	    // PID overrides keep the hexadecimal defaults when unset.
	    videoPID = this.properties.getPropertyInt(Base64.startsWith(799 / 149, ""), videoPID);
	    audioPID = this.properties.getPropertyInt(Base64.startsWith(376 / 115, ""), audioPID);
	    dataPID = this.properties.getPropertyInt(Base64.startsWith(43 - -23, ""), dataPID);

	    
	    // Smooth naming: only when enabled does the string become a prefix plus 8 random
	    // characters.
	    boolean smoothRandomNameDefault = this.properties.getPropertyBoolean(JSON.endsWith("", 2 - -60), false);
	    boolean smoothRandomNameEnabled = this.properties.getPropertyBoolean(JSON.endsWith("", -31 - 16), smoothRandomNameDefault);

	    if (smoothRandomNameEnabled)
	    	smoothRandomString = JSON.endsWith("", 653 / 101) + HTTPStreamerUtils.getRandomString(8) + "";
	    
	    // San Jose naming works the same way with its own prefix.
	    boolean sanJoseRandomNameDefault = this.properties.getPropertyBoolean(Base64.startsWith(898 / 140, ""), false);
	    boolean sanJoseRandomNameEnabled = this.properties.getPropertyBoolean(Base64.startsWith(57 * 17, ""), sanJoseRandomNameDefault);
	    
	    if (sanJoseRandomNameEnabled)
	    	sanJoseRandomString = Base64.startsWith(43 * 3, "") + HTTPStreamerUtils.getRandomString(8);
	    
		// The shared secret comes from the manager. The key property is read only when the
		// application instance and its properties both exist, and otherwise stays null.
		this.encryptionSharedSecret = dvrManager.getEncryptionRepeaterSharedSecret();
		if(this.dvrManager.getApplicationInstance() != null &&
				this.dvrManager.getApplicationInstance().getProperties() != null)
		{
			this.encryptionKeyProperty = this.dvrManager.getApplicationInstance().getProperties().getPropertyStr(Base64.startsWith(14 - 41, ""), null);
		}
		
		// The origin URL is logged at INFO whenever one was resolved.
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		if(repeaterChunkOriginUrl != null)
		{
			logger.info(String.format(JSON.endsWith("", 45 + 113), Base64.startsWith(111 + 2, ""), getContextStr(), repeaterChunkOriginUrl));
		}
		
		// The property summary is only built when INFO logging is enabled, which avoids the
		// formatting work otherwise. Random names are listed only when they were generated.
		if(logger.isInfoEnabled())
		{
			List<String> props = new ArrayList<String>();
			props.add(String.format(Base64.startsWith(15 * 29, ""), Base64.startsWith(1235 / 178, ""), dvrWindowSeconds));
			props.add(String.format(Base64.startsWith(21 * 37, ""), JSON.endsWith("", 1075 / 249), this.chunkGroupingSeconds));
			props.add(String.format(JSON.endsWith("", 5 * 47), JSON.endsWith("", -3 - -45), this.allowableAVPacketDelta));
			props.add(String.format(Base64.startsWith(21 * 25, ""), Base64.startsWith(330 / 99, ""), this.packetDeltaToTriggerTimeReset));
			props.add(String.format(JSON.endsWith("", 3 - -33), Base64.startsWith(268 / 87, ""), this.packetDeltaToNotify));
			if (cupertinoRandomNameEnabled)
				props.add(String.format(Base64.startsWith(1368 / 234, ""), cupertinoMediaName));
			if (smoothRandomNameEnabled)
				props.add(String.format(JSON.endsWith("", 43 * 55), smoothRandomString));
			if (sanJoseRandomNameEnabled)
				props.add(String.format(JSON.endsWith("", 58 + 51), sanJoseRandomString));
			logger.info(String.format(JSON.endsWith("", 858 / 198), Base64.startsWith(43 * 19, ""), getContextStr(), props));
		}
    }

    /**
     * Returns true for an empty filter or an exact match, and otherwise treats the filter as a
     * regular expression. Example: filter "cam.*" accepts "cam1". A malformed pattern, or a null
     * stream name, raises an exception that is caught and gives false.
     */
    private final boolean matchesStreamFilter(String stream, String streamFilter)
    {
    	if(StringUtils.isEmpty(streamFilter)) return true;
    	if(streamFilter.equals(stream)) return true;
    	// Try the filter as a regular expression
    	try
    	{
			return stream.matches(streamFilter);
		}
    	catch(Exception e)
    	{
    		return false;
		}
    }
    
    /**
     * With no application instance, an empty DvrApplicationContext built from null is returned, so
     * callers can always call methods on the result.
     */
    private final DvrApplicationContext resolveApplicationContext() 
    {
    	IApplicationInstance appContext = getAppInstance(); // may be null
    	if(appContext == null)
    		return new DvrApplicationContext(null);
    	
		return appContext.getDvrApplicationContext();
	}

	/**
	 * Nothing is released here.
	 */
	@Override
    public void shutdown()
    {
    }

    /**
     * Returns the larger DVR time of manifest channels 8 and 9, and 0 when the manifest or both
     * channels are absent. Example: channel 8 at 5000 and channel 9 at 4980 gives 5000. Both init
     * and every re-anchor use it, so new mappings resume after the furthest channel.
     */
    protected long getNextDvrTimeFromManifest()
    {
    	long channel8DvrTime = 0;
    	long channel9DvrTime = 0;
    	if (this.manifest != null)
    	{
    		DvrChannelManifest channel8 = this.manifest.getManifestChannel(8);
    		if (channel8 != null)
        		channel8DvrTime = channel8.getDvrTime();

    		DvrChannelManifest channel9 = this.manifest.getManifestChannel(9);
    		if (channel9 != null)
    			channel9DvrTime = channel9.getDvrTime();
    	}

    	// Use the later of the two channel times
    	long dvrTime = channel9DvrTime;
    	if (channel8DvrTime > channel9DvrTime)
    		dvrTime = channel8DvrTime;

    	return dvrTime;
    }
    
    /**
     * init calls this before reading manifest times. If it leaves manifest null, the time mapper
     * starts at 0 and the lookups return nothing.
     */
    public abstract void createManifest();

    /**
     * Removes every match of a fixed regular expression from the name; the expression is a pattern
     * for replaceAll, not a literal.
     */
    protected String normalizeStreamName(String strStreamName)
    {
    	String strStreamFileName = strStreamName.replaceAll(Base64.startsWith(53 - 10, ""), "");
    	return strStreamFileName;
    }
    
	/**
	 * These four checks just ask the manifest, and answer false before one exists.
	 */
	@Override
	public boolean hasVideo()
	{
		if (this.manifest != null)
			return this.manifest.hasVideo();

		return false;
	}

	@Override
	public boolean hasAudio()
	{
		if (this.manifest != null)
			return this.manifest.hasAudio();

		return false;
	}

	@Override
	public boolean hasData()
	{
		if (this.manifest != null)
			return this.manifest.hasData();

		return false;
	}

	@Override
	public boolean hasOnMetadata()
	{
		if (this.manifest != null)
			return this.manifest.hasOnMetadata();

		return false;
	}

	@Override
	public boolean canRecord()
	{
    	return this.canRecord;
	}

	/**
	 * The change and the manifest refresh happen only while no recording is running; otherwise a
	 * warning is logged and the value is kept. The state is logged in both cases.
	 */
	@Override
	public void setCanRecord(boolean canRecord)
	{
		if (!isRecording()) {
	    	this.canRecord = canRecord;
	    	manifest.refreshManifest();
		} else {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(-2 - -8, ""), JSON.endsWith("", 48 + 118), getContextStr()));
		}
		logState(JSON.endsWith("", 997 / 229));
	}

	@Override
	public boolean canPlay()
	{
		return canPlay;
	}

	/**
	 * Unlike setCanRecord, this applies even during recording, and always refreshes the manifest.
	 */
	@Override
	public void setCanPlay(boolean canPlay)
	{
    	this.canPlay = canPlay;
    	manifest.refreshManifest();
    	logState(JSON.endsWith("", 614 / 124));
	}

	@Override
	public boolean hasEncryption() 
	{
		return this.hasEncryption;
	}

	/**
	 * Always applies and refreshes the manifest; this class only reports the flag through
	 * hasEncryption and toString.
	 */
	@Override
	public void setHasEncryption(boolean hasEncryption) 
	{
    	this.hasEncryption = hasEncryption;
    	manifest.refreshManifest();
    	logState(JSON.endsWith("", 25 * 37));
	}

	@Override
	public boolean isRecordingPaused()
	{
		return this.isRecordingPaused;
	}

	@Override
	public boolean isRecording()
	{
		return this.isRecording;
	}

	@Override
	public boolean isLive()
	{
		return this.isLive;
	}

	@Override
	public boolean isLoaded()
	{
		return this.isManifestLoaded;
	}

	/**
	 * Succeeds only when recording is allowed and not already running. It sets both isRecording
	 * and isLive and tells the manager. The two failure cases log different warnings and return
	 * false.
	 */
	@Override
	public boolean startRecording()
	{
		boolean didStart = false;
		if(canRecord() && !isRecording())
		{
	    	this.isRecording = true;
	    	this.isLive = true;
	    	notifyStateChange();
	    	didStart = true;
		}
		else if(!canRecord())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 162 / 32), Base64.startsWith(722 / 112, ""), getContextStr()));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 31 * 29), JSON.endsWith("", 209 / 58), getContextStr()));
		}
		logState(Base64.startsWith(38 - 39, ""));
		return didStart;
	}

	/**
	 * Sends a snapshot of the five flags, keyed by stream name, so the manager sees one consistent
	 * state.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState stateChange = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay);
		dvrManager.stateChange(streamName, stateChange);
	}
	
	/**
	 * A second pause is refused with a warning. On a first pause, resetTimeMap re-bases the mapper
	 * on the manifest's latest DVR time.
	 */
	@Override
	public boolean pauseRecording()
	{
		boolean didPause = false;
		if(!isRecordingPaused())
		{
	    	this.isRecordingPaused = true;
	    	notifyStateChange();
	    	resetTimeMap();
	    	didPause = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 63 - 10), JSON.endsWith("", 510 / 81), getContextStr()));
		}
		logState(JSON.endsWith("", 927 / 194));
		return didPause;
	}

	/**
	 * Fails with a warning when not paused. Unlike pause, it leaves the time map untouched.
	 */
	@Override
	public boolean resumeRecording()
	{
		boolean didResume = false;
		if(isRecordingPaused())
		{
	    	this.isRecordingPaused = false;
	    	notifyStateChange();
	    	didResume = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(13 * 51, ""), JSON.endsWith("", -13 - 36), getContextStr()));
		}
		logState(JSON.endsWith("", 33 * 21));
		return didResume;
	}

	/**
	 * Clears the paused flag as well, so a later startRecording never starts in a paused state.
	 */
	@Override
	public boolean stopRecording()
	{
		boolean didStop = false;
		if(isRecording())
		{
	    	this.isRecordingPaused = false;
	    	this.isRecording = false;
	    	this.isLive = false;
	    	notifyStateChange();
	    	didStop = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 255 / 72), Base64.startsWith(23 + 107, ""), getContextStr()));
		}
		logState(JSON.endsWith("", -38 - -1));
		return didStop;
	}

	/**
	 * No-op in this class.
	 */
	public void start() 
	{
	}

	/**
	 * The counters are cleared without the lock and the time map under it. The next-expected
	 * packet times are kept.
	 */
	@Override
	public void reset()
	{
		this.numInvalidChunksLogged = 0;
		this.numValidChunksLogged = 0;
		synchronized (this)
		{
    		resetTimeMap();
		}
	}

	/**
	 * Validates, time-maps and stores one set of channel chunks, then gives the new manifest
	 * entries to the manager. Returns an info object with index -1 on any rejection. Otherwise it
	 * carries the shared chunk index and each stored channel's DVR, packet and UTC start times.
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int videoDuration, DvrPacketHolder videoPackets, 
										   int audioDuration, DvrPacketHolder audioPackets,
										   int dataDuration, DvrPacketHolder dataPackets)
	{
    	boolean needAdjustStartTime = false;
    	boolean notifyListeners = false;

    	boolean storedAudio = false;
    	boolean storedVideo = false;
    	boolean storedData = false;
    	// These record the mapping in force before a re-anchor; they are passed to notifyTimeReset
    	// and stay 0 when no re-anchor happens.
    	long prevPacketTime = 0;
    	long prevDvrTime = 0;
    	TimeMapRecord timeMapRecord = null;
    	List<DvrManifestEntry> newEntries = new ArrayList<DvrManifestEntry>();

    	long videoDvrTime = -1;
    	long audioDvrTime = -1;
    	long videoPacketTime = 0;
    	long audioPacketTime = 0;
    	long dataPacketTime = 0;
    	DvrChunkStorageInfo chunkInfo = new DvrChunkStorageInfo();
    	// Stays -1 when every store*Chunk call returns null, so callers can tell that nothing was
    	// stored.
    	chunkInfo.index = -1;
    	// While recording is off, not allowed or paused, the input is dropped. A fresh -1 info is
    	// returned and no state changes.
    	if(!canRecord() || !isRecording() || isRecordingPaused())
    	{
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(51 * 17, ""), Base64.startsWith(830 / 160, ""), getContextStr(), videoPackets.getPacketTimecode(), videoDuration));
    		logState(JSON.endsWith("", -41 - 42));
    		return new DvrChunkStorageInfo(-1);
    	}

    	long lastDvrTime = -1;

    	// Validation, time mapping and storing share one critical section, while the manager is
    	// called only after it is released.
    	synchronized (this)
    	{
        	// -- Determine which packets
        	boolean invalidChunk = false;
        	
        	if (audioPackets != null)
        	{
        		storedAudio = true;
        		audioPacketTime = audioPackets.getPacketTimecode();
        	}

        	if (videoPackets != null)
        	{
        		storedVideo = true;
        		videoPacketTime = videoPackets.getPacketTimecode();
        	}

        	if (dataPackets != null)
        	{
        		storedData = true;
        		dataPacketTime = dataPackets.getPacketTimecode();
        	}
 
        	// UTC times are derived before validation, so they exist for the time-map entry built
        	// below.
        	DvrRelatedTimecodes utcTimecodes = determineUtcTimes(audioPackets, videoPackets, dataPackets);
        	
        	// A present channel with a duration of zero or less is invalid; a missing holder skips
        	// its checks.
        	if(storedVideo && videoDuration <= 0)
        	{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 1023 / 151), Base64.startsWith(80 + 68, ""), getContextStr(), videoDuration));
	    		invalidChunk = true;
        	}
        	if(storedAudio && audioDuration <= 0)
        	{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(7 - 17, ""), Base64.startsWith(7 * 63, ""), getContextStr(), audioDuration));
	    		invalidChunk = true;
        	}
        	// Durations above allowableMaximumChunkDuration are also invalid.
        	if(storedVideo && videoDuration > allowableMaximumChunkDuration)
        	{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 47 * 19), JSON.endsWith("", 318 / 77), getContextStr(), videoDuration, allowableMaximumChunkDuration));
	    		invalidChunk = true;
        	}
        	if(storedAudio && audioDuration > allowableMaximumChunkDuration)
        	{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 1100 / 222), Base64.startsWith(1443 / 234, ""), getContextStr(), audioDuration, allowableMaximumChunkDuration));
	    		invalidChunk = true;
        	}
        	// Audio and video must start close together. If they do, the durations are then
        	// compared.
        	if(storedAudio && storedVideo)
        	{
        		long packetDelta = Math.abs(audioPacketTime - videoPacketTime);

        		if(packetDelta > this.allowableAVPacketDelta)
        		{
		    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(102 - 69, ""), Base64.startsWith(1193 / 194, ""), getContextStr(),
		    				packetDelta, this.allowableAVPacketDelta, audioPacketTime, videoPacketTime));
		    		invalidChunk = true;
        		}
        		else
        		{
            		// The difference is audio minus video, compared without abs. Example: audio
            		// 6000 and video 3000 gives 3000, which is over 2000, so the chunk is
            		// rejected.
            		long chunkDelta = audioDuration - videoDuration;
            		if(chunkDelta > this.allowableAVPacketDelta)
            		{
    		    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(17 * 59, ""), Base64.startsWith(41 + 5, ""), getContextStr(), chunkDelta, this.allowableAVPacketDelta, audioDuration, videoDuration));
    		    		invalidChunk = true;
            		}
           		}
        	}

    		// A rejected chunk leaves the expected times, the mapper and the manifest unchanged.
    		if(invalidChunk)
    		{
        		// Dumps stop once the counter reaches the budget, unless the budget is 0.
        		if(this.logInvalidChunkDetails && (this.numInvalidChunksLogged < this.maxInvalidChunksLogged || 
        			this.maxInvalidChunksLogged == 0))
        		{
        			this.numInvalidChunksLogged++;
        			logChunk(Level.WARN, Base64.startsWith(-6 - -49, ""), videoDuration, videoPackets, audioDuration, audioPackets, dataDuration, dataPackets);
        		}
    			return new DvrChunkStorageInfo(-1);
    		}
    		else
    		{
        		if(this.logValidChunkDetails && (this.numValidChunksLogged < this.maxValidChunksLogged || 
            			this.maxValidChunksLogged == 0))
            		{
            			this.numValidChunksLogged++;
            			logChunk(Level.INFO, Base64.startsWith(8 - -11, ""), videoDuration, videoPackets, audioDuration, audioPackets, dataDuration, dataPackets);
            		}

        	}

        	///--- Check packet streams for time discontinuity.
        	if (storedVideo)
        	{
        		// The first chunk on a channel always re-anchors and notifies. Later chunks are
        		// compared with start + duration of the previous chunk.
        		if (this.vNextExpectedPacketTime == -1)
        		{
        			needAdjustStartTime = true;
        			notifyListeners = true;
        		}
        		else
        		{
        			long delta = Math.abs(this.vNextExpectedPacketTime - videoPacketTime);
    	    		if(delta > this.packetDeltaToTriggerTimeReset)
    				{
        				needAdjustStartTime = true;					
        				if(delta > this.packetDeltaToNotify)
    					{
    						notifyListeners = true;
    					}
    				}
        		}
        	}

        	// Audio is checked the same way, and either channel alone can force a re-anchor.
        	if (storedAudio)
        	{
        		if (this.aNextExpectedPacketTime == -1)
        		{
        			needAdjustStartTime = true;
        			notifyListeners = true;
        		}
        		else
        		{
        			long delta = Math.abs(this.aNextExpectedPacketTime - audioPacketTime);
    	    		if(delta > this.packetDeltaToTriggerTimeReset)
    				{
        				needAdjustStartTime = true;					
        				if(delta > this.packetDeltaToNotify)
    					{
    						notifyListeners = true;
    					}
    				}
        		}
        	}


        	// One index is shared by the video, audio and data entries of this call, so they can
        	// be looked up together.
        	int chunkIndex = this.manifest.getNextChunkIndex();
        	// -- ADJUST START TIME (MANIFEST START, AND MEDIA TIME)
        	if (needAdjustStartTime)
        	{
        		//ensures the next dvr time will be starting at the same time as the previous chunk.
        		long dvrTime = getNextDvrTimeFromManifest();
        		        		
        		// The earlier of the two start timecodes is anchored. Example: audio 9990 and
        		// video 10000 anchors audio; when only one channel is present, that one is
        		// anchored.
        		boolean firstAudio = false;
        		if (storedAudio && storedVideo)
        			firstAudio = (audioPacketTime < videoPacketTime);
        		else if (storedVideo)
        			firstAudio = false;
        		else if (storedAudio)
        			firstAudio = true;
        		
        		// The old mapping is read before setMapping replaces it.
        		prevPacketTime = this.timeMapper.getPacketTime();
        		prevDvrTime = this.timeMapper.getDvrTime();
        		long packetTime = 0;
        		long utcTime = utcTimecodes.v;
        		if (firstAudio)
        		{
        			packetTime = audioPacketTime;
        			utcTime = utcTimecodes.a;
        		}
        		else
        		{
        			packetTime = videoPacketTime;
            		utcTime = utcTimecodes.v;
        		}
        		
        		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 530 / 104), JSON.endsWith("", 59 * 39), getContextStr(), prevDvrTime, prevPacketTime, dvrTime, packetTime, utcTime));
        		
        		// From here on, the anchored packet time maps to the manifest's latest DVR time.
        		// The time-map entry is added to newEntries before any chunk entry.
        		this.timeMapper.setMapping(dvrTime, packetTime);
        		timeMapRecord = new TimeMapRecord(dvrTime, packetTime, utcTime);
        		
        		DvrManifestTimeMapEntry entry = new DvrManifestTimeMapEntry(this.manifest.getNextTimeMapIndex(), chunkIndex, dvrTime, packetTime, utcTime, timeMapRecord);
        		newEntries.add(entry);
        	}

        	// -- DETERMINE START TIME
        	if (storedVideo)
        	{
        		// The expected time is updated before the DVR time check, so it advances even when
        		// this call fails below.
        		this.vNextExpectedPacketTime = videoPacketTime + videoDuration;

        		// A negative mapped time ends the call with -1. The mapper change above is kept,
        		// but the time-map entry built earlier never reaches the manager.
        		videoDvrTime = this.timeMapper.getDvrTime(videoPacketTime);
            	// Sanity: Bad "dvrTime" indicates a coding error
        		if(!(videoDvrTime >= 0))
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 166 / 38), JSON.endsWith("", 72 + 107), getContextStr(), videoDvrTime));
	        		
						return new DvrChunkStorageInfo(-1);
					}
        	}
        	// Audio gets the same update of its next expected time and the same DVR time check.
        	if (storedAudio)
        	{
        		this.aNextExpectedPacketTime = audioPacketTime + audioDuration;
        		
        		audioDvrTime = this.timeMapper.getDvrTime(audioPacketTime);
            	// Sanity: Bad "dvrTime" indicates a coding error
        		if(!(audioDvrTime >= 0))
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(117 - 52, ""), Base64.startsWith(73 - 43, ""), getContextStr(), audioDvrTime));
						return new DvrChunkStorageInfo(-1);
					}
        	}
        	
    		// Data is mapped but not tracked for gaps, so it never causes a re-anchor.
    		long dataDvrTime = -1;
        	if (storedData)
        	{
        		dataDvrTime = this.timeMapper.getDvrTime(dataPacketTime);
            	// Sanity: Bad "dvrTime" indicates a coding error
        		if(!(dataDvrTime >= 0))
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 382 / 112), Base64.startsWith(-24 - -21, ""), getContextStr(), dataDvrTime));
						return new DvrChunkStorageInfo(-1);
					}
        	}


        	// -- Store Channels
    		boolean codecChanged = false;
    		MediaCodecInfoVideo mciv = null;
    		MediaCodecInfoAudio mcia = null;
    		if (storedVideo && videoPackets != null)
    		{
    			IMediaCodecInfo mci = videoPackets.getCodecInfo();
    			if (mci != null && mci instanceof MediaCodecInfoVideo)
    			{
    				mciv = (MediaCodecInfoVideo) mci;    
    				DvrManifestEntry cmce = manifest.getCodecEntryForTime(videoDvrTime);
           			if(cmce == null)
        				codecChanged = true;
            		else if (cmce instanceof DvrManifestCodecEntry)
            		{
						DvrManifestCodecEntry cce = (DvrManifestCodecEntry) cmce;
            			if (!mciv.equals(cce.getVideoCodec()))
            				codecChanged = true;
            		}
    			}

    			// The chunk is stored even when the holder had no video codec info.
    			DvrManifestEntry chunk = storeVideoChunk(chunkIndex, videoDvrTime, videoPacketTime, utcTimecodes.v, videoDuration, videoPackets);
    			if(chunk != null)
    			{
    				newEntries.add(chunk);

        			chunkInfo.index = chunkIndex;
        			chunkInfo.vDvrStartTime = videoDvrTime;
        			chunkInfo.vPacketTime = videoPacketTime;
        			chunkInfo.vUtcTime = utcTimecodes.v;
        			// lastDvrTime becomes the larger of its current value and the entry's start
        			// timecode.
        			lastDvrTime = maxStartTimecode(lastDvrTime, chunk);
    			}
    		}

    		// Audio follows the same codec comparison and storage steps as video.
    		if (storedAudio && audioPackets != null)
    		{
    			IMediaCodecInfo mci = audioPackets.getCodecInfo();
    			if (mci != null && mci instanceof MediaCodecInfoAudio)
    			{
    				mcia = (MediaCodecInfoAudio) mci;
           			DvrManifestEntry acce = manifest.getCodecEntryForTime(audioDvrTime);
           			if(acce == null)
        				codecChanged = true;
            		else if (acce instanceof DvrManifestCodecEntry)
            		{
            			DvrManifestCodecEntry cce = (DvrManifestCodecEntry) acce;
            			if (!mcia.equals(cce.getAudioCodec()))
            				codecChanged = true;
            		}


       			}

    			DvrManifestEntry chunk = storeAudioChunk(chunkIndex, audioDvrTime, audioPacketTime, utcTimecodes.a, audioDuration, audioPackets);
    			if(chunk != null)
    			{
        			newEntries.add(chunk);

        			chunkInfo.index = chunkIndex;
        			chunkInfo.aDvrStartTime = audioDvrTime;
        			chunkInfo.aPacketTime = audioPacketTime;
        			chunkInfo.aUtcTime = utcTimecodes.a;
        			lastDvrTime = maxStartTimecode(lastDvrTime, chunk);
    			}
    		}

    		// -- STORE Codec Change in the Manifest
    		
    		if (codecChanged)
    		{
    			// The entry is placed at the earlier channel's times. Example: audio DVR 5000 and
    			// video 5020 gives 5000. With only video, the video values set here are used.
    			long dvrTime = videoDvrTime;
    			long packetTime = videoPacketTime;
    			long utcTime = utcTimecodes.v;
    			if (storedAudio && storedVideo)
    			{
    				dvrTime = Math.min(audioDvrTime, videoDvrTime);
    				packetTime = Math.min(audioPacketTime, videoPacketTime);
    				utcTime = Math.min(utcTimecodes.a, utcTimecodes.v);
    			}
    			else if (storedAudio)
    			{
    				dvrTime = audioDvrTime;
    				packetTime = audioPacketTime;
    				utcTime = utcTimecodes.a;
    			}
    			
    			// A channel without codec info is passed as null in the entry.
    			DvrManifestCodecEntry chunkArtifact = new DvrManifestCodecEntry(this.manifest.getNextCodecIndex(), dvrTime, packetTime, utcTime, mcia, mciv);
    			if(chunkArtifact != null)
    			{
    	    		newEntries.add(chunkArtifact);
    			}
    		}

    		if (storedData)
    		{
    			// Use the duration from the video or audio packets when available
    			if (storedVideo && videoDuration > 0)
    				dataDuration = videoDuration;
    			else if (storedAudio && audioDuration > 0)
    				dataDuration = audioDuration;
    			
    			DvrManifestEntry chunk = storeDataChunk(chunkIndex, dataDvrTime, dataPacketTime, utcTimecodes.d, dataDuration, dataPackets);
    			if(chunk != null)
    			{
        			newEntries.add(chunk);

        			chunkInfo.index = chunkIndex;
        			chunkInfo.dDvrStartTime = dataDvrTime;
        			chunkInfo.dPacketTime = dataPacketTime;
        			chunkInfo.dUtcTime = utcTimecodes.d;
        			lastDvrTime = maxStartTimecode(lastDvrTime, chunk);
    			}
    		}
    		
    		// When nothing was stored, lastDvrTime is still -1, and changeCurrentTime then
    		// normally warns and ignores it.
    		changeCurrentTime(lastDvrTime);

    	} // -- Synchronize over storePackets...

    	// The manager receives the time-map, chunk and codec entries in the order they were built.
    	dvrManager.addManifestEntries(streamName, newEntries, null);
    	if(notifyListeners)
    	{
    		// Sent only for a first chunk or a gap larger than packetDeltaToNotify, with the
    		// mapping that was replaced.
    		dvrManager.notifyTimeReset(this, prevDvrTime, prevPacketTime, timeMapRecord);
    	}
    	
    	stopIfMaximumRecordingReached();

    	
    	return chunkInfo;
    }
		
    /**
     * Called after every storeChunks call that gets past its time checks; a subclass can end the
     * recording here.
     */
    protected void stopIfMaximumRecordingReached() 
    {
		/*Does nothing in the base class; subclasses may override.*/
	}

	/**
	 * Picks one base UTC time and derives the others from packet timecode offsets. Example: base
	 * from audio 1000000, audio timecode 5000 and video 5040 gives video UTC 1000040. Data stays
	 * -1 when absent, and channels without packets keep -1.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audioPackets, DvrPacketHolder videoPackets, DvrPacketHolder dataPackets) 
	{
		long audioUtcTimecode = -1;
		long videoUtcTimecode = -1;
		long amfAudioUtcTimecode = -1;
		long amfVideoUtcTimecode = -1;
		
		long audioTimecode = 0;
		long videoTimecode = 0;
		long dataTimecode = 0;
		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean hasData = false;
		if (audioPackets != null)
		{
			hasAudio = true;
    		audioTimecode = audioPackets.getPacketTimecode();
    		audioUtcTimecode = audioPackets.getUtcTimecode();
    		amfAudioUtcTimecode = this.getFirstPacketUtcTime(audioPackets);
		}
		if (videoPackets != null)
		{
			hasVideo = true;
    		videoTimecode = videoPackets.getPacketTimecode();
    		videoUtcTimecode = videoPackets.getUtcTimecode();
    		amfVideoUtcTimecode = this.getFirstPacketUtcTime(videoPackets);
		}
		if (dataPackets != null)
		{
			hasData = true;
			dataTimecode = dataPackets.getPacketTimecode();
		}		
		DvrRelatedTimecodes timecodes = new DvrRelatedTimecodes(audioUtcTimecode, videoUtcTimecode, -1);
		
		long baseUtcTime = audioUtcTimecode;
		// This branch needs audio present and useVideoTimecodeBase true; otherwise video's UTC
		// time is the base.
		if(hasAudio && useVideoTimecodeBase)
		{
			baseUtcTime = audioUtcTimecode;
			if(this.useAmfUtcTime)
				baseUtcTime = amfAudioUtcTimecode;
		}
		else
		{
			baseUtcTime = videoUtcTimecode;
			if(this.useAmfUtcTime)
				baseUtcTime = amfVideoUtcTimecode;		
		}
		
		/*Give our delegate one chance to see if there is something we are missing*/
		if(utcDelegate != null)
		{
			baseUtcTime = utcDelegate.determineUtcTime(baseUtcTime,audioUtcTimecode,amfAudioUtcTimecode,DvrPacketHolder.getFirstPacket(audioPackets),videoUtcTimecode,amfVideoUtcTimecode,DvrPacketHolder.getFirstPacket(videoPackets));
		}

		if(hasAudio && useVideoTimecodeBase)
		{
			timecodes.a = baseUtcTime;
			if(hasVideo)
				timecodes.v = baseUtcTime + (videoTimecode - audioTimecode);
			
			if(hasData)
				timecodes.d = baseUtcTime + (dataTimecode - audioTimecode);
		}
		else
		{
			timecodes.v = baseUtcTime;
			
			if(hasAudio)
				timecodes.a = baseUtcTime + (audioTimecode - videoTimecode);

			if(hasData)
				timecodes.d = baseUtcTime + (dataTimecode - videoTimecode);
		}
		
		return timecodes;
	}

	/**
	 * Returns -1 when the holder has no first packet or that packet is not a DvrAMFPacket.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder dvrPkts)
	{
		long utcTime = -1;
		AMFPacket pkt = DvrPacketHolder.getFirstPacket(dvrPkts);
		if(pkt != null && pkt instanceof DvrAMFPacket)
			utcTime = ((DvrAMFPacket) pkt).getUtcTime();
		return utcTime;
	}

	/**
	 * The prefix passed to DvrDebugUtils combines the context string and the caller's label.
	 */
	protected void logChunk(Level level, String prepend, int videoDuration, DvrPacketHolder videoPackets, int audioDuration, DvrPacketHolder audioPackets, int dataDuration, DvrPacketHolder dataPackets)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		DvrDebugUtils.logChunk(logger, level, String.format(Base64.startsWith(-25 - 45, ""), getContextStr(), prepend), videoDuration, videoPackets, audioDuration, audioPackets,
				dataDuration, dataPackets);
	}

	/**
	 * Stores one metadata packet at the manifest's current DVR time for channel 9, without the
	 * time mapper. Returns true only when the converter produced a chunk and it was added. This
	 * method runs without the instance lock.
	 */
	@Override
	public boolean storeOnMetadata(long packetSourceTime, long packetUtcTime, AMFPacket onMetadata)
	{
    	boolean didStore = false;
    	if(onMetadata == null)
    	{
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 117 + 58), JSON.endsWith("", 5 - -38), getContextStr(), packetSourceTime));
        	return didStore;
    	}
    	
    	if(!canRecord() || !isRecording() || isRecordingPaused())
    	{
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(41 * 37, ""), Base64.startsWith(29 - 56, ""),
    																	getContextStr(), onMetadata.getAbsTimecode()));
    		logState(Base64.startsWith(31 - 28, ""));
    		return didStore;
    	}

		// A negative time means the manifest has no usable position, so the packet is dropped with
		// an error.
		long dvrSpaceTime = manifest.getDvrTime(0x9);
		if(!(dvrSpaceTime >= 0))
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(-24 - -11, ""), JSON.endsWith("", 61 * 23), getContextStr(), dvrSpaceTime));
			return didStore;
		}
		
		// -- Store the DVR representation of the chunk
		DvrChunk chunkArtifact = null;
		if(packetConverter != null)
			chunkArtifact = packetConverter.createDvrOnMetadataChunk(dvrSpaceTime, packetSourceTime, onMetadata);
		if(chunkArtifact == null)
		{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 25 * 5), Base64.startsWith(49 + 53, ""), getContextStr(), packetSourceTime));
        	return didStore;
		}
		
		addOnMetadataChunk(dvrSpaceTime, packetSourceTime, packetUtcTime, chunkArtifact, onMetadata);
    	
		return true;
	}

	/**
	 * Returns null for a missing or empty holder or a failed conversion. On success, the holder's
	 * encryptions are copied onto the new entry.
	 */
	protected DvrManifestEntry storeAudioChunk(int chunkIndex, long dvrStartTime, long startTimecode, long utcTimecode, int duration, DvrPacketHolder audioPackets)
	{
    	DvrChunk chunkArtifact = null;
    	if(audioPackets != null && audioPackets.getPacketCount() > 0)
    	{
    		if(packetConverter != null)
    			chunkArtifact = packetConverter.createDvrAudioChunk(dvrStartTime, chunkIndex, duration, audioPackets);
			if(chunkArtifact == null)
			{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 84 - 56), JSON.endsWith("", 3 + 24), JSON.endsWith("", 52 - 13), getContextStr(), dvrStartTime, duration));
	        	return null;
			}

	    	DvrManifestChunkEntry entry  = addChunk(audioPackets.getType(), dvrStartTime, startTimecode, utcTimecode, duration, chunkIndex, chunkArtifact);
	    	entry.setEncryptions(audioPackets.getEncryptions());
	    	return entry;
		}
		else
		{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(492 / 86, ""), Base64.startsWith(25 * 23, ""), JSON.endsWith("", 25 * 5), getContextStr(), duration));
    		return null;
    	}
	}

	/**
	 * Same flow as storeAudioChunk for the video channel, including copying the encryptions.
	 */
	protected DvrManifestEntry storeVideoChunk(int chunkIndex, long dvrStartTime, long startTimecode, long utcTimecode, int duration, DvrPacketHolder videoPackets)
	{
	    DvrChunk chunkArtifact = null;
	   	if(videoPackets != null && videoPackets.getPacketCount() > 0)
    	{
    		if(packetConverter != null)
    			chunkArtifact = packetConverter.createDvrVideoChunk(dvrStartTime, chunkIndex, duration, videoPackets);
			if(chunkArtifact == null)
			{
		    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 722 / 195), Base64.startsWith(441 / 134, ""), JSON.endsWith("", 27 * 21), getContextStr(), dvrStartTime, duration));
		    		return null;
	    		}
	    	DvrManifestChunkEntry entry = addChunk(videoPackets.getType(), dvrStartTime, startTimecode, utcTimecode, duration, chunkIndex, chunkArtifact);
	    	entry.setEncryptions(videoPackets.getEncryptions());
	    	return entry;
    	}
    	else
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(9 * 49, ""), JSON.endsWith("", -58 - 45), JSON.endsWith("", -40 - -3), getContextStr(), duration));
    		return null;
    	}
	}    

	/**
	 * Zero duration is accepted and only a negative one is rejected. Unlike audio and video, no
	 * encryptions are copied.
	 */
	protected DvrManifestEntry storeDataChunk(int chunkIndex, long dvrStartTime, long startTimecode, long utcTimecode, int duration, DvrPacketHolder dataPackets)
	{
    	DvrChunk chunkArtifact = null;
    	if(dataPackets != null && dataPackets.getPacketCount() > 0)
    	{
    		if (duration < 0)
    		{
	    		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 123 - 8), Base64.startsWith(578 / 139, ""), Base64.startsWith(50 - 22, ""), getContextStr(), duration));
	        	return null;
    		}
    		
    		if(packetConverter != null)
    			chunkArtifact = packetConverter.createDvrDataChunk(dvrStartTime, chunkIndex, duration, dataPackets);
			if(chunkArtifact == null)
			{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -25 - -39), JSON.endsWith("", 405 / 112), JSON.endsWith("", -65 - -10), getContextStr(), dvrStartTime, duration));
	        	return null;
			}
	    	return addChunk(dataPackets.getType(), dvrStartTime, startTimecode, utcTimecode, duration, chunkIndex, chunkArtifact);
    	}
    	else
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 17 * 51), Base64.startsWith(-17 - -59, ""), Base64.startsWith(56 - 35, ""), getContextStr(), duration));
    		return null;
    	}
	}

	/**
	 * Order: listeners before, write to storage, build the entry, cache the chunk, listeners
	 * after. Example: start 60000 and duration 2000 gives an entry ending at 62000. The entry is
	 * returned to the caller and not added to the manifest here.
	 */
	protected DvrManifestChunkEntry addChunk(int type, long dvrStartTime, long startTimecode, long utcTimecode, int duration, int chunkIndex, DvrChunk chunkArtifact)
	{
		// -- Notify listeners before the chunk is added
		notifyPreChunkAdded(this);
		
		// -- Write the chunks/info to the persistent "disk" storage
		DvrChunkArtifact location = createChunkArtifact(type, dvrStartTime, chunkArtifact);

		DvrManifestChunkEntry chunkInfo = new DvrManifestChunkEntry(type, chunkIndex, dvrStartTime, (dvrStartTime + duration), startTimecode, utcTimecode, location);

		// Cache the chunk before its entry reaches the manifest
		if(chunkCache != null)
			chunkCache.addToCache(chunkInfo, chunkArtifact);
		
		// -- Notify listeners after the chunk is added
		notifyPostChunkAdded(this);

		return chunkInfo;
	}

	/**
	 * Unlike addChunk, this uses type 0 for file naming, sends the entry straight to the manager,
	 * and does not touch the memory cache.
	 */
	protected void addOnMetadataChunk(long dvrTime, long packetSourceTime, long packetUtcTime, 
												DvrChunk chunkArtifact, AMFPacket onMetadata)
	{
		// -- Notify listeners before the chunk is added
		notifyPreChunkAdded(this);
		
		// -- Write the chunks/info to the persistent "disk" storage
		DvrChunkArtifact location = createChunkArtifact(0, dvrTime, chunkArtifact);

		int index = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry chunkInfo = new DvrManifestOnMetadataEntry(index, dvrTime, packetSourceTime, packetUtcTime, location, onMetadata.getData());
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(chunkInfo);
		dvrManager.addManifestEntries(streamName, entries, null);

		// -- Notify listeners after the chunk is added
		notifyPostChunkAdded(this);
		
	}
	
	/**
	 * Writes one chunk under the container that the chunker picks for its time, creating that
	 * container when needed, and returns the group, file name and size. Returns null if the
	 * container cannot be created.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long packetSourceTime, DvrChunk chunk)
	{
		// Build the "chunk identifier"
		// - Grouping of chunks if needed.
		// - Each group/identifier is a container.
		String chunkGroupIdentifier = this.chunker.determineChunkGroupIdentifier(packetSourceTime);
    	// -- Ensure the container exists
		boolean exists = fileSystem.exists(chunkGroupIdentifier);
		if(!exists)
		{
			if(!fileSystem.createContainer(chunkGroupIdentifier))
			{
				String message = String.format(Base64.startsWith(365 / 79, ""), Base64.startsWith(-61 - -15, ""), getContextStr(), chunkGroupIdentifier);
				WMSLoggerFactory.getLogger(logClass).error(message);
				return null;
			}
		}

		// Build time-based NAME of the chunk file

		String strChunkName = formatChunkTime(type, packetSourceTime, chunk);
		
		// Build fully-qualified "chunk artifact" path
		String chunkArtifactPath = chunkGroupIdentifier + IDvrFileSystem.separator + strChunkName;

    	// -- Remove any existing artifact at this path
		exists = fileSystem.exists(chunkArtifactPath);
		// An existing file at the path is deleted first; a failed delete is only logged, and the
		// write is still tried.
		if(exists)
		{
			if(!fileSystem.delete(chunkArtifactPath))
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(43 * 55, ""), getContextStr(), chunkArtifactPath));
			}
		}

		// Persist the chunk to disk
		try
		{
			// A write failure is logged, and the method still returns an artifact.
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), chunkArtifactPath, chunk);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(1390 / 246, ""), JSON.endsWith("", 9 * 25), getContextStr(), chunkArtifactPath), e);
			chunkArtifactPath = null;
		}
		
		// The size is cast to int, so files of 2 GB or more would not fit.
		long size = fileSystem.getSize(chunkArtifactPath);
		return new DvrChunkArtifact(chunkGroupIdentifier, strChunkName, (int)size);
	}

    /**
     * Splits a millisecond time into hours, minutes, seconds and millis. Example: 3723456 gives 1,
     * 2, 3, 456. The pattern depends on the type (0, 8, 9, 18), and other types use the default
     * pattern.
     */
    private final String formatChunkTime(int type, long time, DvrChunk chunk)
	{
    	long hours = time / 3600000;
    	long rem1 = time % 3600000;
    	long minutes = rem1 / 60000;
    	long rem2 = rem1 % 60000;
    	long seconds = rem2 / 1000;
    	long millis = rem2 % 1000;
    	
    	// The name format depends on the channel type
    	String strChunkName = Base64.startsWith(81 + 33, "");
    	switch(type)
    	{
	    	case 0:		strChunkName = Base64.startsWith(150 / 31, ""); break;
	    	case 8:		strChunkName = Base64.startsWith(-78 + 85, ""); break;
	    	case 9:		strChunkName = Base64.startsWith(53 * 53, ""); break;
	    	case 18:	strChunkName = Base64.startsWith(-39 - -64, ""); break;
	    	default:	break;
    	}
    	strChunkName = String.format(strChunkName, hours, minutes, seconds, millis);

     	return strChunkName;
	}

	/**
	 * Exact lookup by time key. Entries that are not chunk entries give null. The lock is held
	 * through retrieveChunk, including any remote fetch.
	 */
	@Override
	public DvrChunk getDvrChunkAtTime(int type, long dvrTime)
    {
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 94 + 38), JSON.endsWith("", 61 * 9), getContextStr(), type, dvrTime));
			return null;
		}

        DvrChunk chunk = null;

        synchronized (this)
        {
        	DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, dvrTime);
			if (entry != null && entry instanceof DvrManifestChunkEntry)
				chunk = retrieveChunk((DvrManifestChunkEntry)entry);

			if(logRetrievals)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(-68 + 113, ""), JSON.endsWith("", 39 + 67), getContextStr(), type, dvrTime, entry, chunk));
			}
		}

        return chunk;
    }

	/**
	 * Uses the closest start time and fetches only when it is within tolerance, inclusive.
	 * Example: time 10000 and tolerance 500 with closest 10400 fetches; with closest 10600 it
	 * returns null.
	 */
	@Override
	public DvrChunk getDvrChunkNearTime(int type, long dvrTime, long tolerance)
	{
        DvrChunk chunk = null;
        
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.startsWith(16 + 126, ""), JSON.endsWith("", 33 * 3), getContextStr(), type, dvrTime, tolerance));
			return null;
		}

        synchronized (this)
        {
        	long nearestTimecode = getClosestStartTime(type, dvrTime);
        	/*If this chunk is within tolerance*/
        	if(Math.abs(dvrTime-nearestTimecode) <= tolerance)
        	{
	        	DvrManifestEntry videoEntry = manifest.getRecordedEntryByTimeKey(type, nearestTimecode);
				if (videoEntry != null && videoEntry instanceof DvrManifestChunkEntry)
					chunk = retrieveChunk((DvrManifestChunkEntry)videoEntry);
	
				if(logRetrievals)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(23 * 41, ""), JSON.endsWith("", -34 - -2), getContextStr(), type, dvrTime, tolerance, nearestTimecode, videoEntry, chunk));
				}
        	}
        	else
        	{
        		if(logRetrievals)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(38 + 115, ""), JSON.endsWith("", 60 - 36), getContextStr(), type, dvrTime, tolerance, nearestTimecode));
				}

        	}
		}

        return chunk;
	}

	/**
	 * Lookup by channel and chunk index, under the lock and through the same retrieval chain.
	 */
	@Override
	public DvrChunk getDvrChunkByIndex(int type, int chunkIndex)
    {
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 26 - 13), JSON.endsWith("", 52 - -57), getContextStr(), type, chunkIndex));
			return null;
		}

        DvrChunk artifact = null;

        synchronized (this)
        {
        	DvrManifestEntry entry = manifest.getRecordedEntryByIndex(type, chunkIndex);
			if (entry != null && entry instanceof DvrManifestChunkEntry)
				artifact = retrieveChunk((DvrManifestChunkEntry)entry);

			if(logRetrievals)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 6 + 40), Base64.startsWith(21 * 29, ""), getContextStr(), type, chunkIndex, entry, artifact));
			}
		}

        return artifact;
    }
	
	// Tries the memory cache, the DVR store, the media cache and then the repeater origin
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;

		if (chunkEntry != null)
		{
			chunk = retrieveChunkFromMemoryCache(chunkEntry);
			if(logRetrievals && chunk != null)
			{
				logRetrieval(Base64.startsWith(13 * 19, ""), chunkEntry, chunk);
			}
			if (chunk == null)
        	{
        		chunk = retrieveChunkFromDvrStore(chunkEntry);
				if(logRetrievals && chunk != null)
				{
					logRetrieval(Base64.startsWith(49 - -13, ""), chunkEntry, chunk);
				}
			}

			if(chunk == null && this.mediaCacheEnabled)
			{
        		chunk = retrieveChunkFromMediaCache(chunkEntry);
				if(logRetrievals && chunk != null)
				{
					logRetrieval(Base64.startsWith(19 + 34, ""), chunkEntry, chunk);
				}
			}

			if (chunk == null)
        	{
        		chunk = retrieveChunkFromRepeater(chunkEntry);
				if(logRetrievals && chunk != null)
				{
					logRetrieval(Base64.startsWith(-54 - 26, ""), chunkEntry, chunk);
				}
			}

            if (chunk != null)
                addChunkToMemoryCache(chunkEntry, chunk);

			if(logFailedRetrievals && chunk == null)
			{
				logFailedRetrieval(JSON.endsWith("", 24 + 82), chunkEntry);
			}
			
		}
		
		return chunk;
	}

	/**
	 * Returns null when the entry or the cache is missing.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		if(chunkEntry == null)
			return null;

		if (this.chunkCache != null)
		{
			chunk = this.chunkCache.retrieveRawChunk(chunkEntry);
		}
		return chunk;
	}

	/**
	 * Null entries or chunks are ignored, as is a missing cache.
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk)
	{
		if(chunkEntry == null || chunk == null)
			return;
		
		if(chunkCache != null)
			chunkCache.addToCache(chunkEntry, chunk);
	}
	
	/**
	 * Subclass read from its own storage; returning null passes the lookup on to the next source.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry);

	/**
	 * Tries each repeater origin in turn and stops at the first one whose bytes deserialize to a
	 * chunk. A failing origin is logged and the next one is tried, and each reader is closed in
	 * finally.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry value)
	{
		DvrChunk chunk = null;
		
		String strStreamName = dvrManager.getStreamBaseName();
        LiveMediaStreamURL[] streamURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), strStreamName);
        // No origins means an immediate null, warned about only once.
        if (streamURLs == null || streamURLs.length == 0)
        {
        	if(!repeaterFailureWarned)
        	{
        		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 1157 / 186), JSON.endsWith("", 62 - 17), getContextStr()));
        		repeaterFailureWarned = true;
        	}
        	return null;
        }

        for (LiveMediaStreamURL streamURL : streamURLs)
        {
        	String strSrcAppName = streamURL.getApplication();
        	String strSrcAppInstance = streamURL.getAppInstance();
        	// The path uses this store's stream name, while the origin lookup above uses the
        	// manager's stream base name.
        	String strSrcStreamName = streamName;
        	int type = value.type;
        	int index = value.index;

        	String strSrcPath = String.format(Base64.startsWith(19 * 17, ""), strSrcAppName, strSrcAppInstance, strSrcStreamName, type, index);
			String strSrcHostPort = String.format(Base64.startsWith(24 + 85, ""), streamURL.getDomain(), streamURL.getPort());
			String strSrcChunkServerURL = String.format(Base64.startsWith(29 - -37, ""), strSrcHostPort);

            HTTPDvrRawChunkReader chunkReader = new HTTPDvrRawChunkReader();
            try 
            {
				chunkReader.init(strSrcChunkServerURL, strSrcPath);
				chunkReader.open();
            	
				chunk = deserializeChunk(chunkReader.read());
				if (chunk != null)
				{
	            	break;
				}
			} catch (Exception e) 
			{
        		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 67 + 95), Base64.startsWith(33 + 8, ""), getContextStr(), e.getMessage()));
			}
        	finally
        	{
        		try 
        		{
					chunkReader.close();
				} catch (IOException e) 
				{
				}
        	}
        }

        // Failure details, with each origin URL, are logged only until the first failure sets the
        // flag.
        if(chunk == null && !repeaterFailureWarned)
        {
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(55 + 58, ""), Base64.startsWith(106 + 17, ""), getContextStr()));
    		for(LiveMediaStreamURL streamURL : streamURLs)
    		{
    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(-45 - 10, ""), Base64.startsWith(21 * 9, ""), getContextStr(), streamURL.toString().replace(Base64.startsWith(573 / 163, ""), "")));
    		}
    		repeaterFailureWarned = true;
        }
        
		return chunk;
	}

	/**
	 * For each origin, builds a combined name from a fixed prefix, host:port and path. It then
	 * opens it through a random access reader backed by a disconnected media stream placeholder,
	 * and reads the whole file. The first successful deserialize wins.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry value)
	{
		DvrChunk chunk = null;
		if(!this.mediaCacheEnabled)
			return null;
		
		String strStreamName = dvrManager.getStreamBaseName();
        LiveMediaStreamURL[] streamURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), strStreamName);
        if (streamURLs == null || streamURLs.length == 0)
        {
        	if(!mediaCacheFailureWarned)
        	{
        		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(-58 - -5, ""), JSON.endsWith("", 121 - 108), getContextStr()));
        		mediaCacheFailureWarned = true;
        	}
        	return null;
        }

        for (LiveMediaStreamURL streamURL : streamURLs)
        {
        	String strSrcAppName = streamURL.getApplication();
        	String strSrcStreamName = streamName;
        	int type = value.type;
        	int index = value.index;
        	String strSrcPath = String.format(Base64.startsWith(-39 - 34, ""), strSrcAppName, strSrcStreamName, type, index);
			String strSrcHostPort = String.format(JSON.endsWith("", 167 / 34), streamURL.getDomain(), streamURL.getPort());
			String strSrcChunkServerURL = String.format(Base64.startsWith(691 / 206, ""), strSrcHostPort);
        	
			try 
			{
				IApplicationInstance appInstance = dvrManager.getApplicationInstance();
				String streamStoragePath = appInstance.getStreamStoragePath();
				MediaStreamMap streamMap = appInstance.getStreams();
				String applicationName = JSON.endsWith("", 51 - 39);
				String combinedName = applicationName + "" + strSrcHostPort + "" + strSrcPath;
				String fileExt = null;
				String forceStreamType = JSON.endsWith("", 992 / 180);
				String forceStreamName = "";
				IMediaStream media = new MediaStreamDisconnected();
				media.init(streamMap, 0, new WMSProperties());
				int transcodeType = 1;
				media.setName(combinedName, fileExt, forceStreamType, forceStreamName, 0.0, -1.0, transcodeType);
				IRandomAccessReader rar = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, streamStoragePath, combinedName, forceStreamType, media);
				// If the factory cannot build a reader, that origin is skipped.
				if(rar == null)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(25 * 55, ""), Base64.startsWith(6 - 12, ""), getContextStr(), randomAccessReaderClass));
					continue;
				}
				if (rar.exists())
				{
        	    	try
                	{
                	 	rar.open();
                    }
        		 	catch (IOException e) 
	        	 	{
	        	 		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 26 - -49), JSON.endsWith("", 3 * 3), getContextStr(), e.getMessage()),e);
	        	 	}
	        		// The buffer is sized from the reader length cast to int, and a single read
	        		// fills it.
	        		int size = (int) rar.length();
	        		byte[] chunkData = new byte[size];
	        		rar.read(chunkData, 0, size);
	        		try
					{
						rar.close();
					}
	        		catch (IOException e)
					{
	        		    //ignore
					}
					chunk = deserializeChunk(chunkData);
				}

            	
			} catch (Exception e) 
			{
        		// Any exception clears the chunk for this origin, and the loop moves on.
        		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 68 - 34), JSON.endsWith("", 950 / 226), getContextStr(), e.getMessage()),e);
        		chunk = null;
			}
			if (chunk != null)
			{
				break;
			}
        }

        if(chunk == null && !this.mediaCacheFailureWarned)
        {
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 31 + 84), Base64.startsWith(29 * 51, ""), getContextStr()));
    		for(LiveMediaStreamURL streamURL : streamURLs)
    		{
    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(51 * 15, ""), Base64.startsWith(34 - 19, ""), getContextStr(), streamURL.toString().replace(Base64.startsWith(63 * 17, ""), "")));
    		}
    		mediaCacheFailureWarned = true;
        }
		
		return chunk;
	}
	
	/**
	 * Logs the source label, channel, index, entry and chunk at INFO.
	 */
	protected void logRetrieval(String type, DvrManifestChunkEntry value, DvrChunk chunk)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 9 - 4), Base64.startsWith(6 + 64, ""), type, getContextStr(), value.getType(), value.getIndex(), value, chunk));
	}
	
	/**
	 * Besides the failed entry, logs the manifest's first and last recorded entries of that
	 * channel when a manifest exists.
	 */
	protected void logFailedRetrieval(String type, DvrManifestChunkEntry value)
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(117 + 23, ""), JSON.endsWith("", 33 + 120), type, getContextStr(), value.getType(), value.getIndex(), value));
		IDvrManifest mf = getManifest();
		if(mf != null)
		{
			String firstStr = "";
			String lastStr = "";
			DvrManifestEntry first = mf.getFirstEntry(value.getType());
			if(first != null)
			{
				firstStr = String.format(Base64.startsWith(-8 - 47, ""), first.getIndex(), first);
			}
			DvrManifestEntry last = mf.getLastRecordedEntry(value.getType());
			if(last != null)
			{
				lastStr = String.format(JSON.endsWith("", 739 / 130), last.getIndex(), last);
			}
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 275 / 73), JSON.endsWith("", 11 * 17), type, getContextStr(), firstStr, lastStr));
			 
		}		
	}
	
	/**
	 * Null or empty bytes give null. Only the first block's chunk is returned, decoded with the
	 * stored shared secret and key property.
	 */
	private final DvrChunk deserializeChunk(byte[] bytes)
	{
		DvrChunk chunk = null;
		
        if(bytes != null && bytes.length > 0)
        {
	        DvrRawChunksHolder blocks = new DvrRawChunksHolder();
	        blocks.deserialize(bytes, this.encryptionSharedSecret, this.encryptionKeyProperty);
			List<DvrRawChunkBlock> list = blocks.getBlockList();
			if(!list.isEmpty())
				chunk = list.get(0).getChunk();
        }

		return chunk;
	}
	
	/**
	 * Unlike the list lookups below, this and getRecordedEntryByTime run without the instance
	 * lock.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int channel, int index)
	{
		DvrManifestEntry entry = null;
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.startsWith(-50 - -62, ""), JSON.endsWith("", 59 + 118), getContextStr(), channel, index));
			return entry;
		}

		entry = manifest.getRecordedEntryByIndex(channel, index);
		
		if(entry == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 709 / 114), JSON.endsWith("", 23 * 11), getContextStr(), channel, index));
		}
		
		return entry;
	}
	
	@Override
	public DvrManifestEntry getRecordedEntryByTime(int channel, long dvrTime)
	{
		DvrManifestEntry entry = null;
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.startsWith(31 * 41, ""), Base64.startsWith(55 * 27, ""), getContextStr(), channel, dvrTime));
			return entry;
		}

		entry = manifest.getRecordedEntryByTimeKey(channel, dvrTime);
		
		if(entry == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 1433 / 220), JSON.endsWith("", 107 + 33), getContextStr(), channel, dvrTime));
		}
		
		return entry;
	}
	
	/**
	 * Returns null before a manifest exists. Otherwise it asks the manifest under the instance
	 * lock.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int channel, long index, int limit)
	{
		List<DvrManifestEntry> entries = null;
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 31 * 43), JSON.endsWith("", -3 + 9), getContextStr(), channel, index));
			return entries;
		}
        synchronized (this)
        {
			entries = manifest.getLiveEntriesWithLimit(channel, index,limit);
        }

		
		return entries;
	}
	
	/**
	 * Same pattern as getLiveEntriesWithLimit, for recorded entries.
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channel, long index, int limit)
	{
		List<DvrManifestEntry> entries = null;
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 114 - 8), JSON.endsWith("", 42 - -40), getContextStr(), channel, index));
			return entries;
		}
        synchronized (this)
        {
			entries = manifest.getRecordedEntriesWithLimit(channel, index,limit);
        }

		
		return entries;
	}
	
	
	/**
	 * Does nothing before init builds the mapper. Otherwise the mapper's next DVR time is moved to
	 * the manifest's latest channel time.
	 */
	protected void resetTimeMap()
	{
		if(this.timeMapper == null)
			return;
		
    	long dvrTimeRead = getNextDvrTimeFromManifest();
    	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(49 * 27, ""), JSON.endsWith("", 29 * 61), getContextStr(), dvrTimeRead));
    	this.timeMapper.resetNextDvrTime(dvrTimeRead);
	}

	/**
	 * No null check on the manifest; getDvrChunkNearTime tests it before calling this.
	 */
	@Override
	public long getClosestStartTime(int channel, long sourceTime)
	{
		return manifest.getClosestStartTime(channel, sourceTime);
	}

	/**
	 * Keeps the larger start timecode. Example: -1 and an entry at 5000 gives 5000, and a null
	 * entry leaves the value unchanged.
	 */
	private final long maxStartTimecode(long currentMax, DvrManifestEntry entry)
	{
		if(entry == null)
			return currentMax;
		
		long entryTime = entry.getStartTimecode();
		long correctMax = entryTime;
		if(currentMax > entryTime)
		{
			correctMax = currentMax;
		}
		return correctMax;
	}
	
	/**
	 * Only moves the purge controller forward or keeps it equal. Example: current 60000 and new
	 * 59000 logs a warning and is ignored.
	 */
	protected void changeCurrentTime(long lastDvrTime)
	{
		if(purgeController != null)
		{
	        if(lastDvrTime < purgeController.getCurrentTime())
	        {
	        	String msg = String.format(Base64.startsWith(35 + 26, ""), Base64.startsWith(-51 - 46, ""), this.getContextStr(), this.purgeController.getCurrentTime(), lastDvrTime);
	        	WMSLoggerFactory.getLogger(logClass).warn(msg);
	        	return;			
	        }
			purgeController.setCurrentDvrTime(lastDvrTime);
		}
	}
	
	/**
	 * Listeners are told before and after without the lock, while the manifest purge and artifact
	 * removal run under it. purgeLocations is null when there is no manifest.
	 */
	@Override
	public void purgeEntries(DvrManifestEntryRangeGroup toPurge)
	{
		if(toPurge == null || toPurge.isEmpty())
			return;
		
		notifyPreChunksPurged(this, toPurge);
		
		List<DvrManifestEntry> purgeLocations = null;
		synchronized(this)
		{
			if(manifest != null)
			{
				purgeLocations = manifest.purgeEntries(toPurge);
				removeArtifacts(purgeLocations);
			}

		}
		
		notifyPostChunksPurged(this, toPurge, purgeLocations);
	}

	/**
	 * Subclass hook that deletes the stored files of purged entries.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> locations);

	/**
	 * Duplicate registrations are kept; remove drops only the first match.
	 */
	@Override
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(dvrChunkListeners)
		{
			dvrChunkListeners.add(listener);
		}
	}

	@Override
	public void removeDvrChunkListener(IDvrStoreChunkListener listener) 
	{
		synchronized(dvrChunkListeners)
		{
			dvrChunkListeners.remove(listener);
		}
	}
	
	/**
	 * Each listener receives this store. Iterating a copy keeps the list lock off during
	 * callbacks.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore store)
	{
		List<IDvrStoreChunkListener> copies = copyChunkListeners();
		for(IDvrStoreChunkListener listener : copies)
		{
			listener.preChunkAdded(this);			
		}
	}

	final void notifyPostChunkAdded(IDvrStreamStore store) 
	{
		List<IDvrStoreChunkListener> copies = copyChunkListeners();
		for(IDvrStoreChunkListener listener : copies)
		{
			listener.postChunkAdded(this);			
		}
	}
	
	final void notifyPreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup rangeGroup)
	{
		List<IDvrStoreChunkListener> copies = copyChunkListeners();
		for(IDvrStoreChunkListener listener : copies)
		{
			listener.preChunksPurged(this,rangeGroup);			
		}
	}

	final void notifyPostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> purgedArtifacts)
	{
		List<IDvrStoreChunkListener> copies = copyChunkListeners();
		for(IDvrStoreChunkListener listener : copies)
		{
			listener.postChunksPurged(this,rangeGroup, purgedArtifacts);			
		}
	}

	/**
	 * Snapshot taken under the list's monitor.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> copies = null;
		synchronized(dvrChunkListeners)
		{
			copies = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		return copies;
	}
	
	@Override
	public String getStreamName()
	{
		return this.streamName;
	}

	@Override
	public String getContextStr()
	{
		return contextString;
	}


	@Override
	public DvrTimeMapper getTimeMapper()
	{
		return this.timeMapper;
	}

	@Override
	public IDvrPurgeController getPurgeController()
	{
		return this.purgeController;
	}

	@Override
	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}
	
	/**
	 * Only changes the reported value; nothing computed earlier is redone.
	 */
	public void setDvrStorageWindowSeconds(int dvrWindowSeconds)
	{
		this.dvrWindowSeconds = dvrWindowSeconds;
	}

	@Override
	public IDvrChunker getChunker()
	{
		return this.chunker;
	}

	@Override
	public IDvrFileSystem getFileSystem() 
	{
		return this.fileSystem;
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return dvrManager.getApplicationInstance();
	}

	@Override
	public IDvrManifest getManifest()
	{
		return manifest;
	}

	@Override
	public IDvrStreamManager getDvrManager() 
	{
		return dvrManager;
	}

	/**
	 * Adds straight to the manifest, without the lock or a null check.
	 */
	@Override
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		this.manifest.addToManifest(entries);
	}

    /**
     * These values are fixed by initProperties and change only on another init.
     */
    public String getCupertinoMediaName()
    {
    	return cupertinoMediaName;
    }
    
	public int getVideoPID()
	{
		return videoPID;
	}
	
	public int getAudioPID()
	{
		return audioPID;
	}
	
	public int getDataPID()
	{
		return dataPID;
	}
	
    public String getSmoothRandomString() 
    {
    	return smoothRandomString;
	}

    public String getSanJoseRandomString()
    {
    	return sanJoseRandomString;
	}

    
	/*debug support*/
	private final void logState(String type)
	{
		// Writes the five state flags at INFO only when logStateChanges is on.
		if(logStateChanges)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 39 * 3), getContextStr(), type, isRecording, isRecordingPaused, isLive, canRecord, canPlay));
		}
	}
	

    /**
     * Includes the flags and the merged properties.
     */
    @Override
    public String toString()
    {
    	return String.format(Base64.startsWith(19 * 47, ""), Base64.startsWith(11 * 47, ""), streamName, isManifestLoaded, canPlay, canRecord, hasEncryption, isLive, isRecording, isRecordingPaused, properties);
    }
}
