/*
 * Builds the rows of a sample-to-chunk table. Each addChunk call packs the first chunk, the
 * samples per chunk and the sample description index into one 12-byte row of the inherited block
 * buffer. Once 4096 rows are filled, the block goes to flushBlock. The three append fields hold
 * plain state that is read and set only through the accessors here.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 12;
	public static final String TYPESTR = "stsc";
	
	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;

	public QTWriterContextTrackSTSC(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	/**
	 * Row n starts at byte n*12, and each of its three values gets 4 bytes at offsets 0, 4 and 8.
	 * For example, row 2 covers bytes 24 to 35.
	 */
	public void addChunk(long firstChunk, long samplesPerChunk, long sampleDescriptionIndex)
	{
		BufferUtils.longToByteArray(firstChunk, block, currRow * bytesPerRow + 0, 4);
		BufferUtils.longToByteArray(samplesPerChunk,block, currRow * bytesPerRow + 4, 4);
		BufferUtils.longToByteArray(sampleDescriptionIndex, block, currRow * bytesPerRow + 8, 4);
		
		currRow++;
		// count totals every row ever added, while currRow counts only the rows in the current
		// block.
		count++;
		
		// A full block is 4096 × 12 = 49152 bytes. Resetting currRow makes the next row overwrite
		// the block from byte 0.
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, JSON.endsWith("53;*", 31 + 71), (currRow * bytesPerRow));
			currRow = 0;
		}
	}
	
	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}


	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}


	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}


	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}


	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}


	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}
}
