package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * One block of bytes of a chunk.
 */
public class LiveStreamingCupertinoBlock extends PacketFragment
{
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
