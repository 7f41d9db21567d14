package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of packet fragments that together make one piece of media data.
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int size = 0;
	private long startTime = 0;
	private long duration = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragments(List<IPacketFragment> fragments)
	{
		for (IPacketFragment fragment : fragments)
			addPacketFragment(fragment);
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		addPacketFragments(fragmentList.getFragmentsInternal());
	}

	public List<IPacketFragment> getFragments()
	{
		return new ArrayList<IPacketFragment>(fragments);
	}

	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	/**
	 * The number of bytes in all fragments.
	 */
	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}

	/**
	 * The bytes of all fragments; without copy a single fragment that fills its buffer is returned as its buffer.
	 */
	public byte[] toByteArray(boolean copy)
	{
		if (!copy && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getOffset() == 0 && fragment.getLen() == fragment.getBuffer().length)
				return fragment.getBuffer();
		}
		return toByteArray();
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
