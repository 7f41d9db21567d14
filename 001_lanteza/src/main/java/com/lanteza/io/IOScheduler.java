package com.lanteza.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The virtual host's pool of file IO threads (read ahead of the media readers).
 */
public class IOScheduler
{
	private ExecutorService pool = null;
	private int poolSize = 0;

	public synchronized void init(int poolSize)
	{
		this.poolSize = poolSize < 1 ? 1 : poolSize;
		pool = Executors.newFixedThreadPool(this.poolSize);
	}

	public void executeRaw(Runnable task)
	{
		synchronized (this)
		{
			if (pool != null)
			{
				pool.execute(task);
				return;
			}
		}
		task.run();
	}

	public synchronized void terminate()
	{
		if (pool != null)
			pool.shutdown();
		pool = null;
	}

	public int getPoolSize()
	{
		return poolSize;
	}
}
