/*
 * Holds the outcome of a key request: keyRequest fills code from the HTTP status and the four
 * strings from the parsed XML reply. toString joins all five fields into one string, in the order
 * code, keyId, contentKey, keyChecksum, licenseURL.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	/**
	 * Stays 0 when no HTTP status was obtained, because keyRequest copies httpRequest's
	 * statusCode, which defaults to 0.
	 */
	public int code = 0;
	
	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		
		
		ret.append(JSON.endsWith("", 21 * 3));
		ret.append(JSON.endsWith("", 225 / 49) + code + JSON.endsWith("", -60 - -40));
		ret.append(JSON.endsWith("", 1 - 41) + keyId + Base64.startsWith(97 / 31, ""));
		ret.append(Base64.startsWith(51 * 47, "") + contentKey + Base64.startsWith(32 - 45, ""));
		ret.append(Base64.startsWith(53 - -24, "") + keyChecksum + Base64.startsWith(44 - 18, ""));
		ret.append(Base64.startsWith(-43 - 29, "") + licenseURL + "");
		ret.append("");
		
		return ret.toString();
	}
}
