/*
 * Decides per stream name the archive strategy, which existing store to record into or play from,
 * and, for archived versions found in storage, whether to handle, load or delete them, given the
 * sorted latest live versions and the loaded manifest.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager dvrStreamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String streamName);
	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String streamName, String versionedStreamName, SortedSet<Integer> liveLatestVersions, DvrManifestHolder loadedManifestHolder);
	public boolean shouldLoadArchivedStream(IDvrStreamManager dvrStreamManager, String streamName, String versionedStreamName, SortedSet<Integer> liveLatestVersions, DvrManifestHolder loadedManifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore archivedStreamStore);
}
