/*
 * Serves VOD captions from a TTML-style companion caption file located by the inherited provider
 * logic, converting its generic timed text into CEA-608, AMF or WebVTT. init reads timed-text
 * properties into inherited fields, then builds one converter per format from the configured class
 * names. indexTimedText, for H.264 readers, reads the whole file into timedText and, within the
 * same guarded block, caches AMF renditions per language. Window queries either convert captions
 * fetched through getGenericCaptions on the fly, or slice the AMF cache once indexing has filled
 * it.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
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
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderTTML extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Logger category for indexing errors and timing output of this provider.
	 */
	static final Class<VODCaptionProviderTTML> loggerClass = VODCaptionProviderTTML.class;

	// mapping to converting between timed text and CEA 608
	protected ITimedTextCEA608Converter converterCea608;

	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Per-language AMF renditions built at indexing time; an empty map makes getTimedTextAMF fall
	 * back to converting each window live.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * Read by getTimedTextWebVTT; while empty, every request takes the live conversion path.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	@Override
	public void init(String mediaStreamName, VODTimedTextProviderItem captionRequest, IMediaReader mediaReader, TimedTextMediaReaderContext driverProviderCtx)
	{
		super.init(mediaStreamName, captionRequest, mediaReader, driverProviderCtx);

		mediaReaderType = Base64.startsWith(-44 - -36, "");

		// Configuration is applied only with an application instance; without one the current
		// field values remain and still feed the factories below.
		if(driverProviderCtx != null && driverProviderCtx.appInstance != null)
		{
			WMSProperties tprops = ctx.appInstance.getTimedTextProperties();

			contextStr = driverProviderCtx.appInstance.getContextStr() + "" + driverProviderCtx.mediaName;

			undefinedLanguageId = tprops.getPropertyStr(Base64.startsWith(19 * 15, ""), undefinedLanguageId);

			// The second read of a pair defaults to the first one's result, so a value under the
			// second key overrides one under the first.
			converterCea608Class = tprops.getPropertyStr(Base64.startsWith(436 / 65, ""), converterCea608Class);
			converterCea608Class = tprops.getPropertyStr(Base64.startsWith(27 * 23, ""), converterCea608Class);

			converterAMFClass = tprops.getPropertyStr(JSON.endsWith("", -7 + 88), converterAMFClass);
			converterAMFClass = tprops.getPropertyStr(JSON.endsWith("", 56 - -13), converterAMFClass);

			converterWebVTTClass = tprops.getPropertyStr(JSON.endsWith("", 101 + 122), converterWebVTTClass);
			converterWebVTTClass = tprops.getPropertyStr(Base64.startsWith(-7 - -22, ""), converterWebVTTClass);

			captionPathNamingRule = tprops.getPropertyStr(JSON.endsWith("", -32 - 10), captionPathNamingRule);
			captionFileNamingRule = tprops.getPropertyStr(Base64.startsWith(55 * 15, ""), captionFileNamingRule);
			captionCharSet = tprops.getPropertyStr(Base64.startsWith(364 / 57, ""), captionCharSet);
			// Backward extension, in the same time units as the query bounds, that getCEA608Data
			// adds to its fetch window.
			maximumCaptionDuration = tprops.getPropertyInt(Base64.startsWith(25 * 9, ""), maximumCaptionDuration);
			debugCaptionFileDetermination = tprops.getPropertyBoolean(JSON.endsWith("", 47 * 51), debugCaptionFileDetermination);
			debugCaptionFileDetermination = tprops.getPropertyBoolean(Base64.startsWith(354 / 71, ""), debugCaptionFileDetermination);
			debugIndexingTime = tprops.getPropertyBoolean(JSON.endsWith("", 39 * 15), debugIndexingTime);
		}
		
		// Created after the properties are read so the configured class names apply; a null
		// converter makes the matching getter return null.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(driverProviderCtx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(driverProviderCtx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(driverProviderCtx, converterWebVTTClass);
	}
	
	@Override
	public synchronized void indexTimedText()
	{
		// Non-H.264 readers are skipped, leaving timedText and the cache as they were.
		if (!(mediaReader instanceof MediaReaderH264))
			return;

		// Start time for the optional duration log.
		Date startTime = new Date();

		ITimedTextReader docReader = getCompanionCaptionFile();

		// Without a companion caption file there is nothing to read.
		if (docReader == null)
			return;

		try
		{
			// Skips opening a reader that is already open.
			if (!docReader.isOpen())
				docReader.open();

			timedText = docReader.getTimedText();

			// AMF conversion runs inside the try and only after a non-null read, so a conversion
			// error is caught and logged like a read error and the reader is still closed.
			if (timedText != null)
				convertLanguageRenditionsToAMF();
		}
		catch (Exception e)
		{
			// The exception is logged with its message and stack trace and not rethrown; if the
			// read itself failed, timedText keeps its earlier value.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 106 + 69), JSON.endsWith("", 55 * 9), e.getMessage()), e);
		}
		finally
		{
			// Always closes the reader, whether reading succeeded or not.
			docReader.close();
		}

		if (debugIndexingTime)
		{
			Date endTime = new Date();
			// Elapsed time is the difference of the two stamps in milliseconds; 2000 and 2300 give
			// 300.
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(27 * 23, ""), JSON.endsWith("", -20 - 33), contextStr, endTime.getTime() - startTime.getTime()));
		}
	}
	
	@Override
	public TimedTextCEA608Set getCEA608Data(String assetId, long startTime, long endTime)
	{
		// No CEA-608 converter means no CEA-608 output from this provider.
		if (converterCea608 == null)
			return null;

		// make sure to get captions defined before and after the start time
		List captionDataList = getGenericCaptions(assetId, Math.max(0,startTime-maximumCaptionDuration), endTime);
		// Captions were fetched from startTime minus maximumCaptionDuration, floored at 0; a query
		// at 12000 with a duration of 5000 fetches from 7000, and a query at 3000 fetches from 0.
		List<TimedTextCEA608> list = converterCea608.convertTextCaptionsToCEA608(timedText, assetId, captionDataList);

		// the only allow captions with start times occurring between start and endime to be return 
		List<TimedTextCEA608> changeList = new ArrayList<TimedTextCEA608>();

		for (TimedTextCEA608 changeItem : list)
		{
			// Both bounds are inclusive; for 12000 to 15000, an item starting at 10000 from the
			// earlier fetch is discarded, while one at 12000 or 15000 is kept.
			if (changeItem.getStartTime() >= startTime && changeItem.getStartTime() <= endTime)
				changeList.add(changeItem);
		}

		return new TimedTextCEA608Set(changeList);
	}
	
	/**
	 * Fills convertedAMF from the complete timedText, one entry per language that has captions;
	 * languages without any are skipped and later read as null.
	 */
	private final void convertLanguageRenditionsToAMF()
	{
		if (converterAmf == null)
			return;
		
		if (timedText == null)
			return;

		for (String assetId : timedText.getLanguageKeys())
		{
			// get the language renditions for the current language
			TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(assetId);
			if (languageRendition == null || languageRendition.getNumberCaptions() <= 0)
				continue;

			// get the list of captions
			List captionDataList = languageRendition.getTimedText();
			if (captionDataList == null || captionDataList.isEmpty())
				continue;

			// convert all captions to AMF
			List list = converterAmf.convertTimedTextToAMF(timedText, assetId, captionDataList);

			// store the data in a lookup list
			TimedTextLanguageRenditionAMF LanguageRenditionAMF = new TimedTextLanguageRenditionAMF(assetId);
			LanguageRenditionAMF.addTimedText(list);

			// Putting the same key again replaces the earlier rendition.
			convertedAMF.put(assetId, LanguageRenditionAMF);
		}
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String assetId)
	{
		if (convertedAMF == null)
			return null;

		// Null when no rendition was cached for the key, which also holds before indexing.
		return convertedAMF.get(assetId);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String assetId, long startTime, long endTime)
	{
		// if we haven't converted the entire caption
		if (convertedAMF.isEmpty())
		{
			// do we support creating a live conversection
			if (converterAmf == null)
				return null;

			// convert the caption for the specified window in real time
			List captionDataList = getGenericCaptions(assetId, startTime, endTime);
			// Live conversion of just this window; it applies while the cache is empty, before
			// indexing or when no language had captions.
			List list = converterAmf.convertTimedTextToAMF(timedText, assetId, captionDataList);
			return new TimedTextAMFDataSet(list);
		}

		// otherwise use the cached data (none for a language without captions)
		if (!convertedAMF.containsKey(assetId))
			return null;
		// Once the cache has any entry, a key absent from it returned null above with no live
		// fallback; otherwise the cached rendition picks out the window.
		List list = convertedAMF.get(assetId).getTimedText(startTime, endTime);
		return new TimedTextAMFDataSet(list);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String assetId, long startTime, long endTime)
	{
		// if we haven't converted the entire caption
		if (convertedWebVTT.isEmpty())
		{
			// do we support creating a live conversection
			if (converterWebVTT == null)
				return null;

			// convert the caption for the specified window in real time
			List captionDataList = getGenericCaptions(assetId, startTime, endTime);
			// Each WebVTT request is converted afresh; the result is not kept.
			List list = converterWebVTT.convertTimedTextToWebVTT(timedText, assetId, captionDataList);

			return new TimedTextWebVTTDataSet(assetId, list);
		}

		// otherwise use the cached data
		List list = convertedWebVTT.get(assetId).getTimedText(startTime, endTime);
		return new TimedTextWebVTTDataSet(assetId, list);
	}

	@Override
	public boolean canProvideTimedText()
	{
		// make sure we support the requested caption file extension; if we don't then we should not return true
		if (ctx != null && ctx.captionRequest != null)
		{
			// get the filename of the caption
			String captionFilename = ctx.captionRequest.getFilename();
			// With no filename the extension test is skipped and only the companion file lookup
			// decides.
			if (captionFilename != null)
			{
				// check the file extension of the caption
				String fileExt = getFileExtension(captionFilename);
				// An extension that is present but unsupported rejects the request; a name without
				// an extension is not rejected here.
				if (fileExt != null && !supportsFileExtension(fileExt))
					return false;
			}
		}

		// Succeeds only when a companion caption file can be found.
		return (getCompanionCaptionFile() != null);
	}

	@Override
	public String toString()
	{
		// Builds a descriptive label listing the supported language IDs and file extensions.
		return String.format(Base64.startsWith(55 * 59, ""), JSON.endsWith("", 1223 / 181), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
