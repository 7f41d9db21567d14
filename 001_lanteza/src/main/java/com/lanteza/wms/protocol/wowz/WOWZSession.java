/*
 * Keeps both sides of one WOWZ connection. Header size, parsing and serializing all follow from
 * the flag bits. wrapWrite turns RTMP chunk streams into whole WOWZ messages and calls sendStart,
 * writeHeader and sendStop around each one; only data messages raise the counters under sendLock.
 * On the receiving side a start message must come before any data message, and each info message
 * must match msgsReceived and bytesReceived exactly, or the caller is told to disconnect.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.BufferUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One side of a WOWZ framed connection (RTMP messages sent whole, each behind a compact header).
 * Header: flags (1), type (1), cid (1, or 2 with flag 0x01), size (2, or 4 with flag 0x02), timecode
 * (relative: 1, or 4 with flag 0x04; absolute with flag 0x08: 4, or 8 with flag 0x04), src (1, or 2 with
 * flag 0x10), all big endian; flag 0x20 marks a protocol message. The sender opens with a start message and
 * reports its message and byte counts in an info message every sendMsgInterval messages or sendTimeInterval
 * milliseconds; the receiver checks them against what it has read.
 */
public class WOWZSession
{
	private int version = 1;
	private int mode = 0;

	/**
	 * Guards startSent, the send counters and the info timing; recvLock below guards recvStart and
	 * the receive counters.
	 */
	private Object sendLock = new Object();
	private boolean startSent = false;
	private WOWZProtocolMsgStart sendStart = new WOWZProtocolMsgStart();
	private long msgsSent = 0;
	private long bytesSent = 0;
	private long infoIndexSent = 0;
	private long lastInfoMsgs = 0;
	private long lastInfoTime = 0;
	/**
	 * The last header per chunk stream id; wrapWrite uses it to fill the fields that RTMP chunk
	 * headers of fmt 1 to 3 leave out.
	 */
	private Map<Integer, WOWZHeader> lastHeaders = new HashMap<Integer, WOWZHeader>();

	private Object recvLock = new Object();
	private WOWZProtocolMsgStart recvStart = null;
	private long msgsReceived = 0;
	private long bytesReceived = 0;

	public WOWZSession(int version, int mode)
	{
		this.version = version;
		this.mode = mode;
	}

	public int getVersion()
	{
		return version;
	}

	public int getMode()
	{
		return mode;
	}

	/**
	 * Two bytes for flags and type, plus the width of each variable field. For example, flags 0
	 * gives 2+1+2+1+1 = 7, and flags 0x0F gives 2+2+4+8+1 = 17.
	 */
	public int getHeaderSize(int flags)
	{
		int size = 2;
		size += (flags & 0x01) != 0 ? 2 : 1;
		size += (flags & 0x02) != 0 ? 4 : 2;
		if ((flags & 0x08) != 0)
			size += (flags & 0x04) != 0 ? 8 : 4;
		else
			size += (flags & 0x04) != 0 ? 4 : 1;
		size += (flags & 0x10) != 0 ? 2 : 1;
		return size;
	}

	public WOWZHeader parseHeader(byte[] buffer, int offset, int len)
	{
		// Returns null until the whole header is in the buffer, so the caller can wait for more
		// bytes; the first byte alone decides how many are needed.
		if (len < 1)
			return null;
		int flags = buffer[offset] & 0xFF;
		if (len < getHeaderSize(flags))
			return null;

		WOWZHeader header = new WOWZHeader();
		header.flags = (byte)flags;
		int pos = offset + 1;
		header.type = buffer[pos] & 0xFF;
		pos++;
		int fieldLen = (flags & 0x01) != 0 ? 2 : 1;
		header.cid = BufferUtils.byteArrayToInt(buffer, pos, fieldLen);
		pos += fieldLen;
		fieldLen = (flags & 0x02) != 0 ? 4 : 2;
		header.size = BufferUtils.byteArrayToInt(buffer, pos, fieldLen);
		pos += fieldLen;
		header.isTimecodeAbs = (flags & 0x08) != 0;
		if (header.isTimecodeAbs)
			fieldLen = (flags & 0x04) != 0 ? 8 : 4;
		else
			fieldLen = (flags & 0x04) != 0 ? 4 : 1;
		header.timecode = BufferUtils.byteArrayToLong(buffer, pos, fieldLen);
		pos += fieldLen;
		fieldLen = (flags & 0x10) != 0 ? 2 : 1;
		// src is the last field, so pos is not advanced after it.
		header.src = BufferUtils.byteArrayToInt(buffer, pos, fieldLen);
		// Flag 0x20 adds no field, which is why getHeaderSize ignores it.
		header.isProtocol = (flags & 0x20) != 0;
		return header;
	}

