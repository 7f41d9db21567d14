/*
 * Holds trun flags, a data offset and a list of TrunDataRecord entries that starts empty and that
 * callers append to.
 */
package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int flags = 0;
	public int dataOffset = 0;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

	public String toString()
	{
		return "trun flags:" + flags + " dataOffset:" + dataOffset + " records:" + records;
	}
}
