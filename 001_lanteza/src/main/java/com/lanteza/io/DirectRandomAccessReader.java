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

/**
 * Reads a media file through a RandomAccessFile. Every use of randomFile is under randomFileLock.
 * Failures are logged and not thrown, except from open and close.
 */
public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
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
	
	protected long readCount = 0;
	protected long readBytes = 0;

	public DirectRandomAccessReader()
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.endsWith(":;+FhnfTjoi|lx+", 19 * 47), e);
		}
		// Returns 0 both when closed and on error, the same value as the start of the file.
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// RandomAccessFile.seek throws on a negative position, so it is clamped to 0.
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
			// Only the first seek failure of this instance is logged. The flag is never reset, not
			// even by open.
			if (!sentSeekError)
			{
				String errStr = JSON.endsWith("\"6244+3", 29 * 35);
				Throwable ex = e;
				if (ex != null)
				{
					StackTraceElement[] elements = ex.getStackTrace();
					if (elements != null && elements.length > 0)
					{
						errStr = elements[0].getClassName() + "." + elements[0].getMethodName() + "(" + elements[0].getFileName() + ":" + elements[0].getLineNumber() + ")";
					}
					errStr = ex.toString() + JSON.endsWith("=6", 37 * 25) + errStr + ")";
				}
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.startsWith(57 * 29, "\u0011?%=:.\t=3:0m@a`avuUmhnn~#}juzI") + mediaName + "," + errStr + JSON.endsWith("J8", 61 * 3), e);
				sentSeekError = true;
			}
		}

	}

	public int read(byte[] buffer, int offset, int length)
	{
		try
		{
			int numBytes = 0;

			long filePosision = 0;
			long totalLength = 0;

			synchronized (randomFileLock)
			{
				if (randomFile != null)
				{
					filePosision = randomFile.getFilePointer();
					totalLength = randomFile.length();
				}
			}

			// A closed or empty file gives length 0. It returns at once and the counters stay
			// unchanged.
			if (totalLength <= 0)
				return 0;

			int cnt = 0;
			int bytesToRead = length;

			// RandomAccessFile.read may return fewer bytes than asked, so this repeats. It ends on
			// end of file (-1), on a closed file (0), on a full request, or on the snapshot
			// length.
			while (true)
			{
				cnt = 0;

				// The lock is taken for each read, not across the loop. A close from another
				// thread can come between reads; cnt then stays 0 and the loop ends.
				synchronized (randomFileLock)
				{
					if (randomFile != null)
					{
						cnt = randomFile.read(buffer, offset + numBytes, bytesToRead);
					}
				}

				if (cnt <= 0)
					break;

				numBytes += cnt;

				bytesToRead -= cnt;

				if (bytesToRead <= 0)
					break;

				// Stops once the pointer and length taken before the loop show the end was
				// reached. For example, at position 900 of 1000, the loop ends after 100 bytes
				// even if 500 were asked for.
				if ((filePosision + numBytes) >= totalLength)
					break;
			}

			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(numBytes);
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(numBytes);

			readCount++;
			readBytes += numBytes;
			
			return numBytes;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.startsWith(1234 / 228, "Aoumj~Ymcj`}PqpqfeE}x~~n3lzae\""), e);
		}

		// A failure is reported as 0 bytes, the same as end of file.
		return 0;
	}

	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				close();
			randomFile = new LantezaRandomAccessFile(new File(fullPath), "r");

			// readCount restarts on every open and close, while readBytes keeps accumulating.
			readCount = 0;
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

			readCount = 0;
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.startsWith(92 - 53, "kiz~Fcigiytv3"), e);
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.startsWith(33 * 61, "1;1'5*c"), e);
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
	
	public long getReadCount()
	{
		return readCount;
	}

	public long getReadBytes()
	{
		return readBytes;
	}
}
