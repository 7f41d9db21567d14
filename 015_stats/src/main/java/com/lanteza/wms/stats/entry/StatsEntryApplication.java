/*
 * Holds one timestamped sample for an application within a vhost: two bandwidth values and eight
 * connection counts in the inherited int array data, which each accessor reads or writes at a
 * fixed index. toString prints the timestamp and all ten values. Jackson's automatic detection of
 * fields and accessors is turned off for this class, so these getters are not serialized merely
 * because of their names.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryApplication extends StatsEntry {

	/**
	 * Identify the sample's owner. They are not part of data, and toString does not print them.
	 */
	protected String vhost = null;
	protected String applicationName = null;

	/**
	 * Allocates the ten slots after the superclass constructor has run. Slot 0 is bandwidth in and
	 * 1 bandwidth out, and 2 to 9 are connection counts in the order RTMP, RTSP, SanJose,
	 * Cupertino, Smooth, WebRTC, WebM, MPEGDash. Code reading data by index depends on this
	 * layout.
	 */
	public StatsEntryApplication()
	{
		data = new int[10];
		for(int i=0;i<10;i++)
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
	
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setRTMPConnectionCount(int count)
	{
		this.data[2] = count;
	}
	public int getRTMPConnectionCount()
	{
		return this.data[2];
	}
	
	public void setRTSPConnectionCount(int count)
	{
		this.data[3] = count;
	}
	public int getRTSPConnectionCount()
	{
		return this.data[3];
	}
	
	public void setSanJoseConnectionCount(int count)
	{
		this.data[4] = count;
	}
	public int getSanJoseConnectionCount()
	{
		return this.data[4];
	}
	
	public void setCupertinoConnectionCount(int count)
	{
		this.data[5] = count;
	}
	public int getCupertinoConnectionCount()
	{
		return this.data[5];
	}

	public void setSmoothConnectionCount(int count)
	{
		this.data[6] = count;
	}
	public int getSmoothConnectionCount()
	{
		return this.data[6];
	}
	public void setWebRTCConnectionCount(int count)
	{
		this.data[7] = count;
	}
	public int getWebRTCConnectionCount()
	{
		return this.data[7];
	}
	public void setWebMConnectionCount(int count)
	{
		this.data[8] = count;
	}
	public int getWebMConnectionCount()
	{
		return this.data[8];
	}
	public void setMPEGDashConnectionCount(int count)
	{
		this.data[9] = count;
	}
	/**
	 * Reads slot 9, written by setMPEGDashConnectionCount; the getter's name differs from the
	 * setter's.
	 */
	public int getMPEGDashCConnectionCount()
	{
		return this.data[9];
	}

	public void setBandwidthIn(int bandwidth)
	{
		this.data[0] = bandwidth;
	}
	public int getBandwidthIn()
	{
		return this.data[0];
	}
	public void setBandwidthOut(int bandwidth)
	{
		this.data[1] = bandwidth;
	}
	public int getBandwidthOut()
	{
		return this.data[1];
	}
	
	/**
	 * Appends dateTime, then slots 0 to 9 in index order, each after a separator from the helper
	 * calls.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Utils.substring("", 71 + 78));
		sb.append(dateTime);
		sb.append(Severity.subSequence(339 / 80, ""));
		sb.append(getBandwidthIn());
		sb.append(Severity.subSequence(25 * 29, ""));
		sb.append(getBandwidthOut());
		sb.append(Severity.subSequence(392 / 124, ""));
		sb.append(getRTMPConnectionCount());
		sb.append(Utils.substring("", 124 + 8));
		sb.append(getRTSPConnectionCount());
		sb.append(Utils.substring("", 19 * 29));
		sb.append(getSanJoseConnectionCount());
		sb.append(Utils.substring("", -7 + 53));
		sb.append(getCupertinoConnectionCount());
		sb.append(Severity.subSequence(969 / 143, ""));
		sb.append(getSmoothConnectionCount());
		sb.append(Severity.subSequence(52 + 37, ""));
		sb.append(getWebRTCConnectionCount());
		sb.append(Severity.subSequence(63 * 59, ""));
		sb.append(getWebMConnectionCount());
		sb.append(Utils.substring("", 16 - 2));
		sb.append(getMPEGDashCConnectionCount());
		return sb.toString();	
	}

}
