/*
 * Bundles a received buffer, a read position and length, and the requestReceivedAt list as one
 * value.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

// received bytes of a client waiting for its worker
public class RequestData
{
	public ByteBuffer byteBuffer = null;
	/**
	 * rdPos and rdLen mark the bytes of byteBuffer that this entry refers to.
	 */
	public int rdPos = 0;
	public int rdLen = 0;
	public List requestReceivedAt = null;

	public RequestData(ByteBuffer byteBuffer, int rdPos, int rdLen, List requestReceivedAt)
	{
		this.byteBuffer = byteBuffer;
		this.rdPos = rdPos;
		this.rdLen = rdLen;
		this.requestReceivedAt = requestReceivedAt;
	}
}
