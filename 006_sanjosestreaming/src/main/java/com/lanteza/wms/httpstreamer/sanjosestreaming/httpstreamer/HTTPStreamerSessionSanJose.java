/*
 * Holds per-viewer state for a segmented HTTP streaming session. It keeps a cache of media indexes
 * keyed by index key, a playback position updated from delivered chunks, and the set of index keys
 * whose first ABST request has been recorded. getIndexLive and getIndex build, open and index a
 * new index under the map lock on a miss, and cache it only on success. shutdown closes every
 * cached index before the base-class teardown. indexTranscoderVOD turns the transcoder VOD
 * session's destinations into bitrate-keyed rendition entries.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cache of opened indexes by index key; every read and write happens while holding this map's
	 * monitor.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();	
	/**
	 * Chunk index of the last VOD chunk logged, -1 until the first one; logVODChunk compares
	 * against it to detect a break in the sequence.
	 */
	private long lastChunkIndex = -1;
	/**
	 * Index keys passed to addFirstABSTRequest, guarded by the set's own monitor rather than by
	 * the indexes lock.
	 */
	private Set<String> firstABSTRequests = new HashSet<String>();
	
	/**
	 * Fixes connection type, session protocol and a 20-second idle timeout (20 * 1000 ms) when the
	 * session is constructed.
	 */
	public HTTPStreamerSessionSanJose()
	{
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20 * 1000);
	}
	
	/**
	 * Copies and clears the map under its lock, then closes the copies outside it. A slow close
	 * cannot block threads waiting on the map, and a repeated call finds the map empty and closes
	 * nothing twice.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> indexes2 = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{
			indexes2.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSanJoseIndex index : indexes2)
			index.close();
	}
	
	@Override
	public void shutdown()
	{
		closeIndexes();
		
		super.shutdown();
		
		// Only validated sessions log a disconnect; the protocol log value is put just before the
		// call and cleared right after.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.endsWith("->nkmpa", 11 - 13), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String indexKey)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(indexKey);
		}
	}
	
	/**
	 * Builds a live index without touching any cache: play start 0, duration -1, seek 0, no
	 * timed-text request or query, then open and index. On any exception it logs, closes the
	 * partly built index while ignoring close errors, and returns null, so callers must test for
	 * null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext,
			IHTTPStreamerSession session, String fileKey, String streamName, String indexKey)
	{
		boolean isIndexed = true;
		
		IHTTPStreamerSanJoseIndex index = null;
		try
		{
			index  = (IHTTPStreamerSanJoseIndex) new HTTPStreamerSanJoseLiveIndex();
			index.init(appContext, session, fileKey, streamName, indexKey, 0, -1, 0, null, null);
			index.open();
			index.indexFile(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.endsWith("", 17 - 1), e);
			isIndexed = false;
		}
		
		if (!isIndexed)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch(Exception e1){}
			
			index = null;
		}
		return index;
	}
	
	
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext,
			IHTTPStreamerSession session, String fileKey, String streamName, String indexKey)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		synchronized(indexes)
		{
			index = indexes.get(indexKey);
			
			// For origin sessions, a cached index that reports its media list must be reloaded is
			// evicted, forcing a rebuild below.
			if (index!= null && session != null && session.isHTTPOrigin() && index.isReloadMediaList())
			{
				index = null;
				indexes.remove(indexKey);
			}
			
			// Creation happens while holding the map lock, so concurrent callers with the same key
			// wait and then reuse one index. A failed build leaves no entry, so the next call
			// retries.
			if (index == null)
			{
				index  = createIndexLive(appContext, session, fileKey, streamName, indexKey);
				if (index != null)
					indexes.put(indexKey, index);
			}
		}
		
		return index;
	}
	

	/**
	 * File counterpart of getIndexLive. On a miss it builds an index with the caller's play
	 * window, seek, timed-text request and query, and caches it only after open, indexing and any
	 * transcoder VOD indexing succeed. It never evicts, and the play arguments are ignored on a
	 * hit.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String fileKey, String streamName, String indexKey,
			long playStart, long playDuration, long playSeek, TimedTextRequest timedRequest, String queryStr)
	{
		IHTTPStreamerSanJoseIndex index = null;
		appContext.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(indexKey);
			if (index == null)
			{
				boolean isIndexed = true;
				try
				{
					index  = (IHTTPStreamerSanJoseIndex) new HTTPStreamerSanJoseIndex();
					index.init(appContext, session, fileKey, streamName, indexKey, playStart, playDuration, playSeek, timedRequest, queryStr);
					index.open();
					index.indexFile(session);
					
					// An exception from VOD transcoder indexing also counts as failure: the new
					// index is closed and not cached.
					TranscoderVODSession vodSession = session.getTranscoderVODSession();
					if (vodSession != null)
						vodSession.index(appContext, queryStr);
					
					indexes.put(indexKey, index);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.endsWith("", 29 * 15), e);
					isIndexed = false;
				}
				
				if (!isIndexed)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch(Exception e1){}
					
					index = null;
				}
			}
		}
		
		return index;
	}
	
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds the protocol label after the base values are set.
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(1205 / 187, ""), "http (sanjose)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * Live chunks only move the position to the chunk's end, start timecode plus duration; no
	 * sequence is tracked.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;
		
		synchronized(lock)
		{
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	/**
	 * After chunk 4, chunk 5 just moves the position to its end. Chunk 9, or a repeat of 4, first
	 * sets the position to its start and logs a seek, then moves to its end. The first chunk never
	 * logs a seek because lastChunkIndex starts at -1.
	 */
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized(lock)
		{
			long msChunkIndex = chunk.getChunkIndex();
			long msStartTimecode = chunk.getStartTimecode();
			long msDuration = chunk.getDuration();

			if (lastChunkIndex >= 0 && msChunkIndex != lastChunkIndex + 1)
			{
				setStreamPosition(msStartTimecode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.startsWith(17 * 5, ""), "seek", 200, stream.getName());
			}
			
			lastChunkIndex = msChunkIndex; 
			
			setStreamPosition(msStartTimecode + msDuration);
		}
	}
	
	/**
	 * True until addFirstABSTRequest has been called for the key; checking and adding are separate
	 * calls, each under the set's lock.
	 */
	public boolean isFirstABSTRequest(String indexKey)
	{
		synchronized(firstABSTRequests)
		{
			return !firstABSTRequests.contains(indexKey);
		}
	}
	
	public void addFirstABSTRequest(String indexKey)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(indexKey);
		}
	}

	/**
	 * Casts the session to this class before handing it to the module hook, so it must be an
	 * instance of this type.
	 */
	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}

	/**
	 * Does nothing without a VOD session. Otherwise a fresh VOD index is set, and each destination
	 * with a stream destination becomes an entry whose bitrate sums its audio and video parts. An
	 * enabled part that cannot be described skips the destination. Pass-through needs a positive
	 * source bitrate and codec info; transcoding needs a positive bitrate and codec id 10 for
	 * audio or 7 for video.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String queryStr)
	{
		TranscoderVODSession vodSession = getTranscoderVODSession();
		if (vodSession == null)
			return;
		
		List<TranscoderVODDestination> vodDestinations = vodSession.getVODDestinations();

		List indexDestinationsOrder = getTranscoderVODIndexDestinationsOrder();
		Map indexDestinationsMap = getTranscoderVODIndexDestinationsMap();
		
		HTTPStreamerSanJoseTranscoderVODIndex transcoderVODIndex = new HTTPStreamerSanJoseTranscoderVODIndex();
		
		int audioBitrate = vodSession.getAudioBitrate();
		int videoBitrate = vodSession.getVideoBitrate();
		MediaCodecInfoAudio audioInfo = vodSession.getCodecInfoAudio();
		MediaCodecInfoVideo videoInfo = vodSession.getCodecInfoVideo();
		// The VOD index is set, and the order list and map are filled, while holding the VOD
		// session's lock.
		synchronized(vodSession.getLock())
		{
			setTranscoderVODIndex(transcoderVODIndex);
			for(TranscoderVODDestination vodDestination : vodDestinations)
			{
				TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
				if (streamDestination == null)
					continue;

				TranscoderStreamDestinationAudio streamDestinationAudio = streamDestination.getAudio();
				TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.getVideo();

				HTTPStreamerSanJoseTranscoderVODDestinationIndex httpIndex = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
				httpIndex.setTranscoderVODDestination(vodDestination);

				int totalBitrate = 0;
				// An absent or disabled audio part adds nothing but does not skip the destination.
				if (streamDestinationAudio != null && !streamDestinationAudio.isDisable())
				{
					if (streamDestinationAudio.isPassThrough())
					{
						if (audioBitrate > 0 && audioInfo != null)
						{
							totalBitrate += audioBitrate;
							httpIndex.isAudio = true;
						}
						else
							continue;
					}
					else if (streamDestinationAudio.getBitrate() > 0 && 
							streamDestinationAudio.getCodec() == 10)
					{
						totalBitrate += streamDestinationAudio.getBitrate();
						httpIndex.isAudio = true;
						httpIndex.isAudioTranscode = true;
					}
					else 
						continue;
				}

				if (streamDestinationVideo != null && !streamDestinationVideo.isDisable() && !vodDestination.isAudioOnly())
				{
					if(streamDestinationVideo.isPassThrough())
					{
						if (videoBitrate > 0 && videoInfo != null)
						{
							totalBitrate += videoBitrate;
							httpIndex.isVideo = true;

							// Pass-through copies the source display size only when both sides are
							// positive; otherwise the destination index keeps its own defaults.
							if (videoInfo.getDisplayWidth() > 0 && videoInfo.getDisplayHeight() > 0)
							{
								httpIndex.width = videoInfo.getDisplayWidth();
								httpIndex.height = videoInfo.getDisplayHeight();
							}
						}
						else
							continue;
					}
					else if (streamDestinationVideo.getBitrate() > 0 && 
							streamDestinationVideo.getCodec() == 7)
					{
						totalBitrate += streamDestinationVideo.getBitrate();
						httpIndex.isVideo = true;
						httpIndex.isVideoTranscode = true;

						String profileName = streamDestinationVideo.getProfile();
						int profileId = TranscoderStreamUtils.videoProfileToId(profileName);
						int profile = TranscoderStreamUtils.videoProfileIdToNumber(profileId);
						httpIndex.profile = profile;

						// Falls back to the live transcoder's source frame rate when codec info
						// has none, then divides by the skip count: 30 fps with skip count 2 gives
						// 15.
						double frameRate = (videoInfo == null ? 0 : videoInfo.getFrameRate());

						if (frameRate <= 0)
						{
							LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)vodSession.getLiveStreamTranscoder();
							frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						}
						int skipFrameCount = streamDestinationVideo.getSkipFrameCount();
						if (skipFrameCount > 0)
							frameRate = frameRate / skipFrameCount;

						httpIndex.frameRate = frameRate;

						// figure out width/height if we can
						int width = 640;
						int height = 360;
						
						profileId = TranscoderStreamUtils.videoProfileToId(streamDestinationVideo.getProfile());
						profile = TranscoderStreamUtils.videoProfileIdToNumber(profileId);
						
						TranscoderVideoFrameSizeHolder videoFrameSizeHolder = vodDestination.getVideoFrameSizeHolder();
						if (videoFrameSizeHolder != null && videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0)
						{
							width = (int)videoFrameSizeHolder.getActualWidth();
							height = (int)videoFrameSizeHolder.getActualHeight();
						}
						
						httpIndex.width = width;
						httpIndex.height = height;
						int videoLevel = H264Utils.estimateLevel(width, height, frameRate, streamDestinationVideo.getBitrate());
						httpIndex.level = videoLevel;

					}
					else 
						continue;
				}

				// Skips destinations where neither part added any bitrate.
				if (totalBitrate <= 0)
					continue;

				// Keeps the largest rendition by pixel area: 1280x720 (921,600 pixels) replaces a
				// stored 640x360 (230,400).
				if (httpIndex.width * httpIndex.height > transcoderVODIndex.maxWidth * transcoderVODIndex.maxHeight)
				{
					transcoderVODIndex.maxWidth = httpIndex.width;
					transcoderVODIndex.maxHeight = httpIndex.height;
				}

				// make the bitrate key unique
				while (indexDestinationsMap.containsKey(totalBitrate + ""))
					totalBitrate++;

				httpIndex.setBitrate(totalBitrate);
				indexDestinationsOrder.add(totalBitrate + "");
				indexDestinationsMap.put(totalBitrate + "", httpIndex);
			}
		}
	}
}
