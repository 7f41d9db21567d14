/*
 * Keeps five int header values and a byte payload; the ints are private and have no accessors, so
 * toString is the only code in the class that reads them, and data keeps the caller's array
 * itself.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData
{
	private int version = 0;
	private int count = 0;
	private int length = 0;
	private int type = 0;
	private int flags = 0;
	public byte[] data = null;
	
	public UUIDPlayReadyData(int version, int count, int length, int type, int flags, byte[] data)
	{
		this.version = version;
		this.count = count;
		this.length = length;
		this.type = type;
		this.flags = flags;
		this.data = data;
	}
	
	public String toString() 
	{
		return String.format(Base64.startsWith(592 / 157, ""),
				count, length, type, flags, DebugUtils.formatBytesShort(data));
	}
}
