/*
 * Builds and serves a Smooth Streaming client manifest and its fragments for one stream. init
 * reads the version and IV settings and sets up optional PlayReady encryptors. The protected add
 * methods then register entries in the video and audio maps. indexFile opens those entries and
 * re-keys them by bitrate. After that, getPlaylistStr renders the manifest text from the primary
 * entries, and getFragment serves fragments one at a time under fragLock. The maps, videoOrder and
 * the primary keys are shared state that indexFile rewrites, so the other methods depend on it
 * having run.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Abstract, so a concrete subclass supplies whatever IHTTPStreamerSmoothStreamerIndex needs beyond
 * what is here. This class holds the shared indexing, manifest and fragment logic.
 */
public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * These three suffixes are appended to a bitrate number when indexFile builds the track keys
	 * for audio and video entries.
	 */
	public final static String SINGLEBITRATE = "";
	public final static String AUDIOBITRATE = "";
	public final static String VIDEOBITRATE = "";
	/**
	 * When this is true, init derives no fixed IV, encryptionIVBytes stays null, and
	 * setPlayReadyKeyInfoIV does nothing.
	 */
	public final static boolean DEFAULT_ENCRYPTIONRANDOMIV = true;

	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	/**
	 * Until indexFile runs, entries are keyed by the bitrate string passed to addVideoEntry.
	 * Afterwards they are keyed by the track string chosen in indexFile, which getFragment and the
	 * manifest also use.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Keeps the order in which video keys were added, because HashMap iteration order is
	 * arbitrary. The primary video and the manifest quality-level order both come from it.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	protected String primaryVideo = null;
	protected String primaryAudio = null;

	/**
	 * Built in init from the application name, the instance name and the stream name, and used to
	 * label the PlayReady log line.
	 */
	protected String contextStr = "";
	
	/**
	 * The defaults give version 2.1, which init may override. A major version of 2 or more makes
	 * getPlaylistStr emit the newer element layout.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	/**
	 * These values are stored by init, but the manifest reads the play start, duration and seek
	 * from each entry instead.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected long indexVideoStartTimecode = -1;
	/**
	 * Serialises getFragment, so that resetting the encryptors' IV and reading a fragment are
	 * never interleaved between callers.
	 */
	protected Object fragLock = new Object();
	protected boolean reloadMediaList = false;
	
	protected boolean encryptionRandomIV = DEFAULT_ENCRYPTIONRANDOMIV;
	/**
	 * Can be overridden by a context property in init. It is only used to seed the fixed IV when
	 * random IVs are off.
	 */
	protected String encryptionIVHashSecret = Base64.startsWith(57*7, "");
 	/**
 	 * Null unless random IVs are disabled, in which case it holds 8 bytes derived in init.
 	 */
 	protected byte[] encryptionIVBytes = null;
	
	/**
	 * Returns a single-element list holding streamName, which is null if init has not run yet.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	
	/**
	 * Must run before anything else, because it stores the session, context and play window, reads
	 * the properties, and decides on encryption. The key info passes through several stages: the
	 * packetizer utility, then the module hook, then a completeness check. Only a complete key
	 * leads to encryptors being built.
	 */
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		
		WMSProperties contextProps = appContext.getProperties();
		WMSProperties instanceProps = appInstance.getProperties();
		
		// Context properties are read first and instance properties second, each using the current
		// value as its default, so an instance setting wins. For example, if the context sets
		// major 1 and the instance sets nothing, the result is 1.
		smoothStreamingMediaMajorVersion = contextProps.getPropertyInt(Base64.startsWith(-56-52, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = contextProps.getPropertyInt(JSON.endsWith("", 43*51), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = instanceProps.getPropertyInt(JSON.endsWith("", 903/237), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = instanceProps.getPropertyInt(Base64.startsWith(861/202, ""), smoothStreamingMediaMinorVersion);

		// Only the context properties are consulted for the IV mode and the IV secret.
		encryptionRandomIV = contextProps.getPropertyBoolean(Base64.startsWith(55-(-61), ""), encryptionRandomIV);
		encryptionIVHashSecret = contextProps.getPropertyStr(Base64.startsWith(139, ""), encryptionIVHashSecret);
		
		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + ""+streamName;

		
		// A missing key info is replaced by an empty one, so the module hook below always receives
		// an object it can fill in.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
			
		// The cast requires the session to be a HTTPStreamerSessionSmoothStreamer, and any other
		// session type throws ClassCastException here.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpSession, keyInfo);
		
		// If the key info is still incomplete after the hook, it is discarded, and
		// setPlayReadyKeyInfo then creates no encryptors, which leaves the stream unencrypted.
		if (!keyInfo.isComplete())
			keyInfo = null;

		// This builds a deterministic IV. The same secret, stream name and instance context string
		// always hash to the same bytes, so every session of that stream starts from the same IV.
		// Only the first 8 bytes of the digest are kept.
		if (!encryptionRandomIV)
		{
			encryptionIVBytes = new byte[8];
			String ivSeed = encryptionIVHashSecret + "" + streamName + "" + appContext.getAppInstance().getContextStr();
			byte[] digestBytes = MD5DigestUtils.generateHashBytes(ivSeed);
			System.arraycopy(digestBytes, 0, encryptionIVBytes, 0, encryptionIVBytes.length);
		}
				
		setPlayReadyKeyInfo(keyInfo, encryptionIVBytes);
	}

	/**
	 * Creates separate encryptors for audio and video, each with the same key and IV. A null IV is
	 * passed through as is when random IVs are on. A null key leaves both encryptors untouched.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo, byte[] encryptionIVBytes)
	{
		playReadyKeyInfo = keyInfo;
		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo,encryptionIVBytes);
			
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo,encryptionIVBytes);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class);
			logger.info(JSON.endsWith("",43-1) + contextStr + Base64.startsWith(22-8, "") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + Base64.startsWith(186/39, "")+playReadyKeyInfo.getKeyIdAsString());					
		}
	}

	/**
	 * Resets both encryptors back to the fixed IV. getFragment calls this before every fragment,
	 * so each fragment is encrypted from the same starting IV. When random IVs are on,
	 * encryptionIVBytes is null and nothing changes.
	 */
	protected void setPlayReadyKeyInfoIV()
	{
		if (encryptionIVBytes != null)
		{
			if (playReadyEncryptorAudio != null)
				playReadyEncryptorAudio.setIV(encryptionIVBytes);
			if (playReadyEncryptorVideo != null)
				playReadyEncryptorVideo.setIV(encryptionIVBytes);
		}	
	}

	/**
	 * Marks the entry as video and links it back to this index. The first key added becomes the
	 * primary video. Adding the same key twice replaces the map value but appends the key to
	 * videoOrder a second time.
	 */
	protected void addVideoEntry(String videoBitrate, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(videoBitrate, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(videoBitrate);

		if (primaryVideo == null)
			primaryVideo = videoBitrate;
	}

	/**
	 * Works like addVideoEntry but keeps no order list. The first audio key added becomes the
	 * primary audio.
	 */
	protected void addAudioEntry(String audioBitrate, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(audioBitrate, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = audioBitrate;
	}

	/**
	 * Opens the entries and rebuilds both maps under new track keys. Video entries that turn out
	 * not to be video are dropped, as are tracks whose bitrate is zero or below. Audio is reduced
	 * to the primary entry alone. Track indexes are then assigned. If both maps are empty, it
	 * returns without changing anything.
	 */
	public void indexFile()
	{
		int audioTrackCount = audioEntries.size();
		int videoTrackCount = videoEntries.size();
	
		if (audioTrackCount == 0 && videoTrackCount == 0)
			return;
		
		// The primary audio entry is captured before the audio map is replaced, because only this
		// one entry is opened and kept.
		HTTPStreamerSmoothStreamerIndexEntry indexEntryAudio = null;
		if (primaryAudio != null)
			indexEntryAudio = audioEntries.get(primaryAudio);
		
		List<String> videoEntriesRemove = new ArrayList<String>();
		// Opens every video entry. Entries that no longer report video are collected and removed
		// after the loop, because removing them while iterating keySet would throw
		// ConcurrentModificationException.
		for(String bitrate : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(bitrate);
			indexEntry(entry);
			if (!entry.isVideo())
				videoEntriesRemove.add(bitrate);
		}
		
		// remove the entries that have no video
		if (videoEntriesRemove.size() > 0)
		{
			// remove entries from index
			for(String bitrate : videoEntriesRemove)
				videoEntries.remove(bitrate);				

			// check what the primary video entry should be
			primaryVideo = null;
			// The new primary is the first key in insertion order that survived the removal. If
			// none survived, it stays null.
			for(String bitrate : videoOrder)
			{
				if (!videoEntries.containsKey(bitrate))
					continue;
				primaryVideo = bitrate;
				break;
			}
		}
		
		// The cast requires the context to be HTTPStreamerApplicationContextSmoothStreamer.
		boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

		if (indexEntryAudio != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntriesMap = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;
	
			// If the entry does not report audio after opening, audioEntries ends up as an empty
			// map.
			indexEntry(indexEntryAudio);

			if (indexEntryAudio.isAudio())
			{
				SmoothStreamingMediaInfoAudio mediaInfoAudio = indexEntryAudio.getMediaInfoAudio();

				// The key is the media bitrate by default. When SMIL bitrates are enabled, the
				// entry's own bitrate is used if it is positive, otherwise the playlist bitrate if
				// one is set. For example, with a media bitrate of 128000, an entry bitrate of
				// 96000 and the flag on, the key is built from 96000. A bitrate of zero or below
				// drops the track.
				int bitrate = mediaInfoAudio.getAudioBitrate();
				if (bitrate > 0)
				{
					String trackNumStr = bitrate + SINGLEBITRATE;
					String entryBitrateStr = null;
					if (indexEntryAudio.getEntryBitrateAudio() > 0)
						entryBitrateStr = indexEntryAudio.getEntryBitrateAudio() + AUDIOBITRATE;
					else if (indexEntryAudio.getPlaylistBitrate()!=null)
						entryBitrateStr = indexEntryAudio.getPlaylistBitrate();
	
					if (smoothStreamingUseSMILBitrates && entryBitrateStr != null)
						trackNumStr = entryBitrateStr;
					
					audioEntriesMap.put(trackNumStr, indexEntryAudio);
					if (primaryAudio == null)
						primaryAudio = trackNumStr;
				}
			}	
			
			audioEntries = audioEntriesMap;
		}
		
		// Video is rebuilt in videoOrder order using the same key rules as audio. If two entries
		// produce the same key, the map keeps the later entry while videoOrderMap lists the key
		// twice.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntriesMap = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		List<String> videoOrderMap = new ArrayList<String>();
		primaryVideo = null;
		
		Iterator<String> vit = videoOrder.iterator();
		while (vit.hasNext())
		{
			String bitrate = vit.next();
			HTTPStreamerSmoothStreamerIndexEntry indexEntryVideo = videoEntries.get(bitrate);
			if (indexEntryVideo == null)
				continue;
	
			SmoothStreamingMediaInfoVideo mediaInfoVideo = indexEntryVideo.getMediaInfoVideo();
	
			int videoBitrate = mediaInfoVideo.getVideoBitrate();
			
			if (videoBitrate <= 0)
				continue;

			String trackNumStr = videoBitrate + VIDEOBITRATE;
			String entryBitrateStr = null;
			if (indexEntryVideo.getEntryBitrateVideo() > 0)
				entryBitrateStr = indexEntryVideo.getEntryBitrateVideo() + VIDEOBITRATE;
			else if (indexEntryVideo.getPlaylistBitrate()!=null)
				entryBitrateStr = indexEntryVideo.getPlaylistBitrate();

			if (smoothStreamingUseSMILBitrates && entryBitrateStr != null)
				trackNumStr = entryBitrateStr;
			
			videoEntriesMap.put(trackNumStr, indexEntryVideo);
				
			videoOrderMap.add(trackNumStr);
			if (primaryVideo == null)
				primaryVideo = trackNumStr;
		}
		
		videoEntries = videoEntriesMap;
		videoOrder = videoOrderMap;
		
		assignEntryIndexes();
	}

	/**
	 * Numbers the video entries and the audio entries separately, each from 0. The numbering
	 * follows HashMap iteration order, not videoOrder, so an index need not match an entry's
	 * position in the manifest.
	 */
	private final void assignEntryIndexes()
	{
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		int intTrackNum = 0;

		// assign video index
		intTrackNum = 0;
		for(String key : videoEntries.keySet())
		{
			entry = videoEntries.get(key);
			entry.setIndex(intTrackNum++);			
		}
			
		intTrackNum = 0;
		for(String key : audioEntries.keySet())
		{
			entry = audioEntries.get(key);
			entry.setIndex(intTrackNum++);			
		}
	}
	
	/**
	 * Opens the entry with this index's session, instance and manifest version, and reports
	 * whether it ended up open.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}

	/**
	 * A HashSet is used, so an entry object held in both maps appears only once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entries.addAll(videoEntries.values());
		entries.addAll(audioEntries.values());
		return entries;
	}
	
	/**
	 * Each entry is closed in its own try block, so an exception from one entry does not stop the
	 * others from closing. Only the local set is cleared, while videoEntries and audioEntries keep
	 * their references.
	 */
	public void close()
	{
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = entries.iterator();
		while(it.hasNext())
		{
			entry = it.next();
			try
			{
				entry.close();
			}
			catch(Exception e)
			{}
		}
		entries.clear();
	}

	public void open()
	{}

	/**
	 * Expects indexFile to have run, because primaryVideo and primaryAudio must be keys in their
	 * maps whenever those maps are non-empty. It writes a header with the version and duration,
	 * then an audio stream block, a video stream block, an optional protection block and a closing
	 * part.
	 */
	public String getPlaylistStr()
	{
		StringBuffer outputStr = new StringBuffer();

		outputStr.append(JSON.endsWith("", 424/136));
		
		HTTPStreamerSmoothStreamerIndexEntry indexEntryVideo = null;
		HTTPStreamerSmoothStreamerIndexEntry indexEntryAudio = null;
		SmoothStreamingMediaInfoVideo indexEntryVideoMediaInfo = null; 
		SmoothStreamingMediaInfoAudio indexEntryAudioMediaInfo = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;
		
		// The VOD transcoder index is only fetched when a transcoder session exists. Its presence
		// later switches the video quality levels to come from the transcoder destinations.
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODIndex = null;
		if (transcoderVODSession != null)
			transcoderVODIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();

		SortedMap<Long, SmoothStreamerIndexBaseFrag> indexFrags = null;
		long duration = 0;
		
		// The header duration is the larger of the primary video and primary audio durations. With
		// a play window set, the duration is the span of the fragments instead of the full track.
		// For example, a first fragment at 20000000 and a last fragment ending at 80000000 give
		// 60000000. If the last fragment's end is negative, the track duration minus the first
		// timecode is used.
		if (videoEntries.size() > 0)
		{
			indexEntryVideo = videoEntries.get(primaryVideo);
			
			// An entry that decrypts PlayReady content suppresses that media info. Audio is
			// checked after video, so whenever the audio entry has media info, its result replaces
			// the video's.
			if (indexEntryVideo.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = indexEntryVideo.getPlayReadyMediaInfo();
				
				if (indexEntryVideo.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			 
			indexEntryVideoMediaInfo = indexEntryVideo.getMediaInfoVideo();
		
			long vduration = indexEntryVideoMediaInfo.getVideoTrackDuration();
			if (indexEntryVideo.getPlayStart() > 0 || indexEntryVideo.getPlayDuration() > 0)
			{
				indexFrags = indexEntryVideo.getVideoFrags();
				if (indexFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag frag = indexFrags.get(indexFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = indexFrags.get(indexFrags.lastKey());
					if (lastFrag.endTimecode <0)
						vduration = vduration - frag.timecode;
					else
						vduration = lastFrag.endTimecode - frag.timecode;
					
				}
			}
			if (vduration > duration)
				duration = vduration;
		}
		if (audioEntries.size() > 0)
		{
			indexEntryAudio = audioEntries.get(primaryAudio);
			
			if (indexEntryAudio.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = indexEntryAudio.getPlayReadyMediaInfo();
				
				if (indexEntryAudio.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}		
			indexEntryAudioMediaInfo = indexEntryAudio.getMediaInfoAudio();
			
		
			long aduration = indexEntryAudioMediaInfo.getAudioTrackDuration();			
			if (indexEntryAudio.getPlayStart() > 0 || indexEntryAudio.getPlayDuration() > 0)
			{
				indexFrags = indexEntryAudio.getAudioFrags();
				if (indexFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag frag = indexFrags.get(indexFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = indexFrags.get(indexFrags.lastKey());
					if (lastFrag.endTimecode <0)
						aduration = aduration - frag.timecode;
					else
						aduration = lastFrag.endTimecode - frag.timecode;					
				}
			}
			
			if (aduration > duration)
				duration = aduration;
		}

		// The header carries the manifest version and the duration computed above.
		outputStr.append(JSON.endsWith("", 820/149)+smoothStreamingMediaMajorVersion+JSON.endsWith("",29-2)+smoothStreamingMediaMinorVersion+Base64.startsWith(61+90, "")+duration+Base64.startsWith(60-11, "")+"\n");

		// Holds the play-parameter suffix that is added to the stream's URL pattern. It is rebuilt
		// separately for audio and for video from each primary entry.
		String pPV = null;
		
		if (indexEntryAudio != null)
		{
			String playParamName = "";
			long pStart = indexEntryAudio.getPlayStart();
			long pLen = indexEntryAudio.getPlayDuration();
			long pSeek = indexEntryAudio.getPlaySeek();
			String pNGRP = indexEntryAudio.getVODTranscodeNGRP();
			
			// A separator is inserted only once the string is non-empty, so the parts join without
			// a leading separator. For example, a start of 10 and a seek of 5 give the start part,
			// one separator, then the seek part.
			if (pStart > 0)
			{
				if (playParamName.length() > 0)
					playParamName = playParamName + JSON.endsWith("",221/37);
				playParamName = playParamName + JSON.endsWith("", -15-(-62)) + pStart;
			}
			if (pLen > 0)
			{
				if (playParamName.length() > 0)
					playParamName = playParamName + JSON.endsWith("", 35*23);
				playParamName = playParamName + JSON.endsWith("",55*41) + pLen;
			}
			if (pSeek > 0)
			{
				if (playParamName.length() > 0)
					playParamName = playParamName + JSON.endsWith("", 497/133);
				playParamName = playParamName + Base64.startsWith(27-(-2), "") + pSeek;
			}
			if (pNGRP != null)
			{
				if (playParamName.length() > 0)
					playParamName = playParamName + JSON.endsWith("", 23*27);
				playParamName = playParamName + Base64.startsWith(5*51, "") + pNGRP;
			}
			
			if (playParamName.length() > 0)
				pPV = Base64.startsWith(109+2, "") + playParamName;
			else
				pPV = JSON.endsWith("",296/45);
			
			// Version 2 and above add the number of audio quality levels to the stream header. The
			// fragment count always comes from the primary audio entry.
			if (smoothStreamingMediaMajorVersion >= 2)
				outputStr.append(JSON.endsWith("",38+83) + indexEntryAudio.getAudioFrags().size() + JSON.endsWith("", 439/109) + audioEntries.size() + Base64.startsWith(4-30, "") + Base64.startsWith(19-(-15), "") + JSON.endsWith("",143/37)+pPV
					+Base64.startsWith(113+114, "")+"\n");
			else
				outputStr.append(JSON.endsWith("", 34-32) + indexEntryAudio.getAudioFrags().size() + Base64.startsWith(22-(-25), "") + Base64.startsWith(111-60, "") + Base64.startsWith(52-(-10), "")+pPV
					+Base64.startsWith(19*19, "")+"\n");
						
			// Writes one quality level per audio key. When the entry has WAVEFORMATEX data, it is
			// appended as hex.
			for(String bitrate : audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio mediaInfoAudio = audioEntries.get(bitrate).getMediaInfoAudio();
				String ch = "";
				
				String waveFormatExStr = "";
				if (mediaInfoAudio.getAudioWaveFormatEx() != null)
				{
					String data;
					if (smoothStreamingMediaMajorVersion >= 2)
						data = JSON.endsWith("", 1463/212);
					else
						data = JSON.endsWith("", 35*27);
					
					waveFormatExStr += " " + data + JSON.endsWith("",24+63) + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
				}
				
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String four = mediaInfoAudio.getAudioFourCC();
					
					outputStr.append(JSON.endsWith("",8-9) + bitrate + Base64.startsWith(106+14, "") + four + Base64.startsWith(7-(-46), "") + mediaInfoAudio.getAudioSamplingRate() + Base64.startsWith(5-59, "") + mediaInfoAudio.getAudioChannels() + Base64.startsWith(-58-(-32), "") + mediaInfoAudio.getAudioBitsPerSample() +
								Base64.startsWith(-4-42, "") + mediaInfoAudio.getAudioPacketSize() + JSON.endsWith("", 101-92) + mediaInfoAudio.getAudioTag()+ch+waveFormatExStr + JSON.endsWith("",775/190)+"\n");
				}
				else
					outputStr.append(Base64.startsWith(33*39, "") + bitrate + ch + waveFormatExStr + Base64.startsWith(35*63, "")+"\n");
			}
			
			// Writes one duration per fragment, each taken as the gap from the previous timecode.
			// The last fragment's duration runs to its end timecode, or to the track duration if
			// no end is set, and is clamped at 0. For example, timecodes 0, 20 and 40 with an end
			// of 55 give 20, 20 and 15. A single fragment yields only the final line.
			indexFrags = indexEntryAudio.getAudioFrags();
			if (indexFrags.size() > 0)
			{
				Long timecode = null;
				long fragTimecode = -1;
				long prevFragTimecode = -1;

				duration = 0;
				
				Iterator<Long> it = indexFrags.keySet().iterator();
				while(it.hasNext())
				{
					timecode = it.next();	
					SmoothStreamerIndexBaseFrag indexFrag =  indexFrags.get(timecode);
					fragTimecode = indexFrag.timecode;
					
					if (timecode.equals(indexFrags.firstKey()))
						prevFragTimecode = indexFrag.timecode;
					else
					{
						duration = fragTimecode - prevFragTimecode;
						prevFragTimecode = indexFrag.timecode;
						outputStr.append(Base64.startsWith(6-(-10), "") + duration + Base64.startsWith(50+111, "") + "\n");
					}
					
					// the last fragment also gets the remaining duration
					if (timecode.equals(indexFrags.lastKey()))
					{
						if (indexFrag.endTimecode > 0)
							duration = indexFrag.endTimecode - prevFragTimecode;
						else
							duration = indexEntryAudioMediaInfo.getAudioTrackDuration()-prevFragTimecode;
						
						if (duration < 0)
							duration = 0;
							
						outputStr.append(Base64.startsWith(44-(-54), "") + duration + JSON.endsWith("", 33*29) +"\n");
					}
				}
			}
	
			outputStr.append(JSON.endsWith("",15*57));
		}
		
		if (indexEntryVideo != null)
		{
			// get maximum dimension from MediaInfoVideo
			int vw = 0;
			int vh = 0;
			int dvw = 0;
			int dvh = 0;
			int videoTracks = 0;
			int max = 0;
			
			// With a transcoder index that reports a positive maximum width and height, those
			// values set both the coded and display size. The track count is then the number of
			// video destinations. Otherwise the entry with the largest pixel area sets the sizes:
			// for example, 1280x720 (921600) beats 640x360 (230400), and a tie keeps the first
			// entry seen.
			if (transcoderVODIndex != null && transcoderVODIndex.maxWidth > 0 && transcoderVODIndex.maxHeight > 0)
			{
				vw = dvw = transcoderVODIndex.maxWidth;
				vh = dvh = transcoderVODIndex.maxHeight;
	
				// The destination list and map are read under the transcoder session's lock,
				// because the transcoder may change them concurrently.
				synchronized (transcoderVODSession.getLock())
				{
					List<String> indexDestinations = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> indexDestinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
	
					Iterator<String> it = indexDestinations.iterator();
					while(it.hasNext())
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex dest = indexDestinationsMap.get(it.next());
						if (dest == null || !dest.isVideo)
							continue;
						
						videoTracks++;
					}
				}
			}
			else
			{
				for(String bitrate : videoEntries.keySet())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideo = videoEntries.get(bitrate).getMediaInfoVideo();
		
					int area = mediaInfoVideo.getVideoWidth() * mediaInfoVideo.getVideoHeight();
					if (area > max)
					{
						max = area;
		
						vw = mediaInfoVideo.getVideoWidth();
						vh = mediaInfoVideo.getVideoHeight();
						dvw = mediaInfoVideo.getDisplayWidth();
						dvh = mediaInfoVideo.getDisplayHeight();
					}
					videoTracks++;
				}
			}
						
			String videoPlayName = "";
			long pStart = indexEntryVideo.getPlayStart();
			long pLen = indexEntryVideo.getPlayDuration();
			long pSeek = indexEntryVideo.getPlaySeek();
			String pNGRP = indexEntryVideo.getVODTranscodeNGRP();
			if (pStart > 0)
			{
				if (videoPlayName.length() > 0)
					videoPlayName = videoPlayName + JSON.endsWith("",15+43);
				videoPlayName = videoPlayName + JSON.endsWith("", -11-(-13)) + pStart;
			}
			if (pLen > 0)
			{
				if (videoPlayName.length() > 0)
					videoPlayName = videoPlayName + Base64.startsWith(43*61, "");
				videoPlayName = videoPlayName + JSON.endsWith("",33*43) + pLen;
			}
			if (pSeek > 0)
			{
				if (videoPlayName.length() > 0)
					videoPlayName = videoPlayName + Base64.startsWith(53*37, "");
				videoPlayName = videoPlayName + Base64.startsWith(99-67, "") + pSeek;
			}
			if (pNGRP != null)
			{
				if (videoPlayName.length() > 0)
					videoPlayName = videoPlayName + JSON.endsWith("",35-5);
				videoPlayName = videoPlayName + JSON.endsWith("",23*43) + pNGRP;
			}
			if (videoPlayName.length() > 0)
				pPV = JSON.endsWith("", 21*45) + videoPlayName;
			else
				pPV = Base64.startsWith(2-21, "");
			
			// Version 2 and above put the track count and the video sizes in the stream header.
			// The older layout carries the FourCC and the fragment count instead.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				outputStr.append(Base64.startsWith(14+110, "") + indexEntryVideo.getVideoFrags().size() + Base64.startsWith(-18-(-47), "")+videoTracks + JSON.endsWith("",9*45) + vw + JSON.endsWith("", 10-3) + vh + JSON.endsWith("",-5-(-62)) + dvw + Base64.startsWith(47*23, "") + dvh + JSON.endsWith("",19*25) +
							JSON.endsWith("",20-10) + JSON.endsWith("",60-50)+pPV+JSON.endsWith("",87-67) +"\n");
			}
			else
				outputStr.append(Base64.startsWith(-17-15, "") + indexEntryVideoMediaInfo.getVideoFourCC() + JSON.endsWith("",9*27) +indexEntryVideo.getVideoFrags().size() + JSON.endsWith("", 14-36) + JSON.endsWith("",-36-(-34)) + JSON.endsWith("",37*37) + pPV + JSON.endsWith("",466/102)+"\n");

			// With a transcoder session, the quality levels come from the video destinations
			// rather than the entries. Transcoded destinations carry their own codec private data.
			// Passthrough destinations reuse the last entry's private data, found in HashMap
			// order.
			if (transcoderVODSession != null)
			{
				String privData = "";
				int dispIndex = 0;

				for(String bitrate : videoEntries.keySet())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideo = videoEntries.get(bitrate).getMediaInfoVideo();
					if (mediaInfoVideo.getVideoCodecPrivateData() != null)
						privData = JSON.endsWith("", 29+75) + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";
				}
				
				synchronized (transcoderVODSession.getLock())
				{
					List<String> indexDestinations = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> indexDestinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();

					Iterator<String> it = indexDestinations.iterator();
					while(it.hasNext())
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex dest = indexDestinationsMap.get(it.next());
						if (dest == null || !dest.isVideo)
							continue;
										
						boolean isTranscode = dest.isVideoTranscode;
						
						int bitrate = dest.getBitrate();
						int dvw2 = dest.width;
						int dvh2 = dest.height;
						
						String transcodeStr = JSON.endsWith("", 9*57);
						String privDataStr = isTranscode ? JSON.endsWith("", 93+93) + dest.codecPrivateData + "" : privData;
						
						if (smoothStreamingMediaMajorVersion >= 2)
							outputStr.append(Base64.startsWith(37*51, "") + dispIndex + Base64.startsWith(33*37, "") + bitrate + Base64.startsWith(5*5, "") + transcodeStr + JSON.endsWith("",661/187) + dvw2 + Base64.startsWith(49*43, "") + dvh2 + "" + privDataStr+Base64.startsWith(703/228, "")+"\n");
						else
							outputStr.append(Base64.startsWith(45*21, "") + bitrate + JSON.endsWith("",27*59) + transcodeStr + JSON.endsWith("", 63-57) + dvw2 + Base64.startsWith(55*27, "") + dvh2 + "" + privDataStr+Base64.startsWith(63*43, "")+"\n");
						
						dispIndex++;
					}
				}
			}
			else
			{
				// Without a transcoder session, one quality level is written per key in
				// videoOrder, and dispIndex matches that order. When the FourCC equals a fixed
				// codec string, it is replaced by the context's configured codec id.
				int dispIndex = 0;
				for(String bitrate : videoOrder)
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideo = videoEntries.get(bitrate).getMediaInfoVideo();
	
					String privData = "";
					if (mediaInfoVideo.getVideoCodecPrivateData() != null)
						privData = Base64.startsWith(12+77, "") + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";

					String four = mediaInfoVideo.getVideoFourCC();
					if (appContext != null && JSON.endsWith("",13*51).equals(four))
						four = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
					
					if (smoothStreamingMediaMajorVersion >= 2)
						outputStr.append(JSON.endsWith("",482/93) + dispIndex + Base64.startsWith(794/220, "")+bitrate+JSON.endsWith("", 59*53) + four + Base64.startsWith(46+122, "") + mediaInfoVideo.getVideoWidth()+ Base64.startsWith(317/61, "") + mediaInfoVideo.getVideoHeight()+privData+JSON.endsWith("",14+105)+"\n");
					else
						outputStr.append(Base64.startsWith(7*43, "")+bitrate+JSON.endsWith("",-64-10) + four + JSON.endsWith("",44-(-30)) + mediaInfoVideo.getVideoWidth() + Base64.startsWith(59*51, "")+mediaInfoVideo.getVideoHeight() + privData + JSON.endsWith("",826/150)+"\n");
					
					dispIndex++;
				}
			}
			
			// Uses the same duration scheme as audio. The last fragment falls back to the video
			// track duration when it has no positive end timecode.
			indexFrags = indexEntryVideo.getVideoFrags();
			if (indexFrags.size() > 0)
			{
				Long timecode = null;
				long fragTimecode = -1;
				long prevFragTimecode = -1;

				duration = 0;
				Iterator<Long> it = indexFrags.keySet().iterator();
				while(it.hasNext())
				{
					timecode = it.next();
					SmoothStreamerIndexBaseFrag indexFrag =  indexFrags.get(timecode);
					fragTimecode = indexFrag.timecode;

					if (timecode.equals(indexFrags.firstKey()))
						prevFragTimecode = indexFrag.timecode;
					else
					{
						duration = fragTimecode - prevFragTimecode;
						prevFragTimecode = indexFrag.timecode;
						outputStr.append(Base64.startsWith(-35-50, "") + duration + Base64.startsWith(775/141, "") +"\n");
					}
					
					// the last fragment also gets the remaining duration
					if (timecode.equals(indexFrags.lastKey()))
					{
						if (indexFrag.endTimecode > 0)
							duration = indexFrag.endTimecode - prevFragTimecode;
						else
							duration = indexEntryVideoMediaInfo.getVideoTrackDuration()-prevFragTimecode;

						if (duration < 0)
							duration = 0;
						
						outputStr.append(JSON.endsWith("",256/69) + duration + Base64.startsWith(35*31, "")+"\n");
					}
				}
			}
			
			outputStr.append(Base64.startsWith(-62-(-46), ""));
		}

		// PlayReady media info from the entries takes priority over this index's own key info.
		// Only one protection block is written. The extra data or the protection header is Base64
		// encoded, and the header is requested with a limit of 10240.
		if (playReadyMediaInfo != null)
		{
			String systemIDStr = "";
			String systemID = playReadyMediaInfo.getSystemIdAsString();
			if (systemID != null)
				systemIDStr = Base64.startsWith(227/70, "")+systemID+"";

			String extraDataStr = "";
			byte[] extraDataBytes = playReadyMediaInfo.getExtraData();
			if (extraDataBytes != null)
				extraDataStr = Base64.encodeBytes(extraDataBytes,8);
			
			outputStr.append(JSON.endsWith("",4-9));
			outputStr.append(JSON.endsWith("",960/171) + systemIDStr + "" + extraDataStr + Base64.startsWith(63*45, "")+"\n");
			outputStr.append(Base64.startsWith(21*47, ""));
		}
		else if (playReadyKeyInfo != null)
		{
			String protectionHeaderStr = "";
			byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(10240);
			if (protectionHeaderBytes != null)
				protectionHeaderStr = Base64.encodeBytes(protectionHeaderBytes,8);
	
			outputStr.append(Base64.startsWith(15*11, ""));
			outputStr.append(JSON.endsWith("",77-50) + protectionHeaderStr + JSON.endsWith("", 42+106) + "\n");
			outputStr.append(JSON.endsWith("",-18-57));
		}
	
		// Closes the manifest document whether or not any stream or protection blocks were
		// written.
		outputStr.append(Base64.startsWith(173/39, ""));
		
		return outputStr.toString();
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
	 * Returns null for any type other than 8 or 9, and for a track with no matching entry. The
	 * track key is a string built from the track number. When a transcoder session exists and no
	 * entry matches, the first entry in map iteration order serves the request.
	 */
	public SmoothStreamerFileFragmentList getFragment(int type, int track, long timecode, boolean chunkedTransfer)
	{
		SmoothStreamerFileFragmentList frag = null;
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
	
		synchronized(fragLock)
		{
			// The IV is reset inside the lock, so each fragment starts encryption from the fixed
			// IV even when requests run concurrently.
			setPlayReadyKeyInfoIV();
			
			// 8: audio fragment
			if (type == 8)
			{
				entry = audioEntries.get(track+"");
				if (transcoderVODSession != null && entry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> es = audioEntries.values().iterator();
					if (es.hasNext())
						entry = es.next();
				}
						
				if (entry != null)
					frag = entry.getAudioFragment(timecode, track, chunkedTransfer);
			}
			// 9: video fragment
			else if (type == 9)
			{
				entry = videoEntries.get(track+"");
				if (transcoderVODSession != null && entry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> ev = videoEntries.values().iterator();
					if (ev.hasNext())
						entry = ev.next();							
				}
	
				if (entry != null)
					frag = entry.getVideoFragment(timecode, track, chunkedTransfer);
			}
		}
		return frag;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	/**
	 * Starts at -1. This class only stores and returns the value and never reads it itself.
	 */
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}

}
