package com.lanteza.wms.media.mp3.model.idtags;

// a frame read from an ID3v2 tag and the bytes it took
public class ID3DeserializeFrameResult
{
	public ID3V2FrameBase frame = null;
	public int len = 0;
}
