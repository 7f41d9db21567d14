/*
 * Orders CEA-608 captions by start time in a sorted map.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The CEA-608 captions of a time range, by start time.
 */
public class TimedTextCEA608Set
{
	private TreeMap<Long, TimedTextCEA608> captions = new TreeMap<Long, TimedTextCEA608>();

	public TimedTextCEA608Set(List<TimedTextCEA608> list)
	{
		if (list != null)
		{
			for (TimedTextCEA608 caption : list)
			{
				// Null entries are skipped, and a caption with a start time already present
				// replaces the earlier one.
				if (caption != null)
					captions.put(caption.getStartTime(), caption);
			}
		}
	}

	public Map<Long, TimedTextCEA608> getCEA608TimedText()
	{
		// The internal map itself is returned, in ascending start time order.
		return captions;
	}
}
