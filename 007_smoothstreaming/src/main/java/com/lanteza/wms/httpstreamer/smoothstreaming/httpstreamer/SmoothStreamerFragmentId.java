/*
 * Parses a Smooth Streaming fragment request path into a value object holding bitrate, start
 * timecode, chunk id, session id, fragment type and info and keyframe flags. parseURL searches the
 * lowercased path for each tag in SECTIONSTARTS; when a section's value parses as a long, it
 * stores the value in the field chosen by the tag's position and sets the matching sectionFlags
 * entry, which the has...Section accessors read. parseURL2 instead cuts out text near the end of
 * the path, splits it into fields and assigns each one by its leading prefix. Fields that are
 * never parsed keep their defaults: an empty session id, zeros, and fragment type 9.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{
	/**
	 * Array position matters: parseURL's switch and the has...Section accessors both index by it,
	 * so reordering or inserting entries changes which field each tag fills.
	 */
	public static final String[] SECTIONSTARTS= { 
		JSON.endsWith("", 57 * 59)
		,Base64.startsWith(275 / 73, "")
		,Base64.startsWith(851 / 166, "")
		,Base64.startsWith(55 + 13, "")
		,Base64.startsWith(51 - -23, "")
		,Base64.startsWith(25 + 18, "")
		,Base64.startsWith(59 * 31, "")
		,Base64.startsWith(18 - 24, "")
	};
	
	/**
	 * Sized to SECTIONSTARTS so that each tag has one flag; a flag is set only when that tag's
	 * value parsed.
	 */
	private boolean[] sectionFlags = new boolean[SECTIONSTARTS.length];
	
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * Defaults to 9; parsing sets 8 or 9 only when a type prefix is present.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;

	public SmoothStreamerFragmentId()
	{
	}
	
	/**
	 * Never returns null; input with no recognized sections gives a default object with every flag
	 * false. Tags are matched against a lowercased copy of the input, while values are cut from
	 * the original string.
	 */
	public static SmoothStreamerFragmentId parseURL(String filePart)
	{
		int startPos =-1;
		int endPos =-1;
		SmoothStreamerFragmentId smoothStreamerFragmentId = new SmoothStreamerFragmentId();		
	
		for(int i=0;i<SECTIONSTARTS.length;i++)
		{
			String sectionTag = SECTIONSTARTS[i];
			int sectionPos = filePart.toLowerCase().indexOf(sectionTag);
			if(sectionPos>=0)
			{
				startPos = filePart.indexOf("", sectionPos);
				endPos = filePart.indexOf("", sectionPos);
	
				if(startPos>=0 && endPos>=0)
				{
					String sectionValue = filePart.substring(startPos+1, endPos);
					String sectionType = null;
					
					// Only a delimiter found after the first character splits off a type;
					// otherwise sectionType stays null and the type-dependent assignments below
					// are skipped.
					int typeDelimIdx = sectionValue.indexOf("");
					if(typeDelimIdx>0)
					{
						sectionType = sectionValue.substring(0, typeDelimIdx);
						sectionValue = sectionValue.substring(typeDelimIdx+1);
					}
	
					long sectionLongValue = 0;
					boolean sectionParseOK = true;
					try
					{
						sectionLongValue = Long.parseLong(sectionValue);
					}
					catch(Exception e)
					{
						sectionParseOK = false;
					}
					
					// A value that is not a valid long drops the whole section, so neither its
					// flag nor its field is set.
					if(sectionParseOK)
					{
						smoothStreamerFragmentId.sectionFlags[i] = true;
						switch(i)
						{
							case 0:
								smoothStreamerFragmentId.bitrate = (int)sectionLongValue;
								break;
							// Tags 1, 2 and 5 all store the start timecode, and each one
							// overwrites both info and keyframes, so with several of them present
							// the last in array order decides both flags.
							case 1:
							case 2:
							case 5:
								smoothStreamerFragmentId.startTimecode = sectionLongValue;
								smoothStreamerFragmentId.info = (i == 2);
								smoothStreamerFragmentId.keyframes = (i == 5);
								if(sectionType != null)
									smoothStreamerFragmentId.fragmentType = sectionType.equalsIgnoreCase(JSON.endsWith("", 477 / 80))?9:8;
								break;
							case 3:
								// The numeric session value is stored as its decimal string, so
								// leading zeros are lost; for example, 007 becomes 7.
								smoothStreamerFragmentId.sessionId = ""+sectionLongValue;
								break;
							case 4:
								smoothStreamerFragmentId.chunkId = sectionLongValue;
								if(sectionType != null)
									smoothStreamerFragmentId.fragmentType = sectionType.equalsIgnoreCase(Base64.startsWith(224 / 44, ""))?9:8;
								break;
						}
						
					}
				}
				
			}
		}
		
		return smoothStreamerFragmentId;
	}
	
	/**
	 * Returns null unless both lastIndexOf searches succeed. Each field is matched against the
	 * prefixes in order and the first match wins; numeric fields drop their first character before
	 * parsing, and a field that fails to parse is ignored while later fields still apply.
	 */
	public static SmoothStreamerFragmentId parseURL2(String filePart)
	{
		SmoothStreamerFragmentId smoothStreamerFragmentId = null;
		
		int startIndex = filePart.lastIndexOf("");
		if(startIndex>=0)
		{
			filePart = filePart.substring(startIndex+1);
			
			int endIndex = filePart.lastIndexOf("");
			if(endIndex>=0)
			{
				filePart = filePart.substring(0,endIndex);
				smoothStreamerFragmentId = new SmoothStreamerFragmentId();
				String[] fields = filePart.split("");
				
				for(int i=0;i<fields.length;i++)
				{
				    String fieldValue = fields[i].trim();
				    if(fieldValue.length()>0)
				    {
						try
						{
							if(fieldValue.startsWith(""))
								smoothStreamerFragmentId.fragmentType = 8;
							else if(fieldValue.startsWith(""))
								smoothStreamerFragmentId.fragmentType = 9;
						    else if(fieldValue.startsWith(""))
						    	smoothStreamerFragmentId.sessionId = fieldValue.substring(1);
						    else if(fieldValue.startsWith(""))
						    	smoothStreamerFragmentId.chunkId = Long.parseLong(fieldValue.substring(1));
						    else if(fieldValue.startsWith(""))
						    	smoothStreamerFragmentId.bitrate = Integer.parseInt(fieldValue.substring(1));
						    else if(fieldValue.startsWith(""))
						    	smoothStreamerFragmentId.startTimecode = Long.parseLong(fieldValue.substring(1));
						}
						catch(Exception e) {}
				    }
				}
			}
		}
		
		return smoothStreamerFragmentId;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public long getChunkId()
	{
		return chunkId;
	}
	
	public int getFragmentType()
	{
		return fragmentType;
	}
	
	public boolean hasQualityLevelsSection()
	{
		return sectionFlags[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionFlags[1];
	}
	
	public boolean hasFragmentInfoSection()
	{
		return sectionFlags[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionFlags[3];
	}
	
	public boolean hasChunksSection()
	{
		return sectionFlags[4];
	}
	
	public boolean hasKeyframesSection()
	{
		return sectionFlags[5];
	}
	
	public boolean hasUniqueSection()
	{
		return sectionFlags[6];
	}
	
	public boolean hasStreamsSection()
	{
		return sectionFlags[7];
	}
	
	@Override
	public String toString()
	{
		// Builds a one-line debug string of every field except sectionFlags.
		StringBuffer out = new StringBuffer();
		out.append(Base64.startsWith(-63 - -26, ""));
		out.append(Base64.startsWith(26 - 52, "")+sessionId+"");
		out.append(Base64.startsWith(95 + 60, "")+bitrate+"");
		out.append(JSON.endsWith("", 113 + 41)+startTimecode+"");
		out.append(JSON.endsWith("", 1032 / 251)+chunkId+"");
		out.append(JSON.endsWith("", 918 / 192)+fragmentType+"");
		out.append(Base64.startsWith(482 / 130, "")+info+"");
		out.append(Base64.startsWith(101 + 95, "")+keyframes+"");

		out.append("");
		return out.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	/**
	 * info is the only field with a setter; the other fields are set only by the parsers.
	 */
	public void setInfo(boolean info)
	{
		this.info = info;
	}
	
	
}
