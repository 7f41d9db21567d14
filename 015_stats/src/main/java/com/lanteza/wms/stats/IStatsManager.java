/*
 * Declares the statistics service: it starts and stops with a server, holds the database manager
 * it works through, and rolls up the data of a given database.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;

public interface IStatsManager
{
	public void startManager(IServer server);
	public void stopManager();
	public void setStatsDatabaseManager(IStatsDatabaseManager database);
	public IStatsDatabaseManager getStatsDatabaseManager();
	public void setDebugLogging(boolean value);
	public void rollup(IStatsDatabase<?> database);
	public boolean isEnabled();
}
