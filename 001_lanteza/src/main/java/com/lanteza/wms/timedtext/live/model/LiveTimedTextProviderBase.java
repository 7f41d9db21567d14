/*
 * Keeps the captions that arrive with a live stream in a TimedTextRepresentation, one rendition
 * per language. init stores the name, the item, its source type and the live context. Subclasses
 * override the empty ingest hooks and add entries through addGenericCaption, readers take them
 * with getGenericCaptions, and purgeCaptions drops entries older than a timecode.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.amf.TimedTextToAMFConverter;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.webvtt.TimedTextToWebVTTConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of the live timed text providers: keeps the captions that arrive with a live stream, by
 * language, until the packetizer purges them.
 */
public abstract class LiveTimedTextProviderBase implements ILiveTimedTextProvider
{
	protected String name = null;
	protected LiveTimedTextProviderItem item = null;
	protected String sourceType = null;
	protected TimedTextLiveContext ctx = null;
	protected String contextStr = null;

	/**
	 * The default locale's three-letter ISO 639 code, reported when no language has arrived yet.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected int undefinedTrackID = 99;
	protected String converterAMFClass = TimedTextToAMFConverter.class.getName();
	protected String converterWebVTTClass = TimedTextToWebVTTConverter.class.getName();
	protected int maximumCaptionDuration = 5000;

	protected TimedTextRepresentation timedText = new TimedTextRepresentation("live");

	@Override
	public void init(String providerName, LiveTimedTextProviderItem providerItem, TimedTextLiveContext liveContext)
	{
		this.name = providerName;
		this.item = providerItem;
		this.sourceType = providerItem == null ? null : providerItem.getSourceType();
		this.ctx = liveContext;
	}

	@Override
	public void onIngestAVPacket(AMFPacket amfPacket)
	{
	}

	@Override
	public void onIngestDataPacket(AMFPacket amfPacket)
	{
	}

	public TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}

	@Override
	public boolean supportsInterface(Class<?> interfaceClass)
	{
		// True when this object implements or extends interfaceClass; null gives false.
		return interfaceClass != null && interfaceClass.isInstance(this);
	}

	@Override
	public List<String> getExpectedLanguages()
	{
		List<String> languages = timedText.getLanguageKeys();
		// With no languages yet the undefined language is added, so at least one language is
		// reported.
		if (languages.isEmpty())
			languages.add(undefinedLanguageId);
		return languages;
	}

	protected void addGenericCaption(String languageId, TimedTextEntry entry)
	{
		// The lock makes the lookup, the creation of a missing rendition and the add one step, so
		// two threads adding to a new language do not both create a rendition for it.
		synchronized (timedText.getLock())
		{
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(languageId);
			if (rendition == null)
			{
				rendition = new TimedTextLanguageRendition(languageId);
				timedText.addLanguageRendition(languageId, rendition);
			}
			rendition.addTimedText(entry);
		}
	}

	protected List<TimedTextEntry> getGenericCaptions(String languageId)
	{
		TimedTextLanguageRendition rendition = timedText.getLanguageRendition(languageId);
		// A missing language gives a new empty list, never null.
		return rendition == null ? new ArrayList<TimedTextEntry>() : rendition.getTimedText();
	}

	protected List<TimedTextEntry> getGenericCaptions(String languageId, long startTime, long endTime)
	{
		TimedTextLanguageRendition rendition = timedText.getLanguageRendition(languageId);
		return rendition == null ? new ArrayList<TimedTextEntry>() : rendition.getTimedText(startTime, endTime);
	}

	@Override
	public void purgeCaptions(long timecode)
	{
		// Each language's rendition drops its entries before timecode; languages without a
		// rendition are skipped.
		for (String languageId : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(languageId);
			if (rendition != null)
				rendition.removeTimedTextBefore(timecode);
		}
	}
}
