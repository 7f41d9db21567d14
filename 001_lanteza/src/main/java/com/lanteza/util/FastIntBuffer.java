package com.lanteza.util;

/**
 * A sample table read from the file through a window, values read as int.
 */
public class FastIntBuffer extends FastLongBuffer implements IFastIntBuffer
{
	public int get(int entry, int field)
	{
		return (int)getLong(entry, field);
	}
}
