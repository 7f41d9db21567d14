/*
 * Keeps a thread-safe registry of media cache items, keyed by media name, and ties them to the
 * sources that create them and the stores that hold them on disk. acquireReader creates or finds
 * an item and hands out readers; releaseReader returns them. The submit methods queue write and
 * read-ahead tasks on two thread pools. gc evicts idle items, oldest release first, and deletes
 * their store files. init must run after the setters for pool sizes, pending limits, properties
 * and context mapper class, because it reads them once.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCache 
{
	/**
	 * Stored and exposed through its getter and setter; nothing in this class reads it to schedule
	 * gc.
	 */
	private int gcFrequency = 10000;
	/**
	 * Read only in init, so changing it afterwards does not resize the running pool.
	 */
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * Evaluated in int arithmetic: 200 * 1024 * 1024 = 209,715,200, which fits in an int before
	 * widening to long. It feeds the write tracker when init runs.
	 */
	private long maxPendingWriteRequestSize = 200 * 1024 * 1024;		// 200MB  
	private long maxPendingReadAheadRequestSize = 100 * 1024 * 1024;	// 100MB
	/**
	 * Fully qualified class name, loaded by reflection in initContextMapper. The setter turns
	 * blank input into null, so a blank value skips loading.
	 */
	private String contextMapperClassStr = null;
	
	/**
	 * init reads three boolean flags from here. Replace it with setProperties before init, or the
	 * defaults below stay in force.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * Guarded by itemLock, not by a lock of its own, so source lookups and item creation stay
	 * consistent with cacheItems.
	 */
	private MediaCacheSources sources = new MediaCacheSources();
	private MediaCacheStores stores = new MediaCacheStores();

	/**
	 * Both executor references are read and written only under executorLock. They are null before
	 * init and after shutdown.
	 */
	private ThreadPoolExecutor writerExecutor = null;
	private ThreadPoolExecutor readAheadExecutor = null;
	/**
	 * A key mapped to null is a placeholder meaning another thread is creating that item. Callers
	 * must tell containsKey apart from a null get.
	 */
	private Map<String, IMediaCacheItem> cacheItems = new HashMap<String, IMediaCacheItem>();
	/**
	 * Guards cacheItems and sources, and is the monitor that waiting acquireReader calls sleep on.
	 */
	private Object itemLock = new Object();
	/**
	 * Serializes gc and clearAll so two eviction passes cannot close and delete the same items at
	 * once.
	 */
	private Object gcLock = new Object();
	private Object storeLock = new Object();
	private Object executorLock = new Object();

	private MediaCachePerformanceCounter performanceCounter = new MediaCachePerformanceCounter();
	/**
	 * Both trackers are built in init, so these getters return null until then.
	 */
	private MediaCachePendingRequestTracker pendingWriteRequestTracker = null;
	private MediaCachePendingRequestTracker pendingReadAheadRequestTracker = null;
	
	private List<IMediaCacheSourceNotify> sourceListeners = new ArrayList<IMediaCacheSourceNotify>(); 
	private List<IMediaCacheStoreNotify> storeListeners = new ArrayList<IMediaCacheStoreNotify>();
	private IMediaCacheContextMapper contextMapper = null;
	/**
	 * Names marked by flushItemFromCache and guarded by its own monitor. gc gives these items a
	 * zero release time so they are evicted first, then removes each name once its store file is
	 * deleted.
	 */
	private Set<String> flushedItemNames = new HashSet<String>();

	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	private boolean debugLog = false;
	
	/**
	 * Sets up the context mapper, the executors, the pending-request trackers and the
	 * name-escaping flags. Call it once, before any submitWrite, submitReadAhead or
	 * getMediaNameFromContext.
	 */
	public void init()
	{
		initContextMapper();
		
		synchronized(executorLock)
		{
			// Core and maximum sizes are equal and the queue is unbounded, so each pool keeps
			// exactly that many threads and queues the excess tasks. The 3000 ms keep-alive only
			// applies to threads above core, so it has no effect here.
			this.writerExecutor = new ThreadPoolExecutor(cacheWriterPoolSize, cacheWriterPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			this.readAheadExecutor = new ThreadPoolExecutor(cacheReadAheadPoolSize, cacheReadAheadPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}

		// The limit is copied when the tracker is built. Calling setMaxPendingWriteRequestSize
		// after init does not reach the tracker.
		pendingWriteRequestTracker = new MediaCachePendingRequestTracker(maxPendingWriteRequestSize);
		pendingWriteRequestTracker.setDebugLog(isDebugLog());
		pendingWriteRequestTracker.setContextStr(Base64.startsWith(50 - 18, ""));
		
		pendingReadAheadRequestTracker = new MediaCachePendingRequestTracker(maxPendingReadAheadRequestSize);
		pendingReadAheadRequestTracker.setDebugLog(isDebugLog());
		pendingReadAheadRequestTracker.setContextStr(Base64.startsWith(63 * 27, ""));
		
		// Each flag takes its value from properties when present, else keeps its current field
		// value, so a setter called before init supplies the default.
		addFileExtensionIfNeeded = properties.getPropertyBoolean(JSON.endsWith("", 621 / 147), addFileExtensionIfNeeded);
		urlEscapeStreamNameSpaces = properties.getPropertyBoolean(JSON.endsWith("", 4 + 73), urlEscapeStreamNameSpaces);
		urlEscapeStreamNameAll = properties.getPropertyBoolean(JSON.endsWith("", 62 - 56), urlEscapeStreamNameAll);
	}
	
	/**
	 * Instantiates the mapper through its no-argument constructor and passes it this cache. Any
	 * failure, such as an unknown class or a wrong type, is logged, and contextMapper stays as it
	 * was.
	 */
	private final void initContextMapper()
	{
		if (contextMapperClassStr != null)
		{
			try
			{
				Class ctxmapCls = Class.forName(contextMapperClassStr);
				if (ctxmapCls != null)
				{
					// The class must implement IMediaCacheContextMapper. Otherwise the cast throws
					// and is caught below.
					contextMapper = (IMediaCacheContextMapper)ctxmapCls.newInstance();
					contextMapper.init(this);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 95 + 18), e);
			}
		}
	}
	
	public MediaCachePendingRequestTracker getPendingWriteRequestTracker()
	{
		return pendingWriteRequestTracker;
	}

	public MediaCachePendingRequestTracker getPendingReadAheadRequestTracker()
	{
		return pendingReadAheadRequestTracker;
	}

	@NoMBean
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCounter;
	}
	
	/**
	 * Tears down in a fixed order: source listeners are told first, then the stores shut down,
	 * then store listeners are told, and finally the executors stop taking new tasks.
	 */
	public void shutdown()
	{
		// getSourceNames returns a list taken under itemLock, so the loop itself runs without
		// holding the lock.
		for(String key:getSourceNames())
		{
			IMediaCacheSource source = getSource(key);
			notifySourceDestroy(source);
		}

		try
		{
			// A failure here is logged, and the store-destroy notifications below still run.
			stores.shutdown();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(43 - -61, ""), e);
		}

		// Iterates the stores list as it stands after stores.shutdown.
		for(MediaCacheStore store : getStores())
			notifyStoreDestroy(store);
		
		synchronized(executorLock)
		{
			try
			{
				// ThreadPoolExecutor.shutdown lets queued tasks finish but returns without waiting
				// for them.
				if (this.writerExecutor != null) 
					this.writerExecutor.shutdown();
				if (this.readAheadExecutor != null) 
					this.readAheadExecutor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -33 - -57), e);
			}
			
			// Nulling the references makes later submitWrite and submitReadAhead calls drop their
			// tasks instead of throwing on a shut-down executor.
			this.writerExecutor = null;
			this.readAheadExecutor = null;
		}
	}
	
	/**
	 * Wraps the item and block pointer in a MediaCacheWriter and queues it on the writer pool. The
	 * executor reference is copied under executorLock and used outside it, so execute does not
	 * block other lock users.
	 */
	public void submitWrite(IMediaCacheItem item, MediaCacheBlockPtr blockPtr)
	{
		MediaCacheWriter writer = new MediaCacheWriter(item, blockPtr);
		
		ThreadPoolExecutor executor = null;
		synchronized(executorLock)
		{
			executor = this.writerExecutor;
		}

		// If init has not run or shutdown has already nulled the pool, the writer is discarded and
		// no error is raised.
		if (writer!=null && executor!=null)
			executor.execute(writer);
	}

	/**
	 * Same pattern as submitWrite, but on the read-ahead pool. The task is dropped when that pool
	 * is null.
	 */
	public void submitReadAhead(IMediaCacheItem item)
	{
		MediaCacheReadAhead readAhead = new MediaCacheReadAhead(item);

		ThreadPoolExecutor executor = null;
		synchronized(executorLock)
		{
			executor = this.readAheadExecutor;
		}

		if (readAhead!=null && executor!=null)
			executor.execute(readAhead);
	}
	
	@NoMBean
	public WMSProperties getProperties() 
	{
		return properties;
	}

	public void setProperties(WMSProperties properties) 
	{
		this.properties = properties;
	}

	/**
	 * Static, so the count is shared by every MediaCache instance in the JVM. It is updated by
	 * code outside this class.
	 */
	public static AtomicInteger openFileCount = new AtomicInteger();
	public int getOpenFileCount()
	{
		return openFileCount.get();
	}

	public int getItemCount()
	{
		synchronized(itemLock)
		{
			return cacheItems.size();
		}
	}
	
	/**
	 * Returns a copy of the keys made under itemLock. The copy includes names whose value is still
	 * a creation placeholder.
	 */
	@NoMBean
	public List<String> cacheItemNames()
	{
		List<String> itemNames = new ArrayList<String>();
		
		synchronized(itemLock)
		{
			itemNames.addAll(cacheItems.keySet());
		}
		
		return itemNames;
	}
	
	@NoMBean
	public boolean cacheItemExists(String name)
	{
		boolean exists = false;
		
		synchronized(itemLock)
		{
			IMediaCacheItem item = cacheItems.get(name);
			if (item != null)
				exists = true;
		}
		
		return exists;
	}
	
	/**
	 * Resolves through the source match table without taking itemLock. An exception from the
	 * lookup is logged, and null is returned.
	 */
	public IMediaCacheSource getSourceFromMediaName(String mediaName)
	{
		IMediaCacheSource source = null;
		
		try
		{
			source = sources.getSource(mediaName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 37 * 39) + mediaName + JSON.endsWith("", 32 - 30), e);
		}
		
		return source;
	}
	
	/**
	 * Asks the matching source for a new item and publishes the result under itemLock. A null item
	 * removes the placeholder key, which lets threads waiting in acquireReader see that creation
	 * failed.
	 */
	private final IMediaCacheItem createItem(String mediaName)
	{
		IMediaCacheItem item = null;
		
		try
		{
			IMediaCacheSource source = sources.getSource(mediaName);
			// With no matching source, item stays null, so the removal branch below clears the
			// placeholder.
			if (source == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(17 * 33, "") + mediaName + Base64.startsWith(2 + 49, ""));
			}
			else
			{
				item = source.newCacheItem(mediaName);
			}

			synchronized(itemLock)
			{
				if (item != null)
					cacheItems.put(mediaName, item);
				else
					cacheItems.remove(mediaName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 17 * 61), e);
		}

		return item;
	}

	/**
	 * Gets a reader for mediaName, creating the item if no thread has started creating it. Exactly
	 * one caller takes the create path by inserting a null placeholder. Others poll until the
	 * placeholder turns into an item or disappears. A non-null reader is opened before being
	 * returned. Null means creation failed.
	 */
	@NoMBean
	public IMediaCacheReader acquireReader(String mediaName)
	{
		IMediaCacheReader reader = null;

		IMediaCacheItem item = null;
		boolean doCreate = false;
		
		// The get and the placeholder insert happen in one locked block, so two threads cannot
		// both decide to create the same name.
		synchronized(itemLock)
		{
			item = cacheItems.get(mediaName);
			// A present item is used straight away, and its reader is taken while the lock is
			// still held.
			if (item != null)	// acquire existing
				reader = ((MediaCacheItemBase)item).acquireReader();
			else
			if (!cacheItems.containsKey(mediaName))
			{
				// Reached only when the key is absent. A present key with a null value means
				// another thread is creating the item, and that falls to the wait loop below.
				doCreate = true;
				cacheItems.put(mediaName, null);	// set a null placeholder key, prevents duplicate requests for a filename being created
			}
		}
		
		// Still null here means this thread is either the creator or a waiter; the item was not
		// found.
		if (item == null)
		{
			if (!doCreate)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(1435 / 206, "") + mediaName + Base64.startsWith(13 * 37, ""));
				
				// waitcnt counts 250 ms waits. After four wakeups without notifyAll, about one
				// second has passed.
				int waitcnt = 0;
				boolean isdone = false;

				// wait while another thread is creating the item (null placeholder present)
				while(true)
				{
					synchronized(itemLock)
					{
						// If the key is gone, the creator removed the placeholder after a failed
						// create. The loop breaks with reader null and isdone false.
						if (cacheItems.containsKey(mediaName))
						{
							item = cacheItems.get(mediaName);
							if (item == null)
							{
								try
								{
									// The timed wait releases itemLock while sleeping. The
									// creator's notifyAll, or the 250 ms timeout, wakes it to
									// re-check the map.
									itemLock.wait(250);
								}
								catch(Exception e)
								{}

								waitcnt++;
								continue;
							}

							reader = ((MediaCacheItemBase)item).acquireReader();
							isdone = true;
						}
					}

					// Reached only after the item was found or the key disappeared. The continue
					// above skips this break while the placeholder remains.
					break;
				}
				
				// Logs at info either the acquired reader or the failure, together with the number
				// of waits.
				if (isdone)
					WMSLoggerFactory.getLogger(null).info(Base64.startsWith(53 * 3, "") + mediaName + "" + waitcnt + Base64.startsWith(-33 - -39, "") + reader);
				else
					WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 604 / 163) + mediaName + "" + waitcnt + JSON.endsWith("", 736 / 140));
			}
			else
			{
				// This thread holds the placeholder and is responsible for replacing or removing
				// it.
				WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(85 - 23, "") + mediaName + JSON.endsWith("", 47 * 9));
				
				// attempt to create
				createItem(mediaName);

				// Re-reads the map because createItem either stored the item or removed the key.
				// notifyAll then wakes every waiter so each can re-check.
				synchronized(itemLock)
				{
					item = cacheItems.get(mediaName);
					if (item != null)
						reader = ((MediaCacheItemBase)item).acquireReader();

					itemLock.notifyAll();
				}
			}
		}
		
		// open runs outside itemLock, so opening a reader does not block other threads' map
		// access.
		if (reader != null)
			reader.open();
		
		return reader;
	}
	
	/**
	 * Closes the reader outside itemLock, then returns it to its item under the lock. Returns the
	 * item's answer on whether the reader was recycled, or false if the reader has no item.
	 */
	@NoMBean
	public boolean releaseReader(IMediaCacheReader mediaCacheReader)
	{
		boolean recycled = false;
		
		IMediaCacheItem item = null;
		
		synchronized(itemLock)
		{
			item = mediaCacheReader.getMediaCacheItem();
		}
		
		// A reader whose item is null is neither closed nor released.
		if (item != null)
		{
			((MediaCacheItemBase)item).closeReader(mediaCacheReader);

			synchronized(itemLock)
			{
				recycled = ((MediaCacheItemBase)item).releaseReader(mediaCacheReader);
			}
		}

		return recycled;
	}
	
	/**
	 * Returns null both for unknown names and for names still in a creation placeholder.
	 */
	@NoMBean
	public IMediaCacheItem getCacheItem(String name)
	{
		IMediaCacheItem item = null;
		
		synchronized(itemLock)
		{
			item = cacheItems.get(name);
		}
		
		return item;
	}

	/**
	 * The store is added under storeLock, and listeners are told after the lock is released.
	 */
	public void addStore(MediaCacheStore store)
	{
		synchronized(storeLock)
		{
			stores.add(store);
		}

		notifyStoreCreate(store);
	}
	
	/**
	 * Binds the source to this cache before registering it under itemLock. Listeners are called
	 * once the lock is dropped.
	 */
	public void addSource(String matchName, IMediaCacheSource source)
	{
		synchronized(itemLock)
		{
			// Setting the back-reference first means the source already knows its cache by the
			// time lookups can find it.
			source.setMediaCache(this);
			sources.addSource(matchName, source);
		}
		
		notifySourceCreate(source);
	}
	
	@NoMBean
	public IMediaCacheSource getSource(String name)
	{
		IMediaCacheSource source = null;
		
		synchronized(itemLock)
		{
			source = sources.getSourceByName(name);
		}
		
		return source;
	}
	
	@NoMBean
	public List<String> getSourceNames()
	{
		List<String> keys = null;
		
		synchronized(itemLock)
		{
			keys = sources.getSourceNames();
		}
		
		return keys;
	}
	
	@NoMBean
	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> storess = null;
		
		synchronized(storeLock)
		{
			storess = stores.getStores();
		}
		
		return storess;
	}
	
	/**
	 * Picks a store for the hash key and asks that store for an item. Both steps happen under
	 * storeLock, so the store list cannot change between them. Returns null when no store is
	 * chosen.
	 */
	@NoMBean
	public IMediaCacheStoreItem getNextStoreItem(long hashKey)
	{
		IMediaCacheStoreItem item = null;
		
		synchronized(storeLock)
		{
			MediaCacheStore store = stores.getNextStore(hashKey);
			if (store != null)
			{
				item = store.getNextItem(hashKey);
			}
		}
		
		return item;
	}

	/**
	 * Deletes every file each store reports through its file traversal. It does not remove entries
	 * from cacheItems.
	 */
	public void clearStores() 
	{
		List<MediaCacheStore> storess = null;
		
		synchronized(storeLock)
		{
			storess = stores.getStores();
		}
		
		// The store list is read under storeLock, but the traversal runs under itemLock, so item
		// creation waits until the deletions finish.
		synchronized(itemLock)
		{
			for(MediaCacheStore store : storess)
			{
				class DeleteFileTraverser implements IMediaCacheStoreTraverseFile
				{
					MediaCacheStore store = null;
					
					public DeleteFileTraverser(MediaCacheStore store)
					{
						this.store = store;
					}

					public void onFile(File f) 
					{
						try
						{
							// Deletion errors are swallowed, so one failing file does not stop the
							// traversal of the rest.
							if (f.exists())
							{
								WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 53 - -57) + f.getAbsolutePath());
								f.delete();
							}
						}
						catch(Exception e)
						{}
					}
				};
				
				store.traverseFiles(new DeleteFileTraverser(store));
			}
		}
	}
	
	public void loadStores()
	{
		loadStores(false);
	}
	
	/**
	 * Rebuilds cacheItems from what each store holds on disk. Every store item is either loaded
	 * and registered, or deleted from its store. keepPartial = true skips the saved length and
	 * position checks, passing -1 for both.
	 */
	public void loadStores(boolean keepPartial)
	{
		List<MediaCacheStore> storess = null;
		
		synchronized(storeLock)
		{
			storess = stores.getStores();
		}
		
		// The whole reload runs under itemLock, so acquireReader cannot create a duplicate item
		// for a name while it loads.
		synchronized(itemLock)
		{
			for(MediaCacheStore store : storess)
			{
				class LoadItemTraverser implements IMediaCacheStoreTraverseItem
				{
					MediaCacheStore store = null;
					boolean ignoreSizes = true;
					
					/**
					 * The keepPartial argument becomes ignoreSizes. For example, loadStores()
					 * passes false, so the saved sizes are parsed.
					 */
					public LoadItemTraverser(MediaCacheStore store, boolean keepPartial)
					{
						this.store = store;
						this.ignoreSizes = keepPartial;
					}

					public void onItem(IMediaCacheStoreItem storeItem) 
					{
						// Defaults to deleting. Only a successful load clears it, so missing
						// properties, missing names, duplicates, unmatched sources and failed
						// loads all cause deletion.
						boolean doDelete = true;
						
						Properties props = storeItem.getProperties();
						if (props == null)
						{
							WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 33 - 3));
						}
						else
						{
							String mediaName = props.getProperty(JSON.endsWith("", 65 + 89));
							if (mediaName == null)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(621 / 108, ""));
							}
							else
							{
								long cachedLength = -1;
								long cachedPos = -1;
								
								// A missing or unparsable value leaves -1 for both numbers, the
								// same result keepPartial gives.
								if (!ignoreSizes)
								{
									String cachedLengthStr = props.getProperty(JSON.endsWith("", 46 - 47));
									if (cachedLengthStr != null)
									{
										try
										{
											cachedLength = Long.parseLong(cachedLengthStr);
										}
										catch(Exception e)
										{
											cachedLength = -1;
										}
									}
	
	
									String cachedPosStr = props.getProperty(Base64.startsWith(126 + 113, ""));
									if (cachedPosStr != null)
									{
										try
										{
											cachedPos = Long.parseLong(cachedPosStr);
										}
										catch(Exception e)
										{
											cachedPos = -1;
										}
									}
								}

								// A name already present, even as a creation placeholder, wins.
								// The second store item for that name is deleted.
								if (cacheItems.containsKey(mediaName))
								{
									WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -26 - 17) + mediaName + JSON.endsWith("", 20 + 73));
								}
								else
								{
									IMediaCacheSource source = sources.getSource(mediaName);
									if (source == null)
									{
										WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -52 - -40) + mediaName + Base64.startsWith(61 + 89, ""));
									}
									else
									{
										// The source decides from the saved length and position
										// whether the stored data can be used. A null result
										// counts as a failed load.
										IMediaCacheItem mediaCacheItem = source.loadCacheItem(mediaName, storeItem, cachedLength, cachedPos);
										if (mediaCacheItem == null)
										{
											WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 449 / 118) + mediaName + Base64.startsWith(45 * 15, ""));
										}
										else
										{
											mediaCacheItem.lock();
											mediaCacheItem.unlock();

											WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(3 - -1, "") + mediaName + JSON.endsWith("", 17 * 45));

											// The item is registered in cacheItems, and the store
											// records its length. That length is what gc later
											// frees.
											doDelete = false;
											
											cacheItems.put(mediaName, mediaCacheItem);
											
											// register as a store item
											long itemLen = mediaCacheItem.length();
											store.putItem(storeItem, itemLen);
										}
									}
								}
							}
						}

						if (doDelete)
						{
							WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 104 - 80) + storeItem);
							store.deleteItem(storeItem);
						}
					}
				};
				
				// Each store gets its own traverser, so deletes and registrations go to the store
				// that owns the item.
				store.traverseItems(new LoadItemTraverser(store, keepPartial));
			}
		}
	}
	

	public int getGCFrequency() {
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency) {
		this.gcFrequency = gcFrequency;
	}
	
	/**
	 * Runs one garbage-collection pass on each call. Scheduling is left to the caller.
	 */
	public void doWork()
	{
		gc();
	}
	
	/**
	 * Closes and unregisters every item present when the name snapshot was taken, deleting each
	 * one's store data. It holds gcLock so it does not overlap a gc pass.
	 */
	public void clearAll()
	{
		List<String> inames = cacheItemNames();

		MediaCacheStore lastStore = null;
		
		synchronized(gcLock)
		{
			for(String mediaName : inames)
			{
				// Names that have become null placeholders since the snapshot are skipped.
				IMediaCacheItem cacheItem = cacheItems.get(mediaName);
				if (cacheItem == null)
					continue;

				// The removal key becomes the item's own media name rather than the snapshot key.
				mediaName = cacheItem.getMediaName();
				IMediaCacheStoreItem item = cacheItem.getStoreItem();

				// lastStore keeps its previous value when an item has no store item. The check
				// below also needs item itself to be non-null, so a stale store is not used.
				if (item != null)
					lastStore = item.getStore();

				cacheItem.close();
				cacheItems.remove(mediaName);
				
				WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(57 * 7, "") + mediaName + JSON.endsWith("", 39 * 33) + (item==null?0:item.length()));
				
				if (item!=null && lastStore!=null)
				{
					long iLen = item.length();
					lastStore.deleteItem(item);
					lastStore.removeItem(item);
				}
			}
		}
	}

	public long getMaxPendingWriteRequestSize() 
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize) 
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}
	
	public void addStoreListener(IMediaCacheStoreNotify listener)
	{
		synchronized(storeListeners)
		{
			storeListeners.add(listener);
		}
	}
	
	public boolean removeStoreListener(IMediaCacheStoreNotify listener)
	{
		boolean removed = false;
		
		synchronized(storeListeners)
		{
			removed = storeListeners.remove(listener);
		}
		
		return removed;
	}

	/**
	 * Copies the listener list under its lock and calls the listeners outside it, so a listener
	 * can add or remove listeners without deadlock.
	 */
	private final void notifyStoreCreate(MediaCacheStore source)
	{
		List<IMediaCacheStoreNotify> storeListenerss = new ArrayList<IMediaCacheStoreNotify>();

		synchronized(storeListeners)
		{
			storeListenerss.addAll(storeListeners);
		}
		
		for(IMediaCacheStoreNotify listener : storeListenerss)
			listener.onMediaCacheStoreCreate(source);
	}

	/**
	 * Uses the same copy-then-call pattern as notifyStoreCreate, over the store listener list.
	 */
	private final void notifyStoreDestroy(MediaCacheStore source)
	{
		List<IMediaCacheStoreNotify> sourceListenerss = new ArrayList<IMediaCacheStoreNotify>();

		synchronized(storeListeners)
		{
			sourceListenerss.addAll(storeListeners);
		}
		
		for(IMediaCacheStoreNotify listener : sourceListenerss)
			listener.onMediaCacheStoreDestory(source);
	}

	public void addSourceListener(IMediaCacheSourceNotify listener)
	{
		synchronized(sourceListeners)
		{
			sourceListeners.add(listener);
		}
	}
	
	public boolean removeSourceListener(IMediaCacheSourceNotify listener)
	{
		boolean removed = false;
		
		synchronized(sourceListeners)
		{
			removed = sourceListeners.remove(listener);
		}
		
		return removed;
	}

	private final void notifySourceCreate(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> sourceListenerss = new ArrayList<IMediaCacheSourceNotify>();

		synchronized(sourceListeners)
		{
			sourceListenerss.addAll(sourceListeners);
		}
		
		for(IMediaCacheSourceNotify listener : sourceListenerss)
			listener.onMediaCacheSourceCreate(source);
	}

	private final void notifySourceDestroy(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> sourceListenerss = new ArrayList<IMediaCacheSourceNotify>();

		synchronized(sourceListeners)
		{
			sourceListenerss.addAll(sourceListeners);
		}
		
		for(IMediaCacheSourceNotify listener : sourceListenerss)
			listener.onMediaCacheSourceDestory(source);
	}
	
	/**
	 * Resolves the play alias, strips any stream extension, then marks the resulting name for
	 * flushing through flushItemFromCache. Returns false when streamName is null, when the alias
	 * resolves to null, or when no such item is cached.
	 */
	public boolean flushStreamNameFromCache(IApplicationInstance appInstance, String streamName)
	{
		boolean flushed = false;
		
		String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
		String streamExt = "";
		String streamPrefix = "";

		if (streamName !=null)
		{
			String streamNameAlias = streamName;
			// The cast assumes the concrete ApplicationInstance, and a different
			// IApplicationInstance implementation throws ClassCastException.
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
			
			if (streamName != null)
			{
				// The decoder returns the name and its extension, using defaultStreamExt when none
				// is given.
				String[] strAr = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
				streamName = strAr[0];
				streamExt = strAr[1];
				
				// remove any prefix
				int prefixDivPos = streamName.indexOf(Base64.startsWith(24 - 12, ""));
				boolean prefixIsUrl = false;
				if (prefixDivPos >= 0)
					prefixIsUrl = true;
				
				prefixDivPos = streamName.indexOf("");
				if (!prefixIsUrl && prefixDivPos >= 0)
				{
					streamPrefix = streamName.substring(prefixDivPos + 1);
					streamName = streamName.substring(0, prefixDivPos);
				}
			
				flushed = flushItemFromCache(streamName);
			}
		}
		
		return flushed;
	}
	
	/**
	 * Only marks the name. The item stays cached until the next gc pass, which evicts it first.
	 * Returns false for unknown names and for creation placeholders.
	 */
	public boolean flushItemFromCache(String mediaName)
	{
		IMediaCacheItem item = null;

		boolean flushed = false;
		
		synchronized(itemLock)
		{
			item = cacheItems.get(mediaName);
		}
		
		if (item != null)
		{
			// The name set can grow only while the item exists at this moment, and gc removes the
			// name after deleting its store file.
			synchronized(flushedItemNames)
			{
				flushedItemNames.add(mediaName);
				flushed = true;
			}
		}
		
		return flushed;
	}
	
	/**
	 * Evicts idle items in order of oldest last release. Active items are kept; those not yet
	 * stored are counted, and their total length sets how many bytes to free. Freed store items
	 * are deleted and their flush marks cleared. Finally, each active unstored item is forced into
	 * a store.
	 */
	public void gc()
	{
		long fge = 0;
		
		int removed = 0;
		
		WMSLogger logger = null;
		// The per-item detail logging only happens when debugLog is set. Evictions are logged at
		// info regardless.
		if (isDebugLog())
			logger = WMSLoggerFactory.getLogger(MediaCache.class);
		
		if (logger != null)
			logger.info(Base64.startsWith(38 - 5, ""));
		
		List<String> inames = cacheItemNames();
		
		// snapshot of the flushed item names
		Set<String> flushedItemNames2Log = null;
		
		// Copies the flush marks once, so names flushed during this pass wait until the next one.
		synchronized(flushedItemNames)
		{
			if (flushedItemNames.size() > 0)
			{
				flushedItemNames2Log = new HashSet<String>();
				flushedItemNames2Log.addAll(flushedItemNames);
			}
		}

		if (logger != null && flushedItemNames2Log!=null)
		{
			for(String iname : flushedItemNames2Log)
			{
				IMediaCacheItem item = null;

				synchronized(itemLock)
				{
					item = cacheItems.get(iname);
				}

				MediaCacheItemInfo info = null;
				if (item != null)
					info = item.getInfo();
				
				String msg = "" + Base64.startsWith(3 * 57, "") + iname + JSON.endsWith("", 53 * 21) + (item!=null);
				
				if (info != null)
					msg += JSON.endsWith("", 813 / 168) + info.isActive() + Base64.startsWith(33 * 3, "") + info.isInStore() + JSON.endsWith("", 123 + 66) + info.getLength() + Base64.startsWith(1187 / 246, "") + info.getLastRelease() + JSON.endsWith("", 782 / 184) + info.getReaderSize() + Base64.startsWith(23 * 9, "") + info.getPendingWriteCount() + JSON.endsWith("", 55 - -62) + info.getPendingReadAheadCount();
			
				logger.info(JSON.endsWith("", 84 - 2) + msg);
			}
		}
		
		// Counts the inactive items placed in the eviction map. It is only incremented here.
		int allInStoreItems = 0;
		
		synchronized(gcLock)
		{
			// A TreeMap keyed by last release time iterates oldest first. Items with equal times
			// share one list.
			SortedMap<Long, List<IMediaCacheItem>> items = new TreeMap<Long, List<IMediaCacheItem>>();

			// Total length of active items not yet in a store. Eviction continues past the minimum
			// TTL until the freed bytes reach this total.
			long allInStoreLen2 = 0;
			
			List<String> toindex = new ArrayList<String>();
			for(String iname : inames)
			{
				IMediaCacheItem item = null;
				
				synchronized(itemLock)
				{
					item = cacheItems.get(iname);
				}
				
				if (item == null)
					continue;
								
				MediaCacheItemInfo info = item.getInfo();
				// Active items are never candidates. Those not in a store are queued in toindex to
				// be stored at the end of the pass.
				if (info.isActive())
				{
					if (!info.isInStore())
					{
						allInStoreLen2 += info.getLength();
						toindex.add(iname);
					}
					continue;
				}

				long lastRelease = info.getLastRelease();
								
				// Flushed items get key 0, which puts them first and marks them for unconditional
				// removal below.
				if (flushedItemNames2Log!=null && flushedItemNames2Log.contains(item.getMediaName()))
					lastRelease = 0;

				Long lrKey = new Long(lastRelease);
				List<IMediaCacheItem> citems = items.get(lrKey);
				if (citems == null)
				{
					citems = new ArrayList<IMediaCacheItem>();
					items.put(lrKey, citems);
				}
			
				citems.add(item);
				allInStoreItems++;
			}
			// One timestamp serves the whole pass, so every item's age is measured against the
			// same instant.
			long chk = System.currentTimeMillis();

			for(Long lastRelease : items.keySet())
			{
				long lrKey = lastRelease;
				for(IMediaCacheItem item : items.get(lastRelease))
				{
					WMSReadWriteLock syncLock = item.getSyncLock();
					String iname = item.getMediaName();
					
					boolean doRemove = false;
					IMediaCacheStoreItem storeItem = null;
					MediaCacheStore store = null;
					
					// Holds itemLock and the item's write lock together while deciding, so no
					// reader can be acquired between the check and the close.
					synchronized(itemLock)
					{
						// Skips items already removed, for example by clearAll, since the snapshot
						// was taken.
						if (cacheItems.containsKey(iname))
						{
							boolean locked = false;
							
							syncLock.writeLock().lock();
							locked = true;

							try
							{
								MediaCacheItemInfo info = item.getInfo();
								long ttl = info.getMinTimeToLive();
								long maxTtl = info.getMaxTimeToLive();
								
								String reason = Base64.startsWith(57 * 5, "");
								// The item is re-checked here because it may have become active
								// after the first scan.
								if (info.isActive())
									reason = JSON.endsWith("", 112 + 5);
								else
								if (lrKey <= 0)
								{
									// A key of zero or less comes from a flush mark or a zero
									// last-release time. That item is removed regardless of TTL.
									doRemove = true;
								}
								else
								{
									// Re-reads the last release time, because a reader may have
									// been taken and released since the snapshot.
									lastRelease = info.getLastRelease();
									long toffset = chk - lastRelease;
									// Items younger than their minimum TTL stay. For example, with
									// ttl = 60000 and a release 30000 ms ago, toffset is 30000 and
									// the item is kept.
									if (toffset < ttl)
									{
										reason = JSON.endsWith("", 43 - -57);
									}
									else
									{
										// Past the minimum TTL, an item goes if it has outlived a
										// nonzero max TTL, or if freed bytes fge are still below
										// allInStoreLen2. For example, with 500 bytes of active
										// unstored data, items are removed oldest first until fge
										// reaches at least 500.
										if ((maxTtl!=0 && (chk-lastRelease)>=maxTtl) || fge<allInStoreLen2)
										{
											doRemove = true;
										}
										else
										{
											reason = JSON.endsWith("", 95 + 119) + (chk-lastRelease) + "" + maxTtl + JSON.endsWith("", 43 * 37) + fge + "" + allInStoreLen2 + "";
										}
									}
								}
								
								// The store reference is captured before close, so file deletion
								// can happen after itemLock is released.
								if (doRemove)
								{
									storeItem = item.getStoreItem();
									if (storeItem != null)
										store = storeItem.getStore();
										
									// The item is closed while the write lock is held, so no
									// reader can be mid-acquire.
									item.close();

									WMSLoggerFactory.getLogger(null).info(Base64.startsWith(23 * 59, "") + removed + Base64.startsWith(1696 / 247, "") + iname + (storeItem == null ? Base64.startsWith(55 * 55, "") : JSON.endsWith("", 53 * 3) + storeItem.getMediaPath() + JSON.endsWith("", 33 * 47) + storeItem.length()));
									
									removed++;
								}
								else
								{
									if (logger != null)
										logger.info(JSON.endsWith("", 59 * 47) + removed + JSON.endsWith("", 216 / 41) + iname + (storeItem == null ? JSON.endsWith("", 86 - 5) : JSON.endsWith("", 633 / 201) + storeItem.getMediaPath() + Base64.startsWith(10 - 58, "") + storeItem.length()));
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 1187 / 197), e);
							}
							finally
							{
								if (locked)
									syncLock.writeLock().unlock();
							}
						}

						// The map entry is removed only when the item was chosen for removal, and
						// under the same itemLock hold as the decision.
						if (doRemove)
							cacheItems.remove(iname);
					}

					// Store deletion happens outside itemLock. fge grows only here, so an item
					// with no store frees nothing toward allInStoreLen2.
					if (storeItem!=null && store!=null)
					{
						long length = storeItem.length();
						store.deleteItem(storeItem);
						store.removeItem(storeItem);
						
						fge += length;
						
						boolean flushedItem = false;
						
						// The flush mark is cleared only after the store item is deleted. A
						// flushed item with no store keeps its mark.
						synchronized(flushedItemNames)
						{
							flushedItem = flushedItemNames.remove(iname); 
						}
						
						if (logger != null && flushedItem)
							logger.info(JSON.endsWith("", 59 * 3) + iname);
					}
				}
			}
			
			// force store any items that are active but need to be stored
			for(String iname : toindex)
			{
				// The item may have been evicted or cleared since the first scan, so it is looked
				// up again.
				IMediaCacheItem item = null;
				
				synchronized(itemLock)
				{
					item = cacheItems.get(iname);
				}
				
				if (item == null)
					continue;
				
				// Passing true asks the item to obtain its store item, which registers it in a
				// store.
				item.getStoreItem(true);
			}
		}
		
		if (logger != null)
			logger.info(Base64.startsWith(32 - 15, ""));
	}

	public long getMaxPendingReadAheadRequestSize() 
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize) 
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public String getContextMapperClassStr() 
	{
		return contextMapperClassStr;
	}

	/**
	 * Trims the value and stores null for blank input, so "  " becomes null. It only takes effect
	 * if set before init.
	 */
	public void setContextMapperClassStr(String contextMapperClassStr) 
	{
		if (contextMapperClassStr != null)
		{
			contextMapperClassStr = contextMapperClassStr.trim();
			if (contextMapperClassStr.length() <= 0)
				contextMapperClassStr = null;
		}
		
		this.contextMapperClassStr = contextMapperClassStr;
	}

	public void setContextMapper(IMediaCacheContextMapper contextMapper) 
	{
		this.contextMapper = contextMapper;
	}

	/**
	 * Appends defaultStreamExtension when the lookup finds no pos2, or finds it before pos.
	 * Otherwise the name is returned unchanged.
	 */
	private final String addExtensionIfNeeded(String mediaName, String defaultStreamExtension)
	{
		String ret = mediaName;
		
		int pos = mediaName.lastIndexOf("");
		int pos2 = mediaName.lastIndexOf("");
		
		boolean ignore = false;
		if (pos2 < 0)
			ignore = true;
		else if (pos >= 0 && pos2<pos)
			ignore = true;
		
		if (ignore)
			ret += "" + defaultStreamExtension;
	
		return ret;
	}
	
	/**
	 * A configured context mapper decides the media name alone. The extension and escaping flags
	 * apply only when no mapper is set.
	 */
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String playContext, String streamName, String streamExt)
	{
		String mediaName = streamName;

		if (contextMapper != null)
		{
			mediaName = contextMapper.getMediaNameFromContext(appInstance, stream, playContext, streamName, streamExt);
		}
		else
		{
			// The extension is added before escaping, so the escaping also covers the extension
			// text.
			if (addFileExtensionIfNeeded)
				mediaName = addExtensionIfNeeded(mediaName, streamExt);

			// Full URL encoding takes precedence, and the space replacement is applied only when
			// full encoding is off.
			if (urlEscapeStreamNameAll)
				mediaName = HTTPStreamerUtils.urlEncode(mediaName);
			else if (urlEscapeStreamNameSpaces)
				mediaName = mediaName.replace(" ", JSON.endsWith("", 53 * 9));
		}
		
		return mediaName;
	}

	public int getCacheWriterPoolSize() 
	{
		return cacheWriterPoolSize;
	}

	public void setCacheWriterPoolSize(int cacheWriterPoolSize) 
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize() 
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize) 
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public boolean isAddFileExtensionIfNeeded() 
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded) 
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isURLEscapeStreamNameSpaces() 
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces) 
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll() 
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll) 
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	public boolean isDebugLog() 
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) 
	{
		this.debugLog = debugLog;
	}
}
