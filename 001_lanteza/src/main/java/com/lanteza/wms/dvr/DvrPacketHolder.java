/*
 * Holds either one media packet with its type, codec, timecodes and key and config flags, or a
 * group of such holders built up in arrival order through addHolder. A holder is a group exactly
 * when its holders list exists, which both the no-argument constructor and a null packet cause.
 * Each addHolder sets the duration of the previous packet in the group from the timecode gap, and
 * counts and durations of a group are computed by walking its children recursively.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One media packet on its way into the DVR, or a group of them (a group has no packet of its own).
 * A packet's duration is the distance to the packet that follows it in the same group.
 */
public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private int type = -1;
	private int codec = -1;
	private boolean isCodecConfig = false;
	private boolean isKey = false;
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	/**
	 * Set only by addHolder, on the packet that precedes a newly added one; the last packet of a
	 * group keeps 0.
	 */
	private long duration = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = null;
	/**
	 * Non-null marks a group; see isGroup.
	 */
	private List<DvrPacketHolder> holders = null;

	public DvrPacketHolder()
	{
		this.holders = new ArrayList<DvrPacketHolder>();
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		// A null packet makes this holder a group, so children can be added and counted.
		if (packet == null)
			this.holders = new ArrayList<DvrPacketHolder>();
	}

	/**
	 * Depth-first: returns the packet of the first leaf that has one, passing over empty groups,
	 * or null if there is none.
	 */
	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if (holder == null)
			return null;
		if (!holder.isGroup())
			return holder.packet;
		for (DvrPacketHolder child : holder.holders)
		{
			AMFPacket packet = getFirstPacket(child);
			if (packet != null)
				return packet;
		}
		return null;
	}

	public boolean isGroup()
	{
		return holders != null;
	}

	/**
	 * Calling this on a holder built with a packet also makes it a group, after which its own
	 * packet is no longer counted by getPacketCount or returned by getFirstPacket.
	 */
	public void addHolder(DvrPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		if (!holders.isEmpty())
		{
			DvrPacketHolder last = holders.get(holders.size() - 1);
			// Example: a last child at 1000 and a new one at 1040 give the last child a duration
			// of 40; the new child keeps 0 until another follows.
			long lastDuration = holder.getPacketTimecode() - last.getPacketTimecode();
			// A backwards step (negative gap) leaves the old duration as it is, and child groups
			// are skipped because their duration is the sum of their own children.
			if (lastDuration >= 0 && !last.isGroup())
				last.duration = lastDuration;
		}
		holders.add(holder);
	}

	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}

	/**
	 * Counts leaf packets through all nested groups; an empty group gives 0.
	 */
	public int getPacketCount()
	{
		if (!isGroup())
			return packet == null ? 0 : 1;
		int count = 0;
		for (DvrPacketHolder holder : holders)
			count += holder.getPacketCount();
		return count;
	}

	/**
	 * For a group, the sum of child durations: children at 0, 40 and 80 give 40 + 40 + 0 = 80.
	 */
	public long getDuration()
	{
		if (!isGroup())
			return duration;
		long total = 0;
		for (DvrPacketHolder holder : holders)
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

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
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

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	/**
	 * Null or empty lists are ignored, so encryptions stays null until some info is added.
	 */
	public void addEncryptions(List<IDvrEncryptionInfo> encryptionInfos)
	{
		if (encryptionInfos == null || encryptionInfos.isEmpty())
			return;
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryptions(encryptionInfos);
	}

	@Override
	public String toString()
	{
		return "{type:" + type + ", codec:" + codec + ", packetTimecode:" + packetTimecode + ", packetTimecode90:" + packetTimecode90 + ", utcTimecode:" + utcTimecode
				+ ", duration:" + getDuration() + ", key:" + isKey + ", packets:" + getPacketCount() + "}";
	}
}
