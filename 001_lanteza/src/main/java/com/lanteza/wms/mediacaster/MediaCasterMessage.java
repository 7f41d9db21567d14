/*
 * Holds one byte array, which MediaCasterSessionHandler wraps for its data receiver.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
