/*
 * Each helper appends one element to a WebMWriterOutputStream at its current position. When a
 * group's size is known only later, pushGroupStart leaves an 8-byte placeholder and popGroupStart
 * patches it once the children are written. Nested groups must be popped in the reverse order of
 * pushing.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Writes EBML (Matroska/WebM) elements: the element id as its own bytes, the data size as a
 * variable length integer, then the data.
 */
public class WebMWriterUtils
{
	private static final SecureRandom random = new SecureRandom();

	public static void writeId(WebMWriterOutputStream out, long id)
	{
		int len = 1;
		// Drops leading zero bytes and writes at most 4: 0xAE writes one byte, and 0x1654AE6B
		// writes four.
		while (len < 4 && (id >>> (8 * len)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(id >>> (8 * i)));
	}

	// size as an EBML variable length integer of len bytes
	public static void writeSize(WebMWriterOutputStream out, long size, int len)
	{
		// The marker bit sits just above the 7*len value bits. For example, size 5 with len 1
		// writes 0x85, and any small size with len 8 writes a first byte of 0x01.
		long value = size | (1L << (7 * len));
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >>> (8 * i)));
	}

	public static void writeSize(WebMWriterOutputStream out, long size)
	{
		int len = 1;
		// Picks the shortest length whose value bits are not all set, because all ones mean
		// unknown size: 126 fits in one byte (0xFE), but 127 needs two (0x40 0x7F).
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		writeSize(out, size, len);
	}

	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeId(out, id);
		writeSize(out, size, 8);
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeId(out, id);
		// The item records where the size field starts. A zero is written over 8 bytes, so the
		// later patch fits in place without moving data.
		WebMWriterGroupItem item = new WebMWriterGroupItem(id, out.getPosition());
		writeSize(out, 0, 8);
		return item;
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem item)
	{
		int endPos = out.getPosition();
		out.setPosition(item.sizePos);
		// The data size counts from just after the 8-byte size field to the current end; the
		// position is then restored, so writing continues after the group.
		writeSize(out, endPos - item.sizePos - 8, 8);
		out.setPosition(endPos);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value)
	{
		int len = 1;
		// Uses the minimal big-endian length, at least one byte: 0 writes one zero byte, and 300
		// writes size 0x82 with data 0x01 0x2C.
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		writeId(out, id);
		writeSize(out, len);
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >>> (8 * i)));
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, int value)
	{
		// Masking makes a negative int count as unsigned, so -1 is written as 0xFFFFFFFF over four
		// bytes.
		writeUnsignedLong(out, id, value & 0xFFFFFFFFL);
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, double value)
	{
		writeId(out, id);
		// Always 8 bytes of IEEE 754 double bits, big-endian.
		writeSize(out, 8);
		long bits = Double.doubleToLongBits(value);
		for (int i = 7; i >= 0; i--)
			out.write((int)(bits >>> (8 * i)));
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] data)
	{
		writeId(out, id);
		writeSize(out, data.length);
		out.write(data, 0, data.length);
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value)
	{
		writeBytes(out, id, value.getBytes(StandardCharsets.UTF_8));
	}

	// random unique id, first byte non zero (track and segment uids must not be 0)
	public static byte[] generateUUID(int len)
	{
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		// Setting the low bit makes the first byte odd and so non-zero, which leaves seven random
		// bits in it; len must be at least 1.
		uuid[0] |= 0x01;
		return uuid;
	}

	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}
}
