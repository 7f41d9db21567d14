/*
 * Builds a list of live renditions from a parsed media list, keyed by bitrate, and answers name
 * and bitrate lookups against it. init creates a disconnected stream bound to the session and
 * calls indexPlaylist only when the reader content type is 2. indexPlaylist fills items and order
 * while holding the lock on items. Readers copy order under that same lock, so they work on a
 * snapshot while indexing may still add entries.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Maps each bitrate, written as a decimal string, to its item. Example: a rendition of 800000
	 * gets the key "800000". If two renditions share a bitrate, only the later one is kept here,
	 * while both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Keeps items in the order the media list gave them; the list-returning lookups iterate this,
	 * not the map.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
	
	public HTTPStreamerSanJoseLiveIndex()
	{
	}
	
    public void init(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String streamRoot, String streamFileName, String streamName, long tsStartTime, long tsEndTime, long tsMaxTime, TimedTextRequest timedTextRequest, String normalizedQueryString)
    {
    	super.init(httpStreamerApplicationContext, httpStreamerSession, streamRoot, streamFileName, streamName, tsStartTime, tsEndTime, tsMaxTime, timedTextRequest, normalizedQueryString);

		MediaStreamMap streams = appInstance.getStreams();
		// A MediaStreamDisconnected is set up against the application's stream map with empty
		// properties, then named and bound to this session.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamFileName, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		
		// Indexing runs only for content type 2; for other types items stays empty, so every
		// lookup returns an empty list or null.
		if (appInstance.getMediaReaderContentType(streamFileName) == 2)
			indexPlaylist();
    }
    
	public void indexFile(IHTTPStreamerSession httpSession)
	{
	}

	public void close()
	{
	}
	
	public void indexPlaylist()
	{
		// streamId only appears in log messages.
		String streamId = appInstance.getApplication().getName() + appInstance.getName() + streamExt + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				// reloadMediaList is set true on each early exit (no list, no first segment, no
				// renditions) and false once renditions exist; the catch path leaves it unchanged.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.startsWith(30, "") + streamId + Base64.startsWith(4, ""));
				return;
			}
			
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.startsWith(3, "") + streamId + JSON.endsWith("", 76));
				return;
			}
			
			@SuppressWarnings("unchecked")
			List<MediaListRendition> liveStreams = mediaListSegment.getRenditions();
			if (liveStreams.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.startsWith(2, "") + streamId + JSON.endsWith("", 21));
				return;
			}				
			
			reloadMediaList = false;
			for(MediaListRendition mediaListRendition : liveStreams)
			{
				// Only renditions of type 9 that are not audio-only become items.
				if (mediaListRendition.getType() != 9)
					continue;
				if (mediaListRendition.isWowzaAudioOnly())
    				continue;

				String rStr = mediaListRendition.getName();
            	long rBitrate = mediaListRendition.getBitrateTotal();
            	
				HTTPStreamerSanJoseLiveIndexItem indexItem = new HTTPStreamerSanJoseLiveIndexItem(this);
				indexItem.setStreamName(rStr);
				indexItem.setBitrate(rBitrate);
				// Both collections are changed under one lock so the map and the list never
				// disagree for a reader.
				synchronized(items)
				{
					items.put(rBitrate + "", indexItem);
					order.add(indexItem);
				}
			}			
		}
		catch(Exception e)
		{
			// Items added before the failure stay in place.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.startsWith(51, "") + streamId + JSON.endsWith("", 4), e);
		}
	}
	
	/**
	 * Names are returned as stored, without adjustStreamName.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseLiveIndexItem indexItem : snapshotItems())
			streamNames.add(indexItem.getStreamName());
		return streamNames;
	}
	
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseLiveIndexItem indexItem : snapshotItems())
		{
			String streamName = indexItem.getStreamName();
        	String adjustedStreamName = adjustStreamName(streamName);
        	// Names that adjustStreamName turns into null are dropped, so this list can be shorter
        	// than getBitrates().
        	if (adjustedStreamName != null)
        		streamNames.add(adjustedStreamName);        	
		}
		return streamNames;
	}
	
	/**
	 * Copies order under the lock so callers can iterate without holding it.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> snapshotItems()
	{
    	List<HTTPStreamerSanJoseLiveIndexItem> snapshotItems = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
    	synchronized(items)
    	{
    		snapshotItems.addAll(order);
    	}		
    	
    	return snapshotItems;
	}
	
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for(HTTPStreamerSanJoseLiveIndexItem indexItem : snapshotItems())
			bitrates.add(new Long(indexItem.getBitrate()));
		return bitrates;
	}
	
	/**
	 * Looks up by exact key, so "800000" matches but "800k" does not; returns null for an unknown
	 * bitrate or when the adjusted name is null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
    {
    	String streamName = null;

    	HTTPStreamerSanJoseLiveIndexItem indexItem = null;
    	synchronized(items)
    	{
    		indexItem = items.get(bitrateStr);
    	}
    	if (indexItem != null)
    		streamName = adjustStreamName(indexItem.getStreamName());    		
    	
    	return streamName;
    }
	
	/**
	 * No chunks are built for this index; always null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int chunkIndex, long startTime)
	{
		return null;
	}
	
	public String getPlaylistStr()
	{
		return null;
	}
	
	/**
	 * Always null.
	 */
	public byte[] getABSTData(String streamName)
	{
		return null;
	}

	public void open()
	{
	}
}
