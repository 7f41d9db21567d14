/*
 * Groups everything parsed for one timed text type: styles and regions keyed by id, language
 * renditions keyed by language, a name, a source type, free-form properties and a table of data
 * track indexes. The three maps and the name are guarded by one lock object that callers can take
 * through getLock. The track table instead uses the object's own monitor through synchronized
 * methods, so the two locks are never held together.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Representation of a given Timed Text Type with its styles, regions and language renditions.
 */
public class TimedTextRepresentation
{
	final private static Class<TimedTextRepresentation> loggerClass = TimedTextRepresentation.class;
	
	// General Members
	protected String name = null;

	// Source Tracks	
    protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();
    protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();
    /**
     * A LinkedHashMap, so getLanguageKeys lists languages in the order they were first added.
     * Re-adding an existing language replaces its rendition but keeps its original position.
     */
    protected Map<String, TimedTextLanguageRendition> renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();

	// Representation data
    protected String sourceType = null;
    protected String timedTextType = null;
    protected WMSProperties properties = new WMSProperties();
		
	// Misc Members
    private HashMap<String, Integer> dataTrackIndexes = new HashMap<String, Integer>();
	protected Object lock = new Object();

    
    public TimedTextRepresentation(String timedTextType) {
    	 this.timedTextType = timedTextType;
    }
    
	
    public Object getLock()
	{
		return this.lock;
	}
	
	public WMSProperties getProperties()
	{
		synchronized(this.lock)
		{
			return this.properties;
		}
	}
	
    public String getName() 
    {
		synchronized(this.lock)
		{
			return name;
		}
	}

    
    public void setName(String name)
	{
		synchronized(this.lock)
		{
			this.name = name;
		}
	}
    	
    /*
     * Language Rendition Methods 
     */
    
    public TimedTextLanguageRendition getLanguageRendition(String language)
    {
    	synchronized(this.lock) {
    		// The null-or-empty test returns null early, the same result get gives for an absent
    		// key.
    		if(renditions == null || renditions.isEmpty()) 
    			return null;
    		
    		return this.renditions.get(language);
    	}
    }
    
    public void addLanguageRendition(String language, TimedTextLanguageRendition langRendition)
    {
    	synchronized(this.lock)
    	{
    		// Empty language keys and null renditions are silently ignored. A repeated language
    		// overwrites the earlier rendition.
    		if(StringUtils.isEmpty(language) || langRendition==null)
    			return;
    			  
    		renditions.put(language, langRendition);
    	}
    }
    
    public void removeLanguageRendition(String language)
    {
    	synchronized(this.lock)
    	{
    		if(StringUtils.isEmpty(language))
    			return;
    		
    		renditions.remove(language);
    	}    	
    }
    
    public List<String> getLanguageKeys()
    {
    	// The keys are copied into a new list under the lock, so the caller can iterate it while
    	// other threads add or remove renditions.
    	List<String> languageIds = new ArrayList<String>();
    	synchronized(this.lock)
    	{
    		languageIds.addAll(renditions.keySet());
    	}
    	
    	return languageIds;
    }

    public void clearLanguageRenditions()
    {
    	synchronized(this.lock)
    	{
    		this.renditions.clear();
    	}
    }    
    
    
    /*
     * Style Methods
     */
    
    public TimedTextStyle getStyle(String id)
    {
    	synchronized(this.lock) {
    		if(styles == null || styles.isEmpty()) 
    			return null;
    		
    		return this.styles.get(id);
    	}
    }
    
    public void addStyle(String id, TimedTextStyle style)
    {
    	synchronized(this.lock)
    	{
    		// Follows the same rules as renditions: empty ids and null styles are dropped, and a
    		// repeated id replaces the old style.
    		if(StringUtils.isEmpty(id) || style==null)
    			return;
    		styles.put(id, style);
    	}
    }
    
    public void removeStyle(String id)
    {
    	synchronized(this.lock)
    	{
    		if(StringUtils.isEmpty(id))
    			return;
    		
    		styles.remove(id);
    	}    	
    }
    
    public List<String> getStyleKeys()
    {
    	List<String> styleIds = new ArrayList<String>();
    	synchronized(this.lock)
    	{
    		styleIds.addAll(styles.keySet());
    	}
    	
    	return styleIds;
    }

    public void clearStyles()
    {
    	synchronized(this.lock)
    	{
    		this.styles.clear();
    	}
    }  
    
    /*
     * Region Methods
     */
    
    public TimedTextRegion getRegion(String id)
    {
    	synchronized(this.lock) {
    		if(regions == null || regions.isEmpty()) 
    			return null;
    		
    		return this.regions.get(id);
    	}
    }
    
    public void addRegion(String id, TimedTextRegion region)
    {
    	synchronized(this.lock)
    	{
    		// Regions follow the same rules: empty ids and null regions are dropped, and a
    		// repeated id replaces the earlier region.
    		if(StringUtils.isEmpty(id) || region == null) 
    			return;
    		
    		regions.put(id, region);
    	}
    }
    
    public void removeRegion(String id)
    {
    	synchronized(this.lock)
    	{
    		if(StringUtils.isEmpty(id))
    			return;
    		
    		regions.remove(id);
    	}    	
    }
    
    public List<String> getRegionKeys()
    {
    	List<String> regionIds = new ArrayList<String>();
    	synchronized(this.lock)
    	{
    		regionIds.addAll(regions.keySet());
    	}
    	
    	return regionIds;
    }
    
    public void clearRegions()
    {
    	synchronized(this.lock)
    	{
    		this.regions.clear();
    	}
    }
    
    
    /*
     * Getters and Setters
     */
    
    public String getTimedTextType()
	{
		return this.timedTextType;
	}
	
    public void setSourceType(String sourceType)
	{
		this.sourceType = sourceType;
	}

	public String getSourceType()
	{
		return this.sourceType;
	}
	
	/**
	 * Returns the live track map. It is guarded only by this object's monitor, not by lock, so
	 * callers iterating it should synchronize on the representation itself.
	 */
	public synchronized Map<String, Integer> getSourceDataTracksInfo() {
		return this.dataTrackIndexes;
	}
	
	public synchronized void addDataTrackIndex(String track, int index) {
		this.dataTrackIndexes.put(track,  index);
	}
	
	public synchronized int getDataTrackIndex(String track) {
		// For an unknown track, get returns null, and unboxing that to int throws
		// NullPointerException. Callers should check getSourceDataTracksInfo first.
		return this.dataTrackIndexes.get(track);
	}

	
	
	
	
	@Override
	public String toString() 
	{ 
		// Formats the name and the properties rendered as a list; styles, regions and renditions
		// are not included.
		return String.format(Base64.startsWith((677 / 146), ""), 
				JSON.endsWith("", -41 - -4), this.name, 
        		com.lanteza.util.StringUtils.toStringList(this.properties));
	}
}
