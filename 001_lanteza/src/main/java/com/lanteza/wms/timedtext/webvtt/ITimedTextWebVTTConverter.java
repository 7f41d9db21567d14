/*
 * Declares a converter that init sets up from a timed text context and that then turns caption
 * entries into a raw list of WebVTT cues.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextWebVTTConverter
{
	public void init(ITimedTextContext ctx);
	/**
	 * TimedTextWebVTTDataSet casts each element of this list to TimedTextWebVTT.
	 */
	@SuppressWarnings("rawtypes")
	public List convertTimedTextToWebVTT(TimedTextRepresentation timedText, String cueId, List<TimedTextEntry> timedTextEntries);
}
