package com.lanteza.util;

/**
 * The bit reader used on hot paths (speex frames): the same reading as BitReader.
 */
public class BitReaderFast extends BitReader
{
	public BitReaderFast(byte[] buffer, int offset, int length)
	{
		super(buffer, offset, length);
	}
}
