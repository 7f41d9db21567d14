/*
 * Groups are added with addNameGroup and read back as copies taken under the lock, so the start
 * thread and other callers can walk them while more are added. init initialises every group and,
 * if there is at least one, sets running and starts a daemon DelayedStart thread. That thread
 * polls the pending groups every 100 ms and sends each one once. shutdown clears running, then
 * shuts every group down.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The name groups of a template. Once the session is set up, a thread registers each group with
 * the application's streams when all its members know their codecs, or when the transcoder's
 * stream name group delay start timeout has passed; shutdown unregisters them.
 */
public class TranscoderStreamNameGroups
{
	private Object lock = new Object();
	private List<TranscoderStreamNameGroup> nameGroups = new ArrayList<TranscoderStreamNameGroup>();
	private boolean running = false;

	class DelayedStart extends Thread
	{
		LiveStreamTranscoder liveStreamTranscoder = null;

		@Override
		public void run()
		{
			long startTime = System.currentTimeMillis();
			// The snapshot is taken once, so a group added after the thread starts is never polled
			// by it.
			List<TranscoderStreamNameGroup> pending = getNameGroups();
			while (pending.size() > 0)
			{
				synchronized (lock)
				{
					// running is checked only at the top of each pass, so a pass already under way
					// still finishes.
					if (!running)
						return;
				}

				// Elapsed milliseconds since the thread started; with a timeout of 5000, a group
				// not ready by the first pass at or after 5 s is sent anyway.
				boolean timedOut = System.currentTimeMillis() - startTime >= liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
				List<TranscoderStreamNameGroup> stillPending = new ArrayList<TranscoderStreamNameGroup>();
				for (TranscoderStreamNameGroup nameGroup : pending)
				{
					TranscoderStreamNameGroupRediness readiness = new TranscoderStreamNameGroupRediness();
					nameGroup.checkRediness(readiness);
					if (readiness.isReady() || timedOut)
						nameGroup.send(liveStreamTranscoder);
					else
						stillPending.add(nameGroup);
				}
				// Sent groups drop out, so each is sent at most once and the loop ends when none
				// are left.
				pending = stillPending;

				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized (lock)
		{
			nameGroups.add(nameGroup);
		}
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderStreamNameGroup>(nameGroups);
		}
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroup> groups = getNameGroups();
		for (TranscoderStreamNameGroup nameGroup : groups)
			nameGroup.init(liveStreamTranscoder, transcoderStream);

		if (groups.size() <= 0)
			return;

		synchronized (lock)
		{
			running = true;
		}
		DelayedStart delayedStart = new DelayedStart();
		delayedStart.liveStreamTranscoder = liveStreamTranscoder;
		delayedStart.setName("TranscoderStreamNameGroups:" + liveStreamTranscoder.getContextStr());
		delayedStart.setDaemon(true);
		delayedStart.start();
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (lock)
		{
			running = false;
		}
		for (TranscoderStreamNameGroup nameGroup : getNameGroups())
		{
			try
			{
				nameGroup.shutdown(liveStreamTranscoder);
			}
			catch (Exception e)
			{
				// Each group's failure is logged and the loop goes on, so one failing group
				// doesn't stop the rest being shut down.
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroups.class).error("TranscoderStreamNameGroups.shutdown: " + nameGroup.getName(), e);
			}
		}
	}
}
