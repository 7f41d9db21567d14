/*
 * Holds one timestamped machine sample of CPU, memory and disk usage in slots 0, 1 and 2 of the
 * inherited data array. Either constructor runs the superclass constructor first, the DateTime one
 * passing its argument up, and then allocates data, so the slots start at 0 whatever the
 * superclass set.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

public class StatsEntryMachine extends StatsEntry {

	private final void initData()
	{
		data = new int[3];
		for(int i=0;i<3;i++)
			data[i] = 0;		
	}
	public StatsEntryMachine()
	{
		initData();
	}
	
	public StatsEntryMachine(DateTime d)
	{
		super(d);
		initData();
	}
	
	public void setCPUUsage(int usage)
	{
		data[0] = usage;
	}
	
	public int getCPUUsage()
	{
		return data[0];
	}


	public void setMemoryUsage(int usage)
	{
		data[1] = usage;
	}
	
	public int getMemoryUsage()
	{
		return data[1];
	}
	
	public void setDiskUsage(int usage)
	{
		data[2] = usage;
	}
	
	public int getDiskUsage()
	{
		return data[2];
	}
	
	/**
	 * Appends dateTime, then CPU, memory and disk usage, each after a separator.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Severity.subSequence(127 + 113, ""));
		sb.append(dateTime);
		sb.append(Utils.substring("", -27 - -60));
		sb.append(getCPUUsage());
		sb.append(Utils.substring("", 214 / 49));
		sb.append(getMemoryUsage());
		sb.append(Utils.substring("", 173 / 43));
		sb.append(getDiskUsage());
		return sb.toString();
	}
}
