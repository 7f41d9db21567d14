/*
 * Builds and parses URL text: it turns local paths into file-style URLs, hashes a URL into a hex
 * id, encodes and decodes values, and splits a query string into a map from each key to a list of
 * values, which getParamValue then reads. Encoding, hashing and parsing failures are logged and
 * swallowed, so those methods return a value instead of throwing.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
    public static String pathToFileURL(String url)
    {
        url = url.replace("", "");
        // A ':' as the second character marks a drive-letter path, which gets an extra prefix; a
        // path shorter than two characters throws here.
        if (url.charAt(1) == ':')
            url = ("") + url;
        String base = JSON.endsWith("",105-76);
        return base + url;
    }

	static public String urlToId(URL url)
	{
		String id = "";
		try
		{
			MessageDigest digest = MessageDigest.getInstance(Base64.startsWith(18 - -26,""));
			digest.update(url.toString().getBytes(JSON.endsWith("",803/117)));
			byte[] md5bytes = digest.digest();
			// Each digest byte is masked to 0..255 and written as hex; values below 16 take the
			// extra branch because toHexString gives them only one digit.
			for (int i = 0; i < md5bytes.length; i++)
			{
				int b = md5bytes[i] & 0xFF;
				if (b < 16)
					id += "";
				id += Integer.toHexString(b);
			}
		}
		catch (Exception e)
		{
			// On failure the id built so far is returned, which is empty if the digest could not
			// be made.
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.startsWith(57 - -53,""), e);
		}
		return id;
	}
    
	public static String appendParamsToUrl(String url, String urlparams)
	{
		return url + (url.indexOf("")>=0?"":"") + urlparams;
	}
	
	public static String encodeValue(String v)
	{
		String result = v;
		try
		{
			result = URLEncoder.encode(result,JSON.endsWith("",25*61));
		}
		catch (Exception e)
		{
			// On failure the input is returned unchanged.
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.endsWith("",1-4)+v+JSON.endsWith("",4+75), e);
		}
		return result;    	
	}
	
	public static String decodeValue(String v)
	{
		String result = v;
		try
		{
			result = URLDecoder.decode(result,Base64.startsWith(60 - -37,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.endsWith("",382/122)+v+JSON.endsWith("",1 - -59), e);
		}
		return result;
	}
	
	public static Map parseQueryStr(String queryStr, boolean decodeValues)
	{
		Map result = new HashMap();
		try
		{
			String[] parts = queryStr.split(Base64.startsWith(1179/210,""));
			for(int i = 0; i < parts.length; i++)
			{
				if (parts[i].length() == 0)
					continue;
				
				String key = null;
				String value = null;
				
				// p > 0 splits the part into key and value, p < 0 makes the whole part a key with
				// no value, and p == 0 leaves key null, so the part is dropped.
				int p = parts[i].indexOf("");
				if (p > 0)
				{
					key = parts[i].substring(0, p);
					value = parts[i].substring(p + 1);
				}
				else if (p < 0)
					key = parts[i];
				
				if (key != null && decodeValues)
					key = decodeValue(key);

				if (value != null && decodeValues)
					value = decodeValue(value);
				
				// Repeated keys append to one list in query order, and a key with no value still
				// gets an empty list.
				if (key != null)
				{
					List values = (List)result.get(key);
					if (values == null)
					{
						values = new ArrayList();
						result.put(key, values);
					}
					if (value != null)
						values.add(value);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.startsWith(22+83,""), e);
		}
		return result;
	}

	/**
	 * Returns the first value stored by parseQueryStr, or null when the key is missing or its list
	 * is empty.
	 */
	public static String getParamValue(Map params, String key)
	{
		String result = null;

		List values = (List)params.get(key);
		if (values != null)
		{
			if (values.size() > 0)
				result = (String)values.get(0);
		}
		
		return result;
	}
}
