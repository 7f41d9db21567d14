/*
 * Turns a live stream into MPEG-DASH chunks by handing nearly every call to the current
 * MPEGDashWriterHandler. That handler is created when a stream starts or resets, or on the first
 * chunk if none exists yet. init reads the configuration and looks up common-encryption info; when
 * that info is valid, the content key is wrapped for repeaters using a shared secret and an origin
 * context string. Lookups of chunks, init segments, mime types, bitrates and chunk IDs return
 * null, 0 or -1 while no handler exists. The lock object guards handler replacement and the stream
 * reference and is shared through getLock. resetStream keeps the replaced handler in
 * previousWriterHandler until repeaterItemsMPEGDashflushed clears it.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.Arrays;
import java.util.List;

public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
    public static final int MAXCHUNKLOGCOUNT = 10;
	
	public static final int CHUNKDURATIONTOLERANCE = 500;		// tolerance in chunk duration in milliseconds
	public static final int PLAYSTARTTOLERANCE = 500;			// tolerance in starting playback in milliseconds
	public static final int AUDIOGROUPCOUNT = 3;				// number of chunks to group in an audio fragment
	public static final int WAITFORCODECTIME = 8000;			// time to wait for codec information

	protected static final Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
	protected static final String CLASSNAME = "";
	protected WMSProperties props;
	protected WMSProperties appProps;
	
	/**
	 * Volatile so that the many methods that read it without taking the lock see the handler most
	 * recently published by createWriterHandler.
	 */
	private volatile MPEGDashWriterHandler writerHandler = null;
	/**
	 * Holds the handler that resetStream replaced, until repeaterItemsMPEGDashflushed drops the
	 * reference.
	 */
	private MPEGDashWriterHandler previousWriterHandler = null;
	/**
	 * Monitor for swapping the handler and the stream and for setting the codecs; several
	 * read-only getters also take it before calling the handler.
	 */
	private Object lock = new Object();
	private IMediaStream stream = null;
	
	
	private int audioCodec = -1;
	private int videoCodec = -1;
	private boolean randomizeMediaName = false;
	
	/**
	 * Read from the packetizer properties and then the application properties; setupEncryption
	 * uses it to wrap the content key.
	 */
	protected String liveRepeaterEncryptionSharedSecret = null;
	/**
	 * Built in init from the server GUID and this packetizer's context string; it is the second
	 * input, with the secret, to the key wrapping.
	 */
	protected String originRepeaterContext = null;
	
	private IHTTPStreamerApplicationContext httpStreamerContext = null;
	private CencInfo encInfo = null;
	
	public LiveStreamPacketizerMPEGDash()
	{
	}

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem streamPacketizerDef)
	{
		// The base init runs before any property is read here.
		super.init(streamName, packetizerName, appInstance, streamPacketizerDef);
		props = this.getProperties();
		appProps = appInstance.getProperties();

		httpStreamerContext = (IHTTPStreamerApplicationContext)appInstance.getHTTPStreamerApplicationContext(Base64.startsWith(45 * 57, ""), true);
		
		// Each read passes the current value as its default, so a key that is present overrides
		// all earlier reads. The order is packetizer, application, packetizer, application, and
		// the last key found wins; for example, true set only by the first key stays true.
		randomizeMediaName = props.getPropertyBoolean(JSON.endsWith("", 26 - -12), randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(JSON.endsWith("", 9 * 33), randomizeMediaName);

		randomizeMediaName = props.getPropertyBoolean(Base64.startsWith(21 - 33, ""), randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(JSON.endsWith("", 439 / 78), randomizeMediaName);
		
        // The application-level value overrides the packetizer-level one, and the field stays null
        // when neither is set.
        this.liveRepeaterEncryptionSharedSecret = props.getPropertyStr(Base64.startsWith(57 + 79, ""),liveRepeaterEncryptionSharedSecret);
        this.liveRepeaterEncryptionSharedSecret = appProps.getPropertyStr(Base64.startsWith(37 - 15, ""),liveRepeaterEncryptionSharedSecret);
        
        // Must be computed before the encryption setup below, which uses it as the wrapping
        // context.
        this.originRepeaterContext = LiveRepeaterKey.getServerGUID()+""+getContextStr();
        
        // A timecode of -1 and a null previous info ask for the initial encryption setting of the
        // stream.
        encInfo = MPEGDashUtils.getCencInfo(appInstance,streamName,this,-1,null);
        if (encInfo != null && encInfo.isValid())
        {
        	setupEncryption();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -13 - 52)+getContextStr()+Base64.startsWith(83 + 14, "") + encInfo.getKID());
        }
	}

	/**
	 * Wraps encInfo's key bytes with the shared secret and the origin context. The result is
	 * stored only when wrapping returns non-null; otherwise encInfo keeps whatever repeater bytes
	 * it already had. Callers invoke it only after checking that encInfo is valid.
	 */
	private final void setupEncryption()
	{
		Object keyObj = null;
		byte[] keyData = null;
		
		keyObj = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encInfo.getEncKeyBytes(), 
												liveRepeaterEncryptionSharedSecret, 
												originRepeaterContext);
		if(keyObj != null)
		{
			keyData = (byte[])keyObj;
			encInfo.setEncRepeaterBytes(keyData);
		}
	}
	
	/**
	 * Refreshes the encryption info for a given timecode and re-wraps the key only when the key
	 * bytes changed. If there was no valid info before, oldKeyId stays null, so Arrays.equals
	 * returns false for any non-null key and the first valid key is always wrapped.
	 */
	public CencInfo updateCencInfo(long timecode)
	{
   		byte[] oldKeyId = null;   		
		if(encInfo != null && encInfo.isValid())
			oldKeyId = encInfo.getEncKeyBytes().clone();
		
        // The current info is passed in and replaced by the result, which may be null.
        encInfo = MPEGDashUtils.getCencInfo(appInstance, streamName, this, timecode, encInfo);
        if (encInfo != null && encInfo.isValid() && !Arrays.equals(encInfo.getEncKeyBytes(), oldKeyId))
        {
           	setupEncryption();
            WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 27 * 21)+getContextStr()+Base64.startsWith(-14 + 36, "")+timecode+Base64.startsWith(35 * 59, "") + encInfo.getKID());
        }
		return encInfo;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The activity time is updated even when no handler exists, and in that case the packet is
		// dropped.
		touch(System.currentTimeMillis());
		if (writerHandler != null)
			writerHandler.handlePacket(stream, packet);
	}

	public void internalStartStream(IMediaStream stream)
	{
		// Builds a new handler for the stream before starting it, so each start writes into fresh
		// state.
		initWriter(stream);
		if (writerHandler != null)
			writerHandler.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -24 - -50)+stream.getContextStr()+"");
		// Installs a new handler and stream, but unlike internalStartStream it does not call
		// startStream on the new handler.
		initWriter(stream);
	}

	/**
	 * The handler is fully initialised outside the lock and only then published, so readers of the
	 * volatile field never see a handler whose init has not run.
	 */
	private final void createWriterHandler()
	{
		MPEGDashWriterHandler newWriterHandler = new MPEGDashWriterHandler();
		newWriterHandler.init(this, streamName, encInfo);
		synchronized(lock)
		{
			writerHandler = newWriterHandler;
		}
	}
	
	/**
	 * The handler and the stream are set in two separate locked sections, so another thread can
	 * briefly see the new handler with the old stream.
	 */
	private final void initWriter(IMediaStream stream)
	{	
        createWriterHandler();
        synchronized(lock)
        {
			this.stream = stream;
        }
	}

	/**
	 * Always indexes rendition 0.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem ditem)
	{
		if (writerHandler != null)
		{
			writerHandler.indexStream(ditem, 0);
		}
	}

	/**
	 * This count and the other count getters below report rendition 0 only, and return 0 while no
	 * handler exists.
	 */
	public int getChunkCount()
	{
		int chunkCount = 0;
		if (writerHandler != null)
		{
			chunkCount = writerHandler.getChunkCount(0);
		}
		return chunkCount;	
	}
	
	public int getChunkCountMedia()
	{
		int chunkCount = 0;
		if (writerHandler != null)
		{
			chunkCount = writerHandler.getChunkCountMedia(0);
		}
		return chunkCount;	
	}
	
	public int getChunkCountVideo()
	{
		int chunkCount = 0;
		if (writerHandler != null)
		{
			chunkCount = writerHandler.getChunkCountVideo(0);
		}
		return chunkCount;	
	}
	
	public int getChunkCountAudio()
	{
		int chunkCount = 0;
		if (writerHandler != null)
		{
			chunkCount = writerHandler.getChunkCountAudio(0);
		}
		return chunkCount;	
	}
	
	/**
	 * Returns 0 until a handler exists.
	 */
	public double getFrameRate()
	{
		double frameRate = 0;
		if (writerHandler != null)
		{
			frameRate = writerHandler.getFrameRate(0);
		}
		return frameRate;
	}

	public void setAudioCodec(int audioCodec)
	{
		synchronized(lock)
		{
			this.audioCodec = audioCodec;
		}
	}

	public void setVideoCodec(int videoCodec)
	{
		synchronized(lock)
		{
			this.videoCodec = videoCodec;
		}
	}

	/**
	 * renditionIndex is passed straight through; the result is null when no handler exists or the
	 * handler has no match.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int renditionIndex, long time)
	{
		MPEGDashDashChunk chunk = null;
		if (writerHandler != null)
			chunk = writerHandler.getAudioChunkByTime(renditionIndex, time);

		return chunk;
	}

	public MPEGDashDashChunk getVideoChunkByTime(int renditionIndex, long time)
	{
		MPEGDashDashChunk chunk = null;
		if (writerHandler != null)
			chunk = writerHandler.getVideoChunkByTime(renditionIndex, time);

		return chunk;
	}

	public MPEGDashDashChunk getMediaChunkByTime(int renditionIndex, long time)
	{
		MPEGDashDashChunk chunk = null;
		if (writerHandler != null)
			chunk = writerHandler.getMediaChunkByTime(renditionIndex, time);

		return chunk;
	}

	/**
	 * retrieve the mp4 chunk that matches the chunk ID
	 */
	public MPEGDashDashChunk getAudioChunk(int renditionIndex, long chunkID)
	{
		MPEGDashDashChunk chunk = null;
		if (writerHandler != null)
			chunk = writerHandler.getAudioChunk(renditionIndex, chunkID);
		return chunk;
	}

	/**
	 * retrieve the mp4 chunk that matches the chunk ID
	 */
	public MPEGDashDashChunk getVideoChunk(int renditionIndex, long chunkID)
	{
		MPEGDashDashChunk chunk = null;
		if (writerHandler != null)
			chunk = writerHandler.getVideoChunk(renditionIndex, chunkID);
		
		return chunk;
	}
	
	/**
	 * retrieve the mp4 chunk that matches the chunk ID
	 */
	public MPEGDashDashChunk getMediaChunk(int renditionIndex, long chunkID)
	{
		MPEGDashDashChunk chunk = null;
		if (writerHandler != null)
			chunk = writerHandler.getMediaChunk(renditionIndex, chunkID);
		return chunk;
	}

	/**
	 * retrieve the mp4 init
	 */
	public MPEGDashDashChunk getAudioInit(int renditionIndex)
	{
		MPEGDashDashChunk chunk = null;
		if (writerHandler != null)
			chunk = writerHandler.getAudioInit(renditionIndex);
		
		return chunk;
	}

	/**
	 * retrieve the mp4 init
	 */
	public MPEGDashDashChunk getVideoInit(int renditionIndex)
	{
		MPEGDashDashChunk chunk = null;
		if (writerHandler != null)
			chunk = writerHandler.getVideoInit(renditionIndex);

		return chunk;
	}
	
	/**
	 * retrieve the mp4 init
	 */
	public MPEGDashDashChunk getMediaInit(int renditionIndex)
	{
		MPEGDashDashChunk chunk = null;
		if (writerHandler != null)
			chunk = writerHandler.getMediaInit(renditionIndex);
		return chunk;
	}

	/**
	 * @return the videoMimeType
	 */
	public String getVideoMimeType(int renditionIndex)
	{
		String mimeType = null;
		if (writerHandler != null)
			mimeType = writerHandler.getVideoMimeType(renditionIndex);
		return mimeType;
	}

	/**
	 * @return the audioMimeType
	 */
	public String getAudioMimeType(int renditionIndex)
	{
		String mimeType = null;
		if (writerHandler != null)
			mimeType = writerHandler.getAudioMimeType(renditionIndex);
		return mimeType;
	}
	
	/**
	 * @return the mediaMimeType
	 */
	public String getMediaMimeType(int renditionIndex)
	{
		String mimeType = null;
		if (writerHandler != null)
			mimeType = writerHandler.getMediaMimeType(renditionIndex);
		return mimeType;
	}

	/**
	 * @return the bitrates
	 */
	public long getBitrateAudio()
	{
		long bandwidth = 0;
		if (writerHandler != null)
			bandwidth = writerHandler.getBitrateAudio();
		return bandwidth;
	}

	/**
	 * @return the bitrates
	 */
	public long getBitrateVideo()
	{
		long bandwidth = 0;
		if (writerHandler != null)
			bandwidth = writerHandler.getBitrateVideo();
		return bandwidth;
	}

	/**
	 * @return the bitrates
	 */
	public long getBitrate()
	{
		long bandwidth = 0;
		if (writerHandler != null)
			bandwidth = writerHandler.getBitrate();
		return bandwidth;
	}

    public MediaCodecInfoVideo getCodecInfoVideo()
    {
    	MediaCodecInfoVideo actualVideo = null;
    	if (writerHandler != null)
    		actualVideo = writerHandler.getCodecInfoVideo();
    	return actualVideo;
    }

    /**
     * The codec info is silently ignored while no handler exists.
     */
    public void setCodecInfoVideo(MediaCodecInfoVideo actualVideo)
    {
    	if (writerHandler != null)
    		writerHandler.setCodecInfoVideo(actualVideo);
    }

    public MediaCodecInfoAudio getCodecInfoAudio()
    {
    	MediaCodecInfoAudio actualAudio = null;
    	if (writerHandler != null)
    		actualAudio = writerHandler.getCodecInfoAudio();
    	return actualAudio;
    }

    public void setCodecInfoAudio(MediaCodecInfoAudio actualAudio)
    {
    	if (writerHandler != null)
    		writerHandler.setCodecInfoAudio(actualAudio);
    }

	/**
	 * Creates a handler if none exists yet, so chunks can be written without a prior stream start.
	 * The packetizer's encInfo is replaced by the one supplied, even if that is null, so
	 * getEncInfo reflects the most recent chunk.
	 */
	public void startChunk(int infoType, int packetType, int chunkID, long timecode, String extension, CencInfo encInfo)
	{
		if (writerHandler == null)
			createWriterHandler();
		
		if (writerHandler != null)
		{
			this.encInfo = encInfo;
			
			writerHandler.startChunk(infoType, packetType, chunkID, timecode, extension, this.encInfo);
		}
	}

	public void endChunk(long timecode)
	{
		if (writerHandler != null)
			writerHandler.endChunk(timecode);

	}
	

	public void addToChunk(LiveStreamPacketizerPacketHolder inputPacketHolder)
	{
		if (writerHandler != null)
			writerHandler.addToChunk(inputPacketHolder);
		
	}

	/**
	 * Under the lock, keeps the old handler, resets it, and installs a new one. The nested
	 * synchronized block in createWriterHandler on the same lock is allowed because Java monitors
	 * are reentrant. Nothing happens if there is no handler.
	 */
	public void resetStream()
	{
		synchronized (lock)
		{
			if (writerHandler != null)
			{
				previousWriterHandler = writerHandler;
				writerHandler.resetStream();
				createWriterHandler();
			}
		}
	}

    // need to set previousWriterHandler to null here
    public void repeaterItemsMPEGDashflushed()
    {
        if(previousWriterHandler != null)
            previousWriterHandler = null;
    }

	/**
	 * Returns -1 while no handler exists.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized (lock)
		{
			if (writerHandler != null)
			{
				lastSequence = writerHandler.getRepeaterLastSeqence();					
			}
		}
		return lastSequence;
	}

	/**
	 * Passes the caller's list and sequence number to the handler under the lock; the list is left
	 * untouched when no handler exists.
	 */
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> chunkList, long lastSeq)
	{
		synchronized (lock)
		{
			if (writerHandler != null)
			{
				writerHandler.getRepeaterItemsMPEGDash(chunkList, lastSeq);					
			}
		}
	}

	/**
	 * @return the randomizeMediaName
	 */
	public boolean isRandomizeMediaName()
	{
		return randomizeMediaName;
	}

	/**
	 * @param randomizeMediaName the randomizeMediaName to set
	 */
	public void setRandomizeMediaName(boolean randomizeMediaName)
	{
		this.randomizeMediaName = randomizeMediaName;
	}

	/**
	 * Requires at least two chunks; a count of 1 gives false and 2 gives true.
	 */
	public boolean isPlaylistReady()
	{
		int chunkCount = getChunkCount();
		if (chunkCount > 1)
			return true;
		return false;
	}
	
	/**
	 * Rendition 0 only; returns -1 when no handler exists. The three ID getters that follow work
	 * the same way.
	 */
	public long getVideoChunkIdFirst()
	{
		long firstId = -1;
		synchronized (lock)
		{
			if (writerHandler != null)
				firstId = writerHandler.getVideoChunkIdFirst(0);					
		}
		return firstId;
	}

	public long getAudioChunkIdFirst()
	{
		long firstId = -1;
		synchronized (lock)
		{
			if (writerHandler != null)
				firstId = writerHandler.getAudioChunkIdFirst(0);					
		}
		return firstId;
	}

	public long getVideoChunkIdLast()
	{
		long lastId = -1;
		synchronized (lock)
		{
			if (writerHandler != null)
				lastId = writerHandler.getVideoChunkIdLast(0);					
		}
		return lastId;
	}

	public long getAudioChunkIdLast()
	{
		long lastId = -1;
		synchronized (lock)
		{
			if (writerHandler != null)
				lastId = writerHandler.getAudioChunkIdLast(0);					
		}
		return lastId;
	}

	/**
	 * Returns -1 when no handler exists.
	 */
	public int getChunkDurationTarget()
	{
		int chunkDuration = -1;
		synchronized (lock)
		{
			if (writerHandler != null)
				chunkDuration = writerHandler.getChunkDurationTarget();					
		}
		return chunkDuration;
	}

	public int getPlaylistChunkCount()
	{
		int chunkCount = -1;
		synchronized (lock)
		{
			if (writerHandler != null)
				chunkCount = writerHandler.getPlaylistChunkCount();					
		}
		return chunkCount;
	}

	public long getMinimumUpdatePeriod()
	{
		long updatePeriod = -1;
		synchronized (lock)
		{
			if (writerHandler != null)
				updatePeriod = writerHandler.getMinimumUpdatePeriod();					
		}
		return updatePeriod;
	}

	public boolean isStrictSpecComplianceForAST()
	{
		boolean isStrict = false;
		synchronized (lock)
		{
			if (writerHandler != null)
				isStrict = writerHandler.isStrictSpecComplianceForAST();					
		}
		return isStrict;
	}

    /**
     * Resolves the chunk duration target without a packetizer instance. The default of 10000 is
     * overridden by each key that is present, in the order packetizer, application, packetizer,
     * application, so the last one found wins. For example, if the packetizer sets the first key
     * to 6000 and nothing else is set, the result is 6000. If the last application key is then set
     * to 4000, the result becomes 4000. When the packetizer ID has no definition, only the
     * application keys apply.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInstance, String packetizerID)
    {
        WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();

		WMSProperties streamPacketizerProps = null;
        LiveStreamPacketizerItem liveStreamPacketizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerID);
        if (liveStreamPacketizerDef != null)
            streamPacketizerProps = liveStreamPacketizerDef.getProperties();

        int chunkDurationTarget = 10000;
        if (streamPacketizerProps != null)
            chunkDurationTarget = streamPacketizerProps.getPropertyInt(JSON.endsWith("", 33 * 25), chunkDurationTarget);

        chunkDurationTarget = appProps.getPropertyInt(JSON.endsWith("", 3 * 7), chunkDurationTarget);
        if (streamPacketizerProps != null)
        	chunkDurationTarget = streamPacketizerProps.getPropertyInt(JSON.endsWith("", -3 - 14), chunkDurationTarget);
        return appProps.getPropertyInt(Base64.startsWith(513 / 89, ""),chunkDurationTarget);
    }

	public boolean getMpdPublishTime()
	{
		boolean mpdPublishTime = false;
		synchronized (lock)
		{
			if (writerHandler != null)
				mpdPublishTime = writerHandler.getMpdPublishTime();			
		}
		return mpdPublishTime;
	}
	
	public CencInfo getEncInfo()
	{
		return this.encInfo;
	}
}
