package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames of one track gathered for a fragmented MP4 fragment: the frames, their media bytes, the timecode of
 * the first frame (-1 while there is none) and the fragment's duration, both in the track's timescale.
 */
public class HTTPStreamerPendingFragment
{
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public int size = 0;
	public long startTime = -1;
	public long duration = 0;
}
