package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

/**
 * A caption as it is sent over RTMP or HDS: a data message of type textType that carries the
 * text and its language.
 */
public class TimedTextAMF extends TimedTextEntry
{
	protected String languageId = null;
	protected String textType = null;

	public TimedTextAMF(long startTime, long endTime, String text, String languageId, String textType)
	{
		super(startTime, endTime, text);
		this.languageId = languageId;
		this.textType = textType;
	}

	public String getLanguageId()
	{
		return languageId;
	}

	public String getTextType()
	{
		return textType;
	}

	@Override
	public String toString()
	{
		return "{TimedTextAMF: startTime:" + startTime + " endTime:" + endTime + " languageId:" + languageId + " textType:" + textType + " text:" + text + "}";
	}
}
