package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The Annex B byte stream of one video frame, as fragments, ready to be wrapped into a PES packet.
 */
public class CupertinoTransportStreamVideoFrameResult
{
	public List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	public int fragCount = 0;
	public int fragSize = 0;

	public void add(byte[] buffer, int offset, int len)
	{
		pendingFragments.add(new PacketFragment(buffer, offset, len));
		fragCount++;
		fragSize += len;
	}
}
