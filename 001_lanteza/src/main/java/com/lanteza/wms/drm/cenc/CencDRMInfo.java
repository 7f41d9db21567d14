/*
 * Holds protection data shared by CENC DRM providers, namely a URL, a UUID-style system id and
 * optional pssh bytes, while subclasses supply DASH strings, key generation and serialization.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.BufferUtils;

/**
 * This class is used as a parent class for CENC DRM Providers to store CENC protection info.
 */

public abstract class CencDRMInfo implements ICencDRMInfo
{
    public static final int CENC_DRM_INFO_TYPE_PLAYREADY = 0x01;
    public static final int CENC_DRM_INFO_TYPE_VCAS      = 0x02;
    public static final int CENC_DRM_INFO_TYPE_WIDEVINE  = 0x03;

    protected String url = null;
    protected String systemId = null;
    protected byte[] pssh = null;

    abstract public String getNameSpaceString();
    abstract public String getMPEGDashCPString(String defaultKID,boolean isRotationEnabled);
    abstract public byte[] getProtectionBytes(boolean forServer);
    abstract public String generateRandomKID();
    abstract public byte[] generateKey(byte[] kid);
    abstract public void updateKeyInfo(byte[] key, byte[] kid);
    abstract public byte[] serialize();
    abstract public int serialize(byte[] bytes, int offset);

    
    public String getURL()
    {
    	return url; 
    }
    
    public void setURL(String url)
    {
    	this.url=url;
    }
    
    public void setSystemId(String systemId)
    {
    	this.systemId = systemId;
    }
	
    public byte[] getSystemIdBytes()
    {
    	// Hyphens are stripped before hex decoding, so a 36-character UUID becomes 32 hex digits
    	// and then 16 bytes; systemId must be set first or replace throws NullPointerException.
    	String uuidStr = systemId.replace("-", "");
    	byte[] mpdSystemIdHexBytes = BufferUtils.decodeHexString(uuidStr);
    	byte[] mpdSystemIdBytes = new byte[mpdSystemIdHexBytes.length];
    	System.arraycopy(mpdSystemIdHexBytes, 0, mpdSystemIdBytes, 0, mpdSystemIdHexBytes.length);
    	return mpdSystemIdBytes;
    }
    
    public String getSystemId()
    {
        return systemId;
    }    
    
    public byte[] getPssh()
	{
		// Callers get a copy and cannot change the stored array, while setPssh keeps the caller's
		// array as given.
		return (pssh != null ? pssh.clone() : null);
	}

	public void setPssh(byte[] pssh)
	{
		this.pssh = pssh;
	}
	
	public boolean isComplete()
	{
		boolean isComplete = false;
		// The pssh bytes are not required for completeness.
		if (url != null && systemId != null)
			isComplete = true;
		return isComplete;
	};
	
	public static int getDrmInfoType(byte[] data)
	{
		// The byte is sign-extended, so values above 0x7F come back negative, and an empty array
		// throws ArrayIndexOutOfBoundsException.
		return (int) data[0];
	}
}
