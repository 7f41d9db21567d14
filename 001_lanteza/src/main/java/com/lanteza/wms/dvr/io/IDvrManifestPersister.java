/*
 * Declares what saves a DVR store's manifests. It is bound to an application, a file system and a
 * store, then writes the main manifest (optionally forced), writes lists of manifest records, and
 * purges per-group manifests named in a sorted set.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	public void purgeIndividualManifests(SortedSet<String> chunkGroupCollector);
	public void persistMainManifest(boolean forceWrite);
	public void persistManifestRecord(List<DvrManifestEntry> records);
}
