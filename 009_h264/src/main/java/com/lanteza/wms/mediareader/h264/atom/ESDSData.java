package com.lanteza.wms.mediareader.h264.atom;

/**
 * The decoder config of an esds atom: object type, stream type, buffer size, bit rates and the decoder specific
 * info (for AAC the AudioSpecificConfig).
 */
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
