package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class MediaCacheRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	private IOPerformanceCounter streamIOCounter = null;
	private IOPerformanceCounter clientIOCounter = null;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected int direction = 1;
	
	protected MediaCache mediaCache = null;
	private IMediaCacheItem item = null;
	private IMediaCacheReader reader = null;
	private boolean opened = false;
	
	private long mediaLength = 0;
	
	private String contextMediaName = null; 

	/**
	 * Initializes the reader and acquires a media cache reader for the media.
	 *
	 * @param appInstance
	 *            the app instance
	 * @param stream
	 *            the stream
	 * @param basePath
	 *            the base path
	 * @param mediaName
	 *            the media name
	 * @param mediaExtension
	 *            the media extension
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.fullPath = this.basePath + "" + this.mediaName;
		if (mediaCache == null)
			mediaCache = MediaCacheImpl.getMediaCache(appInstance);
		if (mediaCache != null)
		{
			contextMediaName = mediaCache.getMediaNameFromContext(appInstance, stream, basePath, mediaName, mediaExtension);
			acquireMediaReader();
		}
	}
	
	private final void acquireMediaReader()
	{
		if (contextMediaName != null)
		{
			reader = mediaCache.acquireReader(contextMediaName);
			if (reader != null)
			{
				item = reader.getMediaCacheItem();
				mediaLength = reader.length();
			}
		}
	}

	/**
	 * Opens the reader.
	 *
	 * @throws IOException
	 *             if the media is missing or does not exist
	 */
	public void open() throws IOException
	{
		if (item == null || reader == null)
		{	
			acquireMediaReader();
		}
		if (item == null)
			throw new IOException(JSON.endsWith("", 11 - -43) + mediaName);
		if (!item.exists())
			throw new IOException(Base64.startsWith(-10 + 15, "") + mediaName);		
		opened = true;
	}

	/**
	 * Releases the media cache reader.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void close() throws IOException
	{
		if (item != null && reader != null)
		{
			mediaCache.releaseReader(reader);
		}
		item = null;
		reader = null;
		opened = false;
	}

	/**
	 * Returns true if the reader is open.
	 * 
	 * @return true if the reader is open
	 */
	public boolean isOpen()
	{
		return opened;
	}

	/**
	 * Returns true if a media cache reader was acquired.
	 * 
	 * @return true if a media cache reader was acquired
	 */
	public boolean exists()
	{
		return reader != null ? true : false;
	}

	/**
	 * Returns the base path passed to init
	 * 
	 * @return the base path
	 */
	public String getBasePath()
	{
		return basePath;
	}

	/**
	 * Returns the direction.
	 * 
	 * @return the direction
	 */
	public int getDirecton()
	{
		return direction;
	}

	/**
	 * Sets the media direction associated with the stream. 
	 * 
	 * @param direction
	 *            stream direction
	 */
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	/**
	 * Returns the media extension passed to init
	 * 
	 * @return the media extension
	 */
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	/**
	 * Returns the media name passed to init
	 * 
	 * @return the media name
	 */
	public String getMediaName()
	{
		return this.mediaName;
	}

	/**
	 * Returns the full file path passed to init.
	 * 
	 * @return the full file path
	 */
	public String getPath()
	{
		return fullPath;
	}

	/**
	 * Returns the last modified date of the media
	 * 
	 * @return the last modified date
	 */
	public long lastModified()
	{
		return reader != null ? reader.lastModified() : 0;
	}

	/**
	 * Returns the length of the media
	 * 
	 * @return the length of the media
	 */
	public long length()
	{
		return reader != null ? reader.length() : 0;
	}

	/**
	 * Seeks to a specific offset in the media
	 * 
	 * @param offset
	 *            the offset to seek to
	 */
	public void seek(long offset)
	{
		if (offset < 0)
			offset = 0;
		if (reader != null)
			reader.seek(offset);
	}

	/**
	 * Returns the current offset in the media
	 * 
	 * @return the current offset in the media
	 */
	public long getFilePointer()
	{
		return reader != null ? reader.getFilePointer() : 0;
	}

	/**
	 * Reads len bytes from the current offset into b at bOff.
	 * 
	 * @param b
	 *            destination byte[]
	 * @param bOff
	 *            destination offset
	 * @param len
	 *            length of data to transfer
	 * @return number of bytes read
	 */
	public int read(byte[] b, int bOff, int len)
	{
		if (!isOpen())
			return 0;
		int bytesRead = 0;
		if (reader != null)
		{
			if (reader.getFilePointer()+len > mediaLength)
				len = (int)(mediaLength - reader.getFilePointer());
			
			if (len > 0)
			{
				bytesRead = reader.read(b, bOff, len);
				if (streamIOCounter != null)
					streamIOCounter.incrementFileIn(bytesRead);
				if (clientIOCounter != null)
					clientIOCounter.incrementFileIn(bytesRead);
			}
		}
		return bytesRead;
	}

	/**
	 * Sets the client IO tracker.
	 * 
	 * @param ioCounter
	 *            the new client IO tracker
	 */
	public void setClientIOTracker(IOPerformanceCounter ioCounter)
	{
		this.clientIOCounter = ioCounter;
	}

	/**
	 * Sets the stream IO tracker.
	 * 
	 * @param ioCounter
	 *            the new stream IO tracker
	 */
	public void setStreamIOTracker(IOPerformanceCounter ioCounter)
	{
		this.streamIOCounter = ioCounter;
	}
}
