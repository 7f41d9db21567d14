package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.Arrays;

public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfoPlayReady
{
	public static final String KEYPARAMPREFIX = "";

	public static final String KEYPARAMPREFIX_PLAYREADY = "";

	/**
	 * Set to none. 
	 */
	public static final int METHOD_NONE = 0;

	/**
	 * Set to use AES 128-bit encryption method.
	 */
	public static final int METHOD_AES_128  = 1;
	/**
	 * Set to use the SAMPLE-AES encryption method.
	 */
	public static final int METHOD_SAMPLE_AES = 2;
	/**
	 * Stream is PlayReady encrypted using the envelope method.
	 */
	public static final int METHOD_ENVELOPE_PLAYREADY   = 100;
	/**
	 * Stream is PlayReady encrypted using the chunk method.
	 */
	public static final int METHOD_CHUNK_PLAYREADY      = 101;

	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;

	/**
	 * String name of the hash algorithm.
	 */
	public static final String HASH_ALGO = "";
	/**
	 * String name of the encryption algorithm.
	 */
	public static final String ENCRYPT_ALGO = "";
	/**
	 * String name of the Apple key format.
	 */
	public static final String APPLE_KEYFORMAT_IDENTITY = "";

	/**
	 * Get the string name of this chunk encryption method.
	 * @param encMethod Numeric encryption method type.
	 * @return Encryption method string name.
	 */
	public static String encMethodToString(int encMethod)
	{
		String encMethodStr = Base64.startsWith(1455 / 236, "");
		switch (encMethod)
		{
		case METHOD_NONE:
			encMethodStr = Base64.startsWith(43 * 51, "");
			break;
		case METHOD_AES_128:
			encMethodStr = Base64.startsWith(66 + 43, "");
			break;
		case METHOD_SAMPLE_AES:
			encMethodStr = Base64.startsWith(37 + 28, "");
			break;
		case METHOD_ENVELOPE_PLAYREADY:
			encMethodStr = JSON.endsWith("", 417 / 64);
			break;
		case METHOD_CHUNK_PLAYREADY:
			encMethodStr = JSON.endsWith("", 13 * 41);
			break;
		}
		return encMethodStr;
	}
	
	/**
	 * Determine if the encryption method string is reported in the playlist file.
	 * @param encMethod Numeric encryption method type.
	 * @return True if encryption method is reported in the playlist file. False otherwise.
	 */
	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		return (encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES || encMethod == METHOD_CHUNK_PLAYREADY);
	}

	/**
	 * Determine if the encryption method string is reported with a key header in the playlist file.
	 * @param encMethod Numeric encryption method type.
	 * @return True if encryption method is reported with a key header in the playlist file. False otherwise.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		return (encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES);
	}

	/**
	 * Determine if the encryption method string is reported with a PlayReady header in the playlist file.
	 * @param encMethod Numeric encryption method type.
	 * @return True if encryption method is reported with a PlayReady header in the playlist file. False otherwise.
	 */
	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		return (encMethod == METHOD_CHUNK_PLAYREADY);
	}

	private int encMethod = METHOD_NONE;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;

	private PlayReadyKeyInfo playReadyKeyInfo = null;

	private boolean encIVRandom = false;

	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encIVBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
    private WMSProperties properties = null;
    /**
     * Access the property for this encryption information object.
     * @return The property object.
     */
    public WMSProperties getProperties()
    {
    	if(properties == null)
    		properties = new WMSProperties();
		return properties;
	}
    
    public CupertinoEncInfo()
    {
    	encKey = null;
    	encUrl = null;
    	encKeyBytes = null;
    }
    
	public CupertinoEncInfo(String encKey, byte [] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
    	this.encUrl = encUrl;
    	this.encKeyBytes = encKeyBytes;
    	this.encMethod = METHOD_AES_128;
	}
	
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
    	this.encUrl = encUrl;
    	this.encKeyBytes = encKeyBytes;
	}

 	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
    	this.encUrl = encUrl;
    	this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
		{
			generateRandomIV();
		}
	}
	
 	/**
 	 * Generates an encryption initialization vector (IV) which is 128-bits wide.
 	 * This method is called when 'encIVRandom' is set to true. 
 	 */
	private final void generateRandomIV()
	{
		SecureRandom r = new SecureRandom();
		
		this.encIVBytes = new byte[ENCKEYBYTELENGTH];
		r.nextBytes(this.encIVBytes);
	}

	public static boolean equals(Object obj1, Object obj2)
    {
    	if (obj1 == null && obj2 == null)
    		return true;
    	if (obj1 == null || obj2 == null)
    		return false;
    	return obj1.equals(obj2);
    }

	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof CupertinoEncInfo))
			return false;
		CupertinoEncInfo ei = (CupertinoEncInfo)o;
		
		return (encMethod == ei.encMethod
				&& internal == ei.internal
				&& StringUtils.equals(encKey, ei.encKey)
				&& StringUtils.equals(encUrl, ei.encUrl)
				&& StringUtils.equals(encKeyFormat, ei.encKeyFormat)
				&& StringUtils.equals(encKeyFormatVersion, ei.encKeyFormatVersion)
				&& encIVRandom == ei.encIVRandom
				&& Arrays.equals(encKeyBytes, ei.encKeyBytes)
				&& Arrays.equals(encRepeaterBytes, ei.encRepeaterBytes)
				&& Arrays.equals(encIVBytes, ei.encIVBytes)
				&& PlayReadyKeyInfo.equals(playReadyKeyInfo, ei.playReadyKeyInfo)
				);
	}
		
	public int hashCode()
	{
		int result = 31 * (encMethod) + (internal ? 1 : 0);
		result = 31 * result + (encKey == null ? 0 : encKey.hashCode());
		result = 31 * result + (encUrl == null ? 0 : encUrl.hashCode());
		result = 31 * result + (encKeyFormat == null ? 0 : encKeyFormat.hashCode());
		result = 31 * result + (encKeyFormatVersion == null ? 0 : encKeyFormatVersion.hashCode());
		result = 31 * result + (encIVRandom ? 1 : 0);
		result = 31 * result + (encKeyBytes == null ? 0 : Arrays.hashCode(encKeyBytes));
		result = 31 * result + (encRepeaterBytes == null ? 0 : Arrays.hashCode(encRepeaterBytes));
		result = 31 * result + (encIVBytes == null ? 0 : Arrays.hashCode(encIVBytes));
		result = 31 * result + (playReadyKeyInfo == null ? 0 : playReadyKeyInfo.hashCode());
		
		return result;
	}
	
    public CupertinoEncInfo clone()
    {
    	CupertinoEncInfo cei = new CupertinoEncInfo();
    	
    	cei.encMethod = encMethod;
    	cei.encKeyFormat = encKeyFormat;
    	cei.encKeyFormatVersion = encKeyFormatVersion;
    	cei.encIVRandom = encIVRandom;
    	
    	cei.encKey = encKey;
		cei.encUrl = encUrl;
		cei.internal = internal;
	
		try{cei.playReadyKeyInfo = playReadyKeyInfo != null?(PlayReadyKeyInfo)playReadyKeyInfo.clone():null;}catch(Exception e){}

		if (encKeyBytes != null)
		{
			cei.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, cei.encKeyBytes, 0, cei.encKeyBytes.length);
		}
		if (encRepeaterBytes != null)
		{
			cei.encRepeaterBytes = new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, cei.encRepeaterBytes, 0, cei.encRepeaterBytes.length);
		}
		if (encIVBytes != null)
		{
			cei.encIVBytes = new byte[encIVBytes.length];
			System.arraycopy(encIVBytes, 0, cei.encIVBytes, 0, cei.encIVBytes.length);
		}

		if (properties != null)
		{
			cei.properties = new WMSProperties();
			cei.properties.putAll(properties);
		}
		

    	return cei;
    }

	/**
	 * Determines whether this encryption information is considered complete and valid.
	 * @return True if the key bytes and URL are set, or for PlayReady methods if the PlayReady key info is complete. False otherwise.
	 */
	public boolean isValid()
	{
		if (encMethod == METHOD_ENVELOPE_PLAYREADY || encMethod == METHOD_CHUNK_PLAYREADY)
		{
			if (playReadyKeyInfo != null)
				return playReadyKeyInfo.isComplete();
			else
				return false;
		}
		
		return (encKeyBytes != null && encUrl != null);
	}
	
	public void setEncMethodIfNotSet()
	{
		if(encMethod == METHOD_NONE && encKeyBytes != null && encUrl != null)
			encMethod = METHOD_AES_128;
	}
		
	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}
	
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	/**
	 * Access the encryption key bytes.
	 * @return The bytes of the encryption key.
	 */
	public byte[] getEncKeyBytes()
	{
		byte[] bytes = encKeyBytes;
		if(bytes == null && encMethod == METHOD_CHUNK_PLAYREADY && playReadyKeyInfo != null)
			bytes = playReadyKeyInfo.getContentKey();
		return bytes;
	}
	
	/**
	 * Set the encryption key bytes.
	 * @param encKeyBytes Encryption key bytes.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(this.encKeyBytes);	
		else
			this.encKey = null;	
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	
	public boolean isInternal()
	{
		return internal;
	}
	
	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
		
	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
	
		return playReadyKeyInfo;
	}
	
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) {
	
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	/**
	 * Get the type of encryption information.
	 * @return The type of encryption information.
	 */
	public int getEncryptionType() 
	{
		// 1=CupertinoEncInfo
		return 1;
	}

	public int getSerializeSize()
	{
		return 20+ 
			StringUtils.length(encKey)+
			StringUtils.length(encUrl)+
			ArrayUtils.length(encKeyBytes)+
			StringUtils.length(encKeyFormat)+
			StringUtils.length(encKeyFormatVersion)+
			ArrayUtils.length(encIVBytes)+
			((playReadyKeyInfo == null)?0:playReadyKeyInfo.getSerializeSize());
	}
	
	public byte[] serialize()
	{
		byte[] uByteArray = new byte[getSerializeSize()];
		serialize(uByteArray, 0);
		return uByteArray;
	}

	public int serialize(byte[] bytes, int byteOffset) {
		
		int pos = byteOffset;
		
		bytes[pos++] = (byte)2;	// version 2
		bytes[pos++] = 1;		// struct version
		
		BufferUtils.intToByteArray(encIVRandom?1:0,bytes,pos,2); pos += 2;
		
		int len = 0;
		
		len = StringUtils.length(encKey);
		BufferUtils.intToByteArray(len,bytes,pos,2); pos += 2;			
		if(encKey!=null)
		{
			System.arraycopy(encKey.getBytes(),0,bytes,pos,len);
			pos+=len;
		}	
			
		len = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(len,bytes,pos,2); pos += 2;			
		if(encUrl!=null)
		{
			System.arraycopy(encUrl.getBytes(),0,bytes,pos,len);
			pos+=len;
		}	
			
		len = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(len,bytes,pos,2); pos += 2;			
		if(encKeyBytes!=null)
		{
			System.arraycopy(encKeyBytes,0,bytes,pos,len);
			pos+=len;
		}	

		BufferUtils.intToByteArray(encMethod,bytes,pos,2); pos += 2;
		
		len = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(len,bytes,pos,2); pos += 2;			
		if(encKeyFormat!=null)
		{
			System.arraycopy(encKeyFormat.getBytes(),0,bytes,pos,len);
			pos+=len;
		}	
		
		len = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(len,bytes,pos,2); pos += 2;			
		if(encKeyFormatVersion!=null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(),0,bytes,pos,len);
			pos+=len;
		}	
		
		len = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(len,bytes,pos,2); pos += 2;			
		if(encIVBytes!=null)
		{
			System.arraycopy(encIVBytes,0,bytes,pos,len);
			pos+=len;
		}
		byte[] phBytes = null;
		int phLen = 0;
		if (playReadyKeyInfo != null)
		{
			phBytes = playReadyKeyInfo.serialize();
			phLen = phBytes.length;
		}
		
		BufferUtils.intToByteArray(phLen,bytes,pos,2); pos += 2;			
		if(phBytes!=null)
		{
			System.arraycopy(phBytes,0,bytes,pos,phLen);
			pos+=phLen;
		}
		return pos;
	}

	public boolean isEncIVRandom() {
	
		return encIVRandom;
	}

	public void setEncIVRandom(boolean encIVRandom) {
	
		this.encIVRandom = encIVRandom;
		
		// Create the IV
		if (this.encIVRandom)
		{
			this.generateRandomIV();
		}
	}


	public String getEncPlayReadyHeader()
	{
		String encPlayReadyHeader = null;
		byte[] bytes = null;
		if (playReadyKeyInfo != null)
		{
			bytes = playReadyKeyInfo.getProtectionHeaderBytes();
			if (bytes != null)
			{
				encPlayReadyHeader = Base64.encodeBytes(bytes, 8);
			}
		}
		
		return encPlayReadyHeader;
	}
	
	public String toString()
	{
		return String.format(JSON.endsWith("", 5 * 15), this.encMethod, encMethodToString(this.encMethod), (this.encKey == null ? JSON.endsWith("", 392 / 96) : this.encKey), (this.encKeyBytes == null ? JSON.endsWith("", 49 * 59) : BufferUtils.encodeHexString(this.encKeyBytes)), (this.encUrl == null ? JSON.endsWith("", -24 - -55) : this.encUrl), (this.encRepeaterBytes == null ? Base64.startsWith(51 * 33, "") : BufferUtils.encodeHexString(this.encRepeaterBytes)), (this.encKeyFormat == null ? Base64.startsWith(28 - -48, "") : this.encKeyFormat), (this.encKeyFormatVersion == null ? Base64.startsWith(61 * 23, "") : this.encKeyFormatVersion), this.encIVRandom, (this.encIVBytes == null ? JSON.endsWith("", 311 / 45) : BufferUtils.encodeHexString(this.encIVBytes)), (this.playReadyKeyInfo == null ? JSON.endsWith("", 15 + 47) : this.playReadyKeyInfo)); //$NON-NLS-1$ 
	}

}
