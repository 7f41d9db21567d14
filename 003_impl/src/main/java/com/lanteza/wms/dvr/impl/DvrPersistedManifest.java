package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * The manifest of a recordable store: kept in memory and written through the store's manifest
 * persister, each new entry as a record and the store's state as the main manifest.
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	private IDvrManifestPersister persister = null;

	public DvrPersistedManifest(IDvrStreamStore streamStore, IDvrManifestPersister persister)
	{
		super();
		this.persister = persister;
	}

	@Override
	public void initialize()
	{
		super.initialize();
		if (persister != null)
			persister.persistMainManifest(false);
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		addEntries(entries);
		if (persister != null)
			persister.persistManifestRecord(entries);
	}

	@Override
	protected void onRefreshManifest()
	{
		if (persister != null)
			persister.persistMainManifest(true);
	}
}
