package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a text file with FileReader, which decodes with the platform default charset. Every use of
 * fileReader is under fileLock.
 */
public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> logClass = DirectTextFileReader.class;
	
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;

	protected Object fileLock = new Object();
	protected FileReader fileReader = null;

	public DirectTextFileReader()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;

		this.basePath = basePath;
		this.mediaName = mediaName;
		// The path comes from basePath and mediaName alone, not from the stream.
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}

	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			// Reopening closes the current reader first, so reading starts again at the beginning.
			if (fileReader != null)
				close();

			fileReader = new FileReader(file);
		}
	}

	public int read(char cbuf[], int off, int len) throws IOException
	{
		synchronized (fileLock)
		{
			// Returns 0 while closed, not the -1 end-of-stream value.
			if (fileReader == null)
				return 0;

			return fileReader.read(cbuf, off, len);
		}
	}

	public boolean ready() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader == null)
				return false;

			return fileReader.ready();
		}
	}

	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader != null)
				fileReader.close();
			fileReader = null;
		}
	}

	public boolean isOpen()
	{
		synchronized (fileLock)
		{
			return fileReader != null;
		}
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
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
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(45 * 47, "/%62\n'-#-%(*o"), e);
		}
		// Gives 0 on failure, the same value File.lastModified gives for a missing file.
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
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(63 * 41, "{}w}ot="), e);
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}
}
