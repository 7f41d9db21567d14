/*
 * Declares a writer that parallels IRandomAccessReader: the same init, open, close, seek and file
 * queries, with write in place of read. It also takes the client and stream IO counters that
 * ITrackRandomAccessReaderPerformance offers readers.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Random access writing of a media file.
 */
public interface IRandomAccessWriter2
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public boolean exists();
	public long lastModified();
	public long length();
	public long getFilePointer();
	public void seek(long pos);
	/**
	 * write returns no count, so a short write cannot be seen through this method.
	 */
	public void write(byte[] buffer, int offset, int length);
	public int getDirecton();
	public void setDirecton(int direction);
	public String getBasePath();
	public String getMediaName();
	public String getMediaExtension();
	public String getPath();
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter);
	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter);
}
