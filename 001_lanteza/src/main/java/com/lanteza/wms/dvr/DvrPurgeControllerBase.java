package com.lanteza.wms.dvr;

/**
 * Keeps a DVR stream store within its storage window: when the DVR time moves on, the manifest
 * entries that end before (DVR time - window) are purged from the store. A window of 0 keeps all.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	protected IDvrStreamStore streamStore = null;
	// milliseconds of DVR time
	protected long dvrWindowSize = 0;
	protected long currentDvrTime = 0;
	protected long lastDvrTimePurgeOccurred = 0;
	// the DVR time before which the entries were purged last
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;

	public void init(IDvrStreamStore streamStore)
	{
		this.streamStore = streamStore;
		this.dvrWindowSize = streamStore.getDvrStorageWindowSeconds() * 1000L;
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	public void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;
		if (dvrWindowSize > 0 && currentDvrTime - dvrWindowSize > lastPurgeTime)
			purge(currentDvrTime - dvrWindowSize);
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	protected void purge(long purgeTime)
	{
		IDvrManifest manifest = streamStore.getManifest();
		if (manifest != null)
			streamStore.purgeEntries(manifest.getEntriesToPurge(purgeTime));
		lastDvrTimePurgeOccurred = currentDvrTime;
		lastPurgeTime = purgeTime;
		nextPurgeTime = purgeTime + dvrWindowSize;
	}
}
