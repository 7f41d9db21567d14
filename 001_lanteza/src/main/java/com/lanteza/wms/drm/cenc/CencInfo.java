/*
 * Holds settings loaded from a key file or rebuilt from bytes. They come back out as KID bytes,
 * the manifest scheme name and a versioned binary form. getSerializeSize and serialize walk the
 * same fields and the same complete DRM entries, and deserialize reads that layout back,
 * rebuilding each DRM entry by the type found in its own bytes. The rotation KID and key lists are
 * kept alongside but are not written to the binary form.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Common encryption (CENC) settings of an MPEG-DASH stream: the algorithm, the key id (KID) and
 * content key, rotating key lists and the DRM systems whose protection data goes into the
 * manifest and the init segment.
 */
public class CencInfo implements IDvrEncryptionInfo, IEncryptionInfo
{
	private static final Class<CencInfo> logClass = CencInfo.class;

	public static final int ALGORITHM_NONE = 0;
	public static final int ALGORITHM_AESCTR = 1;
	public static final int ALGORITHM_AESCBC = 2;

	// key file parameters, after the prefix that the caller names
	public static final String KEYPARAM_KEYID = "cenc-key-id";
	public static final String KEYPARAM_CONTENTKEY = "cenc-content-key";
	public static final String KEYPARAM_ALGORITHM = "cenc-algorithm";
	public static final String KEYPARAM_KEYROTATIONTYPE = "cenc-keyrotation-type";
	public static final String KEYPARAM_KEYIDS = "cenc-key-ids";
	public static final String KEYFILE_EXTENSION = ".key";

	/**
	 * Stays NONE until set; loadFromKeyFile sets CTR or CBC once the file has parsed.
	 */
	private int algorithm = ALGORITHM_NONE;
	/**
	 * 0 means no rotation; getIsRotatingKeys treats any other value as rotating.
	 */
	private int keyRotationType = 0;
	private String kid = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private List<String> kidsList = null;
	private List<byte[]> encKeyBytesList = null;
	/**
	 * Insertion order is kept, so DRM entries serialize in the order they were added.
	 */
	private Map<String, CencDRMInfo> drms = new LinkedHashMap<String, CencDRMInfo>();

	/**
	 * Reads the key file [stream key path]/[name].key, whose lines are name: value pairs, into
	 * cencInfo: its KID, content key, algorithm and key rotation type, then the PlayReady,
	 * Widevine and VCAS systems that it names.
	 * @return true if the file exists and gave a KID and a content key
	 */
	public static boolean loadFromKeyFile(IApplicationInstance appInstance, String name, CencInfo cencInfo, long timeValue, long chunkDurationTarget, String prefix)
	{
		File keyFile = new File(appInstance.getStreamKeyPath(), name + KEYFILE_EXTENSION);
		if (!keyFile.exists())
			return false;

		try
		{
			Map<String, String> params = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			// A null parse result counts as failure.
			if (params == null)
				return false;

			// Every parameter is looked up as the caller's prefix followed by the constant name.
			String value = params.get(prefix + KEYPARAM_KEYID);
			if (value != null)
				cencInfo.setKID(value.trim());

			value = params.get(prefix + KEYPARAM_CONTENTKEY);
			if (value != null)
				cencInfo.setEncKeyBytes(HTTPStreamerUtils.keyFileStrToBytes(value.trim()));

			value = params.get(prefix + KEYPARAM_ALGORITHM);
			// Any value containing "cbc" in any case selects AES-CBC; a missing or other value
			// selects AES-CTR, e.g. "AES-CBC" gives CBC and "aes-ctr" gives CTR.
			cencInfo.setAlgorithm(value != null && value.toLowerCase().indexOf("cbc") >= 0 ? ALGORITHM_AESCBC : ALGORITHM_AESCTR);

			value = params.get(prefix + KEYPARAM_KEYROTATIONTYPE);
			// A non-numeric value throws, which is logged below and returns false; the fields
			// already set on cencInfo stay set.
			if (value != null)
				cencInfo.setKeyRotationType(Integer.parseInt(value.trim()));

			value = params.get(prefix + KEYPARAM_KEYIDS);
			if (value != null)
			{
				List<String> kids = new ArrayList<String>();
				// The list is comma-separated and blank items are dropped, e.g. "a, ,b" gives [a,
				// b].
				for (String kidStr : value.split(","))
				{
					if (kidStr.trim().length() > 0)
						kids.add(kidStr.trim());
				}
				cencInfo.setKIDsList(kids);
				// The first listed KID becomes the main KID only when no single KID was given.
				if (cencInfo.getKID() == null && !kids.isEmpty())
					cencInfo.setKID(kids.get(0));
			}

			// Each DRM system reads its own parameters from the same map with the same prefix.
			CencDRMInfoPlayready.ingestKeyParams(params, cencInfo, prefix);
			CencDRMInfoWidevine.ingestKeyParams(params, cencInfo, prefix);
			CencDRMInfoVCAS.ingestKeyParams(params, cencInfo, prefix);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("CencInfo.loadFromKeyFile[" + keyFile.getPath() + "]", e);
			return false;
		}

		// Success needs both a KID and a content key; a set algorithm alone does not count.
		return cencInfo.isValid();
	}

