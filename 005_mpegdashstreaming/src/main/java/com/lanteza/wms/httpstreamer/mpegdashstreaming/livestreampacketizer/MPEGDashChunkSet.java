/*
 * Stores the DASH chunks of one rendition in three tracks: video, audio and combined media. Each
 * track has a sorted map from chunk ID to chunk and a second sorted map from chunk timecode back
 * to chunk ID. The put methods fill both maps, trim drops the lowest IDs, and findClosestChunk
 * answers time lookups by nearest timecode. The set also holds each track's init segment and mime
 * type. None of its methods take the lock; it is exposed, and replaceable through setLock, for
 * callers to synchronize with.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.SortedMap;
import java.util.TreeMap;

public class MPEGDashChunkSet
{
	protected static final Class<MPEGDashChunkSet> CLASS = MPEGDashChunkSet.class;
	protected static final String CLASSNAME = "";
	
    /**
     * Sorted by chunk ID, so firstKey is the oldest retained chunk and lastKey the newest.
     */
    private TreeMap<Long, MPEGDashDashChunk> videoChunks = new TreeMap<Long, MPEGDashDashChunk>();
    private TreeMap<Long, MPEGDashDashChunk> audioChunks = new TreeMap<Long, MPEGDashDashChunk>();
    private TreeMap<Long, MPEGDashDashChunk> mediaChunks = new TreeMap<Long, MPEGDashDashChunk>();

    /**
     * Maps chunk timecode to chunk ID. If two chunks share a timecode, the later put overwrites
     * the entry and the earlier ID can no longer be found by time.
     */
    protected TreeMap<Long, Long> videoTimeToIndex = new TreeMap<Long, Long>();
    protected TreeMap<Long, Long> audioTimeToIndex = new TreeMap<Long, Long>();
    protected TreeMap<Long, Long> mediaTimeToIndex = new TreeMap<Long, Long>();

    protected MPEGDashDashChunk videoInit = null;
    protected MPEGDashDashChunk audioInit = null;
    protected MPEGDashDashChunk mediaInit = null;
    
    protected Object lock = new Object();

    protected String videoMimeType = JSON.endsWith("", 1423 / 213);
    protected String audioMimeType = JSON.endsWith("", 29 * 25);
    protected String mediaMimeType = Base64.startsWith(179 / 44, "");

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

    /**
     * Putting an existing ID replaces the chunk, but any timecode entry left from the replaced
     * chunk still points at that ID.
     */
    public void putVideoChunk(Long chunkID, MPEGDashDashChunk chunk)
    {
        Long chunkTime = new Long(chunk.getTimecode());
        videoChunks.put(chunkID, chunk);
        videoTimeToIndex.put(chunkTime, chunkID);
    }

    public void putAudioChunk(Long chunkID, MPEGDashDashChunk chunk)
    {
        Long chunkTime = new Long(chunk.getTimecode());
        audioChunks.put(chunkID, chunk);
        audioTimeToIndex.put(chunkTime, chunkID);
    }
    
    public void putMediaChunk(Long chunkID, MPEGDashDashChunk chunk)
    {
        Long chunkTime = new Long(chunk.getTimecode());
        mediaChunks.put(chunkID, chunk);
        mediaTimeToIndex.put(chunkTime, chunkID);
    }

	public MPEGDashDashChunk getVideoInit()
	{
		return videoInit;
	}

	public void setVideoInit(MPEGDashDashChunk videoInit)
	{
		this.videoInit = videoInit;
	}

	public MPEGDashDashChunk getAudioInit()
	{
		return audioInit;
	}

	public void setAudioInit(MPEGDashDashChunk audioInit)
	{
		this.audioInit = audioInit;
	}

	public MPEGDashDashChunk getMediaInit()
	{
		return mediaInit;
	}

	public void setMediaInit(MPEGDashDashChunk mediaInit)
	{
		this.mediaInit = mediaInit;
	}
	
	/**
	 * Removes the lowest chunk IDs from each track, together with their timecode entries, until
	 * that track holds at most len chunks; the tracks are trimmed independently.
	 */
	protected void trim(int len)
    {
        while (videoChunks.size() > len)
        {
            Long key = videoChunks.firstKey();
            MPEGDashDashChunk chunk = videoChunks.get(key);
            if (chunk != null)
            {
                Long chunkTime = new Long(chunk.getTimecode());
                videoTimeToIndex.remove(chunkTime);
                videoChunks.remove(key);
            }
        }

        while (audioChunks.size() > len)
        {
            Long key = audioChunks.firstKey();
            MPEGDashDashChunk chunk = audioChunks.get(key);
            if (chunk != null)
            {
                Long chunkTime = new Long(chunk.getTimecode());
                audioTimeToIndex.remove(chunkTime);
                audioChunks.remove(key);
            }
        }
        
        while (mediaChunks.size() > len)
        {
            Long key = mediaChunks.firstKey();
            MPEGDashDashChunk chunk = mediaChunks.get(key);
            if (chunk != null)
            {
                Long chunkTime = new Long(chunk.getTimecode());
                mediaTimeToIndex.remove(chunkTime);
                mediaChunks.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty track and the only chunk for a one-chunk track, whatever the time.
     * Otherwise tailMap finds the first timecode at or after the target and headMap the last one
     * before it. An exact match, or nothing earlier, picks the later chunk; a tie picks the
     * earlier one. With chunks at 0, 4000 and 8000, a target of 6000 gives 4000 (tie), 7000 gives
     * 8000, and 9000 gives 8000.
     */
    @SuppressWarnings("boxing")
	private final MPEGDashDashChunk findClosestChunk(String type, TreeMap<Long, Long> timeToIndex, TreeMap<Long, MPEGDashDashChunk> periodChunks, long timecode)
    {
    	MPEGDashDashChunk chunk = null;
    	if (periodChunks.size() > 0)
    	{
			if (periodChunks.size() == 1)
			{
				chunk = periodChunks.get(periodChunks.firstKey());
			}
			else
			{
				long bestTimeCode = -1;
				Long targetTimecode = new Long(timecode);
				SortedMap<Long, Long> tailMap = timeToIndex.tailMap(targetTimecode);
				SortedMap<Long, Long> headMap = timeToIndex.headMap(targetTimecode);
				if (tailMap.isEmpty() == false)
				{
					bestTimeCode = tailMap.firstKey();
					if (bestTimeCode == timecode || headMap.isEmpty())
						chunk = periodChunks.get(timeToIndex.get(bestTimeCode));
					else
					{
						long lastbeforeTimecode = headMap.lastKey();
						
						if (Math.abs(timecode - lastbeforeTimecode) <= Math.abs(timecode - bestTimeCode))
							chunk = periodChunks.get(timeToIndex.get(lastbeforeTimecode));
						else
							chunk = periodChunks.get(timeToIndex.get(bestTimeCode));
					}
				}
				else if (headMap.isEmpty() == false)
				{
					bestTimeCode = headMap.lastKey();
					chunk = periodChunks.get(timeToIndex.get(bestTimeCode));
				}
    		}
    	}
    	return chunk;
    }
    
    public MPEGDashDashChunk getAudioChunkByTime(long timecode)
    {
    	return findClosestChunk(Base64.startsWith(60 - 17, ""), audioTimeToIndex, audioChunks, timecode);
    }
    
    public MPEGDashDashChunk getVideoChunkByTime(long timecode)
    {
    	return findClosestChunk(JSON.endsWith("", 16 - -45), videoTimeToIndex, videoChunks, timecode);
    }
    
    public MPEGDashDashChunk getMediaChunkByTime(long timecode)
    {
    	return findClosestChunk(Base64.startsWith(90 + 114, ""), mediaTimeToIndex, mediaChunks, timecode);
    }

    @SuppressWarnings("boxing")
	public MPEGDashDashChunk getAudioChunk(long chunkID)
    {
    	return audioChunks.get(new Long(chunkID));
    }

    @SuppressWarnings("boxing")
	public MPEGDashDashChunk getVideoChunk(long chunkID)
    {
    	return videoChunks.get(new Long(chunkID));
    }

    @SuppressWarnings("boxing")
	public MPEGDashDashChunk getMediaChunk(long chunkID)
    {
    	return mediaChunks.get(new Long(chunkID));
    }

    /**
     * Reports the largest of the three track sizes, so one filled track is enough for a non-zero
     * count.
     */
    public int getChunkCount()
    {
		return Math.max(Math.max(videoChunks.size(), audioChunks.size()), mediaChunks.size());
    }

    public int getChunkCountMedia()
    {
		return mediaChunks.size();
    }

    public int getChunkCountVideo()
    {
		return videoChunks.size();
    }

    public int getChunkCountAudio()
    {
		return audioChunks.size();
    }

    /**
     * Returns -1 for an empty track; the other first and last ID getters behave the same way.
     */
    public long getVideoChunkIDFirst()
    {
    	long keyFirst = -1L;
    	if (videoChunks.size() > 0)
    		keyFirst = videoChunks.firstKey();
    	return keyFirst;
    }

    public long getVideoChunkIDLast()
    {
    	long keyLast = -1L;
    	if (videoChunks.size() > 0)
    		keyLast = videoChunks.lastKey();
    	return keyLast;
    }

    public long getMediaChunkIDFirst()
    {
    	long keyFirst = -1L;
    	if (mediaChunks.size() > 0)
    		keyFirst = mediaChunks.firstKey();
    	return keyFirst;
    }

    public long getMediaChunkIDLast()
    {
    	long keyLast = -1L;
    	if (mediaChunks.size() > 0)
    		keyLast = mediaChunks.lastKey();
    	return keyLast;
    }

    public long getAudioChunkIDFirst()
    {
    	long keyFirst = -1L;
    	if (audioChunks.size() > 0)
    		keyFirst = audioChunks.firstKey();
    	return keyFirst;
    }

    public long getAudioChunkIDLast()
    {
    	long keyLast = -1L;
    	if (audioChunks.size() > 0)
    		keyLast = audioChunks.lastKey();
    	return keyLast;
    }

	public String getVideoMimeType()
	{
		return videoMimeType;
	}

	public void setVideoMimeType(String videoMimeType)
	{
		this.videoMimeType = videoMimeType;
	}

	public String getAudioMimeType()
	{
		return audioMimeType;
	}

	public void setAudioMimeType(String audioMimeType)
	{
		this.audioMimeType = audioMimeType;
	}

	public String getMediaMimeType()
	{
		return mediaMimeType;
	}

	public void setMediaMimeType(String mediaMimeType)
	{
		this.mediaMimeType = mediaMimeType;
	}
}
