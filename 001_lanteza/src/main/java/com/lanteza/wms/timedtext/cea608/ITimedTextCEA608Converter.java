/*
 * Converts the timed text entries of one language of a representation into CEA-608 caption command
 * sequences; init receives the timed text context before any conversion.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

public interface ITimedTextCEA608Converter
{
	public void init(ITimedTextContext ctx);
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> timedTextEntries);
}
