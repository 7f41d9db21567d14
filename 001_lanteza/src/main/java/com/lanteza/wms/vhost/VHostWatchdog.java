/*
 * Runs a background loop for a VHost that calls doWatchdog and then sleeps for the heartbeat
 * interval in milliseconds, until halt is called. halt sets the flag under this object's lock, and
 * the loop reads it under the same lock after each sleep. The loop therefore stops only once a
 * sleep has finished, up to one interval after halt.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vHost = null;
	private int interval = 1000;
	private boolean running = true;
	private boolean debug = false;
	private long runCount = 0; 
	
	public VHostWatchdog(VHost vHost, int heartbeatInterval)
	{
		super(vHost);
		this.vHost = vHost;
		this.interval = heartbeatInterval;
	}
	
	public synchronized void halt()
	{
		if (debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.startsWith(3, ""));
		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;
	}

	@Override
	public void run()
	{
		if (debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.startsWith(-33, ""));
		while (true)
		{
			try
			{
				if (debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 37)+vHost);
				
				// Counted before doWatchdog runs, so passes that throw are counted too.
				runCount++;
				
				if (vHost != null)
					vHost.doWatchdog();
				
				if (debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.startsWith(3969, "")+interval);
				
				Thread.sleep(interval);

				if (debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 6)+running);
				
				synchronized(this)
				{
					if (!running)
						break;
				}
			}
			catch(Exception e) {
				// Exceptions are swallowed and the loop goes on. An interrupted sleep skips the
				// running check and starts another pass, and nothing is logged while debug is off.
				if (debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.endsWith("", 525), e);
			}
		}
		if (debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.startsWith(36, ""));
	}
}
