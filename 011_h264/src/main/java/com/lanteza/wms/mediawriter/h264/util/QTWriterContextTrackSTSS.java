/*
 * Collects sync-sample numbers for an stss table, one 4-byte row each, and flushes the buffer
 * block after 4096 rows (16384 bytes).
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "stss";

	public QTWriterContextTrackSTSS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public void addSyncSample(long sampleNumber)
	{
		// The value fills the whole row width, so sample numbers sit at byte currRow*4.
		BufferUtils.longToByteArray(sampleNumber, block, currRow * bytesPerRow, bytesPerRow);
		
		currRow++;
		count++;
		
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, JSON.endsWith("njls", 7 * 59), (currRow * bytesPerRow));
			// Resetting currRow lets the next number reuse the block from its start, while count
			// keeps growing.
			currRow = 0;
		}
	}
}
