/*
 * Declares a statistics store of rows of one entry type, kept per level: create or open it, read
 * one table's rows in a time range, write entries, delete by time, then close it.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;

import java.util.List;

import org.joda.time.DateTime;

public interface IStatsDatabase<T extends StatsEntry>
{
	public String getFilename();
	public void setFilename(String filename);
	public boolean create(String filename, int fieldTableCount);
	public boolean open();
	public List<T> read(int levelId, int tableId, DateTime dateTimeStart, DateTime dateTimeEnd);
	public boolean write(int levelId, StatsEntry[] entries);
	public boolean delete(int levelId, DateTime outTime);
	public void close();
	public void setDebugLogging(boolean enable);
	public int getRefCount();
	public void dumpDebug();
}
