package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;

/**
 * The bytes of a fragment read from a media file, and whether all of its samples could be read.
 */
public class SmoothStreamerFileFragmentList
{
	public PacketFragmentList fragmentList = null;
	public boolean fillSuccessful = true;

	public SmoothStreamerFileFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}
