/*
 * Funnels every integer conversion through longToByteArray and byteArrayToLong, which walk len
 * bytes and place each one for big- or little-endian order; the int and short forms narrow the
 * long with a cast. Hex conversion uses two lowercase digits per byte.
 */
package com.lanteza.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Reads and writes big-endian (or, where asked, little-endian) integers in byte arrays,
 * and converts bytes to and from hex strings.
 */
public class BufferUtils
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] ret = new byte[len];
		intToByteArray(value, ret, 0, len);
		return ret;
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, buf, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] ret = new byte[len];
		longToByteArray(value, ret, 0, len);
		return ret;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		// Only the low len bytes are written: 0x01020304 with len 4 gives 01 02 03 04, with len 2
		// gives 03 04, and little-endian with len 4 gives 04 03 02 01.
		for (int i = 0; i < len; i++)
		{
			int pos = littleEndian ? offset + i : offset + len - 1 - i;
			buf[pos] = (byte)(value & 0xff);
			value >>= 8;
		}
	}

	public static int byteArrayToInt(byte[] buf)
	{
		return byteArrayToInt(buf, 0, 4);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return byteArrayToInt(buf, offset, 4);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return (int)byteArrayToLong(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean littleEndian)
	{
		return (int)byteArrayToLong(buf, offset, len, littleEndian);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, 8);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			int pos = littleEndian ? offset + len - 1 - i : offset + i;
			// Bytes are taken unsigned and no sign is extended, so FF FF read as an int gives
			// 65535, while four FF bytes cast to int give -1.
			value = (value << 8) | (buf[pos] & 0xff);
		}
		return value;
	}

	public static short byteArrayToShort(byte[] buf, int offset)
	{
		return byteArrayToShort(buf, offset, 2);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		// The cast to short restores the sign: FF FF gives -1.
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	public static int getUnsignedShort(ByteBuffer buf)
	{
		// Reads two bytes at the buffer's position, advancing it by 2, and returns 0..65535.
		return buf.getShort() & 0xffff;
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		StringBuffer ret = new StringBuffer(len);
		// Each byte maps to the char with the same value 0..255, as in ISO-8859-1.
		for (int i = 0; i < len; i++)
			ret.append((char)(buf[offset + i] & 0xff));
		return ret.toString();
	}

	public static String byteArrayToString(byte[] buf, int offset, int len, String encoding)
	{
		try
		{
			return new String(buf, offset, len, encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			// An unknown encoding name falls back to that byte-per-char mapping.
			return byteArrayToString(buf, offset, len);
		}
	}

	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		// An empty prefix matches any non-null buffer.
		if (buf == null || prefix == null || buf.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] buf)
	{
		return buf == null ? null : encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		// For example 0x0A becomes 0a.
		char[] ret = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int b = buf[offset + i] & 0xff;
			ret[i * 2] = HEX[b >> 4];
			ret[i * 2 + 1] = HEX[b & 0x0f];
		}
		return new String(ret);
	}

	public static byte[] decodeHexString(String hex)
	{
		if (hex == null)
			return null;
		// Each pair of digits makes one byte; an odd trailing digit is left out.
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)((Character.digit(hex.charAt(i * 2), 16) << 4) | (Character.digit(hex.charAt(i * 2 + 1), 16) & 0x0f));
		return ret;
	}
}
