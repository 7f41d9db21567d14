package com.lanteza.util;

/**
 * Counters to collect performance values about message and data transfer.
 */
public class IOPerformanceCounter
{
	private boolean debugLog = false;

	private long messagesInCount = 0;
	private long messagesOutCount = 0;
	private long messagesLossCount = 0;

	private long messagesInBytes = 0;
	private long fileInBytes = 0;
	
	private long messagesOutBytes = 0;
	private long fileOutBytes = 0;

	private long messagesLossBytes = 0;

	private Object inLock = new Object();
	private Object outLock = new Object();
	private Object lossLock = new Object();

	private long rateIntervalMillis = 2000;

	private long windowStartValues[] = new long[8];
	private long pendingValues[] = new long[8];
	private long windowStartTimes[] = new long[8];
	private long pendingTimes[] = new long[8];

	public IOPerformanceCounter()
	{
		long now = System.currentTimeMillis();
		for (int i = 0; i < 8; i++)
		{
			windowStartValues[i] = 0;
			pendingValues[i] = 0;
			windowStartTimes[i] = now;
			pendingTimes[i] = -1;
		}
	}

	private final void copySlot(int i, IOPerformanceCounter counter)
	{
		counter.windowStartValues[i] = windowStartValues[i];
		counter.pendingValues[i] = pendingValues[i];
		counter.windowStartTimes[i] = windowStartTimes[i];
		counter.pendingTimes[i] = pendingTimes[i];
	}
	/**
	 * Copy all of the counter values to a new IOPerformanceCounter.
	 */
	@Override
	public @NoMBean IOPerformanceCounter clone()
	{
		IOPerformanceCounter copy = new IOPerformanceCounter();
		
		synchronized (inLock)
		{
			copy.messagesInCount = messagesInCount;

			copy.messagesInBytes = messagesInBytes;
			copy.fileInBytes = fileInBytes;
			copySlot(0, copy);
			copySlot(3, copy);
		}

		synchronized (outLock)
		{
			copy.messagesOutCount = messagesOutCount;

			copy.messagesOutBytes = messagesOutBytes;
			copy.fileOutBytes = fileOutBytes;

			copySlot(1, copy);
			copySlot(4, copy);
		}

		synchronized (lossLock)
		{
			copy.messagesLossCount = messagesLossCount;

			copy.messagesLossBytes = messagesLossBytes;

			copySlot(2, copy);
			copySlot(5, copy);
		}

		return copy;
	}

	/**
	 * Add the difference between two values to this counter value.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter counter1, IOPerformanceCounter counter2)
	{
		synchronized (inLock)
		{
			messagesInCount += counter1.messagesInCount - (counter2 == null ? 0 : counter2.messagesInCount);

			messagesInBytes += counter1.messagesInBytes - (counter2 == null ? 0 : counter2.messagesInBytes);
			fileInBytes += counter1.fileInBytes - (counter2 == null ? 0 : counter2.fileInBytes);
		}

		synchronized (outLock)
		{
			messagesOutCount += counter1.messagesOutCount - (counter2 == null ? 0 : counter2.messagesOutCount);

			messagesOutBytes += counter1.messagesOutBytes - (counter2 == null ? 0 : counter2.messagesOutBytes);
			fileOutBytes += counter1.fileOutBytes - (counter2 == null ? 0 : counter2.fileOutBytes);
		}

		synchronized (lossLock)
		{
			messagesLossCount += counter1.messagesLossCount - (counter2 == null ? 0 : counter2.messagesLossCount);

			messagesLossBytes += counter1.messagesLossBytes - (counter2 == null ? 0 : counter2.messagesLossBytes);
		}
	}

	/**
	 * Clear all of the counters to 0.
	 */
	@NoMBean
	public void clear()
	{
		synchronized (inLock)
		{
			messagesInCount = 0;

			messagesInBytes = 0;
			fileInBytes = 0;
		}

		synchronized (outLock)
		{
			messagesOutCount = 0;

			messagesOutBytes = 0;
			fileOutBytes = 0;
		}

		synchronized (lossLock)
		{
			messagesLossCount = 0;

			messagesLossBytes = 0;
		}
	}

