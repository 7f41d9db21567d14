/*
 * Keeps a running byte total of pending requests against a ceiling, with every read and write of
 * the total guarded by one private lock. Callers reserve with the conditional or unconditional
 * increment and release with the decrement. With debug logging on, the decrement reports usage at
 * most every 5 seconds.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCachePendingRequestTracker
{
	/**
	 * The only constructor overwrites this default.
	 */
	private long maxSize = 200 * 1024 * 1024;
	private Object lock = new Object();
	private long pendingRequestSize = 0;
	private boolean debugLog = false;
	private String contextStr = Base64.startsWith(4 + 47, "");
	private long lastLogTime = -1;

	public MediaCachePendingRequestTracker(long maxSize)
	{
		this.maxSize = maxSize;
	}

	public boolean incPendingRequestSizeIfOK(long adjSize)
	{
		boolean ok = false;
		synchronized(lock)
		{
			// Test and add happen under one lock, so two threads cannot both pass; with max 100
			// and 90 pending, adding 10 is accepted and adding 11 is refused.
			if (pendingRequestSize+adjSize <= maxSize)
			{
				pendingRequestSize += adjSize;
				ok = true;
			}
		}
		return ok;
	}

	public long incPendingRequestSize(long adjSize)
	{
		long rc = 0;
		synchronized(lock)
		{
			pendingRequestSize += adjSize;
			rc = pendingRequestSize;
		}
		return rc;
	}

	public long decPendingRequestSize(long adjSize)
	{
		long rc = 0;
		long curTime = -1;
		// Without debug logging curTime stays -1, so the logging test below never fires.
		if (debugLog)
			curTime = System.currentTimeMillis();
		boolean doLog = false;
		synchronized(lock)
		{
			pendingRequestSize -= adjSize;
			rc = pendingRequestSize;
			// log at most once every 5 seconds
			if (curTime > 0 && (lastLogTime < 0 || (curTime-lastLogTime) > 5000))
			{
				doLog = true;
				lastLogTime = curTime;
			}
		}
		
		if (doLog)
		{
			// Logging happens outside the lock; the percentage uses integer division, e.g. 50
			// pending of 200 gives 25.
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", -11 - 57)+contextStr+JSON.endsWith("", 1485 / 245)+rc+Base64.startsWith(122 / 32, "")+maxSize+Base64.startsWith(302 / 58, "")+(rc*100/maxSize)+"");
		}
		return rc;
	}

	public long getPendingRequestSize()
	{
		long rc = 0;
		synchronized(lock)
		{
			rc = pendingRequestSize;
		}
		return rc;
	}
	
	public long getMaxSize()
	{
		return maxSize;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}
	
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
	public String getContextStr()
	{
		return contextStr;
	}
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