	public boolean isValid()
	{
		return kid != null && encKeyBytes != null;
	}

	public int getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(int algorithm)
	{
		this.algorithm = algorithm;
	}

	/** @return the protection scheme of the algorithm, as the MPEG-DASH manifest names it */
	public String getAlgorithmString()
	{
		// Returns "cbcs" for CBC and "cenc" for every other value, NONE included.
		return algorithm == ALGORITHM_AESCBC ? "cbcs" : "cenc";
	}

	public int getKeyRotationType()
	{
		return keyRotationType;
	}

	public void setKeyRotationType(int keyRotationType)
	{
		this.keyRotationType = keyRotationType;
	}

	public boolean getIsRotatingKeys()
	{
		return keyRotationType != 0;
	}

	public String getKID()
	{
		return kid;
	}

	public void setKID(String kid)
	{
		this.kid = kid;
	}

	public byte[] getKIDBytes()
	{
		return kidToBytes(kid);
	}

	public List<String> getKIDsList()
	{
		return kidsList;
	}

	public void setKIDsList(List<String> kidsList)
	{
		this.kidsList = kidsList;
	}

	/**
	 * Builds a new list on each call, decoding every KID as getKIDBytes does; null when no list
	 * was set.
	 */
	public List<byte[]> getKIDsBytesList()
	{
		if (kidsList == null)
			return null;
		List<byte[]> kidsBytes = new ArrayList<byte[]>();
		for (String kidStr : kidsList)
			kidsBytes.add(kidToBytes(kidStr));
		return kidsBytes;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public List<byte[]> getEncKeyBytesList()
	{
		return encKeyBytesList;
	}

	public void setEncKeyBytesList(List<byte[]> encKeyBytesList)
	{
		this.encKeyBytesList = encKeyBytesList;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public Map<String, CencDRMInfo> getDRMs()
	{
		return drms;
	}

	public void addDRM(String name, CencDRMInfo drmInfo)
	{
		drms.put(name, drmInfo);
	}

	public int getEncryptionType()
	{
		// 3=CencInfo
		return 3;
	}

	private static byte[] kidToBytes(String kidStr)
	{
		if (kidStr == null)
			return null;
		// Dashes are removed before hex decoding, so the GUID form and the plain hex form of a KID
		// give the same bytes.
		return BufferUtils.decodeHexString(kidStr.replace("-", ""));
	}

	public int getSerializeSize()
	{
		// The sum is three single bytes, three length-prefixed fields and 2 bytes for the DRM
		// count. Example: 36-character KID, 16-byte key, no repeater, no DRMs: 3 + 38 + 18 + 2 + 2
		// = 63. The KID counts characters, which match the bytes written for ASCII KIDs.
		int size = 1 + 1 + 1 + (2 + StringUtils.length(kid)) + (2 + lengthOf(encKeyBytes)) + (2 + lengthOf(encRepeaterBytes)) + 2;
		for (Map.Entry<String, CencDRMInfo> drm : drms.entrySet())
		{
			if (drm.getValue().isComplete())
				size += 2 + StringUtils.length(drm.getKey()) + 4 + drm.getValue().serialize().length;
		}
		return size;
	}

	public byte[] serialize()
	{
		byte[] bytes = new byte[getSerializeSize()];
		serialize(bytes, 0);
		return bytes;
	}

	/**
	 * Layout: version, algorithm, key rotation type (a byte each), then the KID, the content key
	 * and the repeater key (each with a 2-byte length), then the number of DRM systems (2 bytes)
	 * and for each its name (2-byte length) and its serialized form (4-byte length).
	 */
	public int serialize(byte[] bytes, int offset)
	{
		// Version byte; deserialize reads past it without checking it.
		bytes[offset++] = 1;
		// The algorithm and rotation type are each cut to one byte.
		bytes[offset++] = (byte)algorithm;
		bytes[offset++] = (byte)keyRotationType;
		// A null field is written as length 0. readBytes turns 0 back into null, so an empty array
		// comes back as null.
		offset = writeBytes(bytes, offset, kid == null ? null : kid.getBytes());
		offset = writeBytes(bytes, offset, encKeyBytes);
		offset = writeBytes(bytes, offset, encRepeaterBytes);

		// Complete DRMs are collected first because their count is written before them.
		List<Map.Entry<String, CencDRMInfo>> completeDrms = new ArrayList<Map.Entry<String, CencDRMInfo>>();
		for (Map.Entry<String, CencDRMInfo> drm : drms.entrySet())
		{
			if (drm.getValue().isComplete())
				completeDrms.add(drm);
		}
		BufferUtils.intToByteArray(completeDrms.size(), bytes, offset, 2);
		offset += 2;
		for (Map.Entry<String, CencDRMInfo> drm : completeDrms)
		{
			offset = writeBytes(bytes, offset, drm.getKey() == null ? null : drm.getKey().getBytes());
			byte[] drmBytes = drm.getValue().serialize();
			BufferUtils.intToByteArray(drmBytes.length, bytes, offset, 4);
			offset += 4;
			System.arraycopy(drmBytes, 0, bytes, offset, drmBytes.length);
			offset += drmBytes.length;
		}
		// Returns the offset just past the last byte written, so a caller can keep writing after
		// it.
		return offset;
	}

	public static CencInfo deserialize(byte[] bytes)
	{
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			buffer.get(); // version
			CencInfo cencInfo = new CencInfo();
			cencInfo.algorithm = buffer.get();
			cencInfo.keyRotationType = buffer.get();
			byte[] kidBytes = readBytes(buffer);
			cencInfo.kid = kidBytes == null ? null : new String(kidBytes);
			cencInfo.encKeyBytes = readBytes(buffer);
			cencInfo.encRepeaterBytes = readBytes(buffer);

			// DRM entries whose type is not one of the three handled below are read past and
			// dropped.
			int drmCount = buffer.getShort();
			for (int i = 0; i < drmCount; i++)
			{
				byte[] nameBytes = readBytes(buffer);
				// Each DRM entry carries a 4-byte length, then its bytes.
				byte[] drmBytes = new byte[buffer.getInt()];
				buffer.get(drmBytes);

				CencDRMInfo drmInfo = null;
				switch (CencDRMInfo.getDrmInfoType(drmBytes))
				{
					case CencDRMInfo.CENC_DRM_INFO_TYPE_PLAYREADY:
						drmInfo = CencDRMInfoPlayready.deserialize(drmBytes);
						break;
					case CencDRMInfo.CENC_DRM_INFO_TYPE_VCAS:
						drmInfo = CencDRMInfoVCAS.deserialize(drmBytes);
						break;
					case CencDRMInfo.CENC_DRM_INFO_TYPE_WIDEVINE:
						drmInfo = CencDRMInfoWidevine.deserialize(drmBytes);
						break;
				}
				if (drmInfo != null)
					cencInfo.addDRM(nameBytes == null ? null : new String(nameBytes), drmInfo);
			}
			return cencInfo;
		}
		catch (Exception e)
		{
			// Any failure, such as truncated input, is logged and gives null rather than a partly
			// filled object.
			WMSLoggerFactory.getLogger(logClass).error("CencInfo.deserialize", e);
		}
		return null;
	}

	private static int lengthOf(byte[] bytes)
	{
		return bytes == null ? 0 : bytes.length;
	}

	/**
	 * Writes a 2-byte length, then the bytes if any, and returns the offset after them.
	 */
	private static int writeBytes(byte[] dest, int offset, byte[] bytes)
	{
		BufferUtils.intToByteArray(lengthOf(bytes), dest, offset, 2);
		offset += 2;
		if (bytes != null)
		{
			System.arraycopy(bytes, 0, dest, offset, bytes.length);
			offset += bytes.length;
		}
		return offset;
	}

	private static byte[] readBytes(ByteBuffer buffer)
	{
		// A length of zero or less gives null without reading further bytes.
		int len = buffer.getShort();
		if (len <= 0)
			return null;
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		return bytes;
	}

	@Override
	public String toString()
	{
		// Shows the KID, scheme, rotation type and DRM names, but no key bytes.
		return "{CencInfo: algorithm:" + getAlgorithmString() + " kid:" + kid + " rotation:" + keyRotationType + " drms:" + drms.keySet() + "}";
	}
}
