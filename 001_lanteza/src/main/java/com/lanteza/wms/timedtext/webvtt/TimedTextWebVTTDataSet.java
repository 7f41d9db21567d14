/*
 * Collects one language's WebVTT cues into a TreeMap keyed by start time, so iterating the map
 * yields the cues in start-time order.
 */
package com.lanteza.wms.timedtext.webvtt;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The WebVTT cues of one language for a time range, by start time.
 */
public class TimedTextWebVTTDataSet
{
	private String languageId = null;
	private TreeMap<Long, TimedTextWebVTT> timedTextMap = new TreeMap<Long, TimedTextWebVTT>();

	@SuppressWarnings("rawtypes")
	public TimedTextWebVTTDataSet(String languageId, List entries)
	{
		this.languageId = languageId;
		if (entries != null)
		{
			for (Object entry : entries)
			{
				// Each element must be a TimedTextWebVTT or the cast throws ClassCastException; a
				// cue whose start time is already present replaces the earlier one.
				TimedTextWebVTT cue = (TimedTextWebVTT)entry;
				timedTextMap.put(cue.getStartTime(), cue);
			}
		}
	}

	public boolean isEmpty()
	{
		return timedTextMap.isEmpty();
	}

	public Map<Long, TimedTextWebVTT> getTimedTextMap()
	{
		// Returns the live map, so changes made by the caller change this data set.
		return timedTextMap;
	}

	@Override
	public String toString()
	{
		return "{TimedTextWebVTTDataSet: languageId:" + languageId + " cues:" + timedTextMap.size() + "}";
	}
}
