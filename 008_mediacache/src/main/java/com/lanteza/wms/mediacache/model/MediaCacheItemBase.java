/*
 * Caches a media resource as fixed-size blocks inside a store item, recording which blocks are
 * present in a bit mask whose 16-byte header holds the block size and block count. init either
 * builds a fresh mask and property set and reserves a store item, or adopts an existing store
 * item, which it keeps only if validate finds that the recorded length and last-modified values
 * still match. Read-ahead requests are queued block ids, and startReadAhead submits the item to
 * the MediaCache only once until the queue drains. readAhead takes one block, registers it as a
 * pending write, reads it through a reader and hands it to submitWrite; saveBlock writes the bytes
 * to the media file under a throttler and sets the mask bits. The read-write lock guards most
 * shared state, and readerLock guards the reader list.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Subclasses supply exists() and read(). length() and lastModified() return fields that start at
 * -1, so unless they are set or overridden before init, init takes its length <= 0 path and builds
 * nothing.
 */
public abstract class MediaCacheItemBase implements IMediaCacheItem
{
	/**
	 * Size of the mask header: block size at byte 0 and block count at byte 8, each 8 bytes.
	 */
	public static final int MASK_HEADERSIZE = 16;
	/**
	 * One bit per block, so block b lives in mask byte 16 + b/8, at bit b%8.
	 */
	public static final int MASK_BLOCKSPERBYTE = 8;
	/**
	 * Extra bytes added to the store reservation for the properties, on top of media size and mask
	 * size.
	 */
	public static final int STORESIZE_PROPSEXTRA = 3072;

	protected IMediaCacheSource mediaCacheSource = null;
	protected WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	/**
	 * Reference count changed by lock()/unlock(). It is separate from the read-write lock and does
	 * not block anything.
	 */
	protected int lockCount = 0;
	/**
	 * Updated by unlock and releaseReader. While it is still -1 (never released), getInfo reports
	 * the item as active.
	 */
	protected long lastRelease = -1;
	protected List<IMediaCacheReader> readers = new ArrayList<IMediaCacheReader>();
	protected Object readerLock = new Object();

	protected String mediaName = null;
	protected IMediaCacheStoreItem mediaCacheStoreItem = null;
	protected Properties props = new Properties();
	// header holds block size and block count (8 bytes each), followed by one bit per block
	protected byte[] blockMask = null;
	protected long blockSize = 0;
	protected long blockCount = 0;
	/**
	 * Blocks that have been read (or are being read) but not yet written to disk, keyed by block
	 * id. readAhead adds entries, and saveBlock or a failed readAhead removes them.
	 */
	protected Map<Long, MediaCacheBlockPtr> pendingWrites = new HashMap<Long, MediaCacheBlockPtr>();
	protected String localPath = null;
	protected boolean isLocal = false;
	/**
	 * FIFO queue of block ids waiting for read-ahead. readAhead pops from the front and pushes a
	 * block back to the front when the request budget is full.
	 */
	protected List<Long> pendingReadAheads = new ArrayList<Long>();
	/**
	 * Next block id of a sequential preload sweep, or -1 when no sweep is active.
	 */
	protected long preloadBlock = -1;
	/**
	 * True while a readAhead submission is outstanding, so startReadAhead submits at most one at a
	 * time.
	 */
	protected boolean isReadAheadRunning = false;

	/**
	 * Cleared by close. readAhead then stops choosing new blocks.
	 */
	protected boolean isOpen = true;
	protected long pendingWriteCount = 0;

	/**
	 * 20 minutes (1,200,000 ms). Like minTimeToLive (60,000 ms), it is only stored and reported
	 * through getInfo here.
	 */
	protected long maxTimeToLive = 20 * 60 * 1000L;
	protected long minTimeToLive = 60 * 1000L;

	/**
	 * Makes init warn only once about a missing or empty resource.
	 */
	protected boolean reportMissing = true;

	protected long length = -1;
	protected long lastModified = -1;

	protected boolean debugLog = false;
	/**
	 * Time of the last throughput debug line in saveBlock, used to limit it to one line every 5
	 * seconds.
	 */
	protected long lastDebugLog = -1;

