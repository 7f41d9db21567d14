package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * A reader that counts its reads into the stream's and the client's IO counters.
 */
public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter);
	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter);
}
