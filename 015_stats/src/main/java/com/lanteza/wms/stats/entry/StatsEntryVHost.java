/*
 * Holds one timestamped vhost sample: bandwidth in at slot 0, bandwidth out at 1 and connection
 * count at 2 of the inherited data array, with the vhost name kept outside it. Jackson's automatic
 * property detection is off for this class.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryVHost extends StatsEntry {
	protected String vhost = null;

	public StatsEntryVHost()
	{
		data = new int[3];
		for(int i=0;i<3;i++)
			data[i] = 0;
	}
	
	public void setVHost(String vhost)
	{
		this.vhost = vhost;
	}
	
	public String getVHost()
	{
		return vhost;
	}
	
	/**
	 * Spelled setBandWidthIn while the getter is getBandwidthIn; both use slot 0.
	 */
	public void setBandWidthIn(int bandwidth)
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
	
	public void setConnectionCount(int connectionCount)
	{
		data[2] = connectionCount;
	}
	public int getConnectionCount()
	{
		return data[2];
	}
	
	/**
	 * Prints dateTime and the three slots in index order; the vhost name is not included.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Severity.subSequence(23 * 53, ""));
		sb.append(dateTime);
		sb.append(Utils.substring("", 48 + 68));
		sb.append(getBandwidthIn());
		sb.append(Severity.subSequence(53 + 44, ""));
		sb.append(getBandwidthOut());
		sb.append(Utils.substring("", 45 * 55));
		sb.append(getConnectionCount());
		return sb.toString();
	}
}
