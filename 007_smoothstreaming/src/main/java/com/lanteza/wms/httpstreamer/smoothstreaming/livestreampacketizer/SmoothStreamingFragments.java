package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The finished fragments of one track (8 audio, 9 video, 18 data) of a live Smooth Streaming stream, by start time
 * (100ns units). Old fragments are trimmed to the buffer target duration; the manifest lists the fragments of its time
 * window and at least its minimum fragment count.
 */
public class SmoothStreamingFragments
{
	private int type = 0;
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private int smoothBufferTargetDuration = 24000;
	private int smoothManifestTargetDuration = 24000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized (lock)
		{
			fragments.put(startTimecode, fragment);
		}
	}

	/**
	 * Drops the oldest fragments that end more than the buffer target duration before the trim timecode, keeping at
	 * least the buffer's minimum fragment count.
	 */
	public void trim(long trimTimecode)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return;
			if (trimTimecode < 0)
				trimTimecode = fragments.lastKey();
			long limit = trimTimecode - (smoothBufferTargetDuration * 10000L);
			while (fragments.size() > smoothBufferMinFragmentCount && fragments.firstEntry().getValue().getStopTimecode() < limit)
				fragments.remove(fragments.firstKey());
		}
	}

	public void clear()
	{
		synchronized (lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized (lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey();
		}
	}

	public long getDuration()
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return 0;
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey();
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized (lock)
		{
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				if (fragment.getMediaInfoAudio() != null)
					return fragment.getMediaInfoAudio();
			}
			return null;
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized (lock)
		{
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				if (fragment.getMediaInfoVideo() != null)
					return fragment.getMediaInfoVideo();
			}
			return null;
		}
	}

	/**
	 * The first start, the last stop and the duration of the last minFragmentCount fragments; null without fragments.
	 */
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return null;
			long start = fragments.firstKey();
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			long minStart = start;
			int count = 0;
			for (Long key : fragments.descendingKeySet())
			{
				minStart = key;
				if (++count >= minFragmentCount)
					break;
			}
			return new long[] {start, stop, stop - minStart};
		}
	}

	/**
	 * The start and stop times of the fragments that start in the window, or of the last minFragmentCount fragments
	 * when the window holds fewer.
	 */
	public List<long[]> getTimeInfo(long startTimecode, long endTimecode, int minFragmentCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized (lock)
		{
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				if (startTimecode < 0 || (fragment.getStartTimecode() >= startTimecode && fragment.getStartTimecode() < endTimecode))
					ret.add(new long[] {fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
			if (ret.size() < minFragmentCount && ret.size() < fragments.size())
			{
				ret.clear();
				int skip = Math.max(0, fragments.size() - minFragmentCount);
				Iterator<SmoothStreamingFragment> iter = fragments.values().iterator();
				while (iter.hasNext())
				{
					SmoothStreamingFragment fragment = iter.next();
					if (skip-- > 0)
						continue;
					ret.add(new long[] {fragment.getStartTimecode(), fragment.getStopTimecode()});
				}
			}
		}
		return ret;
	}

	public PacketFragmentList getFragmentBytes(long fragmentNumber, boolean isLevelQuery)
	{
		return getFragmentBytes(fragmentNumber, isLevelQuery, 0);
	}

	/**
	 * The bytes of the fragment that starts at the given time (or within the tolerance in milliseconds); for a
	 * fragment info request only its header.
	 */
	public PacketFragmentList getFragmentBytes(long fragmentNumber, boolean isLevelQuery, int tolerance)
	{
		SmoothStreamingFragment fragment = null;
		synchronized (lock)
		{
			fragment = fragments.get(fragmentNumber);
			if (fragment == null && tolerance > 0)
			{
				long maxDiff = tolerance * 10000L;
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(fragmentNumber);
				Map.Entry<Long, SmoothStreamingFragment> ceiling = fragments.ceilingEntry(fragmentNumber);
				if (floor != null && fragmentNumber - floor.getKey() <= maxDiff)
					fragment = floor.getValue();
				if (ceiling != null && ceiling.getKey() - fragmentNumber <= maxDiff && (fragment == null || ceiling.getKey() - fragmentNumber < fragmentNumber - floor.getKey()))
					fragment = ceiling.getValue();
			}
		}
		if (fragment == null)
			return null;
		if (!isLevelQuery)
			return fragment.getFragmentList();

		PacketFragmentList header = new PacketFragmentList();
		List<IPacketFragment> parts = fragment.getFragmentList().getFragments();
		if (!parts.isEmpty())
			header.addPacketFragment(parts.get(0));
		return header;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
