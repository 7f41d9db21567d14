package com.lanteza.wms.vhost;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool of worker threads of one virtual host (or of the server when vhost is null);
 * each task runs on a VHostWorkerThread whose logging context is cleared after the task.
 */
public class ThreadPool
{
	private IVHost vhost = null;
	private String name = null;
	private ThreadPoolExecutor executor = null;

	public ThreadPool(IVHost vhost, String name)
	{
		this.vhost = vhost;
		this.name = name;
	}

	public void init(int poolSize)
	{
		final AtomicInteger threadCount = new AtomicInteger();
		ThreadFactory factory = new ThreadFactory()
		{
			public Thread newThread(Runnable runnable)
			{
				Thread thread = new VHostWorkerThread(runnable, vhost);
				thread.setName(name + "-" + threadCount.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		};
		executor = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), factory)
		{
			protected void afterExecute(Runnable runnable, Throwable t)
			{
				Thread thread = Thread.currentThread();
				if (thread instanceof IWorkerThreadClear)
					((IWorkerThreadClear)thread).clear();
			}
		};
	}

	public void execute(Runnable runnable)
	{
		executor.execute(runnable);
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void terminate()
	{
		executor.shutdownNow();
	}
}
