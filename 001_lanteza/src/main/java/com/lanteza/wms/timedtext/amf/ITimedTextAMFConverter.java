/*
 * Converts generic caption entries of one language into a raw list of AMF caption objects; init
 * must be given the context before converting.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextAMFConverter
{
	public void init(ITimedTextContext ctx);
	@SuppressWarnings("rawtypes")
	public List convertTimedTextToAMF(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> timedTextEntries);
}
