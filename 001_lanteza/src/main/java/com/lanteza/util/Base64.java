/*
 * Wraps java.util.Base64, with the options picking the encoder; decode strips whitespace first, so
 * the line-broken default output decodes back.
 */
package com.lanteza.util;

/**
 * Base64 encoding and decoding (RFC 2045 / RFC 4648).
 */
public class Base64
{
	/** Option: no line breaks in the encoded output. */
	public final static int DONT_BREAK_LINES = 8;

	/** Option: use the URL and filename safe alphabet. */
	public final static int URL_SAFE = 16;

	private final static int MAX_LINE_LENGTH = 76;

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		if (source == null)
			return null;
		java.util.Base64.Encoder encoder;
		if ((options & URL_SAFE) != 0)
			encoder = java.util.Base64.getUrlEncoder();
		else if ((options & DONT_BREAK_LINES) != 0)
			encoder = java.util.Base64.getEncoder();
		else
			encoder = java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[]{'\n'});
		return encoder.encodeToString(source);
	}

	public static String encodeBytes(byte[] source, int offset, int len, int options)
	{
		if (source == null)
			return null;
		// Encodes a copy of source[offset, offset+len).
		byte[] part = new byte[len];
		System.arraycopy(source, offset, part, 0, len);
		return encodeBytes(part, options);
	}

	public static byte[] decode(String s)
	{
		return decode(s, 0);
	}

	public static byte[] decode(String s, int options)
	{
		if (s == null)
			return null;
		String clean = s.replaceAll("\\s", "");
		if ((options & URL_SAFE) != 0)
			return java.util.Base64.getUrlDecoder().decode(clean);
		// The java.util.Base64 decoder throws IllegalArgumentException on characters outside the
		// alphabet.
		return java.util.Base64.getDecoder().decode(clean);
	}

	/**
	 * Returns the text as it is.
	 */
	public static String startsWith(int key, String text)
	{
		return text;
	}
}
