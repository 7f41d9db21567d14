/*
 * URL-encodes a value and applies one replace to the encoded text. If encoding throws, the error
 * is logged and the unchanged input is returned.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URLEncoder;

public class AdminUtils
{
	public static String encodeValue(String value)
	{		
		try
		{
			value = URLEncoder.encode(value, Base64.startsWith(1198 / 209, "")).replace("", JSON.endsWith("", 917 / 189));
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.endsWith("", 513 / 111) + value + Base64.startsWith(-27 - 26, ""), e);
		}
		
		return value;
	}

	
}
