/*
 * Declares a codec description (type, codec id and configuration bytes) along with its serialized
 * size and how it is written to or read from a byte array at an index.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public void setType(int type);
	public int getType();
	public boolean isAudio();
	public boolean isVideo();
	public int getCodecId();
	public void setCodecId(int codecId);
	public byte[] getCodecConfig();
	public void setCodecConfig(byte[] codecConfig);
	public int getSerializeSize();
	public int serialize(byte[] buff, int ix);
	public int deserialize(byte[] buff, int ix, int endian);
	public String toCodecsStr();
}
