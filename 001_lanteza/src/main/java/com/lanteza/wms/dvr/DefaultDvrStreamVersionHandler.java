/*
 * Chooses which DVR stream store to record into or play from, and decides whether archived stores
 * are loaded or deleted. These choices depend on the archive strategy string read from the stream
 * manager. getArchiveStrategy falls back to a fixed default if the manager throws. The other
 * methods compare that string against fixed constants. handleArchivedStream asks
 * shouldLoadArchivedStream first, then either loads the store through the manager or logs an info
 * message. The class keeps no state apart from its logger class.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler {

	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;
	
	/**
	 * Obtains the archiveStrategy from the DvrStreamManager, falling back to a default if that fails.
	 */
	@Override
	public String getArchiveStrategy(IDvrStreamManager dvrStreamManager, String streamName) {
		
		// This default is returned only when getArchiveStrategy throws. The exception is swallowed
		// without logging.
		String archiveStrategy = Base64.startsWith(592 / 85, "");

		try {
			archiveStrategy = dvrStreamManager.getArchiveStrategy();
		} catch (Exception ignore) {
			
		}
		
		return archiveStrategy;
	}

	/**
	 * Determine the existing stream store to begin recording stream
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String streamName) {
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, streamName);
		// Only one strategy value lets recording resume in an existing store. For any other value
		// the method returns null.
		if (JSON.endsWith("", 348 / 69).equals(archiveStrategy)) {
			List<IDvrStreamStore> streamStores = dvrStreamManager
					.getStreamStores();
			if (streamStores != null && !streamStores.isEmpty()) {
				// Search in reverse to begin at most recent
				Collections.reverse(streamStores);
				// Returns the first store, newest first, that can record. If the list is null or
				// empty, or no store can record, the method returns null.
				for (IDvrStreamStore streamStore : streamStores) {
					if (streamStore.canRecord()) {
						return streamStore;
					}
				}
			}
		}
		return null;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String streamName) {
		IDvrStreamStore targetStore = null;
		IDvrStreamStore recordingStore = dvrStreamManager
				.getRecordingStreamStore();
		// The current recording store takes priority whenever it can play. Only otherwise are the
		// stored list's entries scanned newest first. If nothing can play, the result is null.
		if (recordingStore != null && recordingStore.canPlay()) {
			targetStore = recordingStore;
		} else {
			List<IDvrStreamStore> streamStores = dvrStreamManager
					.getStreamStores();
			if (streamStores != null && !streamStores.isEmpty()) {
				// Search in reverse to begin at most recent
				Collections.reverse(streamStores);
				for (IDvrStreamStore streamStore : streamStores) {
					if (streamStore.canPlay()) {
						targetStore = streamStore;
						break;
					}
				}
			}
		}
		return targetStore;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String streamName, String versionedStreamName, SortedSet<Integer> liveLatestVersions, DvrManifestHolder loadedManifestHolder) {
		boolean loaded = false;
		if (shouldLoadArchivedStream(dvrStreamManager, streamName, versionedStreamName, liveLatestVersions, loadedManifestHolder)) {
			dvrStreamManager.loadArchivedStore(versionedStreamName, loadedManifestHolder);
			loaded = true;
		} else {
			// The log message shows the application instance context and the versioned stream name
			// that was skipped.
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 37 * 61), JSON.endsWith("", 75 - 66), dvrStreamManager.getApplicationInstance().getContextStr(), versionedStreamName));
		}
		return loaded;
	}
	
	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager dvrStreamManager, String streamName, String versionedStreamName, SortedSet<Integer> liveLatestVersions, DvrManifestHolder loadedManifestHolder) {
		
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, streamName);
		// Under this strategy, a store loads only when its parsed version equals the largest live
		// version. For example, with versions {1,2,3}, a name that parses to 3 loads and one that
		// parses to 2 does not. liveLatestVersions must be non-empty, because SortedSet.last
		// throws NoSuchElementException on an empty set.
		if (archiveStrategy.equals(JSON.endsWith("", 1011 / 167))) {
			// Load it only if it is the last version of the stream
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
			if (liveLatestVersions.last().intValue() == streamVersion) {
				return true;
			}
		} else {
			// Under any other strategy, the store loads if either of two manifest boolean
			// properties is true. Each property counts as false when absent.
			boolean markerSet = loadedManifestHolder.getPropertyBoolean(Base64.startsWith(86 - 12, ""), false);
			boolean loadFlagSet = loadedManifestHolder.getPropertyBoolean(JSON.endsWith("", 123 + 126), false);
			if (markerSet || loadFlagSet) {
				return true;
			}
		}
			
		return false;
	}
	
	/**
	 * Whether the archived stream store should be deleted, based on the archiveStrategy.
	 */
	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore archivedStreamStore) {
		
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, dvrStreamManager.getStreamBaseName());
		// Deletion depends only on the strategy equalling one constant. The store passed in is
		// never inspected.
		if (archiveStrategy.equals(JSON.endsWith("", 6 + 89))) {
			return true;
		}
		return false;
	}
}
