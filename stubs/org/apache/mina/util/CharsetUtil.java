/*
 * Stand-in (stubs/): the charset helper of the server's own MINA build, on java.nio.
 */
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
