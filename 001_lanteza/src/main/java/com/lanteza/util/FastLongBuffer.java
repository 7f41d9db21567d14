package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A sample table too large to hold: it stays in the file (totalSize bytes from the reader's start position) and
 * is read through a window of bufferSize bytes. generateIndex keeps the first value of each window, so
 * search finds the last entry whose first field is at most a value (the sync sample before a sample).
 */
public class FastLongBuffer extends FastLongDirect
{
	protected int bufferSize = 64 * 1024;
	protected IRandomAccessReader reader = null;
	protected long readerStartPos = 0;
	protected long totalSize = 0;
	protected long windowStart = -1;
	protected int windowLen = 0;
	protected long[] index = null;

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long readerStartPos)
	{
		this.readerStartPos = readerStartPos;
	}

	public void setTotalSize(long totalSize)
	{
		this.totalSize = totalSize;
	}

	public void setData(byte[] data)
	{
		super.setData(data);
		windowStart = 0;
		windowLen = data.length;
		totalSize = data.length;
	}

	public void allocateBuffer()
	{
		int size = Math.max(entrySize, bufferSize - (bufferSize % entrySize));
		data = new byte[size];
		windowStart = -1;
		windowLen = 0;
	}

	public int size()
	{
		return (int)(totalSize / entrySize);
	}

	protected synchronized long readValue(long byteOffset)
	{
		if (byteOffset < windowStart || byteOffset + dataSize > windowStart + windowLen)
			loadWindow(byteOffset - (byteOffset % data.length));
		return BufferUtils.byteArrayToLong(data, (int)(byteOffset - windowStart), dataSize);
	}

	private void loadWindow(long start)
	{
		int len = (int)Math.min(data.length, totalSize - start);
		synchronized (reader)
		{
			long pos = reader.getFilePointer();
			reader.seek(readerStartPos + start);
			int read = 0;
			while (read < len)
			{
				int count = reader.read(data, read, len - read);
				if (count <= 0)
					break;
				read += count;
			}
			reader.seek(pos);
		}
		windowStart = start;
		windowLen = len;
	}

	public synchronized void generateIndex()
	{
		int entriesPerWindow = data.length / entrySize;
		int windows = (size() + entriesPerWindow - 1) / entriesPerWindow;
		index = new long[windows];
		for (int i = 0; i < windows; i++)
			index[i] = getLong(i * entriesPerWindow, 0);
	}

	public synchronized int search(long value)
	{
		int lo = 0;
		int hi = size() - 1;
		if (index != null)
		{
			int entriesPerWindow = data.length / entrySize;
			int window = 0;
			while (window + 1 < index.length && index[window + 1] <= value)
				window++;
			lo = window * entriesPerWindow;
			hi = Math.min(hi, lo + entriesPerWindow - 1);
		}
		int found = -1;
		while (lo <= hi)
		{
			int mid = (lo + hi) >>> 1;
			if (getLong(mid, 0) <= value)
			{
				found = mid;
				lo = mid + 1;
			}
			else
				hi = mid - 1;
		}
		return found;
	}
}
