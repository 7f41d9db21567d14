package com.lanteza.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats bytes, stack traces and times for debug logging.
 */
public class DebugUtils
{
	private static final int BYTES_PER_LINE = 16;

	public static String formatBytes(byte[] data)
	{
		return data == null ? "null" : formatBytes(data, 0, data.length);
	}

	/**
	 * A hex dump: one line of 16 bytes each, with its offset and the printable characters.
	 */
	public static String formatBytes(byte[] data, int offset, int len)
	{
		StringBuffer ret = new StringBuffer();
		for (int line = 0; line < len; line += BYTES_PER_LINE)
		{
			int count = Math.min(BYTES_PER_LINE, len - line);
			ret.append(String.format("%08x: ", line));
			for (int i = 0; i < BYTES_PER_LINE; i++)
				ret.append(i < count ? String.format("%02x ", data[offset + line + i] & 0xff) : "   ");
			ret.append(' ');
			for (int i = 0; i < count; i++)
			{
				int c = data[offset + line + i] & 0xff;
				ret.append(c >= 0x20 && c < 0x7f ? (char)c : '.');
			}
			ret.append('\n');
		}
		return ret.toString();
	}

	public static String formatBytesShort(byte[] data)
	{
		return data == null ? "null" : formatBytesShort(data, 0, data.length);
	}

	/**
	 * The bytes as hex pairs on one line.
	 */
	public static String formatBytesShort(byte[] data, int offset, int len)
	{
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				ret.append(' ');
			ret.append(String.format("%02x", data[offset + i] & 0xff));
		}
		return ret.toString();
	}

	public static String stackTraceToString(Throwable throwable)
	{
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * The first stackDepth frames of the throwable's stack on one line, or null without a throwable.
	 */
	public static String stackTraceToSingleLineString(Throwable throwable, int stackDepth)
	{
		if (throwable == null)
			return null;
		StringBuffer ret = new StringBuffer(throwable.toString());
		StackTraceElement[] stack = throwable.getStackTrace();
		for (int i = 0; i < stack.length && i < stackDepth; i++)
			ret.append(i == 0 ? ": " : "|").append(stack[i].toString());
		return ret.toString();
	}

	public static String formatUtcTime(long time)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}
}
