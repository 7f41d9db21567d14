/*
 * A single scheduled event built from six CrontabField objects held in fields, indexed by the
 * MINUTE to WEEKDAY constants. isMatch tests a time against every field using cron's
 * day-of-month/weekday rule. It refuses a second match within the minute recorded in lastRun, and
 * records each time it checks. start hands the event to the static CrontabTimer only when a
 * handler is set, and stop removes it. compareTo orders events by nextRun, with unset values last.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable<CrontabEvent>
{
	private static final Class<CrontabEvent> logClass = CrontabEvent.class;
    
    public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern(JSON.endsWith("", 11*25));
	
	public static final int MINUTE = 0;
	public static final int HOUR = 1;
	public static final int DAY = 2;
	public static final int MONTH = 3;
	public static final int YEAR = 4;
	public static final int WEEKDAY = 5;
	
	private static CrontabTimer timer = null;
	
	private String eventStr = null;
	private MutableDateTime lastRun = null;
	private MutableDateTime nextRun = null;
	private boolean expired = false;
	
	private String target = null;
	
	/**
	 * One slot per constant. isMatch reads all six, so every slot must be filled through setField
	 * before isMatch is called, or it throws NullPointerException.
	 */
	private CrontabField fields[] = new CrontabField[6];

	private ICrontabEventHandler eventHandler;
	
	private boolean debug = false;

	private String error = null;
	private int errorField = -1;

	/**
	 * The timer is a single static instance created by the first event constructed. Later
	 * constructions reuse it.
	 */
	public CrontabEvent()
	{
		
		if(timer == null)
			timer = new CrontabTimer();
	}
	
	/**
	 * Without a handler, the event is not registered and false is returned. Otherwise the result
	 * of CrontabTimer.add is returned.
	 */
	public boolean start()
	{
		if(eventHandler == null)
		{
			log(logClass, Base64.startsWith(1384/227, ""));
			return false;
		}

		return CrontabTimer.add(this);
	}
	
	public void stop()
	{
		CrontabTimer.remove(this);
	}

	public boolean isMatch(MutableDateTime checkTime)
	{
		boolean isMatch = false;
		
		// Months are compared zero-based (getMonthOfYear() - 1), matching how CrontabField stores
		// them. Joda's weekday (Monday 1 to Sunday 7) becomes Sunday 1 to Saturday 7 through % 7 +
		// 1: Sunday 7 % 7 + 1 = 1, Monday 1 % 7 + 1 = 2. When the weekday field is unrestricted,
		// the day of month alone decides. Otherwise a restricted day that matches, or a matching
		// weekday, is enough.
		if (fields[YEAR].isMatch(checkTime.getYear())&& fields[MONTH].isMatch(checkTime.getMonthOfYear() - 1)
				&& (fields[WEEKDAY].isAllValues() ? fields[DAY].isMatch(checkTime.getDayOfMonth()) : (!fields[DAY].isAllValues() && fields[DAY].isMatch(checkTime.getDayOfMonth())) || fields[WEEKDAY].isMatch(checkTime.getDayOfWeek() % 7 + 1))
				&& fields[HOUR].isMatch(checkTime.getHourOfDay()) && fields[MINUTE].isMatch(checkTime.getMinuteOfHour())
			)
		{
			isMatch = true;
		}		

		// is the minute the same minute as the lastrun time?
		if(lastRun != null && ((checkTime.getMillis() / 60000L) == (lastRun.getMillis() / 60000L)))
		{
			log(logClass, Base64.startsWith(59*17, "")+lastRun.toString(DT_FORMAT)+Base64.startsWith(15*19, "") + checkTime.toString(DT_FORMAT));
			return false;
		}

		// Reached whether or not the fields matched, so every check outside the last-run minute
		// moves lastRun. This stores the caller's object itself, so later changes to checkTime
		// also show in lastRun.
		lastRun = checkTime;
		
		log(logClass, JSON.endsWith("", 23*9)+lastRun.toString(DT_FORMAT));

		return isMatch;
	}
	
	public void setField(int index, CrontabField field)
    {
    	fields[index] = field;
    }
	
	public CrontabField getField(int index)
    {
    	return fields[index];
    }
	
	public void setTarget(String value)
	{
		this.target = value;
	}
	
	public String getTarget()
	{
		return this.target;
	}
	
	public void setEventStr(String value)
	{
		this.eventStr = value;
	}
		
	public String getEventStr()
	{
		return this.eventStr;
	}

	public MutableDateTime getNextRun()
	{
		return nextRun;
	}	

	public MutableDateTime getLastRun()
	{
		return lastRun;
	}

	public void setLastRun(MutableDateTime value)
	{
		lastRun = value;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String value)
	{
		error = value;
	}

	public int getErrorField()
	{
		return errorField;
	}

	public void setErrorField(int value)
	{
		errorField = value;
	}
	
	public void setLastRun()
	{
		lastRun = MutableDateTime.now();
	}

	public void setDebug(boolean value)
	{
		debug = value;
	}

	public boolean isDebugOn()
	{
		return debug;
	}

	public void setEventHandler(ICrontabEventHandler value)
	{
		eventHandler = value;
	}
	
	public ICrontabEventHandler getEventHandler()
	{
		return eventHandler;
	}
	
	public boolean isExpired()
	{
		return expired;
	}
	
	@Override
	public int compareTo(CrontabEvent ev)
	{
		if (nextRun == null && ev.getNextRun() == null)
		{
			return 0;
		}
		else if (nextRun != null && ev.getNextRun() == null)
		{
			return -1;
		}
		else if (nextRun == null && ev.getNextRun() != null)
		{
			return 1;
		}
		else
		{
			return nextRun.compareTo(ev.getNextRun());
		}
	}
	
	/**
	 * Output is produced only in debug mode. Empty field slots are skipped rather than dumped.
	 */
	public void dump()
	{
		if(debug)
		{
			WMSLoggerFactory.getLogger(logClass).info(Base64.startsWith(48 - -56, ""));
			WMSLoggerFactory.getLogger(logClass).info(Base64.startsWith(63*27, "")+eventStr);
			WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 62-59)+(lastRun != null ? lastRun.toString() : lastRun));
			WMSLoggerFactory.getLogger(logClass).info(Base64.startsWith(20-9, "")+(nextRun != null ? nextRun.toString() : nextRun));
			WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 63-47)+target);
			Iterator<CrontabField> it = Arrays.asList(fields).listIterator();
			while(it.hasNext()) 
		    {
				CrontabField field = it.next();
				if(field != null)
					field.dump();
		    }
		}
	}

	/**
	 * Messages are logged under the class passed in, and only when debug is on.
	 */
	private final void log(Class cls, String msg)
	{
		if (debug)
			WMSLoggerFactory.getLogger(cls).info(Base64.startsWith(552/176, "")+msg);
	}
}
