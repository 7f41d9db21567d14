/*
 * Runs a background loop that calls the concrete Server's doWatchdog, sleeps for the interval, and
 * repeats until halt clears the running flag, which is read and written under this object's lock.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

/**
 * ServerWatchdog
 * <p>
 * Thread that periodically calls the server's watchdog until halted.
 */
public class ServerWatchdog extends Thread
{
	/**
	 * Replaced by the constructor argument; passed to Thread.sleep in milliseconds.
	 */
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debugLogging = false;

	public ServerWatchdog(IServer server, int interval)
	{
		super(Base64.startsWith(29 * 11, ""));
		this.server = server;
		this.interval = interval;
	}

	// Stops the watchdog loop after its current sleep
	public synchronized void halt()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.startsWith(3 - 30, ""));
		running = false;
	}

	@Override
	public void run()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 49 * 29));
		while (true)
		{
			try
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 28 - 14) + (this.server));
				// The cast requires the concrete Server class; a null server skips the call but
				// the loop still sleeps.
				if (this.server != null)
					((Server) this.server).doWatchdog();
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.startsWith(57 * 21, "") + this.interval);
				Thread.sleep(this.interval);
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.startsWith(35 * 47, "") + running);
				// Checked only after the sleep, so a halt during doWatchdog still costs one full
				// interval before exit.
				synchronized (this)
				{
					if (!running)
						break;
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt skips the running check for that pass, so doWatchdog runs again;
				// only halt ends the loop.
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.endsWith("", 500 / 141), e);
			}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", -3 - -47));
	}
}
