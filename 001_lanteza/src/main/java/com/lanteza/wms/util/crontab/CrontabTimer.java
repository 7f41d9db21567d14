/*
 * Holds the process-wide list of cron events and the single-thread executor that runs
 * CrontabRunnable over it. Adding the first event starts the executor, and removing the last one
 * shuts it down. All state is static, and the runnable is built once over the same list, so start
 * and reschedule both queue that one instance.
 */
package com.lanteza.wms.util.crontab;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CrontabTimer
{
	/**
	 * Synchronized list shared by reference with the runnable.
	 */
	private static List<CrontabEvent> events = Collections.synchronizedList(new LinkedList<CrontabEvent>());
	private static ScheduledExecutorService executor = null;
	private static CrontabRunnable runnable = null;
	
	static
	{
		runnable = new CrontabRunnable(CrontabTimer.events);
	}

	/**
	 * Called by the runnable at the end of each run to queue the next one; it relies on start
	 * having created the executor.
	 */
	public static void reschedule(long delay)
	{
		executor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
	}
	
	public static boolean add(CrontabEvent event)
	{
		// An equal event already present is removed first, so adding it again replaces it and
		// moves it to the end instead of duplicating it.
		if(events.contains(event))
			events.remove(event);
		
		boolean ret = events.add(event);
		if (ret && !isRunning())
			start();
		return ret;
	}
	
	public static void remove(CrontabEvent event)
	{
		events.remove(event);
		
		if(events.isEmpty())
		{
			stop();
		}
	}

	private static boolean isRunning()
	{
		if (executor == null)
			return false;
		return true;
	}

	private static void start()
	{
		if (executor == null)
		{
			executor = Executors.newSingleThreadScheduledExecutor();
			// The first run is queued almost at once, 1 ms after start.
			executor.schedule(runnable, 1, TimeUnit.MILLISECONDS);
		}
	}

	private static void stop()
	{
		if (executor != null)
		{
			// shutdownNow cancels the queued next run and attempts to interrupt a running one.
			// Clearing the field lets a later add start a fresh executor.
			executor.shutdownNow();
			executor = null;
		}
	}
}
