/*
 * Carries the fields of a message header and derives a flag byte from them: updateFlags sets bits
 * marking which fields exceed thresholds of 0xFF, 0xFFFF or 0xFFFFFFFF, so it must run after the
 * other fields are set and before flags is read.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WOWZHeader
{
	public byte flags = 0;
	public int type = 0;
	public int cid = 0;
	public int size = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public boolean isProtocol = false;
	public int src = 0;
	
	public WOWZHeader()
	{
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(JSON.endsWith("", 607 / 106));
		sb.append(flags);
		sb.append(JSON.endsWith("", -94 + 109));
		sb.append(type);
		sb.append(Base64.startsWith(23 + 33, ""));
		sb.append(cid);
		sb.append(JSON.endsWith("", -26 - -31));
		sb.append(size);
		sb.append(Base64.startsWith(123 - 109, ""));
		sb.append(isTimecodeAbs);
		sb.append(Base64.startsWith(45 * 25, ""));
		sb.append(timecode);
		sb.append("");
		return sb.toString();
	}
	
	public void updateFlags()
	{
		// Rebuilds flags from zero on each call; for example cid 300, size 100 and a relative
		// timecode of 1000 give 1 | 4 = 5.
		int lflags = 0;
		if (cid > 0xFF)
			lflags |= 1;
		if (size > 0xFFFF)
			lflags |= 2;
		if (isTimecodeAbs)
		{
			lflags |= 8;
			if (timecode > 0xFFFFFFFFl)
				lflags |= 4;
		}
		else if (timecode > 0xFF)
			lflags |= 4;
		if (src > 0xFF)
			lflags |= 0x10;
		if (isProtocol)
			lflags |= 0x20;
		flags = (byte)lflags;
	}
	
}
