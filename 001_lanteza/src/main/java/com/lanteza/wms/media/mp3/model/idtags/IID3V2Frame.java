/*
 * Declares one ID3v2 frame: its id, flags, sizes and body. ID3Frames keys frames by getMapIdStr
 * and sums getSize when building a tag.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
	public int serialize(byte[] b, int offset);
	public String getIdStr();
	public void setIdStr(String idStr);
	public int getFlags();
	public void setFlags(int flags);
	public int getSize();
	public String getMapIdStr();
	public int getBodySize();
	public void deserializeBody(byte[] b, int offset, int len);
	public int serializeBody(byte[] b, int offset);
}
