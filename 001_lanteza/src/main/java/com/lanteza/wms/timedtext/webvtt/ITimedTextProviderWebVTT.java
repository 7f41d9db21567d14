/*
 * Declares a provider that returns a timed text representation and the WebVTT cues of one language
 * between two times.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextProviderWebVTT
{
	public TimedTextRepresentation getTimedTextRepresentation();
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime);
}
