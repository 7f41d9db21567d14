package com.lanteza.wms.server;

/**
 * Bytes of a session that are kept until the rest of their message arrives.
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
