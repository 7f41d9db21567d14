package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// state of one RTMP chunk stream: the header fields of its current message and, when reading,
// the chunks of that message received so far
public class AMFObj {
	private int id = 0;
	private int objectEncoding = AMFData.ENCODING_AMF0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id) {
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding) {
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId() {
		return id;
	}

	public int getObjectEncoding() {
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding) {
		this.objectEncoding = objectEncoding;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSrc() {
		return src;
	}

	public void setSrc(int src) {
		this.src = src;
	}

	// timecode of the chunk header: a delta, or absolute in a full header
	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public long getAbsTimecode() {
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode) {
		this.absTimecode = absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode) {
		this.absTimecode = absTimecode;
	}

	// a 24 bit absolute timecode: keeps the wrap count, moves to the next wrap when the timecode wrapped
	public void setAbsTimecodeShort(long timecode) {
		long wrap = absTimecode & ~0xFFFFFFL;
		long value = wrap | (timecode & 0xFFFFFFL);
		if (value < absTimecode && absTimecode - value > 0x800000L)
			value += 0x1000000L;
		absTimecode = value;
	}

	public void incAbsTimecode(long timecode) {
		absTimecode += timecode;
	}

	public boolean isLongTimecode() {
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode) {
		this.longTimecode = longTimecode;
	}

	// no message sent on this chunk stream yet: the next header is a full one
	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode) {
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter() {
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter) {
		this.chunkCounter = chunkCounter;
	}

	// the chunk's bytes are copied: the read buffer is reused
	public void addChunk(byte[] buf, int offset, int len) {
		byte[] copy = new byte[len];
		System.arraycopy(buf, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks() {
		return chunks;
	}

	public int getByteContainerLevel() {
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len) {
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty() {
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull() {
		return byteContainerLevel >= size;
	}

	// starts the next message; the chunks handed out before stay with their holder
	public void clearByteContainer() {
		byteContainerLevel = 0;
		chunks = new ArrayList<AMFObjChunk>();
	}

	@Override
	public String toString() {
		return "id:" + id + " type:" + type + " size:" + size + " src:" + src + " timecode:" + timecode + " absTimecode:" + absTimecode;
	}
}
