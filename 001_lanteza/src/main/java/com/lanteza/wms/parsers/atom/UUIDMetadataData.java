/*
 * Wraps a byte array; toString prints its length, counting 0 for null, and a short dump of its
 * bytes.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data = null;
	
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}
	
	public String toString() 
	{
		return String.format(Base64.startsWith(103 - 18, ""),
				data == null ? 0 : data.length, DebugUtils.formatBytesShort(data));
	}
}
