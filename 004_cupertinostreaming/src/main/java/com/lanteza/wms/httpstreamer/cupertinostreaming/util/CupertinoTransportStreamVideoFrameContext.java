package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h265.H265CodecConfigParts;

/**
 * Codec configuration and settings used to turn the video frames of one stream into Annex B byte streams.
 */
public class CupertinoTransportStreamVideoFrameContext
{
	public H264CodecConfigParts h264CodecConfigPart = null;
	public H265CodecConfigParts h265CodecConfigPart = null;
	public Object h26xCodecConfigInfo = null;
	public boolean forceH264BaselineProfile = false;
	public ICupertinoEncryptor encryptor = null;
}
