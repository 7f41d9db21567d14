/*
 * Caches one index per stream and play-range key, builds missing ones through createIndex and a
 * fixed setup sequence, and closes them all on shutdown. It also passes session create and destroy
 * to application modules and moves the session's stream position as chunks are served, logging a
 * seek when VOD chunks stop being consecutive.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP session of an HLS player: keeps the indexes of the streams it plays.
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Guarded by synchronizing on the map itself; getIndex holds that monitor while it builds an
	 * index, so this session's other index requests wait.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
	}

	private final void closeAllIndexes()
	{
		// The map is copied and cleared under its lock, and the indexes are closed outside it, so
		// a later getIndex builds fresh indexes instead of finding closed ones.
		List<IHTTPStreamerCupertinoIndex> indexList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized (indexes)
		{
			indexList.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerCupertinoIndex index : indexList)
			index.close();
	}

	@Override
	public void shutdown()
	{
		closeAllIndexes();

		super.shutdown();

		// Indexes are closed before the base shutdown, and the disconnect is logged only for a
		// validated session.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, "session", "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	/**
	 * Returns the index of a stream for the given play range, indexing it on first use. Media lists
	 * get a playlist index, media files a file index.
	 * @return the index or null if the stream cannot be indexed
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamId, String streamExt, String streamName,
			long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		// For streamExt "mp4", streamName "a.mp4", zero play values and a null group, the key is
		// "mp4:a.mp4|0|0|0|null"; the same file with another seek gets its own index.
		String indexKey = streamExt + ":" + streamName + "|" + playStart + "|" + playDuration + "|" + playSeek + "|" + vodTranscodeNGRP;
		synchronized (indexes)
		{
			IHTTPStreamerCupertinoIndex index = indexes.get(indexKey);
			// An index that asks to reload its media list is closed and rebuilt under the same
			// key.
			if (index != null && index.isReloadMediaList())
			{
				indexes.remove(indexKey);
				index.close();
				index = null;
			}

			if (index == null)
			{
				index = createIndex(appContext.getAppInstance(), streamExt);
				if (index == null)
					return null;

				// Setup order is init with the request values, open, indexFile, then init(). The
				// index enters the map only after all four succeed; any exception closes it and
				// returns null.
				try
				{
					index.init(appContext, httpSession, streamId, streamExt, streamName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
					index.open();
					index.indexFile(httpSession);
					index.init();
					indexes.put(indexKey, index);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("getIndex: " + streamName, e);
					index.close();
					index = null;
				}
			}
			return index;
		}
	}

	protected IHTTPStreamerCupertinoIndex createIndex(IApplicationInstance appInstance, String streamExt)
	{
		// Protected so a subclass can supply its own index; content type 2 selects the playlist
		// index and any other value the file index.
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
			return new HTTPStreamerCupertinoIndexPlaylist();
		return new HTTPStreamerCupertinoIndexFile();
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast throws ClassCastException for a session of another type.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino) httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino) httpSession);
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized (lock)
		{
			setStreamPosition(chunk.getTimecode() + chunk.getDuration());
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized (lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			// With lastChunkIndex 4, chunk 9 is logged as a seek and the position is first set to
			// that chunk's start. The first chunk, seen while lastChunkIndex is -1, never logs a
			// seek.
			if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1 && stream != null)
			{
				setStreamPosition(chunk.getTimecode());
				WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).info(null, stream, "stream", "seek", 200, stream.getName());
			}
			lastChunkIndex = chunkIndex;
			setStreamPosition(chunk.getTimecode() + chunk.getDuration());
		}
	}
}
