package com.lanteza.util;

/**
 * A table of fixed size entries (entrySize bytes, fields of dataSize bytes, big endian), as the sample tables of
 * an MP4 file hold them; values read as int.
 */
public interface IFastIntBuffer
{
	public void setName(String name);
	public String getName();
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setData(byte[] data);
	public int size();
	public int get(int entry, int field);
}
