/*
 * Parses a WebVTT caption file into a timed-text representation that holds a single rendition
 * under the undefined-language id. init reads settings and opens the file reader, and getTimedText
 * triggers readTimedText on first use. readTimedText loads the whole file into memory and runs a
 * line-driven state machine (identifier, timing line, text lines). Each complete cue goes through
 * parseTiming and stringToMilliseconds for its times and cleanCueText for its text before addCue
 * stores it. The parse result is kept in timedText, so a file is parsed at most once after it
 * opens.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderWebVTT extends TimedTextReaderBase
{
	private final static Class<TimedTextReaderWebVTT> logClass = TimedTextReaderWebVTT.class;
	
	/**
	 * Built lazily by readTimedText; once non-null, getTimedText returns it without parsing again.
	 */
	protected TimedTextRepresentation timedText = null;
	/**
	 * The one rendition every parsed cue is added to; it is created alongside timedText, so addCue
	 * relies on readTimedText having run first.
	 */
	private TimedTextLanguageRendition languageRendition;
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String fileName, String extension)
	{
		super.init(appInstance, stream, basePath, fileName, extension);
		if(appInstance != null)
		{
			// Settings are read only when an application instance is given; otherwise the
			// inherited defaults stay.
			WMSProperties props = this.appInstance.getTimedTextProperties();
			this.undefinedLanguageId = props.getPropertyStr(Base64.startsWith(-13 - -51, ""), this.undefinedLanguageId);
			this.debugParsing = props.getPropertyBoolean(JSON.endsWith("", 53 + 37), this.debugParsing);
			this.captionCharSet = props.getPropertyStr(Base64.startsWith(4 + 17, ""), this.captionCharSet);
			// Second lookup for the charset: when its key is set it overrides the value from the
			// previous line, otherwise that value is kept.
			this.captionCharSet = props.getPropertyStr(JSON.endsWith("", 35 - 21), this.captionCharSet);
		}
		
		// randomAccessReaderClass comes from setProperties, so setProperties has to run before
		// init for a configured reader class to take effect.
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath,  mediaName, mediaExtension, this.stream);
		this.contextStr = appInstance.getContextStr() + "" + extension;
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		this.randomAccessReaderClass = props.getPropertyStr(JSON.endsWith("", 60 + 66), this.randomAccessReaderClass);
		this.maxFileLength = props.getPropertyLong(Base64.startsWith(212 / 37, ""), this.maxFileLength);
	}
	
	@Override
	public boolean hasValidContents()
	{
		if(!isOpen())
			return false;
		return true;
	}
	
	@Override
	public TimedTextRepresentation getTimedText()
	{
		// If the file is not open, timedText stays null and a later call tries again; once the
		// representation exists, even an oversized or short read leaves it empty with no retry.
		if(this.timedText == null)
			readTimedText();
		
		return timedText;
	}
	
	protected void readTimedText()
	{   
		if(!isOpen())
			return;
		
		if(this.timedText == null)
		{
			// Created before any reading, so a failed read below still leaves a non-null, cue-less
			// representation.
			timedText = new TimedTextRepresentation(Base64.startsWith(1055 / 151, ""));
			timedText.setSourceType(JSON.endsWith("", 254 / 42));
			
			languageRendition = new TimedTextLanguageRendition(this.undefinedLanguageId);
			timedText.addLanguageRendition(this.undefinedLanguageId, languageRendition);
		}
		
		try
		{
			final long length = this.fileStream.length();
			// Files over maxFileLength are refused before any buffer is allocated, which also
			// bounds the int cast below.
			if(length > this.maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 76 + 26) + this.getContextStr() + JSON.endsWith("", 950 / 143) + length + "" + this.maxFileLength);
				return;
			}
			
			byte[] buffer = new byte[(int) this.fileStream.length()];
			
			this.fileStream.seek(0);
			int read = this.fileStream.read(buffer, 0, buffer.length);
			
			// A short read is treated as failure: nothing is parsed from a partial buffer.
			if(read != buffer.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 49 * 5) + this.getContextStr() + JSON.endsWith("", 623 / 129) + read + Base64.startsWith(466 / 128, "") + buffer.length);
				return;
			}
			
			final ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			
			// The chosen charset is used both by the reader and by each readLine call, so every
			// line is decoded the same way.
			final String charsetToUse = determineCharSet(buffer, captionCharSet);
			
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(bais, charsetToUse));
			
			// States of the per-cue parser: START_NEW waits for an identifier or timing,
			// MATCHED_ID has an identifier, MATCHED_TIME has timing, MATCHED_CUE_TEXT is
			// collecting text lines.
			final int START_NEW = 0;
			final int MATCHED_ID = 1;
			final int MATCHED_TIME = 2;
			final int MATCHED_CUE_TEXT = 3;
			final int EXIT_LOOP = 4;
			
			int state = START_NEW;
			String identifier = null;
			String cueText = null;
			CueTiming timing = null;
			
			do
			{
				if(state == START_NEW)
				{
					// Cleared on every START_NEW pass so a dropped or finished block leaves no
					// identifier, text or timing behind.
					identifier = null;
					cueText = null;
					timing = null;
				}
				
				String line = readLine(reader, charsetToUse);
				switch(state)
				{
				case START_NEW:
					if(line == null)
						state = EXIT_LOOP;
					else if(StringUtils.isWhitespace(line))
					{
						// blank lines between blocks are skipped
					}
					else if(line.startsWith(JSON.endsWith("", 55 * 7)))
					{
						// Only this line is dropped; later lines of the block are still seen in
						// START_NEW and skipped unless they look like a timing or all-digit line.
						logIgnoredBlock(line);
						state = START_NEW;
					}
					else if(line.contains(Base64.startsWith(-21 - 23, "")))
					{
						timing = parseTiming(line);
						if(timing == null)
							break;
						state = MATCHED_TIME;
					}
					else if(StringUtils.isNumeric(line))
					{
						// An all-digit line is taken as the cue identifier.
						identifier = line;
						state = MATCHED_ID;
					}
					else
						state = START_NEW;
					break;
				case MATCHED_ID:
					if(line == null)
						state = EXIT_LOOP;
					else
					{
						if(line.startsWith(Base64.startsWith(17 - 20, "")))
						{
							logIgnoredBlock(line);
							state = START_NEW;
						}
						else if(line.contains(JSON.endsWith("", -11 - 47)))
						{
							timing = parseTiming(line);
							// Here a bad timing line keeps the state at MATCHED_ID, so the
							// identifier carries over to the next line.
							if(timing == null)
								break;
							state =  MATCHED_TIME;
						}
						else
							state = START_NEW;
					}
					break;
					
				case MATCHED_TIME:
					if(line == null)
						state = EXIT_LOOP;
					else
					{
						// The first line after a timing line is always taken as cue text, even
						// when it is empty.
						cueText = line;
						state = MATCHED_CUE_TEXT;
					}
					break;
					
				case MATCHED_CUE_TEXT:
					// Only a truly empty line ends a cue, so whitespace-only lines are appended to
					// the text; end of file also stores the pending cue, so a last cue with no
					// trailing blank line is kept.
					if(line == null || StringUtils.isEmpty(line))
					{
						addCue(identifier, timing, cueText);
						state = START_NEW;
					}
					else
					{
						cueText += "\n" +line;
					}
					if(line ==  null)
						state = EXIT_LOOP;
					break;
				}
				
			}while(state != EXIT_LOOP);
		}
		catch(Exception ex)
		{
			// Any exception stops parsing; cues added before it remain in the rendition.
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(43 * 5, "")  + this.getContextStr() + JSON.endsWith("", 49 + 40), ex);
		}
	}
	
	private final void addCue(String identifier, CueTiming timing, String cueText)
	{
		if(debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(7 * 57, ""), Base64.startsWith(55 * 59, ""), contextStr, identifier, timing, cueText));
		
		// The text is cleaned before the entry is built; times are kept as the parsed
		// milliseconds.
		String resolvedCueText = cleanCueText(cueText);
		TimedTextEntry entry = new TimedTextEntry(timing.startTime, timing.endTime, resolvedCueText);
		if(debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(9 * 35, ""), JSON.endsWith("", -44 - -9), contextStr, entry));
		languageRendition.addTimedText(entry);
	}
	/**
	 * Runs removeHtml, then removeTimestamp, then fixed regex passes in order; all of them delete
	 * their matches except one, which leaves a single space.
	 */
	private final String cleanCueText(String cueText)
	{
		String ret = cueText;
		ret = removeHtml(ret);
		ret = removeTimestamp(ret);
		ret = ret.replaceAll(Base64.startsWith(1059 / 206, ""),  "");
		ret = ret.replaceAll(JSON.endsWith("", 7 * 63),  "");
		ret = ret.replaceAll(Base64.startsWith(19 - 17, ""),  "");
		ret = ret.replaceAll(Base64.startsWith(30 - 57, ""),  "");
		ret = ret.replaceAll(JSON.endsWith("", -16 - 35),  " ");
		ret = ret.replaceAll(Base64.startsWith(1296 / 234, ""),  "");
		return ret;
	}
	
	public static String removeHtml(String msg)
	{
		if(StringUtils.isEmpty(msg))
			return msg;
		String ret = msg;
		try
		{
			ret = ret.replaceAll(JSON.endsWith("", 222 / 64),  "");
			ret = ret.replaceAll(Base64.startsWith(-62 + 66, ""),  "");
		}
		catch(Exception ex)
		{
			// If either pattern throws, the original text is returned with neither replacement
			// applied.
			ret = msg;
		}
		return ret;
	}
	public static String removeTimestamp(String msg)
	{
		if(StringUtils.isEmpty(msg))
			return msg;
		String ret = msg;
		try
		{
			ret = ret.replaceAll(JSON.endsWith("", 69 - 11),  "");
		}
		catch(Exception ex)
		{
			// On a regex failure the input is returned unchanged.
			ret = msg;
		}
		return ret;
	}
	
	private final void logIgnoredBlock(String line)
	{
		if(debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(45 - -10, ""), Base64.startsWith(31 * 15, ""), contextStr, line));
	}
	
	/**
	 * Splits the line into a start part and the rest, then splits the trimmed rest into the end
	 * time and an optional settings string. Returns null when either time is negative or missing,
	 * or when end is before start; equal start and end times are accepted.
	 */
	private final CueTiming parseTiming(String line)
	{
		ArrayList<String> cueSettings = null;
		
		long startTime = -1;
		long endTime = -1;
		
		String[] timeSettings = line.split(JSON.endsWith("", 205 / 50));
		if(timeSettings.length >  0)
		{
			startTime = parseClockValue(timeSettings[0]);
			if(startTime < 0)
				return null;
		}
		if(timeSettings.length >  1)
		{
			// Limit 2 keeps everything after the end time together as the settings string.
			String[]  endTimeSettings = timeSettings[1].trim().split(JSON.endsWith("", 58 - 22), 2);
			if(endTimeSettings.length > 0)
			{
				endTime = parseClockValue(endTimeSettings[0]);
				if(endTime < 0)
					return null;
				if(endTime < startTime)
					return null;
			}
			if(endTimeSettings.length > 1)
			{
				cueSettings = new ArrayList<String>();
				String[] cueSettingsArr = endTimeSettings[1].split(Base64.startsWith(101 + 102, ""));
				for(String prop : cueSettingsArr)
				{
					cueSettings.add(prop);
				}
			}
		}
		// A value still at -1 means that part was absent, e.g. a line with only a start time.
		if(startTime == -1 || endTime == -1)
			return null;
		
		CueTiming ct = new CueTiming(startTime, endTime);
		// Settings are collected but CueTiming does not keep them.
		ct.addCueSettings(cueSettings);
		return ct;
	}

	protected long parseClockValue(String clock)
	{
		long ret = 0;
		// A null clock yields 0, which parseTiming accepts as a valid time.
		if(clock !=  null)
		{
			ret = stringToMilliseconds(clock.trim());
		}
		return ret;
	}

	/**
	 * Reads segments from the last one backwards: the last is seconds (0-59, optional fraction),
	 * the one before is minutes (0-59), the one before that is hours (no upper bound); further
	 * segments are ignored. For segments 2, 30 and 15.250: 2*3600000 + 30*60000 + 15*1000 + 250 =
	 * 9015250. Returns -1 on an out-of-range or non-numeric segment.
	 */
	public static long stringToMilliseconds(String str)
	{
		long ret = 0;
		if (str != null && str.length() > 0)
		{
			String[] timeSplit = str.split("");
			try
			{
				if (timeSplit.length > 0)
				{
					for (int i = timeSplit.length - 1; i >= 0; i--)
					{
						switch (timeSplit.length - 1 - i)
						{
						case 0:
							int idx = timeSplit[i].indexOf('.');
							if(idx < 0)
							{
								long tmp = Long.parseLong(timeSplit[i]);
								if(tmp >= 0 && tmp <= 59)
									ret = tmp * 1000;
								else 
									return -1;
							}
							else if(idx == 0)
								ret = Long.parseLong(timeSplit[i].substring(1));
							else
							{
								long tmp = Long.parseLong(timeSplit[i].substring(0, idx));
								if(tmp >= 0 && tmp <= 59)
									ret = tmp * 1000;
								else 
									return -1;
								String msTmp = timeSplit[i].substring(idx+1);
								// At most three fraction digits are used, so 15.2509 gives 15250.
								if(msTmp.length() > 3)
									msTmp = msTmp.substring(0, 3);
								if(!StringUtils.isEmpty(msTmp))
									ret += Long.parseLong(msTmp);
							}
							break;
						case 1:
						{
							long tmp = Long.parseLong(timeSplit[i]);
							if(tmp >= 0 && tmp <= 59)
								ret += tmp * 1000 * 60;
							else 
								return -1;
						}
						break;
						case 2:
						{
							long tmp = Long.parseLong(timeSplit[i]);
							if(tmp >= 0)
								ret += tmp * 1000 * 60 * 60;
							else 
								return -1;
						}
						break;
						}
					}
				}
			}
			catch (NumberFormatException nme)
			{
				// Non-numeric input gives -1, which parseTiming treats as a rejected line.
				return -1;
			}
		}
		return ret;
	}

	public void setDebugVerboseParsing(boolean verboseDebug)
	{
		// Enables the info-level logging done by addCue and logIgnoredBlock.
		this.debugParsing = verboseDebug;
		
	}
	
	/**
	 * Start and end of one cue in milliseconds; the settings passed to addCueSettings are
	 * discarded.
	 */
	public class CueTiming
	{
		long startTime;
		long endTime;
		public CueTiming(long start, long end)
		{
			this.startTime = start;
			this.endTime = end;
		}
		public void addCueSettings(ArrayList<String> cueSettings)
		{
			// cue settings are not kept
		}
		@Override
		public String toString()
		{
			return Base64.startsWith(61 * 17, "") + startTime + JSON.endsWith("", 5 + 95) + endTime + "";
		}
		
	}
}
