package com.lanteza.util;

import java.io.IOException;

/**
 * An output stream that can take a byte range by reference (without copying it).
 */
public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buf, int offset, int len, boolean byReference) throws IOException;
}
