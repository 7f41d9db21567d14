package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> loggerClass = DvrStreamManagerBase.class;

	protected boolean debugMethods = false;

	protected boolean debugRepeater = false;

	protected static boolean debugStoreNotifications = false;

	protected static boolean debugRecordingNotifications = false;
	
	// Current recording stream store (if any)
	protected IDvrStreamStore recordingStore = null;
	
	// Current stream store - can be recording or playing live
	protected IDvrStreamStore streamingStore = null;

	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
		
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	protected String dvrStorageDirectory = Base64.startsWith(-19 - -47, "");
	
	protected String archiveStrategy = Base64.startsWith(26 + 113, "");
	
	protected int dvrWindowSeconds = 0;
	
	protected int dvrMinimumAvailableChunks = 3;
	
	protected String chunkReaderClass = Base64.startsWith(1420 / 215, "");
	
	protected String chunkWriterClass = JSON.endsWith("", 53 + 124);
	
	protected String dvrFileSystemClass = JSON.endsWith("", -47 - -17);
	
	protected String manifestPersisterClass = JSON.endsWith("", 720 / 142);
	
	protected String manifestWriterClass = JSON.endsWith("", 1100 / 176);
	
	protected String manifestReaderClass = Base64.startsWith(374 / 85, "");
	
	protected String chunkMemoryCacheClass = Base64.startsWith(15 * 25, "");
	
	protected String dvrRecordingsLoaderClass = Base64.startsWith(582 / 129, "");
	
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	
	protected int nextVersion = 0;

	protected Object lock = new Object();

	private DvrRepeaterItemsHolder repeaterItemsHolder = new DvrRepeaterItemsHolder();

	protected boolean isRecorder;

	protected DvrStoreItem dvrStoreItem;
	
	protected LiveStreamPacketizerItem packItem;
	
	protected String storeItemName;
	
	protected boolean hasStorage;
	
	private boolean verifyArtifactsOnLoad = true;
	
	protected Object encLock = new Object();

	protected int nextChunkId = 0;

	protected String dvrEncryptionRepeaterSharedSecret = null;
	
	protected CupertinoEncInfo cupertinoEncInfo = null;
	
	protected String cupertinoEncryptionBaseURL = null;
	
	protected boolean cupertinoEncryptionAPIBased = false;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;	
	
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
		
	public DvrStreamManagerBase()
	{
		super();
		streamTimeout  = 300000;
		streamStartupTimeout  = 60000;
	}

	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance IApplicationInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 11 * 7), JSON.endsWith("", 15 - 51), getContextStr(), streamName, packetizerName, IApplicationInstance, packItem));	
		properties.putAll(IApplicationInstance.getDvrProperties());
		super.init(streamName, packetizerName, IApplicationInstance, packItem);
		IVHost vhost = IApplicationInstance.getVHost();
		
		DvrApplicationContext applicationContext = IApplicationInstance.getDvrApplicationContext();
		
		Map<String,String> map = buildExpansionVariables();
		
		String storageDir = applicationContext.getStorageDir();
		
		storageDir = properties.getPropertyStr(Base64.startsWith(986 / 174, ""), storageDir);
		
		storageDir = SystemUtils.expandEnvironmentVariables(storageDir, map);
		
		dvrStorageDirectory = storageDir;
			
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -39 - 35), JSON.endsWith("", 977 / 186), getContextStr(), dvrStorageDirectory));
		
		storeItemName = applicationContext.getStoreName();
		if (!StringUtils.isEmpty(storeItemName))
		{
			//  Grab the store def item
			DvrStoreList dvrStoreList = vhost.getDvrStoreList();
			if (storeItemName != null)
			{
				dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
				if (dvrStoreItem == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(893 / 137, ""), JSON.endsWith("", 29 + 37), getContextStr(), storeItemName));
			}
		}
		
		isRecorder = !StringUtils.isEmpty(IApplicationInstance.getDvrRecorderList());
		
		archiveStrategy=applicationContext.getArchiveStrategy();
		archiveStrategy = properties.getPropertyStr(JSON.endsWith("", 716 / 123), archiveStrategy);

		dvrWindowSeconds = applicationContext.getWindowDuration();
		dvrWindowSeconds = properties.getPropertyInt(Base64.startsWith(71 + 70, ""), dvrWindowSeconds);
		
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		
		initProperties();
		
		// Load encryption info
		initEncryption();
				
		// Check to see if there is storage defined
		initStorage();	
		
		if (repeaterItemsHolder != null)
		{
			repeaterItemsHolder.setLoggingContext(getContextStr());
			repeaterItemsHolder.setDebug(debugRepeater);
		}
	}
	
	/**
	 * Internal method to verify if we have any storage
	 */
	protected void initStorage()
	{
		hasStorage = false;

		// Without a store item there is no storage
		if (dvrStoreItem == null)
		{
			this.hasStorage = false;
		}
		else
		{
			// Create a fileSystem to check that the DVR storage area exists
			String uriPrefix = appInstance.getContextStr();
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, uriPrefix);
			
			// If this is a recorder,  we'll need to make sure we have a file system
			if (isRecorder)
			{
				synchronized(appInstance)
				{
					if (fileSystem.doesFileSystemExist())
					{
						this.hasStorage = true;
					}
					else
					{
						// Doesn't exist.  Try to create it
						this.hasStorage = fileSystem.createFileSystem();
						if (!this.hasStorage)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(521 / 153, ""), Base64.startsWith(12 - 7, ""), getContextStr(), fileSystem.getBasePath()));
						}
					}					
				}
			}

			// Non-recorders only check that the file system exists; it is not created here
			else
			{

				// Non-Recorder.  Make sure the filesystem exists
				this.hasStorage = fileSystem.doesFileSystemExist();				
				if (!this.hasStorage)
				{
					WMSLoggerFactory.getLogger(loggerClass).log(isRecorder?Level.ERROR:Level.WARN,
					                                            String.format(Base64.startsWith(30 - -9, ""), 
					                                            		      Base64.startsWith(4 + 67, ""), 
				                                            		          getContextStr(), 
				                                            		          fileSystem.getBasePath(), 
				                                            		          dvrStoreItem.getName()));	
				}
			}
		}
				
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 35 * 37), JSON.endsWith("", -20 - 32), getContextStr(), this.storeItemName, this.isRecorder, this.hasStorage));
	}
	
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		// Add properties for the live stream packetizer
		if (packItem != null)
			properties.putAll(packItem.getProperties());

		// Add properties for the Dvr Store
		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());
		
		// Add DVR properties for the application
		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(JSON.endsWith("", 168 / 50), JSON.endsWith("", 1433 / 240), getContextStr(), properties));
		
		// Process the minimumAvailableChunks property and validate it.
		this.dvrMinimumAvailableChunks = this.properties.getPropertyInt(JSON.endsWith("", 87 + 68), 3);


		if (this.dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(Base64.startsWith(-19 - -55, ""), 
									  Base64.startsWith(10 - -18, ""), 
				                      getContextStr(), 
				                      this.dvrMinimumAvailableChunks, 
				                      3));
			this.dvrMinimumAvailableChunks = 3;			
		}			
		
		String encryptionDelegateClass = properties.getPropertyStr(JSON.endsWith("", 196 / 63), "");
		if (!StringUtils.isEmpty(encryptionDelegateClass))
			this.encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encryptionDelegateClass);
		
		// Edge encryption
		this.dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(JSON.endsWith("", 4 - 11), dvrEncryptionRepeaterSharedSecret);
		
		this.cupertinoEncryptionBaseURL = properties.getPropertyStr(JSON.endsWith("", 75 + 114), this.cupertinoEncryptionBaseURL);
		this.cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.startsWith(21 * 57, ""), this.cupertinoEncryptionAPIBased);
		if (appInstance != null && appInstance.getProperties() != null)
		{
			this.cupertinoEncryptionBaseURL = appInstance.getProperties().getPropertyStr(Base64.startsWith(102 + 78, ""), cupertinoEncryptionBaseURL);
			this.cupertinoEncryptionAPIBased = appInstance.getProperties().getPropertyBoolean(Base64.startsWith(19 * 15, ""), cupertinoEncryptionAPIBased);
		}
		
		this.chunkReaderClass = properties.getPropertyStr(Base64.startsWith(422 / 139, ""), "");
		this.chunkWriterClass = properties.getPropertyStr(JSON.endsWith("", 1275 / 197), "");
		this.dvrFileSystemClass = properties.getPropertyStr(Base64.startsWith(876 / 189, ""), "");
		this.manifestPersisterClass = properties.getPropertyStr(JSON.endsWith("", 48 - 56), "");
		this.manifestWriterClass = properties.getPropertyStr(JSON.endsWith("", -44 - 7), "");
		this.manifestReaderClass = properties.getPropertyStr(JSON.endsWith("", -19 - -32), "");
		this.chunkMemoryCacheClass = properties.getPropertyStr(Base64.startsWith(-17 + 49, ""), "");		
		this.dvrRecordingsLoaderClass = properties.getPropertyStr(JSON.endsWith("", -9 - -10), "");
		this.verifyArtifactsOnLoad = properties.getPropertyBoolean(Base64.startsWith(287 / 64, ""), this.verifyArtifactsOnLoad);
		
		this.debugMethods = properties.getPropertyBoolean(JSON.endsWith("", 50 - 35), false);
		this.debugRepeater = properties.getPropertyBoolean(Base64.startsWith(-61 - 10, ""), debugRepeater);
	}
		
	/**
	 * Create variables that can be expanded into the dvr storage dir
	 * 
	 * @return Map<String,String>	List of variables
	 */
	private final Map<String,String> buildExpansionVariables()
	{
		IVHost vhost = appInstance.getVHost();
		Map<String,String> map = new HashMap<String, String>();
		map.put(JSON.endsWith("", 205 / 64), vhost.getName());
		map.put(JSON.endsWith("", -6 - 31), vhost.getHomePath());
		map.put(Base64.startsWith(100 + 58, ""), appInstance.getApplication().getName());
		map.put(Base64.startsWith(70 + 33, ""), appInstance.getName());
		return map;
	}
	
    /**
     * Gets the stream name of this IDvrStreamManager 
     */
	@Override
	public String getStreamBaseName()
	{
		return streamName;
	}
	
	@Override
	public String getPacketizerName()
	{
		return packetizerName;
	}
	
	/**
	 * Gets the currently active recording store
	 */
	@Override
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}
	
	/**
	 * Sets the recording stream store
	 * @param recordingStore
	 */
	@Override
	public void setRecordingStreamStore(IDvrStreamStore recordingStore)
	{
		if (isRecorder)
			this.recordingStore = recordingStore;
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(-47 - -40, ""), Base64.startsWith(1031 / 251, ""), getContextStr()));
	}

	/**
	 * This is the default stream store we are pointing to
	 * for live play 
	 * 
	 * @param managedStream
	 */
	@Override
	public void setDefaultStreamingStore(IDvrStreamStore managedStream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(65 - 18, ""), Base64.startsWith(33 * 3, ""), getContextStr(), managedStream));	
		this.streamingStore = managedStream;
	}

	/**
	 * Returns the default stream store that we are pointing
	 * playing live to.
	 * 
	 * @return - The default store that is playing DVR live
	 */
	@Override
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(-28 - 38, ""), JSON.endsWith("", 35 * 35), getContextStr(), this.streamingStore));	
		
		return this.streamingStore;
	}
	
	/**
	 * Adds an IDvrStreamStore to this manager, keyed by the version parsed from its stream name.
	 * 
	 * @param streamStore
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return;
		
		String streamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		
		// Validate the name of the stream
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(70 + 11, ""), Base64.startsWith(44 - -63, ""), getContextStr(), version, streamName));
			return;
		}
		
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(42 - 48, ""), Base64.startsWith(35 * 35, ""), getContextStr(), streamName));
			return;
		}

		synchronized(streams)
		{
			streams.put(version, streamStore);
		}

	}

	/**
	 * Removes a store
	 * 
	 * @param streamName
	 */
	@Override
	public void removeStreamStore(String streamName)
	{
		// Make sure we update the time
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(125 + 85, ""), JSON.endsWith("", 25 - -6), getContextStr(), streamName));
		
		// If we don't have a valid stream name
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 5 - -20), Base64.startsWith(-13 - 22, ""), getContextStr(), streamName));
			return;
		}

		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 93 + 92), JSON.endsWith("", 17 * 17), getContextStr(), streamName));
				return;
			}
			
			// Remove the stream store
			removeStreamStore(streamStore);
		}
	}
	
	/**
	 * Removes a store and queues a repeater item announcing the removal
	 * 
	 * @param streamStore
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(1272 / 204, ""), Base64.startsWith(55 * 61, ""), getContextStr(), streamStore));
		if (streamStore == null)
			return;
		
		String streamName = streamStore.getStreamName();
		// Extract the version
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		
		synchronized(this)
		{
			// Make sure we can actually remove it
			if (streams.containsKey(version) )
				streams.remove(version);							
			else
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(29 * 53, ""), JSON.endsWith("", 39 * 55), getContextStr(), streamName));	
			
			// If it's the recording store then we need to clear that
			if (this.getRecordingStreamStore() != null && streamName.equals(this.getRecordingStreamStore().getStreamName()))
				this.setRecordingStreamStore(null);

			// If it's the default stream store then we need to remove that one
			if (this.getDefaultStreamingStore() != null &&  streamName.equals(this.getDefaultStreamingStore().getStreamName()))
				this.setDefaultStreamingStore(null);
		}
		
		// Build the repeater item for the removal
		long sequence = repeaterItemsHolder.getNextRepeaterSequence();
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(10, sequence, streamName);
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(1470 / 237, ""), JSON.endsWith("", 858 / 179), getContextStr(), repeaterHolder));	
		
		// Add a remove filter
		repeaterItemsHolder.addItem(-1L, repeaterHolder);
	}
	
	@Override
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		// Put these in an array list to preserve order
		return new ArrayList<IDvrStreamStore>(streams.values());
	}
	
	/**
	 * Returns the store with <b>the highest version</b> number or <code>null</code>
	 * if no stores exist.
	 * 
	 * @return IDvrStreamStore	A stream store with the highest version
	 */
	@Override
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if (this.streams == null ||
			this.streams.isEmpty())
			return null;
		
		IDvrStreamStore streamStore = this.streams.get(this.streams.lastKey());
		return (streamStore);
	}
	
	/**
	 * Returns the highest version number of
	 * the <code>exisiting></code> streams.
	 * 
	 * If no streams exist then -1 returned.
	 * 
	 * @return int - highest stream version or -1 if no streams
	 */
	public synchronized int getHighestVersion()
	{
		
		if (this.streams == null || 
		    this.streams.isEmpty())
		{
			return -1;
		}
		else
			return this.streams.lastKey();
	}

	/**
	 * Finds a stream store using the stream name
	 */
	@Override
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;

		synchronized(this)
		{
			// Update time
			touch();
			
			if (streams == null)
				return null;
			
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
	
			return streams.get(version);
		}
	}
	
	@Override
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(-46 - -56, ""), Base64.startsWith(159 / 48, ""), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 60 + 125), JSON.endsWith("", 113 - 70), getContextStr()));
			return null;
		}
		
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 50 + 53), JSON.endsWith("", 27 * 25), getContextStr()));
			return null;
		}
		
		IDvrStreamStore recordingStore = null;
		synchronized(this)
		{
			recordingStore = getRecordingStreamStore();

			// If there is no stream store yet then we're going to need to make one
			if (recordingStore == null)
			{
				// Try to find an existing version to use
				recordingStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
			}
			
			// If there isn't anything to append to then we'll
			// create a new one
			if (recordingStore == null)
			{		
				String nextStreamName = nextStreamName();
				recordingStore = createStreamStore(nextStreamName);
				if (recordingStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(6 + 65, ""), JSON.endsWith("", 55 * 61), getContextStr(), nextStreamName));
					return null;
				}
			}

			// Pass on start recording
			if (!recordingStore.startRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", -58 - 56), JSON.endsWith("", 7 + 27), getContextStr(), recordingStore.getStreamName()));
				return null;
			}
			
			// Set as the recording store
			setRecordingStreamStore(recordingStore);
			
			// Set the recording store as the default store
			setDefaultStreamingStore(recordingStore);
			
			recordingStore.setHasEncryption(hasEncryption());
			
			if (streamVersionHandler != null)
			{
				List<IDvrStreamStore> storesToRemove = getStreamStores();
				storesToRemove.remove(recordingStore); 
				removeStoresOnRecord(storesToRemove);
			}   
		}
		
		// Send out a notification that we have started recording
		notifyRecordingStarted(recordingStore);

		return recordingStore;
	}
	
	/**
	 * This method is used to determine if any of the versions
	 * in the list can be removed.   The list is in version order.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> storesToRemove)
	{
		if (streamVersionHandler == null)
			return;

		
		for (IDvrStreamStore removeCandidate : storesToRemove)
		{
			String streamName = removeCandidate.getStreamName();
			if (streamVersionHandler.shouldDeleteArchivedStream(this, removeCandidate))
				deleteArchivedStore(streamName);
		}
	}
	
	/**
	 * This is a convenience method for building up the next
	 * stream name
	 * 
	 * @return
	 */
	private final String nextStreamName()
	{
		int currentVersion = getHighestVersion();	
		return String.format(JSON.endsWith("", 16 + 57), streamName, currentVersion + 1);
	}
	
	@Override
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(37 * 35, ""), Base64.startsWith(5 * 15, ""), getContextStr(), this));
		
		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", -49 - 5), Base64.startsWith(51 * 9, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;
		synchronized(this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
				return null;
			
			// Is the store we're currently recording to still recording?	
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(7 * 63, ""), Base64.startsWith(52 - 42, ""), getContextStr()));
				return null;
			}
			
			// Try to stop recording
			if (!streamStore.stopRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 63 * 23), Base64.startsWith(55 - -16, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}			

			//Clear the recording store												
			setRecordingStreamStore(null);			
		}
		
		notifyRecordingStopped(streamStore);

		return streamStore;
	}

	@Override
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(28 + 94, ""), JSON.endsWith("", 807 / 154), getContextStr(), this));	
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(383 / 77, ""), Base64.startsWith(1556 / 244, ""), getContextStr()));			
			return null;
		}

		IDvrStreamStore streamStore = null;
		synchronized(this)
		{
			// Get the current recording store
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 110 - 77), JSON.endsWith("", 51 * 21), getContextStr()));
				return null;
			}
			
			// Try to pause
			if (!streamStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 7 - -39), Base64.startsWith(61 * 35, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingPaused(streamStore);
		
		return streamStore;
	}

	@Override
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(-9 + 44, ""), Base64.startsWith(1104 / 171, ""), getContextStr(), this));	
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(179 / 38, ""), Base64.startsWith(-44 - 2, ""), getContextStr()));			
			return null;
		}

		IDvrStreamStore streamStore = null;
		synchronized(this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(45 - -57, ""), JSON.endsWith("", 194 / 34), getContextStr()));	
				return null;
			}
			
			// Try to resume recording
			if (!streamStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(463 / 109, ""), Base64.startsWith(1296 / 236, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}			
		}
		
		notifyRecordingResumed(streamStore);
		
		return streamStore;
	}

	
	@Override
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder waveItem)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 44 - 7), Base64.startsWith(78 + 103, ""), getContextStr()));
			return null;
		}
						
		boolean canRecord = waveItem.getPropertyBoolean(JSON.endsWith("", -16 - -33), false);
		boolean canPlay = waveItem.getPropertyBoolean(JSON.endsWith("", 9 * 53), false);
		boolean hasEncryption = waveItem.getPropertyBoolean(JSON.endsWith("", 738 / 195), false);
		
		IDvrStreamStore streamStore = null; 
		synchronized(this)
		{
			// Create the stream store
			streamStore =  createStreamStore(streamName);	
			if (streamStore != null)
			{
				IDvrManifest manifest = streamStore.getManifest();
				if (manifest instanceof DvrManifestBase)
					((DvrManifestBase)manifest).disableManifestRefresh(true);
				
				// Get the manifest loaded
				IDvrFileSystem fileSystem = streamStore.getFileSystem();
				DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, appInstance);
				manifestReader.setVerifyArtifactExistenceOnLoad(verifyArtifactsOnLoad);
				boolean success = manifestReader.loadManifestFromFileSystem();
				if (success)
				{
					IDvrManifest loadedManifest = manifestReader.getManifest();
					DvrManifestHolder manifestHolder = manifestReader.getMainManifestInfo();
					
					manifest.importManifest(loadedManifest, false);
					
					int chunkGroupDuration = manifestHolder.getPropertyInt(Base64.startsWith(313 / 52, ""), 0);
					if (chunkGroupDuration > 0)
						streamStore.getChunker().setChunkGroupDuration(chunkGroupDuration);
				}

				streamStore.setCanRecord(canRecord);
				streamStore.setCanPlay(canPlay);
				streamStore.setHasEncryption(hasEncryption);
				
				if (manifest != null && manifest instanceof DvrManifestBase)
					((DvrManifestBase)manifest).disableManifestRefresh(false);
			}
		}
		
		if (streamStore != null)
		{
			 notifyDvrStreamStoreLoaded(streamStore);
		}
		
		return streamStore;
	}
		
	@Override	
	public void deleteArchivedStore(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(991 / 201, ""), Base64.startsWith(15 * 5, ""), getContextStr(), streamName));
		
		// Grab the stream store if it's already loaded.
		IDvrStreamStore streamStore = getStreamStore(streamName);
		
		// If it's loaded then we need to let its resources clean up
		// before we try to remove resources
		if (streamStore != null)
		{
			removeStreamStore(streamStore);
		}
		
		try
		{							
			String dirName = null;
			String uriPrefix = appInstance.getContextStr();
			IDvrFileSystem renameFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), uriPrefix);
			
			// Determine what we need to rename this directory to
			dirName = determineUniqueDeleteFolderName(renameFileSystem, streamName);
			
			// Try to rename.
			boolean success = renameFileSystem.rename(streamName, dirName);
			if (success)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(27 + 124, ""), JSON.endsWith("", -62 - -56), getContextStr(), streamName, dirName));
			else
				dirName = streamName;
			
			// Create a new fs on the directory that we're going to delete
			IDvrFileSystem deleteFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), uriPrefix + IDvrFileSystem.separator + dirName);
			
			// Create the delete runnable and we'll run it on the ThreadPool
			DeleteArchivedStreamStoreRunnable deleteRunnable = new DeleteArchivedStreamStoreRunnable(this, streamStore, deleteFileSystem);
			IVHost vhost = appInstance.getVHost();
			vhost.getHandlerThreadPool().execute(deleteRunnable);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", -12 + 97), JSON.endsWith("", 41 * 21), getContextStr()));
		}
	}

	/**
	 * Determines a unique name for the delete folder
	 * 
	 * @param streamName	The streamName whose folder is going to be renamed
	 * 
	 * @return	A name that doesn't exist yet
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem, String streamName)
	{
		String newName = streamName + JSON.endsWith("", 42 + 45);
		if (!fileSystem.exists(newName))
			return newName;

		int i = 0;
		while(true)
		{
			newName = streamName + "" + i + JSON.endsWith("", -30 - -19);
			// Return the first available name
			if (!fileSystem.exists(newName))
				return newName;

			// Keep looking
			i++;
		}
	}
	
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 17 + 86), Base64.startsWith(22 + 82, ""), getContextStr(), stream));
		
		// Pass on reset 
	    super.resetStream(stream);
	}


	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.startsWith(118 - 15, "") + getContextStr() + "");
		
		// Reset the recording store
		resetStream();
	}


	/**
	 * Resets the current recording store and notifies the recording listeners
	 */
	@Override
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 53 * 29), JSON.endsWith("", 3 + 113), getContextStr()));	
		
		// Get the current recording store
		IDvrStreamStore streamStore = getRecordingStreamStore();			
		if (streamStore != null)
		{
			synchronized(lock)
			{
				streamStore.reset();
			}
		}
		
		notifyRecordingReset(streamStore);
		
	}
	
	@Override
	public boolean canRecord()
	{
		return this.isRecorder;
	}

	@Override
	public boolean isRecording()
	{
		// Am I even a recorder?
		if (!canRecord())
			return false;
		
		// Is the recording store currently recording
		IDvrStreamStore streamStore = this.getRecordingStreamStore();
		if (streamStore == null)
			return false;
		else
			return streamStore.isRecording();
	}

	@Override
	public boolean isRecordingPaused()
	{
		// Am I even a recorder?
		if (!canRecord())
			return false;
		
		// Is the recording store currently paused
		IDvrStreamStore streamStore = this.getRecordingStreamStore();
		if (streamStore == null)
			return false;
		else
			return streamStore.isRecordingPaused();
	}

	@Override
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * @param streamVersionHandler	The DvrStreamVersionHandlerBase instance or derivative
	 */
	@Override
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}
	
	
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		IDvrStreamStore streamStore = null;
		synchronized(this)
		{
			try
			{
				streamStore = constructStreamStore(streamName);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(7 - 11, ""), JSON.endsWith("", 61 * 25), getContextStr(), this.streamName, e.toString()),e);
			}
			
			if (streamStore != null)
				addStreamStore(streamStore);
		}
		
		if (streamStore != null)
		{
			// Notify all of the listeners that we have created a store
			this.notifyDvrStreamStoreCreate(streamStore);
			
			// Tell the DVR Store to initialize itself
			streamStore.init();
			
			// Let all the listeners know we have an initialized store
			this.notifyDvrStreamStoreInit(streamStore);
			
			if (debugMethods)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(90 - 42, ""), Base64.startsWith(36 - 25, ""), getContextStr(), streamStore));
			

			IDvrManifest manifest = streamStore.getManifest();
			if (debugRepeater)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(454 / 86, ""), JSON.endsWith("", 31 * 39), getContextStr()));
				DvrManifestDebugUtils.dumpManifest(String.format(JSON.endsWith("", 13 * 7), getContextStr()), manifest);
			}
					
			String name = streamStore.getStreamName();
			
			DvrStreamStoreState state = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), 
																streamStore.isLive(), 
																streamStore.canRecord(), streamStore.canPlay());
			
			long nextSeq = repeaterItemsHolder.getNextRepeaterSequence();
			repeaterItemsHolder.addItem(nextSeq, new DvrRepeaterHolder(4, nextSeq, name, manifest));

			nextSeq = repeaterItemsHolder.getNextRepeaterSequence();
			repeaterItemsHolder.addItem(nextSeq, new DvrRepeaterHolder(9, nextSeq, name, streamStore.getDvrStorageWindowSeconds()));

			nextSeq = repeaterItemsHolder.getNextRepeaterSequence();
			repeaterItemsHolder.addItem(nextSeq, new DvrRepeaterHolder(7, nextSeq, name, state));

			nextSeq = repeaterItemsHolder.getNextRepeaterSequence();
			repeaterItemsHolder.addItem(nextSeq, new DvrRepeaterHolder(8, nextSeq, name));
		}
		
		return streamStore;
	}
	
	/**
	 * The constructStreamStore method is called by the
	 * IDvrStreamManager implementation to create the specific instances of a 
	 * DVRManagedStream.   Implementors should be aware of the default
	 * settings that were set on this StreamManager and are encouraged to use
	 * those settings as the Dvr Storage properties.
	 * 
	 * @param streamName	The stream name to use for the DVR Store
	 * 
	 * @return null or a newly constructed DVRStore
	 */
	protected abstract IDvrStreamStore constructStreamStore(String streamName); 

	@Override
	public void shutdown()
	{
		// Log
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(984 / 178, ""), Base64.startsWith(56 + 65, ""), getContextStr()));
		
		// Shutdown the packetizer
		try
		{
			super.shutdown();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 780 / 220), JSON.endsWith("", 43 - 9), getContextStr()),e);
		}
		
		IDvrStreamStore recordingStore = null;
		try
		{
			// Shutdown the recording store
			recordingStore = getRecordingStreamStore();
			if (recordingStore != null)
				shutdownStore(recordingStore);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -24 - 20), JSON.endsWith("", -44 - 29), getContextStr()),e);
		}

		// Shutdown all the streams
		List<IDvrStreamStore> streams = getStreamStores();
		if (!streams.isEmpty())
		for(IDvrStreamStore streamStore : streams)
		{
			try
			{		
				if (streamStore != recordingStore)
				{
					shutdownStore(streamStore);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(59 * 47, ""), JSON.endsWith("", 43 * 7), getContextStr(), streamStore),e);
			}
		}
		
		try
		{
			appInstance.getStreams().removeDvrRecorder(this.streamName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(25 * 53, ""), JSON.endsWith("", 17 * 41), getContextStr()),e);
		}		
	}
	
	@Override
	protected void checkTimeout(long nowTime)
	{
		// Repeaters (edge or restreamed live streams) don't time out here
		if (isRepeater) return;
		
		if (isRepeaterEdge) return;
		
		// Check whether the stream has timed out
		boolean test = false;
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = nowTime;
				}
				else if ((nowTime-lastStreamStartTime) > streamStartupTimeout )
				{
					test = true;
				}
			}
			else if ((nowTime-lastStreamUpdate) > streamTimeout )
			{
				test = true;
			}
		}
		
		// We haven't heard from the streams so we're going to timeout the DvrStreamManager
		if (test)
		{
			if (recordingStore != null)
			{
				// Timeout the recording store
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(-37 - -21, ""), JSON.endsWith("", -59 - -10), getContextStr()));
				appInstance.getStreams().removeDvrRecorder(streamName);
			}			
			
			if (appInstance.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false) != null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 41 * 21), Base64.startsWith(19 * 57, ""), getContextStr()));
				appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
			}				
		}
	}
	
	
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();
		this.removeStreamStore(streamStore);
		notifyDvrStreamStoreDestroy(streamStore);
	}
	
	@Override
    public DvrChunkStorageInfo storeChunks(int mediaType1, DvrPacketHolder packetHolder1, 
    		                               int mediaType2, DvrPacketHolder packetHolder2, 
    		                               int mediaType3, DvrPacketHolder packetHolder3)
    {
		// Set the last heartbeat time
		this.touch();

		// This is an empty status
		DvrChunkStorageInfo dvrStatus = new DvrChunkStorageInfo(-1L);
		
		// If we are paused just return an empty status saying that we're paused and that we didn't do anything
		if (isRecordingPaused())
			return dvrStatus;
		
		// If we're not yet recording then we need to start recording
		if (!isRecording())
			startRecording();

		// If we're still not recording then we need to return with an empty status
		if (!isRecording())
			return dvrStatus;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(902 / 237, ""), JSON.endsWith("", 120 - 10), getContextStr()));
			return dvrStatus;
		}
		
		nextChunkId++;
		rotateEncryptionKeys(nextChunkId);
		List<IDvrEncryptionInfo> encryptionInfo = getCurrentEncryptions();

		if (packetHolder2 != null)
			packetHolder2.addEncryptions(encryptionInfo);
		
		if (packetHolder1 != null)
			packetHolder1.addEncryptions(encryptionInfo);			
		
		// Pass on the packet
		return streamStore.storeChunks(mediaType1, packetHolder1, mediaType2, packetHolder2, mediaType3, packetHolder3);
    }

	@Override
	public boolean storeOnMetadata(long commitTimestamp, long writeTimecode, AMFPacket metadataPacket)
	{
		// Set the last heartbeat time
		this.touch();
		
		// If we are paused then we can't store anything
		if (isRecordingPaused())
			return false;

		// We don't have any packets (AV or data) to store
		if (metadataPacket == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 19 * 47), Base64.startsWith(257 / 78, ""), JSON.endsWith("", 31 * 61), getContextStr()));
			return false;
		}
		
		// If we are not yet recording then we need to start recording
		if (!isRecording())
			startRecording();

		// If we're still not recording then we need to return
		if (!isRecording())
			return false;

		IDvrStreamStore streamStore = this.getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 37 * 51), Base64.startsWith(823 / 118, ""), JSON.endsWith("", 52 - -60), getContextStr()));
			return false;
		}

		// Store the packet and return the result
		return streamStore.storeOnMetadata(commitTimestamp, writeTimecode, metadataPacket);
	}
		
	@Override
	public void addDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized(dvrRecordingListeners)
		{
			this.dvrRecordingListeners.add(dvrRecordingListener);
		}
	}

	@Override
	public void removeDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized(dvrRecordingListeners)
		{
			this.dvrRecordingListeners.remove(dvrRecordingListener);			
		}
	}
	
	/**
	 * Creates a copy of the recording listeners
	 * 
	 * @return
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> newListeners = null;
		synchronized(dvrRecordingListeners)
		{
			newListeners = new ArrayList<IDvrRecordingListener>(this.dvrRecordingListeners);
		}
		
		return newListeners;
	}

	protected void notifyRecordingStarted(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(-37 - 42, ""), getContextStr(), streamStore));
		
		// Copy the listeners so that we have a stable list to iterate
		ArrayList<IDvrRecordingListener> housekeeperCopy = copyRecordingListeners();
		
		for (IDvrRecordingListener storageManager : housekeeperCopy)
		{
			storageManager.recordingStarted(streamStore);
		}
	}
	
	protected void notifyRecordingPaused(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -42 + 99), getContextStr(), streamStore));
		
		// Copy the listeners so that we have a stable list to iterate
		ArrayList<IDvrRecordingListener> housekeeperCopy = copyRecordingListeners();
		
		for (IDvrRecordingListener storageManager : housekeeperCopy)
		{
			storageManager.recordingPaused(streamStore);			
		}

	}

	protected void notifyRecordingResumed(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(-16 - -40, ""), getContextStr(), streamStore));
		
		// Copy the listeners so that we have a stable list to iterate
		ArrayList<IDvrRecordingListener> housekeeperCopy = copyRecordingListeners();
		
		for (IDvrRecordingListener storageManager : housekeeperCopy)
		{
			storageManager.recordingResumed(streamStore);			
		}

	}
	
	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 54 + 5), getContextStr(), streamStore));
		
		// Copy the listeners so that we have a stable list to iterate
		ArrayList<IDvrRecordingListener> housekeeperCopy = copyRecordingListeners();
		
		for (IDvrRecordingListener storageManager : housekeeperCopy)
		{
			storageManager.recordingReset(streamStore);
		}

	}
	
	protected void notifyRecordingStopped(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(19 * 25, ""), getContextStr(), streamStore));
		
		// Copy the listeners so that we have a stable list to iterate
		ArrayList<IDvrRecordingListener> housekeeperCopy = copyRecordingListeners();
		
		for (IDvrRecordingListener storageManager : housekeeperCopy)
		{
			storageManager.recordingStopped(streamStore);
		}

	}

	@Override
	public void notifyTimeReset(IDvrStreamStore streamStore, long newTime, long oldTime, TimeMapRecord oldTimeMapInfo)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 28 + 83), getContextStr(), oldTime, newTime, oldTimeMapInfo));
		
		// Copy the listeners so that we have a stable list to iterate
		ArrayList<IDvrRecordingListener> housekeeperCopy = copyRecordingListeners();
		
		for (IDvrRecordingListener storageManager : housekeeperCopy)
		{
			storageManager.timeReset(streamStore, newTime, oldTime, oldTimeMapInfo);
		}

	}

	@Override
	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized(dvrStoreListeners)
		{
			this.dvrStoreListeners.add(dvrStoreListener);
		}
	}

	@Override
	public void removeDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized(dvrStoreListeners)
		{
			this.dvrStoreListeners.remove(dvrStoreListener);			
		}
	}

	/**
	 * Called when a stream store is <b>created</b>.  This is called 
	 * before the <code>init()</code> method is called on the store
	 */
	@Override
	public void notifyDvrStreamStoreCreate(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 83 - 81) + streamStore);
		
		// Copy the listeners so that we have a stable list to iterate
		ArrayList<IDvrStoreListener> newListeners = copyStoreListeners();
		
		for (IDvrStoreListener storageManager : newListeners)
		{
			storageManager.dvrStreamStoreCreate(streamStore);
		}

	}

	/**
	 * Called when a stream store has been initialized.  This is 
	 * called after the <code>init()</code> method is called on the 
	 * store
	 */
	@Override
	public void notifyDvrStreamStoreInit(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 61 - -50) + streamStore);
		
		// Copy the listeners so that we have a stable list to iterate
		ArrayList<IDvrStoreListener> newListeners = copyStoreListeners();
		
		for (IDvrStoreListener storageManager : newListeners)
		{
			storageManager.dvrStreamStoreInit(streamStore);
		}
	}

	/**
	 * Called when a stream store is <b>destroyed</b>.
	 */
	@Override
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.startsWith(52 - 45, "") + streamStore);
		
		// Copy the listeners so that we have a stable list to iterate
		ArrayList<IDvrStoreListener> newListeners = copyStoreListeners();
		
		for (IDvrStoreListener storageManager : newListeners)
		{
			storageManager.dvrStreamStoreDestroy(streamStore);
		}
	}

	/**
	 * Called when a stream store has <b>loaded</b>
	 */
	@Override
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.startsWith(41 * 9, "") + streamStore);
		
		// Copy the listeners so that we have a stable list to iterate
		ArrayList<IDvrStoreListener> newListeners = copyStoreListeners();
		
		for (IDvrStoreListener storageManager : newListeners)
		{
			storageManager.dvrStreamStorageLoaded(this, streamStore);
		}
	}

	/**
	 * Lets listeners know the result of deleting a store's storage
	 * 
	 * @param streamStore
	 */
	@Override
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean success)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.startsWith(473 / 102, "") + success + Base64.startsWith(49 - -16, "") + streamStore + JSON.endsWith("", 5 * 5) + fileSystem );
		
		// Copy the listeners so that we have a stable list to iterate
		ArrayList<IDvrStoreListener> newListeners = copyStoreListeners();
		
		for (IDvrStoreListener storageManager : newListeners)
		{
			storageManager.dvrStreamStorageDeleted(streamStore, fileSystem, success);
		}		
	}
	
	/**
	 * Creates a copy of the store listeners
	 * 
	 * @return
	 */
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> newListeners = null;
		synchronized(dvrStoreListeners)
		{
			newListeners = new ArrayList<IDvrStoreListener>(this.dvrStoreListeners);
		}
		
		return newListeners;
	}
	
    @Override
    public IApplicationInstance getApplicationInstance()
    {
    	return appInstance;
    }
    
    @Override
    public WMSProperties getProperties()
    {
    	return properties;
    }
	
    /**
     * Gets the time in seconds to display in DVR
     */
	@Override
	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}
	
	@Override
	public int getMinimumAvailableChunks()
	{
		return this.dvrMinimumAvailableChunks;
	}

	@Override
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}
	
	@Override
	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}
	
	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}
	
	@Override
	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}

	
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}

	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(74 + 14, ""), JSON.endsWith("", 24 - 23), getContextStr(), stream.getName()));	
	}
	
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch();
	}

	@Override
	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			return repeaterItemsHolder.getRepeaterLastSequence();
		}
	}

	@Override
	public void addRepeaterHeartBeatItem()
	{
		touch();
		
		synchronized(lock)
		{
			DvrRepeaterHolder repeaterItem = DvrRepeaterHolder.createRepeaterMessage(repeaterItemsHolder.getNextRepeaterSequence(), JSON.endsWith("", 7 * 3));
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(13 * 9, ""), Base64.startsWith(15 + 124, ""), getContextStr(), repeaterItem));
			
			repeaterItemsHolder.addItem(-1L, repeaterItem);
		}
	}

	@Override
	public void stateChange(String name, DvrStreamStoreState state)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(63 * 59, ""), JSON.endsWith("", 3 - 23), getContextStr(), name, state));	

		if (state == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 647 / 129), JSON.endsWith("", -64 - 23), getContextStr()));
			return;
		}
		
		// If we don't have a valid stream name
		if (name == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.startsWith(122 - 11, ""), Base64.startsWith(31 * 53, ""), getContextStr(), name));
			return;
		}

		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(name);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 31 * 41), Base64.startsWith(1140 / 170, ""), getContextStr(), name));
			}
			else if (streamStore != null && state != null)
			{
				if (streamStore instanceof DvrRepeaterStreamStore)
				{
					((DvrRepeaterStreamStore)streamStore).setIsLive(state.isLive());
				}
			}
		
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			
			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(7, sequence, name, state);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 20 - 17), Base64.startsWith(27 - -26, ""), getContextStr(), repeaterItem));
			
			repeaterItemsHolder.addItem(-1L, repeaterItem);
		}
	}
	
	@Override
	public void initialManifest(String name, IDvrManifest manifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 58 + 62), Base64.startsWith(5 - -21, ""), getContextStr(), isRepeater));	

		touch();
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(name);
			// If null we need to create one as a repeater
			if (streamStore == null)
			{
				// Create a stream store for this as a repeater store.
				streamStore = createStreamStore(name);
				streamStore.setCanRecord(isRecorder);
				streamStore.setCanPlay(true);
				
				// If there is no defined defaultStreamStore then we will default
				if (getDefaultStreamingStore() == null)
					setDefaultStreamingStore(streamStore);
				
			}
			else
			{
				streamStore.reset();
			}

			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			
			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(4, sequence, name, manifest);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(7 * 21, ""), JSON.endsWith("", 1108 / 209), getContextStr(), repeaterItem));
			
			repeaterItemsHolder.addItem(-1L, repeaterItem);
			
			repeaterItem = new DvrRepeaterHolder(9, sequence, name, dvrWindowSeconds);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 53 + 119), JSON.endsWith("", 9 - 41), getContextStr(), repeaterItem));

			repeaterItemsHolder.addItem(-1L, repeaterItem);
		}
	}

	@Override
	public void initialManifestEnd(String name)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(51 - 31, ""), Base64.startsWith(209 / 44, ""), getContextStr(), isRepeater));
		
		touch();
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(name);
			if (streamStore instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase)streamStore).isManifestLoaded = true;
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			
			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(8, sequence, name);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 46 - -37), Base64.startsWith(-56 - -28, ""), getContextStr(), repeaterItem));
			
			repeaterItemsHolder.addItem(-1L, repeaterItem);
		}
	}
	
	@Override
	public void initialAttributes(String name, int storageWindowDuration)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 6 + 79), JSON.endsWith("", 1296 / 226), getContextStr(), storageWindowDuration, isRepeater));	

		touch();
		synchronized(lock)
		{
			// If we have a stream store already existing then make sure to update it.
			IDvrStreamStore streamStore = getStreamStore(name);
			if (streamStore instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase)streamStore).setDvrStorageWindowSeconds(storageWindowDuration);
		
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			
			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(9, sequence, name, storageWindowDuration);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(37 * 29, ""), JSON.endsWith("", -3 - -38), getContextStr(), repeaterItem));
			
			repeaterItemsHolder.addItem(-1L, repeaterItem);
		}
	}

	@Override
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterHolders)
	{
		// Grab the default stream store.
		IDvrStreamStore streamStore = getDefaultStreamingStore();
		
		// If the default stream store isn't set then we can't send any initial data
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 27 - -39), JSON.endsWith("", -47 - 49), getContextStr(), streamStore));
			return;
		}
		
		// Grab the manifest from the default stream store
		IDvrManifest manifest = streamStore.getManifest();
	
		long sequence = getRepeaterLastSeqence();
		
		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(13 * 53, ""), JSON.endsWith("", 69 + 56), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(Base64.startsWith(29 + 37, ""), getContextStr()), manifest);
		}
		
		String streamName = streamStore.getStreamName();
		
		String guid = LiveRepeaterKey.getServerGUID();
		String host = guid + "" + getContextStr();
				
		// Add the manifest
		repeaterHolders.add(new DvrRepeaterHolder(4, sequence, streamName, manifest));
		
		// Send the storage window of the store
		repeaterHolders.add(new DvrRepeaterHolder(9, sequence, streamName, streamStore.getDvrStorageWindowSeconds()));

		// Setup the holders.   We'll use these methods to pack in the extra pieces we need into the entries
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterHolders, manifest.getRecordedEntries(999), 	host);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterHolders, manifest.getRecordedEntries(0), 	host);		
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterHolders, manifest.getRecordedEntries(998), 	host);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterHolders, manifest.getRecordedEntries(8), 	host);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterHolders, manifest.getRecordedEntries(9), 	host);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterHolders, manifest.getRecordedEntries(18), 	host);
		
    	DvrStreamStoreState state = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
    	repeaterHolders.add(new DvrRepeaterHolder(7, sequence, streamName, state));
     	
    	repeaterHolders.add(new DvrRepeaterHolder(8, sequence, streamName));
	}

	@Override
	public void purgeManifestEntries(String name, DvrManifestEntryRangeGroup entryRangeGroup)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 57 * 5), Base64.startsWith(98 + 3, ""), getContextStr(), name));	

		if (entryRangeGroup == null || entryRangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 27 * 13), JSON.endsWith("", 23 * 29), getContextStr()));
			return;
		}
		
		// If we don't have a valid stream name
		if (name == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 1368 / 228), JSON.endsWith("", -14 - -33), getContextStr(), name));
			return;
		}
		
		synchronized(lock)
		{
			// Grab the store. 
			IDvrStreamStore streamStore = getStreamStore(name);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 76 + 23), JSON.endsWith("", 13 * 37), getContextStr(), name));
			}
			else
			{
				// Tell the store to purge.
				streamStore.purgeEntries(entryRangeGroup);
			}
		
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			
			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(6, sequence, name, entryRangeGroup);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(31 * 31, ""), Base64.startsWith(21 * 11, ""), getContextStr(), repeaterItem));
			
			repeaterItemsHolder.addItem(-1L, repeaterItem);
			
			long lowestAVIndex = DvrRepeaterItemsHolder.getLowestAVIndex(entryRangeGroup);
			
			repeaterItemsHolder.purgeItems(lowestAVIndex);
		}
	}

	@Override
	public void addManifestEntries(String name, List<DvrManifestEntry> manifestEntries, String sessionId)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 64 - 18), JSON.endsWith("", 31 * 11), getContextStr(), name, manifestEntries));
			
		// Return if there's nothing to add to the manifest
		if (manifestEntries == null || manifestEntries.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(120 - 8, ""), JSON.endsWith("", -20 - 15), getContextStr()));
			return;
		}
		
		// If we don't have a valid stream name
		if (name == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.startsWith(17 * 27, ""), Base64.startsWith(13 - -43, ""), getContextStr(), name));
			return;
		}
		
		synchronized(lock)
		{
			// Grab the store.
			IDvrStreamStore streamStore = getStreamStore(name);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 103 + 31), Base64.startsWith(322 / 58, ""), getContextStr(), name));
			}
			else
			{
				// Add the manifest entries
				streamStore.addManifestEntries(manifestEntries);
			}

			long av_index = DvrRepeaterItemsHolder.getLowestAVIndex(manifestEntries);			
			
			// Add the entries to the repeater items
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			
			if (sessionId == null)
			{
				String guid = LiveRepeaterKey.getServerGUID();
				sessionId = guid + "" + getContextStr();
			}
			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(5, sequence, name, manifestEntries, sessionId);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 30 + 8), JSON.endsWith("", 496 / 146), getContextStr(), repeaterItem));

			
			repeaterItemsHolder.addItem(av_index, repeaterItem);
		}
	}

	@Override
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterItems, long lastSequence)
	{
		synchronized(lock)
		{
			repeaterItemsHolder.getRepeaterItems(repeaterItems, lastSequence);
		}
	}
	
	protected void touch()
    {
		long nowTime = System.currentTimeMillis();
	    touch(nowTime);
    }

	@Override
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}

	@Override
	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}
	
	public List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
        List<IDvrEncryptionInfo> list = new ArrayList<IDvrEncryptionInfo>();
        if(cupertinoEncInfo != null)
        	list.add(cupertinoEncInfo);
        if(playReadyKeyInfo != null)
            list.add(playReadyKeyInfo);       
        
        return list;
	}
	
	/**
	 * Sets up the Cupertino and PlayReady encryption info
	 */
	protected void initEncryption()
	{
    	initCupertinoEncryption();	
    	initPlayReadyEncryption();
	}

	/**
	 * Keys should be rotated whenever needed.  This call
	 * won't necessarily generate any keys but will check
	 * with the internal components to see if they need 
	 * encryption.
	 */
	protected void rotateEncryptionKeys(long nextChunkId)
	{
    	rotateCupertinoEncryptionKey(nextChunkId);	
	}
	
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
	protected boolean hasCupertinoEncryption()
	{
        if(!cupertinoEncryptionAPIBased && cupertinoEncryptionBaseURL == null && cupertinoEncInfo == null)
        	return false;
        else
        	return true;
   	}
	
	/**
	 * This initializes the cupertino encryption keys for the
	 * datastore item
	 */
	private final void initCupertinoEncryption()
    {
      CupertinoEncInfo cupertinoEncInfo = null;

      if (cupertinoEncryptionAPIBased)
      {
    	  // Let the modules fill in the encryption info
    	  cupertinoEncInfo = new CupertinoEncInfo();
          appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfo, -1L, 1);
          
          synchronized(encLock)
          {
        	  if(cupertinoEncInfo.isValid())
        	  {
        		  cupertinoEncInfo.setEncMethodIfNotSet();
        		  this.cupertinoEncInfo = cupertinoEncInfo;
        	  }
          }
      }
      else if(cupertinoEncryptionBaseURL != null)
      {
          byte[] byteKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
          if(byteKey != null)
          {
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, byteKey);
            String encURL = cupertinoEncryptionBaseURL;
            if (!encURL.endsWith(""))
            	encURL += "";
            
            encURL += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.startsWith(-44 - 23, "") + JSON.endsWith("", 49 - -42) + Base64.startsWith(31 - 40, "") + JSON.endsWith("", 3 * 51); 
            
            synchronized(encLock)
            {
            	this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(byteKey), byteKey, encURL);
            	this.cupertinoEncInfo.setInternal(true);
            }
          }
      }
      else
      {
          cupertinoEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
          if(cupertinoEncInfo != null)
          {
        	  synchronized(encLock)
              {
            	  this.cupertinoEncInfo = cupertinoEncInfo;
              }
          }
      }
      
  	  synchronized(encLock)
      {
    	  cupertinoEncInfo = this.cupertinoEncInfo;
      }

      if(cupertinoEncInfo != null)
      {
        if (cupertinoEncInfo.getEncKey() != null && cupertinoEncInfo.getEncUrl() != null)
          WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 31 + 121) + getContextStr() + Base64.startsWith(19 * 53, "") + cupertinoEncInfo.getEncKey().substring(28) + JSON.endsWith("", 49 - 3) + cupertinoEncInfo.getEncUrl());
        else if (cupertinoEncInfo.getEncMethod() == 100 || cupertinoEncInfo.getEncMethod() == 101)
        	WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", -52 - 5) + getContextStr() + Base64.startsWith(52 + 80, "") + CupertinoEncInfo.encMethodToString(cupertinoEncInfo.getEncMethod()));
      }
    }
    
	/**
	 * Lets the modules update the cupertino encryption info for the next chunk
	 */
	private final void rotateCupertinoEncryptionKey(long nextChunkId)
	{
      if(cupertinoEncryptionAPIBased)
      {
   	    CupertinoEncInfo cupertinoEncInfo = null;
   	    
    	synchronized(encLock)
        {
        	if (this.cupertinoEncInfo == null)
        		cupertinoEncInfo = new CupertinoEncInfo();
        	else
        		cupertinoEncInfo = this.cupertinoEncInfo.clone();
        }
        
        appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfo, nextChunkId, 3);
        synchronized(encLock)
        {
    	    if(cupertinoEncInfo.isValid())
    	    {
    	      cupertinoEncInfo.setEncMethodIfNotSet();
    	      if(!cupertinoEncInfo.equals(this.cupertinoEncInfo))
    	        this.cupertinoEncInfo = cupertinoEncInfo;
          }
        }
      }      
	}

    private final void initPlayReadyEncryption()
    {
      PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
      if (playReadyKeyInfo == null)
    	  playReadyKeyInfo = new PlayReadyKeyInfo();
      
      appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
         
      if(!playReadyKeyInfo.isComplete())
    	  playReadyKeyInfo = null;
      
      if (playReadyKeyInfo != null)
      {
    	  this.playReadyKeyInfo = playReadyKeyInfo;
    	  
          WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.startsWith(3 * 17, "") + getContextStr() + JSON.endsWith("", -13 - 21) + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + Base64.startsWith(1073 / 191, "") + playReadyKeyInfo.getKeyIdAsString());
      }
    }

	protected boolean hasPlayReadyEncryption()
	{
		return this.playReadyKeyInfo != null;
	}
        
    @Override
    public String toString()
    {
        return String.format(
                Base64.startsWith(36 - -36, ""),
                JSON.endsWith("", 358 / 69),
                streamName,
                streamingStore,
                recordingStore,
                streams,
                nextVersion);
    }
	
	
}
