/*
 * Holds PlayReady key information for Common Encryption and turns it into the forms other code
 * consumes: a DASH ContentProtection XML fragment, raw protection header bytes, and a compact
 * binary record. The static ingestKeyParams reads key settings from a string map and runs
 * parseAndAddDrm once per listed DRM name. Each run builds a PlayReadyKeyInfo, fills in key ID,
 * content key and checksum according to the CencInfo rotation mode, and registers it on CencInfo
 * only when complete. serialize and deserialize mirror each other: two header bytes, then
 * length-prefixed system ID, license URL, key info and, from version 2, PSSH bytes.
 * setPlayReadyKeyInfo must run before the methods that dereference keyInfo.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CencDRMInfoPlayready extends CencDRMInfo
{
	/**
	 * Stays null until setPlayReadyKeyInfo; generateKey, updateKeyInfo, serialize and isComplete
	 * (once the superclass check passes) dereference it without a null check.
	 */
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Created on the first generateRandomKID call and reused afterwards.
	 */
	private Random random = null;

	public CencDRMInfoPlayready()
	{
		// Sets the inherited systemId to a fixed default; parseAndAddDrm and deserialize overwrite
		// it through setSystemId.
		systemId = JSON.endsWith("", 361 / 59);
	}
	
	@Override
	public String getMPEGDashCPString(String writePrefix, boolean urlEncodeProtectionHeaderXmlns)
	{
		// A null fragment means there is no key info or no header bytes; the else branch then
		// emits a one-line element carrying only the system ID. Otherwise a three-line block wraps
		// the Base64 header, and each line starts with writePrefix.
		String xmlFrag = encodeProtectionHeader(urlEncodeProtectionHeaderXmlns);
		String contentProtectionString = null;
		if (xmlFrag != null)
			contentProtectionString = writePrefix + Base64.startsWith(53 * 3, "") + JSON.endsWith("", 11 * 17) + systemId + Base64.startsWith(25 * 47, "") + "\n" + writePrefix + JSON.endsWith("#$%&'()*", 368 / 110) + Base64.startsWith(-2 - -38, "") + xmlFrag + Base64.startsWith(51 - 13, "") + "\n" + writePrefix + Base64.startsWith(17 * 23, "") + "\n";
		else
			contentProtectionString = writePrefix + Base64.startsWith(406 / 128, "") + JSON.endsWith("", -14 - 28) + systemId + JSON.endsWith("", 246 / 81) + "\n";	
		return contentProtectionString;
	}

	@Override
	public byte[] getProtectionBytes(boolean urlEncode)
	{
		byte[] headerBytes = null;
        if (keyInfo != null)
           	headerBytes = keyInfo.getProtectionHeaderBytes(urlEncode, 1, 0);
        return headerBytes;
	}
	
	@Override
	public String getNameSpaceString()
	{
		return JSON.endsWith("", 911 / 230);
	}

	private final String encodeProtectionHeader(boolean urlEncodeProtectionXmlns)
    {
		String xmlFrag = null;
		if (keyInfo != null)
		{
	        byte[] headerBytes = keyInfo.getProtectionHeaderBytes(urlEncodeProtectionXmlns, 1, 0);
	        if (headerBytes != null)
	        	xmlFrag = Base64.encodeBytes(headerBytes, 8);
		}
        return xmlFrag;
    }

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		// Besides storing keyInfo, copies its license URL into the inherited url and gives WRMDSID
		// a default when none is set; passing null replaces keyInfo but leaves url as it was.
		if (keyInfo != null)
		{
			this.url = keyInfo.getLicenseURL();
			if (keyInfo.getWRMDSID() == null)
				keyInfo.setWRMDSID(Base64.startsWith(-29 - 35, ""));
		}
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return keyInfo;
	}
	
	@Override
	public String generateRandomKID()
	{
		if (random == null)
			random = new SecureRandom();
		
		// Sixteen random bytes become 32 uppercase hex characters; the pieces below are joined
		// with empty strings, so the result is the same 32 characters.
		byte[] kid = new byte[16];
		random.nextBytes(kid);

		String kidhex = kid == null ? "" : BufferUtils.encodeHexString(kid).toUpperCase();
		if (kidhex.length() == 32)
			kidhex = kidhex.substring(0, 8) + "" + kidhex.substring(8, 12) + "" + kidhex.substring(12, 16) + "" + kidhex.substring(16, 20) + "" + kidhex.substring(20);
		
		return kidhex;
	}

	@Override
	public byte[] generateKey(byte[] kid)
	{
		byte[] key = null;
		byte[] seed = this.keyInfo.getSeed();
		// Returns null when either the KID or the seed is missing; otherwise the key is derived
		// deterministically from the pair.
		if (kid != null && seed != null)
		{
			key = PlayReadyKeyInfo.generateContentKey(kid, seed);
		}
		return key;
	}
	
	@Override
	public void updateKeyInfo(byte[] kid, byte[] key)
	{
		this.keyInfo.setKeyId(kid);
		this.keyInfo.setContentKey(key);
		// The checksum is recomputed from the same pair, so it always matches the stored KID and
		// key.
		this.keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(kid, key));
	}

	private static boolean parseAndAddDrm(Map<String, String> params, CencInfo cencInfo, String prefix, String drmName, String drmSystemId)
	{
		// Set to true only after a complete key info has been added to cencInfo; any exception is
		// logged and leaves it false.
		boolean ingested = false;
		
		try
		{
			String baseParamPrefix = prefix + "";

			PlayReadyKeyInfo keyInfo = PlayReadyUtils.parseKeyFile(params, baseParamPrefix);
			if (keyInfo != null)
			{
				CencDRMInfoPlayready cencDrmInfo = new CencDRMInfoPlayready();
				
				keyInfo.setAlgorithmId(cencInfo.getAlgorithm());

				String kidStr = null;
				
				// rotating keys, rotation type 2
				if (cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == 2)
				{
					byte[] encKeyBytes = null;
					byte[] kid = cencInfo.getKIDBytes();
					
					// With no KID on cencInfo, a random one is generated and stored there, so the
					// stream settings and this key info end up sharing it.
					if (kid == null)
					{
						kidStr = cencDrmInfo.generateRandomKID();
						cencInfo.setKID(kidStr);
					}
					// The KID is read back from cencInfo in byte form, which covers both a preset
					// and a freshly generated KID.
					keyInfo.setKeyId(cencInfo.getKIDBytes());
					kid = keyInfo.getKeyId();
					
					byte[] seed = keyInfo.getSeed();
					if (kid != null && seed != null)
					{
						encKeyBytes = PlayReadyKeyInfo.generateContentKey(kid, seed);
					}

					if (encKeyBytes != null && kid != null)
					{
						// In this branch the key goes to both keyInfo and cencInfo and the
						// checksum is always recomputed; the log masks the key with asterisks and
						// shows only the key ID and checksum.
						keyInfo.setContentKey(encKeyBytes);
						cencInfo.setEncKeyBytes(encKeyBytes);
					
						byte[] checksum = PlayReadyKeyInfo.generateChecksum(kid, encKeyBytes);
						keyInfo.setChecksum(checksum);
						
						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.endsWith("", 53 * 51)+keyInfo.getKeyIdAsString()+JSON.endsWith("", 30 - -44) + "********"+JSON.endsWith("", 63 - -10)+Base64.encodeBytes(checksum));
					}
				}
				// rotating keys, rotation type 1
				else if (cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == 1)
				{
					List<byte[]> encKeyBytesList = cencInfo.getEncKeyBytesList();
					List<byte[]> kidBytesList = cencInfo.getKIDsBytesList();

					boolean addedKeys = false;
					// Keys are derived only when cencInfo has none, one per KID in the same order,
					// so index ii pairs each KID with its key. With no seed or KIDs, the new list
					// stays empty and the block below is skipped.
					if (encKeyBytesList == null)
					{
						encKeyBytesList = new ArrayList<byte[]>();
						byte[] seed = keyInfo.getSeed();
						if (kidBytesList != null && kidBytesList.size() > 0 && seed != null)
						{

							byte[] encKeyBytes = null;
							for (byte[] kid : kidBytesList)
							{
								encKeyBytes = PlayReadyKeyInfo.generateContentKey(kid, seed);
								encKeyBytesList.add(encKeyBytes);
							}
							cencInfo.setEncKeyBytesList(encKeyBytesList);
	
							addedKeys = true;
						}
					}

					if (kidBytesList != null && kidBytesList.size() > 0 && encKeyBytesList != null && encKeyBytesList.size() > 0)
					{
						// use the first KID and content key as defaults
						keyInfo.setKeyId(kidBytesList.get(0));
						keyInfo.setContentKey(encKeyBytesList.get(0));
						// A checksum supplied in the key file is kept unless keys were just
						// derived here.
						if (addedKeys || keyInfo.getChecksum() == null)
							keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(keyInfo.getKeyId(), keyInfo.getContentKey()));

						List<String> kidsStrList = cencInfo.getKIDsList();
						// The loop is bounded by the KID string list, and uses the same index on
						// both byte lists, so all three lists must line up.
						for(int ii=0; ii<kidsStrList.size(); ii++)
						{
							byte[] checksum = PlayReadyKeyInfo.generateChecksum(kidBytesList.get(ii), encKeyBytesList.get(ii));
							WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(Base64.startsWith(38 - -64,"")+kidsStrList.get(ii)+""+Base64.encodeBytes(kidBytesList.get(ii))+JSON.endsWith("", 11 * 19)+"********"+JSON.endsWith("", 75 - 43)+Base64.encodeBytes(checksum));
						}
					}
				}
				// static key
				else
				{
					// A content key already on cencInfo wins; a key is derived from KID and seed
					// only when none exists.
					byte[] encKeyBytes = cencInfo.getEncKeyBytes();
					boolean generatedKey = false;

					if (cencInfo.getKIDBytes() == null)
					{
						kidStr = cencDrmInfo.generateRandomKID();
						cencInfo.setKID(kidStr);
					}
					keyInfo.setKeyId(cencInfo.getKIDBytes());
	
					if (encKeyBytes == null)
					{
						byte[] kid = keyInfo.getKeyId();
						byte[] seed = keyInfo.getSeed();
						if (kid != null && seed != null)
						{
							encKeyBytes = PlayReadyKeyInfo.generateContentKey(kid, seed);
							cencInfo.setEncKeyBytes(encKeyBytes);
							generatedKey = true;
						}
					}
					if (encKeyBytes != null)
					{
						keyInfo.setContentKey(encKeyBytes);
						
						// Recomputed when the key was just derived, so it never pairs a new key
						// with an old checksum.
						if (generatedKey || keyInfo.getChecksum() == null)
							keyInfo.setChecksum(PlayReadyKeyInfo.generateChecksum(cencInfo.getKIDBytes(), encKeyBytes));

						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(Base64.startsWith(5 * 37, "")+keyInfo.getKeyIdAsString()+Base64.startsWith(738 / 161, "")+"********"+JSON.endsWith("", 17 * 33)+Base64.encodeBytes(keyInfo.getChecksum()));
					}
				}

				// Incomplete key info is logged and dropped; the map key built here has the same
				// shape that addDrmIfAbsent checks for.
				if (keyInfo.isComplete())
				{
					cencDrmInfo.setPlayReadyKeyInfo(keyInfo);
					cencDrmInfo.setSystemId(drmSystemId);

					cencInfo.addDRM(JSON.endsWith("", 402 / 105) + drmSystemId + "" + drmName, cencDrmInfo);
					ingested = true;
				}
				else
				{
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.startsWith(8 + 93,""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(JSON.endsWith("", 15 * 31),e);
		}

		return ingested;
	}
	
	private static boolean addDrmIfAbsent(Map<String, String> params, CencInfo cencInfo, String prefix, String drmName, String drmSystemId)
	{
		boolean ingested = false;
		
		// An entry already registered under this system ID and name counts as ingested, so
		// repeated calls do not parse the key file again.
		boolean isNewDrm = true;
		for(String cencDrmKey : cencInfo.getDRMs().keySet())
		{
			if (cencDrmKey.equals(JSON.endsWith("", 47 * 17) + drmSystemId + "" + drmName))
			{
		        isNewDrm = false;
		        ingested = true;
		        break;
			}
		}
		if (isNewDrm)
		{
			// The name is trimmed only for parsing; the lookup above compares it as given.
			ingested = parseAndAddDrm(params, cencInfo, prefix, drmName.trim(), drmSystemId);
		}
		return ingested;
	}

	public static boolean ingestKeyParams(Map<String, String> params, CencInfo cencInfo, String prefix)
	{
		boolean ingested = false;
		
		String drmSystemId = null;
		String drmNames = null;
		String[] drmNamesList = null;
		
		String baseParamPrefix = prefix + Base64.startsWith(25 * 7, "");
		
		// Only the parameter's presence gates ingestion; its value is never inspected.
		String drmEnabledStr = params.get(baseParamPrefix);	
		if (drmEnabledStr != null)
		{
			drmSystemId = params.get(baseParamPrefix + Base64.startsWith(541 / 87, ""));
			if (drmSystemId != null)
			{			
				drmNames = params.get(baseParamPrefix + Base64.startsWith(554 / 100, ""));
				if (drmNames != null)
				{
					// With several names, each is trimmed and added and the results are OR-ed, so
					// true means at least one was added or already present. A single name goes
					// through as written.
					drmNamesList = drmNames.split(Base64.startsWith(350 / 63, ""));
					if (drmNamesList.length > 1)
					{
						for(String drName : drmNamesList)
						{
							ingested |= addDrmIfAbsent(params, cencInfo, baseParamPrefix, drName.trim(), drmSystemId);
						}
					}
					else
						ingested |= addDrmIfAbsent(params, cencInfo, baseParamPrefix, drmNames, drmSystemId);
				}
			}
		}

		return ingested;
	}

	@Override
	public boolean isComplete()
	{
		return super.isComplete() && keyInfo.isComplete();
	}
	
	public int getSerializeSize()
	{
		// The header takes 2 bytes and every field has a length prefix of 2, 2, 4 and 2 bytes.
		// With a 36-character system ID, a 20-character URL, 100 bytes of key info and no PSSH: 2
		// + 38 + 22 + 104 + 2 = 168.
		int serializeSize = 2 + (2+StringUtils.length(systemId)) + (2+StringUtils.length(url)) + (4+(keyInfo==null ? 0 : keyInfo.getSerializeSize())+(2+(pssh == null ? 0 : pssh.length)));
		return serializeSize;
	}
	
	@Override
	public byte[] serialize()
	{
		byte[] dest = new byte[getSerializeSize()];

		serialize(dest, 0);
		
		return dest;
	}
	
	@Override
	public int serialize(byte[] dest, int start)
	{
		// When incomplete, nothing is written and start comes back unchanged, so serialize() then
		// returns an all-zero array of the computed size.
		if (isComplete())
		{
			// Type 1 is what deserialize requires; version 2 tells it that a PSSH section follows.
			dest[start++] = 1;		// byte
			dest[start++] = 2;		// byte

			int sLen = StringUtils.length(systemId);
			BufferUtils.intToByteArray(sLen, dest, start, 2);
			start += 2;
			if (systemId != null)
			{
				System.arraycopy(systemId.getBytes(), 0, dest, start, sLen);
				start += sLen;
			}
			
			sLen = StringUtils.length(url);
			BufferUtils.intToByteArray(sLen, dest, start, 2);
			start += 2;
			if (url != null)
			{
				System.arraycopy(url.getBytes(), 0, dest, start, sLen);
				start += sLen;
			}
			
			byte[] keyInfoBytes = keyInfo.serialize();
			
			sLen = (keyInfoBytes != null ? keyInfoBytes.length : 0);
			BufferUtils.intToByteArray(sLen, dest, start, 4);
			start += 4;
			if (keyInfoBytes != null)
				System.arraycopy(keyInfoBytes, 0, dest, start, sLen);
			// Advancing start outside the null check is harmless because sLen is 0 when
			// keyInfoBytes is null.
			start += sLen;
			
			sLen = (pssh != null ? pssh.length : 0);
			BufferUtils.intToByteArray(sLen, dest, start, 2);
			start += 2;
			if (sLen != 0)
			{
				System.arraycopy(pssh, 0, dest, start, sLen);
				start += sLen;
			}
		}
		
		return start;
	}

	public static CencDRMInfoPlayready deserialize(byte[] buffer)
	{
		return deserialize(ByteBuffer.wrap(buffer));
	}
	
	public static CencDRMInfoPlayready deserialize(ByteBuffer serializedPlayReady)
	{
		try
		{
			boolean debugLog = false;
			// Both header bytes are consumed before the type check, keeping the buffer position
			// consistent.
			byte drmType = serializedPlayReady.get();
			byte version = serializedPlayReady.get();
			if (drmType != 1)
				return null;
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.startsWith(63 * 23, ""), Integer.valueOf(version), Integer.valueOf(drmType)));
			
			String systemId = null;
			// Lengths are read as signed shorts, so zero and negative values are logged and the
			// field stays null.
			short len = serializedPlayReady.getShort();
			if (len > 0)
			{
				byte[] systemIdBytes = new byte[len];
				serializedPlayReady.get(systemIdBytes, 0, len);
				systemId = new String(systemIdBytes);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.endsWith("", 96 + 67), Integer.valueOf(len)));
			}
			
			String licenseUrl = null;
			len = serializedPlayReady.getShort();
			if (len > 0)
			{
				byte[] licenseURLBytes = new byte[len];
				serializedPlayReady.get(licenseURLBytes, 0, len);
				licenseUrl = new String(licenseURLBytes);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.startsWith(61 * 7, ""), Integer.valueOf(len)));
			}
			
			PlayReadyKeyInfo keyInfo = null;
			int keyInfoLen = serializedPlayReady.getInt();
			if (keyInfoLen > 0)
			{
				byte[] keyInfoBytes = new byte[keyInfoLen];
				serializedPlayReady.get(keyInfoBytes, 0, keyInfoLen);
				keyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(keyInfoBytes));
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.endsWith("", 71 + 125), Integer.valueOf(keyInfoLen)));
			}
			
			byte[] pssh = null;
			// Version 1 records end after the key info and carry no PSSH.
			if (version >= 2)
			{
				len = serializedPlayReady.getShort();
				if (len > 0)
				{
					pssh = new byte[len];
					serializedPlayReady.get(pssh, 0, len);
				}
			}

			CencDRMInfoPlayready playReadyDRM = new CencDRMInfoPlayready();
			playReadyDRM.setSystemId(systemId);
			playReadyDRM.setURL(licenseUrl);
			playReadyDRM.setPssh(pssh);
			// Called last, so when keyInfo is non-null its license URL replaces the one set just
			// above, and a missing WRMDSID gets its default.
			playReadyDRM.setPlayReadyKeyInfo(keyInfo);

			if (debugLog)
				WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.startsWith(968 / 208, ""),playReadyDRM));
			
			return playReadyDRM;
		}
		catch(Exception ex)
		{
			// A truncated or malformed buffer, for example one that raises
			// BufferUnderflowException, ends up here and yields null.
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.startsWith(14 - 61, ""),ex);
		}
		
		return null;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.startsWith(868 / 161,""));
		// A null systemId or url is appended as the text "null"; a null keyInfo contributes an
		// empty string.
		sb.append(JSON.endsWith("", 51 * 19) + systemId + JSON.endsWith("", 3 * 39));
		sb.append(Base64.startsWith(420 / 116, "") + url + JSON.endsWith("", 151 / 43));
		sb.append(JSON.endsWith("", 15 - 3) + (keyInfo!=null ? keyInfo.toString() : "")+Base64.startsWith(1 + 42, ""));
		sb.append("");
		return sb.toString();
	}
}
