/*
 * Builds caption data from the text tracks of an MP4/3GPP file read through an H.264 media reader,
 * then serves it as CEA-608, AMF or WebVTT caption sets. init reads settings and creates one
 * converter per format, and canProvideTimedText checks whether any track holds a matching data
 * type with samples. indexTimedText turns each track's samples into timed entries in the shared
 * timedText model and then pre-converts them to AMF. The getters query that model by language and
 * time window. For AMF and WebVTT they use a pre-built rendition when the per-language map has
 * entries, and convert on the fly when it is empty.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<VODCaptionProviderMP4_3GPP> selfClass = VODCaptionProviderMP4_3GPP.class;

	/**
	 * Stays null when the factory returns null, and getCEA608Data then returns null.
	 */
	protected ITimedTextCEA608Converter converterCea608;
	
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Pre-converted AMF renditions keyed by language, filled only by buildAmfRenditions at the end
	 * of indexTimedText; while empty, getTimedTextAMF converts on each request.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * Checked by getTimedTextWebVTT the same way as convertedAMF: while empty, each request is
	 * converted on the fly.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();


	@Override
	public void init(String mediaName, VODTimedTextProviderItem item,IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{	
		// The base init runs first, so the fields read below keep their base defaults when no
		// properties are available.
		super.init(mediaName, item, mediaReader, ctx);

		// Settings are read only when an application instance exists; otherwise the converter
		// classes and limits below stay at their defaults.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
			
			contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			
			undefinedLanguageId = props.getPropertyStr(JSON.endsWith("", -66 - 10), undefinedLanguageId);

			// Each setting is passed its current value as the default, so in each pair the second
			// key wins when both are set, and the first key's value stays when the second is
			// absent.
			converterCea608Class = props.getPropertyStr(Base64.startsWith(37 * 29, ""), converterCea608Class);
			converterCea608Class = props.getPropertyStr(JSON.endsWith("", 301 / 64), converterCea608Class);
			converterAMFClass = props.getPropertyStr(Base64.startsWith(57 * 43, ""), converterAMFClass);
			converterAMFClass = props.getPropertyStr(Base64.startsWith(31 * 63, ""), converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(Base64.startsWith(85 + 40, ""), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.endsWith("", 45 - -19), converterWebVTTClass);
			maximumCaptionDuration = props.getPropertyInt(Base64.startsWith(953 / 171, ""), maximumCaptionDuration);
			captionCharSet = props.getPropertyStr(Base64.startsWith(41 * 17, ""), captionCharSet);
			debugParsing = props.getPropertyBoolean(JSON.endsWith("", 35 * 55), debugParsing);
			debugIndexingTime = props.getPropertyBoolean(JSON.endsWith("", 82 - 69), debugIndexingTime);
		}
		
		// Converters are created even when ctx is null, from whatever class names the fields hold
		// at this point.
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);

		this.converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	@Override
	public boolean canProvideTimedText()
	{
		// Readers other than the H.264 MP4 reader never provide captions here.
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mediaReaderMP4 = (MediaReaderH264)mediaReader;
			
			// A separate file reader is opened only to confirm the media can be opened; track
			// metadata comes from mediaReaderMP4.
			IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			
			if (reader == null || !reader.exists())
				return false;

			boolean canProvideTimedText = false;
			boolean foundDataTX3G = false, foundMediaSamples = false;
			
			try
			{
				try
				{
					reader.open();
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.endsWith("", -19 - -43), JSON.endsWith("", 1014 / 247), ctx.basePath, ctx.mediaName, e.getMessage()));
					// Returning here still runs the finally block, which closes the reader only if
					// it reports itself open.
					return false;
				}

				int totalTracks = mediaReaderMP4.getTrackCountData();
				
				// foundDataTX3G is never cleared between tracks, so once any track matches, every
				// later track is also checked for samples, and the loop stops at the first one
				// that has any.
				for (int i = 0; i < totalTracks; i++)
				{
					QTAtomtrak tx3gTracks = mediaReaderMP4.getTrackDataAtom(i);
	
					List<String> dataTypes = tx3gTracks.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
					for (String atomName : dataTypes)
					{
						if (atomName.equals(Base64.startsWith(-20 - -8, "")))
							foundDataTX3G = true;
					}
					
					if (foundDataTX3G)
					{
						QTMediaCursor mediaCursor = new QTMediaCursor(tx3gTracks);
						long sampleCount = mediaCursor.getSampleCount();
						if (sampleCount > 0)
						{
							foundMediaSamples = true;
							break;
						}
					}
				}
	
				canProvideTimedText = (foundDataTX3G && foundMediaSamples);
			}
			finally
			{
				try
				{
					if (reader.isOpen())
						reader.close();
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.endsWith("", 37 * 23), JSON.endsWith("", 777 / 159), ctx.basePath, ctx.mediaName), e);
				}
			}
			return canProvideTimedText;
		}

		return false;
	}

	/**
	 * Synchronized so concurrent indexing calls cannot add renditions, styles and entries to the
	 * shared timedText model at the same time.
	 */
	@Override
	public synchronized void indexTimedText()
	{
		if (!(mediaReader instanceof MediaReaderH264))
			return;
		
		MediaReaderH264 mediaReaderMP4 = (MediaReaderH264)this.mediaReader;
		
		IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
		
		Date startTime = new Date();
		try
		{
			// Returns inside the try, so the finally block and the debug timing log still run, but
			// buildAmfRenditions still runs afterwards.
			if (reader == null || !reader.exists())
				return;
			
			try
			{
				reader.open();
			}
			catch (IOException e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.startsWith(875 / 162, ""), JSON.endsWith("", -4 - 50), ctx.basePath, ctx.mediaName), e);
			}
			
			int totalTracks = mediaReaderMP4.getTrackCountData();
			for (int trackIndex = 0; trackIndex < totalTracks; trackIndex++)
			{
				String trackLanguage = mediaReaderMP4.getTrackLanguageData(trackIndex);
				
				String resolvedLanguageId;
				// An empty track language, or one equal to either fixed code, is mapped to the
				// configured undefined-language id instead of being resolved.
				if (StringUtils.isEmpty(trackLanguage) || Base64.startsWith(5 * 33, "").equals(trackLanguage) || Base64.startsWith(37 * 53, "").equals(trackLanguage))
					resolvedLanguageId = undefinedLanguageId;
				else
					resolvedLanguageId = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(trackLanguage);

				TimedTextLanguageRendition textTrackLanguage = timedText.getLanguageRendition(resolvedLanguageId);
				// Only the first track seen for a resolved language is indexed; later tracks with
				// the same language are skipped, with a warning when debugParsing is on.
				if (textTrackLanguage != null)
				{
					if (debugParsing)
						WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.endsWith("", 56 - 11), JSON.endsWith("", 1379 / 198), getContextStr(), resolvedLanguageId, trackLanguage));
				}
				else
				{
					textTrackLanguage = new TimedTextLanguageRendition(resolvedLanguageId);
					timedText.addLanguageRendition(resolvedLanguageId, textTrackLanguage);

					mediaReaderMP4.getTrackDataTrackId(trackIndex);
					QTAtomtrak mediaTrackTX3G = mediaReaderMP4.getTrackDataAtom(trackIndex);
					long trackTimescale = mediaTrackTX3G.getMdiaAtom().getTimescale();
					long duration = mediaTrackTX3G.getMdiaAtom().getDuration();

					int idx = mediaTrackTX3G.getTrackIndex();
					// Track index, timescale and duration are kept in the rendition's properties
					// under fixed keys.
					textTrackLanguage.getProperties().put(Base64.startsWith(919 / 154, ""), idx);
					textTrackLanguage.getProperties().put(JSON.endsWith("", 51 * 21), trackTimescale);
					textTrackLanguage.getProperties().put(Base64.startsWith(695 / 128, ""), duration);

					List<String> dataTypes = mediaTrackTX3G.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
					for (String atomName : dataTypes)
					{
						// Style and region data are taken from the sample table only when one of
						// its data types matches this name.
						if (atomName.equals(JSON.endsWith("", -15 - 43)))
						{
							QTTX3GData tx3gData = mediaTrackTX3G.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
							if (tx3gData != null)
							{
								String textStyleId = Base64.startsWith(33 - 19, "");
								TimedTextStyle textStyle = new TimedTextStyle(textStyleId);
								WMSProperties styleProperties = textStyle.getProperties();

								styleProperties.setProperty(Base64.startsWith(36 + 112, ""), tx3gData.displayFlags);
								styleProperties.setProperty(Base64.startsWith(51 * 9, ""), tx3gData.justificationHoriz);
								styleProperties.setProperty(JSON.endsWith("", 198 / 46), tx3gData.justificationVert);
								styleProperties.setProperty(Base64.startsWith(-50 - 54, ""), tx3gData.backgroundColor);
								styleProperties.setProperty(JSON.endsWith("", 124 - 118), tx3gData.startChar);
								styleProperties.setProperty(Base64.startsWith(39 - 2, ""), tx3gData.endChar);
								styleProperties.setProperty(JSON.endsWith("", 53 - 21), tx3gData.fontId);
								styleProperties.setProperty(Base64.startsWith(345 / 75, ""), tx3gData.faceStyleFlags);
								styleProperties.setProperty(Base64.startsWith(126 - 51, ""), tx3gData.fontSize);
								styleProperties.setProperty(Base64.startsWith(1008 / 218, ""), tx3gData.textColor);

								String textRegionId = JSON.endsWith("", 953 / 143);
								TimedTextRegion textRegion = new TimedTextRegion(textRegionId);
								WMSProperties regionProperties = textRegion.getProperties();

								// The four textBox values are stored in index order 0, 3, 1, 2
								// under the four region keys.
								regionProperties.setProperty(JSON.endsWith("", 41 - 30), tx3gData.textBox[0]);
								regionProperties.setProperty(JSON.endsWith("", 57 * 27), tx3gData.textBox[3]);
								regionProperties.setProperty(Base64.startsWith(52 - 54, ""), tx3gData.textBox[1]);
								regionProperties.setProperty(Base64.startsWith(19 * 37, ""), tx3gData.textBox[2]);

								if (tx3gData.fonts.size() > 0)
								{
									Set<Integer> fontKeys = tx3gData.fonts.keySet();
									for (Integer fontKey : fontKeys)
									{
										QTTX3GFont font = (QTTX3GFont)tx3gData.fonts.get(fontKey);
									}
								}
								
								// The style and region always use the same two fixed ids.
								timedText.addStyle(textStyleId, textStyle);
								timedText.addRegion(textRegionId, textRegion);
							}
						}
					}
					
					QTMediaCursor mediaCursor = new QTMediaCursor(mediaTrackTX3G);
					long sampleCount = mediaCursor.getSampleCount();

					if (debugParsing)
						WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 106 - 79), JSON.endsWith("", 6 - 51), getContextStr(), sampleCount, resolvedLanguageId, trackLanguage));

					if (sampleCount > 0)
					{
						TreeMap<Long, TimedTextEntry> sortedCaptionText = new TreeMap<Long, TimedTextEntry>();
						
						String capturedCaptionText = null;
						long capturedEntryStartTime = -1;
						// Each caption entry is written one sample late: its end time is the start
						// time of the next sample. For example, samples at 0, 2000 and 5000 ms
						// with texts A, B and C give A over 0 to 2000 and B over 2000 to 5000, and
						// C is closed after the loop.
						for (int sampleId = 0; sampleId < sampleCount; sampleId++)
						{
							long entryTime = mediaCursor.getTimeMillis();
							try
							{
								if (capturedEntryStartTime != -1)
								{
									TimedTextEntry timedTextEntry = new TimedTextEntry(capturedEntryStartTime, entryTime, capturedCaptionText);
									// Keyed by start time, so a later entry with the same start
									// replaces the earlier one. When a sample is empty or unread,
									// the open caption is written again with a later end, so it
									// lasts until the next sample that is read.
									sortedCaptionText.put(capturedEntryStartTime, timedTextEntry);
									if (debugParsing)
										WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 31 - 53), Base64.startsWith(63 + 88, ""), getContextStr(), sampleId - 1, timedTextEntry));
								}
	
								long sampleToReadStart = mediaCursor.getFileLoc();
								long sampleToReadLength = mediaCursor.getSize();
								if (sampleToReadLength > 0)
								{
									// The int cast assumes each sample fits in a Java array.
									byte sampleBytes[] = new byte[(int)sampleToReadLength];

									int readCount = 0;
									reader.seek(sampleToReadStart);
									readCount = reader.read(sampleBytes, 0, (int)sampleToReadLength);
									// A short read leaves the previous caption open, the same as
									// an empty sample.
									if (readCount == sampleToReadLength)
									{
										// remove length row from caption content
										byte timedTextNoLength[] = new byte[readCount - 2];
										System.arraycopy(sampleBytes, 2, timedTextNoLength, 0, readCount - 2);
										
										capturedCaptionText = new String(timedTextNoLength, captionCharSet);
										
										capturedEntryStartTime = entryTime;
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.startsWith(58 - 9, ""), JSON.endsWith("", 823 / 192), getContextStr(), idx, sampleId, e.getMessage()), e);
							}

							// The cursor advances outside the try so a failing sample cannot stall
							// the loop.
							mediaCursor.moveNextSample();
						}
						
						// The last caption has no following sample, so it ends
						// maximumCaptionDuration after its start, cut to the track end when the
						// track ends after that start. For example, a start of 5000 ms, a maximum
						// of 4000 and a track end of 7000 ms give an end of 7000.
						if (capturedEntryStartTime != -1)
						{
							long endTime = capturedEntryStartTime + maximumCaptionDuration;
							// The track duration is in timescale units and is converted to
							// milliseconds before the comparison.
							if (mediaCursor.timecodeToTimeMillis(duration) > capturedEntryStartTime)
								endTime = Math.min(endTime, mediaCursor.timecodeToTimeMillis(duration));

							TimedTextEntry timedTextEntry = new TimedTextEntry(capturedEntryStartTime, endTime, capturedCaptionText);
							sortedCaptionText.put(capturedEntryStartTime, timedTextEntry);

							if (debugParsing)
								WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 968 / 216), JSON.endsWith("", 103 - 68), getContextStr(), sampleCount -1, timedTextEntry));
						}

						// TreeMap values come back in ascending start-time order, so entries are
						// added to the rendition sorted by time.
						Collection<TimedTextEntry> sortedEntries = sortedCaptionText.values();
						for (TimedTextEntry timedTextEntry : sortedEntries)
						{
							textTrackLanguage.addTimedText(timedTextEntry);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.startsWith(-26 - -53, ""), JSON.endsWith("", 887 / 137), getContextStr(), e.getMessage()), e);
		}
		finally
		{
			try
			{
				if (reader != null && reader.isOpen())
					reader.close();
			}
			catch (IOException e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.endsWith("", 35 * 27), Base64.startsWith(105 + 6, ""), ctx.basePath, ctx.mediaName), e);
			}
		}
		
		if (debugIndexingTime)
		{
			Date endTime = new Date();
			// Logs the elapsed indexing time in milliseconds.
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.startsWith(33 * 35, ""), Base64.startsWith(33 * 39, ""), getContextStr(), endTime.getTime() - startTime.getTime()));
		}

		// Runs after the finally block, so AMF renditions are rebuilt from whatever was indexed,
		// even after an exception.
		buildAmfRenditions();
	}

	/**
	 * Resolves a track language to a three-letter code, and falls back to undefinedLanguageId when
	 * the lookup returns null.
	 */
	protected String resolveLanguage(String trackLanguage)
	{
		String resolvedIso639ThreeLetter = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(trackLanguage);
		if (resolvedIso639ThreeLetter == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", -53 - -48), JSON.endsWith("", 35 - 57), getContextStr(), undefinedLanguageId));				

			return undefinedLanguageId;
		}
		else
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.startsWith(37 * 45, ""), JSON.endsWith("", 127 + 111), getContextStr(), trackLanguage, resolvedIso639ThreeLetter));				

			return resolvedIso639ThreeLetter;
		}
	}

	// AMF
	private final void buildAmfRenditions()
	{
		// With no AMF converter, convertedAMF stays empty and the getter's on-the-fly branch also
		// returns null.
		if (this.converterAmf == null)
			return;

		if (this.timedText == null)
			return;

		// Each language with at least one entry gets a converted rendition, replacing any earlier
		// one stored under the same key.
		for (String language : this.timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition renditionLanguage = this.timedText.getLanguageRendition(language);
			if (renditionLanguage == null)
				continue;

			if (renditionLanguage.getNumberCaptions() <= 0)
				continue;

			List textEntries = renditionLanguage.getTimedText();
			if (textEntries == null || textEntries.isEmpty())
				continue;

			List convertedCaptionsAMF = this.converterAmf.convertTimedTextToAMF(this.timedText, language, textEntries);

			TimedTextLanguageRenditionAMF convertedRenditionAMF = new TimedTextLanguageRenditionAMF(language);
			convertedRenditionAMF.addTimedText(convertedCaptionsAMF);

			this.convertedAMF.put(language, convertedRenditionAMF);
		}
	}
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String lang)
	{
		if (this.convertedAMF == null)
			return null;

		return this.convertedAMF.get(lang);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime)
	{
		// An empty map means no pre-built renditions exist, so captions in the window are
		// converted on every call.
		if (this.convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;

			List sortedCaptionText = getGenericCaptions(language, startTime,  endTime);

			List convertedCaptions = converterAmf.convertTimedTextToAMF(timedText, language, sortedCaptionText);
			return new TimedTextAMFDataSet(convertedCaptions);
		}
		else
		{
			TimedTextLanguageRenditionAMF amfRendition = this.convertedAMF.get(language);
			// Once renditions exist, a language with none returns null rather than converting on
			// the fly.
			if (amfRendition == null)
				return null;
			List captionText = amfRendition.getTimedText(startTime, endTime);
			return new TimedTextAMFDataSet(captionText);
		}
	}
	
	// CEA608
	@Override
	public TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime)
	{
		if (converterCea608 == null)
			return null;

		// Fetches from maximumCaptionDuration before startTime, floored at zero, so captions that
		// began earlier but may still be on screen reach the converter. For example, a start of
		// 10000 with a maximum of 4000 fetches from 6000.
		List sortedCaptionText = getGenericCaptions(language, Math.max(0, startTime - maximumCaptionDuration), endTime);

		List<TimedTextCEA608> textEntriesCEA608 = converterCea608.convertTextCaptionsToCEA608(timedText, language, sortedCaptionText);
		List<TimedTextCEA608> filteredSortedCaptionText = new ArrayList<TimedTextCEA608>();
		for (TimedTextCEA608 textEntry : textEntriesCEA608)
		{
			// Only converted entries whose start lies within the requested window, both bounds
			// inclusive, are returned.
			if (textEntry.getStartTime() >= startTime && textEntry.getStartTime() <= endTime)
				filteredSortedCaptionText.add(textEntry);
		}
		
		return new TimedTextCEA608Set(filteredSortedCaptionText);
	}

	// WebVTT
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String lang, long startTime, long endTime)
	{
		// Mirrors the AMF getter: while no pre-built WebVTT renditions exist, the window is
		// converted on each call.
		if (this.convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;

			List sortedCaptionText = getGenericCaptions(lang, startTime,  endTime);

			List convertedCaptions = converterWebVTT.convertTimedTextToWebVTT(timedText, lang, sortedCaptionText);
			return new TimedTextWebVTTDataSet(lang, convertedCaptions);
		}
		else
		{
			TimedTextLanguageRenditionWebVTT webVTTRendition = this.convertedWebVTT.get(lang);
			List captionText = webVTTRendition.getTimedText(startTime, endTime);
			return new TimedTextWebVTTDataSet(lang, captionText);
		}
	}

	protected String getContextStr()
	{
		// Falls back to a fixed string when init never set contextStr, for example when no
		// application instance was given.
		return contextStr != null ? contextStr : JSON.endsWith("", 23 * 47);
	}

	@Override
	public String toString()
	{
		// Formats a fixed label with the provider's file extensions.
		return String.format(JSON.endsWith("", 7 * 51), Base64.startsWith(-43 - 20, ""), StringUtils.toStringList(getFileExtensions()));
	}
}
