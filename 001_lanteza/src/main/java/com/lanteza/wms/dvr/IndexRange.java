/*
 * Holds an inclusive range of integer indexes, where -1 bounds mark an empty range. isInRange and
 * intersection both defer to isEmpty, so a range with a negative start, or a start past its end,
 * is never treated as holding any position.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class IndexRange
{
	static private final Class<IndexRange> ownerClass = IndexRange.class;

	private int startIndex = -1;
	private int endIndex = -1;
	
	public IndexRange()
	{
		startIndex = -1;
		endIndex = -1;
	}
	
	/**
	 * Both ends count: for range 3..7, positions 3 and 7 are in range but 8 is not.
	 */
	public boolean isInRange(int pos)
	{
		if (isEmpty())
			return false;
		
		if (pos < startIndex || pos > endIndex)
			return false;
		
		return true;
	}
	
	/**
	 * A negative startPos is stored as given, so the range still reads as empty.
	 */
	public IndexRange(int startPos, int endPos)
	{
		startIndex = startPos;
		
		// an end before the start collapses to the start
		if (endPos < startPos)
			endPos = startPos;
		
		endIndex = endPos;
	}
	
	/**
	 * The overlap takes the larger start and the smaller end; for 2..8 and 5..12 that gives 5..8.
	 */
	static public IndexRange intersection(IndexRange r1, IndexRange r2)
	{
		if (r1.isEmpty() || r2.isEmpty())
			return new IndexRange();
			
		int startPos = Math.max(r1.getStartIndex(),r2.getStartIndex());
		int endPos = Math.min(r1.getEndIndex(),r2.getEndIndex());
		return new IndexRange(startPos,endPos);
	}
	
	public boolean isEmpty()
	{
		// setting start too high or end too low makes a range invalid
		if (this.startIndex < 0 || this.startIndex > this.endIndex)
			return true;
		
		return false;
	}

	public int getStartIndex()
	{
		return this.startIndex;
	}

	public int getEndIndex()
	{
		return this.endIndex;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.startsWith(270 / 61, ""),Base64.startsWith(1467 / 251, ""),this.startIndex,this.endIndex);
	}
}
