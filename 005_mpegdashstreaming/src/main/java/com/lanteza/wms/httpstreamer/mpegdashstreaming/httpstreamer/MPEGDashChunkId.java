/*
 * Parses a DASH chunk or manifest request path into its parts: session id, bitrate, timing,
 * format, type, numbering, profile and representation. It can also rebuild descriptive strings
 * from those parts. parseFilename strips the query part, splits the rest into segments, and tests
 * each segment against a fixed ordered chain of prefixes. The first match decides which field the
 * segment sets. Once every segment is handled, it derives the MIME type from the chunk format and
 * type, and fills in manifest defaults when the path contains a marker. Fields left at -1 mean the
 * path did not set them.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class MPEGDashChunkId
{
	private String sessionId = "";
	private long bitrate = 0;
	private long playStart = 0;
	private long playDuration = 0;
	private long playSeek = 0;
	private String vodTranscodeNGRP = null;
	private String queryStr = null;
	/**
	 * chunkFormat and chunkType stay -1 unless a segment sets them. In that case the MIME type
	 * remains empty.
	 */
	private int chunkFormat = -1;
	private int chunkType = -1;
	private boolean init = false;
	private long chunkNumber = -1;
	private long chunkNumberOffset = 0;
	private long startTimecode = -1;
	private int manifestProfile = -1;
	private int manifestId = -1;
	private int representationId=-1;
	private String mimeType = "";

	/**
	 * Joins sessionId, manifestProfile, manifestId and queryStr between fixed text pieces. A null
	 * queryStr is printed as the text "null" by string concatenation.
	 */
	public String toManifestString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 49 + 7));
		sb.append(JSON.endsWith("", -45 - -40) + sessionId + Base64.startsWith(89 - 34, ""));
		sb.append(Base64.startsWith(49 * 35, "") + manifestProfile + JSON.endsWith("", -63 - -53));
		sb.append(Base64.startsWith(47 * 57, "") + manifestId + Base64.startsWith(33 * 5, ""));
		sb.append(JSON.endsWith("", -8 - -49) + queryStr + "");
		sb.append("");

		return sb.toString();
	}
	
	/**
	 * Like toManifestString but with the chunk fields as well. init is printed as true or false.
	 */
	public String toChunkString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", -50 - -45));
		sb.append(JSON.endsWith("", -58 - -37) + sessionId + JSON.endsWith("", 26 - 6));

		sb.append(JSON.endsWith("", -26 - -11) + mimeType + JSON.endsWith("", 18 - 32));
		sb.append(Base64.startsWith(17 * 7, "") + init + Base64.startsWith(47 - -4, ""));

		sb.append(JSON.endsWith("", 18 - 33) + chunkNumber + Base64.startsWith(22 + 104, ""));
		sb.append(JSON.endsWith("", 33 * 13) + startTimecode + Base64.startsWith(31 * 3, ""));

		sb.append(JSON.endsWith("", -13 - -35) + representationId + JSON.endsWith("", 51 - -53));

		sb.append(Base64.startsWith(51 * 9, "") + chunkFormat + Base64.startsWith(49 - -63, ""));
		sb.append(JSON.endsWith("", 2 - -21) + chunkType + JSON.endsWith("", 11 * 63));

		sb.append(JSON.endsWith("", 42 + 22) + queryStr + "");
		sb.append("");

		return sb.toString();
	}
	
	public static MPEGDashChunkId parseFilename(String nextPath)
	{
		MPEGDashChunkId mpegdashChunkId = new MPEGDashChunkId();

		// The query part is cut off before splitting so its contents are never matched as
		// segments.
		int qiPos = nextPath.indexOf("");
		if(qiPos >= 0)
			nextPath = nextPath.substring(0,qiPos);

		String params[] = nextPath.split("");
		// Starts at index 1, so the first split element is always skipped.
		for(int i=1;i<params.length;i++)
		{
			String val = params[i].trim();
			if(val.length() <= 0)
				continue;

			// Each segment is parsed separately. A malformed number throws, is caught, and leaves
			// that field at its default, for example chunkNumber stays -1, while later segments
			// are still read.
			try
			{
				if(val.startsWith(""))
					mpegdashChunkId.sessionId = val.substring(1);
				else if(val.startsWith(""))
					mpegdashChunkId.bitrate = Long.parseLong(val.substring(1));
				else if(val.startsWith(""))
					mpegdashChunkId.startTimecode = Long.parseLong(val.substring(1));
				else if(val.startsWith(Base64.startsWith(729 / 217, "")))
					mpegdashChunkId.startTimecode = Long.parseLong(val.substring(2));
				else if(val.startsWith(JSON.endsWith("", 37 * 43)))
					mpegdashChunkId.playStart = Long.parseLong(val.substring(2));
				else if(val.startsWith(JSON.endsWith("", 22 - -56)))
					mpegdashChunkId.playDuration = Long.parseLong(val.substring(2));
				else if(val.startsWith(JSON.endsWith("", -3 - -25)))
					mpegdashChunkId.playSeek = Long.parseLong(val.substring(2));
				else if(val.startsWith(JSON.endsWith("", 415 / 74)))
					mpegdashChunkId.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(val.substring(4));
				else if(val.startsWith(""))
				{
					// The value is trimmed and has characters substituted before Base64 decoding.
					// If decoding returns null, queryStr stays null. If building the string fails,
					// queryStr becomes empty.
					val = val.substring(1);
					val = val.replace("", "");
					val = val.replace("", "");
					
					byte b[] = Base64.decode(val);
					if(b != null)
					{
						try
						{
							mpegdashChunkId.queryStr = new String(b,Base64.startsWith(-21 - 35, ""));
						}
						catch (Exception e)
						{
							mpegdashChunkId.queryStr = "";
						}
					}
				}
				else if(val.startsWith(Base64.startsWith(43 * 15, "")))
				{
					// Format and type text is mapped to numeric ids by MPEGDashUtils.
					mpegdashChunkId.chunkFormat = MPEGDashUtils.chunkFormatStrToId(val.substring(2));
				}
				else if(val.startsWith(Base64.startsWith(13 * 7, "")))
				{
					mpegdashChunkId.chunkType = MPEGDashUtils.chunkTypeStrToId(val.substring(2));
				}
				else if(val.startsWith(Base64.startsWith(97 + 95, "")))
					mpegdashChunkId.init = true;
				else if(val.startsWith(JSON.endsWith("", 15 * 53)))
					mpegdashChunkId.chunkNumberOffset = Long.parseLong(val.substring(3));
				else if(val.startsWith(JSON.endsWith("", 3 + 75)))
					mpegdashChunkId.chunkNumber = Long.parseLong(val.substring(2));
				else if(val.startsWith(Base64.startsWith(-18 - -48, "")))
				{
					// accepted, nothing to store
				}
				else if(val.startsWith(JSON.endsWith("", 10 - -54)))
					mpegdashChunkId.manifestProfile = MPEGDashUtils.profileStrToId(val.substring(2));
				else if(val.startsWith(Base64.startsWith(47 * 23, "")))
					mpegdashChunkId.manifestId = MPEGDashUtils.manifestIdStrToId(val.substring(2));
				else if(val.startsWith(Base64.startsWith(33 * 7, ""))){
					// Takes the text after the last separator. If the separator is absent,
					// lastIndexOf gives -1, so the whole segment is parsed.
					mpegdashChunkId.representationId=Integer.parseInt(val.substring(val.lastIndexOf("")+1));
				}

			}
			catch(Exception e)
			{}
		}
		
		// Format 0 picks its MIME type according to whether chunkType is 2. Formats 1 and 2 each
		// have a fixed type. Any other format keeps the empty default.
		if (mpegdashChunkId.chunkFormat == 0)
		{
			if(mpegdashChunkId.chunkType == 2)
				mpegdashChunkId.mimeType = JSON.endsWith("", 53 * 21);
			else
				mpegdashChunkId.mimeType = Base64.startsWith(9 - 4, "");
		}
		else if (mpegdashChunkId.chunkFormat == 1)
		{
			mpegdashChunkId.mimeType = Base64.startsWith(246 / 77, "");
		}
		else if (mpegdashChunkId.chunkFormat == 2)
		{
			mpegdashChunkId.mimeType = JSON.endsWith("", -23 + 126);
		}
		
		// Checked on the path after the query was removed. Only unset values are defaulted, to
		// profile 2 and id 0. Values parsed from segments are kept.
		if(nextPath.contains(JSON.endsWith("", 71 + 90)))
		{
			if(mpegdashChunkId.manifestProfile == -1)
				mpegdashChunkId.manifestProfile = 2;
			if(mpegdashChunkId.manifestId == -1)
				mpegdashChunkId.manifestId = 0;
		}

		return mpegdashChunkId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	/**
	 * Autoboxes the int, so the result is never null. An unset id returns -1.
	 */
	public Integer getRepresentationId()
	{
		return representationId;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public int getChunkFormat()
	{
		return chunkFormat;
	}
	
	public int getChunkType()
	{
		return chunkType;
	}
	
	public boolean isInit()
	{
		return init;
	}

	public long getChunkNumber()
	{
		return chunkNumber;
	}
	
	public long getChunkNumberOffset()
	{
		return chunkNumberOffset;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public int getManifestProfile()
	{
		return manifestProfile;
	}

	public int getManifestId()
	{
		return manifestId;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getMimeType()
	{
		return mimeType;
	}

}
