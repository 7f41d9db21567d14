package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Puts the packets of a live stream (audio, video and data arrive on their own) in timecode order: each packet
 * waits, in order, until it has been held for the sort time, so that a packet of a lower timecode that comes a
 * little later still goes out before it.
 */
public class LiveReceiverPacketSorter
{
	class SortHolder
	{
		AMFPacket packet = null;
		long arrivalTime = 0;

		SortHolder(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	private LinkedList<SortHolder> packets = new LinkedList<SortHolder>();

	public synchronized void addPacket(AMFPacket packet, long arrivalTime)
	{
		long timecode = packet.getAbsTimecode();
		ListIterator<SortHolder> iter = packets.listIterator(packets.size());
		while (iter.hasPrevious())
		{
			if (iter.previous().packet.getAbsTimecode() <= timecode)
			{
				iter.next();
				break;
			}
		}
		iter.add(new SortHolder(packet, arrivalTime));
	}

	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	// the packets, in timecode order, from the first up to the last that has waited sortTime (ms) by curTime
	public synchronized List<AMFPacket> getPackets(long curTime, long sortTime)
	{
		int count = 0;
		int index = 0;
		for (SortHolder holder : packets)
		{
			index++;
			if (curTime - holder.arrivalTime >= sortTime)
				count = index;
		}
		List<AMFPacket> ret = new ArrayList<AMFPacket>(count);
		for (int i = 0; i < count; i++)
			ret.add(packets.removeFirst().packet);
		return ret;
	}
}