	/**
	 * Writes the same fields, in the same order and widths, that parseHeader reads; the returned
	 * count equals getHeaderSize(flags), so the buffer needs that much room from offset.
	 */
	public int serializeHeader(WOWZHeader header, byte[] buffer, int offset)
	{
		int flags = header.flags & 0xFF;
		int pos = offset;
		buffer[pos++] = (byte)flags;
		buffer[pos++] = (byte)header.type;
		int fieldLen = (flags & 0x01) != 0 ? 2 : 1;
		BufferUtils.intToByteArray(header.cid, buffer, pos, fieldLen);
		pos += fieldLen;
		fieldLen = (flags & 0x02) != 0 ? 4 : 2;
		BufferUtils.intToByteArray(header.size, buffer, pos, fieldLen);
		pos += fieldLen;
		if ((flags & 0x08) != 0)
			fieldLen = (flags & 0x04) != 0 ? 8 : 4;
		else
			fieldLen = (flags & 0x04) != 0 ? 4 : 1;
		BufferUtils.longToByteArray(header.timecode, buffer, pos, fieldLen);
		pos += fieldLen;
		fieldLen = (flags & 0x10) != 0 ? 2 : 1;
		BufferUtils.intToByteArray(header.src, buffer, pos, fieldLen);
		pos += fieldLen;
		return pos - offset;
	}

	// writes the header of a message; a data message is counted for the next info message
	public int writeHeader(OutputStream out, WOWZHeader header) throws IOException
	{
		// Sized from the flags, so serializeHeader fills it exactly.
		byte[] buffer = new byte[getHeaderSize(header.flags & 0xFF)];
		int len = serializeHeader(header, buffer, 0);
		out.write(buffer, 0, len);
		// Protocol messages are not counted, so info counts cover data messages only; the byte
		// count adds the header length and the declared payload size, the same sum handleMessage
		// forms.
		if (!header.isProtocol)
		{
			synchronized (sendLock)
			{
				msgsSent++;
				bytesSent += len + header.size;
			}
		}
		return len;
	}

	private int writeProtocolMsg(OutputStream out, WOWZProtocolMsgBase msg, int size) throws IOException
	{
		// Stamps the session version, serializes the body into a fixed size and lets updateFlags
		// set the header flags from the size given. Returns header plus body bytes.
		msg.version = version;
		byte[] body = new byte[size];
		msg.serialize(body, 0);
		WOWZHeader header = new WOWZHeader();
		header.isProtocol = true;
		header.size = size;
		header.updateFlags();
		int len = writeHeader(out, header);
		out.write(body, 0, size);
		return len + size;
	}

	// before a message: the first one of the session is preceded by the start message
	public int sendStart(OutputStream out) throws IOException
	{
		synchronized (sendLock)
		{
			// Only the first call writes a start message; later calls write nothing and return 0.
			if (startSent)
				return 0;
			startSent = true;
			// The time interval for info messages counts from here.
			lastInfoTime = System.currentTimeMillis();
			return writeProtocolMsg(out, sendStart, WOWZProtocolMsgStart.SIZE);
		}
	}

	// after a message: an info message once the message or time interval has passed
	public int sendStop(OutputStream out) throws IOException
	{
		synchronized (sendLock)
		{
			long now = System.currentTimeMillis();
			// Both intervals must still be unmet for the info to be skipped. For example, with a
			// message interval of 100, an info message goes out after the 100th data message since
			// the last info, or earlier once the time interval has passed.
			if (msgsSent - lastInfoMsgs < sendStart.sendMsgInterval && now - lastInfoTime < sendStart.sendTimeInterval)
				return 0;
			WOWZProtocolMsgInfo info = new WOWZProtocolMsgInfo();
			// Info indexes start at 0 and rise by one per info message sent.
			info.index = infoIndexSent++;
			info.time = now;
			info.bytes = bytesSent;
			info.count = msgsSent;
			lastInfoMsgs = msgsSent;
			lastInfoTime = now;
			return writeProtocolMsg(out, info, WOWZProtocolMsgInfo.SIZE);
		}
	}

