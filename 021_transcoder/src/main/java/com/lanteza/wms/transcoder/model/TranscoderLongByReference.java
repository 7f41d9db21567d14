package com.lanteza.wms.transcoder.model;

/**
 * A long that the native codec library writes back to its caller.
 */
public class TranscoderLongByReference
{
	public long value = 0;
}
