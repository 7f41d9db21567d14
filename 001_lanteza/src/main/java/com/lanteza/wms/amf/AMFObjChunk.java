package com.lanteza.wms.amf;

// one received RTMP chunk payload of a message
public class AMFObjChunk {
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk(byte[] buffer, int offset, int len) {
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
