package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes a text file with FileWriter, using the platform default charset. Every use of fileWriter
 * is under fileLock.
 */
public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> logClass = DirectTextFileWriter.class;

	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;

	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	protected boolean append = false;

	public DirectTextFileWriter()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;

		this.basePath = basePath;
		this.mediaName = mediaName;
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}

	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			// Reopening closes the current writer first, which flushes what it buffered.
			if (fileWriter != null)
				close();

			// append is read only here, so setAppend takes effect on the next open. When it is
			// false, an existing file is truncated.
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileWriter != null)
				fileWriter.close();
			fileWriter = null;
		}
	}

	public boolean isOpen()
	{
		synchronized (fileLock)
		{
			return fileWriter != null;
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
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("oevrJgmcmehj/", 235 / 62), e);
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
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(44 - -43, ";=7=/4}"), e);
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}

	public void write(byte[] buffer, int offset, int length)
	{
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void write(char[] cbuf) throws IOException
	{
		// A null array throws NullPointerException here, before the delegated method's catch.
		write(cbuf, 0, cbuf.length);
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				// Writes made while closed are dropped without notice. Write errors are logged,
				// not thrown, despite the throws clause.
				if (fileWriter != null)
				{
					fileWriter.write(cbuf, off, len);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("Kycwp`Asol_swyJlv4$0m37/3-i", 49 - 2), e);
		}
	}

	public void write(String str) throws IOException
	{
		// A null string throws NullPointerException here, before the delegated method's catch.
		write(str, 0, str.length());
	}

	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				if (fileWriter != null)
				{
					fileWriter.write(str, off, len);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("Bnzli\u007fXhv{Vx~vCg\u007fc}k4lntjz ", 1544 / 230), e);
		}
	}

}
