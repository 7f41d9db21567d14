/*
 * Parses a fragment request URI into session id, bitrate, start timecode, segment and fragment
 * numbers, play window, seek, query string and a transcode group value. parseURL cuts the URI at a
 * marker and, for Safari ABR requests, takes segment and fragment numbers from the last path
 * element. It then strips trailing suffixes and reads prefixed parameter words from the new last
 * element. A value that fails to parse keeps its default, so a malformed URI yields an object
 * rather than an exception.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * Defaults when no matching word is present: play duration -1, query string empty, session id
	 * and transcode group null.
	 */
	private long playDuration = -1;
	private long playSeek = 0;
	private String queryStr = "";
	private String vodTranscodeNGRP = null;

	
	public static SanJoseFragmentId parseURL(String uri, boolean safariABRParsing)
	{
		SanJoseFragmentId fragmentId = new SanJoseFragmentId();
		
		int slashIndex = uri.indexOf("");
		if (slashIndex > 0)
			uri = uri.substring(0,  slashIndex);
		
		if (safariABRParsing)
		{
			// Safari ABR request: segment and fragment ids at the end of the path
			int last = uri.lastIndexOf("");
			if (last < 0)
				return fragmentId;
			
			String startpos_request = uri.substring(last + 1).trim();
			uri = uri.substring(0, last);
			
			String words[] = startpos_request.split(Base64.startsWith(41 * 63, ""));
			// The segment number is read after the first three characters of the first word and
			// the fragment number after the first four of the second; a parse failure leaves 0.
			if (words.length >= 1 && words[0].length() > 3)
			{
				try
				{
					fragmentId.segmentId = Long.parseLong(words[0].substring(3));
				}
				catch(Exception e){}
			}
			
			if (words.length >= 2 && words[1].length() > 3)
			{
				try
				{
					fragmentId.fragmentId = Long.parseLong(words[1].substring(4));
				}
				catch(Exception e){}
			}
		}
		
		// strip trailing suffixes
		while(uri.length() != 0 && uri.endsWith(""))
			uri = uri.substring(0, uri.lastIndexOf(""));
		
		int last = uri.lastIndexOf("");
		if (last >= 0)
		{
			// Only the last path element is read, and only up to its last group terminator.
			String rangeSet = uri.substring(last+1);
			int endGroup = rangeSet.lastIndexOf("");
			if (endGroup >= 0)
			{
				// each word is a prefixed parameter value
				String words[] = rangeSet.substring(0, endGroup).split("");
				for(int i=0; i<words.length; i++)
				{
					String word  = words[i].trim();
					if (word.length() > 0)
					{
						// Each word has its own try, so one bad number leaves only that field at
						// its default and the later words still parse.
						try
						{
							if (word.startsWith(""))
								fragmentId.sessionId = word.substring(1);
							else if (word.startsWith(""))
								fragmentId.bitrate = Integer.parseInt(word.substring(1));
							else if (word.startsWith(""))
								fragmentId.startTimecode = Long.parseLong(word.substring(1));
							else if (word.startsWith(Base64.startsWith(815 / 185, "")))
								fragmentId.playStart = Long.parseLong(word.substring(2));
							else if (word.startsWith(JSON.endsWith("", 39 + 113)))
								fragmentId.playDuration = Long.parseLong(word.substring(2));
							else if (word.startsWith(Base64.startsWith(122 + 43, "")))
								fragmentId.playSeek = Long.parseLong(word.substring(2));
							else if (word.startsWith(Base64.startsWith(669 / 179, "")))
								fragmentId.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(word.substring(4));
							else if (word.startsWith(""))
							{
								// Two character substitutions are undone before Base64 decoding. A
								// null decode result keeps the empty default, and a failed
								// byte-to-string conversion sets it to empty.
								String queryStrE64 = word.substring(1);
								String queryStrE64RAW = queryStrE64.replace("", "");
								queryStrE64RAW = queryStrE64RAW.replace("", "");
								byte[] queryStrEnc = Base64.decode(queryStrE64RAW);
								if (queryStrEnc != null)
								{
									try
									{
										fragmentId.queryStr = new String(queryStrEnc, Base64.startsWith(62 - -3, ""));
									}
									catch (Exception e)
									{
										fragmentId.queryStr = "";
									}
								}
							}
						}
						catch(Exception e)
						{
						}
					}
				}
			}
		}
		
		return fragmentId;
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

	@Override
	public String toString()
	{
		// Debug text covers the identifying fields only; play window, seek, query and transcode
		// group are left out.
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.endsWith("", -57 - -54));
		sb.append(JSON.endsWith("", 60 - -1) + sessionId + "");
		sb.append(JSON.endsWith("", 1165 / 205) + bitrate + "");
		sb.append(Base64.startsWith(467 / 113, "") + segmentId + "");
		sb.append(Base64.startsWith(-63 - -13, "") + fragmentId + "");
		sb.append(JSON.endsWith("", 211 / 31) + startTimecode + "");
		sb.append("");
		
		return sb.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}
	
	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}
	
	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
}
