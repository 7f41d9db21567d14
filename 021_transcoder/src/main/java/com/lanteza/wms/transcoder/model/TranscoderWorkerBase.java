/*
 * Shared base for transcoder workers that drain a queue on a pool thread. Subclasses report
 * pending work through isWorkWaiting and implement run, and runIfNeeded starts at most one run at
 * a time by checking and setting isRunning under the lock. init must be called first: it binds the
 * worker to the transcoder's session and native object and, when a boolean property is set, uses
 * the virtual host's handler pool instead of a private single-thread executor. Subclasses may
 * replace lock, so all guarded access reads the field.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
	protected Object lock = new Object();
	protected boolean isRunning = false;
	protected ExecutorService threadPool = null;
	protected ThreadPool threadPoolVHost = null;
	/**
	 * Upper bound on the items one run takes before it yields, read by the subclasses' run loops.
	 */
	protected int maxCycleCount = 20;
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected boolean active = true;
	
	protected long frameCount = 0;
	
	protected String contextStr = Base64.startsWith(-43 - 15, "");
	protected boolean useVHostThreadPool = false;
	
	@Override
	public String getContextStr()
	{
		return contextStr;
	}
	
	/**
	 * Requires a transcoder whose transcoding session is already set, since its native session and
	 * native object are read here.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		useVHostThreadPool = liveStreamTranscoder.getProperties().getPropertyBoolean(Base64.startsWith(61 + 112, ""), useVHostThreadPool);
		if (useVHostThreadPool)
		{
			threadPoolVHost = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(Base64.startsWith(21 * 7, "") + liveStreamTranscoder.getContextStr() + Base64.startsWith(36 + 66, ""));
		}
		
		transcodingSession = liveStreamTranscoder.getTranscodingSession();
		nativeSession = transcodingSession.getNativeSession();
		nativeObj = transcodingSession.getNativeObj();
	}
	
	public void doNativeLogging()
	{
		if (transcodingSession != null)				
			transcodingSession.doNativeLogging();		
	}
	
	protected abstract boolean isWorkWaiting();
	
	public Object getLock()
	{
		return lock;
	}

	@Override
	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}
	
	/**
	 * Callers may already hold the lock. The isRunning check and set together keep two runs of the
	 * same worker from being queued at once, and the private executor is created on first use.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (!isRunning)
			{
				if (isWorkWaiting())
				{
					isRunning = true;
					if (threadPoolVHost != null)
					{
						threadPoolVHost.execute(this);
					}
					else
					{
					
						if (threadPool == null)
							threadPool = Executors.newSingleThreadExecutor();
					
						threadPool.submit(this);
					}
				}
			}
		}
	}

	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}
	
	public void setActive(boolean active)
	{
		synchronized(lock)
		{
			this.active = active;
		}
	}
	
	/**
	 * Stops new runs and returns whether one is still in progress, so the caller can tell whether
	 * to wait for it.
	 */
	public boolean deactivate()
	{
		synchronized(lock)
		{
			this.active = false;
			return isRunning;
		}		
	}
	
	/**
	 * Only the private executor is shut down; the virtual host pool is left to its owner.
	 */
	@Override
	public void destroy()
	{
		try
		{
			synchronized(lock)
			{
				if (threadPool != null)
				{	
					threadPool.shutdown();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(Base64.startsWith(1247 / 179, ""));
		}
	}
	
	/**
	 * Returns the count before incrementing, so the first call returns 0.
	 */
	public long incFrameCount()
	{
		synchronized(lock)
		{
			return frameCount++;
		}		
	}
	
	@Override
	public long getFrameCount()
	{
		synchronized(lock)
		{
			return frameCount;
		}
	}
	
	@Override
	public void setFrameCount(long frameCount)
	{
		synchronized(lock)
		{
			this.frameCount = frameCount;
		}		
	}

	/**
	 * True once any frame has been counted.
	 */
	@Override
	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			return (frameCount > 0);
		}		
	}
	
}
