/*
 * Declares one level of a statistics file: rows of field data, each stamped with a time in
 * seconds, with a maximum row count, a field count per table and a byte size per field.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabaseLevel
{
	public int getLevelIndex();
	public void dropIndexData();
	/**
	 * The time lookups fill the given StatsFileDatabaseTime with a row and its time, and return
	 * whether one was found.
	 */
	public boolean findTime(long time, StatsFileDatabaseTime statsTime);
	public boolean getFirstTime(StatsFileDatabaseTime statsTime);
	public long getLastWriteTime();
	public boolean deleteRowsAll();
	public boolean deleteRows(int row);
	public boolean getLastTime(StatsFileDatabaseTime statsTime);
	public boolean getTime(int row, StatsFileDatabaseTime statsTime);
	public int getTimes(int row, int rowCount, long[] times);
	public int getRowStorageSize();
	/**
	 * Copies rowCount rows of one table as raw bytes into data, starting at offset.
	 */
	public boolean readRows(int tableIndex, int row, int rowCount, byte[] data, int offset);
	public boolean writeRow(long secondsTime, int[] data);
	public boolean writeRow(long secondsTime, int[][] data);
	public int getRowCountMax();
	public void setRowCountMax(int rowCountMax);
	public int getFieldCount();
	public void setFieldCount(int fieldCount);
	public int getTableCount();
	public void setTableCount(int tableCount);
	public int getBytesPerField();
	public void setBytesPerField(int bytesPerField);
	public int getTimeIncrement();
	public void setTimeIncrement(int timeIncrement);
	public int getTimeIndexFactor();
	public void setTimeIndexFactor(int timeIndexFactor);
	public int getRowCountCurrent();
	public int getVersion();
	public int getFlags();
}
