package com.lanteza.util;

/**
 * A slice (offset and length) of a byte buffer.
 */
public interface IPacketFragment
{
	public byte[] getBuffer();
	public void setBuffer(byte[] buffer);
	public int getOffset();
	public void setOffset(int offset);
	public int getLen();
	public void setLen(int len);
	public byte[] toByteArray(boolean copy);
}
