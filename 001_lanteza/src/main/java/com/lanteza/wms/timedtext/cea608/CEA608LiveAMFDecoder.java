/*
 * Turns raw caption bytes into CEA-608 commands and feeds them to a CEA608ToTimedTextConverter at
 * the packet's timecode. It then pulls the converter's pending captions and XDS data and hands
 * them to each registered listener. Parser warnings and errors come back through the error handler
 * methods and are logged up to a shared cap. Listeners are copied under a lock before
 * notification, so a listener can be added while a batch is being delivered.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the CEA-608 caption data of a live stream (cc_data triplets, or a whole ATSC SEI
 * payload) into timed text entries and XDS commands and hands them to its listeners.
 */
public class CEA608LiveAMFDecoder implements ICEA608Decoder, ICEA608TimedTextParserErrorHandler
{
	private static final Class<CEA608LiveAMFDecoder> logClass = CEA608LiveAMFDecoder.class;

	protected IMediaStream stream = null;
	protected CEA608ToTimedTextConverter converter = new CEA608ToTimedTextConverter();
	protected List<ICEA608CaptionListener> listeners = new ArrayList<ICEA608CaptionListener>();
	protected int idleTimeToFlushDecoder = 250;
	protected boolean verboseLogging = false;
	protected boolean log608AsSCC = false;
	protected boolean log608AsRaw = false;
	/**
	 * Warnings and errors share this budget; with the default, messages after the twentieth in
	 * total are dropped.
	 */
	protected int maximumWarnMessages = 20;
	protected int warnMessageCount = 0;
	protected long lastCaptionTime = -1;

	public CEA608LiveAMFDecoder(IMediaStream stream)
	{
		this.stream = stream;
		converter.setParserErrorHandler(this);
		if (stream != null)
			converter.setContextStr(stream.getContextStr() + " ");
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void addCaptionListener(ICEA608CaptionListener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void setEnableField1(boolean enable)
	{
		// Field 1 is index 0 and field 2 is index 1, matching the cc_type values kept in
		// parseCCData.
		converter.setFieldEnabled((short)0, enable);
	}

	public void setEnableField2(boolean enable)
	{
		converter.setFieldEnabled((short)1, enable);
	}

	public void setXDSParsingEnabled(boolean enable)
	{
		converter.setXDSParsingEnabled(enable);
	}

	public void setIdleTimeToFlushDecoder(int idleTimeToFlushDecoder)
	{
		this.idleTimeToFlushDecoder = idleTimeToFlushDecoder;
	}

	public void setVerboseLogging(boolean verboseLogging)
	{
		this.verboseLogging = verboseLogging;
		converter.setDebugVerboseParsing(verboseLogging);
	}

	public void setLog608AsSCC(boolean log608AsSCC)
	{
		this.log608AsSCC = log608AsSCC;
	}

	public void setLog608AsRaw(boolean log608AsRaw)
	{
		this.log608AsRaw = log608AsRaw;
	}

	public void setMaximumWarnMessages(int maximumWarnMessages)
	{
		this.maximumWarnMessages = maximumWarnMessages;
	}

	/**
	 * Decodes caption data received at timecode: an ATSC SEI payload, or cc_data triplets
	 * (marker and type byte followed by a CEA-608 byte pair).
	 */
	public void parseCaption(long timecode, byte[] data)
	{
		if (data == null)
			return;
		int offset = 0;
		// For plain cc_data, each triplet is three bytes and any trailing bytes are ignored; for
		// example, 10 bytes give 3 triplets.
		int count = data.length / 3;
		if (CEA608SEIMessageUtils.isCEA608Payload(data, 0, data.length))
		{
			// The byte after the SEI start code and one more byte carries cc_count in its low five
			// bits, and the triplets begin two bytes later. For example, 0xC3 gives a cc_count of
			// 3. The count is capped by what the buffer holds, so a larger cc_count cannot read
			// past the end.
			offset = ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 1;
			count = Math.min(data[offset] & 0x1F, (data.length - offset - 2) / 3);
			offset += 2;
		}
		parseCCData(timecode, data, offset, count);
	}

	protected void parseCCData(long timecode, byte[] data, int offset, int count)
	{
		List<CEA608Command> commands = new ArrayList<CEA608Command>();
		StringBuilder log = (log608AsSCC || log608AsRaw) ? new StringBuilder() : null;
		for (int i = 0; i < count; i++)
		{
			int pos = offset + i * 3;
			int marker = data[pos];
			int ccType = marker & 0x03;
			if (log608AsRaw)
				log.append(String.format("%02x%02x%02x ", marker & 0xFF, data[pos + 1] & 0xFF, data[pos + 2] & 0xFF));
			// Only triplets with the valid bit (bit 2) set and cc_type 0 or 1, the two CEA-608
			// fields, are kept. The raw log above still records every triplet.
			if ((marker & 0x04) == 0 || ccType > 1)
				continue;
			// The two data bytes become one 16-bit command, high byte first, with parity bits
			// included.
			short command = (short)(((data[pos + 1] & 0xFF) << 8) | (data[pos + 2] & 0xFF));
			if (log608AsSCC)
				log.append(String.format("%04x ", command & 0xFFFF));
			commands.add(new CEA608Command((short)ccType, command));
		}
		if (log != null && log.length() > 0)
			WMSLoggerFactory.getLogger(logClass).info(getContextStr() + " " + timecode + " " + log.toString().trim());

		// A packet without usable commands neither touches the converter nor notifies listeners.
		if (commands.isEmpty())
			return;

		// The entry's start and end are both the packet timecode.
		converter.processNext(new TimedTextCEA608(timecode, timecode, commands.toArray(new CEA608Command[commands.size()])));
		lastCaptionTime = timecode;
		// Listeners are called after every processed packet and receive whatever the converter has
		// pending at that point.
		notifyListeners();
	}

	/** Emits what the caption memories still hold */
	public void flush(long timecode)
	{
		// Makes the converter release what it still holds; the timecode argument is ignored.
		converter.flush();
		lastCaptionTime = -1;
		notifyListeners();
	}

	protected void notifyListeners()
	{
		// Fetched once and shared by all listeners, so each listener gets the same list objects. A
		// listener gets no call for a list that is empty.
		ArrayList<TimedTextEntry> captions = converter.getPendingCaptions();
		ArrayList<XDSCommand> xdsCommands = converter.getPendingXDSData();
		List<ICEA608CaptionListener> currentListeners;
		synchronized (listeners)
		{
			currentListeners = new ArrayList<ICEA608CaptionListener>(listeners);
		}
		for (ICEA608CaptionListener listener : currentListeners)
		{
			if (!captions.isEmpty())
				listener.onCaptionsAdded(this, captions);
			if (!xdsCommands.isEmpty())
				listener.onXDSAdded(this, xdsCommands);
		}
	}

	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String message)
	{
		// Uses post-increment: with the default of 20, messages 1 to 20 are logged, and the
		// counter keeps growing for later ones.
		if (warnMessageCount++ < maximumWarnMessages)
			WMSLoggerFactory.getLogger(logClass).warn(getContextStr() + " " + message);
	}

	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String message)
	{
		if (warnMessageCount++ < maximumWarnMessages)
			WMSLoggerFactory.getLogger(logClass).error(getContextStr() + " " + message);
	}

	protected String getContextStr()
	{
		// Gives an empty prefix when no stream was given.
		return stream == null ? "" : stream.getContextStr();
	}
}
