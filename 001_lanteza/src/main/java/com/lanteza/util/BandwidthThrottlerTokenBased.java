/*
 * The run loop sleeps fillFrequency ms, then under lock adds the bytes earned since the last fill
 * and, about once a second, recomputes throughput. getByteAllocation takes from the same bucket
 * under the same lock, so callers together get at most what has been added. The bucket starts
 * empty, so nothing is handed out until the thread has been started and has filled it; quit ends
 * the loop.
 */
package com.lanteza.util;

/**
 * Token bucket throttler: a thread that adds rate bytes a second to a bucket every fill frequency milliseconds, up
 * to the maximum bucket size (one second of rate when none is set); allocations take bytes from the bucket.
 */
public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	private long rate = 0;
	private long maxBucketSize = 0;
	private int fillFrequency = 100;
	private long bucketSize = 0;
	private long allocated = 0;
	private long throughput = 0;
	private boolean quit = false;
	private Object lock = new Object();

	public void run()
	{
		long lastFill = System.currentTimeMillis();
		long lastMeasure = lastFill;
		long lastAllocated = 0;
		while (true)
		{
			synchronized (lock)
			{
				if (quit)
					break;
			}
			try
			{
				Thread.sleep(fillFrequency);
			}
			catch (InterruptedException e)
			{
			}
			long now = System.currentTimeMillis();
			synchronized (lock)
			{
				long maxSize = maxBucketSize > 0 ? maxBucketSize : rate;
				// Example: rate 1000000 bytes/s over 100 ms adds 100000 bytes. lastFill moves only
				// when something was added, so at 5 bytes/s the elapsed time builds up until 200
				// ms yields 1 byte.
				long fill = (rate * (now - lastFill)) / 1000;
				if (fill > 0)
				{
					bucketSize = Math.min(maxSize, bucketSize + fill);
					lastFill = now;
				}
				if (now - lastMeasure >= 1000)
				{
					// Bytes handed out per second over the last window of at least 1000 ms.
					throughput = ((allocated - lastAllocated) * 1000) / (now - lastMeasure);
					lastAllocated = allocated;
					lastMeasure = now;
				}
			}
		}
	}

	public void quit()
	{
		synchronized (lock)
		{
			quit = true;
		}
		// The interrupt cuts the current sleep short, so the loop sees quit without waiting a full
		// fill period.
		interrupt();
	}

	public long getByteAllocation(long requested)
	{
		synchronized (lock)
		{
			long allocation = Math.min(requested, bucketSize);
			// A negative request yields 0 rather than adding to the bucket.
			if (allocation < 0)
				allocation = 0;
			bucketSize -= allocation;
			allocated += allocation;
			return allocation;
		}
	}

	public long getThroughput()
	{
		synchronized (lock)
		{
			return throughput;
		}
	}

	public long getRate()
	{
		return rate;
	}

	public void setRate(long rate)
	{
		this.rate = rate;
	}

	public long getMaxBucketSize()
	{
		return maxBucketSize;
	}

	public void setMaxBucketSize(long maxBucketSize)
	{
		this.maxBucketSize = maxBucketSize;
	}

	public int getFillFrequency()
	{
		return fillFrequency;
	}

	public void setFillFrequency(int fillFrequency)
	{
		this.fillFrequency = fillFrequency;
	}

	public long getBucketSize()
	{
		synchronized (lock)
		{
			return bucketSize;
		}
	}
}