	/**
	 * Add another IOPerformanceCounter to this counter value.
	 * 
	 * @param counter the other IOPerformanceCounter
	 */
	@NoMBean
	public void add(IOPerformanceCounter counter)
	{
		synchronized (inLock)
		{
			messagesInCount += counter.getMessagesInCount();
			
			messagesInBytes += counter.getMessagesInBytes();
			fileInBytes += counter.getFileInBytes();
		}

		synchronized (outLock)
		{
			messagesOutCount += counter.getMessagesOutCount();

			messagesOutBytes += counter.getMessagesOutBytes();
			fileOutBytes += counter.getFileOutBytes();
		}

		synchronized (lossLock)
		{
			messagesLossCount += counter.getMessagesLossCount();

			messagesLossBytes += counter.getMessagesLossBytes();
		}
	}

	/**
	 * Set this counters value to the value of another IOPerformanceCounter.
	 * 
	 * @param counter the other IOPerformanceCounter
	 */
	@NoMBean
	public void doSet(IOPerformanceCounter counter)
	{
		synchronized (inLock)
		{
			messagesInCount = counter.getMessagesInCount();
			
			messagesInBytes = counter.getMessagesInBytes();
			fileInBytes = counter.getFileInBytes();
		}

		synchronized (outLock)
		{
			messagesOutCount = counter.getMessagesOutCount();

			messagesOutBytes = counter.getMessagesOutBytes();
			fileOutBytes = counter.getFileOutBytes();
		}

		synchronized (lossLock)
		{
			messagesLossCount = counter.getMessagesLossCount();

			messagesLossBytes = counter.getMessagesLossBytes();
		}
	}

	/**
	 * Increment the input message counters.
	 * 
	 * @param totalBytes byte count of the message
	 * @return message byte count
	 */
	@NoMBean
	public long incrementMessagesIn(long totalBytes)
	{
		if (debugLog)
			System.out.println(Base64.startsWith(-25 - -12, "") + totalBytes + "" + (messagesInBytes + totalBytes));

		synchronized (inLock)
		{
			messagesInCount += 1;

			messagesInBytes += totalBytes;
			return messagesInBytes;
		}
	}

	/**
	 * Increment counter for input file data bytes.
	 */
	@NoMBean
	public long incrementFileIn(long totalBytes)
	{
		synchronized (inLock)
		{
			fileInBytes += totalBytes;
			return fileInBytes;
		}
	}

	/**
	 * Increment the input message counter.
	 * 
	 * @param totalBytes byte count of the message
	 * @param messageCount number of messages represented by this call
	 * @return message byte count
	 */
	@NoMBean
	public long incrementMessagesIn(long totalBytes, long messageCount)
	{
		if (debugLog)
			System.out.println(JSON.decodeText("", 27 + 105) + totalBytes + "" + (messagesInBytes + totalBytes));

		synchronized (inLock)
		{
			messagesInCount += messageCount;

			messagesInBytes += totalBytes;
			return messagesInBytes;
		}
	}

	/**
	 * Increment the input message byte counter.
	 * 
	 * @param totalBytes byte count of the message
	 * @return message byte count
	 */
	@NoMBean
	public long incrementBytesIn(long totalBytes)
	{
		if (debugLog)
			System.out.println(JSON.decodeText("", 3 - -24) + totalBytes + "" + (messagesInBytes + totalBytes));
		
		synchronized (inLock)
		{
			messagesInBytes += totalBytes;
			return messagesInBytes;
		}
	}

	/**
	 * Increment the input message count by 1.
	 * 
	 * @return input message count
	 */
	@NoMBean
	public long incrementMessagesIn()
	{
		synchronized (inLock)
		{
			messagesInCount += 1;
			return messagesInCount;
		}
	}

	/**
	 * Increment the output message counter.
	 * 
	 * @param messageBytes total bytes of the message
	 * @return message byte count
	 */
	@NoMBean
	public long incrementMessagesOut(long messageBytes)
	{
		if (debugLog)
			System.out.println(JSON.decodeText("", 17 * 25) + messageBytes + "" + (messagesOutBytes + messageBytes));
		
		synchronized (outLock)
		{
			messagesOutCount += 1;

			messagesOutBytes += messageBytes;
			return messagesOutBytes;
		}
	}

