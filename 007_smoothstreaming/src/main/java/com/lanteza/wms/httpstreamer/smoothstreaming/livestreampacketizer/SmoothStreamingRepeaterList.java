package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The live repeater items of one track (8 audio, 9 video) in sequence order, for edges to fetch what they have not had
 * yet. Items of fragments older than the repeater target duration are trimmed, keeping the minimum fragment count.
 */
public class SmoothStreamingRepeaterList
{
	private Object lock = null;
	private int type = 0;
	private long nextSequence = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder item)
	{
		synchronized (lock)
		{
			item.setSequence(nextSequence++);
			items.add(item);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			return items.isEmpty() ? -1 : items.get(items.size() - 1).getSequence();
		}
	}

	/**
	 * Adds the items from the given sequence on (all items for a sequence below 0).
	 */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> repeatersOut, long sequence)
	{
		synchronized (lock)
		{
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (sequence < 0 || item.getSequence() >= sequence)
					repeatersOut.add(item);
			}
		}
	}

	public void trim(int minFragmentCount, int targetDuration, long lastFragmentStartTimecode)
	{
		if (lastFragmentStartTimecode < 0)
			return;
		long limit = lastFragmentStartTimecode - (targetDuration * 10000L);
		synchronized (lock)
		{
			Set<Long> fragmentsKept = new HashSet<Long>();
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getStartTime() >= limit)
					fragmentsKept.add(item.getStartTime());
			}
			while (!items.isEmpty())
			{
				SmoothStreamingRepeaterHolder first = items.get(0);
				if (first.getStartTime() >= limit || fragmentsKept.size() < minFragmentCount)
					break;
				items.remove(0);
			}
		}
	}
}
