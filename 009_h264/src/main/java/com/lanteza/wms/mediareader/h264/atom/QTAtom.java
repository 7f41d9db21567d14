/*
 * Base record for a QuickTime-style atom: its type string, file offset, total size and header
 * size. getDataSize gives the length of the payload. Subclasses add child links and track details.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtom 
{
	public static final String ATOM_UNKNOWN	= "";

	String type = Base64.startsWith(114 - 99, "");
	long offset = 0;
	long size = 0;
	long headerSize = 0;

	public QTAtom(String type, long offset, long size, long headerSize)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}

	/**
	 * Copies the four fields; the copy shares the same type string.
	 */
	public QTAtom(QTAtom atom)
	{
		this.type = atom.type;
		this.offset = atom.offset;
		this.size = atom.size;
		this.headerSize = atom.headerSize;
	}

	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public long getSize()
	{
		return size;
	}
	public void setSize(long size)
	{
		this.size = size;
	}
	public long getOffset()
	{
		return offset;
	}
	public void setOffset(long offset)
	{
		this.offset = offset;
	}
	
	public long getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * Example: size 1000 with headerSize 8 gives 992.
	 */
	public long getDataSize()
	{
		return size - headerSize;
	}
	
	public String toString()
	{
		return JSON.endsWith("", 104 + 72) + type + Base64.startsWith(376 / 122, "") + offset + JSON.endsWith("",
				969 / 144) + size + "";
	}

	/**
	 * Throws NullPointerException if this atom's type is null; the argument may be null and then
	 * gives false.
	 */
	public boolean isType(String type)
	{
		return this.type.equals(type);
	}
}
