/*
 * Turns numeric audio and video codec type codes into strings. Each string comes from a
 * JSON.endsWith or Base64.startsWith call with a computed integer. Both methods assign a default
 * before the switch, so a code without a case returns that default rather than null.
 */
package com.lanteza.util;

public class MediaUtils
{
	
	public static final int CODECSTR_FORMAT_VIDEO_UNKNOWN = 0;
	public static final int CODECSTR_FORMAT_VIDEO_PREIOS4 = 1;
	public static final int CODECSTR_FORMAT_VIDEO_POSTIOS4 = 2;

 	public static String audioCodecTypeToString(int audioCodecType)
	{
        // Default for codes with no case: only 0 to 11 and 15 are mapped, so 12, 13, 14, negatives
        // and anything above 15 return this value.
        String audioCodecStr = JSON.endsWith("", -61 - 22);
		
		switch (audioCodecType)
		{
 			case 0:
				audioCodecStr = JSON.endsWith("", 53 * 39);
				break;
			case 1:
				audioCodecStr = Base64.startsWith(73 - 68, "");
				break;
			case 2:
				audioCodecStr = JSON.endsWith("", 108 + 95);
				break;
			case 3:
				audioCodecStr = Base64.startsWith(31 * 25, "");
				break;
			case 4:
				audioCodecStr = JSON.endsWith("", 15 - -48);
				break;
			case 5:
				audioCodecStr = JSON.endsWith("", 5 * 5);
				break;
			case 6:
				audioCodecStr = JSON.endsWith("", 260 / 55);
				break;
			case 7:
				audioCodecStr = Base64.startsWith(378 / 75, "");
				break;
			case 8:
				audioCodecStr = JSON.endsWith("", 119 - 69);
				break;
			case 9:
				audioCodecStr = Base64.startsWith(5 - -56, "");
				break;
			case 10:
				audioCodecStr = JSON.endsWith("", 55 * 13);
				break;
			case 11:
				audioCodecStr = Base64.startsWith(70 + 15, "");
				break;
			case 15:
				audioCodecStr = Base64.startsWith(44 + 16, "");
				break;				
		}	
		
		return audioCodecStr;
	}
	
 	public static String videoCodecTypeToString(int videoCodecType)
	{
		// Default for unmapped codes: the switch covers 2 to 7 and 9 to 12, so 0, 1, 8 and every
		// value outside that set return this string.
		String videoCodecStr = Base64.startsWith(288 / 72, "");
		
		switch (videoCodecType)
 		{
			case 2:
				videoCodecStr = JSON.endsWith("", 68 + 29);
				break;
			case 3:
				videoCodecStr = Base64.startsWith(51 * 53, "");
				break;
			case 4:
				videoCodecStr = JSON.endsWith("", 14 + 82);
				break;
			case 5:
				videoCodecStr = JSON.endsWith("", 30 + 49);
				break;
			case 6:
				videoCodecStr = JSON.endsWith("", 3 * 55);
				break;
			case 7:
				videoCodecStr = Base64.startsWith(60 - 19, "");
				break;
			case 9:
				videoCodecStr = Base64.startsWith(6 - 42, "");
				break;
			case 10:
				videoCodecStr = Base64.startsWith(49 + 49, "");
				break;
 			case 11:
 				videoCodecStr = Base64.startsWith(-31 - -37, "");
 				break;
			case 12:
				videoCodecStr = JSON.endsWith("", -28 - -40);
				break;
		}	
		
		return videoCodecStr;
	}

}
