package com.lanteza.wms.mediacache.model;

/**
 * A run of blocks of a cache item and, once read from the source, the buffer that holds them.
 * readResult: 0 while the read is pending, 1 when the buffer holds the data, 2 when the read failed.
 */
public class MediaCacheBlockPtr
{
	public long blockId = 0;
	public long blockSize = 0;
	public long blockCount = 0;
	public byte[] buffer = null;
	public long bufferOffset = 0;
	public long bufferLen = 0;
	public int readResult = 0;
	private MediaCachePendingRequestTracker pendingRequestTracker = null;

	public long getBlockId()
	{
		return blockId;
	}

	public long getBlockSize()
	{
		return blockSize;
	}

	public long getBlockCount()
	{
		return blockCount;
	}

	public long getBlockOffset()
	{
		return blockId * blockSize;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public long getBufferOffset()
	{
		return bufferOffset;
	}

	public long getBufferLen()
	{
		return bufferLen;
	}

	public int getReadResult()
	{
		return readResult;
	}

	public MediaCachePendingRequestTracker getPendingRequestTracker()
	{
		return pendingRequestTracker;
	}

	public void setPendingRequestTracker(MediaCachePendingRequestTracker pendingRequestTracker)
	{
		this.pendingRequestTracker = pendingRequestTracker;
	}
}
