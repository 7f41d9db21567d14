package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

// the parts of an AVC decoder configuration record: profile-level-id bytes, sequence and picture parameter sets
public class H264CodecConfigParts
{
	public byte[] profileLevel = null;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
	public int nalUnitLen = 4;

	// the RFC 6184 profile-level-id: profile_idc, constraint flags and level_idc as six hex digits
	public String getProfileLevelIdStr()
	{
		if (profileLevel == null || profileLevel.length < 3)
			return null;
		return String.format("%02x%02x%02x", profileLevel[0] & 0xff, profileLevel[1] & 0xff, profileLevel[2] & 0xff);
	}

	// the RFC 6184 sprop-parameter-sets: the base64 parameter sets, comma separated
	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		StringBuilder sb = new StringBuilder(Base64.getEncoder().encodeToString(sps));
		for(byte[] pps : ppss)
			sb.append(",").append(Base64.getEncoder().encodeToString(pps));
		return sb.toString();
	}
}
