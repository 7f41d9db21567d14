/*
 * Wraps an existing AMFPacket and attaches a UTC time to it. Every overridden method other than
 * clone and toString forwards to the wrapped packet, so reads and writes through the wrapper act
 * on the inner packet. The UTC time lives only in the wrapper, and clone carries it over to the
 * new wrapper.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket {

	// UTC time associated with the packet
	private long utcTime;
	// Delegated packet
	private AMFPacket packet;
	
	/**
	 * The packet must be non-null, because every forwarded call dereferences it.
	 */
	public DvrAMFPacket(AMFPacket packet, long utcTime) {
		this.packet = packet;
		this.utcTime = utcTime;
	}
	
	@Override
	public AMFPacket clone() {
		// The copy wraps whatever the inner packet's clone returns and keeps the same utcTime
		// value.
		return new DvrAMFPacket(packet.clone(), utcTime);
	}
	
	public long getUtcTime() {
		return utcTime;
	}
	
	/**
	 * Changes only the wrapper's UTC time. The inner packet's timecode and absolute timecode are
	 * left as they are.
	 */
	public void setUtcTime(long utcTime) {
		this.utcTime = utcTime;
	}
	
	/**
	 * Returns the wrapped instance itself, so changes made through it are visible through this
	 * wrapper.
	 */
	public AMFPacket getPacket() {
		return this.packet;
	}
	
	/*
	 * Methods to delegate
	 */
	
	@Override
	public int getSize() {
		return packet.getSize();
	}

	@Override
	public void setSize(int size) {
		packet.setSize(size);
	}

	@Override
	public void truncatePacket(int size) {
		packet.truncatePacket(size);
	}

	@Override
	public int getMissing() {
		return packet.getMissing();
	}

	@Override
	public void setDataBuffer(ByteBuffer bytes) {
		packet.setDataBuffer(bytes);
	}

	@Override
	public void setDataBuffer(byte[] bytes) {
		packet.setDataBuffer(bytes);
	}

	@Override
	public int addData(byte[] buf, int len, int offset) {
		return packet.addData(buf, len, offset);
	}

	@Override
	public int getType() {
		return packet.getType();
	}

	@Override
	public void setType(int type) {
		packet.setType(type);
	}

	@Override
	public int getSrc() {
		return packet.getSrc();
	}

	@Override
	public void setSrc(int src) {
		packet.setSrc(src);
	}

	@Override
	public long getTimecode() {
		return packet.getTimecode();
	}

	@Override
	public void setTimecodes(long timecode, long absTimecode) {
		packet.setTimecodes(timecode, absTimecode);
	}

	@Override
	public void setTimecode(long timecode) {
		packet.setTimecode(timecode);
	}

	@Override
	public long getAbsTimecode() {
		return packet.getAbsTimecode();
	}

	@Override
	public void setAbsTimecode(long timecode) {
		packet.setAbsTimecode(timecode);
	}

	@Override
	public long getSeq() {
		return packet.getSeq();
	}

	@Override
	public void setSeq(long seq) {
		packet.setSeq(seq);
	}

	@Override
	public boolean isAudio() {
		return packet.isAudio();
	}

	@Override
	public boolean isVideo() {
		return packet.isVideo();
	}

	@Override
	public ByteBuffer getDataBuffer() {
		return packet.getDataBuffer();
	}

	@Override
	public byte[] getData() {
		return packet.getData();
	}

	@Override
	public int getFirstByte() {
		return packet.getFirstByte();
	}

	@Override
	public int getSecondByte() {
		return packet.getSecondByte();
	}

	@Override
	public int addDataEx(byte[] buf, int len, int offset, int bytesRead) {
		return packet.addDataEx(buf, len, offset, bytesRead);
	}
	
	@Override
	public String toString() {
		// Size, type, source, sequence and both timecodes come from the inner packet. utcTime
		// comes from the wrapper and is passed last.
		return String.format(Base64.startsWith(-57 - -54, ""),
				packet.getSize(),
				packet.getType(),
				packet.getSrc(),
				packet.getSeq(),
				packet.getAbsTimecode(),
				packet.getTimecode(),
				utcTime);
	}

}
