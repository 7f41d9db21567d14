/*
 * Coordinates the VOD timed text providers of a media reader: it initializes and indexes them,
 * filters them by supported interface and language, and chooses a provider per caption language
 * for a request.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;
import java.util.Map;

public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface);
	public void initializeTimedTextProviders();
	public void indexTimedText();
	public void setTimedTextProviders(List<IVODTimedTextProvider> providers);
	public List<IVODTimedTextProvider> getTimedTextProviders();
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> supportedInterface);
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> supportedInterface, String languageID);
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest urlRequest, Class<?> supportedInterface);
}
