/*
 * Declares the fields of a media packet used in MP4 fragment writing: timecode, frame type, type,
 * size, CTTS offset, and a payload held as a PacketFragmentList.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	public long getTimecode();
	public void setTimecode(long timecode);
	public int getFrameType();
	public void setFrameType(int frameType);
	public int getSize();
	public PacketFragmentList getFragmentList();
	public void setFragmentList(PacketFragmentList fragmentList);
	public int getType();
	public void setType(int type);
	public int getCTTS();
	public void setCTTS(int offset);
}
