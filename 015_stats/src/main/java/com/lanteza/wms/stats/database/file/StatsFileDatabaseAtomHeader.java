package com.lanteza.wms.stats.database.file;

/**
 * The header of an atom of the database file: its id, the size of its body and where the body starts.
 */
public class StatsFileDatabaseAtomHeader
{
	public String atomId = null;
	public int size = 0;
	public long filePointer = 0L;
}
