/*
 * Holds a whole table in one byte array and reads a field by entry and field index; subclasses
 * change where the bytes come from by overriding readValue and size.
 */
package com.lanteza.util;

/**
 * A sample table held whole in memory.
 */
public class FastLongDirect implements IFastLongBuffer
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected byte[] data = null;

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public int size()
	{
		// Trailing bytes that don't fill a whole entry are not counted.
		return data == null ? 0 : data.length / entrySize;
	}

	public long getLong(int entry, int field)
	{
		// The offset is computed in long so that large entry numbers can't overflow int; entry 3,
		// field 1 with entrySize 8 and dataSize 4 reads at byte 28.
		return readValue((long)entry * entrySize + (long)field * dataSize);
	}

	protected long readValue(long byteOffset)
	{
		return BufferUtils.byteArrayToLong(data, (int)byteOffset, dataSize);
	}
}
