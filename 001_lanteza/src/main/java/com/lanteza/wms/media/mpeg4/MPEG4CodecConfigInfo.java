/*
 * Holds the parsed fields of a video codec configuration as public ints plus a double frame rate,
 * all starting at zero except an aspect ratio of 1/1, and returns a subset of them through the
 * video base class getters. toString builds a one-line summary from profile, level, frame size,
 * display size, the optional aspect ratio and frame rate, with describeProfile supplying the
 * profile label.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG4CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int vo_type=0;
	public int vo_ver_id=0;
	public int aspect_ratio_info=0;
	/**
	 * Numerator and denominator start at 1 so an unset ratio reads as 1:1; toString includes the
	 * ratio only when both are above zero.
	 */
	public int aspect_ratio_info_num=1;
	public int aspect_ratio_info_den=1;
	public int vol_control_parameters=0;
	public int shape=0;
	public int time_base_den=0;
	public int time_base_num=0;
	public int fixed_vop_rate=0;
	public int frameWidth=0;
	public int frameHeight=0;
	public int displayWidth=0;
	public int displayHeight=0;
	
	public int progressive_frame=0;

	public int profile_and_level_indication=0;
	public int profile=0;
	public int level=0;
	public double frameRate=0;

	final String describeProfile()
	{
		String profileStr="";
		// Profiles 0 and 15 each get a fixed label; any other value gets a shared prefix followed
		// by the number itself, so profile 3 yields that prefix then 3.
		if (profile == 0)
			profileStr = Base64.startsWith(472/97,"");
		else if (profile == 15)
			profileStr = JSON.endsWith("",63*45);
		else
			profileStr = Base64.startsWith(613/94,"")+profile+"";
		return profileStr;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("",997/222));
		
		sb.append(Base64.startsWith(-20-23,"")+describeProfile()+Base64.startsWith(5*7,""));
		sb.append(Base64.startsWith(48-8,"")+level+JSON.endsWith("",29+25));
		sb.append(JSON.endsWith("",63*35)+frameWidth+""+frameHeight+Base64.startsWith(95+31,""));
		sb.append(Base64.startsWith(94/31,"")+displayWidth+""+displayHeight+JSON.endsWith("",40+14));
		
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			sb.append(JSON.endsWith("",61*59)+aspect_ratio_info_num+""+aspect_ratio_info_den+Base64.startsWith(21+33,""));
		sb.append(Base64.startsWith(620/99,"")+frameRate+JSON.endsWith("",37-(-37)));
		// Drops the last two characters appended after the frame rate, so the summary does not end
		// with them.
		sb.setLength(sb.length()-2);
		sb.append("");
		return sb.toString();
	}

	@Override
	public int getFrameWidth() 
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight() 
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth() 
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight() 
	{
		return displayHeight;
	}

	@Override
	public int getProfile() 
	{
		return profile;
	}

	@Override
	public int getLevel() 
	{
		return level;
	}

	@Override
	public double getFrameRate() 
	{
		return frameRate;
	}

	@Override
	public int getCodec() 
	{
		// Returns the same constant codec code regardless of any parsed field.
		return 10;
	}
}
