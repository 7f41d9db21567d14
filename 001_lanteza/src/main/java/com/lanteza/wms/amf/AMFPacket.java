/*
 * Holds one RTMP message as a byte array sized to its declared size, plus a count of the bytes
 * filled so far. Chunk readers append with addData, or place bytes at an offset with addDataEx,
 * until getMissing reaches zero. The header fields and an optional by-name map of extra data
 * travel alongside. clone shares the byte array unless deep is set, and copies the extra-data map
 * or drops it when empty. serializePacket and deserializePacket turn the header and the first size
 * bytes into a flat byte form and back.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

// one RTMP message: header fields and its data, filled as the chunks come in
public class AMFPacket {
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;

	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = new byte[0];
	/**
	 * Bytes filled so far; addData and addDataEx keep it at or below size.
	 */
	private int dataLen = 0;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public AMFPacket() {
	}

	public AMFPacket(int type, int src, int size) {
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public AMFPacket clone() {
		return clone(false);
	}

	// deep: the clone gets its own copy of the data
	public AMFPacket clone(boolean deep) {
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		packet.data = deep ? data.clone() : data;
		packet.dataLen = dataLen;
		packet.extraData = extraDataClone(extraData);
		return packet;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Grows the array when it is too small, keeping the first dataLen bytes, and never shrinks it,
	 * so data.length can exceed size; e.g. length 10, dataLen 4, setSize(20) gives a 20-byte array
	 * with those 4 bytes copied.
	 */
	public void setSize(int size) {
		this.size = size;
		if (data.length < size) {
			byte[] newData = new byte[size];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
	}

	/**
	 * Only shrinks: a size at or above the current one is ignored, and the array itself is kept.
	 */
	public void truncatePacket(int size) {
		if (size < this.size) {
			this.size = size;
			if (dataLen > size)
				dataLen = size;
		}
	}

	// bytes still to come
	public int getMissing() {
		return size - dataLen;
	}

	public void setDataBuffer(ByteBuffer bytes) {
		byte[] buf = new byte[bytes.remaining()];
		// duplicate() reads the remaining bytes without moving the caller's buffer position.
		bytes.duplicate().get(buf);
		setDataBuffer(buf);
	}

	public void setDataBuffer(byte[] bytes) {
		// Takes the caller's array itself, not a copy, and marks the packet complete.
		data = bytes;
		size = bytes.length;
		dataLen = bytes.length;
	}

	// appends to the data; returns the bytes still missing
	public int addData(byte[] buf, int offset, int len) {
		// Clamps to the room left and drops the rest; e.g. size 100, dataLen 90, len 30 copies 10
		// bytes and returns 0.
		if (len > size - dataLen)
			len = size - dataLen;
		if (len > 0) {
			System.arraycopy(buf, offset, data, dataLen, len);
			dataLen += len;
		}
		return getMissing();
	}

	// copies len bytes from buf[offset] to the data at dataOffset; returns the bytes still missing
	public int addDataEx(byte[] buf, int offset, int dataOffset, int len) {
		// A null buf copies nothing but still marks the range as filled. dataLen only grows,
		// capped at size, and any gap before dataOffset counts as filled; e.g. size 100, dataLen
		// 0, dataOffset 50, len 20 gives dataLen 70 and 30 missing.
		if (buf != null && len > 0)
			System.arraycopy(buf, offset, data, dataOffset, len);
		if (dataOffset + len > dataLen)
			dataLen = Math.min(dataOffset + len, size);
		return getMissing();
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

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public void setTimecodes(long timecode, long absTimecode) {
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getAbsTimecode() {
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode) {
		this.absTimecode = absTimecode;
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public boolean isAudio() {
		return type == TYPE_AUDIO;
	}

	public boolean isVideo() {
		return type == TYPE_VIDEO;
	}

	public ByteBuffer getDataBuffer() {
		// Wraps the array without copying, covering size bytes, so writes through the buffer
		// change the packet.
		return ByteBuffer.wrap(data, 0, size);
	}

	public byte[] getData() {
		return data;
	}

	public int getFirstByte() {
		// Read as unsigned; 0 for an empty packet.
		return size > 0 ? data[0] & 0xFF : 0;
	}

	public int getSecondByte() {
		return size > 1 ? data[1] & 0xFF : 0;
	}

	public void putAllExtraData(Map<String, IAMFPacketExtraData> extraData) {
		if (extraData == null)
			return;
		if (this.extraData == null)
			this.extraData = new HashMap<String, IAMFPacketExtraData>();
		// Values are shared, not copied, and entries with the same key are replaced.
		this.extraData.putAll(extraData);
	}

	public boolean isExtraData() {
		return extraData != null && extraData.size() > 0;
	}

	public Map<String, IAMFPacketExtraData> extraDataClone() {
		return extraDataClone(extraData);
	}

	public static Map<String, IAMFPacketExtraData> extraDataClone(Map<String, IAMFPacketExtraData> extraData) {
		// An empty map becomes null, so isExtraData and clones treat it as no extra data;
		// otherwise the copy is shallow.
		if (extraData == null || extraData.size() == 0)
			return null;
		return new HashMap<String, IAMFPacketExtraData>(extraData);
	}

	// header fields and data, read back by deserializePacket
	public byte[] serializePacket() {
		try {
			// Layout: type as one byte, src as 4 bytes, timecode, absTimecode and seq as 8 bytes
			// each, size as 4 bytes, then size data bytes (a 33-byte header). Extra data is not
			// written. Returns null after logging on failure.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(type);
			out.writeInt(src);
			out.writeLong(timecode);
			out.writeLong(absTimecode);
			out.writeLong(seq);
			out.writeInt(size);
			out.write(data, 0, size);
			return bytes.toByteArray();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFPacket.class).error("serializePacket", e);
		}
		return null;
	}

	public static AMFPacket deserializePacket(byte[] bytes) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			int type = in.readUnsignedByte();
			int src = in.readInt();
			long timecode = in.readLong();
			long absTimecode = in.readLong();
			long seq = in.readLong();
			int size = in.readInt();
			// The constructor allocates exactly size bytes; short input makes readFully fail,
			// which is caught, and null is returned.
			AMFPacket packet = new AMFPacket(type, src, size);
			in.readFully(packet.data);
			packet.dataLen = size;
			packet.setTimecodes(timecode, absTimecode);
			packet.setSeq(seq);
			return packet;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFPacket.class).error("deserializePacket", e);
		}
		return null;
	}

	@Override
	public String toString() {
		return "type:" + type + " size:" + size + " src:" + src + " seq:" + seq + " timecode:" + timecode + " absTimecode:" + absTimecode;
	}
}
