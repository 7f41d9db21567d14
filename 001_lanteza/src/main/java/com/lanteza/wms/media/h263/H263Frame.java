package com.lanteza.wms.media.h263;

// an H.263 picture header: frame type 1 for an intra picture, 2 for an inter picture
public class H263Frame
{
	public int frameType = 2;
	public int temporalReference = 0;
	public int sourceFormat = 0;
}
