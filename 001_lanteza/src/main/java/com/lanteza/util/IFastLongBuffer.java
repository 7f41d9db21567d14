package com.lanteza.util;

/**
 * A table of fixed size entries (entrySize bytes, fields of dataSize bytes, big endian), as the sample tables of
 * an MP4 file hold them; values read as long.
 */
public interface IFastLongBuffer
{
	public void setName(String name);
	public String getName();
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setData(byte[] data);
	public int size();
	public long getLong(int entry, int field);
}
