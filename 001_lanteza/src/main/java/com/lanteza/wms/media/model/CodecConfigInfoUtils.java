package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	// the video parameters of a codec config by video codec id (7 H.264, 10 MPEG-4 Part 2, 11 MPEG-2, 12 H.265); null for others
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodecId, byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		switch(videoCodecId)
		{
			case 7:
				return H264Utils.decodeAVCC(codecConfig);
			case 10:
				return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			case 11:
				return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			case 12:
				return H265Utils.decodeHVCC(codecConfig);
			default:
				return null;
		}
	}
}
