package com.lanteza.wms.httpstreamer.model;

/**
 * A piece of media whose bytes are encrypted or decrypted on their own: its position and size in the file and the
 * range of the buffer that holds it.
 */
public class HTTPCryptoHolder
{
	public long offset = 0;
	public int size = 0;
	public byte[] content = null;
	public int offsetWithinContent = 0;
	public int lengthWithinContent = 0;

	public HTTPCryptoHolder(long offset, int size, byte content[], int offsetWithinContent, int lengthWithinContent)
	{
		this.offset = offset;
		this.size = size;
		this.content = content;
		this.offsetWithinContent = offsetWithinContent;
		this.lengthWithinContent = lengthWithinContent;
	}
}
