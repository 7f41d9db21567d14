/*
 * Holds one timestamped server sample of bandwidth in and out, connection count and heap memory in
 * four slots of the inherited data array. Jackson's automatic property detection is off for this
 * class. Both constructors call initData after the superclass constructor, so data always ends up
 * as the four-slot array defined here.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryServer extends StatsEntry {

	private final void initData()
	{
		data = new int[4];
		for(int i=0;i<4;i++)
			data[i] = 0;		
	}

	public StatsEntryServer()
	{
		initData();
	}
	
	public StatsEntryServer(DateTime d)
	{
		super(d);
		initData();
	}
	
	public void setBandwidthIn(int bandwidth)
	{
		data[0] = bandwidth;
	}
	
	public int getBandwidthIn()
	{
		return data[0];
	}
	
	public void setBandwidthOut(int bandwidth)
	{
		data[1] = bandwidth;
	}
	
	public int getBandwidthOut()
	{
		return data[1];
	}

	/**
	 * Heap memory lives in slot 3 and connection count in slot 2, so slot order differs from the
	 * order of these accessors.
	 */
	public void setHeapMemory(int memory)
	{
		data[3] = memory;
	}
	
	public int getHeapMemory()
	{
		return data[3];
	}

	public void setConnectionCount(int count)
	{
		data[2] = count;
	}
	
	public int getConnectionCount()
	{
		return data[2];
	}
	
	/**
	 * Prints heap memory before connection count, the reverse of their slot order.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Severity.subSequence(705 / 149, ""));
		sb.append(dateTime);
		sb.append(Severity.subSequence(78 + 17, ""));
		sb.append(getBandwidthIn());
		sb.append(Severity.subSequence(968 / 153, ""));
		sb.append(getBandwidthOut());
		sb.append(Severity.subSequence(118 + 64, ""));
		sb.append(getHeapMemory());
		sb.append(Severity.subSequence(1259 / 211, ""));
		sb.append(getConnectionCount());
		return sb.toString();
	}
	
}