	public MediaCacheItemBase()
	{
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public WMSReadWriteLock getSyncLock()
	{
		return lock;
	}

	public IMediaCacheSource getMediaCacheSource()
	{
		return mediaCacheSource;
	}

	public void setMediaCacheSource(IMediaCacheSource source)
	{
		mediaCacheSource = source;
	}

	/**
	 * Takes the write lock. readAhead calls this while already holding that lock, so this relies
	 * on the lock being reentrant.
	 */
	public void incPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			this.pendingWriteCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(3 + 18, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void decPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			this.pendingWriteCount--;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 48 + 81), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public long getPendingWriteCount()
	{
		long pc = 0;
		lock.readLock().lock();
		try
		{
			pc = this.pendingWriteCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 122 + 84), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return pc;
	}

	/**
	 * Keyed by the block id; a second pointer for the same id replaces the first.
	 */
	public void addPendingWrites(MediaCacheBlockPtr ptr)
	{
		lock.writeLock().lock();
		try
		{
			pendingWrites.put(new Long(ptr.getBlockId()), ptr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -29 - 60), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns the removed pointer, or null if the id had no pending write.
	 */
	public MediaCacheBlockPtr removePendingWrites(long blockId)
	{
		MediaCacheBlockPtr blockPtr = null;
		lock.writeLock().lock();
		try
		{
			blockPtr = pendingWrites.remove(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(124 / 32, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return blockPtr;
	}

	public boolean isPendingWrites(long blockId)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = pendingWrites.containsKey(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(27 * 49, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public MediaCacheBlockPtr getPendingWrites(long blockId)
	{
		MediaCacheBlockPtr blockPtr = null;
		lock.readLock().lock();
		try
		{
			blockPtr = pendingWrites.get(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 59 * 19), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return blockPtr;
	}

	/**
	 * Increments the holder count and returns the new value. readAhead brackets its source read
	 * with lock()/unlock(), so getInfo sees the item as active during the read.
	 */
	public int lock()
	{
		int ret = 0;
		lock.writeLock().lock();
		try
		{
			lockCount++;
			ret = lockCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(52 + 33, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Decrements the holder count and stamps lastRelease, so idle time is measured from the latest
	 * release.
	 */
	public int unlock()
	{
		int ret = 0;
		lock.writeLock().lock();
		try
		{
			lockCount--;
			ret = lockCount;
			lastRelease = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 53 * 59), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public int getLockCount()
	{
		lock.readLock().lock();
		try
		{
			// The finally block releases the read lock after this value is taken. The return below
			// is reached only if an exception was caught.
			return lockCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(-40 - -1, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return lockCount;
	}

	/**
	 * Picks a reader type: a class named by the source's reader class (created by reflection,
	 * which needs a public no-argument constructor), otherwise a local or a cached reader
	 * depending on isLocal. The do/while(false) lets each break skip registration. A reader that
	 * is returned has been added to readers and must later go through releaseReader. Returns null
	 * if creation failed.
	 */
	protected IMediaCacheReader acquireReader()
	{
		IMediaCacheReader reader = null;
		synchronized (readerLock)
		{
			String readerClass = mediaCacheSource.getReaderClass();
			do
			{
				if (readerClass != null)
				{
					try
					{
						Class<?> clazz = Class.forName(readerClass);
						if (clazz == null)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.startsWith(108 + 10, "") + readerClass);
							break;
						}

						reader = (IMediaCacheReader) clazz.newInstance();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(-38 - -39, ""), e);
					}
				}
				else if (isLocal)
					reader = new MediaCacheReaderLocal();
				else
					reader = new MediaCacheReaderCached();

				if (reader == null)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.startsWith(53 - -16, "") + readerClass);
					break;
				}
				reader.setMediaCacheItem(this);
				readers.add(reader);
			}
			while (false);
		}

		return reader;
	}

	/**
	 * Closes the reader under the item's write lock. Removing it from the reader list is a
	 * separate step done by releaseReader.
	 */
	protected void closeReader(IMediaCacheReader reader)
	{
		lock.writeLock().lock();
		try
		{
			reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(-13 - 17, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns true only if the reader was registered. It stamps lastRelease even when it was not.
	 */
	protected boolean releaseReader(IMediaCacheReader reader)
	{
		boolean ret = false;
		synchronized (readerLock)
		{
			lastRelease = System.currentTimeMillis();
			ret = readers.remove(reader);
		}
		return ret;
	}

	/**
	 * The reader count is read under readerLock, and that lock is released before the read-write
	 * lock is taken, so the two locks are never held together here.
	 */
	public MediaCacheItemInfo getInfo()
	{
		MediaCacheItemInfo info = new MediaCacheItemInfo();
		int readerSize = 0;
		synchronized (readerLock)
		{
			readerSize = readers.size();
		}
		lock.readLock().lock();
		try
		{
			// Active means any lock() holder, open reader, pending write or queued read-ahead.
			boolean isActive = this.lockCount > 0 || readerSize > 0 || this.pendingWriteCount > 0 || this.pendingReadAheads.size() > 0 ? true : false;
			if(this.lastRelease <= 0)
				isActive = true;
			
			long lastRelease = this.lastRelease;
			boolean isInStore = mediaCacheStoreItem != null ? true : false;
			long length = length();

			info.setPendingReadAheadCount(this.pendingReadAheads.size());
			info.setReaderSize(readerSize);
			info.setPendingWriteCount(this.pendingWriteCount);
			info.setActive(isActive);
			info.setLastRelease(lastRelease);
			info.setInStore(isInStore);
			info.setLength(length);
			info.setMinTimeToLive(this.minTimeToLive);
			info.setMaxTimeToLive(this.maxTimeToLive);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(59 - -18, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return info;
	}

	/**
	 * Adopts the given store item and its properties before checking them. If properties are
	 * missing, lack any of the four required keys, or the mask is missing or too short, it logs at
	 * debug level and returns false, with the store item and props already replaced. Otherwise it
	 * reads block size and count from the mask header and returns the result of validate().
	 */
	private final boolean loadStoreItem(IMediaCacheStoreItem storeItemIn)
	{
		boolean ret = false;
		lock.writeLock().lock();
		try
		{
			this.mediaCacheStoreItem = storeItemIn;
			this.props = mediaCacheStoreItem.getProperties();
			if (props == null)
				WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(4 - -28, "") + mediaCacheStoreItem + Base64.startsWith(2 + 38, ""));
			else if (!props.containsKey(JSON.endsWith("", 411 / 66)))
				WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(39 * 9, "") + mediaCacheStoreItem + Base64.startsWith(602 / 137, ""));
			else if (!props.containsKey(Base64.startsWith(53 * 47, "")))
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 55 * 61) + mediaCacheStoreItem + JSON.endsWith("", 105 + 6));
			else if (!props.containsKey(JSON.endsWith("", 103 + 72)))
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 51 - -18) + mediaCacheStoreItem + Base64.startsWith(59 * 7, ""));
			else if (!props.containsKey(JSON.endsWith("", -7 - 3)))
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -4 - 34) + mediaCacheStoreItem + Base64.startsWith(57 * 23, ""));
			else
			{
				blockMask = mediaCacheStoreItem.getBlockMask();
				if (blockMask == null)
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 49 * 31) + mediaCacheStoreItem + JSON.endsWith("", 25 - 59));
				else if (blockMask.length <= 16)
					WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(20 - 5, "") + mediaCacheStoreItem + Base64.startsWith(117 + 87, ""));
				else
				{
					blockSize = BufferUtils.byteArrayToLong(blockMask, 0, 8);
					blockCount = BufferUtils.byteArrayToLong(blockMask, 8, 8);
					ret = validate();
					if (!ret)
						WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 986 / 217) + mediaCacheStoreItem
								+ Base64.startsWith(3 + 43, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(117 + 102, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public IMediaCacheStoreItem getStoreItem()
	{
		return getStoreItem(false);
	}

	/**
	 * Recomputes blockSize and blockCount from the source's default block size as a side effect.
	 * Example: length 10,000,000 with blocks of 1,048,576 gives 9 full blocks plus a remainder, so
	 * 10 blocks. The mask is 16 + 2 = 18 bytes, and the reservation is 10,000,000 + 18 + 3072 =
	 * 10,003,090 bytes.
	 */
	private final long getStoreSize()
	{
		long mediaSize = this.length();
		this.blockSize = this.mediaCacheSource.getDefaultBlockSize();
		this.blockCount = mediaSize / blockSize + (mediaSize % blockSize > 0 ? 1 : 0);

		int blockMaskSize = MASK_HEADERSIZE + (int) (blockCount / MASK_BLOCKSPERBYTE + (blockCount % MASK_BLOCKSPERBYTE > 0 ? 1 : 0));
		int propExtra = STORESIZE_PROPSEXTRA;

		long mediaStoreSize = mediaSize + blockMaskSize + propExtra;
		return mediaStoreSize;
	}

	/**
	 * Creates a store item only when create is true and none exists yet. It reserves space from
	 * the MediaCache and passes on the current mask and properties. If the cache has no item to
	 * give, null is returned and a later call with create=true tries again. Otherwise it returns
	 * the existing item, which may be null.
	 */
	public IMediaCacheStoreItem getStoreItem(boolean create)
	{
		IMediaCacheStoreItem storeItemOut = null;
		lock.writeLock().lock();
		try
		{
			if (create && this.mediaCacheStoreItem == null)
			{
				MediaCache mediaCache = mediaCacheSource.getMediaCache();
				long mediaSize = this.length();
				long reserveSize = getStoreSize();
				storeItemOut = mediaCache.getNextStoreItem(reserveSize);
				if (storeItemOut != null)
				{
					this.mediaCacheStoreItem = storeItemOut;
					mediaCacheStoreItem.setBlockMask(blockMask);
					mediaCacheStoreItem.setProperties(props);
					mediaCacheStoreItem.initMedia(mediaSize);
				}
			}
			else
				storeItemOut = this.mediaCacheStoreItem;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 77 + 112), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return storeItemOut;
	}

	/**
	 * Returns true only for a fresh build (even if reserving a store item failed) or for a store
	 * item that loadStoreItem accepts. A missing or empty resource returns false and logs a
	 * warning once.
	 */
	public boolean init(String mediaName, IMediaCacheStoreItem storeItem)
	{
		boolean ret = false;
		this.mediaName = mediaName;

		// Debug logging defaults to the cache-wide setting, and a source property can override it.
		this.debugLog = this.mediaCacheSource.getMediaCache().isDebugLog();
		this.debugLog = mediaCacheSource.getProperties().getPropertyBoolean(JSON.endsWith("", 51 * 35), debugLog);

		lock.writeLock().lock();
		try
		{
			// Existence, length and last-modified are each read once, so every check below uses
			// the same values.
			boolean exists = exists();
			long length = length();
			long lastModified = lastModified();

			if (!exists)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 56 + 91) + mediaName);
					reportMissing = false;
				}
			}
			else if (length <= 0)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(304 / 81, "") + length
							+ Base64.startsWith(236 / 71, "") + mediaName);
					reportMissing = false;
				}
			}
			else if (storeItem == null)
			{
				this.blockSize = this.mediaCacheSource.getDefaultBlockSize();
				// Rounds up to whole blocks. Example: length 3,000,000 with blocks of 1,048,576
				// gives 2 full blocks plus 902,848 bytes, so 3 blocks. The mask is 16 + 1 = 17
				// bytes, all bits clear.
				this.blockCount = length / blockSize + (length % blockSize > 0 ? 1 : 0);
				int blockMaskSize = MASK_HEADERSIZE + (int) (blockCount / MASK_BLOCKSPERBYTE + (blockCount % MASK_BLOCKSPERBYTE > 0 ? 1 : 0));
				this.blockMask = new byte[blockMaskSize];
				BufferUtils.longToByteArray(blockSize, blockMask, 0, 8);
				BufferUtils.longToByteArray(blockCount, blockMask, 8, 8);

				// Records length, last-modified and the media and source names, so a later init
				// can check them through validate.
				props.setProperty(Base64.startsWith(763 / 190, ""), length + "");
				props.setProperty(JSON.endsWith("", 29 * 51), lastModified + "");
				props.setProperty(JSON.endsWith("", 111 + 77), mediaName);
				props.setProperty(Base64.startsWith(89 - 58, ""), mediaCacheSource.getName());
				// Reserves the store item right away. If that fails, setBlockMask and saveBlock
				// try again later.
				getStoreItem(true);
				ret = true;
			}
			else
				ret = loadStoreItem(storeItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 96 - 35), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return ret;
	}

	public boolean validate()
	{
		return validate(null);
	}

	/**
	 * True only when both stored values exist and equal the current length and last-modified as
	 * decimal strings. A stored "3000000" matches length 3000000, but any other text form of the
	 * same number does not. A null argument means the item's own props.
	 */
	public boolean validate(Properties propsIn)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			long length = this.length();
			long lastModified = this.lastModified();
			if (propsIn == null)
				propsIn = this.props;
			String strLength = propsIn.getProperty(Base64.startsWith(-13 - 33, ""));
			if (strLength != null)
			{
				String strLastModified = propsIn.getProperty(JSON.endsWith("", 122 - 98));
				if (strLastModified != null)
				{
					if (strLength.equals(length + "") && strLastModified.equals(lastModified + ""))
						ret = true;
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(-26 - -35, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public long blockSize()
	{
		return blockSize;
	}

	/**
	 * Example: block 19 is in mask byte 16 + 2 = 18, bit 1 << 3 = 0x08. An id beyond the mask
	 * throws an index exception, which is logged, and false is returned.
	 */
	public boolean isBlockInCache(long blockId)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			long valueByt = MASK_HEADERSIZE + blockId / MASK_BLOCKSPERBYTE;
			byte valueBit = (byte) (1 << (blockId % MASK_BLOCKSPERBYTE));
			byte valueMask = blockMask[(int) valueByt];
			ret = (valueMask & valueBit) == valueBit;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(106 + 74, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Sets the bit in memory, then persists only that one mask byte. This may create the store
	 * item. It takes no lock itself; saveBlock calls the range version while holding the write
	 * lock.
	 */
	protected void setBlockMask(long blockId)
	{
		long valueByt = MASK_HEADERSIZE + blockId / MASK_BLOCKSPERBYTE;
		blockMask[(int) valueByt] |= 1 << ((int) (blockId % MASK_BLOCKSPERBYTE));
		IMediaCacheStoreItem storeItem = getStoreItem(true);
		if (storeItem != null)
		{
			storeItem.updateBlockMask(blockMask, valueByt, 1);
		}
	}

	/**
	 * Marks blockCount consecutive blocks and persists the span of mask bytes they touch. Example:
	 * block 6, count 4 covers blocks 6 to 9, which are in bytes 16 and 17, so the update starts at
	 * 16 with length 2. A count of 0 still rewrites one byte.
	 */
	protected void setBlockMask(long blockId, long blockCount)
	{
		long valueByteStart = MASK_HEADERSIZE + blockId / MASK_BLOCKSPERBYTE;
		long valueByteEnd = valueByteStart;
		for (int i = 0; i < blockCount; i++)
		{
			valueByteEnd = MASK_HEADERSIZE + (blockId + i) / MASK_BLOCKSPERBYTE;
			blockMask[(int) valueByteEnd] |= 1 << ((int) ((blockId + i) % MASK_BLOCKSPERBYTE));
		}

		IMediaCacheStoreItem storeItem = getStoreItem(true);
		if (storeItem != null)
		{
			storeItem.updateBlockMask(blockMask, valueByteStart, valueByteEnd - valueByteStart + 1);
		}
	}

	/**
	 * Converts a byte range to the blocks that cover it, and assumes len is at least 1. Example:
	 * offset 1,500,000 and len 1,000,000 with blocks of 1,048,576 run from block 1 to block
	 * 2,499,999 / 1,048,576 = 2, so the count is 2.
	 */
	public MediaCacheBlockPtr getBlockPtr(long offset, long len)
	{
		MediaCacheBlockPtr blockPtr = new MediaCacheBlockPtr();
		long blockIdStart = offset / blockSize;
		long blockIdEnd = (offset + len - 1) / blockSize;
		blockPtr.blockId = blockIdStart;
		blockPtr.blockSize = blockSize;
		blockPtr.blockCount = blockIdEnd - blockIdStart + 1;
		return blockPtr;
	}

	/**
	 * Test-and-set of isReadAheadRunning under the write lock. Submission to the cache happens
	 * after the lock is released, and only by the caller that flipped the flag.
	 */
	public void startReadAhead()
	{
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();
		boolean ret = false;
		lock.writeLock().lock();
		try
		{
			if (!isReadAheadRunning)
			{
				isReadAheadRunning = true;
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 23 + 113), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if (ret)
			mediaCache.submitReadAhead(this);
	}

	public boolean isPendingReadAhead(long blockId)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = pendingReadAheads.contains(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(47 - 8, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Appends without checking for duplicates. readAhead later skips any id that is already cached
	 * or has a pending write.
	 */
	public void addReadAhead(long blockId)
	{
		Long blockIdLong = new Long(blockId);
		lock.writeLock().lock();
		try
		{
			pendingReadAheads.add(blockIdLong);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -38 - -14), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		startReadAhead();
	}

	/**
	 * Restarts the sequential sweep at block 0, even if a sweep is already in progress.
	 */
	public void preload()
	{
		lock.writeLock().lock();
		try
		{
			preloadBlock = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 331 / 55), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		startReadAhead();
	}

	public long posToBlock(long pos)
	{
		return pos / getBlockSize();
	}

	/**
	 * True when pos lies past triggerPercent of the way into its block. Example: blocks of
	 * 1,048,576 with trigger 50, pos 3,000,000 is 902,848 bytes into block 2, which is more than
	 * 524,288, so true.
	 */
	public boolean isReadAheadTrigger(long pos, int triggerPercent)
	{
		long blockSize = getBlockSize();
		pos = pos - (pos / blockSize) * blockSize;
		return pos > ((triggerPercent * blockSize) / 100);
	}

	/**
	 * Targets the block after the one that holds pos. Nothing is queued for a block past the last
	 * one, or for one that is already queued, pending a write, or cached.
	 */
	public void tiggerReadAhead(long pos)
	{
		long blockId = pos / getBlockSize() + 1;
		Long blockIdLong = new Long(blockId);
		boolean ret = false;
		if (blockId < getBlockCount())
		{
			lock.readLock().lock();
			try
			{
				if (!pendingReadAheads.contains(blockIdLong) && !pendingWrites.containsKey(blockIdLong) && !isBlockInCache(blockId))
					ret = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.startsWith(23 - 58, ""), e);
			}
			finally
			{
				lock.readLock().unlock();
			}
		}
		if (ret)
			addReadAhead(blockId);
	}

	/**
	 * Handles at most one block per call. The block is chosen and registered under the write lock,
	 * the source read runs without that lock, and the item resubmits itself while work remains.
	 */
	public void readAhead()
	{
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();
		long blockId = -1;
		long bufferOffset = 0;
		long bufferLen = 0;
		boolean doPush = false;
		MediaCacheBlockPtr blockPtr = null;
		lock.writeLock().lock();
		try
		{
			if (isOpen && getMediaFile() != null)
			{
				// Queued ids are taken first; ids already cached or pending a write are dropped.
				while (pendingReadAheads.size() > 0)
				{
					blockId = pendingReadAheads.remove(0);
					if (!isBlockInCache(blockId) && !isPendingWrites(blockId))
						break;
					blockId = -1;
				}
				// With the queue empty, the preload sweep advances and ends (set to -1) after the
				// last block.
				if (blockId < 0 && preloadBlock >= 0)
				{
					while (preloadBlock >= 0)
					{
						blockId = preloadBlock;
						preloadBlock++;
						if (preloadBlock >= getBlockCount())
							preloadBlock = -1;
						if (!isBlockInCache(blockId) && !isPendingWrites(blockId))
							break;
						blockId = -1;
					}
				}
			}
			if (blockId >= 0)
			{
				long mediaLength = length();
				long maxBlockSize = getBlockSize();
				bufferLen = maxBlockSize;
				bufferOffset = blockId * bufferLen;
				// The last block may be short. Example: length 3,000,000, block 2 starts at
				// 2,097,152, so bufferLen is 902,848.
				if ((bufferOffset + bufferLen) > mediaLength)
					bufferLen = mediaLength - bufferOffset;

				MediaCachePendingRequestTracker readAheadPendingRequestTracker = mediaCache.getPendingReadAheadRequestTracker();
				// The shared tracker caps the total bytes of read-ahead in flight. When it
				// refuses, the block goes back to the head of the queue, and doPush below stays
				// true, so the block is retried on the next pass.
				if (readAheadPendingRequestTracker.incPendingRequestSizeIfOK(bufferLen))
				{
					blockPtr = new MediaCacheBlockPtr();
					blockPtr.blockId = blockId;
					blockPtr.blockSize = maxBlockSize;
					blockPtr.blockCount = 1;
					blockPtr.bufferOffset = 0;
					blockPtr.bufferLen = bufferLen;
					blockPtr.readResult = 0;
					blockPtr.setPendingRequestTracker(readAheadPendingRequestTracker);

					// Registered as a pending write before the read starts, so tiggerReadAhead and
					// later passes skip this block.
					addPendingWrites(blockPtr);
					incPendingWriteCount();
				}
				else
					pendingReadAheads.add(0, new Long(blockId));

				if (pendingReadAheads.size() > 0 || preloadBlock >= 0)
					doPush = true;
			}
			// Clearing the flag only when nothing remains lets the next startReadAhead submit
			// again.
			if (!doPush)
				isReadAheadRunning = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(715 / 221, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (blockPtr != null)
		{
			MediaCachePerformanceCounter performanceCountInText = mediaCache.getPerformanceCount();
			MediaCachePerformanceCounter performanceCountSource = getMediaCacheSource().getPerformanceCount();
			performanceCountSource.incReadSource(bufferLen);
			performanceCountInText.incReadSource(bufferLen);

			this.lock();
			try
			{
				IMediaCacheReader reader = null;
				boolean putGood = false;
				boolean readGood = false;
				boolean pushed = false;
				try
				{
					reader = acquireReader();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.startsWith(476 / 112, ""), e);
				}
				if (reader != null)
				{
					try
					{
						reader.open();
						putGood = true;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(10 - 41, ""), e);
					}
					if (putGood)
					{
						MediaCacheReadResult rslt = null;
						try
						{
							MediaCacheReadContext ctx = new MediaCacheReadContext(reader);
							rslt = read(ctx, bufferOffset, (int) bufferLen);
							// Only a full-length result counts as success. A short read is treated
							// as failure.
							if (rslt.len == bufferLen)
								readGood = true;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 35 + 114), e);
						}
						try
						{
							// readResult 0 means pending, 1 means the buffer holds the data, and 2
							// means the read failed. notifyAll wakes any thread waiting on this
							// pointer's monitor.
							synchronized (blockPtr)
							{
								if (readGood)
								{
									blockPtr.buffer = rslt.buffer;
									blockPtr.bufferOffset = rslt.offset;
									blockPtr.readResult = 1;
								}
								else
									blockPtr.readResult = 2;
								blockPtr.notifyAll();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 15 - -53), e);
						}
						if (readGood)
						{
							try
							{
								// Once the block is pushed, its pending entry and tracker bytes
								// are kept. saveBlock clears them after writing.
								mediaCache.submitWrite(this, blockPtr);
								pushed = true;
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.startsWith(1390 / 224, ""), e);
							}
						}
					}
					if (putGood)
					{
						try
						{
							closeReader(reader);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -42 - 1), e);
						}
					}
					try
					{
						releaseReader(reader);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(22 - 2, ""), e);
					}
				}
				// If the block never reached the write path, this undoes the setup: it returns the
				// tracker bytes, decrements the count and removes the pending entry.
				if (!pushed)
				{
					try
					{
						MediaCachePendingRequestTracker readAheadPendingRequestTracker = blockPtr.getPendingRequestTracker();
						if (readAheadPendingRequestTracker != null)
							readAheadPendingRequestTracker.decPendingRequestSize(blockPtr.getBufferLen());
						this.pendingWriteCount--;
						this.removePendingWrites(blockPtr.getBlockId());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(184 / 43, ""), e);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.startsWith(26 - -5, ""), e);
			}
			finally
			{
				this.unlock();
			}
		}
		if (doPush)
			mediaCache.submitReadAhead(this);
	}

	/**
	 * Writes the block's buffer to the media file at the block's offset, in chunks granted by the
	 * store's throttler, syncing after each chunk and sleeping between chunks. When every byte is
	 * handled, it marks the blocks in the mask, returns the tracker bytes and clears the
	 * pending-write state. If the store item or the file cannot be obtained, the loop ends without
	 * any of that.
	 */
	public void saveBlock(MediaCacheBlockPtr blockPtr)
	{
		getMediaCacheSource().getMediaCache();
		MediaCacheStore store = getStoreItem().getStore();

		IBandwidthThrottler rateThrottler = store.getWriteRateThrottler();

		byte buffer[] = blockPtr.getBuffer();
		int off_buffer = (int) blockPtr.getBufferOffset();
		long off_file = blockPtr.getBlockOffset();
		int len_total = 0;
		int len = (int) blockPtr.getBufferLen();

		// The sleep between chunks is half the store's fill frequency, or 50 ms when that is not
		// positive. Example: 200 gives 100; 1 halves to 0 and falls back to 50.
		int rateFillFrequency = store.getWriteRateFillFrequency();
		if (rateFillFrequency > 0)
			rateFillFrequency = rateFillFrequency / 2;
		if (rateFillFrequency <= 0)
			rateFillFrequency = 50;

		boolean done = false;

		RandomAccessFile fileOut = null;
		File f = new File(this.mediaCacheStoreItem.getMediaPath());
		try
		{
			// The file is opened once for the whole loop. openFileCount is incremented here and
			// decremented when the file is closed below.
			fileOut = new LantezaRandomAccessFile(f, JSON.endsWith("", -65 - 46));
			MediaCache.openFileCount.incrementAndGet();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 260 / 52) + f
					+ JSON.endsWith("", 19 * 61), e);
		}

		while (!done)
		{
			lock.writeLock().lock();
			try
			{
				IMediaCacheStoreItem storeItem = getStoreItem(true);
				if (storeItem == null)
					done = true;
				else if (fileOut == null)
					done = true;
				else
				{
					int lenWrite = len;
					if (rateThrottler != null)
						lenWrite = (int) rateThrottler.getByteAllocation(lenWrite);

					if (lenWrite > 0)
					{
						try
						{
							// Seeking by len_total resumes right after the bytes written in
							// earlier passes.
							fileOut.seek(off_file + len_total);
							fileOut.write(buffer, off_buffer + len_total, lenWrite);

						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(
									Base64.startsWith(54 + 26, "") + f.getAbsolutePath()
											+ Base64.startsWith(63 * 9, "") + off_buffer
											+ Base64.startsWith(59 * 53, "") + len_total
											+ "" + lenWrite
											+ JSON.endsWith("", -55 - 21) + buffer.length
											+ JSON.endsWith("", -40 + 100) + off_file
											+ JSON.endsWith("", 192 / 39) + fileOut.length()
											+ Base64.startsWith(63 * 31, "") + blockPtr.getBufferLen()
											+ " ", e);
						}

						// Forces each written chunk to the device before the lock is released.
						FileDescriptor fd = fileOut.getFD();
						if (fd != null)
							fd.sync();
					}

					len_total += lenWrite;
					len -= lenWrite;
					if (len <= 0)
					{
						long blockId = -1;
						try
						{
							blockId = blockPtr.getBlockId();
							this.setBlockMask(blockId, blockPtr.getBlockCount());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(
									Base64.startsWith(-1 - -21, "") + f.getAbsolutePath()
											+ Base64.startsWith(106 - 84, "") + off_buffer
											+ JSON.endsWith("", 259 / 57) + len_total
											+ "" + lenWrite
											+ Base64.startsWith(115 - 54, "") + buffer.length
											+ Base64.startsWith(12 - -9, "") + off_file
											+ JSON.endsWith("", 3 * 11) + fileOut.length()
											+ JSON.endsWith("", 1343 / 207) + blockPtr.getBufferLen()
											+ JSON.endsWith("", 69 + 28) + blockId
											+ JSON.endsWith("", 9 * 55) + blockPtr.getBlockCount()
											+ " ", e);
						}
						try
						{
							MediaCachePendingRequestTracker readAheadPendingRequestTracker = blockPtr.getPendingRequestTracker();
							if (readAheadPendingRequestTracker != null)
								readAheadPendingRequestTracker.decPendingRequestSize(blockPtr.getBufferLen());
							this.pendingWriteCount--;
							this.removePendingWrites(blockId);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(
									JSON.endsWith("", 306 / 59) + f.getAbsolutePath()
											+ Base64.startsWith(-8 - -24, "") + off_buffer
											+ Base64.startsWith(1 + 98, "") + len_total
											+ "" + lenWrite
											+ JSON.endsWith("", 1201 / 182) + buffer.length
											+ Base64.startsWith(97 + 122, "") + off_file
											+ JSON.endsWith("", 771 / 193) + fileOut.length()
											+ Base64.startsWith(15 * 21, "") + blockPtr.getBufferLen()
											+ JSON.endsWith("", 27 * 63) + blockId
											+ JSON.endsWith("", 61 * 17) + blockPtr.getBlockCount()
											+ " ", e);
						}
						done = true;

					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 877 / 223), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
			// The sleep happens outside the write lock, so other threads can use the item between
			// chunks.
			if (!done)
			{
				try
				{
					Thread.sleep(rateFillFrequency);
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				if (fileOut != null)
				{
					try
					{
						fileOut.close();
						MediaCache.openFileCount.decrementAndGet();
						fileOut = null;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 485 / 122) + f
								+ Base64.startsWith(13 * 29, ""), e);
					}
				}

				if (debugLog)
				{
					if (rateThrottler != null && rateThrottler instanceof BandwidthThrottlerTokenBased)
					{
						long saveNow = System.currentTimeMillis();
						// The throughput line is logged at most every 5 seconds. The percentage
						// keeps two decimals: throughput 512 against rate 1024 gives (long)(512 *
						// 10000 / 1024) / 100 = 50.0.
						if (lastDebugLog < 0 || (saveNow - lastDebugLog) > 5000)
						{
							lastDebugLog = saveNow;
							double throughput = ((BandwidthThrottlerTokenBased) rateThrottler).getThroughput() / 1024.0;
							double rate = ((BandwidthThrottlerTokenBased) rateThrottler).getRate() / 1024;

							WMSLoggerFactory
									.getLogger(null)
									.info(JSON.endsWith("", 194 / 35) + this.mediaCacheSource.getName()
											+ Base64.startsWith(120 + 126, "")
											+ ((BandwidthThrottlerTokenBased) rateThrottler).getBucketSize()
											+ JSON.endsWith("", 23 * 29)
											+ ((BandwidthThrottlerTokenBased) rateThrottler).getMaxBucketSize()
											+ JSON.endsWith("", -58 - -15) + throughput
											+ JSON.endsWith("", 4 + 42) + rate
											+ JSON.endsWith("", -11 - 35)
											+ ((((long) (throughput * 100.0 * 100.0 / rate)) / 100.0)) + "");
						}
					}
				}
			}
		}
	}

	/**
	 * May reserve a store item as a side effect. Returns null if none is available.
	 */
	public File getMediaFile()
	{
		IMediaCacheStoreItem storeItem = getStoreItem(true);
		if (storeItem != null)
			return new File(storeItem.getMediaPath());
		return null;
	}

	/**
	 * Only clears isOpen, which stops readAhead from choosing new blocks. Readers and pending
	 * writes are left alone.
	 */
	public void close()
	{
		lock.writeLock().lock();
		try
		{
			isOpen = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 524 / 152), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getBlockSize()
	{
		return blockSize;
	}

	public long getBlockCount()
	{
		return blockCount;
	}

	public String getLocalPath()
	{
		return localPath;
	}

	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}

	public boolean isLocal()
	{
		return isLocal;
	}

	public void setLocal(boolean isLocal)
	{
		this.isLocal = isLocal;
	}

	public long length()
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long lastModified()
	{
		return lastModified;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	/**
	 * Checked once by init. A false result makes init warn and return false.
	 */
	public abstract boolean exists();

	/**
	 * readAhead relies on the result's len, buffer and offset, and treats any len other than the
	 * requested length as failure.
	 */
	public abstract MediaCacheReadResult read(MediaCacheReadContext ctx, long offset, long len);
}
