package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.database.file.IStatsFileDatabase;

/**
 * The open file database of one file name and the number of users holding it.
 */
public class StatsDatabaseLock
{
	private int refCount = 0;
	private IStatsFileDatabase db = null;

	public int getRefCount()
	{
		return refCount;
	}

	public void incrementRefcount()
	{
		refCount++;
	}

	public int decrementRefCount()
	{
		return --refCount;
	}

	public IStatsFileDatabase getDb()
	{
		return db;
	}

	public void setDb(IStatsFileDatabase db)
	{
		this.db = db;
	}
}
