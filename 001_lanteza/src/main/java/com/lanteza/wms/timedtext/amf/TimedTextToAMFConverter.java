/*
 * Maps each entry one-to-one to an onTextData caption with the same start and end times and the
 * given language. A null entry list gives an empty list, not null.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts generic captions to onTextData captions for RTMP and HDS.
 */
public class TimedTextToAMFConverter implements ITimedTextAMFConverter
{
	public static final String TEXTTYPE_ONTEXTDATA = "onTextData";

	protected ITimedTextContext ctx;

	@Override
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
	}

	@Override
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> timedTextEntries)
	{
		List<TimedTextAMF> amfList = new ArrayList<TimedTextAMF>();
		if (timedTextEntries == null)
			return amfList;
		for (TimedTextEntry entry : timedTextEntries)
		{
			// HTML line breaks become newlines before the remaining markup is removed, so the
			// breaks survive; the reverse order would strip them along with the tags.
			String text = TimedTextConversionUtils.removeHtml(TimedTextConversionUtils.replaceHtmlBreaks(entry.getText(), "\n"));
			amfList.add(new TimedTextAMF(entry.getStartTime(), entry.getEndTime(), text, languageId, TEXTTYPE_ONTEXTDATA));
		}
		return amfList;
	}
}
