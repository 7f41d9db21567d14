package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
	
	protected static final boolean debugManifest = false;

    private int purgeDistance = 10; // number of entries kept before the first live entry when purging
    private int playlistShortenCount = 2;
    
    protected long dvrTime = 0;

    protected int type;
    
    protected boolean supportsPlaylistShorter = false;

    private long dvrStartTime = 0;
    
    /**
	 * <p>
	 *  Index of the first live entry, set when purging.
	 * </p>
	 */
    private int firstLiveIndex = 0;
    protected String contextStr = "";

	private final TreeMap<Long, DvrManifestEntry> timecodeMap = new TreeMap<Long, DvrManifestEntry>();	
	
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();
	
    public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int purgeDistance, int playlistShortenCount)
    {
    	this.type = type;
    	this.purgeDistance = purgeDistance;
    	this.playlistShortenCount = playlistShortenCount;
    	this.supportsPlaylistShorter = supportsPlaylistShorter;

    	if(!this.supportsPlaylistShorter)
    	{
    		playlistShortenCount = 0;
    	}
    }
    
    public void setContextStr(String str)
    {
    	contextStr = str;
    }
    
    public void addToManifest(DvrManifestEntry entry)
    {
    	long timecode = entry.getStartTimecode();
    	putEntry(entry.getIndex(), timecode, entry);
    }
    
    private final void putEntry(Integer Index, Long timecode, DvrManifestEntry entry)
    {
    	synchronized(this) 
    	{
    		indexMap.put(Index, entry);
    		timecodeMap.put(timecode, entry);
    		dvrTime = entry.getStopTimecode();
    	}
    }
    
    public synchronized List<DvrManifestEntry> purge(int oldestIndexToKeep)
    {
    	List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
    	
        /**
		 * Find the first live entry after the supplied index and remove the older entries,
		 * keeping purgeDistance entries before the first live one.
		 */
        int lastItemToRemove = 0;
        DvrManifestEntryRange range = new DvrManifestEntryRange(type);
        try
        {
	        int firstIndexInRecord = indexMap.firstKey();
	        Integer ceilingIndex = TreeMapUtils.ceilingKey(indexMap, oldestIndexToKeep+1);
	        if(ceilingIndex == null)
	        	return removed;
	        firstLiveIndex = ceilingIndex;
	        DvrManifestEntry firstLiveEntry = indexMap.get(firstLiveIndex);
	        if(firstLiveEntry == null)
	        	return removed;
	        dvrStartTime = firstLiveEntry.dvrStart;
	       
	    	lastItemToRemove = Math.min(firstLiveIndex - purgeDistance, oldestIndexToKeep);	
	    	if(lastItemToRemove < firstIndexInRecord || lastItemToRemove < 0)
	        {
	        	return removed;    	
	        }
	    	
	    	range = new DvrManifestEntryRange(type, firstIndexInRecord, lastItemToRemove);
	        removed = remove(range);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 41 * 7), JSON.endsWith("", 116 + 10), contextStr, type, oldestIndexToKeep, e.getMessage()), e);
        }
        return removed;
    }

    /**
     * @param range DvrManifestEntryRange of entries to remove.
     * @return A list of removed entries.
     */
    public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
    {
    	List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
    	try
        {
    		if(range == null || range.isEmpty())
    		{
    			return removed;
    		}

	    	synchronized(this)
	        {
	    		SortedMap<Integer, DvrManifestEntry> removeMap = getEntriesInIndexRange(range.getStartIndex(), range.getEndIndex());
	    		for(DvrManifestEntry deletedEntry : removeMap.values())
	    		{
	    			removed.add(deletedEntry);
	    			removeEntry(deletedEntry);
	    		}
	        }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(29 - 38, ""), Base64.startsWith(13 - -35, ""), contextStr, e.getMessage()), e);
        }
    	
        return removed;
    }
    
    private final void removeEntry(DvrManifestEntry entry)
    {
        try
        {
        	if(entry == null)
    			return;
        			
	    	synchronized(this)
	        {
        		int index = entry.getIndex();
	        	long timecode = entry.getStartTimecode();
	        	indexMap.remove(index);
	        	timecodeMap.remove(timecode);
	        }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 43 * 13), Base64.startsWith(102 + 49, ""), contextStr, entry, e.getMessage()), e);
        }
    }
    
	@Override
	public boolean isEmpty()
	{
		return timecodeMap.isEmpty();
	}	
    
    public long getDvrTime()
    {
    	return dvrTime;
    }
    
    @Override
	public int getType()
    {
    	return type;
    }
    
    public void setDvrTime(long dvrTime)
    {
    	this.dvrTime = dvrTime;
    }
    
    @Override
	public int getLastRecordedIndex()
    {
    	if(indexMap.isEmpty())
    		return 0;
    	return indexMap.lastKey();
    }
    
    /**
     * @return All of the recorded entries, live and recorded.
     */
    @Override
	public List<DvrManifestEntry> getRecordedEntries()
    {
    	List<DvrManifestEntry> entries;
    	synchronized(this)
    	{
    		entries = new ArrayList<DvrManifestEntry>();
			try
			{
				entries.addAll(getRecordedIndexMap().values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(97 - 47, ""), Base64.startsWith(82 + 76, ""), contextStr, type, e.getMessage()), e);
			}
    	}
    	return entries;
    }
    
    @Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
    {
	    List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
    	synchronized(this)
	    {
			try
			{
				entries.addAll(getEntriesInIndexRange(startIndex, endIndex).values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 35 * 47), JSON.endsWith("", 33 - 3), contextStr, type, startIndex, endIndex, e.getMessage()), e);
			}
    	
    	}
	    return entries;
    }
    
    @Override
    public Map<Integer, DvrManifestEntry> getIndexMap()
    {
    	return Collections.unmodifiableMap(indexMap);
    }
    
    /**
     * @param timeKey Start time millisecond epoch time key.
     * @return The recorded entry associated with the supplied key.
     */
    @Override
    public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey)
    {
    	synchronized(this)
    	{
	    	DvrManifestEntry entry = timecodeMap.get(timeKey);
			return entry;
    	}
    }
    
    /**
     * @param absoluteTime Start time millisecond epoch time key.
     * @return The recorded entry at the supplied key, or else the nearest one before it.
     */
    private final DvrManifestEntry getEntryAtOrBefore(long absoluteTime)
    {
    	synchronized(this)
    	{
    		DvrManifestEntry entry = null;
    		try
	    	{
				entry = timecodeMap.get(absoluteTime);
				if(entry == null)
				{
					long key = timecodeMap.headMap(absoluteTime).lastKey();
					entry = timecodeMap.get(key);
				}
	    	}
	    	catch(Exception ignore){}
			return entry;
    	}
    }
    
    /**
     * Returns the entry at the given index.
     * 
     * @return
     * null if no entry has the given index
     */
    @Override
	public DvrManifestEntry getRecordedEntryByIndex(int index)
    {
    	synchronized(this)
    	{
    		DvrManifestEntry entry = null;
    		try
    		{
    			entry = indexMap.get(index);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(43 + 23, ""), JSON.endsWith("", -12 - -59), contextStr, type, index, e.getMessage()), e);
    		}
			return entry;
    	}
    }
    
    /**
     * @param millis Start time epoch time key.
     * @param returnSingle Unused
     * @return The recorded entry starting before or at the supplied key.
     */
    @Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long millis, boolean returnSingle)
    {
    	DvrManifestEntry entry = null;
    	synchronized(this)
    	{
    		try
	    	{
				SortedMap<Long, DvrManifestEntry> tmp = getEntriesBeforeTime(millis, true);
				if(!tmp.isEmpty())
				{
					Long key = tmp.lastKey();
					entry = tmp.get(key.longValue());
				}	
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(41 * 15, ""), Base64.startsWith(37 - 27, ""), contextStr, type, millis, e.getMessage()), e);
	    	}
    	}
    	return entry;
    }

    /**
     * Returns any recorded entries starting at or after millisecond time key.
     *
     * @param startTimecode Start time millisecond epoch time key.
     * @return List with all of the recorded entries starting at or after the supplied start time.
     */
    @Override
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode)
    {
        List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        synchronized(this)
	    {
	        try
	        {
	        	entries.addAll(getRecordedTimeMapTail(startTimecode, true).values());
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(390 / 74, ""), Base64.startsWith(120 - 50, ""), contextStr, type, startTimecode, e.getMessage()), e);
	        }
	    }
	    return entries;
    }
    
    /**
     * Returns any recorded entries starting in the supplied millisecond time range.
     *
     * @param startTimecode Start time millisecond epoch time key, included.
     * @param endTimecode End time millisecond epoch time key, excluded.
     * @return List with all of the recorded entries starting in the supplied range.
     */
    @Override
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode)
    {
        List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        synchronized(this)
	    {
	        try
	        {
	        	entries.addAll(getRecordedTimeSubMap(startTimecode, true, endTimecode, false).values());
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 3 - -17), JSON.endsWith("", 19 * 9), contextStr, type, startTimecode, e.getMessage()), e);
	        }
	    }
	    return entries;
    }
    
    protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTimecode, boolean includeStart, long endTimecode, boolean includeEnd)
    {
    	DvrManifestEntry entry;
    	SortedMap<Long, DvrManifestEntry> tailMap = new TreeMap<Long, DvrManifestEntry>();
    	synchronized(this)
    	{
    		try
    		{
    			if(startTimecode <= endTimecode)
    			{
    				tailMap.putAll(timecodeMap.subMap(startTimecode, endTimecode));
    				if(!includeStart) // Remove start if its there since subMap() includes the start key
    				{
    					if(tailMap.containsKey(startTimecode))
    						tailMap.remove(startTimecode);
    				}
    				if(includeEnd) // Add end if its there since subMap() excludes the end key
    				{
    					entry = timecodeMap.get(endTimecode);
    				    if(entry != null)
    				    	tailMap.put(endTimecode, entry);
    				}
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(77 + 39, ""), JSON.endsWith("", -25 - -58), contextStr, type, e.getMessage()), e);
    		}
    	}
    	return tailMap;
    }
    
    /**
     * Return any recorded entries starting at or after a given millisecond time key limited to the first given number of entries.
     *
     * @param millis Start time millisecond epoch time key.
     * @return List of recorded entries starting at or after the supplied start time, limited by the supplied maximum.
     */
    @Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long millis, int maxCount)
    {
    	List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
    	synchronized(this)
		{
    		try
    		{
    			List<DvrManifestEntry> tmp = getRecordedEntries(millis);
	    		entries = tmp.subList(0, Math.min(tmp.size(), maxCount));
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 15 * 37), Base64.startsWith(110 + 85, ""), contextStr, type, millis, maxCount, e.getMessage()), e);
    		}
		}
    	return entries;
    }
    
    @Override
	public long getRecordedDuration()
    {
    	long length = -1;
    	synchronized(this)
		{
    		try
    		{
	            DvrManifestEntry firstEntry = getFirstEntry();
	            DvrManifestEntry lastEntry = getLastRecordedEntry();
	            if(firstEntry != null && lastEntry != null)
	        	{
	                length = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
	        	}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(-57 - -37, ""), JSON.endsWith("", 702 / 180), contextStr, type, e.getMessage()), e);
    		}
		}
        return length;
    }
    
    @Override
	public long getLiveDuration()
    {
    	long length = -1;
    	synchronized(this)
		{
    		try
    		{
	            DvrManifestEntry firstEntry = getFirstEntry();
	            DvrManifestEntry lastEntry = getLastLiveEntry();
	            if(firstEntry != null && lastEntry != null)
	        	{
	                length = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
	        	}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 51 * 33), JSON.endsWith("", 5 * 15), contextStr, type, e.getMessage()), e);
    		}
		}
        return length;
    }
    
    @Override
	public long getClosestStartTime(long time)
    {
    	synchronized(this)
		{
    		long closestTime = time;
    		try
    		{
    	        if(timecodeMap.isEmpty())
    	        	return time;
    	        
    	        long timeAfterRequestedTime = timecodeMap.lastKey(); // Default to the last key if no key is at or after time
    	        try
    	        {
    	        	timeAfterRequestedTime = timecodeMap.tailMap(time).firstKey(); // first equal or greater than time
    	        }
    	        catch(Exception ignore){}
    	        
    	        long timeBeforeRequestedTime = timecodeMap.firstKey();
    	        try
    	        {
    	        	timeBeforeRequestedTime = timecodeMap.headMap(time).lastKey();  // first less than time
    	        }
    	        catch(Exception ignore){}
    	        
    	        long forwardDelta = Math.abs(time - timeAfterRequestedTime);
    	        long reverseDelta = Math.abs(time - timeBeforeRequestedTime);
    	        if(forwardDelta == 0L || forwardDelta <= reverseDelta)
    	        	closestTime = timeAfterRequestedTime;
    	        else
    	        	closestTime = timeBeforeRequestedTime;
    		}
        	catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(51 * 19, ""), Base64.startsWith(61 - 40, ""), contextStr, type, time, e.getMessage()), e);
    		}
    		return closestTime;
		}
    }
    
    /**
     * Returns the live entries in the index map
     *
     * @return List of all of the live entries or an empty list if none were found.
     */
    @Override
	public List<DvrManifestEntry> getLiveEntries()
    {
    	List<DvrManifestEntry> entries;
    	synchronized(this)
    	{
    		entries = new ArrayList<DvrManifestEntry>();
			try
			{
				entries.addAll(getLiveIndexMap().values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 44 - 9), JSON.endsWith("", 252 / 55), contextStr, type, e.getMessage()), e);
			}
    	}
    	return entries;
    }
    
    @Override
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex)
    {
    	List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
    	synchronized(this)
	    {
			try
			{
				entries.addAll(getLiveIndexTail(startIndex).values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(35 - 58, ""), Base64.startsWith(-60 - 4, ""), contextStr, type, e.getMessage()), e);
			}
	    }
    	return entries;
    }

    @Override
	public int getNumberLiveEntries(long startTimecode)
    {
        synchronized(this)
	    {
        	Map<Long, DvrManifestEntry> tailMap = getLiveTimeTail(startTimecode, true);
        	return tailMap.size();
    	}
    }

    @Override
	public int getNumberLiveEntries(long startTimecode, long endTimecode){
        synchronized(this)
	    {
        	Map<Long, DvrManifestEntry> liverRegion = getLiveTimeRange(startTimecode, true, endTimecode, false);
        	return liverRegion.size();
        }
    }
    
    @Override
	public int getNumberRecordedEntries(long startTimecode)
    {
        synchronized(this)
	        {
        	Map<Long, DvrManifestEntry> tailMap = getRecordedTimeMapTail(startTimecode, true);
        	return tailMap.size();
    	}
    }
    

    @Override
	public int getNumberRecordedEntries(long startTimecode, long endTimecode){
        synchronized(this)
	    {
            Map<Long, DvrManifestEntry> recordedRegion = getRecordedTimeSubMap(startTimecode, true, endTimecode, false);
        	return recordedRegion.size();
	        }
    }
    
    @Override
	public List<DvrManifestEntry> getLiveEntries(long startTimecode)
    {
        List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        synchronized(this)
	    {
	        try
	        {
	        	entries.addAll(getLiveTimeTail(startTimecode, true).values());
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 21 * 37), JSON.endsWith("", 34 - 18), contextStr, type, startTimecode, e.getMessage()), e);
	        }
	    }
	    return entries;
    }

    @Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long millis, int maxCount)
    {
    	List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
    	synchronized(this)
		{
    		try
    		{
    			List<DvrManifestEntry> tmp = getLiveEntries(millis);
	    		entries = tmp.subList(0, Math.min(tmp.size(), maxCount));
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 1546 / 233), JSON.endsWith("", 59 + 36), contextStr, type, millis, maxCount, e.getMessage()), e);
    		}
		}
    	return entries;
    }
    
    @Override
	public int getFirstIndex()
    {
    	return Math.max(firstLiveIndex, indexMap.firstKey());
    }
    /**
     * Returns the first live entry in the index map, which should (but not necessarily) be the earliest entry in time of the sorted list
     * or null
     * @return null if empty, otherwise the first live entry in the index map, which should (but not necessarily) be the earliest entry in time.
     *
     */
    @Override
	public DvrManifestEntry getFirstEntry()
    {
    	synchronized(this)
		{
    		if(indexMap.isEmpty())
    			return null;
			return indexMap.get(getFirstIndex());
		}
    }
    
    /**
     * Returns the last live entry in the index map, which should (but not necessarily) be the latest live entry in time of the sorted list
	 *
     * @return null if empty, otherwise the last live entry in the index map, which should (but not necessarily) be the latest live entry in time.
     */
    @Override
	public DvrManifestEntry getLastLiveEntry()
    {
    	synchronized(this)
		{
    		if(indexMap.isEmpty())
    			return null;
    		int lastLiveIndex = indexMap.lastKey();
    		
    		if(supportsPlaylistShorter)
    		{
	    		// Step back past the entries left out of the playlist
	        	lastLiveIndex -= playlistShortenCount;
    		}
    		
			return indexMap.get(lastLiveIndex);
		}
    }   
    
    /**
     * Returns the last recorded entry in the index map list or null if empty.
     *
     * @return The last recorded entry in the index map list or null if empty.
     */
    @Override
	public DvrManifestEntry getLastRecordedEntry()
    {
    	synchronized(this)
    	{
	    	if(!indexMap.isEmpty())
	        {
	            return indexMap.get(indexMap.lastKey());
	        }
	    	return null;
    	}
    }
    
    /**
     * Returns a range of live entries that doesn't include the entry that contains the supplied time.
     *
     * @param timecode Time the entries have to end before.
     * @return The range of live entries or an empty range if nothing was found.
     */
    @Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode)
    {
    	int first = 0;
    	int last = 0;
    	SortedMap<Long, DvrManifestEntry> tailMap = getLiveMapBeforeTime(timecode);
        if(tailMap.isEmpty())
        {
        	return new DvrManifestEntryRange(type);
        }
        Long key = tailMap.firstKey();
    	first = (tailMap.get(key)).index;
    	key = tailMap.lastKey();
    	last = (tailMap.get(key)).index;
        return new DvrManifestEntryRange(type, first, last);    	
    }
    
    /**
     * @param timecode Time the entries have to end before.
     * @param fullChunkOnly Drop the last entry as well, leaving an empty range if fewer than two entries were found.
     * @return The range of live entries or an empty range if nothing was found.
     */
    @Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode, boolean fullChunkOnly){
    	int first = 0;
    	int last = 0;
    	SortedMap<Long, DvrManifestEntry> tailMap = getLiveMapBeforeTime(timecode);    	
    	if(tailMap.isEmpty() || (fullChunkOnly && tailMap.size() < 2)) // Removing last wont leave any for full chunk
        {
        	return new DvrManifestEntryRange(type);
        }
    	
    	if(fullChunkOnly)
    	{
        	Long key = tailMap.lastKey();
    		tailMap.remove(key); // remove the trailing chunk from the map
    	}

    	Long key = tailMap.firstKey();
    	first = (tailMap.get(key)).index;
    	key = tailMap.lastKey();
    	last = (tailMap.get(key)).index;
        return new DvrManifestEntryRange(type, first, last);
    }
    
    /**
     * @param timecode Time the entries start before.
     * @param includeTime Also include the entry starting at the supplied time.
     * @return Map of the entries starting before the supplied time.
     */
    private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long timecode, boolean includeTime)
    {
    	SortedMap<Long, DvrManifestEntry> headMap = new TreeMap<Long, DvrManifestEntry>();
    	synchronized(this)
    	{
    		try
    		{
				headMap.putAll(timecodeMap.headMap(timecode));
				if(includeTime) // Add the key itself if its there since headMap() excludes it
				{
					DvrManifestEntry entry = timecodeMap.get(timecode);
				    if(entry != null)
				    	headMap.put(timecode, entry);
				}
    		}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(1152 / 248, ""), JSON.endsWith("", 849 / 229), contextStr, type, timecode, includeTime, e.getMessage()), e);
        	}
    	}
    	return headMap;
    }
    
    protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long timecode, boolean includeTime)
    {
    	SortedMap<Long, DvrManifestEntry> tailMap = new TreeMap<Long, DvrManifestEntry>();
    	synchronized(this)
    	{
    		try
    		{
    			tailMap.putAll(timecodeMap.tailMap(timecode));
    			if(!includeTime) // Remove start if its there since tailMap is inclusive [start, ...]
    			{
    		        if(tailMap.containsKey(timecode)) 
    		        	tailMap.remove(timecode);   	        
    			}
			}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(41 * 63, ""), JSON.endsWith("", 55 * 57), contextStr, type, timecode, includeTime, e.getMessage()), e);
        	}
    	}
    	return tailMap;
    }
    
    private final SortedMap<Integer, DvrManifestEntry> getEntriesInIndexRange(int start, int end)
    {
    	SortedMap<Integer, DvrManifestEntry> subMap = new TreeMap<Integer, DvrManifestEntry>();
    	synchronized(this)
    	{
    		try
    		{
    			if(start <= end)
    			{
    				subMap.putAll(indexMap.subMap(start, end));
    				DvrManifestEntry entry = indexMap.get(end);
				    if(entry != null)
				    	subMap.put(end, entry);
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 344 / 71), Base64.startsWith(279 / 89, ""), contextStr, type, start, end, e.getMessage()), e);
    		}
    	}	
    	return subMap;
    }
    
    /**
     * @return Map of the recorded entries by index.
     */
    protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
    {
    	SortedMap<Integer, DvrManifestEntry> tailMap = new TreeMap<Integer, DvrManifestEntry>();
    	synchronized(this)
    	{
    		try
    		{
    			tailMap.putAll(indexMap.tailMap(0));
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(-13 - -20, ""), JSON.endsWith("", 47 * 5), contextStr, type, e.getMessage()), e);
    		}
    	}	
    	return tailMap;
    }
    
    /**
     * @param endTime Time the entries have to end before
     * @return Map of live entries starting before the supplied time, without the last one if it does not end before it.
     */
    private final SortedMap<Long, DvrManifestEntry> getLiveMapBeforeTime(long endTime)
    {
    	SortedMap<Long, DvrManifestEntry> resultantMap;
    	synchronized(this)
    	{
    		resultantMap = getLiveTimeSubMap(endTime, false);
    		try
    		{
    			if(!resultantMap.isEmpty())
				{
	    			Long lastKey = resultantMap.lastKey();
		    		DvrManifestEntry lastEntry = resultantMap.get(lastKey);
		    		if(lastEntry.getStopTimecode() >= endTime)
		    			resultantMap.remove(lastKey);
				}
    		}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 216 / 44), Base64.startsWith(27 - 34, ""), contextStr, type, endTime, e.getMessage()), e);
			}
    	}
    	return resultantMap;
    }
    
    /**
     * @param millis Start time of the tail, clipped to the DVR start time
     * @param inclusive boolean to indicate if the entry at the start time should be returned
     * @return Map of live entries starting at or after the supplied time.
     */
    private final SortedMap<Long, DvrManifestEntry> getLiveTimeTail(long millis, boolean inclusive)
    {
    	SortedMap<Long, DvrManifestEntry> tailMap = new TreeMap<Long, DvrManifestEntry>();
    	synchronized(this)
    	{
    		try
    		{
    			long startTime = Math.max(dvrStartTime, millis); 
    			tailMap.putAll(timecodeMap.tailMap(startTime));
    			
    			if(!inclusive) // Remove start if its there since tailMap is inclusive [start, ...]
    			{
    		        if(tailMap.containsKey(startTime)) 
    		        	tailMap.remove(startTime);   	        
    			}

    			if(supportsPlaylistShorter)
    				excludeShortenedEntries(tailMap);
    		}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", -49 - 42), JSON.endsWith("", 17 * 27), contextStr, type, millis, inclusive, e.getMessage()), e);
			}
    	}
    	return tailMap;
    }
    
    /**
     * @param endTimecode End time
     * @param inclusive boolean to indicate if specific item at endTimecode should be returned
     * @return Map of live entries in a list up to and excluding the supplied endTimecode
     */
    private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long endTimecode, boolean inclusive)
    {
    	SortedMap<Long, DvrManifestEntry> subSet = new TreeMap<Long, DvrManifestEntry>();
    	synchronized(this)
    	{
    		try
    		{
    			if(dvrStartTime <= endTimecode)
    			{
    				subSet.putAll(timecodeMap.subMap(dvrStartTime, endTimecode));
    				if(inclusive) // Add end if its there since subMap() omits the item at endTimecode
    				{
    					DvrManifestEntry entry = timecodeMap.get(endTimecode);
    				    if(entry != null)
    				    	subSet.put(endTimecode, entry);
    				}
    			}
    			if(supportsPlaylistShorter)
    				excludeShortenedEntries(subSet);
    		}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 139 / 46), JSON.endsWith("", 956 / 171), contextStr, type, endTimecode, inclusive, e.getMessage()), e);
			}
    	}
    	return subSet;
    }
    
    /**
     * @param startTime  The epoch time millisecond time to start providing entries from.
     * @param startInclusive Boolean indicating if the entry starting at startTime should be returned
     * @param endTime  Don't return entries younger than this epoch time millisecond time.
     * @param endInclusive Boolean indicating if the entry starting at endTime should be returned
     * @return A subset of live entries starting in the supplied time range.
     */
    private final SortedMap<Long, DvrManifestEntry> getLiveTimeRange(long startTime, boolean startInclusive, long endTime, boolean endInclusive)
    {
    	SortedMap<Long, DvrManifestEntry> subSet = new TreeMap<Long, DvrManifestEntry>();
    	synchronized(this)
    	{
	    	try
	    	{
	    		long dvrStartClipped = Math.max(dvrStartTime, startTime);
    			if(dvrStartClipped <= endTime)
	        	{
	    			subSet.putAll(timecodeMap.subMap(dvrStartClipped, endTime));
	    			if(!startInclusive) // Remove start if its there since subMap is inclusive [start, ...]
	    			{
	    		        if(subSet.containsKey(startTime)) 
	    		        	subSet.remove(startTime);   	        
	    			}
	    			if(endInclusive) // Add end if its there since subMap omits the item at endTime
	    			{
	    				DvrManifestEntry entry = timecodeMap.get(endTime);
	    			    if(entry != null)
	    			    	subSet.put(endTime, entry);
	    			}
	    			
	        	}
	    		if(supportsPlaylistShorter)
	    			excludeShortenedEntries(subSet);
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", -18 - -19), Base64.startsWith(-28 - -8, ""), contextStr, type, e.getMessage()), e);
	    	}
    	}
    	return subSet;
    }
    
    private final void excludeShortenedEntries(SortedMap<Long, DvrManifestEntry> subSet)
    {
    	if(CollectionUtils.isEmpty(indexMap))
    		return;
    	
    	// Exclude any entries that wont be output in the playlist
    	int toExclude = playlistShortenCount;
		int lastLiveIndex = indexMap.lastKey();
    	while(toExclude > 0 && !subSet.isEmpty())
    	{
    		DvrManifestEntry entry = indexMap.get(lastLiveIndex);
    		if(entry != null)
    		{
    			long entryTime = entry.dvrStart;
    			if(subSet.containsKey(entryTime))
    				subSet.remove(entryTime); // No need to check result
    		}

    		// Step back to the previous index
        	lastLiveIndex--;
        	toExclude--;
    	}
    }
    
    private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
    {
    	int startIndex = firstLiveIndex;
    	return getLiveIndexTail(startIndex);    	
    }
    
    private final SortedMap<Integer, DvrManifestEntry> getLiveIndexTail(int startIndex)
    {
    	SortedMap<Integer, DvrManifestEntry> tailMap = new TreeMap<Integer, DvrManifestEntry>();
    	synchronized(this)
    	{
    		try
    		{
    			tailMap.putAll(indexMap.tailMap(startIndex));

    			if(supportsPlaylistShorter)
    			{
    	        	// Exclude any entries that wont be output in the playlist
    	    		int toExclude = playlistShortenCount;
    	    		while(toExclude > 0 && !tailMap.isEmpty())
    	        	{
    	    			int largestIndex = tailMap.lastKey();
    	    			tailMap.remove(largestIndex);
    	    			--toExclude;
    	        	}
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 389 / 124), Base64.startsWith(789 / 134, ""), contextStr, type, e.getMessage()), e);
    		}
    	}	
    	return tailMap;
    }
    
    public void serialize(DataOutputStream data, boolean excludeEntries)
    {
    	try
        {
            // Output version
            data.writeByte(1);

            data.writeInt(type);
            data.writeInt(playlistShortenCount);
            data.writeInt(purgeDistance);
            data.writeByte((byte) (supportsPlaylistShorter ? 1 : 0));
            
            data.writeInt(firstLiveIndex);
            data.writeLong(dvrStartTime);
            // Serialize the manifest entry map
            if(excludeEntries)
            	data.writeInt(0);
            else
            {
	            List<DvrManifestEntry> entries = getRecordedEntries();
	            int entrysize = entries!= null?entries.size():0;
	            data.writeInt(entrysize);
	            if(entrysize > 0)
	            {
	            	byte[] eData;
	            	for(DvrManifestEntry entry : entries)
	            	{
	            		eData = entry.serialize();
	            		data.writeInt(eData.length);
	            		data.write(eData);
	            	}
	            }
        	}
            
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -31 - -43), e);
        }
    }
    
    public byte[] serialize(boolean excludeEntries)
    {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        serialize(new DataOutputStream(bs), excludeEntries);
        return bs.toByteArray();
    }
    
    public void deserialize(byte[] data)
    {
        deserialize(ByteBuffer.wrap(data));
    }
    
    public void deserialize(ByteBuffer buffer)
    {
    	// Unserialize the manifest
    	try
        {
    		int type = 0;
    		int playlistShortenCount = 0;
    		int purgeDistance;
    		boolean supportsPlaylistShorter = false;
    		int firstLiveIndex = 0;
    		long dvrStartTime = 0;
    		
    		buffer.get(); // version
	        type = buffer.getInt();
	        playlistShortenCount = buffer.getInt();
	        purgeDistance = buffer.getInt();
	        supportsPlaylistShorter = buffer.get()!=0;
	        firstLiveIndex = buffer.getInt();
	        dvrStartTime = buffer.getLong();
	        int numManifestEntries = buffer.getInt();
	        for (int i = 0; i < numManifestEntries; i++)
	        {
	    		int length = buffer.getInt();
				byte[] indexEntryBytes = null;
				DvrManifestEntry entry = null;
	    		if (length > 0)
				{
					indexEntryBytes = new byte[length];
					buffer.get(indexEntryBytes, 0, length);
					entry = DvrManifestEntryFactory.deserialize(indexEntryBytes);
					this.addToManifest(entry);
				}
			}
	        
	        this.type = type;
	        this.firstLiveIndex = firstLiveIndex;
	        this.dvrStartTime = dvrStartTime;
	        this.supportsPlaylistShorter = supportsPlaylistShorter;
	        this.playlistShortenCount = playlistShortenCount;
	        this.purgeDistance = purgeDistance;
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(57 * 11, "") + buffer.capacity() + "" + buffer.position() + Base64.startsWith(-27 - -35, ""), e);
        }
    }


	/**
	 * 
	 * @param absoluteTime
	 * @return the start time of the entry at or before absoluteTime, or absoluteTime if no entry is found
	 */
	@Override
	public long expandStartTime(long absoluteTime)
	{
		long startTime = absoluteTime;
    	synchronized(this)
    	{
    		DvrManifestEntry entry = getEntryAtOrBefore(absoluteTime);
    		if(entry != null)
    		{
    			startTime = entry.getStartTimecode();
    		}
    	}
    	return startTime;
	}
	
	/**
	 * 
	 * @param absoluteTime
	 * @return the stop time of the entry at or before absoluteTime, or absoluteTime if no entry is found
	 */
	@Override
	public long expandEndTime(long absoluteTime)
	{
		long stopTime = absoluteTime;
    	synchronized(this)
    	{
    		DvrManifestEntry entry = getEntryAtOrBefore(absoluteTime);
    		if(entry != null)
    		{
    			stopTime = entry.getStopTimecode();
    		}
    	}
    	return stopTime;
	}
}
