/*
 * Holds one HTTP byte range as a start and a length, built by hand or parsed from a Range header
 * value, and prints it back in header form without the "bytes=" prefix. A negative start marks a
 * suffix range, and a length of Long.MAX_VALUE marks a range that runs to the end.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerByteRange
{
	/**
	 * By default the start is -1 and the length is unbounded.
	 */
	private long rangeStart = -1;
	private long rangeLen = Long.MAX_VALUE;

	public HTTPStreamerByteRange()
	{
	}

	public HTTPStreamerByteRange(long rangeStart, long rangeLen)
	{
		this.rangeStart = rangeStart;
		this.rangeLen = rangeLen;
	}

	/**
	 * Parses the value of a Range header ("bytes=first-last", "bytes=first-" or "bytes=-suffixLength").
	 * A suffix range gets a negative start and the suffix length as its length.
	 * @return the range or null if the value holds no single byte range
	 */
	public static HTTPStreamerByteRange parse(String rangeHeader)
	{
		if (rangeHeader == null)
			return null;

		String value = rangeHeader.trim();
		int equalsIndex = value.indexOf('=');
		// The unit before '=' must be "bytes", compared without regard to case; any other unit
		// gives null.
		if (equalsIndex < 0 || !value.substring(0, equalsIndex).trim().equalsIgnoreCase("bytes"))
			return null;

		value = value.substring(equalsIndex + 1).trim();
		// Several ranges separated by commas are not supported and give null.
		if (value.indexOf(',') >= 0)
			return null;

		int dashIndex = value.indexOf('-');
		if (dashIndex < 0)
			return null;

		try
		{
			String firstStr = value.substring(0, dashIndex).trim();
			String lastStr = value.substring(dashIndex + 1).trim();
			if (firstStr.length() == 0)
			{
				if (lastStr.length() == 0)
					return null;
				// For example, "bytes=-500" gives start -1 and length 500, while "bytes=-" gives
				// null.
				return new HTTPStreamerByteRange(-1, Long.parseLong(lastStr));
			}

			long first = Long.parseLong(firstStr);
			if (lastStr.length() == 0)
				return new HTTPStreamerByteRange(first, Long.MAX_VALUE);

			long last = Long.parseLong(lastStr);
			// An inverted range such as "bytes=500-100" gives null.
			if (last < first)
				return null;
			// Both ends are inclusive, so "bytes=0-499" gives start 0 and length 500.
			return new HTTPStreamerByteRange(first, (last - first) + 1);
		}
		catch (NumberFormatException e)
		{
			// Non-numeric parts such as "bytes=a-b" end up here.
			return null;
		}
	}

	public long getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public long getRangeLen()
	{
		return rangeLen;
	}

	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}

	@Override
	public String toString()
	{
		// toString inverts the parse: (-1, 500) prints "-500", (100, MAX_VALUE) prints "100-", and
		// (0, 500) prints "0-499".
		if (rangeStart < 0)
			return "-" + rangeLen;
		if (rangeLen == Long.MAX_VALUE)
			return rangeStart + "-";
		return rangeStart + "-" + (rangeStart + rangeLen - 1);
	}
}
