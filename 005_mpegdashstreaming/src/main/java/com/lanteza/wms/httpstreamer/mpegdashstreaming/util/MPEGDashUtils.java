/*
 * Static helpers for MPEG-DASH streaming that resolve per-chunk encryption info and turn codec,
 * profile, manifest, chunk-type, aspect-ratio and frame-rate values into strings or table indices.
 * The encryption lookup first tries a key file and then falls back to a module-function hook. The
 * string converters map numeric ids through switch statements or the IMPEGDashConstants tables.
 * The class keeps no state, so its methods can be called in any order.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class MPEGDashUtils
{
	/**
	 * Returns the caller's object, or a fresh one when cencInfo is null. If the key file loads,
	 * that object is returned at once, with no KID or key check. If it does not load, the VOD hook
	 * may fill it in, and null comes back unless both KID and encrypted key bytes end up set.
	 * httpSession must be an HTTPStreamerSessionMPEGDash or the cast throws ClassCastException.
	 */
	public static CencInfo getCencInfo(IApplicationInstance wse, String chunkDirectory, IHTTPStreamerSession httpSession, IHTTPStreamerMPEGDashIndex chunkIndexFile, long timeValue, CencInfo cencInfo)
	{
		if (cencInfo == null)
			cencInfo = new CencInfo();
		if (CencInfo.loadFromKeyFile(wse, chunkDirectory, cencInfo, timeValue, HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(wse), JSON.endsWith("?#1226+1)/.8?2ioe.", 9 - 23)))
			return cencInfo;

		wse.getModFunctions().onHTTPMPEGDashEncryptionKeyVODChunk((HTTPStreamerSessionMPEGDash)httpSession, chunkIndexFile, cencInfo, timeValue);
		
		if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
			cencInfo = null;
		
		return cencInfo;
	}

	/**
	 * Works like the VOD overload, but the key file is looked up by media name, the chunk duration
	 * target comes from the live packetizer, and the fallback is the live-chunk hook.
	 */
	public static CencInfo getCencInfo(IApplicationInstance wse, String mediaName, LiveStreamPacketizerMPEGDash mpegDashPacketizer, long timeValue, CencInfo cencInfo)
	{
		if (cencInfo == null)
			cencInfo = new CencInfo();
		if (CencInfo.loadFromKeyFile(wse, mediaName, cencInfo, timeValue, LiveStreamPacketizerMPEGDash.getChunkDurationTarget(wse, Base64.startsWith(55 * 17, "jxlmom~f|dcwry|xphxypyiwe%3")), JSON.endsWith("hvbomkxd~z}up\u007fzzr;", 188 / 36)))
			return cencInfo;
		
		wse.getModFunctions().onHTTPMPEGDashEncryptionKeyLiveChunk(mpegDashPacketizer, mediaName, cencInfo, timeValue);

		if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
			cencInfo = null;
		
		return cencInfo;
	}
	
	/**
	 * Any id without a case keeps the initial default string. Cases 7 and 12 dereference
	 * mediaCodecInfoVideo, so it must be non-null for those ids.
	 */
	public static String videoCodecIdToString(int videoCodecId, MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		String result = Base64.startsWith(1624 / 246, "sicge|b");

		switch(videoCodecId)
		{
			case 2:
				result = JSON.endsWith("y{m\u007fe", 20 + 22);
				break;
			case 3:
				result = Base64.startsWith(51 * 23, "fue}|t");
				break;
			case 4:
				result = Base64.startsWith(18 - 2, "fa$");
				break;
			case 5:
				result = JSON.endsWith(" 'n", -28 - -18);
				break;
			case 6:
				result = Base64.startsWith(23 - -6, "n}medl");
				break;
			case 7:
				result = JSON.endsWith(">6\"s", 19 * 5);
				
				// A dot and the hex of the config bytes from offset 1 are appended only when at
				// least four config bytes exist. Otherwise the base string is returned alone.
				byte codecData[] = mediaCodecInfoVideo.getCodecConfig();
				if (codecData != null && codecData.length >= 4)
					result += "." + BufferUtils.encodeHexString(codecData, 1, 3);
				break;
			case 8:
				result = Base64.startsWith(41 + 89, "ts<");
				break;
			case 9:
				result = JSON.endsWith(" {|x", -38 - -14);
				break;
			case 10:
				result = JSON.endsWith("xfr\u007f-", 105 - 52);
				break;
			case 11:
				result = Base64.startsWith(1619 / 237, "kwmn8");
				break;
			case 12:
				result = mediaCodecInfoVideo.toCodecsStr();
				break;

		}
		
		return result;
	}
	
	/**
	 * Unlisted ids, such as 12 to 14, keep the default string. Cases 2 and 10 handle a null info
	 * object with a fixed string. Case 1 reads the codec config, so it needs a non-null info.
	 */
	public static String audioCodecIdToString(int audioCodecId, MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		String result = Base64.startsWith(55 * 17, "rfbdd{c");
		switch(audioCodecId)
		{
			case 0:
				result = Base64.startsWith(1086 / 161, "vde");
				break;
			case 1:
				// AC3Utils inspects the codec config bytes to choose between the two strings for
				// this id.
				if (AC3Utils.isCodecConfigEAC3(mediaCodecInfoAudio.getCodecConfig()))
					result = Base64.startsWith(767 / 131, "`e*;");
				else
					result = Base64.startsWith(235 / 73, "bg(5");
				break;
			case 2:
				if(mediaCodecInfoAudio != null)
					result = mediaCodecInfoAudio.toCodecsStr();
				else
					result = JSON.endsWith("r0u#", 53 * 35);
				break;
			case 3:
				result = JSON.endsWith("uej", 954 / 167);
				break;
			case 4:
				result = Base64.startsWith(27 * 7, "s{s,8");
				break;
			case 5:
				result = JSON.endsWith("* *+1", 40 - -60);
				break;
			case 6:
				result = Base64.startsWith(34 + 63, "/'/(<");
				break;
			case 7:
				result = JSON.endsWith("\u007fs|s", 18 + 125);
				break;
			case 8:
				result = Base64.startsWith(39 + 95, "vde|");
				break;
			case 9:
				result = JSON.endsWith("ukwdn{", 961 / 252);
				break;
			case 10:
				if(mediaCodecInfoAudio != null)
					result = mediaCodecInfoAudio.toCodecsStr();
				else
					result = JSON.endsWith("zh-{", 116 - 61);
				break;
			case 11:
				result = Base64.startsWith(63 * 43, "ffr}a");
				break;
			case 15:
				result = JSON.endsWith(",2p", 7 - 38);
				break;
		}
		
		return result;
	}	

	/**
	 * Builds the duration with an optional day part, then a fixed "T", then hours, minutes and
	 * fractional seconds. For example, 90061500 ms gives 1 day with 3661500 left, then 1 hour with
	 * 61500 left, then 1 minute with 1500 left, so the result is "P1DT1H1M1.5S". A value of 500
	 * gives "PT0.5S".
	 */
	public static String millisToDurationStr(long millis)
	{
		// Once a larger unit has been written, all smaller units are written as well
		String result = "P";
		boolean doneWithDays = false;
		// doneWithDays is always false here, so the days part is written only when at least one
		// full day is present.
		if (doneWithDays || millis >= 86400000L)
		{
			long days = millis / 86400000L;
			result += days + "D";
			
			millis -= days * 86400000L;
			doneWithDays = true;
		}
		
		result += "T";
		boolean doneWithHours = doneWithDays;
		if (doneWithHours || millis >= 3600000L)
		{
			long hours = millis / 3600000L;
			result += hours + "H";
			
			millis -= hours * 3600000L;;
			doneWithHours = true;
		}

		boolean doneWithMinutes = doneWithHours;
		if (doneWithMinutes || millis >= 60000L)
		{
			long mins = millis / 60000L;
			result += mins + "M";
			
			millis -= mins * 60000L;;
			doneWithMinutes = true;
		}

		// The remainder is always below 60000 once minutes have been taken, and seconds are always
		// written, even as 0.0.
		result += (double)millis / (double)1000;
		result += "S";
		
		return result;
	}

	/**
	 * Returns null for a null info or any codec id other than 2, 1 or 10. For id 2 the audio
	 * object type is appended to a prefix. For id 10 it is appended only when the type is
	 * positive, otherwise null is returned.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio ai)
	{
		String result = null;
		if (ai != null)
		{
			switch (ai.getCodecId())
			{
				case 2:
					result = Base64.startsWith(44 - 60, "=!f2zafy") + ai.getAudioObjectType();
					break;
				case 1:
					result = Base64.startsWith(124 + 10, "gd%:");
					break;
				case 10:
					if (ai.getAudioObjectType() > 0)
						result = Base64.startsWith(5 * 57, "pn+a/63*") + ai.getAudioObjectType();
					break;
				default:
					break;
			}
		}	
		return result;
	}	
	
	/**
	 * Follows the same case structure as the one-argument overload, with its own prefix strings
	 * for each id.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio ai, int profile)
	{
		String result = null;
		if (ai != null)
		{
			switch (ai.getCodecId())
			{
				case 2:
					result = Base64.startsWith(120 + 57, "|b'u;\"'6") + ai.getAudioObjectType();
					break;
				case 1:
					result = Base64.startsWith(55 * 49, "fk$9");
					break;
				case 10:
					if (ai.getAudioObjectType() > 0)
						result = Base64.startsWith(276 / 49, "hv3i'>;\"") + ai.getAudioObjectType();
					break;
				default:
					break;
			}
		}	
		return result;
	}	
	
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo vi, int profile)
	{
		// Delegates with forceBaseline set to false, so the config bytes are used as they are.
		return codecInfoVideoToCodecsStr(vi, profile, false);
	}
	
	/**
	 * Only ids 7 and 12 produce a value. For id 7, the config-bytes form is tried first when
	 * profile is 2, and the fixed or profile/level forms are used only if that yields nothing.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo vi, int profile, boolean forceBaseline)
	{
		String result = null;
		if (vi != null)
		{
			switch (vi.getCodecId())
			{
				case 7:
					if (profile == 2)
					{
						byte[] data = vi.getCodecConfig();
						if (data != null && data.length >= 4)
						{
							// The copy keeps the caller's config array unchanged while bytes 1 and
							// 3 are overwritten.
							byte[] newData = data;
							if (forceBaseline)
							{
								// Overwrite the profile and level bytes on a copy of the config
								newData = new byte[data.length];
								System.arraycopy(data, 0, newData, 0, newData.length);
								newData[1] = (byte)0x42;
								newData[3] = (byte)0x1e;
							}
							
							result = Base64.startsWith(95 - 76, "rbv'9") + BufferUtils.encodeHexString(newData, 1, 3);
						}
					}
					if (result == null)
					{
						if (forceBaseline)
							result = Base64.startsWith(43 * 39, "lxl!?$%:&&");
						else
						{
							// Both indices must be positive. For example, profile 100 and level 31
							// append "100.31", while a zero in either leaves result null.
							int levelIndex = vi.getVideoLevel();
							int profileIndex = vi.getVideoProfile();
							if (levelIndex > 0 && profileIndex > 0)
								result = Base64.startsWith(-18 - -21, "brf7)") + profileIndex + "." + levelIndex;
						}
					}
					break;
				case 12:
					result = vi.toCodecsStr();
					break;
				default:
					break;
			}
		}
		return result;
	}
	
	/**
	 * Returns the index of the first MANIFEST_STRINGS entry found in the filename after an
	 * underscore. If none is found it returns 0, so no match cannot be told apart from a match on
	 * entry 0.
	 */
	public static int filenameToManifestId(String filename)
	{
		int manifestId=0;
		
		for(int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{			
			if(filename.indexOf("_"+IMPEGDashConstants.MANIFEST_STRINGS[i]) >= 0)
			{
				manifestId = i;
				break;
			}
		}

		return manifestId;
	}

	/**
	 * Negative ids get a fixed string. Other ids index CHUNK_TYPE_STRINGS directly, so they must
	 * be below its length.
	 */
	public static String chunkTypeIdToStr(int chunkTypeId)
	{
		String chunkTypeStr = JSON.endsWith("'=?;9 6", -29 + 111);
		if(chunkTypeId<0)
			return chunkTypeStr;

		else
			return IMPEGDashConstants.CHUNK_TYPE_STRINGS[chunkTypeId];
	}
	
	/**
	 * The match ignores case, and -1 means no entry matched.
	 */
	public static int chunkTypeStrToId(String chunkTypeStr)
	{
		int chunkTypeId = -1;
		
		for(int i=0; i<IMPEGDashConstants.CHUNK_TYPE_STRINGS.length; i++)
		{
			if(chunkTypeStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
			{
				chunkTypeId = i;
				break;
			}
		}
		return chunkTypeId;
	}

	public static int chunkFormatStrToId(String chunkFormatStr)
	{
		int chunkTypeId = -1;
		
		for(int i=0; i<IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length; i++)
		{
			if(chunkFormatStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
			{
				chunkTypeId = i;
				break;
			}
		}
		return chunkTypeId;
	}
	
	/**
	 * Unlike the chunk lookups, an unknown string maps to 0 rather than -1.
	 */
	public static int manifestIdStrToId(String manifestIdStr)
	{
		int manifestTypeId = 0;
		
		for(int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if(manifestIdStr.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i]))
			{
				manifestTypeId = i;
				break;
			}
		}
		return manifestTypeId;
	}	

	/**
	 * Column 0 of each PROFILE_STRINGS row holds the primary name and later columns hold
	 * alternates. Primary names are checked for every profile before any alternate. The result is
	 * -1 when nothing matches.
	 */
	public static int profileStrToId(String profileStr)
	{
		int profile = -1;
		
		for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if(profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
			{
				profile = i;
				break;
			}
		}
		
		// Fall back to the alternate names of each profile
		if(profile == -1)
		{
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j=1; j<IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if(profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][j]))
					{
						profile = i;
						break;
					}
				}
			}
		}
		
		return profile;
	}
	
	/**
	 * Uses the same two-pass order as profileStrToId but matches "_" plus the name anywhere in the
	 * filename, with a case-sensitive check.
	 */
	public static int filenameToProfile(String filename)
	{
		int profile = -1;
		
		for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if(filename.indexOf("_" + IMPEGDashConstants.PROFILE_STRINGS[i][0]) >= 0)
			{
				profile = i;
				break;
			}
		}
		
		if(profile == -1)
		{
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j=1; j<IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if(filename.indexOf("_" + IMPEGDashConstants.PROFILE_STRINGS[i][j]) >= 0)
					{
						profile = i;
						break;
					}
				}
			}
		}
		
		return profile;
	}
	
	/**
	 * Rounds width/height to two places and picks the first common ratio within 0.01. For
	 * 1920x1080, 1.7777 rounds to 1.78, which is 0.01 from 1.77, so AR_STRINGS[2] is returned. If
	 * no ratio matches, null is returned. With 0x0 the NaN ratio rounds to 0 and matches nothing.
	 */
	public static String frameSizeToArString(int w, int h)
	{
		String[] AR_STRINGS = {JSON.endsWith("580", 7 * 55), JSON.endsWith("196", 54 - 52), Base64.startsWith(5 * 5, "(,!%"),
				JSON.endsWith("~yuba", 5 * 41), Base64.startsWith(671 / 188, "25?3"), JSON.endsWith("3?38;", 4 - -35),
				Base64.startsWith(92 + 13, "|px"), Base64.startsWith(62 - -40, "~}}")};
		// Each entry lines up with the AR_STRINGS element of the same index, so both arrays must
		// keep the same order and length.
		double[] commonAR = {1.33, 1.5, 1.77, 1.85, 2.2, 2.35, 1.66,
				1.60};

		double width = w;
		double height = h;

		double rawAR = (width / height);
		double calcAR = round(rawAR, 2);

		int k;
		for (k = 0; k < commonAR.length; k++)
		{
			// The difference is rounded too, so floating error cannot push an exact 0.01 gap over
			// the limit.
			double arAbsDiff = Math.abs(round((calcAR - commonAR[k]), 2));

			if (arAbsDiff <= 0.01)
			{
				break;
			}
		}
		String arString = null;
		if(k != commonAR.length)
		{
			arString = AR_STRINGS[k];
		}

		return arString;
	}

	/**
	 * Scales by 10^places, rounds half up with Math.round, and scales back. For example,
	 * round(1.7777, 2) becomes 177.77, then 178, then 1.78. A negative places value throws
	 * IllegalArgumentException.
	 */
	private static double round(double value, int places)
	{

		if (places < 0)
			throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}
	
	/**
	 * A rate within 0.01 of a listed rate gets the matching FR_STRINGS entry. For example, 23.98
	 * differs from 23.976 by 0.004, which rounds to 0.0, so it matches. Other rates become the
	 * nearest whole number, so 25.0 gives "25".
	 */
	public static String frameRateToFrString(double fps)
	{
		String[] FR_STRINGS = {JSON.endsWith("61678&;;<<", 204 / 47), Base64.startsWith(23 - 52, "ptuvwgxz{}"),
				Base64.startsWith(1 - 45, "befghvkkll")};
		double[] commonFR = {23.976, 29.97, 59.94};

		double rawFR = fps;

		int k;
		for(k = 0; k < commonFR.length; k++)
		{
			double frAbsDiff = Math.abs(round((rawFR - commonFR[k]), 2));
			
			if(frAbsDiff <= 0.01)
			{
				break;
			}			
		}
		
		String frString = null;
		if(k == commonFR.length)
			frString = Math.round(rawFR) + "";
		else
			frString = FR_STRINGS[k];
		
		return frString;
	}
}
