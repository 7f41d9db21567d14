/*
 * Turns the running byte totals and duration that the logger keeps as global log values into
 * increments since the previous log line for the same client or stream. onLog first clears the
 * increment values, and then, for two specific categories, reads the current totals from
 * WMSLoggerFactory. It compares them with the last totals stored in a ClientLogInfo or
 * StreamLogInfo, publishes the differences as new global values, and forgets the key on a closing
 * event. The first log for a key stores a baseline and publishes zeros. The two HashMaps keep
 * their entries across calls.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";

	
	/**
	 * Each setter returns the new total minus the stored one, stores the new total, and clamps a
	 * negative result to zero. For example, stored 500 and new 200 gives 0, and the next
	 * difference is measured from 200.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double lastDuration = 0; 
		
		public ClientLogInfo(long csBytes, long scBytes, double lastDuration){
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.lastDuration = lastDuration;
		}
		
		public long setCSBytes(long csBytes) {
			long csBytesInc = csBytes-this.csBytes;
			
			this.csBytes = csBytes;
			
			if (csBytesInc < 0)
				csBytesInc = 0;
			return csBytesInc;
		} 
		
		public long setSCBytes(long scBytes) {
			long scBytesInc = scBytes-this.scBytes;
			
			this.scBytes = scBytes;

			if (scBytesInc < 0)
				scBytesInc = 0;
			return scBytesInc;
		} 

		/**
		 * The difference is rounded to three decimals: 1.23456 gives Math.round(1234.56) = 1235,
		 * then 1.235.
		 */
		public double setDuration(double lastDuration) {
			double lastDurationInc = lastDuration-this.lastDuration;

			this.lastDuration = lastDuration;

			if (lastDurationInc < 0)
				lastDurationInc = 0.0;
			return (double)Math.round(lastDurationInc*1000)/(double)1000;
		}
	}	

	/**
	 * Follows the same difference and clamping rules as ClientLogInfo, kept in its own map for
	 * stream keys.
	 */
	class StreamLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double lastDuration = 0; 
		
		public StreamLogInfo(long csBytes, long scBytes, double lastDuration){
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.lastDuration = lastDuration;
		}
		
		public long setStreamCSBytes(long csBytes) {
			long csBytesInc = csBytes-this.csBytes;
			
			this.csBytes = csBytes;
			
			if (csBytesInc < 0)
				csBytesInc = 0;
			return csBytesInc;
		} 
		
		public long setStreamSCBytes(long scBytes) {
			long scBytesInc = scBytes-this.scBytes;
			
			this.scBytes = scBytes;

			if (scBytesInc < 0)
				scBytesInc = 0;
			return scBytesInc;
		} 

		public double setDuration(double lastDuration) {
			double lastDurationInc = lastDuration-this.lastDuration;

			this.lastDuration = lastDuration;

			if (lastDurationInc < 0)
				lastDurationInc = 0.0;
			return (double)Math.round(lastDurationInc*1000)/(double)1000;
		}
	}	

	/**
	 * Entries leave these maps only when the matching closing event is logged, so a key that never
	 * gets one stays in the map.
	 */
	Map<String, ClientLogInfo> clientInfos = new HashMap<String, ClientLogInfo>(); 
	Map<String, StreamLogInfo> streamInfos = new HashMap<String, StreamLogInfo>(); 

	public LogNotifyCalculateIncremental()
	{		
	}
	
	@Override
	public void onLog(Level level, String msg, IMediaStream stream, String category, String eventName, int index, String fields)
	{
		// The previous increments are removed first, so a log of another category, or one that
		// fails below, carries no stale increments from an earlier line.
		try {
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 902/240));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 23*41));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 957/218));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 49*37));
			WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(39*23, ""));

			if (category.equals(JSON.endsWith("", 29+54)))
			{
				String appInstance = (String)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 11*9));
				// A missing value makes the cast or toString fail, and the catch below then skips
				// publishing for this log.
				String clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 6-61))).toString();
				String key = appInstance+""+clientId;
				
				// Unboxing a missing value throws, and the catch below ends the call with no
				// increments published.
				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.startsWith(29*59, ""));
				long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 273/52));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 21+87));
				
				ClientLogInfo clientLogInfo = clientInfos.get(key);
				long csBytesInc = 0;
				long scBytesInc = 0;
				double durationInc = 0;
				
				// A key seen for the first time stores its totals as the baseline, and the
				// increments stay at zero.
				if (clientLogInfo == null)
				{
					clientLogInfo = new ClientLogInfo(csBytes, scBytes, duration);
					clientInfos.put(key, clientLogInfo);
				}
				else
				{
					csBytesInc = clientLogInfo.setCSBytes(csBytes);
					scBytesInc = clientLogInfo.setSCBytes(scBytes);
					durationInc = clientLogInfo.setDuration(duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 26 - -19), new Long(csBytesInc));
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 3*25), new Long(scBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(-19-23, ""), new Double(durationInc));
				
				// The entry is removed only after its increments are published, so the closing
				// line still reports its last difference.
				if (eventName.equals(JSON.endsWith("", 33*59)))
					clientInfos.remove(key);
			}
			else if (category.equals(Base64.startsWith(21*19, "")))
			{
				String vhost = (String)WMSLoggerFactory.getGlobalLogValue(Base64.startsWith(-44-36, ""));
				// A default virtual host name keeps the key well formed when none is set.
				if (vhost == null)
					vhost = Base64.startsWith(63+8, "");
				
				String appInstance = Base64.startsWith(49-29, "");
				
				if (WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 14+23)) != null)
					appInstance = ((Integer)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 13*15))).toString();
				
				String src = JSON.endsWith("", 1379/226);
				// Without a stream the source part of the key uses a default value, so all such
				// logs under one vhost and instance share a single entry.
				if (stream != null)
					src = stream.getSrc()+"";
				String key = vhost+""+appInstance+""+src;
				
				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.startsWith(110+50, ""));
				long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", 9+98));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("", -36 - -3));

				StreamLogInfo streamLogInfo = streamInfos.get(key);
				long csBytesInc = 0;
				long scBytesInc = 0;
				double durationInc = 0;
				
				if (streamLogInfo == null)
				{
					streamLogInfo = new StreamLogInfo(csBytes, scBytes, duration);
					streamInfos.put(key, streamLogInfo);
				}
				else
				{
					csBytesInc = streamLogInfo.setStreamCSBytes(csBytes);
					scBytesInc = streamLogInfo.setStreamSCBytes(scBytes);
					durationInc = streamLogInfo.setDuration(duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -34 - -59), new Long(csBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(51 - -25, ""), new Long(scBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(421/128, ""), new Double(durationInc));
				
				// Mirrors the client branch: the stream entry is dropped after publishing, on its
				// closing event.
				if (eventName.equals(JSON.endsWith("", 17+101)))
					streamInfos.remove(key);
				
			}
		} 
		catch(Exception e){}
	}
}
