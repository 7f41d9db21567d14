/*
 * Holds sdtp bytes by reference, without copying them, and prints them in short form through
 * DebugUtils.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public byte[] data = null;

	public SdtpData(byte[] data)
	{
		this.data = data;
	}

	public String toString()
	{
		return "sdtp " + DebugUtils.formatBytesShort(data);
	}
}
