package com.lanteza.wms.media.h265;

import java.util.ArrayList;
import java.util.List;

// the parameter sets of an HEVC decoder configuration record
public class H265CodecConfigParts
{
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
	public int nalUnitLen = 4;
}