	// rewrites RTMP chunked messages (chunk size 128) as WOWZ messages
	public int wrapWrite(OutputStream out, byte[] buffer, int offset, int len) throws IOException
	{
		int pos = offset;
		int end = offset + len;
		int wc = 0;
		while (pos < end)
		{
			// RTMP basic header: the top two bits are fmt and the low six bits the chunk stream
			// id. For example, 0x43 gives fmt 1 and cid 3.
			int fmt = (buffer[pos] >> 6) & 0x03;
			int cid = buffer[pos] & 0x3F;
			int basicSize = cid == 0 ? 2 : (cid == 1 ? 3 : 1);
			// cid 0 and 1 select the 2- and 3-byte forms. For example, a second byte of 10 gives
			// cid 74; bytes 0x10 and 0x01 after cid 1 give 64+16+256 = 336.
			if (cid == 0)
				cid = 64 + (buffer[pos + 1] & 0xFF);
			else if (cid == 1)
				cid = 64 + (buffer[pos + 1] & 0xFF) + ((buffer[pos + 2] & 0xFF) << 8);
			pos += basicSize;
			WOWZHeader last = lastHeaders.get(cid);
			if (last == null)
				last = new WOWZHeader();

			WOWZHeader header = new WOWZHeader();
			header.cid = cid;
			header.type = last.type;
			header.size = last.size;
			header.src = last.src;
			// fmt 3 carries no timecode, so the previous one on this cid is reused.
			if (fmt == 3)
				header.timecode = last.timecode;
			if (fmt <= 2)
			{
				// For fmt 1 and 2, RTMP sends a delta here; isTimecodeAbs is set only for fmt 0.
				header.timecode = BufferUtils.byteArrayToLong(buffer, pos, 3);
				pos += 3;
			}
			if (fmt <= 1)
			{
				header.size = BufferUtils.byteArrayToInt(buffer, pos, 3);
				header.type = buffer[pos + 3] & 0xFF;
				pos += 4;
			}
			if (fmt == 0)
			{
				// RTMP stores the message stream id little endian, unlike the other header fields.
				header.src = BufferUtils.byteArrayToInt(buffer, pos, 4, true);
				pos += 4;
				header.isTimecodeAbs = true;
			}
			// The value 0xFFFFFF means the real timecode follows in four more bytes, after the
			// message header.
			if (fmt <= 2 && header.timecode == 0xFFFFFF)
			{
				header.timecode = BufferUtils.byteArrayToLong(buffer, pos, 4);
				pos += 4;
			}

			// Sized from the declared message size; a message cut short by the end of the input
			// yields only got bytes.
			byte[] payload = new byte[header.size];
			int got = 0;
			while (got < header.size && pos < end)
			{
				// Before every chunk after the first, this skips a continuation header of the same
				// basic size, plus the extended timecode when one is present. For example, size
				// 300 copies 128 bytes, skips, copies 128, skips, then copies 44.
				if (got > 0)
					pos += basicSize + (header.timecode >= 0xFFFFFF ? 4 : 0);
				// Each copy is limited by the 128-byte chunk size, the bytes still missing from
				// the message and the end of the input.
				int count = Math.min(Math.min(128, header.size - got), end - pos);
				System.arraycopy(buffer, pos, payload, got, count);
				got += count;
				pos += count;
			}
			header.updateFlags();
			// wc sums every byte written: the optional start message, header, payload and optional
			// info message.
			wc += sendStart(out);
			wc += writeHeader(out, header);
			out.write(payload, 0, got);
			wc += got;
			wc += sendStop(out);
			// Stored after the write, so the next chunk header on this cid inherits these fields.
			lastHeaders.put(cid, header);
		}
		return wc;
	}

	// every received header passes here (offset and len: the start of its payload)
	public WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] buffer, int offset, int len)
	{
		// Protocol messages are counted on neither side; their content is handled by
		// handleProtocolMessage.
		if (header.isProtocol)
			return new WOWZProtocolMsgResponse();
		synchronized (recvLock)
		{
			if (recvStart == null)
				return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_DISCONNECT, "WOWZ message before protocol start: " + header);
			msgsReceived++;
			// The same sum that writeHeader adds on the sending side, so the two counts agree when
			// every data message arrives.
			bytesReceived += getHeaderSize(header.flags & 0xFF) + header.size;
		}
		return new WOWZProtocolMsgResponse();
	}

	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] buffer, int offset, int len)
	{
		WOWZProtocolMsgBase base = WOWZProtocolMsgBase.parse(buffer, offset, len);
		if (base == null)
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_DISCONNECT, "WOWZ protocol message too short: " + header);
		synchronized (recvLock)
		{
			// msgId 1 is the start message, which replaces any earlier one; msgId 2 is the info
			// message; any other id disconnects.
			if (base.msgId == 1)
			{
				WOWZProtocolMsgStart start = WOWZProtocolMsgStart.parse(buffer, offset, len);
				if (start == null)
					return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_DISCONNECT, "WOWZ start message too short: " + header);
				recvStart = start;
			}
			else if (base.msgId == 2)
			{
				WOWZProtocolMsgInfo info = WOWZProtocolMsgInfo.parse(buffer, offset, len);
				if (info == null)
					return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_DISCONNECT, "WOWZ info message too short: " + header);
				// Any difference in count or bytes disconnects. The sender writes each info
				// message after the messages it counts, so those messages must already have passed
				// handleMessage.
				if (info.count != msgsReceived || info.bytes != bytesReceived)
					return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_DISCONNECT, "WOWZ counts differ: sent " + info.count + "/" + info.bytes + " received " + msgsReceived + "/" + bytesReceived);
			}
			else
				return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_DISCONNECT, "WOWZ protocol message unknown: " + base.msgId);
		}
		return new WOWZProtocolMsgResponse();
	}
}
