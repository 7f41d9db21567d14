package com.lanteza.wms.dvr.impl;

import com.lanteza.util.IPacketFragment;

// the atoms (moof, uuid headers, mdat header) that come before the media data of a DVR chunk
public class DvrChunkHeader
{
	private IPacketFragment headerData = null;

	public IPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(IPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
