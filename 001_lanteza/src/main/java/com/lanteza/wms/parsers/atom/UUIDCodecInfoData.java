/*
 * Pairs type and codec numbers with an IMediaCodecInfo; when no info was given, toString prints it
 * as null through string concatenation.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type = 0;
	public int codec = 0;
	public IMediaCodecInfo codecInfo = null;

	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}

	public String toString()
	{
		return "codecInfo type:" + type + " codec:" + codec + " info:" + codecInfo;
	}
}
