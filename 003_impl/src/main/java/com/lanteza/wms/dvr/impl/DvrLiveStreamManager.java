/*
 * Manages a live DVR stream whose behaviour turns on the inherited hasStorage flag. With storage,
 * it builds a recordable stream store and loads archived recordings through a loader during init.
 * Without storage, it builds a repeater store and loads nothing. init runs the base initialisation
 * before it tests hasStorage.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> loggerClass = DvrLiveStreamManager.class;
	
	public DvrLiveStreamManager()
	{
	}
	
	@Override
	public void init(String appName, String streamName, IApplicationInstance appInstance, LiveStreamPacketizerItem parentStream)
	{
		super.init(appName, streamName, appInstance, parentStream);
		if (hasStorage)
		{
			loadRecordings();
		}
	}
	
	public void loadRecordings()
	{
		// Can also be called directly: without storage it only logs a warning carrying the context
		// string and returns.
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 1185 / 210), JSON.endsWith("", 21 * 31), getContextStr()));
			return;
		}
		else
		{
			// The loader class comes from the inherited dvrRecordingsLoaderClass; a null loader
			// from the factory means no archive is loaded and no error is raised here.
			IDvrRecordingsLoader dvrRecordingsLoader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);

			if (dvrRecordingsLoader != null)
			{
				dvrRecordingsLoader.loadArchivedRecordings();
			}
		}
	}
	
	protected IDvrStreamStore constructStreamStore(String streamName)
	{
		if (hasStorage)
			return new DvrRecordableStreamStore(this, streamName);
		
		return new DvrRepeaterStreamStore(this, streamName);
	}

	@Override
	public String toString()
	{
		// Formats the stream name, both stores, the three role flags, the stream collection and
		// nextVersion into one diagnostic string.
		return String.format(Base64.startsWith(51 * 27, ""),
				Base64.startsWith(43 * 53, ""), streamName,
				streamingStore, recordingStore,
				hasStorage, isRepeater, isRecorder,
				streams,
				nextVersion);	
	}
}
