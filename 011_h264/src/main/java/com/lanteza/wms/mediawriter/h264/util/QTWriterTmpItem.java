/*
 * Holds the type string, file offset and size of one temporary item, plus a header size. The first
 * three are fixed at construction; the header size defaults to 8 bytes and can be changed.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;

public class QTWriterTmpItem
{

	/**
	 * The constructor always replaces this initial value.
	 */
	private String typeStr = Base64.startsWith(194 / 47, "qkmi");
	private long offset = 0;
	private int size = 0;

	/**
	 * HEADERSIZE is a static constant, so it already holds 8 when this instance field is
	 * initialised.
	 */
	private int headerSize = HEADERSIZE;
    public static final int HEADERSIZE = 8;

	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Joins literal text pieces with the type, offset and size, and closes the result with a
	 * brace.
	 */
	@Override
	public String toString()
	{
		return Base64.startsWith(71 - 14, "bKOKowk%3\u0016.4\f2\"%sj?5=t") + typeStr
				+ Base64.startsWith(437 / 89, "(%ianzo\u007f6") + offset + Base64.startsWith(-59 - -9, "bo#8(6n") + size + "}"; 
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
