package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class VODCaptionProviderWebVTT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT 
{
	static final Class<VODCaptionProviderWebVTT> logClass = VODCaptionProviderWebVTT.class;
	protected ITimedTextCEA608Converter converterCea608 = null;

	protected ITimedTextAMFConverter converterAmf = null;
	protected Map<String, TimedTextLanguageRenditionAMF>	convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	
	protected ITimedTextWebVTTConverter converterWebVTT;
	protected Map<String, TimedTextLanguageRenditionWebVTT>	convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	@Override
	public void init(String appInstancePhysicalPathOffset, VODTimedTextProviderItem ctx, IMediaReader mediaReader, TimedTextMediaReaderContext timedTextContext)
	{
		super.init(appInstancePhysicalPathOffset, ctx, mediaReader, timedTextContext);
		
		this.mediaReaderType	= JSON.endsWith("", 874 / 176);
		
		if (timedTextContext != null && (timedTextContext.appInstance != null))
		{
			WMSProperties timedTextProperties = this.ctx.appInstance.getTimedTextProperties();
			this.contextStr = timedTextContext.appInstance.getContextStr() + "" + timedTextContext.mediaName;

			this.undefinedLanguageId = timedTextProperties.getPropertyStr(Base64.startsWith(956 / 198, ""), this.undefinedLanguageId);
			this.converterCea608Class = timedTextProperties.getPropertyStr(JSON.endsWith("", 1300 / 241), this.converterCea608Class);
			this.converterCea608Class = timedTextProperties.getPropertyStr(JSON.endsWith("", 55 * 39), this.converterCea608Class);
			this.converterAMFClass = timedTextProperties.getPropertyStr(Base64.startsWith(15 * 63, ""), this.converterAMFClass);
			this.converterAMFClass = timedTextProperties.getPropertyStr(JSON.endsWith("", 109 + 62), this.converterAMFClass);
			this.converterWebVTTClass = timedTextProperties.getPropertyStr(JSON.endsWith("", 35 * 9), this.converterWebVTTClass);
			this.converterWebVTTClass = timedTextProperties.getPropertyStr(Base64.startsWith(2 + 4, ""), this.converterWebVTTClass);
			
			this.captionPathNamingRule = timedTextProperties.getPropertyStr(JSON.endsWith("", 364 / 117), this.captionPathNamingRule);
			this.captionFileNamingRule = timedTextProperties.getPropertyStr(Base64.startsWith(17 - -27, ""), this.captionFileNamingRule);
			this.maximumCaptionDuration = timedTextProperties.getPropertyInt(Base64.startsWith(298 / 69, ""), this.maximumCaptionDuration);
			this.captionCharSet = timedTextProperties.getPropertyStr(JSON.endsWith("", 58 - 32), this.captionCharSet);
			this.debugCaptionFileDetermination = timedTextProperties.getPropertyBoolean(Base64.startsWith(3 * 7, ""), this.debugCaptionFileDetermination);
			this.debugCaptionFileDetermination = timedTextProperties.getPropertyBoolean(Base64.startsWith(41 * 25, ""), this.debugCaptionFileDetermination);
			this.debugIndexingTime = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 67 + 97), this.debugIndexingTime);
		}
		
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(timedTextContext, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(timedTextContext, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(timedTextContext, converterWebVTTClass);
	}	
	
	@Override
	public synchronized void indexTimedText()
	{
		Date start = new Date();
		ITimedTextReader captionFileReader = getCompanionCaptionFile();

		if (captionFileReader == null)
			return;
	
		try
		{
			if (!captionFileReader.isOpen())
			{
				captionFileReader.open();
			}

			this.timedText = captionFileReader.getTimedText();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 182 / 32),Base64.startsWith(100 + 76, ""), e.getMessage()), e);
		}
		finally
		{
			captionFileReader.close();
		}

		if (this.debugIndexingTime)
		{
			Date end = new Date();
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 23 + 46),Base64.startsWith(53 - -42, ""), contextStr, (end.getTime() - start.getTime())));
		}

		this.convertAllToAMF();
	}
	
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		// If no converter; just return null
		if (converterCea608 == null)
			return null;
		
		// Subtract the max caption duration from our start time here; this will ensure we don't miss captions
		// which start before our startTime but extend beyond this time
		long extendedStartTime = Math.max(0 * 7 + 0, startTime - this.maximumCaptionDuration);
		List captions = getGenericCaptions(languageId, extendedStartTime, endTime);
		List<TimedTextCEA608> allConverted = converterCea608.convertTextCaptionsToCEA608(this.timedText, languageId, captions);

		// Filter out the CEA-608 captions which start outside of the given time bounds
		List<TimedTextCEA608> outputData = new ArrayList<TimedTextCEA608>();
		for(TimedTextCEA608 caption : allConverted)
		{
			if(caption.getStartTime() >= startTime && caption.getStartTime() <= endTime)
				outputData.add(caption);
		}

		TimedTextCEA608Set result = new TimedTextCEA608Set(outputData);
		
		return result;
	}
	
	private final void convertAllToAMF()
	{
		if (converterAmf == null)
			return;
		
		if(this.timedText == null)
			return;
		
		List<String>	languageIds = this.timedText.getLanguageKeys();
		
		for(String languageId : languageIds)
		{
			TimedTextLanguageRendition	rendition = this.timedText.getLanguageRendition(languageId);
			if (rendition == null || rendition.getNumberCaptions() <= 0)
				continue;
				
			// We will convert the whole rendition
			List allGenericCaptions = rendition.getTimedText();
			if(allGenericCaptions == null || allGenericCaptions.isEmpty())
				continue;
			
			// Convert to AMF3
			List allConverted = converterAmf.convertTimedTextToAMF(this.timedText, languageId, allGenericCaptions);

			// Add to our 'cache'
			TimedTextLanguageRenditionAMF	amfRendition = new TimedTextLanguageRenditionAMF(languageId);
			amfRendition.addTimedText(allConverted);
			this.convertedAMF.put(languageId, amfRendition);
		}
	}
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if(this.convertedAMF == null)
			return null;
		
		return this.convertedAMF.get(languageId);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime)
	{
		if(this.convertedAMF.isEmpty())
		{
			// We have not converted the whole file to AMF; fall back on what we've loaded in memory; convert only this part of the file
			
			// If no converter; just return null
			if (converterAmf == null)
				return null;
			
			// We don't filter the start/end time here; we keep it pure; we just provide the data
			// requested in the range; the consumer can do their own filtering
			List captions = getGenericCaptions(languageId, startTime, endTime);
			List converted = converterAmf.convertTimedTextToAMF(this.timedText, languageId, captions);

			TimedTextAMFDataSet result = new TimedTextAMFDataSet(converted);
			
			return result;
		}
		else
		{
			// Some caption files have already been converted and cached for quick lookup; this will
			// include ALL captions
			
			TimedTextLanguageRenditionAMF	languageRendition = this.convertedAMF.get(languageId);
			if (languageRendition == null)
				return null;
			List	languageRenditionCaptions = languageRendition.getTimedText(startTime, endTime);
			TimedTextAMFDataSet result = new TimedTextAMFDataSet(languageRenditionCaptions);
			
			return result;
		}
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime)
	{
		if(this.convertedWebVTT.isEmpty())
		{
			// We have not converted the whole file to WebVTT; fall back on what we've loaded in memory; convert only this part of the file
			
			// If no converter; just return null
			if (converterWebVTT == null)
				return null;
			
			// We don't filter the start/end time here; we keep it pure; we just provide the data
			// requested in the range; the consumer can do their own filtering
			List captions = getGenericCaptions(languageId, startTime, endTime);
			List converted = converterWebVTT.convertTimedTextToWebVTT(this.timedText, languageId, captions);

			TimedTextWebVTTDataSet result = new TimedTextWebVTTDataSet(languageId, converted);
			
			return result;
		}
		else
		{
			// Some caption files have already been converted and cached for quick lookup; this will
			// include ALL captions
			
			TimedTextLanguageRenditionWebVTT	languageRendition = this.convertedWebVTT.get(languageId);
			List	languageRenditionCaptions = languageRendition.getTimedText(startTime, endTime);
			TimedTextWebVTTDataSet result = new TimedTextWebVTTDataSet(languageId, languageRenditionCaptions);
			
			return result;
		}
	}

	@Override
	public boolean canProvideTimedText()
	{
		// See if the we are dealing with an extension-specific request
		if(this.ctx != null && this.ctx.captionRequest != null)
		{
			String requestedFilename = this.ctx.captionRequest.getFilename(); 
			if(requestedFilename != null)
			{
				String requestExtension = this.getFileExtension(requestedFilename);
				if(requestExtension != null)
				{
					if(this.supportsFileExtension(requestExtension) == false)
						return false;
				}
			}
		}
		
		ITimedTextReader	captionFile = this.getCompanionCaptionFile();
		if (captionFile != null)
			return true;
		
		return false;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.startsWith(1250 / 244, ""),
				JSON.endsWith("", -10 - -61),
				StringUtils.toStringList(this.getSupportedLanguageIDs()),
				StringUtils.toStringList(this.getFileExtensions()));
	}
}
