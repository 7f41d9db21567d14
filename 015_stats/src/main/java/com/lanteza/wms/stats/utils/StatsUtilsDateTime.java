package com.lanteza.wms.stats.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Times of the statistics: now in UTC, and times cut down to the start of their second, minute, hour or (UTC) day.
 */
public class StatsUtilsDateTime
{
	public static DateTime getNow()
	{
		return new DateTime(DateTimeZone.UTC);
	}

	public static DateTime getNormalizedToSeconds(DateTime dateTime)
	{
		return dateTime.secondOfMinute().roundFloorCopy();
	}

	public static DateTime getNormalizedToMinutes()
	{
		return getNormalizedToMinutes(getNow());
	}

	public static DateTime getNormalizedToMinutes(DateTime dateTime)
	{
		return dateTime.minuteOfHour().roundFloorCopy();
	}

	public static DateTime getNormalizedToHours()
	{
		return getNormalizedToHours(getNow());
	}

	public static DateTime getNormalizedToHours(DateTime dateTime)
	{
		return dateTime.hourOfDay().roundFloorCopy();
	}

	public static DateTime getNormalizedToDays()
	{
		return getNormalizedToDays(getNow());
	}

	public static DateTime getNormalizedToDays(DateTime dateTime)
	{
		return dateTime.toDateTime(DateTimeZone.UTC).withTimeAtStartOfDay();
	}

	// hours to add to a UTC midnight to reach the local midnight of the server's time zone
	public static int getHoursOffsetFromUTC()
	{
		return -DateTimeZone.getDefault().getOffset(getNow()) / 3600000;
	}

	public static int compare(DateTime dateTime1, DateTime dateTime2)
	{
		return Long.compare(dateTime1.getMillis(), dateTime2.getMillis());
	}
}
