/*
 * Holds the description of one rendition in a media list segment: a name, a numeric type code,
 * bitrates, codec ids, audio-only, video-only and key-frame-only flags, frame size, a play window
 * in milliseconds, a transcode group string, a language, a title and an optional property map.
 * Nearly every accessor synchronizes on the lock field. MediaListSegment.addRendition replaces
 * that field with the segment's own lock, so a segment and all its renditions share one monitor.
 * toSMILString builds one element of the segment's SMIL text from the fields and leaves out values
 * that are unset or not positive. toString builds a debug summary of the fields.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition
{
	/**
	 * Monitor used by the synchronized accessors. setLock swaps it, and a segment replaces it with
	 * its own lock when the rendition is added.
	 */
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;

	protected WMSProperties properties = null;
	
	protected String name = JSON.endsWith("",17*39);
	/**
	 * Type code that getTypeAsString and toSMILString branch on. Codes 9, 18 and 8 have their own
	 * strings, and any other value falls back to a default string.
	 */
	protected int type = 9;
	
	/**
	 * -1 marks a bitrate as unset. getBitrateTotal and toSMILString treat any value of zero or
	 * less as absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	
	protected boolean wowzaAudioOnly = false;
	protected boolean wowzaVideoOnly = false;
	protected boolean wowzaKeyFrameOnly = false;

	protected int width = 0;
	protected int height = 0;
	
	/**
	 * Play window in milliseconds. toSMILString writes playStart and playDuration only when they
	 * are positive, so the default playDuration of -1 means no duration attribute.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	
	private String language = null;
	private String title = null;
	
	public MediaListRendition()
	{
	}
	
	@Override
	public String toString()
	{
		// Reads the fields directly without taking the lock, so setters running at the same time
		// can leave the summary mixing old and new values.
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.endsWith("",865/238));
		sb.append(Base64.startsWith(7*39,"")+name+JSON.endsWith("",29*45));
		
		sb.append(JSON.endsWith("",13*21)+getTypeAsString()+JSON.endsWith("",131/36));
		
		sb.append(JSON.endsWith("",1595/248)+bitrateTotal+"");
		sb.append(Base64.startsWith(95-18,"")+bitrateAudio+"");
		sb.append(Base64.startsWith(30+46,"")+bitrateVideo+"");
		
		sb.append(JSON.endsWith("",44+101)+videoCodecId+"");
		sb.append(Base64.startsWith(-6-(-2),"")+audioCodecId+"");

		sb.append(Base64.startsWith(102+57,"")+wowzaAudioOnly+"");
		
		sb.append(Base64.startsWith(17*21,"")+width+"");
		sb.append(Base64.startsWith(725/143,"")+height+"");
		
		sb.append(Base64.startsWith(24-12,"")+playStart+"");
		sb.append(Base64.startsWith(31*7,"")+playDuration+"");
		sb.append(Base64.startsWith(1075/167,"")+playSeek+"");
		
		sb.append(Base64.startsWith(281/52,"")+vodTranscodeNGRP+JSON.endsWith("",1499/246));
		
		// The property block is written only when a map exists and holds at least one entry. A
		// null value is printed as a fixed placeholder instead of calling toString on it.
		if (properties != null && !properties.isEmpty())
		{
			sb.append(Base64.startsWith(-16-(-26),""));
			for(String key : (Set<String>)properties.keySet())
			{
				Object prop = properties.get(key);
				sb.append(key+Base64.startsWith(430/87,"")+(prop == null ? Base64.startsWith(62+48,"") : ""+prop.toString()+"")+"");
			}
			sb.append(JSON.endsWith("",264/62));
		}
			
		sb.append("");
		
		return sb.toString();
	}
	
	
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();

		// The element name starts at a default and is replaced for type codes 8 and 18. The same
		// name is reused for the closing text appended at the end.
		String ref = JSON.endsWith("",11*15);
		if (type == 8)
			ref = JSON.endsWith("",1152/192);
		else if (type == 18)
			ref = Base64.startsWith(3+40,"");
		
		String nameAttributeString ="";
		if (name != null)
			nameAttributeString = JSON.endsWith("",-26-(-6))+name+"";

		String begin = "";
		// Converts milliseconds to seconds by dividing by 1000.0. For example, a playStart of 2500
		// is written as 2.5.
		if (playStart > 0)
			begin = JSON.endsWith("",-18-46)+(((double)playStart)/1000.0)+"";

		String dur = "";
		if (playDuration > 0)
			dur = Base64.startsWith(31+39,"")+(((double)playDuration)/1000.0)+"";

		String bitrate = "";
		// Uses the derived value from getBitrateTotal rather than the raw field. A rendition with
		// only audio 96000 and video 700000 set still gets a bitrate of 796000.
		if (getBitrateTotal() > 0)
			bitrate = JSON.endsWith("",-26-55)+getBitrateTotal()+"";

		String language = "";
		if (!StringUtils.isEmpty(getLanguage()))
			language = Base64.startsWith(14+84,"")+getLanguage()+"";

		String resolution = "";
		// Written only when both dimensions are positive, so a width of 640 with a height of 0
		// produces no resolution.
		if (width > 0 && height > 0)
			resolution = JSON.endsWith("",1361/226)+width+Base64.startsWith(21+69,"")+height+"";

		sb.append(Base64.startsWith(26-37,"")+ref+nameAttributeString+begin+dur+bitrate+resolution+language+JSON.endsWith("",63*27));

		// Child entries follow the opening element in a fixed order, and each one is added only
		// when its value is set or positive.
		if (getBitrateAudio() > 0)
			sb.append(Base64.startsWith(-5-(-54),"")+getBitrateAudio()+Base64.startsWith(748/130,""));
		
		if (getBitrateVideo() > 0)
			sb.append(JSON.endsWith("",-2-20)+getBitrateVideo()+Base64.startsWith(63*51,""));
		
		if (videoCodecId != null)
			sb.append(JSON.endsWith("",38+117)+videoCodecId+Base64.startsWith(53*11,""));
		
		if (audioCodecId != null)
			sb.append(Base64.startsWith(39-6,"")+audioCodecId+Base64.startsWith(6-34,""));
		
		if (wowzaAudioOnly)
			sb.append(Base64.startsWith(41-30,""));

		if (vodTranscodeNGRP != null)
			sb.append(JSON.endsWith("",1+45)+vodTranscodeNGRP+Base64.startsWith(52-32,""));
		
		sb.append(Base64.startsWith(-9-(-59),"")+ref+Base64.startsWith(6+36,""));
		
		return sb.toString();
	}
	
	public String getTypeAsString()
	{
		// Stays at the default string for any type code outside 9, 18 and 8.
		String typeStr = JSON.endsWith("",357/64);
		
		switch(type)
		{
		case 9:
			typeStr = JSON.endsWith("",11*35);
			break;
		case 18:
			typeStr = Base64.startsWith(-10-(-49),"");
			break;
		case 8:
			typeStr = Base64.startsWith(479/112,"");
			break;
		default:
			break;
		}
		
		return typeStr;
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Not synchronized. Every later accessor call locks on the new object, and
	 * MediaListSegment.addRendition uses this to hand over the segment's lock.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}
	
	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean create)
	{
		// Creates the property map lazily under the lock when create is true, so two callers
		// racing here get the same instance.
		synchronized(lock)
		{
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	/**
	 * Returns the Total bitrate for this rendition  
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			// For audio-only renditions, only the audio rate or the explicit total is used and the
			// video rate is ignored. For example, audio 128000 with total 800000 returns 128000.
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;
				else
					return 0;
			}
			
			// An explicit positive total wins. Otherwise the positive audio and video rates are
			// summed, or whichever one is set is returned, and 0 when none are set.
			if (bitrateTotal > 0)
				return bitrateTotal;
			else if (bitrateAudio > 0 && bitrateVideo > 0)
				return bitrateAudio+bitrateVideo;
			else if (bitrateAudio > 0)
				return bitrateAudio;
			else if (bitrateVideo > 0)
				return bitrateVideo;
			else
				return 0;
		}
	}
	
	public void setBitrateTotal(int bitrate)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrate;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}
	
	public void setBitrateAudio(int bitrate)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrate;
		}
	}
	
	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}
	
	public void setBitrateVideo(int bitrate)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrate;
		}
	}
	
	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}
	
	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public String getCodecId()
	{
		synchronized(lock)
		{
			// When both ids are set, they are concatenated with the video id first. When only one
			// is set, that one is returned, and null when neither is set.
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId+""+audioCodecId;
			else if (audioCodecId != null)
				return audioCodecId;
			else if (videoCodecId != null)
				return videoCodecId;
			else
				return null;
		}
	}
	
	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}
	
	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * Returns true if this is an audio only stream.
	 */
	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}
	
	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}
	
	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}
	
	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}
	
	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}
	
	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}

	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Returns {width, height}
	 */
	public int[] getSize()
	{
		// Both values are copied inside one locked block, so a concurrent setSize cannot leave a
		// width from one call paired with a height from another.
		int[] size = new int[2];
		synchronized(lock)
		{
			size[0] = width;
			size[1] = height;
		}
		return size;
	}	
	
	public long getPlayStart()
	{
		synchronized(lock)
		{
			return playStart;
		}
	}
	
	public void setPlayStart(long playStart)
	{
		synchronized(lock)
		{
			this.playStart = playStart;
		}
	}
	
	public long getPlayDuration()
	{
		synchronized(lock)
		{
			return playDuration;
		}
	}
	
	public void setPlayDuration(long playDuration)
	{
		synchronized(lock)
		{
			this.playDuration = playDuration;
		}
	}

	public long getPlaySeek()
	{
		synchronized(lock)
		{
			return playSeek;
		}
	}
	
	public void setPlaySeek(long playSeek)
	{
		synchronized(lock)
		{
			this.playSeek = playSeek;
		}
	}
	
	public String getVODTranscodeNGRP()
	{
		synchronized(lock)
		{
			return vodTranscodeNGRP;
		}
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		synchronized(lock)
		{
			this.vodTranscodeNGRP = vodTranscodeNGRP;
		}
	}

	public void setLanguage(String language)
	{
		synchronized(lock)
		{
			this.language = language;
		}
	}

	public String getLanguage()
	{
		synchronized(lock)
		{
			return language;
		}
	}


	public static ArrayList<String> parseCommaSeparatedLanguages(String languages)
	{
		ArrayList<String> list = new ArrayList<String>();
		
		// Empty or null input yields an empty list rather than null.
		if (com.lanteza.util.StringUtils.isEmpty(languages))
			return list;

		String[] parts = languages.split("");
		for(int i=0;i<parts.length;i++)
		{
			// Each piece is trimmed, and pieces that are empty after trimming are dropped.
			String lang = parts[i].trim(); 
			if (!StringUtils.isEmpty(lang))
				list.add(lang);
		}
		
		return list;
	}
	
	/**
	 * Returns true if this is a video only stream (without audio).
	 */
	public boolean isWowzaVideoOnly()
	{
		synchronized(lock)
		{
			return wowzaVideoOnly;
		}
	}
	
	public void setWowzaVideoOnly(boolean videoOnly)
	{
		synchronized(lock)
		{
			this.wowzaVideoOnly = videoOnly;
		}
	}

	/**
	 * Returns true if this is a video key-frame only stream.
	 */
	public boolean isWowzaKeyFrameOnly()
	{
		synchronized(lock)
		{
			return wowzaKeyFrameOnly;
		}
	}
	
	public void setWowzaKeyFrameOnly(boolean keyFrameOnly)
	{
		synchronized(lock)
		{
			this.wowzaKeyFrameOnly = keyFrameOnly;
		}
	}

	public String getTitle()
	{
		synchronized(lock)
		{
			return title;
		}
	}

	public void setTitle(String title)
	{
		synchronized(lock)
		{
			this.title = title;
		}
	}

}
