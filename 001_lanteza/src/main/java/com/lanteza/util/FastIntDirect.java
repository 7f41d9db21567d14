package com.lanteza.util;

/**
 * A sample table held whole in memory, values read as int.
 */
public class FastIntDirect extends FastLongDirect implements IFastIntBuffer
{
	public int get(int entry, int field)
	{
		return (int)getLong(entry, field);
	}
}
