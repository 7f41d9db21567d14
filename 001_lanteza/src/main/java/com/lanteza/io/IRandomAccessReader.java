/*
 * Declares what a media reader offers: init with the application instance, stream and path parts,
 * open and close, then seek and read at a byte position, plus existence, size, time and path
 * queries. ScheduledRandomAccessReaderWrapper calls seek before each read of a wrapped reader.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Random access to a media file (local, cached or remote) for the media readers.
 */
public interface IRandomAccessReader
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
	 * The wrapper's readAt treats a return of zero or less as the end of what can be read.
	 */
	public int read(byte[] buffer, int offset, int length);
	public int getDirecton();
	public void setDirecton(int direction);
	public String getBasePath();
	public String getMediaName();
	public String getMediaExtension();
	public String getPath();
}
