package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

// the parameter sets of an H.264 (sps, ppss) or H.265 (vps, sps, ppss) stream, NAL units without start codes
public class RTPPacketCodecConfigInfo
{
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}
