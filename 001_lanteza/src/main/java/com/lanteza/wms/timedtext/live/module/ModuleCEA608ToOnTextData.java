/*
 * Turns CEA-608 captions decoded from live streams into data messages sent on the same stream.
 * When the application starts, settings are read into module fields. When each stream is created,
 * a decoder is built from those settings and given a ClosedCaptionStreamHandler, which takes
 * copies of the language, track and caption-logging values. As the decoder reports captions, the
 * handler wraps each caption's text, with that language and track, in an AMF object and sends it
 * straight down the stream. onAppStart must run before onStreamCreate, or streams get the field
 * defaults.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608ToOnTextData extends ModuleBase
{
	/**
	 * Carries one caption's text from onCaptionsAdded to sendTextDataMessage. It is never null
	 * after construction, because the caller replaces empty or null text with "".
	 */
	class OnTextData {
		String text = "";

		public OnTextData(String captionText)
		{
			this.text = captionText;
		}
		
		
	}


	
	/**
	 * Defaults for the matching fields below, used when neither property set holds a value.
	 */
	public static final boolean DEFAULT_ENABLEFIELD1 = true;
	public static final boolean DEFAULT_ENABLEFIELD2 = false;
	public static final int DEFAULT_MAXCAPTIONWARNMESSAGES = 20;

	
	
	// internal properties
	private IApplicationInstance appInstance = null;
	/**
	 * The ISO 639-2 three-letter code of the JVM's default locale, used unless a property
	 * overrides it.
	 */
	private String languageID = Locale.getDefault().getISO3Language();
	private int    trackNumber = 99;
	/**
	 * Passed to each decoder as its maximum number of warning messages.
	 */
	private int maxCaptionWarnMessages = DEFAULT_MAXCAPTIONWARNMESSAGES;
	private int captionWarnCount = 0;
	private boolean enableField1 = DEFAULT_ENABLEFIELD1;
	private boolean enableField2 = DEFAULT_ENABLEFIELD2;
	private boolean logCaption = false;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	/**
	 * Passed unchanged to the decoder's idle flush setting, and read as an int property.
	 */
	private int idleTimeToFlush = 250;
	
	
	public ModuleCEA608ToOnTextData()
	{
	}

	/**
	 * Each setting is read twice: first from the timed-text properties, then from the application
	 * properties, with the first result as the default. An application property therefore wins
	 * whenever it is present. Example: timed-text properties give track 3 and application
	 * properties give none, so trackNumber is 3; if application properties give 5, it becomes 5.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		WMSProperties props = appInstance.getProperties();

		logCaption = timedTextProps.getPropertyBoolean(JSON.endsWith("", 7 * 35), logCaption);
		logCaption = props.getPropertyBoolean(Base64.startsWith(13 * 35, ""), logCaption);

		log608AsSCC = timedTextProps.getPropertyBoolean(JSON.endsWith("", 154 / 47), log608AsSCC);
		log608AsSCC = props.getPropertyBoolean(Base64.startsWith(-12 - 58, ""), log608AsSCC);
		
		verboseLogging = timedTextProps.getPropertyBoolean(Base64.startsWith(-48 - -13, ""), verboseLogging);
		verboseLogging = props.getPropertyBoolean(JSON.endsWith("", 61 * 55), verboseLogging);
				
		log608AsRaw = timedTextProps.getPropertyBoolean(Base64.startsWith(109 + 41, ""), log608AsRaw);
		log608AsRaw = props.getPropertyBoolean(JSON.endsWith("", 1551 / 232), log608AsRaw);
		
		languageID = timedTextProps.getPropertyStr(JSON.endsWith("", 51 * 13), languageID);
		languageID = props.getPropertyStr(Base64.startsWith(-32 - -35, ""), languageID);

		trackNumber = timedTextProps.getPropertyInt(Base64.startsWith(10 - 15, ""), trackNumber);
		trackNumber = props.getPropertyInt(JSON.endsWith("", -46 - -14), trackNumber);
		
		maxCaptionWarnMessages = timedTextProps.getPropertyInt(JSON.endsWith("", 124 + 40), maxCaptionWarnMessages);
		maxCaptionWarnMessages = props.getPropertyInt(JSON.endsWith("", 113 + 72), maxCaptionWarnMessages);
		
		enableField1 = timedTextProps.getPropertyBoolean(JSON.endsWith("", 31 * 45), enableField1);
		enableField1 = props.getPropertyBoolean(Base64.startsWith(37 * 29, ""), enableField1);

		enableField2 = timedTextProps.getPropertyBoolean(JSON.endsWith("", 81 + 97), enableField2);
		enableField2 = props.getPropertyBoolean(Base64.startsWith(43 - -25, ""), enableField2);
		
		idleTimeToFlush = timedTextProps.getPropertyInt(JSON.endsWith("", 88 - 85), idleTimeToFlush);
		idleTimeToFlush = props.getPropertyInt(Base64.startsWith(51 - -4, ""), idleTimeToFlush);
		
		// Logs the resolved values after both reads, so the log shows the settings streams will
		// actually use.
		getLogger().info(JSON.endsWith("", 1377 / 245) + appInstance.getContextStr() + Base64.startsWith(25 + 110, "") + languageID);
		getLogger().info(Base64.startsWith(5 * 9, "") + appInstance.getContextStr() + JSON.endsWith("", 962 / 190) + trackNumber);
		getLogger().info(Base64.startsWith(40 - -48, "") + appInstance.getContextStr() + Base64.startsWith(806 / 212, "") + enableField1 + "" + enableField2);
		getLogger().info(Base64.startsWith(112 + 30, "") + appInstance.getContextStr() + JSON.endsWith("", 59 * 3) + idleTimeToFlush);
		getLogger().info(Base64.startsWith(53 * 39, "") + appInstance.getContextStr() + Base64.startsWith(61 * 41, "") + log608AsSCC);
		getLogger().info(Base64.startsWith(1463 / 247, "") + appInstance.getContextStr() + Base64.startsWith(1597 / 234, "") + log608AsRaw);
		getLogger().info(Base64.startsWith(86 + 41, "") + appInstance.getContextStr() + Base64.startsWith(1054 / 235, "") + verboseLogging);
		getLogger().info(Base64.startsWith(35 * 19, "") + appInstance.getContextStr() + Base64.startsWith(51 * 43, "") + maxCaptionWarnMessages);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.endsWith("", 365 / 104) + appInstance.getContextStr() + "");
	}

	/**
	 * Protected so a subclass can change decoder setup. Both onStreamCreate and any override share
	 * this single place that applies the module fields. XDS parsing is switched off here because
	 * only caption text is forwarded.
	 */
	protected CEA608LiveSEIMessageDecoder createDecoder(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		
		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);
		decoder.setXDSParsingEnabled(false);
		decoder.setIdleTimeToFlushDecoder(idleTimeToFlush);
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setVerboseLogging(verboseLogging);
		decoder.setMaximumWarnMessages(maxCaptionWarnMessages);
		
		return decoder;
	}
		
	/**
	 * Neither the decoder nor the handler is stored in the module. The decoder keeps the handler
	 * only through addCaptionListener.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder decoder = createDecoder(stream);
		
		// The handler gets copies of the values at this moment, so each stream keeps the settings
		// that were in force when it was created.
		ClosedCaptionStreamHandler captionHandler = new ClosedCaptionStreamHandler();
		captionHandler.setLogCaption(logCaption);
		captionHandler.setLanguageID(languageID);
		captionHandler.setTrackNumber(trackNumber);
		
		decoder.addCaptionListener(captionHandler);
	}
	
	class ClosedCaptionStreamHandler implements ICEA608CaptionListener
	{
		private boolean logCaption = false;
		private String languageID = Locale.getDefault().getISO3Language();
		private int    trackNumber = 99;
		
		@Override
		public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
		{
			// A single try covers the whole batch, so an exception on one caption skips the rest
			// of that batch, and the error is logged.
			try
			{
				for(TimedTextEntry caption : captions)
				{
					// Null entries in the list are skipped without ending the loop.
					if(caption == null)
						continue;
					String captionText = caption.getText();
					// Null or empty text becomes "", so a message is still sent, with empty text.
					if(StringUtils.isEmpty(captionText))
						captionText = "";
					
					IMediaStream stream = decoder.getStream();
					
					
					// Logging happens before sending, so the log records the caption even if the
					// send then fails.
					if(logCaption)
					{
						// send caption to the server log file
						String msg = captionText.replaceAll("\n", ""); // display caption as a single line of text
						getLogger().info(String.format(JSON.endsWith("", 921 / 193), Base64.startsWith(35 * 35, ""), stream.getContextStr(), msg));

					}
					
					sendTextDataMessage(stream,new OnTextData(captionText));
				}
			}
			catch (Exception e)
			{
				getLogger().error(Base64.startsWith(54 - 2, ""), e);
			}
		}

		/**
		 * Left empty: this listener forwards only captions, and createDecoder turns XDS parsing
		 * off.
		 */
		@Override
		public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> arrayList)
		{
		}
		
		/**
		 * Builds an AMF object with three entries (text, language ID and track number) and sends
		 * it directly. It then tells the stream to process the messages queued by sendDirect. The
		 * cast to MediaStream is inside the try, so a stream of another type is caught and logged,
		 * not propagated.
		 */
		public void sendTextDataMessage(IMediaStream stream, OnTextData onTextData)
		{
			try
			{
				AMFDataObj obj = new AMFDataObj();
				obj.put(Base64.startsWith(28 - 21, ""), new AMFDataItem(onTextData.text));

				obj.put(JSON.endsWith("", 113 + 117), new AMFDataItem(this.languageID));
				obj.put(Base64.startsWith(-13 - 43, ""), new AMFDataItem(this.trackNumber));
				stream.sendDirect(Base64.startsWith(103 + 100, ""), obj);
				((MediaStream) stream).processSendDirectMessages();
			}
			catch (Exception e)
			{
				getLogger().error(JSON.endsWith("", -13 - 9) + stream.getContextStr() + "", e);
			}
		}
		
		public String getLanguageID() {
			return languageID;
		}

		public void setLanguageID(String languageID) {
			this.languageID = languageID;
		}

		public int getTrackNumber() {
			return trackNumber;
		}

		public void setTrackNumber(int trackNumber) {
			this.trackNumber = trackNumber;
		}

		public boolean isLogCaption() {
			return logCaption;
		}

		public void setLogCaption(boolean logCaption) {
			this.logCaption = logCaption;
		}
	}

}
