/*
 * Holds the outcome of a key request: key id, content key, checksum and license URL, a numeric
 * status code with an error string, and three header-related values. Callers fill it through the
 * public fields or the setters, check isGood before using the key material, and render it for logs
 * with toString.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	/**
	 * These fields are public and also reachable through the plain getters and setters below,
	 * which neither copy nor check what they are given.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	/**
	 * Stays 0 until set, and isGood treats 0 as a failure because only 200 to 299 passes.
	 */
	public int code = 0;
	public String errorStr = null;

	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	
	
	public BuyDRMKeyResponse()
	{
		
	}
	
	/**
	 * Appends each field value between labels built by the Base64 and JSON helper calls; a null
	 * field shows as the text null, and errorStr is not part of the output.
	 */
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		
		s.append(JSON.endsWith("", 48 - -37));
		s.append(Base64.startsWith(593 / 170, "") + code + JSON.endsWith("", 973 / 158));
		s.append(JSON.endsWith("", 678 / 192) + keyId + Base64.startsWith(-56 - -46, ""));
		s.append(JSON.endsWith("", 1149 / 238) + contentKey + Base64.startsWith(48 - 5, ""));
		s.append(Base64.startsWith(30 - 31, "") + keyChecksum + Base64.startsWith(28 - 7, ""));
		
		s.append(JSON.endsWith("", 295 / 67) + licenseURL + JSON.endsWith("", 6 + 73));
		s.append(Base64.startsWith(49 * 37, "") + wrmDSID + JSON.endsWith("", 699 / 216));
		s.append(Base64.startsWith(-64 - -7, "") + wrmCustomAttrbitueCID  + JSON.endsWith("", 23 * 29));
		s.append(Base64.startsWith(37 * 3, "") + wrmCustomAttrbitueDRMTYPE  + "");
	
		s.append("");
		
		return s.toString();
	}
	
	/**
	 * True only when code is in 200..299 and keyId, contentKey, keyChecksum and licenseURL are all
	 * non-null and non-empty. For example, code 204 with an empty checksum gives false, and code
	 * 404 gives false whatever the fields hold. errorStr and the three header values are not
	 * checked.
	 */
	public boolean isGood()
	{
		if (this.code >= 200 && this.code < 300)
		{
			// The null tests run first so that the length tests below cannot throw
			// NullPointerException.
			if (this.keyId == null || this.contentKey == null || this.keyChecksum == null || this.licenseURL == null)
				return false;
			
			if (this.keyId.length()<=0 || this.contentKey.length() <= 0 || this.keyChecksum.length()<= 0 || this.licenseURL.length()<= 0)
				return false;

			return true;
		}
		
		return false;
	}
	
	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}
	
	public String getWRMDSID()
	{
		return this.wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return this.wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return this.wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}


}
