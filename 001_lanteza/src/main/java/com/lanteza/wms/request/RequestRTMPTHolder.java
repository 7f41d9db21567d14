package com.lanteza.wms.request;

// an RTMPT request that came in ahead of its turn
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
