/*
 * Each packet or reset becomes a holder on one queue under queueLock; add submits the runner to
 * the pool only when no run is pending, and run takes holders one at a time, giving each to every
 * recorder. A run handles at most maxCycleCount holders and then either clears scheduled or
 * submits itself again, so at most one run is queued or running at any moment.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a published stream to its DVR recorders on a thread of the pool, in order: the first
 * packet starts each recorder with the stream, a timecode reset resets it; once the stream closes the
 * recorders get nothing more (they time out by themselves).
 */
public class LiveStreamDvrRunner implements Runnable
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
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = null;
	/**
	 * Recorders already given startStream; only run touches this list, and the scheduled flag
	 * keeps runs from overlapping.
	 */
	private List<ILiveStreamDvrRecorder> started = new ArrayList<ILiveStreamDvrRecorder>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private boolean scheduled = false;
	private boolean closed = false;
	private Object queueLock = new Object();
	private int maxCycleCount = 20;

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> dvrRecorders)
	{
		this.dvrRecorders = dvrRecorders;
	}

	public void handlePacket(AMFPacket packet)
	{
		add(new PacketHolder(COMMAND_PACKET, packet));
	}

	public void resetTimecodes()
	{
		add(new PacketHolder(COMMAND_RESETSTREAM, null));
	}

	/**
	 * After close, add drops every new holder, and the queue is emptied so that a run still going
	 * stops at its next take.
	 */
	public void close()
	{
		synchronized(queueLock)
		{
			closed = true;
			packetQueue.clear();
		}
	}

	private void add(PacketHolder holder)
	{
		boolean needsScheduling = false;
		synchronized(queueLock)
		{
			if (closed)
				return;
			packetQueue.add(holder);
			if (!scheduled)
			{
				scheduled = true;
				needsScheduling = true;
			}
		}
		// Submitted outside the lock, so the pool call never runs while queueLock is held.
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
				// With 25 holders queued, the run takes 20, then on the 21st check sees 5 left,
				// keeps scheduled true and submits itself again.
				if (++packetCnt <= maxCycleCount && packetQueue.size() > 0)
					holder = packetQueue.remove(0);
				else
				{
					// scheduled is cleared under the same lock that add checks, so a holder added
					// just afterwards still schedules a new run.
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

			for (ILiveStreamDvrRecorder dvrRecorder : new ArrayList<ILiveStreamDvrRecorder>(dvrRecorders.values()))
			{
				try
				{
					if (!started.contains(dvrRecorder))
					{
						started.add(dvrRecorder);
						dvrRecorder.startStream(stream);
					}
					if (holder.type == COMMAND_PACKET)
						dvrRecorder.handlePacket(stream, holder.packet);
					else
						dvrRecorder.resetStream(stream);
				}
				catch (Exception e)
				{
					// A failing recorder is only logged; the others still get this holder.
					WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("LiveStreamDvrRunner.run[" + stream.getName() + "]: ", e);
				}
			}
		}
	}
}
