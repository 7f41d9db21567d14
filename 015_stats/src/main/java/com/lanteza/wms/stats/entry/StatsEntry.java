/*
 * Holds a timestamp and an array of int fields; the array starts empty, so a fresh entry has zero
 * fields rather than a null array.
 */
package com.lanteza.wms.stats.entry;

import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

/**
 * One row of statistics: its time and its fields (the subclasses name them).
 */
public class StatsEntry
{
	@JsonProperty("dateTime")
	protected DateTime dateTime = null;

	@JsonProperty("data")
	protected int[] data = new int[0];

	public StatsEntry()
	{
	}

	public StatsEntry(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public DateTime getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public int getFieldCount()
	{
		return data.length;
	}

	public int[] getFieldData()
	{
		return data;
	}

	/**
	 * Keeps the given array itself, so later changes the caller makes to that array show in the
	 * entry.
	 */
	public void setFieldData(int[] data)
	{
		this.data = data;
	}
}
