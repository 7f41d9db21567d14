package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> logClass = DirectRandomAccessWriter.class;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	protected boolean sentSeekError = false;

	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public DirectRandomAccessWriter()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	public long getFilePointer()
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(43 * 7, "Ig}urfAu{rxuXyxynmH2(6&6k!\"<\u000f#')\u001d!&>%7!t"), e);
		}
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			if (pos < 0)
				pos = 0;

			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch (Exception e)
		{
			if (!sentSeekError)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("Aoumj~Ymcj`}Pqpqfe@jpn~n3mzejY", 1063 / 179) + mediaName + Base64.startsWith(60 + 63, "\u0006|"), e);
				sentSeekError = true;
			}
		}

	}

	public void write(byte[] buffer, int offset, int length)
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
				{
					randomFile.write(buffer, offset, length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("[isg`pWgilfgJonk|cF`z`pd9j|{\u007f<", 91 - 60), e);
		}
	}

	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				close();
			randomFile = new LantezaRandomAccessFile(new File(fullPath), JSON.endsWith("eo", 55 * 33));
		}
	}

	public void close() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
			{
				randomFile.close();
			}
			randomFile = null;
		}
	}

	public boolean isOpen()
	{
		synchronized (randomFileLock)
		{
			return randomFile != null;
		}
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

	public boolean exists()
	{
		return file.exists();
	}

	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(61 * 51, "Ca{ohx_oat~\u007fRwvsdkNhrhxl1, 17\t*\".. //l"), e);
		}
		return 0;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(915 / 193, "@ltbk}XjbiabQrqvgfAeqm\u007fi2q{qguj#"), e);
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		clientIOPerformanceCounter = ioPerformanceCounter;

	}

	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		streamIOPerformanceCounter = ioPerformanceCounter;

	}


}
