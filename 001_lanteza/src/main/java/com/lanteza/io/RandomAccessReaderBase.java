/*
 * Stores the init arguments and a read position for subclasses and implements the position,
 * direction and name accessors of IRandomAccessReader. open, close, read, length and the other
 * file queries are left to the subclass; here pos is moved only by seek.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Base of a random access reader that keeps its own read position (pos); the subclass opens, sizes and reads.
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected long pos = 0;
	/**
	 * Starts at 1; this class only stores it.
	 */
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		// Negative positions clamp to 0, e.g. seek(-5) leaves pos at 0; no upper bound is checked
		// against the file length.
		this.pos = pos < 0 ? 0 : pos;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getPath()
	{
		// Returns the media name alone, without basePath or extension.
		return mediaName;
	}
}
