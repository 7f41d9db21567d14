package com.lanteza.wms.drm.playready;

/**
 * The PlayReady protection header of a file: its system id and the protection data that follows it.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	// the system id as a GUID: 8-4-4-4-12 hex digits
	public String getSystemIdAsString()
	{
		if (systemId == null || systemId.length != 16)
			return null;
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < systemId.length; i++)
		{
			if (i == 4 || i == 6 || i == 8 || i == 10)
				ret.append('-');
			ret.append(String.format("%02X", systemId[i] & 0xFF));
		}
		return ret.toString();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
