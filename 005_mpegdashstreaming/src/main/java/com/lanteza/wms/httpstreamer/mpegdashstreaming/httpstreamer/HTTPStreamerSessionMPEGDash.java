/*
 * Represents one MPEG-DASH HTTP streaming session. It caches opened index objects by index
 * filename, creates live or VOD indexes on demand, and closes them all at shutdown. It forwards
 * session create and destroy events to the application's module functions, and it tracks the
 * playback position from the chunks served. The index map is guarded by its own monitor.
 * lastChunkIndex and the stream position are updated under the inherited lock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by index filename. Every read and write here happens inside synchronized(indexes).
	 */
	private Map<String, IHTTPStreamerMPEGDashIndex> indexes = new HashMap<String, IHTTPStreamerMPEGDashIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk never counts as a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionMPEGDash()
	{
		super();
		connectionHolder.setConnectionType(6);
		setSessionProtocol(4);
	}
	
	/**
	 * Copies and clears the map while holding its lock, then closes each index outside the lock.
	 * Other threads therefore stop finding these indexes at once, and a slow close() does not
	 * block access to the map.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerMPEGDashIndex> indexList = new ArrayList<IHTTPStreamerMPEGDashIndex>();
		synchronized(indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}		

		for(IHTTPStreamerMPEGDashIndex index : indexList)
			index.close();
	}
	
	@Override
	public void shutdown()
	{
		closeAllIndexes();

		super.shutdown();
		
		// The disconnect entry is written only for validated sessions. Logging values are set just
		// before the entry and cleared right after, so they apply only to this log line.
		if(isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.endsWith("", 104 + 59), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String playlistId)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(playlistId);
		}		
	}
	
	/**
	 * Builds, opens and indexes a live index and returns it, or returns null when indexing reports
	 * failure. As a fallback, a false result from indexFile is still treated as open when the
	 * stream's media reader content type is 2 and the index already has at least one stream.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(
			IHTTPStreamerApplicationContext httpAppCtx, 
			IHTTPStreamerSession httpSession, 
			String filePath, 
			String streamName, 
			String indexFilename)
	{
		IHTTPStreamerMPEGDashIndex mpegDashIndex = null;
		
		boolean isOpen = true;
		try
		{
			mpegDashIndex = new HTTPStreamerMPEGDashLiveIndex();
			mpegDashIndex.init(httpAppCtx,httpSession, filePath, streamName, indexFilename, 0, -1, 0, null, null);
			mpegDashIndex.open();
			isOpen = mpegDashIndex.indexFile(httpSession, indexFilename);
			mpegDashIndex.getNumStreams();
			if(isOpen == false && httpSession.getAppInstance().getMediaReaderContentType(streamName) == 2 && mpegDashIndex.getNumStreams()>0)
	  			isOpen=true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.endsWith("", 31 * 45), e);
		}
			
		// On failure the index is closed as a best effort, any exception from close is ignored,
		// and null is returned.
		if(!isOpen)
		{
			try
			{
				if(mpegDashIndex != null)
					mpegDashIndex.close();
			}
			catch (Exception e)
			{
			}

			mpegDashIndex = null;
		}
		return mpegDashIndex;
	}
		
	/**
	 * Unlike getIndex, this never reuses a cached entry. It drops any entry for the filename and
	 * builds a new one. A null result leaves no entry in the map.
	 */
	public IHTTPStreamerMPEGDashIndex getIndexLive(
			IHTTPStreamerApplicationContext httpAppCtx, 
			IHTTPStreamerSession httpSession, 
			String filePath, 
			String streamName, 
			String indexFilename)
	{
		IHTTPStreamerMPEGDashIndex mpegDashIndex = null;
		synchronized(indexes)
		{
			indexes.remove(indexFilename);

			mpegDashIndex = createIndexLive(httpAppCtx,httpSession,filePath,streamName,indexFilename);
			if(mpegDashIndex != null)
				indexes.put(indexFilename, mpegDashIndex);
		}
		return mpegDashIndex;
	}
	
	/**
	 * Returns the cached index for indexFilename, or builds a VOD index when none is cached.
	 * Creation happens entirely inside the map lock, so concurrent requests for the same filename
	 * create only one index. The index is cached only when indexFile succeeds. After a failure,
	 * null is returned and nothing is cached, so the next call tries again.
	 */
	public IHTTPStreamerMPEGDashIndex getIndex(
			IHTTPStreamerApplicationContext httpAppCtx, 
			IHTTPStreamerSession httpSession, 
			String filePath, 
			String streamName, 
			String indexFilename, 
			long streamNumber,
			long chunkNumber, 
			long duration,
			TimedTextRequest ttRequest, 
			String chunkFilename)
	{
		IHTTPStreamerMPEGDashIndex mpegDashIndex = null;
		synchronized(indexes)
		{
			mpegDashIndex = indexes.get(indexFilename);
			if(mpegDashIndex == null)
			{
				boolean isOpen = false;
				try
				{
					mpegDashIndex = new HTTPStreamerMPEGDashIndex();
					
					mpegDashIndex.init(httpAppCtx,httpSession, filePath, streamName, indexFilename, streamNumber, chunkNumber, duration,ttRequest,chunkFilename);
					mpegDashIndex.open();
					
					isOpen = mpegDashIndex.indexFile(httpSession, indexFilename);
					if(isOpen)
					{
						// If the session has a transcoder VOD session, it is indexed with the
						// chunk filename before the new index is cached.
						TranscoderVODSession tvs = httpSession.getTranscoderVODSession();
						if(tvs != null)
							tvs.index(httpAppCtx,chunkFilename);

						indexes.put(indexFilename, mpegDashIndex);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(Base64.startsWith(125 + 118, ""), e);
				}
				
				if(!isOpen)
				{
					try
					{
						if(mpegDashIndex != null)
							mpegDashIndex.close();
					}
					catch (Exception e)
					{
					}

					mpegDashIndex = null;
				}
			}
		}
		return mpegDashIndex;
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires httpSession to be an HTTPStreamerSessionMPEGDash; any other type
		// throws ClassCastException.
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionCreate((HTTPStreamerSessionMPEGDash)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionDestroy((HTTPStreamerSessionMPEGDash)httpSession);
	}
	
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpAppCtx, String chunkFilename)
	{
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds this session's protocol label to the global log values on top of those set by the
		// base class.
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(2 + 91, ""), "http (mpegdash)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(MPEGDashDashChunk chunk)
	{
		if(chunk == null)
			return;
		
		synchronized (lock)
		{
			// Sets the position to the end of the chunk. For example, timecode 10000 plus duration
			// 2000 gives 12000.
			setStreamPosition(chunk.getTimecode() + chunk.getDuration());
		}		
	}
	
	public void logVODChunk(MPEGDashDashChunk chunk)
	{
		if(chunk == null)
			return;

		synchronized (lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			long chunkTimecode = chunk.getTimecode();
			long chunkDuration = chunk.getDuration();

			// A chunk index that is not exactly one more than the previous index counts as a seek.
			// For example, after chunk 4, chunk 5 is sequential, but chunk 9 sets the position to
			// chunk 9's start and logs a seek.
			if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex+1)
			{
				setStreamPosition(chunkTimecode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 205 / 35), "seek", 200, stream.getName());		
			}

			lastChunkIndex = chunkIndex;

			// In every case the position ends at the end of the current chunk.
			setStreamPosition(chunkTimecode + chunkDuration);
		}
	}
}
