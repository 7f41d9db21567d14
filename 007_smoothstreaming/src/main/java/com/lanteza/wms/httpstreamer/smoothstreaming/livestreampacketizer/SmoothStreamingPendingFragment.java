package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;

/**
 * The samples of a Smooth Streaming fragment that is being gathered, with the fragment's id and media info.
 */
public class SmoothStreamingPendingFragment extends HTTPStreamerPendingFragment
{
	public long fragmentId = 0;
	public long durationAccum = 0;
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
