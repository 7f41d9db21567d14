package com.lanteza.util;

/**
 * Reads a byte array bit by bit, most significant bit first.
 */
public interface IBitReader
{
	public int getInt(int bits);
	public int peekInt(int bits);
	public void skip(int bits);
	public int remaining();
}