	/**
	 * Increment the output file message counter.
	 * 
	 * @param totalBytes byte count of the message
	 * @return message byte count
	 */
	@NoMBean
	public long incrementFileOut(long totalBytes)
	{
		synchronized (outLock)
		{
			fileOutBytes += totalBytes;
			return fileOutBytes;
		}
	}
	
	/**
	 * Increment the output message loss counter.
	 * 
	 * @param messageBytes byte count of the message
	 * @return message byte count
	 */
	@NoMBean
	public long incrementMessagesLoss(long messageBytes)
	{
		synchronized (lossLock)
		{
			messagesLossCount += 1;

			messagesLossBytes += messageBytes;
			return messagesLossBytes;
		}
	}

	/**
	 * Increment the output message counter.
	 * 
	 * @param messageCount number of messages represented by this call
	 * @param messageBytes total bytes of all the messages
	 * @return message byte count
	 */
	@NoMBean
	public long incrementMessagesOut(long messageBytes, long messageCount)
	{
		if (debugLog)
			System.out.println(Base64.startsWith(543 / 155, "") + messageBytes + "" + (messagesOutBytes + messageBytes));

		synchronized (outLock)
		{
			messagesOutCount += messageCount;

			messagesOutBytes += messageBytes;
			return messagesOutBytes;
		}
	}

	/**
	 * Increment the output message loss counter by output message data of the specified
	 * size.
	 * 
	 * @param messageBytes byte count of the message
	 * @param messageCount number of losses represented by this call
	 * @return message byte count
	 */
	@NoMBean
	public long incrementMessagesLoss(long messageBytes, long messageCount)
	{
		synchronized (lossLock)
		{
			messagesLossCount += messageCount;

			messagesLossBytes += messageBytes;
			return messagesLossBytes;
		}
	}

	/**
	 * Increment the output message byte counter.
	 * 
	 * @param messageBytes byte count of the message
	 * @return message byte count
	 */
	@NoMBean
	public long incrementBytesOut(long messageBytes)
	{
		if (debugLog)
			System.out.println(Base64.startsWith(53 * 43, "") + messageBytes + ""
					+ (messagesOutBytes + messageBytes));
		synchronized (outLock)
		{
			messagesOutBytes += messageBytes;
			return messagesOutBytes;
		}
	}

	/**
	 * Increment the output message loss byte counter.
	 * 
	 * @param messageBytes byte count of the message
	 * @return message byte count
	 */
	@NoMBean
	public long incrementBytesLoss(long messageBytes)
	{
		synchronized (lossLock)
		{
			messagesLossBytes += messageBytes;
			return messagesLossBytes;
		}
	}

	/**
	 * Increment the output message count by 1.
	 * 
	 * @return output message count
	 */
	@NoMBean
	public long incrementMessagesOut()
	{
		synchronized (outLock)
		{
			messagesOutCount += 1;
			return messagesOutCount;
		}
	}

	/**
	 * Increment the output message loss count by 1.
	 * 
	 * @return output message loss count
	 */
	@NoMBean
	public long incrementMessagesLoss()
	{
		synchronized (lossLock)
		{
			messagesLossCount += 1;
			return messagesLossCount;
		}
	}

	/**
	 * Get the total number of input messages.
	 * 
	 * @return total number of input messages
	 */
	public long getMessagesInCount()
	{
		synchronized (inLock)
		{
			return messagesInCount;
		}
	}

	/**
	 * Get the total number of output messages.
	 * 
	 * @return total number of output messages
	 */
	public long getMessagesOutCount()
	{
		synchronized (outLock)
		{
			return messagesOutCount;
		}
	}

	/**
	 * Get the total number of output messages lost.
	 * 
	 * @return total number of output messages lost
	 */
	public long getMessagesLossCount()
	{
		synchronized (lossLock)
		{
			return messagesLossCount;
		}
	}

	/**
	 * Get the total number of input message bytes.
	 * 
	 * @return total number of input message bytes
	 */
	public long getMessagesInBytes()
	{
		synchronized (inLock)
		{
			return messagesInBytes;
		}
	}

	/**
	 * Get the total number of input file bytes.
	 * 
	 * @return total number of input file bytes
	 */
	public long getFileInBytes()
	{
		synchronized (inLock)
		{
			return fileInBytes;
		}
	}
	
