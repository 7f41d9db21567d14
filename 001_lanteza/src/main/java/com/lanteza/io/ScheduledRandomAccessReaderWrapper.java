/*
 * Keeps two blocks of the wrapped reader's data: the current one that read copies from, and an
 * ahead block filled by a background task. When pos leaves the current block, fill waits for any
 * pending fetch, then either swaps the ahead block in or reads a block synchronously at pos. After
 * each read, if too few bytes remain, scheduleAhead queues the next block on the IO scheduler or
 * runs it inline. The ahead fields are guarded by aheadLock, and every seek and read of the
 * wrapped reader locks the reader itself.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered reading over a random access reader. The buffer holds readAheadSize bytes; once fewer than
 * readAheadTrigger bytes are left in it, the next block is read ahead on the virtual host's IO scheduler.
 * As an InputStream it feeds decoders (-1 at the end of the file).
 */
public class ScheduledRandomAccessReaderWrapper extends InputStream implements IRandomAccessReader
{
	private IMediaStream stream = null;
	private IRandomAccessReader reader = null;
	private int readAheadSize = 0;
	/**
	 * With 0 no read ahead is ever scheduled, since the bytes left in a block cannot go below 0.
	 */
	private int readAheadTrigger = 0;

	/**
	 * seek moves only this, and a block is reused when the new position still falls inside it.
	 */
	private long pos = 0;
	private byte[] buffer = null;
	private long bufferStart = 0;
	private int bufferLen = 0;

	private Object aheadLock = new Object();
	private byte[] aheadBuffer = null;
	private long aheadStart = -1;
	private int aheadLen = 0;
	private boolean aheadPending = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		this.stream = stream;
		this.reader = reader;
		// A size of 0 or less falls back to 64 KiB.
		this.readAheadSize = readAheadSize > 0 ? readAheadSize : 64 * 1024;
		this.readAheadTrigger = readAheadTrigger;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
	}

	public void open() throws IOException
	{
		if (!reader.isOpen())
			reader.open();
		// Waits so that a running fetch cannot publish a block after the reset, then drops any
		// ahead block; the arrays are kept for reuse.
		waitForAhead();
		synchronized (aheadLock)
		{
			aheadStart = -1;
			aheadLen = 0;
		}
		bufferLen = 0;
		bufferStart = 0;
		pos = 0;
	}

	public void close() throws IOException
	{
		waitForAhead();
		bufferLen = 0;
		reader.close();
	}

	private void waitForAhead()
	{
		synchronized (aheadLock)
		{
			while (aheadPending)
			{
				try
				{
					aheadLock.wait();
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait early, so the caller may go on while the fetch is
					// still running.
					break;
				}
			}
		}
	}

	private int readAt(long start, byte[] dest, int len)
	{
		// The background fetch and a synchronous fill share the wrapped reader, so their seek and
		// read pairs must not interleave.
		synchronized (reader)
		{
			reader.seek(start);
			int total = 0;
			while (total < len)
			{
				int n = reader.read(dest, total, len - total);
				if (n <= 0)
					break;
				total += n;
			}
			return total;
		}
	}

	private void fill()
	{
		waitForAhead();
		synchronized (aheadLock)
		{
			// The ahead block is used only if it covers pos; the old current array becomes the
			// spare, so the two arrays trade places instead of new ones being made.
			if (aheadStart >= 0 && pos >= aheadStart && pos < aheadStart + aheadLen)
			{
				byte[] old = buffer;
				buffer = aheadBuffer;
				bufferStart = aheadStart;
				bufferLen = aheadLen;
				aheadBuffer = old;
				aheadStart = -1;
				return;
			}
		}
		if (buffer == null)
			buffer = new byte[readAheadSize];
		bufferStart = pos;
		// A bufferLen of 0 here means there is no more data at pos.
		bufferLen = readAt(pos, buffer, readAheadSize);
	}

	private void scheduleAhead()
	{
		final long start = bufferStart + bufferLen;
		synchronized (aheadLock)
		{
			// Nothing to do if a fetch is running, the block at start is already fetched, or start
			// is at or past the end of the file.
			if (aheadPending || aheadStart == start || start >= reader.length())
				return;
			aheadPending = true;
			aheadStart = -1;
		}
		Runnable task = new Runnable()
		{
			public void run()
			{
				// fill waits on aheadPending before swapping, so this spare array is not in use
				// while the task writes into it.
				byte[] dest = aheadBuffer;
				if (dest == null)
					dest = new byte[readAheadSize];
				int len = readAt(start, dest, readAheadSize);
				synchronized (aheadLock)
				{
					aheadBuffer = dest;
					aheadStart = start;
					aheadLen = len;
					aheadPending = false;
					aheadLock.notifyAll();
				}
			}
		};
		IOScheduler scheduler = null;
		MediaStreamMap streamMap = stream == null ? null : stream.getStreams();
		IVHost vhost = streamMap == null ? null : streamMap.getVHost();
		// Without a stream, stream map, virtual host or scheduler the fetch runs on the caller's
		// thread, and read blocks for it.
		if (vhost != null)
			scheduler = vhost.getIOScheduler();
		if (scheduler != null)
			scheduler.executeRaw(task);
		else
			task.run();
	}

	public int read(byte[] dest, int offset, int length)
	{
		int total = 0;
		while (length > 0)
		{
			if (pos < bufferStart || pos >= bufferStart + bufferLen)
			{
				fill();
				if (bufferLen <= 0)
					break;
			}
			int count = (int)Math.min(length, bufferStart + bufferLen - pos);
			System.arraycopy(buffer, (int)(pos - bufferStart), dest, offset, count);
			pos += count;
			offset += count;
			length -= count;
			total += count;
		}
		// Example: size 65536, trigger 16384; reading the block at 0 up to pos 50000 leaves 15536
		// bytes, so the block at 65536 is fetched and swapped in when pos reaches it.
		if (bufferLen > 0 && bufferStart + bufferLen - pos < readAheadTrigger)
			scheduleAhead();
		// -1 only when bytes were asked for and none were copied; a request for 0 bytes returns 0.
		return total == 0 && length > 0 ? -1 : total;
	}

	public int read() throws IOException
	{
		byte[] one = new byte[1];
		return read(one, 0, 1) == 1 ? (one[0] & 0xff) : -1;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = pos < 0 ? 0 : pos;
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	public long length()
	{
		return reader.length();
	}

	public int getDirecton()
	{
		return reader.getDirecton();
	}

	public void setDirecton(int direction)
	{
		reader.setDirecton(direction);
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public String getPath()
	{
		return reader.getPath();
	}
}
