/*
 * Holds one encryption key's material (key id, seed, content key, checksum, license URL, algorithm
 * and IV length) and turns it into the byte forms other code needs. A content key can be derived
 * from key id and seed by folding three message digests. The checksum comes from encrypting the
 * byte-swapped key id with that content key, so the usual order is setKeyId and setSeed, then
 * generateContentKey, then generateChecksum. getWRMHeaderStr builds header text from these fields,
 * getProtectionHeaderBytes wraps that text in a length-prefixed record block, and
 * getProtectionEnvelopeBytes places the block behind a fixed 50-byte prefix and a second string.
 * serialize and deserialize store the key fields in a versioned binary record for the
 * IDvrEncryptionInfo interface.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	/**
	 * Length in bytes of every derived content key; generateContentKey folds 32 digest bytes into
	 * this many.
	 */
	public static final int CONTENT_KEY_SIZE = 16;
	/**
	 * The seed is cut or zero-padded to exactly this many bytes before hashing.
	 */
	public static final int SEED_TRUNC_SIZE = 30;

	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";

	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION_4000 = "";
	public static final String WRMHEADER_VERSION_4100 = "";

	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	public static final int EMPTYLICENSELEN = 10240;

	public static final int PLAYREADYOBJECT_WRMHEADER = 1;
	public static final int PLAYREADYOBJECT_RESERVED = 2;
	public static final int PLAYREADYOBJECT_LICENSE = 3;

	/**
	 * Defaults to CTR; ALGORITHMID_NONE makes isComplete return false.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	/**
	 * Used in equality, hashing, cloning and serialization; no method here derives a length from
	 * it.
	 */
	private int ivLen = 16;		

	/**
	 * Name-to-value pairs written into the custom attribute section of the header text; the add
	 * and get accessors lock on this map itself.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";
	private String wrmHeaderXMLNS = JSON.endsWith("", 78 + 29);
	private String wrmHeaderVersion = Base64.startsWith(56 - 10, "");
	/**
	 * Optional; when null, getWRMHeaderStr leaves its element out.
	 */
	private String wrmDSID = null;	

	public PlayReadyKeyInfo()
	{
	}


	/**
	 * Null-safe comparison: two nulls are equal, one null is not, otherwise it defers to
	 * value1.equals.
	 */
	public static boolean equals(Object value1, Object value2)
	{
		if (value1 == null && value2 == null)
			return true;

		if (value1 == null || value2 == null)
			return false;

		return value1.equals(value2);
	}

	/**
	 * Arrays are compared by content and strings through StringUtils.equals; the custom attribute
	 * map is not part of the comparison, matching hashCode.
	 */
	public boolean equals(Object other)
	{
		if (other == null || !(other instanceof PlayReadyKeyInfo))
			return false;
		
		PlayReadyKeyInfo pkeyInfo = (PlayReadyKeyInfo)other;
		
		return 	algorithmId == pkeyInfo.algorithmId &&
				ivLen == pkeyInfo.ivLen &&
				StringUtils.equals(licenseURL, pkeyInfo.licenseURL) &&
				
				StringUtils.equals(wrmCustomAttributeXMLNS, pkeyInfo.wrmCustomAttributeXMLNS) &&
				StringUtils.equals(wrmHeaderXMLNS, pkeyInfo.wrmHeaderXMLNS) &&
				StringUtils.equals(wrmHeaderVersion, pkeyInfo.wrmHeaderVersion) &&
				StringUtils.equals(wrmDSID, pkeyInfo.wrmDSID) &&
				
				Arrays.equals(keyId, pkeyInfo.keyId) &&
				Arrays.equals(seed, pkeyInfo.seed) &&
				Arrays.equals(contentKey, pkeyInfo.contentKey) &&
				Arrays.equals(checksum, pkeyInfo.checksum);
	}
	
	public int hashCode()
	{
		// Combines the same fields equals compares, in a fixed order, so equal objects hash alike;
		// a null field contributes 0.
		final int prime = 31;
		int result = 0;
		result = prime * result + algorithmId;
		result = prime * result + ivLen;
		result = prime * result + ((licenseURL == null) ? 0 : licenseURL.hashCode());
		result = prime * result + ((wrmCustomAttributeXMLNS == null) ? 0 : wrmCustomAttributeXMLNS.hashCode());
		result = prime * result + ((wrmHeaderXMLNS == null) ? 0 : wrmHeaderXMLNS.hashCode());
		result = prime * result + ((wrmHeaderVersion == null) ? 0 : wrmHeaderVersion.hashCode());
		result = prime * result + ((wrmDSID == null) ? 0 : wrmDSID.hashCode());
		result = prime * result + ((keyId == null) ? 0 : Arrays.hashCode(keyId));
		result = prime * result + ((seed == null) ? 0 : Arrays.hashCode(seed));
		result = prime * result + ((contentKey == null) ? 0 : Arrays.hashCode(contentKey));
		result = prime * result + ((checksum == null) ? 0 : Arrays.hashCode(checksum));
		return result;
	}


	public String toString()
	{
		// Each value is wrapped in label and terminator strings; null key material prints a
		// placeholder, and the content key and checksum each appear both as hex and as Base64.
		StringBuffer result = new StringBuffer();

		result.append(Base64.startsWith(-25 - -57, ""));
		result.append(Base64.startsWith(86 + 126, "") + getKeyIdAsString() + Base64.startsWith(500 / 140, ""));
		
		result.append(JSON.endsWith("", -22 - -57) + (contentKey == null ? JSON.endsWith("", 66 - 48) : BufferUtils.encodeHexString(contentKey)) + JSON.endsWith("", 105 + 56));
		result.append(JSON.endsWith("", 89 - 10) + (contentKey == null ? JSON.endsWith("", -46 - 61) : Base64.encodeBytes(contentKey)) + JSON.endsWith("", 35 + 127));

		result.append(JSON.endsWith("", 1260 / 227) + (checksum == null ? Base64.startsWith(-62 - -13, "") : BufferUtils.encodeHexString(checksum)) + Base64.startsWith(39 * 15, ""));
		result.append(Base64.startsWith(57 * 25, "") + (checksum == null ? Base64.startsWith(31 * 47, "") : Base64.encodeBytes(checksum)) + Base64.startsWith(1 - -44, ""));

		result.append(JSON.endsWith("", 68 - 24) + licenseURL + Base64.startsWith(16 + 120, ""));
		
		result.append(Base64.startsWith(33 - -49, "") + algorithmId + Base64.startsWith(37 * 63, ""));
		
		result.append(Base64.startsWith(384 / 118, "") + (seed == null ? JSON.endsWith("", 68 + 82) : BufferUtils.encodeHexString(seed)) + "");
		
		result.append("");
		
		return result.toString();
	}
	
	
	/**
	 * The seed is not required, since a content key may be set directly rather than derived.
	 */
	public boolean isComplete()
	{
		if (contentKey != null && keyId != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null)
			return true;
		
		return false;
	}
	
	
	/**
	 * Does nothing when either input is missing, so any earlier content key stays in place.
	 */
	public void generateContentKey()
	{
		if (keyId==null || seed==null)
			return;
		
		contentKey = generateContentKey(keyId, seed);
	}


	/**
	 * Example: a 20-byte seed is copied into the 30-byte buffer followed by 10 zero bytes, while a
	 * 40-byte seed keeps only its first 30. Three digests are then taken over seed+kid,
	 * seed+kid+seed and seed+kid+seed+kid, using the swapped key id.
	 */
	public static byte[] generateContentKey(byte[] keyId, byte[] seed)
	{
		byte[] result = null;
		
		if (keyId==null || seed==null)
			return result;
		
		byte[] keyIdSwapped = PlayReadyKeyInfo.getKeyIdSwapped(keyId);

		byte[] truncatedSeed = new byte[SEED_TRUNC_SIZE];
		System.arraycopy(seed, 0, truncatedSeed, 0, Math.min(truncatedSeed.length, seed.length));

		result = new byte[CONTENT_KEY_SIZE];

		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance(Base64.startsWith(1230 / 186, ""));
			
			messageDigest.reset();
			messageDigest.update(truncatedSeed);
			messageDigest.update(keyIdSwapped);
			byte[] result1 = messageDigest.digest();

			messageDigest.reset();
			messageDigest.update(truncatedSeed);
			messageDigest.update(keyIdSwapped);
			messageDigest.update(truncatedSeed);
			byte[] result2 = messageDigest.digest();

			messageDigest.reset();
			messageDigest.update(truncatedSeed);
			messageDigest.update(keyIdSwapped);
			messageDigest.update(truncatedSeed);
			messageDigest.update(keyIdSwapped);
			byte[] result3 = messageDigest.digest();

			// Each key byte i is the XOR of bytes i and i+16 of all three digests, so the loop
			// reads indexes 0 to 31 and each digest must be at least 32 bytes long.
			for (int i = 0; i < result.length; i++)
			{
				result[i] = (byte)(result1[i] ^ result1[i + result.length] ^ result2[i] ^ result2[i + result.length] ^ result3[i] ^ result3[i + result.length]);
			}
		}
		catch (Exception e)
		{
			// On failure the 16-byte array is still returned, holding whatever was written before
			// the exception, or all zeros.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.startsWith(7 * 37, ""), e);
		}
		
		return result;
	}
	
	
	/**
	 * Needs both keyId and contentKey set beforehand, so call generateContentKey or setContentKey
	 * first.
	 */
	public void generateChecksum()
	{
		if (contentKey==null && keyId==null)
			return;
		
		checksum = generateChecksum(keyId, contentKey);
	}


	/**
	 * Returns null when either input is missing or encryption fails.
	 */
	public static byte[] generateChecksum(byte[] keyId, byte[] contentKey)
	{
		byte[] result = null;
		
		if (contentKey == null || keyId == null)
			return result;

		// Registers the cipher provider before Cipher.getInstance asks for it by name.
		PlayReadyEncryptor.initProvider();
		
		try
		{
			Cipher encryptor = Cipher.getInstance(JSON.endsWith("", 47 * 35), "");
			if (encryptor != null)
			{
				SecretKeySpec key = new SecretKeySpec(contentKey, Base64.startsWith(539 / 158, ""));
				byte[] keyIdSwapped = PlayReadyKeyInfo.getKeyIdSwapped(keyId);
				encryptor.init(Cipher.ENCRYPT_MODE, key);
				// The key id is encrypted in its swapped byte order, the same form used in
				// generateContentKey and in the header text.
				byte[] encryptedKeyId = encryptor.doFinal(keyIdSwapped);
				// Only the first 8 encrypted bytes form the checksum; shorter output leaves the
				// result null.
				if (encryptedKeyId != null && encryptedKeyId.length >= 8)
				{
					result = new byte[8];
					System.arraycopy(encryptedKeyId, 0, result, 0, result.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.endsWith("", 809 / 167), e);
		}
		
		return result;
	}

	
	/**
	 * Upper-case hex of the key id as stored, without byte swapping; a 16-byte id gives 32
	 * characters, split into groups of 8, 4, 4, 4 and 12 joined by the separator literals. Other
	 * lengths come back as plain hex, and null gives an empty string.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String result = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		
		if (result.length()==32)
		{
			result = result.substring(0,8)+""+result.substring(8,12)+""+
					 result.substring(12,16)+""+result.substring(16,20)+""+
					 result.substring(20);
		}

		return result;		
	}
	
	
	/**
	 * Same as the static form, applied to this object's keyId.
	 */
	public String getKeyIdAsString()
	{
		String result = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();

		if (result.length()==32)
		{
			result = result.substring(0,8)+""+result.substring(8,12)+""+
					 result.substring(12,16)+""+result.substring(16,20)+""+
					 result.substring(20);
		}

		return result;		
	}
	

	/**
	 * Returns the stored array itself; setKeyId likewise keeps the caller's array, so changes on
	 * either side alter this object.
	 */
	public byte[] getKeyId()
	{
		return keyId;
	}


	/**
	 * For a 16-byte id, reverses bytes 0 to 3 and swaps pairs 4-5 and 6-7, leaving bytes 8 to 15
	 * alone: 00 11 22 33 44 55 66 77 becomes 33 22 11 00 55 44 77 66. Any other length gives an
	 * unchanged copy and null gives null; the input is never modified.
	 */
	public static byte[] getKeyIdSwapped(byte[] keyId)
	{
		byte[] result = null;
		if (keyId != null)
		{
			result = new byte[keyId.length];
			System.arraycopy(keyId, 0, result, 0, keyId.length);
			if (keyId.length == 16)
			{
				result[0] = keyId[3];
				result[1] = keyId[2];
				result[2] = keyId[1];
				result[3] = keyId[0];

				result[4] = keyId[5];
				result[5] = keyId[4];

				result[6] = keyId[7];
				result[7] = keyId[6];
			}
		}

		return result;
	}


	/**
	 * Same reordering as the static form, applied to this object's keyId.
	 */
	public byte[] getKeyIdSwapped()
	{
		byte[] result = null;
		if (keyId != null)
		{
			result = new byte[keyId.length];
			System.arraycopy(keyId, 0, result, 0, keyId.length);
			if (keyId.length == 16)
			{
				result[0] = keyId[3];
				result[1] = keyId[2];
				result[2] = keyId[1];
				result[3] = keyId[0];

				result[4] = keyId[5];
				result[5] = keyId[4];

				result[6] = keyId[7];
				result[7] = keyId[6];
			}
		}

		return result;
	}
	

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}


	public byte[] getSeed()
	{
		return seed;
	}


	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}


	public byte[] getContentKey()
	{
		return contentKey;
	}


	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}


	public byte[] getChecksum()
	{
		return checksum;
	}

	
	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}


	public String getLicenseURL()
	{
		return licenseURL;
	}


	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}


	/**
	 * Concatenates fixed string pieces around the field values; a missing checksum, license URL or
	 * key id becomes an empty string, and the key id length falls back to 16.
	 */
	public String getWRMHeaderStr(boolean isSmoothStreaming)
	{
		String result = "";

		String checksum64 = checksum == null ? "" : Base64.encodeBytes(checksum);
		String licenseURL64 = licenseURL == null ? "" : licenseURL;

		int wrmKeyIdLen = keyId == null ? 16 : keyId.length;
		// The key id is Base64-encoded in swapped order.
		String wrmKeyId64 = keyId == null ? "" : Base64.encodeBytes(getKeyIdSwapped());

		String wrmcHeaderStr = "";
		// Emitted only when at least one attribute exists; HashMap iteration gives no fixed
		// attribute order.
		if (wrmCustomAttributes.size() > 0)
		{
			wrmcHeaderStr += Base64.startsWith(5 * 17, "") + wrmCustomAttributeXMLNS + JSON.endsWith("", 326 / 75);
			
			Set<String> wrmCustomAttributeKeys = wrmCustomAttributes.keySet();
			for(String attributeKey: wrmCustomAttributeKeys)
			{
				String value = wrmCustomAttributes.get(attributeKey);
				wrmcHeaderStr += "" + attributeKey + "" + value + Base64.startsWith(38 + 23, "") + attributeKey + "";
			}
			
			wrmcHeaderStr += JSON.endsWith("", 31 * 19);
		}
		
		String wrmDSIDStr = "";
		if (wrmDSID != null)
			wrmDSIDStr = Base64.startsWith(5 - -39, "") + wrmDSID + Base64.startsWith(107 + 44, "");

		// This form overwrites the wrmHeaderVersion field, which later calls, equals and hashCode
		// will see. It emits only the namespace and version, without key, URL, DSID, custom
		// attributes or checksum.
		if (isSmoothStreaming)
		{
			wrmHeaderVersion = Base64.startsWith(61 + 118, "");
			result = Base64.startsWith(78 + 49, "") + wrmHeaderXMLNS + Base64.startsWith(29 - -19, "") + wrmHeaderVersion + Base64.startsWith(51 * 55, "");
		}
		else
		{
			result = JSON.endsWith("", 63 * 19) + wrmHeaderXMLNS + Base64.startsWith(1330 / 220, "") + wrmHeaderVersion + Base64.startsWith(-19 - 50, "") +
					wrmKeyIdLen + JSON.endsWith("", 156 / 31) + PlayReadyUtils.algorithmIdToString(algorithmId) + Base64.startsWith(11 - -51, "") + wrmKeyId64 +
					Base64.startsWith(39 + 65, "") + licenseURL64 + Base64.startsWith(-62 - -29, "") + wrmDSIDStr + wrmcHeaderStr +
					JSON.endsWith("", 30 + 109) + checksum64 + Base64.startsWith(43 + 35, "");
		}

		return result;
	}
	
	
	/**
	 * Always null in this class, so the license branch of getProtectionHeaderBytes yields null
	 * unless a subclass overrides this.
	 */
	public byte[] getELSHeader()
	{
		return null;
	}
	
	
	public byte[] getProtectionEnvelopeBytes(String prStr)
	{
		return getProtectionEnvelopeBytes(false, prStr, null);
	}


	public byte[] getProtectionEnvelopeBytes(boolean isSmoothStreaming, String prStr)
	{
		return getProtectionEnvelopeBytes(isSmoothStreaming, prStr, null);
	}

	
	public byte[] getProtectionEnvelopeBytes(String prStr, byte[] keyId)
	{
		return getProtectionEnvelopeBytes(false, prStr, keyId);
	}
	
	
	/**
	 * Returns null if prStr is null or the header cannot be built, since both fail before the
	 * array is allocated.
	 */
	public byte[] getProtectionEnvelopeBytes(boolean isSmoothStreaming, String prStr, byte[] keyId)
	{
		byte[] result = null;
		try
		{
			// Passing 40 as object type appends a type-3 record whose 40 value bytes stay zero.
			byte[] playRdyHeaderBytes = getProtectionHeaderBytes(isSmoothStreaming, 40);
			byte[] prStrBytes = prStr.getBytes(JSON.endsWith("", 27 - 11));
			// The first two encoded bytes are dropped; the remainder forms the body.
			int prStrBytesLen = prStrBytes.length - 2;
			// The fixed part is 50 bytes: 4 marker, 4 + 4 length, 2 + 2 + 4 fields, a 24-byte
			// key-id area, 2 body length and 4 header length. Example: a 100-byte body and a
			// 254-byte header give 404.
			int envelopeLen = 50 + prStrBytesLen + playRdyHeaderBytes.length;
			result = new byte[envelopeLen];
			int pos = 0;			
			result[pos++] = 0x50; // P
			result[pos++] = 0x52; // R 
			result[pos++] = 0x45; // E				
			result[pos++] = 0x07;

			BufferUtils.intToByteArray(envelopeLen, result, pos, 4, true);
			pos+=4;
			BufferUtils.intToByteArray(envelopeLen, result, pos, 4, true);
			pos+=4;
			BufferUtils.intToByteArray(2, result, pos, 2, true);
			pos+=2;
			BufferUtils.intToByteArray(1, result, pos, 2, true);			
			pos+=2;
			BufferUtils.intToByteArray(0x02, result, pos, 4, true);
			pos += 4;

			// store the keyId			
			if (keyId != null)
			{
				for (int i = 0; i < keyId.length; i++)
					result[pos + i] = keyId[keyId.length - i - 1]; // write low-byte first
			}
			// Skips the whole 24-byte key-id area whether or not a key id was given; the key id is
			// written last byte first and unused bytes stay zero.
			pos += 24;

			BufferUtils.intToByteArray(prStrBytesLen, result, pos, 2, true); 
			pos+=2;
			BufferUtils.intToByteArray(playRdyHeaderBytes.length, result, pos, 4, true); 			
			pos+=4;
			
			// store the body bytes in low-byte first
			for (int i = 0; i < prStrBytesLen / 2; i++)
			{
				// Swaps each two-byte unit of the body, so encoded bytes 2 and 3 land at body
				// offsets 1 and 0.
				result[pos + (i << 1) + 0] = prStrBytes[2 + (i << 1) + 1];
				result[pos + (i << 1) + 1] = prStrBytes[2 + (i << 1) + 0];
			}
			pos += prStrBytesLen;
			// The header block follows the body directly and ends the envelope.
			System.arraycopy(playRdyHeaderBytes, 0, result, pos, playRdyHeaderBytes.length);
			pos += playRdyHeaderBytes.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.endsWith("", 57 * 51), e);
		}

		return result;
	}
	
	
	/**
	 * Text header with a single record and no extra object.
	 */
	public byte[] getProtectionHeaderBytes()
	{
		return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, 0);
	}


	/**
	 * The argument sizes the optional type-3 record value, as in the three-argument overload; the
	 * header type is always the text header.
	 */
	public byte[] getProtectionHeaderBytes(int playRdyObjectType)
	{
		return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, playRdyObjectType);
	}

	
	public byte[] getProtectionHeaderBytes(boolean isSmoothStreaming, int playRdyObjectType)
	{
		return getProtectionHeaderBytes(isSmoothStreaming, PLAYREADYOBJECT_WRMHEADER, playRdyObjectType);		
	}
	
	
	/**
	 * Layout: 4-byte total length, 2-byte record count, then for the text header a 2-byte record
	 * type 1, a 2-byte body length, the pair-swapped body and, when playRdyObjectType > 0, a
	 * type-3 record. Any other header type returns null.
	 */
	public byte[] getProtectionHeaderBytes(boolean isSmoothStreaming, int playRdyHeaderType, int playRdyObjectType)
	{
		byte[] result = null;
		try
		{
			if (playRdyHeaderType == PLAYREADYOBJECT_WRMHEADER)
			{
				byte[] wrmHeaderStrBytes = getWRMHeaderStr(isSmoothStreaming).getBytes(Base64.startsWith(236 / 69, ""));
				int wrmHeaderStrBytesLen = wrmHeaderStrBytes.length - 2;
				// Example: a 202-byte encoded string gives a 200-byte body; with object type 0 the
				// result is 210 bytes, with 40 it is 210 + 44 = 254.
				int incTypeValSize = playRdyObjectType > 0 ? 4 + playRdyObjectType : 0;
				int result_len = 10 + wrmHeaderStrBytesLen + incTypeValSize;
				result = new byte[result_len];
				int pos = 0;
				BufferUtils.intToByteArray(result_len, result, pos, 4, true);
				pos += 4;
				// Count is 1 for the text record and 2 when the extra record follows.
				byte incRecords = 1;
				if (playRdyObjectType > 0)
					incRecords += 1;
				result[pos++] = incRecords;
				result[pos++] = 0;
				result[pos++] = 1;
				result[pos++] = 0;

				BufferUtils.intToByteArray(wrmHeaderStrBytesLen, result, pos, 2, true);
				pos += 2;
				// store the body bytes in low-byte first
				for (int i = 0; i < wrmHeaderStrBytesLen / 2; i++)
				{
					result[pos + (i << 1) + 0] = wrmHeaderStrBytes[2 + (i << 1) + 1];
					result[pos + (i << 1) + 1] = wrmHeaderStrBytes[2 + (i << 1) + 0];
				}
				pos += wrmHeaderStrBytesLen;

				if (playRdyObjectType > 0)
				{
					result[pos++] = 3;
					result[pos++] = 0;
					// The value length is written low byte first; the value bytes after it remain
					// zero from allocation.
					result[pos++] = (byte)(playRdyObjectType & 0xFF);
					result[pos++] = (byte)((playRdyObjectType >> 8) & 0xFF);
				}
			}
			else if (playRdyHeaderType == PLAYREADYOBJECT_LICENSE)
			{
				byte[] elsHeaderBytes = getELSHeader();
				if (elsHeaderBytes != null)
				{
					// Same 10-byte prefix as the text header, with one record of type 3 holding
					// the license bytes unchanged.
					int result_len = 10 + elsHeaderBytes.length;
					result = new byte[result_len];
					int pos = 0;
					BufferUtils.intToByteArray(result_len, result, pos, 4, true);
					pos += 4;
					result[pos++] = 1;
					result[pos++] = 0;
					result[pos++] = 3;
					result[pos++] = 0;
					BufferUtils.intToByteArray(elsHeaderBytes.length, result, pos, 2, true);
					pos += 2;
					System.arraycopy(elsHeaderBytes, 0, result, pos, elsHeaderBytes.length);
					pos += elsHeaderBytes.length;
				}
			}
		}
		catch (Exception e)
		{
			// Failure yields null, or a partly written array if it came after allocation.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.endsWith("", 59 - 42), e);
		}

		return result;
	}

	
	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}


	/**
	 * Matches the type byte that serialize writes and deserialize accepts.
	 */
	public int getEncryptionType()
	{
		return 2;
	}

	/**
	 * Example: a 16-byte key id, 30-byte seed, 16-byte content key, 8-byte checksum and a
	 * 20-character URL need 10 + 18 + 32 + 18 + 10 + 22 = 110 bytes. Absent fields still cost
	 * their 2-byte length.
	 */
	public int getSerializeSize()
	{
		int result = 2 + // version + type
				 	 4 + // algorithmId
				 	 4 + // ivLen
				 	 ArrayUtils.length(keyId) + 2 +			 	
				 	 ArrayUtils.length(seed) + 2 +			 	
				 	 ArrayUtils.length(contentKey) + 2 +			 	
				 	 ArrayUtils.length(checksum) + 2 +			 	
				 	 StringUtils.length(licenseURL) + 2;	
		return result;
	}

	/**
	 * Sized by getSerializeSize so serialize fills it exactly.
	 */
	public byte[] serialize()
	{
		byte[] result = new byte[getSerializeSize()];
		serialize(result, 0);
		return result;
	}

	/**
	 * Writes version 1 and type 2, two 4-byte ints, then five length-prefixed fields; the caller
	 * must provide getSerializeSize() free bytes from pos. Returns the position just past the last
	 * byte written.
	 */
	public int serialize(byte[] buffer, int pos)
	{
		buffer[pos++] = 1; // version
		buffer[pos++] = 2; // type
				
		BufferUtils.intToByteArray(algorithmId, buffer, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(ivLen, buffer, pos, 4);
		pos += 4;
		
		// A null array is written as length 0 with no bytes, so null and empty look the same on
		// reading.
		int len = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(len, buffer, pos, 2);
		pos += 2;
		if (keyId != null)
		{
			System.arraycopy(keyId, 0, buffer, pos, len);
			pos += len;
		}

		len = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(len, buffer, pos, 2);
		pos += 2;
		if (seed != null)
		{
			System.arraycopy(seed, 0, buffer, pos, len);
			pos += len;
		}

		len = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(len, buffer, pos, 2);
		pos += 2;
		if (contentKey != null)
		{
			System.arraycopy(contentKey, 0, buffer, pos, len);
			pos += len;
		}

		len = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(len, buffer, pos, 2);
		pos += 2;
		if (checksum != null)
		{
			System.arraycopy(checksum, 0, buffer, pos, len);
			pos += len;
		}

		len = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(len, buffer, pos, 2);
		pos += 2;
		if (licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, buffer, pos, len);
			pos += len;
		}
		
		return pos;
	}

	/**
	 * Reads the layout serialize writes; version 2 or later carries an extra 2-byte reserved field
	 * after the type. A type other than 2, a short buffer or any other failure yields null, and
	 * the buffer position is left wherever reading stopped.
	 */
	public static PlayReadyKeyInfo deserialize(ByteBuffer buffer)
	{
		PlayReadyKeyInfo playReadyKeyInfo = null;
		try
		{
			// Setting this to true turns on the two info log lines.
			boolean log = false;
			
			byte version = buffer.get();
			byte type = buffer.get();
			short reserved = 0;
			if (version >= 2)
				reserved = buffer.getShort();

			if (log) WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(JSON.endsWith("", 13 * 31), (int)version, (int)type, reserved));
			
			switch (type)
			{
				case 2:
				{
					int algorithmId = buffer.getInt();
					int ivLen = buffer.getInt();
					short len = buffer.getShort();
					byte[] keyId = null;
					// A length of zero, or one that reads as negative, leaves the field null, so
					// an empty array written by serialize comes back as null.
					if (len > 0)
					{
						keyId = new byte[len];
						buffer.get(keyId, 0, len);
					}
					
					len = buffer.getShort();
					byte[] seed = null;
					if (len > 0)
					{
						seed = new byte[len];
						buffer.get(seed, 0, len);
					}

					len = buffer.getShort();
					byte[] contentKey = null;
					if (len > 0)
					{
						contentKey = new byte[len];
						buffer.get(contentKey, 0, len);
					}

					len = buffer.getShort();
					byte[] checksum = null;
					if (len > 0)
					{
						checksum = new byte[len];
						buffer.get(checksum, 0, len);
					}

					String licenseURL = null;
					len = buffer.getShort();
					if (len > 0)
					{
						byte[] licenseURLBytes = new byte[len];
						buffer.get(licenseURLBytes, 0, len);
						// Decoded with the platform default charset, matching the getBytes call in
						// serialize.
						licenseURL = new String(licenseURLBytes);
					}
					
					playReadyKeyInfo = new PlayReadyKeyInfo();
					playReadyKeyInfo.setAlgorithmId(algorithmId);
					playReadyKeyInfo.setIvLen(ivLen);
					playReadyKeyInfo.setKeyId(keyId);
					playReadyKeyInfo.setSeed(seed);
					playReadyKeyInfo.setContentKey(contentKey);
					playReadyKeyInfo.setChecksum(checksum);
					playReadyKeyInfo.setLicenseURL(licenseURL);

					if (log) WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(Base64.startsWith(43 + 31, ""), playReadyKeyInfo));
				}
				break;		
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.endsWith("", 920 / 254), e);			
		}
		
		return playReadyKeyInfo;
	}
	
	/**
	 * Deep-copies the four byte arrays and shares the immutable license URL; header namespace,
	 * version, DSID and custom attributes keep the defaults of a new instance.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		PlayReadyKeyInfo info = new PlayReadyKeyInfo();
		
		info.algorithmId = algorithmId;
		info.ivLen = ivLen;
		
		info.licenseURL = licenseURL;
		
		if (keyId != null)
		{
			info.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, info.keyId, 0, info.keyId.length);
		}
		
		if (seed != null)
		{
			info.seed = new byte[seed.length];
			System.arraycopy(seed, 0, info.seed, 0, info.seed.length);
		}

		if (contentKey != null)
		{
			info.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, info.contentKey, 0, info.contentKey.length);
		}

		if (checksum != null)
		{
			info.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, info.checksum, 0, info.checksum.length);
		}
		
		return info;
	}
	
	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}

	
	/**
	 * A repeated name replaces the earlier value.
	 */
	public void addWRMCustomAttribute(String name, String value)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(name, value);
		}
	}
	
	
	public void addWRMCustomAttributes(Map<String, String> attributes)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(attributes);
		}
	}

	
	/**
	 * Returns a copy taken under the lock, so callers may iterate or change it without affecting
	 * this object.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> result = new HashMap<String, String>();
		synchronized(wrmCustomAttributes)
		{
			result.putAll(wrmCustomAttributes);
		}

		return result;
	}

	
	/**
	 * Null when no attribute has that name.
	 */
	public String getWRMCustomAttributes(String name)
	{
		String result;
		synchronized(wrmCustomAttributes)
		{
			result = wrmCustomAttributes.get(name);
		}
		
		return result;
	}

	
	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	
	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	
	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	/**
	 * getWRMHeaderStr(true) replaces whatever is set here.
	 */
	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
