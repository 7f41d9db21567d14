/*
 * Holds one DASH media chunk: its packet fragments plus the index, type, timing and fill status
 * that describe it. The values are plain fields with accessors. The fragment list is created once
 * and returned by reference, so callers fill it in place.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.Date;

public class MPEGDashDashChunk
{
	private PacketFragmentList fragments = new PacketFragmentList();
	/**
	 * Stays -1 when the no-argument constructor is used, until setChunkIndex is called.
	 */
	private long chunkIndex = -1;
	private long timecode = 0;
	private long duration = 0;
	private int chunkType = 0;
	private long timescale = 1000;
	/**
	 * Captured when the object is built and has no setter.
	 */
	private Date creationDate = new Date();
	/**
	 * Starts true; setFillSuccessful is the only way to change it.
	 */
	private boolean fillSuccessful = true;
	
	public MPEGDashDashChunk(int chunkType, long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
	}
	
	public MPEGDashDashChunk()
	{
	}
	
	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode =  timecode;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public void setChunkType(int chunkType)
	{
		this.chunkType = chunkType;
	}

	public long getTimescale() 
	{
		return timescale;
	}

	public void setTimescale(long timescale) 
	{
		this.timescale = timescale;
	}

	public long getChunkIndex() 
	{
		return chunkIndex;
	}
	
	public void setChunkIndex(long chunkIndex) 
	{
		this.chunkIndex = chunkIndex;
	}

	public Date getCreationDate() 
	{
		return creationDate;
	}

	public boolean isFillSuccessful() 
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful) 
	{
		this.fillSuccessful = fillSuccessful;
	}
}
