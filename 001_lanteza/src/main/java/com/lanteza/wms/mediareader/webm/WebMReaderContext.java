/*
 * Carries the listener that WebMReaderParser reports tracks to; it starts as a base listener whose
 * callbacks do nothing, until replaced.
 */
package com.lanteza.wms.mediareader.webm;

public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = new WebMReaderParserNotifyBase();

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
