package com.lanteza.wms.logging;

/**
 * Lets a repeating log message through at most once per interval (milliseconds).
 */
public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 1000;

	private long interval = DEFAULT_INTERVAL;
	private long lastLogTime = -1;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long interval)
	{
		this.interval = interval;
	}

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLogTime >= 0 && now - lastLogTime < interval)
			return false;
		lastLogTime = now;
		return true;
	}
}
