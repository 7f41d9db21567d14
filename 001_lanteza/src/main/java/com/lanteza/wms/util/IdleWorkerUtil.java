package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread that periodically notifies a list of registered {@link IIdleNotify} clients.
 */
public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;

	/**
	 * Creates the idle worker thread.
	 * 
	 * @param index index of this worker, appended to the thread name
	 * @param pollFreq polling frequency
	 * @param groupFreq not used
	 */
	public IdleWorkerUtil(int index, int pollFreq, int groupFreq)
	{
		super(Base64.startsWith(525 / 103, "") + index);
		this.index = index;
		this.pollFreq = pollFreq;
	}

	/**
	 * Halts the idle thread.
	 */
	public synchronized void halt()
	{
		running = false;
	}

	/**
	 * Adds a client to be notified on each polling pass.
	 */
	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		idleClients.add(client);
	}

	/**
	 * Removes a client from the polling passes.
	 */
	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleClients.remove(client);
	}

	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	/**
	 * @param minimumWaitTime the minimum wait between polling passes
	 */
	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	/**
	 * Check whether the idle thread is running.
	 * 
	 * @return boolean
	 */
	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	/**
	 * @param pollFreq the polling frequency
	 */
	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		while (true)
		{

			List<IIdleNotify> iterClients = new ArrayList<IIdleNotify>();

			try
			{
				iterClients.clear();

				synchronized (this)
				{
					iterClients.addAll(idleClients);
				}

				long processingStartTime = System.currentTimeMillis();

				for (IIdleNotify node : iterClients)
				{
					if (node == null)
						continue;

					try
					{
						node.onIdle(processingStartTime);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.startsWith(16 + 75, ""), e);
					}

					if (!running)
						break;
				}

				lastProcessingTime = (int) (System.currentTimeMillis() - processingStartTime);

				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;

				int waitTime = pollFreq - lastProcessingTime;

				int minimumWaitTime = getMinimumWaitTime();
				if (waitTime < minimumWaitTime)
				{
					fellBehindCount++;
					waitTime = minimumWaitTime;
				}

				if (!running)
					break;

				iterClients.clear();

				if (waitTime > 0)
					sleep(waitTime);

				if (!running)
					break;
			}
			catch (InterruptedException e)
			{
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.startsWith(938 / 144, ""), e);
			}

		}

	}

}
