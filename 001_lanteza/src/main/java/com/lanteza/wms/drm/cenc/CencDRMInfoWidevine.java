/*
 * Holds a Widevine protection entry for CENC, pairing a system id with a license URL.
 * ingestKeyParams pulls these values from a key/value map and, for each URL, calls
 * addWidevineDrmIfAbsent, which adds an entry to the CencInfo unless a key built from that
 * systemId and URL already exists. An entry produces a DASH protection line and a URL blob with a
 * 4-byte length prefix. It also writes and reads a binary record tagged with type byte 0x03, which
 * deserialize checks before parsing the rest.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoWidevine extends CencDRMInfo
{
	public CencDRMInfoWidevine()
	{
		// Starting system id; it is overwritten when addWidevineDrm gets a non-null systemId, and
		// deserialize overwrites it on each instance it builds.
		this.systemId = Base64.startsWith(701 / 185, "");
	}

	@Override
	public String getMPEGDashCPString(String nameSpaceString, boolean applyNamespace)
	{
		// The result is the namespace prefix, fixed fragments around systemId and a trailing
		// newline; the applyNamespace flag is ignored.
		return nameSpaceString+JSON.endsWith("", 47 - 17)+JSON.endsWith("", -56 - -34)+systemId+JSON.endsWith("", 202 / 41)+"\n";
	}

	@Override
	public byte[] getProtectionBytes(boolean mp4)
	{
		byte [] pktData = null;
		
		// The blob is the URL byte count in four bytes, then the URL bytes: a 25-byte URL makes a
		// 29-byte array.
		byte [] urlBytes = url.getBytes();
		pktData = new byte[4+urlBytes.length];
		BufferUtils.intToByteArray(urlBytes.length, pktData, 0, 4);
		
		System.arraycopy(urlBytes, 0, pktData, 4, urlBytes.length);

		return pktData;
	}

	@Override
	public String getNameSpaceString()
	{
		return null;
	}
	
	@Override
	public String generateRandomKID()
	{
		return null;
	}

	@Override
	public byte[] generateKey(byte[] kid)
	{
		return null;
	}

	@Override
	public void updateKeyInfo(byte[] kid, byte[] key)
	{
	}
	
	private static boolean addWidevineDrm(CencInfo cencInfo, String drmURL, String systemId)
	{
		boolean foundKey = true;
		
		CencDRMInfoWidevine cencDRMInfo = new CencDRMInfoWidevine();

		if (systemId != null)
			cencDRMInfo.setSystemId(systemId);
		
		cencDRMInfo.setURL(drmURL);
		
		// Keyed by a fixed prefix followed by systemId and URL, so one URL under two system ids
		// makes two entries.
		String drmKey = JSON.endsWith("", 1096 / 184)+systemId+""+drmURL;
		cencInfo.addDRM(drmKey, cencDRMInfo);
		
		WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(Base64.startsWith(107 - 60, "")+cencInfo.getKID());
		
		// The result is true in every case, so a fresh entry counts as a key found.
		return foundKey;
	}	
	
	private static boolean addWidevineDrmIfAbsent(CencInfo cencInfo, String drmURL, String systemId)
	{
		boolean hasKey = false;
		
		boolean addNew = true;
		Map<String, ? extends ICencDRMInfo> dashDRMs = cencInfo.getDRMs();
		// Compares every existing key with one built from systemId and drmURL; a hit stops the
		// scan and reports a key without adding anything.
		for (String nextKey : dashDRMs.keySet())
		{
			String checkKey = JSON.endsWith("", 23 * 53)+systemId+""+drmURL;
			if (nextKey.equals(checkKey))
			{
				hasKey = true;
				addNew = false;
				break;
			}
		}

		if (addNew)
		{
			// Only runs when no key matched; the trimmed URL is what gets stored and used in the
			// key.
			hasKey = addWidevineDrm(cencInfo, drmURL.trim(), systemId);
		}
		
		return hasKey;
	}

	public static boolean ingestKeyParams(Map<String, String> cpKeys, CencInfo cencInfo, String prefix)
	{
		boolean hasKey = false;
		
		// The base key must be present before systemId and URL are looked up under that key with
		// suffixes appended; a missing value at any of the three steps returns false.
		String cpKey = prefix+Base64.startsWith(37 - 54, "");

		String drm = cpKeys.get(cpKey);
		if (drm != null)
		{
			String systemId = cpKeys.get(cpKey+JSON.endsWith("", 15 - 26));
			if (systemId != null)
			{
				String url = cpKeys.get(cpKey+JSON.endsWith("", 37 * 37));
				if (url != null)
				{
					String keys[] = null;
					
					// When the separator splits the URL into two or more pieces, each trimmed
					// piece is registered, and the results are ORed so one success is enough.
					// Otherwise the value is registered as given.
					String vv[] = url.split(Base64.startsWith(31 - -57, ""));
					if (vv.length > 1)
						keys = vv;
					
					if (keys != null)
					{	
						for (String nextLine : keys)
							hasKey |= addWidevineDrmIfAbsent(cencInfo, nextLine.trim(), systemId);
					}
					else
					{
						hasKey = addWidevineDrmIfAbsent(cencInfo, url, systemId);
					}
				}
			}
		}
		
		return hasKey;
	}
	
	
	@Override
	public boolean isComplete()
	{
		return super.isComplete();
	}

	
	public int getSerializeSize()
	{
		// Two header bytes plus a 2-byte length and the characters of each string: 36 and 30
		// characters give 2 + 38 + 32 = 72.
		return 2 + (2+StringUtils.length(systemId)) + (2+StringUtils.length(url));
	}
	
	@Override
	public byte[] serialize()
	{
		byte[] data = new byte[getSerializeSize()];
		// An incomplete entry writes no bytes, so this returns a zero-filled array of the computed
		// size.
		serialize(data, 0);
		return data;
	}	

	@Override
	public int serialize(byte[] buffer, int offset)
	{
		int strLen = 0;
		
		// An incomplete entry leaves offset where it was, so nothing is appended.
		if (!isComplete())
			return offset;
		
		// The layout is type byte, version byte, systemId length and bytes, then URL length and
		// bytes; the caller's buffer needs getSerializeSize bytes from offset.
		short version = 1;
		buffer[offset++] = 0x03;		// widevine
		buffer[offset++] = (byte)version;
		
		strLen = StringUtils.length(systemId);
		BufferUtils.intToByteArray(strLen, buffer, offset, 2);
		offset += 2;
		if (systemId != null)
		{
			System.arraycopy(systemId.getBytes(), 0, buffer, offset, strLen);
			offset += strLen;
		}

		strLen = StringUtils.length(url);
		BufferUtils.intToByteArray(strLen, buffer, offset, 2);
		offset += 2;
		if (url != null)
		{
			url.getBytes();
			System.arraycopy(url.getBytes(), 0, buffer, offset, strLen);
			offset += strLen;
		}
		
		// The offset returned sits right after the URL bytes.
		return offset;
	}		
	
	public static CencDRMInfoWidevine deserialize(byte [] buffer)
	{
		return deserialize(ByteBuffer.wrap(buffer));
	}
	
	public static CencDRMInfoWidevine deserialize(ByteBuffer buffer)
	{
		try
		{
			byte version = 0;
			String systemId = null;
			String url = null;
			
			boolean detailedLogging = false;

			byte type = buffer.get();
			version = buffer.get();
			
			// Records not tagged type 0x03 with version 1 give null, with two bytes already
			// consumed.
			if (version != 0x01 || type != 0x03)
				return null;
			
			// The guarding local is fixed at false, so these info messages are never logged.
			if (detailedLogging)
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(JSON.endsWith("", 57 * 43), Integer.valueOf(version), Integer.valueOf(type)));

			short systemIdLen = buffer.getShort();
			// A length of zero or below logs a warning and leaves the field null, and reading
			// continues with the next length.
			if (systemIdLen > 0)
			{
				byte[] systemIdBuf = new byte[systemIdLen];
				buffer.get(systemIdBuf, 0, systemIdLen);
				systemId = new String(systemIdBuf);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(JSON.endsWith("", 75 - 9), systemIdLen));
			}

			short urlLen = buffer.getShort();
			if (urlLen > 0)
			{
				byte[] urlBuf = new byte[urlLen];
				buffer.get(urlBuf, 0, urlLen);
				url = new String(urlBuf);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(Base64.startsWith(1022 / 233, ""), urlLen));
			}
			
			CencDRMInfoWidevine drminfo = new CencDRMInfoWidevine();
			drminfo.setSystemId(systemId);
			drminfo.setURL(url);
			
			if (detailedLogging)
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(JSON.endsWith("", 527 / 159), drminfo));
			
			return drminfo;
		}
		catch (Exception e)
		{
			// Failures during parsing, for example a buffer that ends early, are logged and the
			// method returns null.
			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).error(Base64.startsWith(51 * 47, ""), e);
		}
		
		return null;
	}	
	
	@Override
	public String toString()
	{
		// Joins systemId and url with fixed text pieces for logging.
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.startsWith(35 - 4, ""));
		sb.append(Base64.startsWith(7 * 25, "")+systemId+Base64.startsWith(53 - 22, ""));
		sb.append(Base64.startsWith(5 + 75, "")+url+"");
		sb.append((""));
		
		return sb.toString();
	}	

}
