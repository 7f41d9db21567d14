package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a published stream to its live stream packetizers on a thread of the pool, in order.
 * A packetizer is made (through the stream map) when the first packet comes and is then started with the
 * stream; one that timed out and was made anew is started again.
 */
public class LiveStreamPacketizerRunner implements Runnable
{
	private static final int COMMAND_PACKET = 1;
	private static final int COMMAND_RESETSTREAM = 2;

	class PacketHolder
	{
		int type = COMMAND_PACKET;
		AMFPacket packet = null;

		PacketHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}
	}

	private IMediaStream stream = null;
	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private boolean scheduled = false;
	private Object queueLock = new Object();
	private int maxCycleCount = 20;

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	// packetizer names (the values, the packetizers started, are filled in here)
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
	}

	public void handlePacket(AMFPacket packet)
	{
		add(new PacketHolder(COMMAND_PACKET, packet));
	}

	public void resetTimecodes()
	{
		add(new PacketHolder(COMMAND_RESETSTREAM, null));
	}

	private void add(PacketHolder holder)
	{
		boolean needsScheduling = false;
		synchronized(queueLock)
		{
			packetQueue.add(holder);
			if (!scheduled)
			{
				scheduled = true;
				needsScheduling = true;
			}
		}
		if (needsScheduling)
			threadPool.execute(this);
	}

	public void run()
	{
		int packetCnt = 0;
		while (true)
		{
			PacketHolder holder = null;
			boolean reSchedule = false;
			synchronized(queueLock)
			{
				if (++packetCnt <= maxCycleCount && packetQueue.size() > 0)
					holder = packetQueue.remove(0);
				else
				{
					scheduled = packetQueue.size() > 0;
					reSchedule = scheduled;
				}
			}
			if (holder == null)
			{
				if (reSchedule)
					threadPool.execute(this);
				return;
			}

			for (String name : new ArrayList<String>(packetizers.keySet()))
			{
				try
				{
					ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, true);
					if (packetizer == null)
						continue;
					if (packetizers.get(name) != packetizer)
					{
						packetizers.put(name, packetizer);
						packetizer.startStream(stream);
					}
					if (holder.type == COMMAND_PACKET)
						packetizer.handlePacket(stream, holder.packet);
					else
						packetizer.resetStream(stream);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("LiveStreamPacketizerRunner.run[" + stream.getName() + "/" + name + "]: ", e);
				}
			}
		}
	}
}
