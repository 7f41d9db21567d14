/*
 * Holds one sample's place in the file (sample number, file offset, size and description) and,
 * once a read-ahead has run, where its bytes sit in the shared buffer and whether that spot lies
 * past the read-ahead trigger.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.JSON;

public class H264ReadAheadPacket
{
	// type, s1, s2, ss1, ss2
	public int type = -1;
	public long sample = -1L;		// s1
	public long foffset = -1L;		// s2
	public long size = 0L;			// ss1
	public long desc = 0L;			// ss2

	/**
	 * Stays -1 until a read-ahead run assigns the packet a position in the buffer.
	 */
	public int boffset = -1; 
	public boolean isAfterTrigger = false;
	public byte[] buffer = null;

	public H264ReadAheadPacket()
	{
	}
	
	public H264ReadAheadPacket(int type, long sample, long foffset, long size, long desc)
	{
		this.type = type;
		this.sample = sample;
		this.foffset = foffset;
		this.size = size;
		this.desc = desc;
	}

	/**
	 * Copies every field, but the copy points at the same buffer array, so it can be given its own
	 * buffer without changing this packet.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket p = new H264ReadAheadPacket();
		p.type = type;
		p.sample = sample;
		p.foffset = foffset;
		p.size = size;
		p.desc = desc;
		p.boffset = boffset;
		p.isAfterTrigger = isAfterTrigger;
		p.buffer = buffer;
		return p;
	}
	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public boolean isAfterTrigger()
	{
		return isAfterTrigger;
	}
	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return desc;
	}
	
	public String toString()
	{
		return String.format(JSON.endsWith("", -65 - -19), sample, type, size, foffset, boffset, desc, isAfterTrigger);
	}
}
