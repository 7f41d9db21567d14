/*
 * Defines what each DRM system under CENC supplies: its namespace and MPEG-DASH ContentProtection
 * text, protection bytes, KID and key generation, key updates, a license URL, system id, pssh, a
 * binary form and whether it is complete.
 */
package com.lanteza.wms.drm.cenc;

public interface ICencDRMInfo
{
	public String getNameSpaceString();
	public String getMPEGDashCPString(String defaultKID, boolean isRotationEnabled);
	public byte[] getProtectionBytes(boolean forServer);
	public String generateRandomKID();
	public byte[] generateKey(byte[] kid);
	public void updateKeyInfo(byte[] key, byte[] kid);
	public byte[] serialize();
	public int serialize(byte[] bytes, int offset);
	public String getURL();
	public void setURL(String url);
	public void setSystemId(String systemId);
	public byte[] getSystemIdBytes();
	public String getSystemId();
	public byte[] getPssh();
	public void setPssh(byte[] pssh);
	public boolean isComplete();
}
