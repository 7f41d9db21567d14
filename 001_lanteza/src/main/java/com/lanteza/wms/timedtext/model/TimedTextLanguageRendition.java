/*
 * Holds one language's captions in a TreeMap keyed by start time, so every read returns them in
 * start-time order and range reads select captions by start time alone. Every method that touches
 * the map is synchronized on the instance, and the list getters build a new ArrayList each call,
 * so callers can walk the result while other threads add or trim captions.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * The captions of one language of a timed text representation, ordered by start time.
 */
public class TimedTextLanguageRendition
{
	protected String languageID = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Keyed by start time, so two entries with the same start time cannot coexist.
	 */
	private TreeMap<Long, TimedTextEntry> captionsByStartTime = new TreeMap<Long, TimedTextEntry>();

	public TimedTextLanguageRendition(String language)
	{
		this.languageID = language;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	synchronized public int getNumberCaptions()
	{
		return captionsByStartTime.size();
	}

	synchronized public void addTimedText(TimedTextEntry entry)
	{
		// Null entries are skipped; an entry whose start time is already present replaces the
		// earlier one, e.g. adding two captions that both start at 5000 keeps only the second.
		if (entry != null)
			captionsByStartTime.put(entry.getStartTime(), entry);
	}

	synchronized public void addTimedText(Collection<TimedTextEntry> entries)
	{
		if (entries == null)
			return;
		for (TimedTextEntry entry : entries)
			addTimedText(entry);
	}

	synchronized public List<TimedTextEntry> getTimedText()
	{
		return new ArrayList<TimedTextEntry>(captionsByStartTime.values());
	}

	synchronized public List<TimedTextEntry> getTimedText(long fromTime, long toTime)
	{
		// Both inclusive flags are set, so a caption starting exactly at toTime is included; only
		// start times are compared, so a caption that began before fromTime but is still showing
		// is left out.
		TreeMap<Long, TimedTextEntry> subItems = TreeMapUtils.subMapCopy(captionsByStartTime, fromTime, true, toTime, true);
		return new ArrayList<TimedTextEntry>(subItems.values());
	}

	synchronized public TimedTextEntry getTimedText(long startTime)
	{
		return captionsByStartTime.get(startTime);
	}

	synchronized public void removeTimedTextBefore(long time)
	{
		// headMap excludes its key, so a caption starting exactly at time stays; e.g. with keys
		// 1000, 2000 and 3000 and time 2000 only 1000 is removed, since clearing the view clears
		// the backing map.
		captionsByStartTime.headMap(time).clear();
	}

	@Override
	public String toString()
	{
		return "{TimedTextLanguageRendition: languageID:" + languageID + " captions:" + getNumberCaptions() + "}";
	}
}
