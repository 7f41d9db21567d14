package com.lanteza.wms.timedtext.amf;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The AMF captions of one language for a time range, by start time.
 */
public class TimedTextAMFDataSet
{
	private TreeMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long, TimedTextAMF>();

	@SuppressWarnings("rawtypes")
	public TimedTextAMFDataSet(List entries)
	{
		if (entries != null)
		{
			for (Object entry : entries)
			{
				TimedTextAMF caption = (TimedTextAMF)entry;
				timedTextMap.put(caption.getStartTime(), caption);
			}
		}
	}

	public Map<Long, TimedTextAMF> getTimedTextMap()
	{
		return timedTextMap;
	}
}
