/*
 * Called before and after a store adds a chunk and purges chunks; the post-purge call also gets
 * the purged entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(DvrStreamStoreBase store);
	public void postChunkAdded(DvrStreamStoreBase store);
	public void preChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup rangeGroup);
	public void postChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> purgedEntries);
}
