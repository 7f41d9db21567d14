/*
 * Serves playback only and never records. The constructor marks the store playable but not
 * recordable, live or recording, and the storage, purge and artifact-removal hooks do nothing.
 * Chunk lookups return null, and the manifest is a DvrRepeaterManifest. Each recording-control
 * call logs a warning with the context string and returns false, so no recording flag changes.
 * Only setIsLive changes isLive after construction.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

	public DvrRepeaterStreamStore(IDvrStreamManager manager,
			String streamName)
	{
		// The flags are assigned after super(...), so these values replace any that the base
		// constructor set.
		super(manager, streamName);
		canRecord = false;
		canPlay = true;
		isRecording = false;
		isLive = false;
		isRecordingPaused = false;
	}

	@Override
	public void init()
	{
		super.init();
	}

	/* 
	 * A Repeater does not need a storage system.
	 */
	protected void initializeStorageSystem()
	{
		// Nothing to do here
	}

	protected void initPurgeController()
	{
	}

	/**
	 * Returns null for every manifest entry, so callers get no chunk data from this store.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry me)
	{
		return null;
	}

	public void createManifest()
	{
		// The manifest is assigned to the field first and then initialized, so initialize() runs
		// on the object that the store keeps.
		manifest = new DvrRepeaterManifest(this);
		manifest.initialize();
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> mel)
	{
		// nothing to do here
	}

	public void setIsLive(boolean live)
	{
		isLive = live;
	}

	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(181 / 45, ""),JSON.endsWith("", 573 / 164),getContextStr()));
		return false;
	}

	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 7 + 103),JSON.endsWith("", 13 * 33),getContextStr()));
		return false;
	}

	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(69 + 68, ""),Base64.startsWith(265 / 79, ""),getContextStr()));
		return false;
	}

	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 41 * 27),Base64.startsWith(-57 - 28, ""),getContextStr()));
		return false;
	}
}
