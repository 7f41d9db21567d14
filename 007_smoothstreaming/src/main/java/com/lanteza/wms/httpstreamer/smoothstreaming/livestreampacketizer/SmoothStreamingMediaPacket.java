package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;

/**
 * One audio or video sample of a Smooth Streaming fragment.
 */
public class SmoothStreamingMediaPacket extends MP4MediaPacket
{
}
