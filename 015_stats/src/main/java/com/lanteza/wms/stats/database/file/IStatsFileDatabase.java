/*
 * Declares the file form of a statistics database: its levels by index, its epoch, version and
 * flags, and a check of whether a time is valid.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabase
{
	public void close();
	public boolean writeEmptyDatabase(String path);
	public IStatsFileDatabaseLevel getLevel(int levelIndex);
	public void putLevel(int levelIndex, StatsFileDatabaseLevel level);
	public boolean isValidSecondsTime(long time_seconds);
	public StatsFileDatabaseStorageContext getStorageContext();
	public long getEpoch();
	public int getVersion();
	public int getFlags();
}
