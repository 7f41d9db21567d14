/*
 * Stores one language's AMF captions keyed by start time and serves range queries and the total
 * duration. Every method that touches the map is synchronized, so adds from one thread and reads
 * from another see a consistent map.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.TreeMapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The AMF captions of one language, ordered by start time, and the data track they are sent on.
 */
public class TimedTextLanguageRenditionAMF
{
	protected String languageID = null;
	protected int trackIndex = 99;
	private TreeMap<Long, TimedTextAMF> captionsByStartTime = new TreeMap<Long, TimedTextAMF>();

	public TimedTextLanguageRenditionAMF(String language)
	{
		this.languageID = language;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	@SuppressWarnings("rawtypes")
	synchronized public void addTimedText(List captions)
	{
		if (captions == null)
			return;
		for (Object item : captions)
		{
			TimedTextAMF caption = (TimedTextAMF)item;
			// When two captions share a start time, the later one replaces the earlier.
			captionsByStartTime.put(caption.getStartTime(), caption);
		}
	}

	synchronized public List<TimedTextAMF> getTimedText(long fromTime, long toTime)
	{
		// Both bounds are inclusive and are matched on start time only, so a caption that starts
		// before fromTime but is still showing is left out.
		TreeMap<Long, TimedTextAMF> subItems = TreeMapUtils.subMapCopy(captionsByStartTime, fromTime, true, toTime, true);
		return new ArrayList<TimedTextAMF>(subItems.values());
	}

	synchronized public long getDuration()
	{
		if (captionsByStartTime.isEmpty())
			return 0;
		// This is the end time of the caption that starts last, which need not be the latest end
		// time of all captions.
		return captionsByStartTime.lastEntry().getValue().getEndTime();
	}

	@Override
	public String toString()
	{
		return "{TimedTextLanguageRenditionAMF: languageID:" + languageID + " trackIndex:" + trackIndex + "}";
	}
}
