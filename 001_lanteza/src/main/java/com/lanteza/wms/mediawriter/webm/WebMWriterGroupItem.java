package com.lanteza.wms.mediawriter.webm;

// an EBML master element whose size is written when the group is closed
public class WebMWriterGroupItem
{
	public long id = 0;
	public int sizePos = 0;

	public WebMWriterGroupItem(long id, int sizePos)
	{
		this.id = id;
		this.sizePos = sizePos;
	}
}
