/*
 * getPacketCount and getDuration recurse through nested groups, so a group reports the sum over
 * all its descendants and a leaf reports itself. Durations of leaves are filled in only by
 * addHolder on the group that holds them, so a standalone leaf keeps duration 0.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * One media packet on its way into a live stream packetizer, or a group of audio packets (a group
 * has no packet of its own). A packet's duration is the distance to the packet that follows it in the same group.
 */
public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	private int type = -1;
	private int codec = -1;
	private boolean isCodecConfig = false;
	private boolean isKey = false;
	private long timecode = -1;
	private long packetTimecode = -1;
	private long duration = 0;
	private Object codecInfo = null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long packetTimecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.timecode = timecode;
		this.packetTimecode = packetTimecode;
		// A null packet makes a holder a group: only then is the child list created up front.
		if (packet == null)
			this.holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	}

	public boolean isGroup()
	{
		return holders != null;
	}

	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		// A holder built with a packet also becomes a group once addHolder is called, because
		// isGroup only tests for the list.
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		if (!holders.isEmpty())
		{
			LiveStreamPacketizerPacketHolder last = holders.get(holders.size() - 1);
			// Example: children at timecodes 1000 and 1023 give the first child a duration of 23.
			// A negative gap leaves the earlier duration unchanged, and a group child is skipped
			// because its duration is always summed from its own children. The newest child keeps
			// 0 until another follows.
			long lastDuration = holder.getTimecode() - last.getTimecode();
			if (lastDuration >= 0 && !last.isGroup())
				last.duration = lastDuration;
		}
		holders.add(holder);
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		// A leaf counts as one packet; a group of three leaves reports 3.
		if (!isGroup())
			return packet == null ? 0 : 1;
		int count = 0;
		for (LiveStreamPacketizerPacketHolder holder : holders)
			count += holder.getPacketCount();
		return count;
	}

	public long getDuration()
	{
		if (!isGroup())
			return duration;
		long total = 0;
		for (LiveStreamPacketizerPacketHolder holder : holders)
			total += holder.getDuration();
		return total;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return isCodecConfig;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public Object getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(Object codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	@Override
	public String toString()
	{
		// Calls getDuration and getPacketCount, which walk the whole group, so the cost grows with
		// group size.
		return "{type:" + type + ", codec:" + codec + ", timecode:" + timecode + ", duration:" + getDuration() + ", key:" + isKey + ", packets:" + getPacketCount() + "}";
	}
}
