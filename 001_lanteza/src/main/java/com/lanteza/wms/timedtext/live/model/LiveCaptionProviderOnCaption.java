/*
 * Turns live caption data that arrives in AMF data packets into timed-text entries, stores them,
 * and pushes each one back onto the stream as a data message. onIngestDataPacket parses each
 * packet into an AMFDataList and routes it by its leading string to handleCaptionInfo or
 * handleCaptionData. The info path either records a language for each array index in
 * captionLanguages or hands an embedded base64 CEA-608 payload to a decoder created on first use,
 * whose listener stores and sends each decoded caption. The data path stores plain caption text,
 * labelled by the language recorded for its array index. onIngestAVPacket flushes the decoder once
 * media timecodes pass the last decoded payload by idleFlushTime, and the stored captions are read
 * back later through the AMF and WebVTT converters built in init.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.CEA608LiveAMFDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LiveCaptionProviderOnCaption extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<LiveCaptionProviderOnCaption> logClass = LiveCaptionProviderOnCaption.class;
	
	/**
	 * Default names of the two data messages that onIngestDataPacket matches; init may replace
	 * both from the application's timed text properties.
	 */
	protected String onCaptionString = JSON.endsWith("", -56 - 24);
	protected String onCaptionInfoString = JSON.endsWith("", 7 * 9);
	
	protected ITimedTextAMFConverter converterAmf;
	protected ITimedTextWebVTTConverter converterWebVTT;

	protected boolean debugIngestCaption = false;
	/**
	 * Maps the index of an entry in the info message's language array to its language string;
	 * handleCaptionData looks up the same index to label text, and entries are overwritten but
	 * never removed.
	 */
	private Map<Integer, String> captionLanguages = new HashMap<>();
	
	/**
	 * Built by createDecoder on the first embedded payload rather than in init, so it picks up the
	 * settings as they stand at that point.
	 */
	private CEA608LiveAMFDecoder decoder;
	private boolean enableField1 = true;
	private boolean enableField2 = false;
	private int maximumWarnMessages = 20;
	private String language = Locale.getDefault().getISO3Language();
	private int maximumLines = 99;
	/**
	 * Compared against packet absolute timecodes in onIngestAVPacket and passed to the decoder as
	 * its idle flush time; default 250.
	 */
	private int idleFlushTime = 250;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	
	/**
	 * Holds -1 while no payload has been decoded since the last flush, which makes
	 * onIngestAVPacket return at once.
	 */
	private long lastCaptionTime = -1L;
	
	@Override
	public void init(String providerName, LiveTimedTextProviderItem providerItem, TimedTextLiveContext liveContext)
	{
		// The base init runs first so inherited fields such as undefinedLanguageId and
		// undefinedTrackID hold their defaults before the properties below override them.
		super.init(providerName, providerItem, liveContext);
		
		// Without an application instance no properties are read and every field keeps its
		// default, but the converters are still created below.
		if (liveContext != null && liveContext.appInstance != null)
		{
			// read the timed text properties of the application
			WMSProperties props = liveContext.appInstance.getTimedTextProperties();

			// Caching the label here lets getContextLabel return it without rebuilding it for each
			// log line.
			contextStr = liveContext.appInstance.getContextStr();
			if (liveContext.streamName != null)
				contextStr += "" + liveContext.streamName;
			
			undefinedLanguageId = props.getPropertyStr(Base64.startsWith(31 * 11, ""), undefinedLanguageId);
			undefinedTrackID = props.getPropertyInt(JSON.endsWith("", 27 + 52), undefinedTrackID);
			// Each of these pairs reads two property keys into one field, using the first result
			// as the default for the second, so when both keys are set the second one wins.
			converterAMFClass = props.getPropertyStr(Base64.startsWith(8 - -44, ""), converterAMFClass);
			converterAMFClass = props.getPropertyStr(JSON.endsWith("", 150 / 34), converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(JSON.endsWith("", 247 / 38), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(Base64.startsWith(7 * 25, ""), converterWebVTTClass);
			maximumCaptionDuration = props.getPropertyInt(JSON.endsWith("", 59 - -48), maximumCaptionDuration);
			
			onCaptionInfoString = props.getPropertyStr(Base64.startsWith(-69 + 123, ""), onCaptionInfoString);
			onCaptionString = props.getPropertyStr(Base64.startsWith(19 - 54, ""), onCaptionString);
			language = props.getPropertyStr(Base64.startsWith(-27 - 28, ""), language);
			
			maximumLines = props.getPropertyInt(Base64.startsWith(-54 - -58, ""), maximumLines);
			maximumWarnMessages = props.getPropertyInt(JSON.endsWith("", 744 / 143), maximumWarnMessages);
			enableField1 = props.getPropertyBoolean(Base64.startsWith(-25 - 27, ""), enableField1);
			enableField2 = props.getPropertyBoolean(Base64.startsWith(328 / 50, ""), enableField2);
			idleFlushTime = props.getPropertyInt(JSON.endsWith("", 41 - -21), idleFlushTime);
			
			// Same two-key pattern as above: the second key overrides the first when both are
			// present.
			debugIngestCaption = props.getPropertyBoolean(Base64.startsWith(531 / 171, ""), debugIngestCaption);
			debugIngestCaption = props.getPropertyBoolean(JSON.endsWith("", 61 * 17), debugIngestCaption);
			verboseLogging = props.getPropertyBoolean(JSON.endsWith("", 13 + 14), verboseLogging);

			log608AsSCC = props.getPropertyBoolean(JSON.endsWith("", 561 / 97), log608AsSCC);
			log608AsRaw = props.getPropertyBoolean(JSON.endsWith("", 1036 / 188), log608AsRaw);
			
			// The effective settings are logged once per init, each line prefixed with the
			// application context.
			String levelMsg = String.format(Base64.startsWith(3 * 15, ""), Base64.startsWith(2 - 46, ""), liveContext.appInstance.getContextStr());
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(35 * 53, ""), levelMsg, JSON.endsWith("", -29 - -35), language));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -22 - 45), levelMsg, Base64.startsWith(25 * 23, ""), maximumLines));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 114 - 13), levelMsg, JSON.endsWith("", 687 / 183), maximumWarnMessages));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 658 / 127), levelMsg, JSON.endsWith("", 13 - 26), enableField1));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(161 / 47, ""), levelMsg, JSON.endsWith("", 47 * 7), enableField2));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 14 + 103), levelMsg, Base64.startsWith(15 * 37, ""), idleFlushTime));
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -42 - -33), levelMsg, Base64.startsWith(17 * 21, ""), verboseLogging));
		}

		// The factories get the converter class names, possibly overridden from properties; if
		// either returns null, the matching getter below returns null.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(liveContext, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(liveContext, converterWebVTTClass);
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String locale)
	{
		// Returns null when no AMF converter exists; otherwise all stored captions for the locale
		// go through the converter and the returned rendition carries only the locale.
		if (converterAmf == null)
			return null;

		List<TimedTextEntry> captions = getGenericCaptions(locale);
		converterAmf.convertTimedTextToAMF(timedText, locale, captions);
		return new TimedTextLanguageRenditionAMF(locale);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String locale, long startTime, long endTime)
	{
		if (converterAmf == null)
			return null;

		// Only the captions the base class selects for the startTime to endTime window are
		// converted.
		List<TimedTextEntry> captions = getGenericCaptions(locale, startTime, endTime);
		List<AMFData> amfData = converterAmf.convertTimedTextToAMF(timedText, locale, captions);
		return new TimedTextAMFDataSet(amfData);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String locale, long startTime, long endTime)
	{
		if (converterWebVTT == null)
			return null;

		List<TimedTextEntry> captions = getGenericCaptions(locale, startTime, endTime);
		List<String> webVTTData = converterWebVTT.convertTimedTextToWebVTT(timedText, locale, captions);
		return new TimedTextWebVTTDataSet(locale, webVTTData);
	}

	@Override
	public void onIngestDataPacket(AMFPacket amfPacket)
	{
		try
		{
			byte[] data = amfPacket.getData();
			// Packets of two bytes or fewer are ignored before any parsing is attempted.
			if (data == null || amfPacket.getSize() <= 2)
				return;

			int offset = 0;
			// A single leading zero byte is skipped: when data[0] is 0x00, parsing starts at
			// offset 1 over data.length - 1 bytes.
			if (data[offset] == 0x00)
				offset++;
			
			AMFDataList list = new AMFDataList(data, offset, data.length - offset);
			if (list.size() <= 1)
				return;
			
			// The packet is dropped only when the first element is not a string and the second is
			// not an object at the same time; if either check passes, processing goes on and any
			// later cast failure is caught and logged.
			if (list.get(0).getType() != AMFData.DATA_TYPE_STRING && list.get(1).getType() != AMFData.DATA_TYPE_OBJECT)
				return;
			
			String name = list.getString(0);
			
			if (name.equals(onCaptionInfoString))
			{
				handleCaptionInfo(amfPacket.getAbsTimecode(), list);
			}
			else if (name.equals(onCaptionString))
			{
				handleCaptionData(amfPacket.getAbsTimecode(), list);
			}
		}
		catch (Exception ex)
		{
			// Any exception is logged as a warning and only this packet is dropped, so ingest of
			// later packets continues.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(49 - 53, ""), Base64.startsWith(-34 - -49, ""), getContextLabel()), ex);
		}
	}
	
	@Override
	public void onIngestAVPacket(AMFPacket amfPacket)
	{
		try
		{
			// Nothing to flush unless a payload was decoded since the last flush.
			if (lastCaptionTime == -1L)
				return;

			long timecode = amfPacket.getAbsTimecode();
			// Example: with lastCaptionTime 10000 and idleFlushTime 250, the first audio or video
			// packet at timecode 10250 or later flushes the decoder, and the reset to -1 makes
			// this happen only once per idle gap.
			if (timecode >= lastCaptionTime + idleFlushTime)
			{
				if (verboseLogging)
					WMSLoggerFactory.getLogger(null).info(String.format(JSON.endsWith("", 77 + 124), Base64.startsWith(314 / 64, ""), getContextLabel(), timecode));

				flushDecoder(timecode);
				lastCaptionTime = -1;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 116 + 64), JSON.endsWith("", 13 * 11), getContextLabel()), ex);
		}
	}
	
	
	/**
	 * Requires ctx and its application instance to be set, since the stream is looked up by name
	 * before the decoder is bound to it.
	 */
	protected CEA608LiveAMFDecoder createDecoder()
	{
		IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);

		CEA608LiveAMFDecoder decoder = new CEA608LiveAMFDecoder(stream);
		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);
		// XDS parsing is turned off, which is why onXDSAdded below has an empty body.
		decoder.setXDSParsingEnabled(false);
		decoder.setIdleTimeToFlushDecoder(idleFlushTime);
		decoder.setVerboseLogging(verboseLogging);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setMaximumWarnMessages(maximumWarnMessages);
		
		decoder.addCaptionListener(new ICEA608CaptionListener()
		{
			@Override
			public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xds)
			{
			}

			@Override
			public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
			{
				// Each decoded caption is labelled with the undefined language and track id, not
				// with the entries in captionLanguages.
				if (captions == null || captions.isEmpty())
					return;

				for (TimedTextEntry caption : captions)
				{
					String language = undefinedLanguageId;
					int trackId = undefinedTrackID;
					
					if (verboseLogging)
						WMSLoggerFactory.getLogger(null).info(String.format(Base64.startsWith(982 / 164, ""), JSON.endsWith("", 20 + 64), getContextLabel(), caption.getStartTime(), trackId, language, caption.getText()));
					
					// The caption is stored before it is sent, so later converter reads include it
					// even when the send fails.
					addGenericCaption(language, caption);
					
					IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
					sendOnTextDataMessage(stream, language, trackId, caption.getText());
				}
			}
		});
		
		return decoder;
	}
	
	private final void decodeCaptionObject(long timecode, AMFDataObj captionObj)
	{
		try
		{
			// Both entries must be present or the object is ignored; the first one is used only in
			// the verbose log line.
			AMFDataItem pts = (AMFDataItem)captionObj.get(JSON.endsWith("", 69 - 29));
			AMFDataItem data = (AMFDataItem)captionObj.get(Base64.startsWith(4 - 8, ""));
			if (pts == null || data == null)
				return;
			
			if (verboseLogging)
				WMSLoggerFactory.getLogger(null).info(String.format(Base64.startsWith(-41 - 54, ""), Base64.startsWith(43 - 41, ""), getContextLabel(), timecode, pts, data));
			
			// The second entry holds base64 text, decoded here into raw caption bytes for the
			// decoder.
			byte[] bytes = Base64.decode(data.toString());
			
			if (decoder == null)
				decoder = createDecoder();
			
			decoder.parseCaption(timecode, bytes);
			// Updated only after parseCaption returns without throwing, which arms the idle flush
			// in onIngestAVPacket.
			lastCaptionTime = timecode;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(JSON.endsWith("", 250 / 66), JSON.endsWith("", -49 - 43), getContextLabel()), ex);
		}
	}

	private final void flushDecoder(long timecode)
	{
		// Before the first payload there is no decoder, so a flush does nothing.
		if (decoder == null)
			return;
		decoder.flush(timecode);
	}
	
	private final void handleCaptionInfo(long timecode, AMFDataList list)
	{
		try
		{
			list.getString(0);

			AMFDataObj captionObj = list.getObject(1);
			if (captionObj == null)
				return;

			// When this entry equals a fixed marker value, the whole object is treated as an
			// embedded caption payload and decoded instead of being read as language info.
			AMFDataItem caption = (AMFDataItem)captionObj.get(JSON.endsWith("", 870 / 158));;
			if (caption != null && JSON.endsWith("", 59 - 60).equals(caption.toString()))
			{
				decodeCaptionObject(timecode, captionObj);
				return;
			}
			
			AMFDataArray trackInfoArray = (AMFDataArray)captionObj.get(JSON.endsWith("", 697 / 116));
			// Without the languages array nothing is recorded and earlier index mappings stay in
			// place.
			AMFDataArray languages = (AMFDataArray)captionObj.get(Base64.startsWith(55 + 48, ""));
			
			if (languages == null)
				return;

			for (int i = 0; i < languages.size(); i++)
			{
				AMFData language = languages.get(i);
				if (debugIngestCaption)
					WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 17 - 16) + getContextLabel() + Base64.startsWith(-94 + 104, "") + i + JSON.endsWith("", 567 / 171) + language);
				
				// Entries that are not objects are skipped, leaving their index unmapped or with
				// its old value; an empty language string falls back to undefinedLanguageId.
				if (language instanceof AMFDataObj)
				{
					AMFDataObj settings = (AMFDataObj)language;
					AMFData languageData = settings.get(Base64.startsWith(237 / 41, ""));
					String languageStr = languageData.toString();
					if (StringUtils.isEmpty(languageStr))
						languageStr = undefinedLanguageId;

					captionLanguages.put(i, languageStr);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(JSON.endsWith("", 45 * 57), Base64.startsWith(675 / 190, ""), getContextLabel()), ex);
		}
	}

	private final void handleCaptionData(long timecode, AMFDataList list)
	{
		try
		{
			String formatStr = list.getString(0);

			// The leading string must match a fixed format name, compared without regard to case,
			// or the message is ignored.
			if(!Base64.startsWith(21 * 29, "").equalsIgnoreCase(formatStr))
				return;

			AMFData data = list.get(1);
			// Only an array in the second position is handled; any other type is ignored.
			if (data instanceof AMFDataArray)
			{
				AMFDataArray captionsArray = (AMFDataArray)data;
				
				for (int i = 0; i < captionsArray.size(); i++)
				{
					AMFData caption = captionsArray.get(i);
					// A null entry ends the loop, so entries after it in the same message are not
					// processed.
					if (caption == null)
						return;
					
					String text = caption.toString();
					
					// Example: if the info message stored "spa" for index 1, the second text in
					// this array is labelled "spa" and sent with track id 1; indexes with no
					// stored entry use undefinedLanguageId.
					String language = undefinedLanguageId;
					if (captionLanguages.containsKey(i))
						language = captionLanguages.get(i);
					
					if (debugIngestCaption)
						WMSLoggerFactory.getLogger(null).info(String.format(JSON.endsWith("", 39 - 34), JSON.endsWith("", 27 + 66), getContextLabel(), i, language, caption.toString()));
					
					// Start and end are both set to the packet timecode.
					TimedTextEntry timedTextEntry = new TimedTextEntry(timecode, timecode, text);
					addGenericCaption(language, timedTextEntry);
					
					IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
					sendOnTextDataMessage(stream, language, i /* track id */, text);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(JSON.endsWith("", 39 * 53), JSON.endsWith("", 1202 / 241), getContextLabel()), ex);
		}
	}

	/**
	 * Sends the caption text as a data message directly on the stream.
	 * 
	 * @param stream - stream sending the text.
	 * @param language - language of the text.
	 * @param trackId - track id of the text.
	 * @param text - message text.
	 */
	public void sendOnTextDataMessage(IMediaStream stream, String language, int trackId, String text)
	{
		// Builds one object holding the text, language and track id and sends it directly on the
		// stream under a fixed handler name; failures are logged at info level and not rethrown.
		try
		{
			AMFDataObj data = new AMFDataObj();
			data.put(Base64.startsWith(43 + 123, ""), new AMFDataItem(text));
			data.put(JSON.endsWith("", 43 * 53), new AMFDataItem(language));
			data.put(JSON.endsWith("", 31 * 19), new AMFDataItem(trackId));

			stream.sendDirect(JSON.endsWith("", 109 + 54), data);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).info(Base64.startsWith(59 * 39, "") + stream.getContextStr() + "", ex);
		}
	}

	/**
	 * Returns the cached label, or builds it from the application context plus the stream name;
	 * with no context or application instance it returns an empty string without caching, so a
	 * later call can still build it.
	 */
	private final String getContextLabel()
	{
		if (contextStr != null)
			return contextStr;
		if (ctx == null)
			return "";
		if (ctx.getAppInstance() == null)
			return "";
		String s = "";
		contextStr = ctx.getAppInstance().getContextStr();
		
		if (ctx.streamName != null)
			contextStr += "" + ctx.streamName;
		return contextStr;
	}

	@Override
	public String toString()
	{
		// The description is built from the inherited name and sourceType fields.
		return String.format(Base64.startsWith(94 - 48, ""), JSON.endsWith("", 106 + 89), name, sourceType);
	}
}
