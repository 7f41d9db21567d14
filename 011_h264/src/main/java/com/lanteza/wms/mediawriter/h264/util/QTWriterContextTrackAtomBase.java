/*
 * Base for the table builders, which collect fixed-size rows in memory and spill full blocks to
 * the context's temporary file. Subclasses write a row at currRow*bytesPerRow, then advance
 * currRow and count, and call flushBlock once the block is full. Each spilled block is remembered
 * by offset and size; getBlock returns the spilled blocks by index, then the partial block still
 * in memory.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	/**
	 * Sized rowsPerBlock*bytesPerRow, e.g. 0x1000 rows of 8 bytes gives 32768 bytes.
	 */
	protected byte[] block = null;
	
	protected int currRow = 0;
	protected int count = 0;
	
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	

	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		block = new byte[rowsPerBlock*bytesPerRow];
	}
	
	/**
	 * Inserts at a position, shifting later entries up by one, which changes the index each later
	 * block is read back under.
	 */
	public void insertBlock(int idx, String tmpItemName, long offset, int size)
	{
		QTWriterTmpItem tmpItem = new QTWriterTmpItem(tmpItemName, offset, size);
		savedBlocks.add(idx, tmpItem);
	}
	
	/**
	 * Appends an 8-byte header, made of the first four name bytes and the byte count, at the end
	 * of the shared file. The recorded offset points past that header to the data. On any error,
	 * it only logs, and the block is not recorded.
	 */
	protected void flushBlock(byte[] block, String blockName, int count)
	{
		try
		{
			byte[] nameBuf = new byte[8];
			System.arraycopy(blockName.getBytes(), 0, nameBuf, 0, 4);
			BufferUtils.intToByteArray(count, nameBuf, 4, 4);
			
			long offset = 0;
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			// Tracks share one temporary file, so the seek-and-write sequence is done under its
			// lock.
			synchronized(tmpOut)
			{
				tmpOut.seek(tmpOut.length());
				tmpOut.write(nameBuf);
				offset = tmpOut.getFilePointer();
				tmpOut.write(block, 0, count);
				tmpOut.getFD().sync();
			}
			
			QTWriterTmpItem tmpItem = new QTWriterTmpItem(blockName, offset, count);
			savedBlocks.add(tmpItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.startsWith(51 - -10, ""), e);
		}
	}
	
	/**
	 * Returns null for an index past the saved blocks or when the read fails.
	 */
	protected byte[] getSavedBlock(int idx)
	{
		byte[] data = null;
		
		if (idx < savedBlocks.size())
		{
			QTWriterTmpItem tmpItem = savedBlocks.get(idx);
			try
			{
				data = new byte[tmpItem.getSize()];
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				synchronized(tmpOut)
				{
					tmpOut.seek(tmpItem.getOffset());
					tmpOut.readFully(data);
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(JSON.endsWith("", 59+125), e);
			}	
		}

		return data;
	}
	
	/**
	 * An index one past the saved blocks returns a copy of the partial block, but only if it has
	 * rows; otherwise null.
	 */
	public byte[] getBlock(int idx)
	{
		byte[] data = null;
		
		if (idx < savedBlocks.size())
		{
			data = getSavedBlock(idx);
		}
		else if (currRow > 0)
		{
			data = new byte[currRow*bytesPerRow];
			System.arraycopy(block, 0, data, 0, currRow*bytesPerRow);
		}
		
		return data;
	}
	
	/**
	 * Includes the partial in-memory block when it has rows.
	 */
	public int getBlockCount()
	{
		int blockCount = savedBlocks.size();
		if (currRow > 0)
			blockCount += 1;
		return blockCount;
	}
	
	public int getItemCount()
	{
		return count;
	}
	
	/**
	 * Subclasses override this to write a row still held outside the block.
	 */
	public void flush()
	{
	}
	
	public int getAppendCount()
	{
		return this.appendCount;
	}

	public void setAppendCount(int count)
	{
		this.appendCount = count;
	}

	public int getAppendBlockCount()
	{
		return this.appendBlockCount;
	}

	public void setAppendBlockCount(int blockCount)
	{
		this.appendBlockCount = blockCount;
	}

}
