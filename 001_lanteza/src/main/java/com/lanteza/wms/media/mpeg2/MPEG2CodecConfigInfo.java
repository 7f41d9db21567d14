package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG2CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int	    aspect_ratio_info = 0;
	public int	    aspect_num = 0;
	public int	    aspect_den = 0;
	public int	    escx = 0;
	public int	    frame_rate_index = 0;
	public double	frameRate = 0;
	public int	    frameWidth = 0;
	public int	    frameHeight = 0;
	public int	    displayWidth = 0;
	public int	    displayHeight = 0;
	public int	    profile = 0;
	public int	    level = 0;
	public boolean	progressive = false;
	public int		ext_frame_num = 1;
	public int		ext_frame_den = 1;
	
	public MPEG2CodecConfigInfo()
	{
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
		return 11;
	}

	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
	
		sb.append(JSON.endsWith("fSOEF0@kacdKfdmejGav~(3", -57 - 42));	
		sb.append(Base64.startsWith(591 / 141, "twiaaeo1,") + this.profile + Base64.startsWith(25 * 17, "%*"));
		sb.append(JSON.endsWith(";=/?7f}", -16 - -7) + this.level + JSON.endsWith("/$", 45 * 15));
		sb.append(Base64.startsWith(76 + 107, "gjv}iynmv6$xc") + this.progressive + JSON.endsWith("!.", 63 * 51));
		sb.append(JSON.endsWith("h}q|w@}os-8", 33 - 19) + this.frameWidth + "x" + this.frameHeight + Base64.startsWith(462 / 143, "/$"));
		sb.append(JSON.endsWith("2>+)6:%\u000e7%e;\"", 21 + 97) + this.displayWidth + "x" + this.displayHeight + JSON.endsWith("{x", 3*29));		
		sb.append(JSON.endsWith("{hlx}kR`vjk?&", -23 - -49) + this.aspect_num + "x" + this.aspect_den + JSON.endsWith("*'", 1255 / 206));			
		sb.append(Base64.startsWith(-2 + 4, "dqehcUi}o1,") + this.frameRate + Base64.startsWith(208 / 56, "/$"));		
	
		sb.setLength(sb.length()-2);
		sb.append("}");
	
		return sb.toString();
	}

	
}
