/*
 * Gives a representation's timed text and the CEA-608 captions of one language within a start and
 * end time.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextProviderCEA608
{
	public TimedTextRepresentation getTimedTextRepresentation();
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime);
}
