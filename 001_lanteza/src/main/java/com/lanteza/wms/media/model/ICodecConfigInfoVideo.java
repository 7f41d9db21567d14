/*
 * Read-only view of video stream parameters: coded frame size, display size, profile, level, frame
 * rate, codec id and NAL unit length. MediaCodecInfoVideo implements it directly.
 */
package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo
{
	public int getFrameWidth();		
	public int getFrameHeight();
	public int getDisplayWidth();
	public int getDisplayHeight();
	public int getProfile();
	public int getLevel();	
	public double getFrameRate();
	public int getCodec();
	public int getNALUnitLen();	
}
