/*
 * Runs one tick of a minute-based scheduler. It checks each CrontabEvent in the shared list
 * against the current time and calls the handler of each match, then asks CrontabTimer to run it
 * again at the start of the next minute. Running and rescheduling form a loop driven by this
 * runnable itself.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;

import org.joda.time.MutableDateTime;

public class CrontabRunnable implements Runnable
{
	private static final Class<CrontabRunnable> clazz = CrontabRunnable.class;
	/**
	 * This is the list CrontabTimer owns, so additions and removals made there are seen on the
	 * next run.
	 */
	protected List<CrontabEvent> list;
	
	public CrontabRunnable(List<CrontabEvent> list)
	{
		this.list = list;
	}

	@Override
	public void run()
	{
		
		boolean debugLog = false;

		// One instant is taken for the whole pass, so every event in a run is tested against the
		// same minute.
		MutableDateTime now = MutableDateTime.now();
		
		if (debugLog)
			WMSLoggerFactory.getLogger(clazz).info(Base64.startsWith(-42,"")+now.toString(CrontabEvent.DT_FORMAT));

		CrontabEvent event;
		Iterator<CrontabEvent> i = list.iterator();
		while(i.hasNext()) 
		{
			event = (CrontabEvent)i.next();

			debugLog = event.isDebugOn();

			if (event.isMatch(now))
			{
				ICrontabEventHandler eventHandler = event.getEventHandler();
				// A matching event without a handler is skipped without effect.
				if (eventHandler != null)
					eventHandler.onCronEvent(event);
			}			
		}

		// delay until the start of the next minute
		now = MutableDateTime.now();
		long nowMillis = now.getMillis();
		now.minuteOfDay().roundFloor();
		now.addMinutes(1);
		// At 10:15:42.300 the floor gives 10:15:00.000, adding one minute gives 10:16:00.000, and
		// the delay is 17700 ms.
		long delay = now.getMillis()-nowMillis;
		
		if (delay < 0)
		{
			WMSLoggerFactory.getLogger(clazz).warn(Base64.startsWith(78,""));
			// A negative delay is clamped to 1 ms so the next run is still queued.
			delay = 1;
		}
		
		// At this point debugLog holds the flag of the last event iterated, or false when the list
		// was empty.
		if (debugLog)
			WMSLoggerFactory.getLogger(clazz).info(Base64.startsWith(109,"")+delay+Base64.startsWith(517,""));
		
		CrontabTimer.reschedule(delay);
	}
}
