package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The repeater items a DVR origin keeps for its edges, in sequence order. Each item carries the
 * lowest audio/video chunk index it refers to (-1 for items that refer to no chunk), so items can be
 * dropped once their chunks are purged.
 */
public class DvrRepeaterItemsHolder
{
	private static final Class<DvrRepeaterItemsHolder> logClass = DvrRepeaterItemsHolder.class;

	class RepeaterItem
	{
		long avIndex;
		DvrRepeaterHolder holder;

		RepeaterItem(long avIndex, DvrRepeaterHolder holder)
		{
			this.avIndex = avIndex;
			this.holder = holder;
		}
	}

	private List<RepeaterItem> items = new ArrayList<RepeaterItem>();
	private long nextSequence = 0;
	private String loggingContext = "";
	private boolean debug = false;

	public static long getLowestAVIndex(List<DvrManifestEntry> entries)
	{
		long lowest = -1;
		if (entries == null)
			return lowest;
		for (DvrManifestEntry entry : entries)
		{
			if (entry == null || (entry.getType() != 8 && entry.getType() != 9))
				continue;
			if (lowest < 0 || entry.getIndex() < lowest)
				lowest = entry.getIndex();
		}
		return lowest;
	}

	/**
	 * @return the lowest audio/video index that the purge leaves in place, or -1 when no audio or video is purged
	 */
	public static long getLowestAVIndex(DvrManifestEntryRangeGroup rangeGroup)
	{
		long lowest = -1;
		if (rangeGroup == null)
			return lowest;
		for (DvrManifestEntryRange range : rangeGroup.getRanges())
		{
			if (range.getType() != 8 && range.getType() != 9)
				continue;
			long kept = range.getEndIndex() + 1;
			if (lowest < 0 || kept < lowest)
				lowest = kept;
		}
		return lowest;
	}

	public synchronized long getNextRepeaterSequence()
	{
		return nextSequence++;
	}

	public synchronized long getRepeaterLastSequence()
	{
		return nextSequence - 1;
	}

	public synchronized void addItem(long avIndex, DvrRepeaterHolder holder)
	{
		items.add(new RepeaterItem(avIndex, holder));
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info("addItem[" + loggingContext + "]: avIndex:" + avIndex + " " + holder);
	}

	/**
	 * Adds the items with a sequence at or after fromSequence.
	 */
	public synchronized void getRepeaterItems(List<DvrRepeaterHolder> repeaterItems, long fromSequence)
	{
		for (RepeaterItem item : items)
		{
			if (item.holder.getSequence() >= fromSequence)
				repeaterItems.add(item.holder);
		}
	}

	/**
	 * Drops the items of chunks below lowestAVIndex and the items without a chunk that came before
	 * the first item kept.
	 */
	public synchronized void purgeItems(long lowestAVIndex)
	{
		if (lowestAVIndex < 0)
			return;

		int removed = 0;
		long firstKeptSequence = -1;
		Iterator<RepeaterItem> iter = items.iterator();
		while (iter.hasNext())
		{
			RepeaterItem item = iter.next();
			if (item.avIndex >= 0 && item.avIndex < lowestAVIndex)
			{
				iter.remove();
				removed++;
			}
			else if (item.avIndex >= 0 && firstKeptSequence < 0)
			{
				firstKeptSequence = item.holder.getSequence();
			}
		}

		if (firstKeptSequence >= 0)
		{
			iter = items.iterator();
			while (iter.hasNext())
			{
				RepeaterItem item = iter.next();
				if (item.avIndex < 0 && item.holder.getSequence() < firstKeptSequence)
				{
					iter.remove();
					removed++;
				}
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info("purgeItems[" + loggingContext + "]: lowestAVIndex:" + lowestAVIndex + " removed:" + removed + " left:" + items.size());
	}

	public synchronized int size()
	{
		return items.size();
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
}
