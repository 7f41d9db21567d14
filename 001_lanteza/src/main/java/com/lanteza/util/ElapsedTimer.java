/*
 * Measures wall-clock time since construction in milliseconds, seconds, or as an optional day
 * count plus H:MM:SS, and formats the start moment as a date.
 */
package com.lanteza.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time since the timer was made.
 */
public class ElapsedTimer
{
	private long startTime = System.currentTimeMillis();

	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	public String getTimeString()
	{
		long seconds = getTime() / 1000;
		long days = seconds / 86400;
		seconds %= 86400;
		// For example, 90061 seconds is 1 day with 3661 left, shown as "1 days 1:01:01".
		return (days > 0 ? days + " days " : "") + String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	public String getDateString()
	{
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy").format(new Date(startTime));
	}
}
