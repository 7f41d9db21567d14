/*
 * Supplies AMF captions by language, either whole or for a time range.
 */
package com.lanteza.wms.timedtext.amf;

public interface ITimedTextProviderAMF
{
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId);
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime);
}
