/*
 * A mutable IMP4MediaPacket holding one media sample: its timecode, frame type, type tag,
 * composition-time offset and payload, each behind a getter and setter pair.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public class MP4MediaPacket implements IMP4MediaPacket
{
	private long timecode = 0L;
	private int frameType = 2;
	private int type = 0;
	/**
	 * Starts as an empty list, so getSize and getFragmentList work before any setter is called.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();
	private int cttsOffset = 0;

	@Override
	public long getTimecode()
	{
		return timecode;
	}

	@Override
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	@Override
	public int getFrameType()
	{
		return frameType;
	}

	@Override
	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	@Override
	public int getSize()
	{
		// Size is taken from the current fragment list rather than stored, so it follows any
		// setFragmentList replacement.
		return fragmentList.size();
	}

	@Override
	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}
	
	@Override
	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public int getCTTS()
	{
		return cttsOffset;
	}
	
	@Override
	public void setCTTS(int offset)
	{
		cttsOffset = offset;
	}
	
}
