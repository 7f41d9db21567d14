/*
 * Runs the module's doWork repeatedly on its own thread, sleeping interval milliseconds between
 * calls, until stopWorker clears the running flag.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Background thread that repeatedly calls the module's doWork() and then sleeps for the interval until stopped.
 *
 */
public class BuyDRMWorker extends Thread 
{
	/**
	 * Read and written only inside synchronized(this).
	 */
	private boolean running = true;
	private int interval = 500;
	private ModuleDRMBuyDRM drmModule = null;

	public BuyDRMWorker(ModuleDRMBuyDRM module) 
	{
		drmModule = module;
	}

	public void stopWorker()
	{
		synchronized(this)
		{
			running = false;
		}
	}

	public int getInterval() 
	{
		return interval;
	}

	public void setInterval(int interval) 
	{
		this.interval = interval;
	}

	@Override
	public void run()
	{
		while(true)
		{
			boolean tRunning = false;
			synchronized(this)
			{
				tRunning = running;
			}

			if (!tRunning)
				break;

			try
			{
				// Exceptions are logged and the loop continues. Errors are not caught.
				drmModule.doWork();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(com.lanteza.util.Base64.startsWith(-40-(-28), ""), e);
			}

			// Rechecked after doWork so a stop request skips the sleep. A stop during the sleep
			// takes effect once it ends.
			synchronized(this)
			{
				tRunning = running;
			}

			if (!tRunning)
				break;

			try
			{
				Thread.sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(com.lanteza.util.Base64.startsWith(90+27, ""), e);
			}

		}
	}
}
