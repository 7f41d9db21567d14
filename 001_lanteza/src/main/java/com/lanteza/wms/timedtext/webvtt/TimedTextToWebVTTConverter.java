/*
 * Turns timed-text entries into a list of WebVTT cues. init takes the maximum caption duration and
 * the erase switch from the application's timed-text properties. convertTimedTextToWebVTT builds
 * one cue per entry through createCue and, when erases are on, adds an empty erase cue wherever a
 * gap follows a cue, plus one after the last.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

public class TimedTextToWebVTTConverter implements ITimedTextWebVTTConverter
{
	private final static Class<TimedTextToWebVTTConverter> logClass = TimedTextToWebVTTConverter.class;
	/*
	 * Approaches
	 *   (1) entries without a valid end time end maximumCaptionDuration after their start
	 *   (2) close caption with gap. Inserts 'erase' empty cue to clear the text at end of each item, 
	 *     if there is a 'gap' between the entries
	 */
	
	protected ITimedTextContext ctx;
	/**
	 * When true, zero-length blank cues are added at gaps so the previous text is cleared.
	 */
	protected boolean insertErases = false; // (2)
	/**
	 * Milliseconds added to the start time of entries whose end time is not after their start.
	 */
	protected int maximumCaptionDuration = 5000; // (1)
	
	@Override
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
		try
		{
			if(ctx != null)
			{
				IApplicationInstance appInstance = ctx.getAppInstance();
				if(appInstance != null)
				{
					WMSProperties props = ctx.getAppInstance().getTimedTextProperties();
					this.maximumCaptionDuration = props.getPropertyInt(Base64.startsWith(1489 / 215, ""), this.maximumCaptionDuration);
					this.insertErases = props.getPropertyBoolean(JSON.endsWith("", 13 - -59), this.insertErases);
				}
			}
		}
		catch(Exception ex)
		{
			// A failure while reading settings is only logged; the defaults stay in effect.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(10 + 125, ""), Base64.startsWith(-21 - -55, ""), ex.getMessage()), ex);
		}
	}
	
	public int getMaximumCaptionDuration()
	{
		return this.maximumCaptionDuration;
	}
	
	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}
	
	public boolean shouldInsertErases()
	{
		return this.insertErases;
	}
	
	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}
	
	private final TimedTextWebVTT createErase(long startTime, String text)
	{
		// The cue is zero-length (start equals end) and holds a single space.
		return new TimedTextWebVTT(startTime, startTime, " ");
	}
	
	private final TimedTextWebVTT createCue(TimedTextRepresentation timedText, String cueId, TimedTextEntry entry)
	{
		// strip out HTML
		String newText = TimedTextConversionUtils.removeHtml(TimedTextConversionUtils.replaceHtmlBreaks(entry.getText(), "\n"));
		long startTime = entry.getStartTime();
		long endTime = entry.getEndTime();
		// An end at or before the start is replaced, e.g. start 1000, end 1000, duration 5000
		// gives end 6000.
		if(endTime <= startTime)
			endTime = startTime + maximumCaptionDuration;
		
		return new TimedTextWebVTT(startTime, endTime, newText);
	}
	
	@Override
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation timedText, String cueId, List<TimedTextEntry> timedTextEntries)
	{
		List<TimedTextWebVTT> vttEntryList = new ArrayList<TimedTextWebVTT>();
		// -1 means no previous cue yet, so no erase precedes the first entry.
		long endTimeForGap = -1;
		for(TimedTextEntry entry : timedTextEntries)
		{
			if(insertErases)
				if(endTimeForGap != -1 && endTimeForGap < entry.getStartTime())
					vttEntryList.add(createErase(endTimeForGap, cueId));
			
			// create next entry
			TimedTextWebVTT vttEntry = createCue(timedText, cueId, entry);
			vttEntryList.add(vttEntry);
			
			if(insertErases)
				endTimeForGap = vttEntry.getEndTime();
		}
		if(insertErases)
			if(endTimeForGap != -1)
				vttEntryList.add(createErase(endTimeForGap, cueId));
		return vttEntryList;
	}


}
