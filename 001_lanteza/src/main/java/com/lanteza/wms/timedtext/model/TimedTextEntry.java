package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * A single caption: its text, its start and end time in milliseconds, an optional region
 * reference and free properties (position of a decoded caption and the like).
 */
public class TimedTextEntry
{
	protected long startTime = -1;
	protected long endTime = -1;
	protected String text = null;
	protected String regionRef = null;
	protected WMSProperties properties = new WMSProperties();

	public TimedTextEntry(long startTime, long endTime, String text)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public String getText()
	{
		return text;
	}

	public String getRegionRef()
	{
		return regionRef;
	}

	public void setRegionRef(String regionRef)
	{
		this.regionRef = regionRef;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "{TimedTextEntry: startTime:" + startTime + " endTime:" + endTime + " text:" + text + "}";
	}
}
