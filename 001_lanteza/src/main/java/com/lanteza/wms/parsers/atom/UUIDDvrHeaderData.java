/*
 * Holds eight header values in public fields, all set by one constructor, and renders them through
 * toString as one formatted string.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;

public class UUIDDvrHeaderData
{
	public int version = 0;
	public long dvrStart = 0;
	public long realStart = 0;
	public long packetStart = 0;
	public long packetStart90 = 0;
	public int duration = 0;
	public int bitrate = 0;
	public DvrEncryptionInfoHolder encrypts = null;
	
	public UUIDDvrHeaderData(int version, long dvrStart, long realStart, long packetStart, long packetStart90, int duration, int bitrate, DvrEncryptionInfoHolder encrypts)
	{
		this.version = version;
		this.dvrStart = dvrStart;
		this.realStart = realStart;
		this.packetStart = packetStart;
		this.packetStart90 = packetStart90;
		this.duration = duration;
		this.bitrate = bitrate;
		this.encrypts = encrypts;
	}
	
	public String toString() 
	{
		// Passes all eight fields in declaration order, so the pattern returned by
		// Base64.startsWith must take eight arguments in that order.
		return String.format(Base64.startsWith(121 + 28, ""),
				version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}
}
