package com.lanteza.io;

/**
 * The answer to one HTTP request of an HTTPByteReader: status, and for reads the raw response (header then body).
 */
public class HTTPByteReaderResult
{
	public int status = 500;
	public byte[] buffer = null;
	public long headerLength = 0;
	public long contentLength = 0;
}
