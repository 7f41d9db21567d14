/*
 * Declares the source of statistics databases under a storage root: one per application, one per
 * virtual host, one for the server and one for the machine, each fetched or deleted by its scope,
 * plus a check of whether storage is available.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;

public interface IStatsDatabaseManager
{
	public void setStorageRoot(String storageRoot);
	public boolean isStorageAvailable();
	public <T extends StatsEntry> IStatsDatabase<T> applicationGetDatabase(String vhostName, String applicationName);
	public <T extends StatsEntry> IStatsDatabase<T> vhostGetDatabase(String vhostName);
	public <T extends StatsEntry> IStatsDatabase<T> serverGetDatabase();
	public <T extends StatsEntry> IStatsDatabase<T> machineGetDatabase();
	public void serverDeleteDatabase();
	public void machineDeleteDatabase();
	public void vhostDeleteDatabase(String vhostName);
	public void applicationDeleteDatabase(String vhostName, String applicationName);
	public void setDebugLogging(boolean debugLogging);
	public void checkStorage();
}
