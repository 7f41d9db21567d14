/*
 * Static helpers for the HTTP streamers: random strings, URL encoding for paths and query values,
 * names for session protocol and type codes, the choice of streamer adapter for a request path,
 * and the reading of key files. The helpers share no state but the logger class and one
 * SecureRandom. parseEncryptionKeyFile yields name and value strings that keyFileStrToBytes can
 * turn into key bytes. Failures are logged, not thrown: the URL coders return their input, the key
 * file reader the entries read so far, the key decoder null.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
	private static final Class<HTTPStreamerUtils> logClass = HTTPStreamerUtils.class;

	/**
	 * The 36 characters a random string is drawn from, each with the same chance.
	 */
	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	public static String getRandomString(int len)
	{
		// A negative len throws NegativeArraySizeException here; 0 gives an empty string.
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++)
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		return sb.toString();
	}

	/**
	 * Encodes a value for a URL path: spaces become %20.
	 */
	public static String urlEncode(String str)
	{
		if (str == null)
			return null;
		try
		{
			// URLEncoder writes a space as + and a literal + as %2B, so this replace touches
			// spaces only: "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
			return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("urlEncode: " + str, e);
		}
		return str;
	}

	public static String urlDecode(String str)
	{
		if (str == null)
			return null;
		try
		{
			// Turns + into a space as well as decoding %xx escapes; a malformed escape such as %zz
			// throws, and the input comes back unchanged.
			return URLDecoder.decode(str, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("urlDecode: " + str, e);
		}
		return str;
	}

	/**
	 * Encodes a query parameter value: spaces become +.
	 */
	public static String urlEncodeParam(String str)
	{
		if (str == null)
			return null;
		try
		{
			return URLEncoder.encode(str, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("urlEncodeParam: " + str, e);
		}
		return str;
	}

	public static String urlDecodeParam(String str)
	{
		// Same as urlDecode, since URLDecoder already maps + to a space.
		return urlDecode(str);
	}

	public static String httpSessionProtocolToName(int sessionProtocol)
	{
		// Codes without a case, 3 among them, give "unknown".
		switch (sessionProtocol)
		{
			case 0:
				return "smoothstreaming";
			case 1:
				return "cupertinostreaming";
			case 2:
				return "sanjosestreaming";
			case 4:
				return "mpegdashstreaming";
			case 5:
				return "dvrchunkstreaming";
		}
		return "unknown";
	}

	public static String httpSessionTypeToName(int sessionType)
	{
		switch (sessionType)
		{
			case 1:
				return "live";
			case 2:
				return "vod";
			case 3:
				return "liverepeater";
		}
		return "unknown";
	}

	/**
	 * @return the first HTTP streamer of the host port (or, when it names none, of the virtual host) that handles the path
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, RtmpRequestMessage req, HostPort hostPort, String path)
	{
		if (vhost == null || path == null)
			return null;

		// A host port with an empty but non-null list does not fall back to the virtual host's
		// list, so the result is null.
		List<String> adapterIDs = hostPort == null ? null : hostPort.getHTTPStreamerAdapterIDs();
		if (adapterIDs == null)
			adapterIDs = vhost.getHTTPStreamerAdapterIDs();

		// The first matching adapter in list order wins, so the order of the IDs sets the
		// precedence.
		for (String adapterID : adapterIDs)
		{
			IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(adapterID);
			if (adapter != null && adapter.canHandle(path))
				return adapter;
		}
		return null;
	}

	/**
	 * Reads a key file: one "name: value" (or "name=value") per line; empty lines and lines that
	 * start with # are left out.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File file)
	{
		Map<String, String> values = new HashMap<String, String>();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;

				int idx = line.indexOf(':');
				int idxEquals = line.indexOf('=');
				// The separator is whichever of : and = comes first: "id=0x12:34" splits at =,
				// giving the name id and the value 0x12:34.
				if (idx < 0 || (idxEquals >= 0 && idxEquals < idx))
					idx = idxEquals;
				// Skips lines with no separator or an empty name; a repeated name keeps its last
				// value.
				if (idx <= 0)
					continue;

				values.put(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("parseEncryptionKeyFile: " + file, e);
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
		return values;
	}

	/**
	 * Decodes a key value of a key file: hex digits (with an optional 0x and - or space separators), else base64.
	 * @return the key bytes or null if the value is neither
	 */
	public static byte[] keyFileStrToBytes(String str)
	{
		if (str == null)
			return null;

		String hex = str.trim();
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		hex = hex.replace("-", "").replace(" ", "");

		// Only an even count of hex digits is taken as hex, so "abcd" gives two bytes even though
		// it is also valid base64; "0x00-11 22" gives three.
		if (hex.length() > 0 && hex.length() % 2 == 0 && hex.matches("[0-9a-fA-F]+"))
		{
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			return bytes;
		}

		try
		{
			// Decodes the trimmed input with any 0x or separators still in it; invalid base64
			// throws IllegalArgumentException.
			return java.util.Base64.getDecoder().decode(str.trim());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn("keyFileStrToBytes: not a hex or base64 key: " + str);
		}
		return null;
	}
}
