/*
 * A VOD timed text source for a media reader, set up by init, that reports its languages,
 * interfaces and file extensions, indexes its timed text and returns renditions per language.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface IVODTimedTextProvider
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx);
	public String getName();
	public String getSourceType();
	public TimedTextLanguageRendition getLanguageRendition(String languageId);
	public TimedTextRepresentation getTimedTextRepresentation();
	public List<String> getSupportedLanguageIDs();
	public boolean supportsLanguage(String languageId);
	public boolean supportsInterface(Class<?> interfaceClass);
	public boolean supportsFileExtension(String fileExtension);
	public boolean canProvideTimedText();
	public void indexTimedText();
}
