/*
 * Stores and returns DvrChunk objects by manifest chunk entry, set up for one store through init.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);
	public void addToCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry chunkEntry);
}
