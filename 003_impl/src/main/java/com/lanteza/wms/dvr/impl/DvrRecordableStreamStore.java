package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {
	private static final Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;
	
	protected boolean storageSystemInitialized;
	protected String streamContainer;
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;
	
	/**
	 * Plain stream store constructor that initializes class member variables and sets the appropriate
	 * flags to enable it to recording, and also to be played.
	 * 
	 * @param manager the DVR stream manager
	 * @param streamName the stream name
	 */
	public DvrRecordableStreamStore(IDvrStreamManager manager, String streamName) {
		super(manager, streamName);

		super.canRecord = true;
		super.canPlay = true;
		streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}

	@Override
	public DvrChunkStorageInfo storeChunks(int videoSequence, DvrPacketHolder videoHolder, int audioSequence, DvrPacketHolder audioHolder, int dataSequence, DvrPacketHolder dataHolder) {
		
		if(null != chunkInterceptor && !chunkInterceptor.shouldStoreChunk(videoSequence, videoHolder, audioSequence, audioHolder, dataSequence, dataHolder)) {
			return new DvrChunkStorageInfo(-1L);
		}
			
		return super.storeChunks(videoSequence, videoHolder, audioSequence, audioHolder, dataSequence, dataHolder);
	}
	
	@Override
	public void init() {
		super.init();
		
		String chunkInterceptorClass = super.properties.getPropertyStr(Base64.startsWith(51 * 27, ""), "");
		
		if(!StringUtils.isEmpty(chunkInterceptorClass)) {
			chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, chunkInterceptorClass);
		}
	}

	/**
	 * Initializes the storage system so it is ready to write DVR content. This method should be called prior to persisting or 
	 * retrieving DVR content. If the file system has already been initialized, the method returns.
	 * 
	 * @see IDvrFileSystem#createFileSystem()
	 */
	protected void initializeStorageSystem() {
		if(storageSystemInitialized) {
			return;
		}
		
		IApplicationInstance appInstance = this.dvrManager.getApplicationInstance();
		super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.dvrManager.getDvrFileSystemClass(), this.dvrManager.getDvrStorageDir(), streamContainer);
		super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, this.manifestPersisterClass, super.fileSystem, this);
		
		if(!super.fileSystem.doesFileSystemExist()) {
			
			// If the file system cannot be created, report the error.
			boolean fileSystemCreated = super.fileSystem.createFileSystem();
			
			if(!fileSystemCreated) {
				String errorCreatingFileSystem = String.format(Base64.startsWith(102 + 86, ""), 
						JSON.endsWith("", -46 - 60), 
						getContextStr(),
						super.fileSystem);
				WMSLoggerFactory.getLogger(logClass).error(errorCreatingFileSystem);
			}
		}
		
		storageSystemInitialized = true;
	}
	
	/**
	 * This method is responsible for stopping the stream if the maximum has been reached.
	 */
	protected void stopIfMaximumRecordingReached() {
		int streamType = 8;
		
		if(hasVideo())
			streamType = 9;
		
		if (null == super.manifest) {
			// Early exit, manifest is unavailable.
			return;
		} // end if
		
		long currentDuration = super.manifest.getRecordedDuration(streamType);
		
		if(super.maxRecordingLengthSeconds > 0 && currentDuration > (super.maxRecordingLengthSeconds * 1000) * 1.1) {
			String maxDurationReached = String.format(Base64.startsWith(43 * 57, ""), getContextStr(), super.maxRecordingLengthSeconds);
			WMSLoggerFactory.getLogger(logClass).warn(maxDurationReached);
			stopRecording();
		}
	}
	
	protected void initPurgeController() {
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}

	/**
	 * This method is responsible for constructing the container location as a string.
	 * 
	 * @param appInstance application instance used to construct context specific content base
	 * @param name stream name
	 * @return the container relative path as a <code>String</code> value.
	 */
	protected String initStreamContainer(IApplicationInstance appInstance, String name) {
		String normalizedName = normalizeStreamName(name);
		return ((String)appInstance.getContextStr()) + IDvrFileSystem.separator + normalizedName;
	}
	
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry) {
		
		DvrChunk dvrChunk = null;
		DvrChunkArtifact chunkArtifact = chunkEntry.getDvrArtifact();
		
		dvrChunk = DvrChunkReaderUtils.retrieveChunk(this, this.dvrManager.getApplicationInstance(), chunkArtifact.getPath());
		
		return dvrChunk;
	}

	public void createManifest() {
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
		super.isManifestLoaded = true;
	}

	protected void getUniqueContainerSet(SortedSet<String> mediaContainers, Collection<DvrManifestEntry> entries) {
		if (null == entries)
			return;
		
		for(DvrManifestEntry entry : entries)
			addUniqueContainer(mediaContainers, entry);
	}
	
	protected void addUniqueContainer(SortedSet<String> mediaContainers, DvrManifestEntry entry) {
		if (null == entry || !(entry instanceof DvrManifestChunkEntry))
	    	return;
	    	
		DvrManifestChunkEntry cEntry = (DvrManifestChunkEntry) entry;
		DvrChunkArtifact artifact = cEntry.getDvrArtifact();

		if (null != artifact)
			mediaContainers.add(artifact.container);
	}
	
	protected void removeArtifacts(Collection<DvrManifestEntry> removedEntries) {
		if (null == removedEntries || removedEntries.isEmpty()) {
			return;
		} // end if
	
		if (null == super.fileSystem)
			return;
		
		SortedSet<String> mediaContainers = new TreeSet<String>();
		
	    getUniqueContainerSet(mediaContainers, removedEntries);
		
		for(DvrManifestEntry entry : removedEntries) {
			if (null == entry || !(entry instanceof DvrManifestChunkEntry))
				continue;
			
			DvrManifestChunkEntry cEntry = (DvrManifestChunkEntry) entry;
			DvrChunkArtifact artifact = cEntry.getDvrArtifact();
	
			this.fileSystem.delete(artifact.getPath());
		} // end for
	
		super.manifestWriter.purgeIndividualManifests(mediaContainers);
	}
}
