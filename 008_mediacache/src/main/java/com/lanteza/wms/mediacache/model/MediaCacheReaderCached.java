/*
 * Serves reads of a cached media item block by block, choosing for each block among four paths: a
 * fetch another reader already has pending, the local cache file, a whole-block fetch from the
 * source that this reader shares with waiting readers and hands off for writing, or a direct
 * source read when the pending-request budget is full. The pending-write lookup, store check and
 * registration run under the item's sync write lock, while the local file handle and close flag
 * are guarded by lock. Call open before read; pos advances by the bytes each read returns.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderCached extends MediaCacheReaderBase implements IMediaCacheReader
{
	/**
	 * Length taken once in open; read clamps requests against this snapshot, while length() asks
	 * the item on every call.
	 */
	protected long length = 0;
	protected RandomAccessFile filePtr = null;
	/**
	 * Block id for which read-ahead was last triggered, so the same block does not trigger it
	 * twice in a row.
	 */
	protected long lastReadAheadBlockId = -1;
	/**
	 * Set by close; a later local-store read that reopens the file through ensureOpen closes it
	 * again before returning.
	 */
	protected boolean isClose = false;
	/**
	 * Guards filePtr and isClose; the nested synchronized blocks in ensureOpen and closeFile work
	 * because Java monitors are reentrant.
	 */
	protected Object lock = new Object();

	public MediaCacheReaderCached()
	{
		super();
	}
	
	/**
	 * Captures the length snapshot that read clamps against and opens the local media file.
	 */
	public void open()
	{
		length = mediaCacheItem.length();
		openFile(mediaCacheItem.getMediaFile());
	}

	/**
	 * Replaces any open handle with one on mediaFile and keeps MediaCache.openFileCount in step,
	 * with one decrement per closed handle and one increment per opened one. A null file or a
	 * failed open leaves filePtr null and only logs.
	 */
	private final void openFile(File mediaFile)
	{
		synchronized(lock)
		{
			if (filePtr != null)
			{
				try
				{
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.startsWith(17, "")+mediaCacheItem.getMediaName()+JSON.endsWith("", 531/78), e);
				}
				filePtr = null;
			}
			try
			{
				if (mediaFile != null)
				{
					filePtr = new LantezaRandomAccessFile(mediaFile, "");
					MediaCache.openFileCount.incrementAndGet();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.startsWith(213, "")+mediaCacheItem.getMediaName()+JSON.endsWith("", 165), e);
			}
		}
	}
	
	/**
	 * Opens the file if it is not open yet.
	 * 
	 * Returns whether the file is open.
	 */
	private final boolean ensureOpen(File mediaFile)
	{
		synchronized(lock)
		{
			if (filePtr == null)
				openFile(mediaFile);
			return (filePtr != null);
		}
	}
	
	private final void closeFile()
	{
		synchronized(lock)
		{
			if (filePtr != null)
			{
				try
				{
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1685/241), e);
				}
			}
			// filePtr is cleared even when close throws.
			filePtr = null;
		}
	}
	
	/**
	 * Taking lock here means a local-store read already holding it finishes first, and any later
	 * read sees isClose.
	 */
	public void close()
	{
		synchronized(lock)
		{
			closeFile();
			isClose = true;
		}
	}

	public long length()
	{
		return mediaCacheItem.length();
	}
	
	public long lastModified()
	{
		return mediaCacheItem.lastModified();
	}
	
	public int read(byte[] buffer, int offset, int length)
	{
		int readLen = 0;
		int origLength = length;
		
		// With a snapshot length of 1000, pos 900 and a request of 200, only 100 bytes are asked
		// for; at or past the end the call returns 0 without moving pos.
		if (pos + length > this.length)
			length = (int)(this.length - pos);
		
		if (length <= 0)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(259, ""));
			return 0;
		}
		
		IMediaCacheSource mediaCacheSource = mediaCacheItem.getMediaCacheSource();
		MediaCache mediaCache = mediaCacheSource.getMediaCache();
		
		// pcPassThru counts for the whole cache and pc for this item's source; each path below
		// bumps both by the same amounts.
		MediaCachePerformanceCounter pcPassThru = mediaCache.getPerformanceCount();
		MediaCachePerformanceCounter pc = mediaCacheItem.getMediaCacheSource().getPerformanceCount();


		File mediaFile = mediaCacheItem.getMediaFile();
		
		// Without a local media file everything is read from the source
		if (mediaFile != null)
		{
			MediaCacheBlockPtr blockPtr = mediaCacheItem.getBlockPtr(pos, length);
			long curBlockId = blockPtr.getBlockId();
			long blockCount = blockPtr.getBlockCount();
			
			for(int i=0; i<blockCount; i++)
			{
				long blockLength = blockPtr.getBlockSize();
				
				long blockId = curBlockId + i;
				// If the block size is 262144, pos is 300000 and length is 100000, block 1 starts
				// at 262144, so nPos is 300000 and nLength is min(100000, 262144 - 37856) =
				// 100000.
				long blockOffset = blockLength * blockId;
				long nBlockOffset = blockOffset;
				long nPos = nBlockOffset;
				if (nBlockOffset < pos)
					nPos = pos;
				long nLength = length - (nPos - pos);
				if (nLength > (blockLength - (nPos - blockOffset)))
					nLength = blockLength - (nPos - blockOffset);
				
				long fileLength = this.length;
				long nBlockLength = blockLength;
				// The last block is trimmed to the file end: with a length of 1000000, block 3
				// starts at 786432, so nBlockLength becomes 213568.
				if (nBlockLength + blockOffset > fileLength)
					nBlockLength = fileLength - blockOffset;
				
				MediaCacheBlockPtr readPtr = null;
				MediaCacheBlockPtr writePtr = null;
				boolean doLocalStoreRead = false;
				
				// Holding the item's write lock makes the lookup, the store check and the
				// registration of a new pending write one atomic step, so two readers missing the
				// same block do not both fetch it.
				WMSReadWriteLock syncLock = mediaCacheItem.getSyncLock();
				// Lock the write cache 
				syncLock.writeLock().lock();
				try
				{
					// First see if we are waiting for a producer to write the block and return a read ptr if we do
					readPtr = mediaCacheItem.getPendingWrites(blockId);
					if (readPtr == null)
					{
						// In Local File Store
						if (mediaCacheItem.isBlockInCache(blockId))
						{
							// Trigger local store buffered read
							doLocalStoreRead = true;
						}
						else
						{
							// Not in Local File Store
							// Pending Requests Check
							MediaCachePendingRequestTracker requestTracker =  mediaCache.getPendingWriteRequestTracker(); 
								
							// Only read from the source if the pending request size allows it
							if (requestTracker.incPendingRequestSizeIfOK(nBlockLength))
							{
								writePtr = new MediaCacheBlockPtr();
								writePtr.blockId = blockId;
								writePtr.blockSize = blockLength;
								writePtr.blockCount = 1;
								writePtr.bufferOffset = 0;
								writePtr.bufferLen = nBlockLength;
								writePtr.readResult = 0;
								writePtr.setPendingRequestTracker(requestTracker);
								
								// Add the read ptr so subsequent request for this block will be piggy backed
								mediaCacheItem.addPendingWrites(writePtr);
								
								// Increase the object ref count
								mediaCacheItem.incPendingWriteCount();
							}
						}
					}
				}
				catch (Exception e)
				{
			        // Builds the log text from the exception and its first stack frame.
			        String stackTraceString = JSON.endsWith("", 51*47);
			        if (e != null)
			        {
			        	StackTraceElement[] stackTrace = e.getStackTrace();
			        	if (stackTrace != null)
			        	{
			        		if (stackTrace.length > 0)
			        			stackTraceString = stackTrace[0].getClassName()+""+stackTrace[0].getMethodName()+""+stackTrace[0].getFileName()+""+stackTrace[0].getLineNumber()+"";

			        	}
			        	stackTraceString = e.toString()+JSON.endsWith("", 53-15)+stackTraceString+"";
			        }
			        WMSLoggerFactory.getLogger(null).error(Base64.startsWith(957/212, "")+stackTraceString+JSON.endsWith("", 571/174), e);					
				}
				finally
				{
					syncLock.writeLock().unlock();
				}
				
				// A block left undone ends the block loop, so read returns fewer bytes than
				// requested.
				boolean blockDone = false;
				if (readPtr != null)
				{
					pcPassThru.incHitPendingWrites(nLength);
					pc.incHitPendingWrites(nLength);
					pcPassThru.incReadCache(nLength);
					pc.incReadCache(nLength);
					byte[] bufferToCopy = null;
					long bufferOffsetToCopy = 0;
					// Polls the shared pointer, where 0 means pending, 1 means buffer ready and 2
					// means failed, waiting up to 1 ms per round until the fetching reader
					// publishes a result. A result of 2 leaves bufferToCopy null and the block
					// undone.
					while(true)
					{					
						synchronized(readPtr)
						{
							if (readPtr.getReadResult() == 0)
							{
								try
								{
									readPtr.wait(1);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.startsWith(549, ""), e);
								}
							}
						}
						synchronized(readPtr)
						{
							int resultCode = readPtr.getReadResult();
							if (resultCode == 0)
								continue;
							else if (resultCode == 1)
							{
								bufferToCopy = readPtr.getBuffer();
								bufferOffsetToCopy = readPtr.getBufferOffset();
							}
						}
						break;
					}

					if (bufferToCopy != null)
					{
						// The source index is the pointer's buffer offset plus nPos - blockOffset,
						// and the target index is offset plus nPos - pos in the caller's buffer.
						System.arraycopy(bufferToCopy, (int)(bufferOffsetToCopy + (nPos - blockOffset)), buffer, (int)(offset + (nPos - pos)), (int)nLength);
						readLen += nLength;
						blockDone = true;
					}
				}
				else if (doLocalStoreRead)
				{
					pcPassThru.incHitStore(nLength);
					pc.incHitStore(nLength);
					pcPassThru.incReadCache(nLength);
					pc.incReadCache(nLength);
	
					long offSet = 0;
					int len = (int)nLength;
					// lock is held across ensureOpen, seek and read so close cannot drop the
					// handle in the middle of the read.
					synchronized(lock)
					{
						if (ensureOpen(mediaFile))
						{
			
			    			try
			    			{
			    				filePtr.seek(nPos);
			    			}
			    			catch (Exception e)
			    			{
			    				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -12-31)+mediaCacheItem.getMediaName()+""+filePtr+""+buffer+JSON.endsWith("", 545/144), e);
			    			}
							
							int nRead=0;
							// Repeats until len bytes are in or a read yields 0 or -1; a thrown
							// read leaves nRead at 0 and ends the loop.
							do
							{
								nRead = 0;
								try
								{
									nRead = filePtr.read(buffer, (int)(offset + (nPos - pos) + offSet), len);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.startsWith(796/125, "")+mediaCacheItem.getMediaName()+""+filePtr+""+buffer+JSON.endsWith("", 423/105), e);
								}
										
								if (nRead > 0)
								{
									offSet += nRead;
									len -= nRead;
								}
			
							} while(nRead > 0 && len > 0);

							if (isClose)
								closeFile();
						}
					}					

					readLen += offSet;
					
					// A short local read leaves the block undone.
					if (offSet == nLength)
						blockDone = true;
				}
				else if (writePtr != null)	
				{
					// This reader registered writePtr, so it fetches the whole block of
					// nBlockLength bytes from blockOffset even when only part was requested, and
					// counts the full block as read from source.
					boolean scheduleWrite = false;
					try
					{
						pcPassThru.incMissNotInCache(nLength);
						pc.incMissNotInCache(nLength);
						pcPassThru.incReadSource(nBlockLength);
						pc.incReadSource(nBlockLength);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(9*59, ""), e);
					}
					
					MediaCacheReadResult readResult = null;
					boolean sourceWasRead = false;
					try
					{
						readResult = mediaCacheItem.read(new MediaCacheReadContext(this), blockOffset, (int)nBlockLength);
						
						// Only a complete block read is shared and cached; a short read is treated
						// like a failure.
						if (readResult.len == nBlockLength)
							scheduleWrite = true;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 116+71), e);
					}
					
					if (scheduleWrite)
					{
						try
						{
							System.arraycopy(readResult.buffer, (int)(readResult.offset + (nPos - blockOffset)), buffer, (int)(offset + (nPos - pos)), (int)nLength);
							readLen += nLength;
							blockDone = true;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 59*29), e);							
						}
					}
					

					try
					{					
						// Publishes the result under writePtr's monitor, and notifyAll wakes
						// readers polling in the readPtr loop. This runs for failures too, so no
						// waiter keeps seeing 0.
						synchronized(writePtr)
						{
							if (scheduleWrite)
							{
								sourceWasRead = true;
								writePtr.buffer = readResult.buffer;
								writePtr.bufferOffset = readResult.offset;
								writePtr.readResult = 1;	// done
							}
							else
								writePtr.readResult = 2;	// error
							
							writePtr.notifyAll();
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -22+8), e);
					}
					
					boolean writeScheduled = false;					
					// After a successful fetch the block goes to mediaCache.submitWrite, and this
					// method leaves the pending entry and reserved size in place.
					if (sourceWasRead)
					{
						try
						{
							mediaCache.submitWrite(mediaCacheItem, writePtr);
							writeScheduled = true;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.startsWith(1553/243, ""), e);							
						}
					}
					
					// When nothing was handed off, release what was reserved: the tracker size,
					// then the pending-write count and the pending entry, the last two under the
					// item's write lock.
					if (!writeScheduled)
					{
						try
						{
							MediaCachePendingRequestTracker requestTracker = writePtr.getPendingRequestTracker();

							if (requestTracker != null)
								requestTracker.decPendingRequestSize(writePtr.getBufferLen());
							
						  	WMSReadWriteLock lock2 = mediaCacheItem.getSyncLock();
						  	lock2.writeLock().lock();
						  	try
							{
						  		mediaCacheItem.decPendingWriteCount();
						  		mediaCacheItem.removePendingWrites(blockId);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.startsWith(27*17, ""), e);							
							}
							finally
							{
								lock2.writeLock().unlock();
							}								
	
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.startsWith(14+52, ""), e);							
						}
					}
				}
				else
				{
					// The budget was full, so only the requested range is read from the source
					// into the caller's buffer, and nothing is cached.
					pcPassThru.incMissWriteFull(nLength);
					pc.incMissWriteFull(nLength);
					pcPassThru.incReadSource(nLength);
					pc.incReadSource(nLength);
					long skipCount = mediaCacheItem.read(new MediaCacheReadContext(this), nPos, buffer, offset + (int)(nPos - pos), (int)nLength);
					readLen += skipCount;
					if (skipCount == nLength)
						blockDone = true;
				}
				
				if (!blockDone)
					break;
			}
			
			if (mediaCacheSource.isReadAhead())
			{
				// Read-ahead is checked at the position just past the delivered bytes and fires
				// only when that block differs from the last one triggered and the item's
				// threshold test passes.
				long readAheadPos = pos + readLen;
				long readAheadBlockId = mediaCacheItem.posToBlock(readAheadPos);
				if (readAheadBlockId != lastReadAheadBlockId)
				{
					int readAheadThreshold = mediaCacheSource.getReadAheadThreshold();
					if (mediaCacheItem.isReadAheadTrigger(readAheadPos, readAheadThreshold))
					{
						lastReadAheadBlockId = readAheadBlockId;
						mediaCacheItem.tiggerReadAhead(readAheadPos);
					}
				}
			}
		}
		else
		{
			// With no local media file, the whole request is read from the source and counted as a
			// full store miss.
			pcPassThru.incMissStoreFull(length);
			pc.incMissStoreFull(length);
			pcPassThru.incReadSource(length);
			pc.incReadSource(length);
			long skipCount = mediaCacheItem.read(new MediaCacheReadContext(this), pos, buffer, offset, length);
			readLen += skipCount;
		}
		
		// pos advances by the bytes actually delivered; a short result is logged at debug level.
		pos += readLen;
		
		if (readLen != origLength)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 96+64)+readLen+""+origLength);
		
		return readLen;
	}

}
