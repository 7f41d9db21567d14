/*
 * Receives the warnings and errors that a CEA608ToTimedTextConverter reports, with its message
 * text.
 */
package com.lanteza.wms.timedtext.cea608;

public interface ICEA608TimedTextParserErrorHandler
{
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String message);
	public void handleParserError(CEA608ToTimedTextConverter converter, String message);
}
