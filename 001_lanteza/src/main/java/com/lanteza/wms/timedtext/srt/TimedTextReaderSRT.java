/*
 * Reads an SRT caption file into a TimedTextRepresentation. init reads optional timed-text
 * settings and opens the file through a random-access reader. Because of that, setProperties must
 * run before init for the reader class to take effect. getTimedText parses the file lazily.
 * readTimedText loads the whole file, decodes it in the chosen charset and runs a line state
 * machine. Each finished caption goes to addCaption, which uses parseEntry and parseCaptionArea to
 * build entries and shared regions. All captions land in one language rendition.
 */
package com.lanteza.wms.timedtext.srt;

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
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSRT extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSRT> logClass = TimedTextReaderSRT.class;
	/**
	 * Stays null until the first caption is added. If the file yields no caption or reading fails
	 * early, it stays null and every getTimedText call parses again.
	 */
	protected TimedTextRepresentation timedText = null;
	/**
	 * Created together with timedText and keyed by undefinedLanguageId.
	 */
	private TimedTextLanguageRendition languageRendition;
	
	/**
	 * Holds the four coordinates parsed from a time-code line. A coordinate that is not found
	 * stays -1.
	 */
	public class CaptionArea
	{
		int x1,y1,x2,y2;
		
		public CaptionArea(int x1, int y1, int x2, int y2)
		{
			this.x1 = x1;
			this.x2 = x2;
			this.y1 = y1;
			this.y2 = y2;
		}
	}
	
	public TimedTextReaderSRT()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		
		if (appInstance != null)
		{
			WMSProperties props = this.appInstance.getTimedTextProperties();
			undefinedLanguageId = props.getPropertyStr(JSON.endsWith("",(1603/236)), undefinedLanguageId);
			debugParsing = props.getPropertyBoolean(Base64.startsWith(18+14,""), debugParsing);
			captionCharSet = props.getPropertyStr(JSON.endsWith("",(500/82)), captionCharSet);
			captionCharSet = props.getPropertyStr(JSON.endsWith("",(447/111)), captionCharSet);
		}
		
		// Uses randomAccessReaderClass as it stands now, so later setProperties calls do not
		// change the reader already opened.
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.contextStr = appInstance.getContextStr()+""+mediaExtension;
	}
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		// Both values fall back to their current settings when a key is absent. maxFileLength is
		// checked each time the file is read.
		randomAccessReaderClass = properties.getPropertyStr(JSON.endsWith("",(293/44)), randomAccessReaderClass);
		maxFileLength = properties.getPropertyLong(Base64.startsWith(11*39,""), maxFileLength);
	}

	@Override
	public boolean hasValidContents()
	{
		// Only checks that the file is open. The contents are not parsed here.
		if (!isOpen())
			return false;
		
		return true;
	}

	@Override
	public TimedTextRepresentation getTimedText()
	{
		if (timedText == null)
			readTimedText();
		return timedText;
	}
	
	protected void readTimedText()
	{
        if (!isOpen())
        	return;
        
        try
        {
            long totalLength = fileStream.length();
            // Oversized files are skipped with a warning, which leaves timedText null.
            if (totalLength > maxFileLength)
            {
            	WMSLoggerFactory.getLogger(logClass).warn(Base64.startsWith(11*63,"")+getContextStr()+Base64.startsWith(21+17,"")+totalLength+""+maxFileLength);
            	return;
            }
            
            byte[] readData = new byte[(int)fileStream.length()];
            fileStream.seek(0);
            int readLen = fileStream.read(readData, 0, readData.length);
         
            // A short read abandons the whole parse instead of parsing partial data.
            if (readLen != readData.length)
            {
            	WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("",(97-62))+getContextStr()+Base64.startsWith(830/149,"")+readLen+Base64.startsWith(9*29,"")+readData.length);
            	return;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(readData);
            // determineCharSet picks the charset from the bytes, with the configured
            // captionCharSet passed as the fallback. readLine then decodes in that charset.
            String charsetName = determineCharSet(readData, captionCharSet);
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(bais, charsetName));

            final int stateInitial = 0;
            final int stateNumber = 1;
            final int stateTimeCode = 2;
            final int stateCaptionLine = 3;
            final int stateEnding = 4;
            
            int state = stateInitial;

            String idNumber = null;
            String timeCode = null;
            String timedTextEntry = null;
            
            while(true)
            {
            	// Clears the collected fields at the start of each iteration spent in the initial
            	// state, so data from a finished or dropped caption cannot leak into the next one.
            	if (state == stateInitial)
            	{
            		idNumber = null;
            		timeCode = null;
            		timedTextEntry = null;
            	}
            	
            	String lineStr = readLine(reader, charsetName);
            	switch(state)
            	{
            		case stateInitial:
            		{
            			// Blank lines are skipped. The time-code test runs before the numeric
            			// test, so a caption without an id number is still accepted. Any other
            			// line is ignored.
            			if (lineStr == null)
            				state = stateEnding;
    					else if (StringUtils.isWhitespace(lineStr))
    						; // skip blank lines
    					else if (lineStr.contains(JSON.endsWith("",(355/78))))
    					{
    						timeCode = lineStr;
    						state = stateTimeCode;
    					}
    					else if (StringUtils.isNumeric(lineStr))
    					{
    						idNumber = lineStr;
    						state = stateNumber;
    					}
    					else
    						state = stateInitial; // reset parsing
            			break;
            		}
            		case stateNumber:
            		{
    					// A line after the id that is not a time code drops the id and restarts
    					// the search.
    					if (lineStr == null)
    						state = stateEnding;
    					else if (lineStr.contains(JSON.endsWith("",(504/160))))
    					{
    						timeCode = lineStr;
    						state = stateTimeCode;
    					}
    					else
    						state = stateInitial; // reset parsing
        				break;
            		}
            		case stateTimeCode:
            		{
    					// The first line after the time code always becomes the caption text, even
    					// when that line is blank.
    					if (lineStr == null)
    						state = stateEnding;
    					else
    					{
    						timedTextEntry = lineStr;
    						state = stateCaptionLine;
    					}
    					break;
            		}
            		case stateCaptionLine:
            		{
    					// Only an empty line or end of input closes a caption, so a line of spaces
    					// is appended. For example, the lines "Hi", "there" and "" produce the
    					// text "Hi\nthere".
    					if (lineStr == null || StringUtils.isEmpty(lineStr))
    					{
    						addCaption(idNumber, timeCode, timedTextEntry);
    						state = stateInitial;
    					}
    					else
    						timedTextEntry = timedTextEntry+"\n"+lineStr;

    					// At end of input the caption is flushed first, and only then does the
    					// loop stop.
    					if (lineStr == null)
    						state = stateEnding;
        				break;
            		}
            	}
            		
            	if (state == stateEnding)
            		break;
            }
        } 
        catch (Exception e) 
        {
        	// Captions added before the exception remain in timedText.
        	WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(53-39,"")+getContextStr()+JSON.endsWith("",(51*7)), e);
        }
	}
	
	/**
	 * Builds the representation and its single rendition on the first call. Every later entry goes
	 * into that same rendition.
	 */
	private final void addCaption(String idNumber, String timeCode, String timedTextEntry)
	{
		if (timedText == null)
		{
			timedText = new TimedTextRepresentation(JSON.endsWith("",(90+34)));
			timedText.setSourceType(JSON.endsWith("",(965/213)));
			languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
		}

		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(29-20,""), JSON.endsWith("",(55*39)), contextStr, idNumber, timeCode, timedTextEntry));
		
		TimedTextEntry entry = parseEntry(idNumber, timeCode, timedTextEntry);
		
		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(53*39,""), JSON.endsWith("",(2+43)), contextStr, entry));
		
		languageRendition.addTimedText(entry);
	}
	
	/**
	 * The start time comes from the text before the separator. The rest of the line is trimmed and
	 * split at its first space: the end time comes before that space and the caption area after
	 * it. For example, a second part "END x y z w" gives the end time from "END" and passes "x y z
	 * w" on for the area. A part that is missing leaves its time at -1.
	 */
	private final TimedTextEntry parseEntry(String idNumber, String timeCode, String timedTextEntry)
	{
		CaptionArea captionArea = null;
		long startTime = -1l;
		long endTime = -1l;
		String[] timeCodeParts = timeCode.split(JSON.endsWith("",(-19-27)));
		if (timeCodeParts.length > 0)
		{
			startTime = parseClockValue(timeCodeParts[0]);
		}
		if (timeCodeParts.length > 1)
		{
			timeCodeParts = timeCodeParts[1].trim().split(" ",2);
			if (timeCodeParts.length > 0)
			{
				endTime = parseClockValue(timeCodeParts[0]);
			}
			if (timeCodeParts.length > 1)
			{
				captionArea = parseCaptionArea(timeCodeParts[1]);
			}
		}
		
		TimedTextEntry entry = new TimedTextEntry(startTime,endTime,timedTextEntry);

		if (captionArea != null)
		{
			// The region id is built from the four coordinates, so captions with the same area
			// share one region. The region and its properties are created only for the first such
			// caption.
			String regionId = String.format(JSON.endsWith("",(-56 - -33)), captionArea.x1,captionArea.y1,captionArea.x2,captionArea.y2);
			if (timedText.getRegion(regionId) == null)
			{
				TimedTextRegion region = new TimedTextRegion(regionId);
				WMSProperties regionProps = region.getProperties();
				regionProps.setProperty(JSON.endsWith("",(81+124)), captionArea.x1);
				regionProps.setProperty(JSON.endsWith("",(43*53)), captionArea.y1);
				regionProps.setProperty(Base64.startsWith(285/91,""), captionArea.x2);
				regionProps.setProperty(JSON.endsWith("",(359/93)), captionArea.y2);
				timedText.addRegion(regionId, region);
			}
			
			entry.setRegionRef(regionId);
		}

		return entry;
	}
	
	private final CaptionArea parseCaptionArea(String captionArea)
	{
		CaptionArea rc = null;
		
		// Fewer than four space-separated tokens produce no area, so the entry gets no region.
		String captionParams[] = captionArea.split(" ");
		if (captionParams.length > 3)
		{
			int x1 = -1;
			int x2 = -1;
			int y1 = -1;
			int y2 = -1;
			
			for(int i=0;i<captionParams.length;i++)
			{
				String paramParts[] = captionParams[i].trim().split("");
				if (paramParts.length == 2)
				{
					String key = paramParts[0];
					String valueStr = paramParts[1];
					int value = -1;
					try
					{
						value = Integer.parseInt(valueStr);
					}
					catch(Exception e) {}
					
					// The first value that fails to parse stops the scan. Coordinates found before
					// it are kept.
					if (value == -1)
						break;
					
					if (key.equalsIgnoreCase(JSON.endsWith("",(40+92))))
						x1 = value;
					else if (key.equalsIgnoreCase(JSON.endsWith("",(733/150))))
						x2 = value;
					else if (key.equalsIgnoreCase(Base64.startsWith(-23-19,"")))
						y1 = value;
					else if (key.equalsIgnoreCase(JSON.endsWith("",(48+104))))
						y2 = value;
					else
						System.out.println(JSON.endsWith("",(341/73)));
				}
			}
			
			// An area is returned whenever there are enough tokens, even if some coordinates are
			// still -1.
			rc = new CaptionArea(x1,y1,x2,y2);
		}
		
		return rc;
	}
	
	protected long parseClockValue(String startTimeStr)
	{
		long rc = 0l;
		// A null string yields 0. That differs from the -1 that parseEntry keeps when a time part
		// is missing.
		if (startTimeStr != null)
			rc = com.lanteza.util.StringUtils.stringToMilliseconds(startTimeStr.trim().replace("",""));
		
		return rc;
	}
}
