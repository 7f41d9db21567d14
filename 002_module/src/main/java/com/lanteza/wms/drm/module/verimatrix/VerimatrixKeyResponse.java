/*
 * Public fields holding a key request's status code, key bytes, key id and location strings.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String keyId = null;
	public String laurl = null;
	public String lauurl = null;
	public String location = null;
	public String locationBase = null;

	public boolean isGoodKey()
	{
		// A 200 code with an empty key array is not a good key.
		return code == 200 && key != null && key.length > 0;
	}
}
