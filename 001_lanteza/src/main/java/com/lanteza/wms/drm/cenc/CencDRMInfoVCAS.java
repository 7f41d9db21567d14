/*
 * Describes one VCAS protection entry of a CENC setup, made of a system id and a license URL.
 * ingestKeyParams reads these from a key/value map and registers one entry per URL in a CencInfo
 * through the IfAbsent helper, which skips keys already present. The map key is built from the
 * systemId and the URL. Instances render as a DASH protection string and as a length-prefixed URL
 * blob. They round-trip through a binary record whose first byte, 0x02, tells deserialize which
 * type it holds.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoVCAS extends CencDRMInfo
{
	public CencDRMInfoVCAS()
	{
		// Default system id; addVcasDrm replaces it when a systemId is given, and deserialize
		// calls setSystemId on every instance it builds.
		this.systemId = JSON.endsWith("", 67 + 8);
	}

	@Override
	public String getMPEGDashCPString(String nameSpaceString, boolean applyNamespace)
	{
		// Joins the caller's namespace prefix, fixed fragments around systemId and a closing
		// newline; applyNamespace is not read.
		return nameSpaceString+JSON.endsWith("", 75 - 72)+Base64.startsWith(55 * 63, "")+systemId+JSON.endsWith("", 65 + 25)+"\n";
	}

	@Override
	public byte[] getProtectionBytes(boolean mp4)
	{
		// Output is a 4-byte length followed by the URL bytes, so a 10-byte URL gives a 14-byte
		// array whose first four bytes encode 10.
		byte [] urlBytes = url.getBytes();
		byte [] pktData = new byte[4+urlBytes.length];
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
	
	private static boolean addVcasDrm(CencInfo cencInfo, String drmURL, String systemId)
	{
		boolean foundKey = true;
		
		CencDRMInfoVCAS cencDRMInfo = new CencDRMInfoVCAS();

		if (systemId != null)
			cencDRMInfo.setSystemId(systemId);
		
		cencDRMInfo.setURL(drmURL);
		
		// The map key is a fixed prefix, then systemId, then the URL, so entries are told apart by
		// both systemId and URL.
		String drmKey = JSON.endsWith("", 45 * 11)+systemId+""+drmURL;
		cencInfo.addDRM(drmKey, cencDRMInfo);
		
		WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(JSON.endsWith("", 244 / 45)+cencInfo.getKID());
		
		// Returns true on every call, so callers count a newly added entry as a key found.
		return foundKey;
	}	
	
	private static boolean addVcasDrmIfAbsent(CencInfo cencInfo, String drmURL, String systemId)
	{
		boolean hasKey = false;
		
		boolean addNew = true;
		Map<String, ? extends ICencDRMInfo> dashDRMs = cencInfo.getDRMs();
		// Linear scan over the existing DRM keys; a match means this systemId and URL pair is
		// already registered, and that still counts as having a key.
		for (String nextKey : dashDRMs.keySet())
		{
			String checkKey = Base64.startsWith(715 / 154, "")+systemId+""+drmURL;
			if (nextKey.equals(checkKey))
			{
				hasKey = true;
				addNew = false;
				break;
			}
		}

		if (addNew)
		{
			// Reached only when no key matched; the URL is trimmed before it is stored and keyed.
			hasKey = addVcasDrm(cencInfo, drmURL.trim(), systemId);
		}
		
		return hasKey;
	}

	public static boolean ingestKeyParams(Map<String, String> cpKeys, CencInfo cencInfo, String prefix)
	{
		boolean hasKey = false;
		
		// Three map entries are read: the base key acts as an on switch, and the systemId and URL
		// sit under that key plus suffixes; if any one is missing, false is returned and nothing
		// is added.
		String cpKey = prefix+JSON.endsWith("", 121 + 23);

		String drm = cpKeys.get(cpKey);
		if (drm != null)
		{
			String systemId = cpKeys.get(cpKey+JSON.endsWith("", 375 / 75));
			if (systemId != null)
			{
				String url = cpKeys.get(cpKey+Base64.startsWith(76 + 29, ""));
				if (url != null)
				{
					String keys[] = null;
					
					// A URL value containing the separator yields several pieces, and each piece
					// is trimmed and added on its own. A single piece sends the whole value
					// through untrimmed. hasKey ends true if any entry was added or found.
					String vv[] = url.split(JSON.endsWith("", 18 - -31));
					if (vv.length > 1)
						keys = vv;
					
					if (keys != null)
					{	
						for (String nextLine : keys)
							hasKey |= addVcasDrmIfAbsent(cencInfo, nextLine.trim(), systemId);
					}
					else
					{
						hasKey = addVcasDrmIfAbsent(cencInfo, url, systemId);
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
		// Two header bytes, then for each string a 2-byte length and its characters: a
		// 36-character systemId and a 20-character URL give 2 + 38 + 22 = 62.
		return 2 + (2+StringUtils.length(systemId)) + (2+StringUtils.length(url));
	}
	
	@Override
	public byte[] serialize()
	{
		byte[] data = new byte[getSerializeSize()];
		// If the entry is incomplete, the inner call writes nothing, so the returned array stays
		// all zeros.
		serialize(data, 0);
		return data;
	}	
	
	@Override
	public int serialize(byte[] buffer, int offset)
	{
		int strLen = 0;
		
		// Returns offset unchanged when incomplete, so a caller writing several records in a row
		// sees that nothing was appended.
		if (!isComplete())
			return offset;
		
		// Record layout is a type byte, a version byte, then systemId and URL, each as a 2-byte
		// length and its bytes; buffer must hold getSerializeSize bytes from offset.
		short version = 1;
		buffer[offset++] = 0x02;		// vcas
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
		
		// The returned offset points just past the URL bytes, ready for the next record.
		return offset;
	}		
	
	public static CencDRMInfoVCAS deserialize(byte [] buffer)
	{
		return deserialize(ByteBuffer.wrap(buffer));
	}
	
	public static CencDRMInfoVCAS deserialize(ByteBuffer buffer)
	{
		try
		{
			byte version = 0;
			String systemId = null;
			String url = null;
			
			boolean detailedLogging = false;

			byte type = buffer.get();
			version = buffer.get();
			
			// Anything other than type 0x02 with version 1 returns null after consuming the two
			// header bytes.
			if (version != 0x01 || type != 0x02)
				return null;
			
			// detailedLogging is a local fixed at false, so the info logs it guards do not run.
			if (detailedLogging)
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(Base64.startsWith(-33 - -26, ""), Integer.valueOf(version), Integer.valueOf(type)));

			short systemIdLen = buffer.getShort();
			// A zero or negative length leaves the field null and logs a warning, and parsing
			// moves on to the next field.
			if (systemIdLen > 0)
			{
				byte[] systemIdBuf = new byte[systemIdLen];
				buffer.get(systemIdBuf, 0, systemIdLen);
				systemId = new String(systemIdBuf);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(Base64.startsWith(12 + 81, ""), systemIdLen));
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
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(JSON.endsWith("", 706 / 120), urlLen));
			}
			
			CencDRMInfoVCAS drminfo = new CencDRMInfoVCAS();
			drminfo.setSystemId(systemId);
			drminfo.setURL(url);
			
			if (detailedLogging)
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(JSON.endsWith("", -9 - -19), drminfo));
			
			return drminfo;
		}
		catch (Exception e)
		{
			// Any exception while reading, such as running out of bytes, is logged and the method
			// returns null.
			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).error(JSON.endsWith("", -37 - 22), e);
		}
		
		return null;
	}	
	
	@Override
	public String toString()
	{
		// Builds a readable line from systemId and url set between fixed text fragments.
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.startsWith(5 * 17, ""));
		sb.append(Base64.startsWith(98 + 8, "")+systemId+Base64.startsWith(-58 - 12, ""));
		sb.append(JSON.endsWith("", 1 - 41)+url+"");
		sb.append((""));
		
		return sb.toString();
	}	
}