	/**
	 * Get the total number of output message bytes.
	 * 
	 * @return total number of output message bytes
	 */
	public long getMessagesOutBytes()
	{
		synchronized (outLock)
		{
			return messagesOutBytes;
		}
	}
	
	/**
	 * Get the total number of output file bytes.
	 * 
	 * @return total number of output file bytes
	 */
	@NoMBean
	public long getFileOutBytes()
	{
		synchronized (outLock)
		{
			return fileOutBytes;
		}
	}
	

	/**
	 * Get the total number of output messages lost bytes.
	 * 
	 * @return total number of output message lost bytes
	 */
	public long getMessagesLossBytes()
	{
		synchronized (lossLock)
		{
			return messagesLossBytes;
		}
	}

	// Per-second rate over a sliding window; each slot keeps a start point and a pending next start point.
	private final long computeRate(int slot, long value)
	{
		long rate = 0;
		long now = System.currentTimeMillis();

		if (windowStartTimes[slot] == -1)
		{
			windowStartTimes[slot] = now;
			windowStartValues[slot] = value;
		}
		else
		{
			long duration = now - windowStartTimes[slot];

			if (duration > 0)
			{
				rate = (long)Math.round(((value - windowStartValues[slot]) * 1000.0) / (double)duration);
			}

			if (pendingTimes[slot] == -1)
			{
				if (now - windowStartTimes[slot] > rateIntervalMillis)
				{
					pendingTimes[slot] = now;
					pendingValues[slot] = value;
				}
			}
			else if (now - pendingTimes[slot] > rateIntervalMillis)
			{
				windowStartTimes[slot] = pendingTimes[slot];
				windowStartValues[slot] = pendingValues[slot];

				pendingTimes[slot] = -1;
				pendingValues[slot] = 0;
			}
		}
		return rate;
	}

	/**
	 * Get the rate that input messages are received in messages/second.
	 * 
	 * @return Input message rate
	 */
	public long getMessagesInCountRate()
	{
		long rate = 0;

		synchronized (inLock)
		{
			rate = computeRate(0, messagesInCount);
		}
		return rate;
	}

	/**
	 * Get the rate that output messages are sent in messages/second.
	 * 
	 * @return output message rate
	 */
	public long getMessagesOutCountRate()
	{
		long rate = 0;

		synchronized (outLock)
		{
			rate = computeRate(1, messagesOutCount);
		}
		return rate;
	}

	/**
	 * Get the rate that output messages are lost in messages/second.
	 * 
	 * @return output message loss rate
	 */
	public long getMessagesLossCountRate()
	{
		long rate = 0;

		synchronized (lossLock)
		{
			rate = computeRate(2, messagesLossCount);
		}
		return rate;
	}

	/**
	 * Get the rate that input message data is received.
	 * 
	 * @return input message data rate
	 */
	public double getMessagesInBytesRate()
	{
		double rate = 0;

		synchronized (inLock)
		{
			rate = computeRate(3, messagesInBytes);
		}
		return rate;
	}

	/**
	 * Get the rate that input file data is received.
	 * 
	 * @return input file data rate
	 */
	public double getFileInBytesRate()
	{
		double rate = 0;

		synchronized (inLock)
		{
			rate = computeRate(6, fileInBytes);
		}
		return rate;
	}

	/**
	 * Get the rate that output message data is sent.
	 * 
	 * @return output message data rate
	 */
	public double getMessagesOutBytesRate()
	{
		double rate = 0;

		synchronized (outLock)
		{
			rate = computeRate(4, messagesOutBytes);
		}
		return rate;
	}

	/**
	 * Get the rate that output file data is sent.
	 * 
	 * @return output file data rate
	 */
	@NoMBean
	public double getFileOutBytesRate()
	{
		double rate = 0;

		synchronized (outLock)
		{
			rate = computeRate(7, fileOutBytes);
		}
		return rate;
	}

	/**
	 * Get the rate that output message data is lost.
	 * 
	 * @return output message loss data rate
	 */
	public double getMessagesLossBytesRate()
	{
		double rate = 0;

		synchronized (lossLock)
		{
			rate = computeRate(5, messagesLossBytes);
		}
		return rate;
	}

	public void dummy()
	{
	}
	
	/**
	 * @return true if debug output is printed.
	 */
	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * @param debugLog true to print debug output.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

}
