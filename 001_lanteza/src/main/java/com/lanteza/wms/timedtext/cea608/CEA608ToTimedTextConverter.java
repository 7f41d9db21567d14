/*
 * Turns a stream of CEA-608 caption byte pairs into timed text caption entries and XDS data
 * packets. The outer converter passes each TimedTextCEA608 sample to its two inner per-field
 * converters (fields 0 and 1) when that field is enabled. Each inner converter keeps only commands
 * for its field, checks parity, sorts each pair into XDS control, caption control code, XDS
 * payload, null padding or printable characters, and updates per-channel display and buffer
 * memories. Finished captions and XDS packets pile up in pending lists that callers drain with
 * getPendingCaptions and getPendingXDSData. Parser warnings and errors go through the outer
 * converter to a replaceable handler, which by default is the outer converter itself logging them.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Front end for two per-field converters; it also acts as the default error handler, so the
 * converter and its handler are the same object unless setParserErrorHandler is called.
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler
{
	/**
	 * Every log call in this class and its inner class goes through the logger for this class.
	 */
	private static final Class<CEA608ToTimedTextConverter> loggerClass = CEA608ToTimedTextConverter.class;
	
	/**
	 * Element 0 parses field 0 commands and element 1 parses field 1 commands; the array length
	 * also sets the valid range for setFieldEnabled and isFieldEnabled.
	 */
	private CEA608ToTimedTextSingleFieldConverter fieldConverters[];

	/**
	 * Starts as this object, so notifications end up in handleParserWarning and handleParserError
	 * below; setting it to null makes notifyParserWarning and notifyParserError drop messages
	 * silently.
	 */
	private ICEA608TimedTextParserErrorHandler parserErrorHandler = this;
	/**
	 * These two flags gate the logging in the default handler methods only; a replacement handler
	 * ignores them.
	 */
	private boolean parserWarningsEnabled = true;
	private boolean parserErrorsEnabled = true;
	private boolean debugVerboseParsing = false;
	
	/**
	 * Prefix put in front of every logged message; set it with setContextStr to tell streams apart
	 * in shared logs.
	 */
	protected String contextStr = "";
	
	private boolean skipParityWarnings = false;
	
	/**
	 * Has four slots, but the setters only accept indices 0 and 1 because they check against
	 * fieldConverters.length, which is 2.
	 */
	private boolean fieldEnabled[] = new boolean[] { true, true, false, false };
	
	public CEA608ToTimedTextConverter()
	{
		// Each inner converter gets its field index and a back reference to this object, which it
		// uses to forward warnings and errors.
		fieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
		fieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short)0, this);
		fieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short)1, this);
	}
	
	public void setFieldEnabled(short fieldIndex, boolean enable)
	{
		// Indices outside 0..1 are ignored without error; for example fieldIndex 2 fails 2 > 1 and
		// returns, leaving both fields unchanged.
		if (fieldIndex < 0 || fieldIndex > fieldConverters.length - 1)
			return;
		
		fieldEnabled[fieldIndex] = enable;
	}
	
	public boolean isFieldEnabled(short fieldIndex)
	{
		// Out-of-range indices report false rather than throwing.
		if (fieldIndex < 0 || fieldIndex > fieldConverters.length - 1)
			return false;
		
		return fieldEnabled[fieldIndex];
	}
	
	public void setXDSParsingEnabled(boolean xdsParsingEnabled)
	{
		// Only the field 1 converter gets the XDS switch, so XDS packets are collected only from
		// field 1 commands; field 0 keeps its default of false.
		fieldConverters[1].setXDSParsingEnabled(xdsParsingEnabled);
	}
	
	public boolean isXDSParsingEnabled()
	{
		return fieldConverters[1].isXDSParsingEnabled();
	}
	
	public ICEA608TimedTextParserErrorHandler getParserErrorHandler()
	{
		return parserErrorHandler;
	}

	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler parserErrorHandler)
	{
		this.parserErrorHandler = parserErrorHandler;
	}

	public boolean isDebugVerboseParsing()
	{
		return debugVerboseParsing;
	}

	public void setDebugVerboseParsing(boolean debugVerboseParsing)
	{
		this.debugVerboseParsing = debugVerboseParsing;
		// The flag is copied into both inner converters, because they check their own copies while
		// parsing.
		fieldConverters[0].setDebugVerboseParsing(debugVerboseParsing);
		fieldConverters[1].setDebugVerboseParsing(debugVerboseParsing);
	}

	public boolean isSkipParityWarnings()
	{
		return skipParityWarnings;
	}

	/**
	 * Set to true to have no warnings regarding parity.  In general, we should leave this off  (default value 'false')
	 * so that we get better warnings regarding CEA608 parsing errors.
	 * @param skipParityWarnings
	 */
	public void setSkipParityWarnings(boolean skipParityWarnings)
	{
		this.skipParityWarnings = skipParityWarnings;
		// Both inner converters are updated, because verifyParity reads each converter's own copy.
		// When true, parity is not checked at all, so bad-parity commands are processed instead of
		// dropped.
		fieldConverters[0].setSkipParityWarnings(skipParityWarnings);
		fieldConverters[1].setSkipParityWarnings(skipParityWarnings);
	}

	/**
	 * Both inner converters get the same sample and each skips commands for the other field. A
	 * disabled field's converter does not see the sample, so its currentTime stays at the last
	 * time it was given.
	 */
	public void processNext(TimedTextCEA608 cc)
	{
		if (fieldEnabled[0])
			fieldConverters[0].processNext(cc);
		
		if (fieldEnabled[1])
			fieldConverters[1].processNext(cc);
	}

	/**
	 * Flushes both fields whatever fieldEnabled says; a disabled field normally has nothing
	 * buffered, so this usually adds nothing.
	 */
	public void flush()
	{
		fieldConverters[0].flush();
		fieldConverters[1].flush();
	}
	
	public boolean hasPendingCaption()
	{
		// Locks this object, while each inner call also locks its own pending list.
		synchronized(this)
		{
			return fieldConverters[0].hasPendingCaption()
				||
				fieldConverters[1].hasPendingCaption();
		}
	}
	
	/**
	 * Drains both fields into a new list, field 0 entries first, then field 1. The returned list
	 * is empty when nothing is pending, and the inner lists are empty afterwards.
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions()
	{

		ArrayList<TimedTextEntry> pc = new ArrayList<TimedTextEntry>();
		
		// The check runs before the lock, so entries added between the check and the lock are
		// still picked up by the inner getPendingCaptions calls.
		if (hasPendingCaption())
		{
			synchronized(this)
			{
				pc.addAll(fieldConverters[0].getPendingCaptions());
				pc.addAll(fieldConverters[1].getPendingCaptions());
			}
		}
		
		return pc;
		
	}

	public boolean hasPendingXDSData()
	{
		synchronized(this)
		{
			return fieldConverters[0].hasPendingXDSData()
				||
				fieldConverters[1].hasPendingXDSData();
		}
	}
	
	/**
	 * Works like getPendingCaptions, but for finished XDS packets; only field 1 ever has XDS
	 * parsing enabled through setXDSParsingEnabled.
	 */
	public ArrayList<XDSCommand> getPendingXDSData()
	{

		ArrayList<XDSCommand> pc = new ArrayList<XDSCommand>();
		
		if (hasPendingXDSData())
		{
			synchronized(this)
			{
				pc.addAll(fieldConverters[0].getPendingXDSData());
				pc.addAll(fieldConverters[1].getPendingXDSData());
			}
		}
		
		return pc;
		
	}

	/**
	 * The inner converters call this, passing their message on to whichever handler is installed.
	 */
	public void notifyParserWarning(String message)
	{
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserWarning(this, message);
	}
	
	public void notifyParserError(String message)
	{
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserError(this, message);
	}

	/**
	 * Default handler: the converter argument is ignored and the message is logged with the
	 * context prefix while parserWarningsEnabled is set.
	 */
	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String message)
	{
		if (parserWarningsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + message);
	}

	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String message)
	{
		// Errors are also logged at warn level, so the log level alone does not separate them from
		// warnings.
		if (parserErrorsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + message);
	}
	
	/**
	 * Parses one field's command stream, keeping caption mode, per-channel memories, pending
	 * captions and XDS state separate from the other field.
	 */
	class CEA608ToTimedTextSingleFieldConverter
	{
		private CEA608ToTimedTextConverter converter;
		private short fieldIndex;
		
		private boolean debugVerboseParsing = false;
		private boolean skipParityWarnings = false;

		/**
		 * Last control code handled, used to drop its immediate repeat; character pairs and
		 * unmatched background codes reset it to 0.
		 */
		private short previousCommand;
		
		// caption mode: 0 none, 1 pop-on, 2-4 roll-up (2, 3, 4 rows), 5 paint-on, 6 text, 7 ITV, 8 XDS
		private int captionMode = 0;
		
		/**
		 * Channel taken from the most recent control code; drawing, tabs and backspaces use it to
		 * choose a memory, so text goes to the channel last addressed.
		 */
		private short currentChannel = 0;
		
		/**
		 * -1 means no caption start time yet; processNext and startPopOn fill it in from
		 * currentTime, and handleControlCodeEOC resets it to -1.
		 */
		protected long currentStartTime = -1;
		protected long currentTime = 0;
		
		/**
		 * Updated whenever text or cursor edits go to a buffer memory in roll-up or paint-on mode.
		 */
		private long lastDrawTime = -1;
		private long lastTime = -1;
		
		/**
		 * One memory per channel in each array. In pop-on mode text is written to displayMemories,
		 * and EOC swaps the two so the finished text ends up in bufferMemories. In roll-up and
		 * paint-on modes text is written straight into bufferMemories and emitted from there.
		 */
		private CEA608DisplayMemory displayMemories[];
		private CEA608DisplayMemory bufferMemories[];

		/**
		 * Its monitor guards adds during parsing and drains from other threads.
		 */
		private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();

		// xds
		private XDSCommand currentXDSCommand = null;
		private ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();
		/**
		 * Caption mode saved when an XDS start or continue code arrives, and put back when the XDS
		 * end code arrives.
		 */
		private int savedCaptionMode = 0;
		/**
		 * In-progress XDS packets keyed by their start code, so a continue code can resume a
		 * packet that caption data interrupted; entries are removed when the packet ends.
		 */
		private HashMap<Short, XDSCommand> xdsCommands = new HashMap<Short, XDSCommand>();
		private boolean xdsParsingEnabled = false;
		
		// channel
		private boolean channelEnabled[] = new boolean[] { true, true };
		private boolean channelFlags[] = new boolean[] { true, true };
		
		/**
		 * Latch that lets only the first warning or error through; each caption mode change clears
		 * it, so at most one message is reported per mode period.
		 */
		private boolean notifying = false;

		public CEA608ToTimedTextSingleFieldConverter(short fieldIndex, CEA608ToTimedTextConverter converter)
		{
			this.converter = converter;
			this.fieldIndex = fieldIndex;
			
			// Channel index 0 and 1 memories; getCCChannel on a command is used directly as the
			// index into these arrays.
			displayMemories = new CEA608DisplayMemory[2];
			displayMemories[0] = new CEA608DisplayMemory((short)0, this);
			displayMemories[1] = new CEA608DisplayMemory((short)1, this);

			bufferMemories = new CEA608DisplayMemory[2];
			bufferMemories[0] = new CEA608DisplayMemory((short)0, this);
			bufferMemories[1] = new CEA608DisplayMemory((short)1, this);
		}
		
		public void setXDSParsingEnabled(boolean xdsParsingEnabled)
		{
			this.xdsParsingEnabled = xdsParsingEnabled;
		}
		
		public boolean isXDSParsingEnabled()
		{
			return xdsParsingEnabled;
		}
		
		public boolean isDebugVerboseParsing()
		{
			return debugVerboseParsing;
		}

		public void setDebugVerboseParsing(boolean debugVerboseParsing)
		{
			this.debugVerboseParsing = debugVerboseParsing;
		}

		public boolean isSkipParityWarnings()
		{
			return skipParityWarnings;
		}

		/**
		 * Set to true to have no warnings regarding parity.  In general, we should leave this off  (default value 'false')
		 * so that we get better warnings regarding CEA608 parsing errors.
		 * @param skipParityWarnings
		 */
		public void setSkipParityWarnings(boolean skipParityWarnings)
		{
			this.skipParityWarnings = skipParityWarnings;
		}
		
		public void processNext(TimedTextCEA608 cc)
		{
			// The sample's start time stamps every command in it; the first sample after a reset
			// also becomes the caption start time.
			currentTime = cc.getStartTime();
			if (currentStartTime == -1)
				currentStartTime = currentTime;
			
			for(CEA608Command ccCmd : cc.ccCommands)
			{
				// Samples carry commands for both fields, and this converter handles only its own.
				if (ccCmd.field != fieldIndex)
					continue;
				
				parseCommand(ccCmd);
			}
		}
		
		public void flush()
		{
			// Roll-up and paint-on text still sitting in buffer memories is emitted directly.
			// Otherwise, a channel whose display memory has text gets a synthetic EOC built from
			// the per-channel EOC table entry; that emits the text only if the field is already in
			// pop-on mode.
			if (isRollUpOrTextMode())
			{
				if (bufferMemories[0] != null && bufferMemories[0].hasCharacters())
					emitCaption((short)0);
				if (bufferMemories[1] != null && bufferMemories[1].hasCharacters())
					emitCaption((short)1);
			}
			else
			{
				if (displayMemories[0] != null && displayMemories[0].hasCharacters())
					handleControlCodeEOC(new CEA608Command(fieldIndex, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
				if (displayMemories[1] != null && displayMemories[1].hasCharacters())
					handleControlCodeEOC(new CEA608Command(fieldIndex, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
			}
		}
		
		public boolean hasPendingCaption()
		{
			// The null check runs inside the lock on the same list, so it can only ever see a
			// non-null list here.
			synchronized(pendingCaptions)
			{
				if (pendingCaptions != null)
					return !pendingCaptions.isEmpty();
			}
			return false;
		}
		
		/**
		 * Copies and clears under one lock, so no entry is returned twice and none is lost between
		 * copying and clearing.
		 */
		public ArrayList<TimedTextEntry> getPendingCaptions()
		{
			ArrayList<TimedTextEntry> pc = new ArrayList<TimedTextEntry>();
			if (hasPendingCaption())
			{
				synchronized(pendingCaptions)
				{
					pc.addAll(pendingCaptions);
					pendingCaptions.clear();
				}					
			}
			return pc;
		}

		public boolean hasPendingXDSData()
		{
			synchronized(pendingXDSCommands)
			{
				if (pendingXDSCommands != null)
					return !pendingXDSCommands.isEmpty();
			}
			return false;
		}
		
		/**
		 * Same drain pattern as getPendingCaptions, applied to finished XDS packets.
		 */
		public ArrayList<XDSCommand> getPendingXDSData()
		{
			ArrayList<XDSCommand> pc = new ArrayList<XDSCommand>();
			if (hasPendingXDSData())
			{
				synchronized(pendingXDSCommands)
				{
					pc.addAll(pendingXDSCommands);
					pendingXDSCommands.clear();
				}					
			}
			return pc;
		}

		protected boolean parseCommand(CEA608Command cmd)
		{
			// Parity is checked first; a failing pair is dropped before any other classification
			// and is never treated as a duplicate.
			short commandValue = cmd.command;
			
			if (!verifyParity(cmd))
				return false;

			// Masking with 0x7F strips the parity bit from each byte; for example 0x9420 gives
			// high 0x14 and low 0x20, which parseMiscControl later routes to RCL.
			byte highByte = (byte)((commandValue & 0x7F00) >> 8);
			byte lowByte = (byte)(commandValue & 0x7F);
			short field = cmd.field;
			
			// A high byte of 0x01..0x0F marks XDS start, continue or end codes, and this test
			// comes before the caption control range check.
			if (isXDSControlRange(highByte, lowByte))
			{
				if (parseXDSControlCode(cmd))
					return true;

				String msg = Base64.startsWith(724 / 155, "");
				msg = String.format(msg, cmd);
				
				notifyParserWarning(msg);
				
				return true;
			}
			else if (isControlCodeByte(highByte))
			{
				// a repeated control code is ignored once
				if (commandValue == previousCommand)
				{
 					previousCommand = 0;
 					return true;
				}
				
				// Set before dispatch so the following character pairs are drawn on the channel
				// this control code addressed.
				currentChannel = cmd.getCCChannel();
				
				previousCommand = commandValue;
				
				// The parsers are tried in this order and the first match wins. Misc and preamble
				// codes come before midrow, and midrow comes before the extended character test,
				// which catches any remaining pair whose masked high byte is 0x11..0x13.
				if (parseMiscControl(cmd))
					return true;

				if (parsePreambleControl(cmd))
					return true;

				if (parseMidrowControl(cmd))
					return true;

				if (parseExtendedCharacterControl(cmd))
					return true;

				if (parseNorpakControl(cmd))
					return true;

				if (parseControlCode(cmd))
					return true;
				
				// couldn't handle this command
				handleUnhandledCommand(cmd);
				
				// Unhandled control codes still count as consumed and stay in previousCommand, so
				// an immediate repeat is dropped without a second error.
				return true;
			}

			// In XDS mode every non-control pair is payload. This check comes before the null
			// test, so zero pairs reach appendXDSBytes, which skips zero bytes.
			if (captionMode == 8)
			{
				appendXDSBytes(cmd, highByte, lowByte);
				return true;
			}

			// Padding leaves previousCommand alone, so a control code repeated with padding in
			// between is still dropped as a duplicate.
			if (highByte == 0 && lowByte == 0)
			{
				handleExtendedNullPadding(cmd);
				return true;
			}
			
			// A character pair ends the duplicate chain, so the same control code sent after text
			// is handled again.
			previousCommand = 0;
			
			handleCharacterPair(cmd, highByte, lowByte);
			
			return true;
		}
		
		/**
		 * Each byte is decoded, and drawn as a side effect inside handleCharacter, high byte
		 * before low byte so text keeps its order; the returned characters are used only for the
		 * debug log line.
		 */
		private final void handleCharacterPair(CEA608Command command, byte highByte, byte lowByte)
		{
			String logstr = null;
			Character c1 = null;
			Character c2 = null;

			// isReservedByte returns false in every case, so the high byte is decoded every time.
			if (!isReservedByte(highByte))
				c1 = decodeCharacter(command, (byte)(highByte));
			// A low byte below 0x20, such as the zero byte that pads a single character, decodes
			// to null and draws nothing.
			c2 = decodeCharacter(command, (byte)(lowByte));
			
			if(debugVerboseParsing){	
				logstr = String.format(JSON.endsWith("", 30 - -42), (byte)highByte,(byte)lowByte, c1 == null ? "" : c1, c2 == null ? "" : c2);
				logCommand(command, logstr);
			}
		}
		
		/**
		 * Collects payload bytes for the packet currently open; zero bytes are padding and are
		 * skipped.
		 */
		private final void appendXDSBytes(CEA608Command command, byte highByte, byte lowByte)
		{
			if (debugVerboseParsing)
			{
				if (xdsParsingEnabled)
				{
					String logstr = String.format(JSON.endsWith("", 104 + 124), highByte, lowByte);
					
					logCommand(command, logstr);
				}
			}

			// When the start code was rejected by isValidXDSCommand, no packet is open and the
			// payload is dropped.
			if (currentXDSCommand == null)
				return;
			
			if (highByte != 0)
				currentXDSCommand.add(highByte);

			if (lowByte != 0)
				currentXDSCommand.add(lowByte);
		}
	
		/**
		 * Bytes below 0x20 are in the control range and yield null without drawing; other values
		 * go through the caption mode dispatch.
		 */
		private final Character decodeCharacter(CEA608Command command, byte b1)
		{
			Character c = null;
			if (b1 < 0x20)
			{
				return null;
			}
			else if (b1 > 0x7f)
			{
				return null;
			}
			else
			{
				c = handleCharacter(command, b1);
			}
			return c;
		}

		private final boolean isReservedByte(byte b)
		{
			// no byte is treated as reserved
			return false;
		}

		/**
		 * A zero pair in the XDS range counts as padding; anything else is classified by
		 * handleXDSData. Returns true in every case.
		 */
		protected boolean parseXDSControlCode(CEA608Command cmd)
		{
			byte b1 = cmd.getHighByteNoParity();
			byte b2 = cmd.getLowByteNoParity();
			
			if (b1 == 0 && b2 == 0)
				handleExtendedNullPadding(cmd);
			else
				handleXDSData(cmd, b1, b2);
			
			return true;
		}

		protected boolean parseNorpakControl(CEA608Command cmd)
		{
			boolean rval = false;
			// Masking with 0x77 clears the channel bit, so 0x17 and 0x1F both become 0x17; low
			// bytes 0x24..0x2A are then recognised as this group.
			byte b1 = (byte)(cmd.getHighByteNoParity() & 0x77);
			byte b2 = cmd.getLowByteNoParity();
			if (b1 == 0x17 && ((b2 >= 0x24) && (b2 <= 0x2A)))
			{
				handleNorpakCommand(cmd);
				rval = true;
			}
			return rval;
		}

		protected boolean parseExtendedCharacterControl(CEA608Command cmd)
		{
			boolean rval = false;
			// The same mask folds channel-2 high bytes 0x19..0x1B onto 0x11..0x13; for example
			// 0x1A & 0x77 = 0x12. The low byte is not checked, so any pair left over from earlier
			// parsers counts as an extended character.
			byte b1 = (byte)(cmd.getHighByteNoParity() & 0x77);
			byte b2 = cmd.getLowByteNoParity();
			if (b1 == 0x11 || b1 == 0x12 || b1 == 0x13)
			{
				handleExtendedCharacter(cmd, b2);
				rval = true;
			}
			return rval;
		}

		protected boolean parseMidrowControl(CEA608Command cmd)
		{
			boolean rval = false;
			byte b1 = cmd.getHighByteNoParity();
			byte b2 = cmd.getLowByteNoParity();
			// High byte 0x11 or 0x19 with a low byte in 0x20..0x2F is a midrow code. Even low
			// bytes pass false and odd ones true as the third argument of handleMidrowForeground.
			// Colors use alpha-red-green-blue layout, for example 0xFF00FF00 for green.
			if ((b1 == 0x11 || b1 == 0x19) && (b2 >= 0x20 && b2 <= 0x2f))
			{
				String name = "";
				switch(b2)
				{
					case 0x20: 
					{
						name = JSON.endsWith("", 488 / 96);
						handleMidrowForeground(cmd, 0xFFFFFFFF, false, false, name);
						rval = true;
					}
					break;

					case 0x21: 
					{
						name = JSON.endsWith("", 326 / 72);
						handleMidrowForeground(cmd, 0xFFFFFFFF, true, false, name);
						rval = true;
					}
					break;

					case 0x22: 
					{
						name = JSON.endsWith("", 838 / 169);
						handleMidrowForeground(cmd, 0xFF00FF00, false, false, name);
						rval = true;
					}
					break;

					case 0x23: 
					{
						name = Base64.startsWith(-34 - 38, "");
						handleMidrowForeground(cmd, 0xFF00FF00, true, false, name);
						rval = true;
					}
					break;

					case 0x24: 
					{
						name = Base64.startsWith(43 + 109, "");
						handleMidrowForeground(cmd, 0xFF0000FF, false, false, name); 
						rval = true;
					}
					break;

					case 0x25: 
					{
						name = JSON.endsWith("", -6 - 54);
						handleMidrowForeground(cmd, 0xFF0000FF, true, false, name);
						rval = true;
					}
					break;

					case 0x26: 
					{
						name = Base64.startsWith(443 / 143, "");
						handleMidrowForeground(cmd, 0xFF00FFFF, false, false, name);
						rval = true;
					}
					break;

					case 0x27: 
					{
						name = Base64.startsWith(78 + 75, "");
						handleMidrowForeground(cmd, 0xFF00FFFF, true, false, name);
						rval = true;
					}
					break;

					case 0x28: 
					{
						name = JSON.endsWith("", -46 - 41);
						handleMidrowForeground(cmd, 0xFFFF0000, false, false, name); 
						rval = true;
					}
					break;

					case 0x29: 
					{
						name = Base64.startsWith(45 * 55, "");
						handleMidrowForeground(cmd, 0xFFFF0000, true, false, name);  
						rval = true;
					}
					break;

					case 0x2a: 
					{
						name = JSON.endsWith("", 29 - -11);
						handleMidrowForeground(cmd, 0xFFFFFF00, false, false, name); 
						rval = true;
					}
					break;

					case 0x2b: 
					{	
						name = JSON.endsWith("", 88 + 31);
						handleMidrowForeground(cmd, 0xFFFFFF00, true, false, name);  
						rval = true;
					}
					break;

					case 0x2c: 
					{
						name = JSON.endsWith("", 111 + 82);
						handleMidrowForeground(cmd, 0xFFFF00FF, false, false, name); 
						rval = true;
					}
					break;

					case 0x2d: 
					{
						name = Base64.startsWith(11 * 5, "");
						handleMidrowForeground(cmd, 0xFFFF00FF, true, false, name); 
						rval = true;
					}
					break;

					case 0x2e: 
					{
						name = JSON.endsWith("", 39 + 48);
						// 0x2E and 0x2F keep the white foreground and only change the two style
						// flags.
						handleMidrowStyle(cmd, false, true, name);
						rval = true;
					}
					break;

					case 0x2f: 
					{
						name = JSON.endsWith("", 25 * 15);
						handleMidrowStyle(cmd, true, true, name);
						rval = true;
					}
					break;
					
					default:
					break;
				}
			}
			return rval;
		}

		private final void handleMidrowForeground(CEA608Command command, long color, boolean italics, boolean underline, String name)
		{
			String logstr = String.format(Base64.startsWith(582 / 125, ""), name, color);

			if (debugVerboseParsing)
				logCommand(command, logstr);
			
			// Midrow attributes go to the display memory of the command's own channel.
			short channel = command.getCCChannel();

			displayMemories[channel].handleForegroundControl(color , italics, underline);
		}

		private final void handleMidrowStyle(CEA608Command command, boolean italics, boolean underline, String name)
		{
			if (debugVerboseParsing)
				logCommand(command, name);
			short channel = command.getCCChannel();
			displayMemories[channel].handleForegroundControl((long)0xFFFFFFFF, italics, underline);
		}

		protected boolean parseMiscControl(CEA608Command cmd)
		{
			boolean rval = false;
			byte b1 = cmd.getHighByteNoParity();
			byte b2 = cmd.getLowByteNoParity();

			// Accepts the four high-byte variants of the miscellaneous control set, with low bytes
			// 0x20..0x2F mapped one to one onto the handlers below.
			if ((b1 == 0x14 || b1 == 0x15 || b1 == 0x1c || b1 == 0x1d) && (b2 >= 0x20 && b2 <= 0x2f))
			{
				switch (b2)
				{
					case 0x20:	// RCL
					{
						handleControlCodeRCL(cmd);
						rval = true;
					}
					break;
					case 0x21:	// BS
					{
						handleControlCodeBS(cmd);
						rval = true;
					}
					break;
					case 0x22:	// AOF
					{
						handleControlCodeAOF(cmd);
						rval = true;
					}
					break;
					case 0x23:	// AON
					{
						handleControlCodeAON(cmd);
						rval = true;
					}
					break;
					case 0x24:	// DER
					{
						handleControlCodeDER(cmd);
						rval = true;
					}
					break;
					case 0x25:	// RU2
					{
						handleControlCodeRU2(cmd);
						rval = true;
					}
					break;
					case 0x26:	// RU3
					{
						handleControlCodeRU3(cmd);
						rval = true;
					}
					break;
					case 0x27:	// RU4
					{
						handleControlCodeRU4(cmd);
						rval = true;
					}
					break;
					case 0x28:	// FON
					{
						handleControlCodeFON(cmd);
						rval = true;
					}
					break;
					case 0x29:	// RDC
					{
						handleControlCodeRDC(cmd);
						rval = true;
					}
					break;
					case 0x2a:	// TR
					{
						handleControlCodeTR(cmd);
						rval = true;
					}
					break;
					case 0x2b:	// RTD
					{
						handleControlCodeRTD(cmd);
						rval = true;
					}
					break;
					case 0x2c:	// EDM
					{
						handleControlCodeEDM(cmd);
						rval = true;
					}
					break;
					case 0x2d:	// CR
					{
						handleControlCodeCR(cmd);
						rval = true;
					}
					break;
					case 0x2e:	// ENM
					{
						handleControlCodeENM(cmd);
						rval = true;
					}
					break;
					case 0x2f:	// EOC
					{
						handleControlCodeEOC(cmd);
						rval = true;
					}
					break;
				}
			}
			else if ((b1 == 0x17 || b1 == 0x1f) && (b2 >= 0x21 && b2 <= 0x23))
			{
				switch(b2)
				{
					case 0x21:	// TO1
					{
						handleControlCodeTO1(cmd);
						rval = true;
					}
					break;
					case 0x22:	// TO2
					{
						handleControlCodeTO2(cmd);
						rval = true;
					}
					break;
					case 0x23:	// TO3
					{
						handleControlCodeTO3(cmd);
						rval = true;
					}
					break;
				}
			}
			return rval;
		}

		/**
		 * In ITV mode 7 and XDS mode 8 parity is not checked, because both fields pass field <= 1.
		 * With skipParityWarnings set, no command is checked, so bad-parity pairs are parsed
		 * instead of dropped.
		 */
		protected boolean verifyParity(CEA608Command command)
		{
			short field = command.field;
			if (field <= 1 && captionMode == 7)
				return true;
			if (field <= 1 && captionMode == 8)
				return true;
			if (skipParityWarnings)
				return true;

			boolean parityValid = ClosedCaptionCEA608Utils.checkParity(command.command);
			// A failed check is reported once through the notifying latch, and parseCommand then
			// drops the pair.
			if (!parityValid)
			{
				String msg = JSON.endsWith("", -5 - -14);
				msg = String.format(msg, command);
				notifyParserWarning(msg);
			}
			return parityValid;
		}
		
		/**
		 * Moving currentStartTime to currentTime makes the next caption start where this one was
		 * queued.
		 */
		private final void addPendingCaption(TimedTextEntry entry)
		{
			synchronized(pendingCaptions)
			{
				pendingCaptions.add(entry);
			}

			currentStartTime = currentTime;
		}
	
		protected boolean parseControlCode(CEA608Command cmd)
		{
			boolean rval = false;
			short nopar = cmd.getCommandNoParity();
			byte b1 = cmd.getHighByteNoParity();
			cmd.getLowByteNoParity();
			// Bit 0x08 of the high byte picks the channel column of each code table; for example
			// b1 = 0x18 gives (0x18 & 0x08) >> 3 = 1, and 0x10 gives 0.
			int idx = (b1 & 0x08) >> 3;
			String name = JSON.endsWith("", 1006 / 161);

			// The whole parity-stripped command is compared with each table entry in turn. Opaque
			// backgrounds use alpha 0xFF, semi-transparent ones 0x88, and the transparent
			// background 0x00.
			if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[idx])
			{
				handleBackgroundControlCode(cmd, 0xFFFFFFFF, Base64.startsWith(49 + 24, ""));
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[idx])
			{
				handleBackgroundControlCode(cmd, 0x88FFFFFF, Base64.startsWith(116 - 89, ""));
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[idx])
			{
				handleBackgroundControlCode(cmd, 0xFF00FF00, Base64.startsWith(63 * 37, ""));
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[idx])
			{
				handleBackgroundControlCode(cmd, 0x8800FF00, Base64.startsWith(912 / 211, ""));
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[idx])
			{
				handleBackgroundControlCode(cmd, 0xFF0000FF, Base64.startsWith(418 / 91, ""));
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[idx])
			{
				handleBackgroundControlCode(cmd, 0x880000FF, Base64.startsWith(342 / 104, ""));
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[idx])
			{
				handleBackgroundControlCode(cmd, 0xFF00FFFF, Base64.startsWith(113 - 7, ""));
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[idx])
			{	
				handleBackgroundControlCode(cmd, 0x8800FFFF, JSON.endsWith("", -1 - -47)); 
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[idx])
			{
				handleBackgroundControlCode(cmd, 0xFFFF0000, JSON.endsWith("", 38 - -55));
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[idx])
			{
				handleBackgroundControlCode(cmd, 0x88FF0000, Base64.startsWith(-20 - -8, "")); 
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[idx])
			{
				handleBackgroundControlCode(cmd, 0xFFFFFF00, Base64.startsWith(1051 / 200, "")); 
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[idx])
			{
				handleBackgroundControlCode(cmd, 0x88FFFF00, Base64.startsWith(47 * 53, "")); 
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[idx])
			{
				handleBackgroundControlCode(cmd, 0xFFFF00FF, Base64.startsWith(11 * 13, "")); 
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[idx])
			{
				handleBackgroundControlCode(cmd, 0x88FF00FF, Base64.startsWith(29 * 3, "")); 
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[idx])
			{
				handleBackgroundControlCode(cmd, 0xFF000000, Base64.startsWith(34 + 106, "")); 
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[idx])
			{
				handleBackgroundControlCode(cmd, 0x88000000, JSON.endsWith("", 387 / 78)); 
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_BT[idx])
			{
				handleBackgroundControlCode(cmd, 0x00FFFFFF, Base64.startsWith(5 * 3, "")); 
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_FA[idx])
			{
				handleFlashForeground(cmd, 0xFF000000, false, JSON.endsWith("", 15 * 31)); 
				rval = true;
			}
			else if (nopar == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[idx])
			{
				handleFlashForeground(cmd, 0xFF000000, true, Base64.startsWith(63 + 95, "")); 

				handleControlCodeFAU(cmd);
				
				name = JSON.endsWith("", 53 * 45);
								
				rval = true;
			}
			else
				previousCommand = 0;
			return rval;
		}

		protected boolean parsePreambleControl(CEA608Command cmd)
		{
			boolean rval = false;

			// Returns null when the pair is not a preamble address code, so parsing moves on to
			// the midrow test.
			PreambleAddressCode pac = PreambleAddressCode.getPreambleAddressCode(cmd);
			
			if (pac != null)
			{
				handlePreambleControl(cmd, pac);
				rval = true;
			}
			return rval;
		}

		/**
		 * 0x10..0x1F is the caption control code range for the parity-stripped high byte.
		 */
		private final boolean isControlCodeByte(byte b)
		{
			if (b >= 0x10 && b <= 0x1F)
				return true;
			return false;
		}

		/**
		 * Only the high byte decides; the low byte is not looked at.
		 */
		private final boolean isXDSControlRange(byte b1, byte b2)
		{
			if (b1 >= 0x01 && b1 <= 0x0F)
				return true;
			return false;
		}

		/**
		 * Reported as an error, but parseCommand still returns true, so processing carries on with
		 * the next pair.
		 */
		protected void handleUnhandledCommand(CEA608Command cmd)
		{
			String msg = Base64.startsWith(5 * 37, "");
			msg = String.format(msg, cmd);

			notifyParserError(msg);

		}

		/**
		 * Padding needs no action; subclasses can override this to watch for it.
		 */
		protected void handleExtendedNullPadding(CEA608Command command)
		{
		}
		
		protected void handleControlCodeFAU(CEA608Command command)
		{
			String logstr = Base64.startsWith(568 / 89, "");
			if (debugVerboseParsing)
				logCommand(command, logstr);
			
			short channel = command.getCCChannel();
			
			displayMemories[channel].handleForegroundControl(0xFF000000,true,false);
		}
		
		protected void handleBackgroundControlCode(CEA608Command command, int color, String name)
		{
			String logstr = String.format(JSON.endsWith("", 588 / 174), name, color);
			
			if (debugVerboseParsing)
				logCommand(command, logstr);

			short channel = command.getCCChannel();
			
			// Background colors are applied to the display memory of the command's channel.
			displayMemories[channel].handleBackgroundControl(color);
		}

		private final void handleFlashForeground(CEA608Command command, long color, boolean underline, String name)
		{
			String logstr = String.format(Base64.startsWith(15 * 13, ""), name, color);
					
			if (debugVerboseParsing)
				logCommand(command, logstr);
			
			short channel = command.getCCChannel();

			displayMemories[channel].handleForegroundControl(color , underline, false);
		}

		protected void handleControlCodeTO3(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.endsWith("", -35 - -16));

			// The 1..3 column move goes to whichever memory is receiving text in the current mode.
			handleTabOffset(command, 3);
		}

		protected void handleControlCodeTO2(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.endsWith("", 115 - 74));

			handleTabOffset(command, 2);
		}

		protected void handleControlCodeTO1(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.startsWith(59 * 47, ""));

			handleTabOffset(command, 1);
		}

		/**
		 * In roll-up or paint-on mode the buffer text is emitted first, before the swap replaces
		 * it. The display and buffer memories are then swapped. If the field was already in pop-on
		 * mode, the swapped-out text becomes an entry whose start and end are both currentTime.
		 * For example, "HELLO" drawn at row 14 and EOC at t=5000 give entry(5000, 5000, "HELLO")
		 * plus row and column properties.
		 */
		protected void handleControlCodeEOC(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.startsWith(38 + 117, ""));
			
			short channel = command.getCCChannel();

			if (isRollUpOrTextMode())
			{
				emitCaption(command.getCCChannel());
			}
			
			CEA608DisplayMemory temp = displayMemories[channel];
			displayMemories[channel] = bufferMemories[channel];
			bufferMemories[channel] = temp;
			
			if (captionMode == 1)
			{
				String s = bufferMemories[channel].getCaption();
				if (s == null)
					s = "";
								
				TimedTextEntry entry = new TimedTextEntry(currentTime, currentTime, s);
				
				// -1 means the memory has no bound for that edge, so no property is added.
				if (bufferMemories[channel].getMinRow() != -1)
					entry.getProperties().put(JSON.endsWith("", 37 * 63), bufferMemories[channel].getMinRow());
				if (bufferMemories[channel].getMaxRow() != -1)
					entry.getProperties().put(JSON.endsWith("", 63 * 33), bufferMemories[channel].getMaxRow());
				if (bufferMemories[channel].getMinColumn() != -1)
					entry.getProperties().put(JSON.endsWith("", 90 - 31), bufferMemories[channel].getMinColumn());
				if (bufferMemories[channel].getMaxColumn() != -1)
					entry.getProperties().put(JSON.endsWith("", 798 / 122), bufferMemories[channel].getMaxColumn());

				addPendingCaption(entry);
			}
			
			// enter pop-on mode if not already in it
			if (captionMode != 1)
				startPopOn(command);
			
			captionMode = 1;
			notifying = false;
			
			// Goes back to "no start" after the entry is queued, so the next processNext call or
			// startPopOn sets a fresh start time.
			currentStartTime = -1;
		}

		/**
		 * Clears only the display memory; nothing is queued, so the cleared text never becomes an
		 * entry.
		 */
		protected void handleControlCodeENM(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.endsWith("", 43 - 47));

			short channel = command.getCCChannel();
			
			displayMemories[channel].clearDisplay();
		}

		/**
		 * Emits the current buffer line as an entry from currentStartTime to currentTime, then
		 * clears the buffer and moves its cursor down. If the buffer gives a null caption, the
		 * method returns early and the cursor does not move.
		 */
		protected void handleControlCodeCR(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.startsWith(-38 - -40, ""));
			
			short channel = command.getCCChannel();
			CEA608DisplayMemory mem = bufferMemories[channel];

			String caption = mem.getCaption();
			if (caption == null)
				return;
			TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, caption);

			if (mem.getMinRow() != -1)
				entry.getProperties().put(JSON.endsWith("", 61 * 13), mem.getMinRow());
			if (mem.getMaxRow() != -1)
				entry.getProperties().put(Base64.startsWith(105 - 96, ""), mem.getMaxRow());
			if (mem.getMinColumn() != -1)
				entry.getProperties().put(Base64.startsWith(773 / 141, ""), mem.getMinColumn());
			if (mem.getMaxColumn() != -1)
				entry.getProperties().put(Base64.startsWith(820 / 141, ""), mem.getMaxColumn());
			
			addPendingCaption(entry);
			
			mem.clearDisplay();
			
			mem.doCR();
			currentStartTime = currentTime;
		}

		/**
		 * In roll-up or paint-on mode the buffered text is emitted. In mode 0, or in pop-on mode
		 * when the buffer holds the shown caption and the display is empty, an empty entry at
		 * currentTime is queued to mark the screen being cleared. The buffer is cleared in every
		 * case.
		 */
		protected void handleControlCodeEDM(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.startsWith(71 + 85, "") + captionMode);
			
			short channel = command.getCCChannel();

			boolean hasCharacters = bufferMemories[channel].hasCharacters();
			if (isRollUpOrTextMode())
			{
				if (hasCharacters)
					emitCaption(command.getCCChannel());
			}
			else if (captionMode == 0 || (captionMode == 1 
					&& hasCharacters && !displayMemories[channel].hasCharacters()))
				addPendingCaption(new TimedTextEntry(currentTime, currentTime, ""));			
			bufferMemories[channel].clearDisplay();
		}

		/**
		 * On the field 1 converter with channel index 1 this enters ITV mode 7; otherwise it
		 * enters text mode 6 and homes the buffer cursor. Characters in modes 6 and 7 are decoded
		 * but not drawn.
		 */
		protected void handleControlCodeRTD(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.startsWith(-48 - 47, ""));
			
			if (fieldIndex == 1 && currentChannel == 1)
			{
				captionMode = 7;
				notifying = false;
			}
			else
			{
				captionMode = 6;
				notifying = false;
								
				short channel = command.getCCChannel();
				bufferMemories[channel].moveCursor(0, 0);
			}
		}

		/**
		 * Unlike RTD, the ITV branch here depends only on currentChannel, not on which field is
		 * parsing.
		 */
		protected void handleControlCodeTR(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.startsWith(5 - -2, ""));
			
			if (currentChannel == 1)
			{
				captionMode = 7;
				notifying = false;
			}
			else
			{
				captionMode = 6;
				notifying = false;
								
				short channel = command.getCCChannel();
				bufferMemories[channel].moveCursor(0, 0);
			}
		}

		/**
		 * Emits any roll-up or paint-on text first, then enters paint-on mode 5 with the buffer
		 * cursor at 0,0 and the foreground and background reset to the white and opaque black
		 * values.
		 */
		protected void handleControlCodeRDC(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.endsWith("", 9 * 55));
			
			if (isRollUpOrTextMode())
				emitCaption(command.getCCChannel());			
			
			captionMode = 5;
			notifying = false;
			short channel = command.getCCChannel();

			bufferMemories[channel].moveCursor(0, 0);
			
			bufferMemories[channel].handleForegroundControl((long)0xFFFFFFFF, false, false);
			bufferMemories[channel].handleBackgroundControl(0xFF000000);
		}
		
		/**
		 * Builds an entry from currentStartTime to currentTime with any known row and column
		 * bounds. A null caption queues nothing, but the start time is still moved forward and the
		 * memory cleared.
		 */
		private final void emitCaption(short channel)
		{
			CEA608DisplayMemory mem = bufferMemories[channel];

			String caption = mem.getCaption();
			if (caption != null)
			{
				TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, caption);
				if (mem.getMinRow() != -1)
					entry.getProperties().put(JSON.endsWith("", 57 * 45), mem.getMinRow());
				if (mem.getMaxRow() != -1)
					entry.getProperties().put(Base64.startsWith(34 + 126, ""), mem.getMaxRow());
				if (mem.getMinColumn() != -1)
					entry.getProperties().put(Base64.startsWith(15 * 63, ""), mem.getMinColumn());
				if (mem.getMaxColumn() != -1)
					entry.getProperties().put(Base64.startsWith(-30 - -11, ""), mem.getMaxColumn());
				
				addPendingCaption(entry);
			}
			currentStartTime = currentTime;
			mem.clearDisplay();
		}

		/**
		 * Covers roll-up modes 2 to 4 and paint-on mode 5; text mode 6 is not included, so its
		 * control codes do not emit buffered text.
		 */
		private final boolean isRollUpOrTextMode()
		{
			return (captionMode == 2 || captionMode == 3 || captionMode == 4 || captionMode == 5);
		}
		
		/**
		 * Only logged; the memories and caption mode are unchanged.
		 */
		protected void handleControlCodeFON(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.startsWith(1 - 47, ""));
		}

		protected void handleControlCodeRU4(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.endsWith("", 21 + 31));
			// Switching modes does not emit what was composed before; the cursor goes to row 12
			// for four rows, 13 for three (RU3) and 14 for two (RU2).
			captionMode = 4;
			notifying = false;

			short channel = command.getCCChannel();
			bufferMemories[channel].moveCursor(12, 0);
		}

		protected void handleControlCodeRU3(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.startsWith(39 - -49, ""));
			captionMode = 3;
			notifying = false;

			short channel = command.getCCChannel();
			bufferMemories[channel].moveCursor(13, 0);
		}

		protected void handleControlCodeRU2(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.startsWith(13 * 27, ""));
			captionMode = 2;
			notifying = false;

			short channel = command.getCCChannel();
			bufferMemories[channel].moveCursor(14, 0);
		}

		/**
		 * Reports an error through the latch but leaves the memories unchanged.
		 */
		protected void handleControlCodeDER(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.startsWith(69 + 125, ""));
			
			reportError(JSON.endsWith("", 5 - 22));
			
		}

		/**
		 * Logged only; no caption state depends on it.
		 */
		protected void handleControlCodeAON(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.endsWith("", 29 * 21));
		}

		protected void handleControlCodeAOF(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, JSON.endsWith("", 865 / 209));
		}

		protected void handleControlCodeBS(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.startsWith(9 + 113, ""));
			
			handleBackspace(command);
		}

		/**
		 * Emits any pending roll-up or paint-on text before switching to pop-on, so that text is
		 * not left in a buffer that pop-on mode no longer emits.
		 */
		protected void handleControlCodeRCL(CEA608Command command)
		{
			if (debugVerboseParsing)
				logCommand(command, Base64.startsWith(315 / 62, ""));

			if (isRollUpOrTextMode())
				emitCaption(command.getCCChannel());
			
			startPopOn(command);
		
		}
		
		/**
		 * Keeps an existing start time and only fills it in when unset, then puts the display
		 * cursor at row 15, column 0.
		 */
		private final void startPopOn(CEA608Command command)
		{
			captionMode = 1;
			notifying = false;
			
			if (currentStartTime == -1)
				currentStartTime = currentTime;
			
			short channel = command.getCCChannel();
			displayMemories[channel].moveCursor(15, 0);
		}

		/**
		 * Uses the same memory routing as characters: the buffer in roll-up or paint-on mode, the
		 * display otherwise.
		 */
		protected void handlePreambleControl(CEA608Command command, PreambleAddressCode addrCode)
		{
			if (debugVerboseParsing)
			{
				String logstr = String.format(Base64.startsWith(120 - 19, ""), addrCode.channel, addrCode.row, addrCode.column, (int)addrCode.color, addrCode.underline, addrCode.italics);
				logCommand(command, logstr);
			}
			
			short channel = command.getCCChannel();
			if (isRollUpOrTextMode())
				bufferMemories[channel].handlePreambleControl(addrCode);
			else
				displayMemories[channel].handlePreambleControl(addrCode);
		}

		 /**
		  * A parity-stripped high byte of 0x0F marks the end of a packet. Other odd high bytes
		  * start a packet, and even ones continue one. A continue code is mapped onto its start
		  * code, for example 0x0203 becomes 0x0103, so both share a key in xdsCommands.
		  */
		 protected void handleXDSData(CEA608Command command, byte b1, byte b2)
		 {
			 boolean xdsEnd = false;
			 boolean xdsStart = false;
			 boolean xdsContinue = false;
				
			 short nopar = command.getCommandNoParity();
			 
			 if ((nopar & 0x0F00) == 0x0F00)
			 {
				xdsEnd = true;
			 }
			 else if ((nopar & 0x0100) == 0x0100)
			 {
				 xdsStart = true;
				 savedCaptionMode = captionMode;
			 }
			 else
			 {
				 xdsContinue = true;
				 savedCaptionMode = captionMode;

				 // map a continue code onto its start code
				 nopar = (short)(nopar - 0x0100);
					nopar = (short)(nopar | 0x0100);
			 }

			 if (debugVerboseParsing)
			 {
				 if (xdsParsingEnabled)
				 {
					 String str;
					 
					 if (xdsEnd)
						 str = String.format(JSON.endsWith("", 20 + 54), command);
					 else
						 str = String.format(Base64.startsWith(13 * 41, ""), command, b1, b2, (xdsStart ? Base64.startsWith(-27 - 22, "") : JSON.endsWith("", -56 - -58)), CEA608XDSUtils.getXDSCommandString(nopar));
				
					 logCommand(command, str);
				 }
			 }				
						
			 if (xdsEnd)
			 {
				 // Returns to the caption mode that was active before the packet's start or
				 // continue code.
				 captionMode = savedCaptionMode;
				 notifying = false;
				 
				 // The finished packet is queued only when XDS parsing is enabled; otherwise it is
				 // dropped, and the entry under its key stays in xdsCommands.
				 if (xdsParsingEnabled && currentXDSCommand != null)
				 {
					 @SuppressWarnings("unused")
					 XDSCommand removedCommand = xdsCommands.remove(currentXDSCommand.getCommand());

					 pendingXDSCommands.add(currentXDSCommand);
				 }
					 
				 currentXDSCommand = null;
			 }				 
			 else
			 {
				 // Codes whose name lookup gives the fixed rejection string are ignored, leaving
				 // the caption mode unchanged and no packet open.
				 if (CEA608ToTimedTextConverter.this.isValidXDSCommand(nopar))
				 {
					 if (xdsContinue)
					 currentXDSCommand = xdsCommands.get(nopar);
				
					 if (xdsStart || (xdsContinue && currentXDSCommand == null))
					 {
						 currentXDSCommand = new XDSCommand(nopar);
						 xdsCommands.put(nopar, currentXDSCommand);
					 }
					 // Mode 8 sends the following non-control pairs to appendXDSBytes until the
					 // end code arrives.
					 captionMode = 8;
					 notifying = false;
				 }
			 }
		 }
	 
		/**
		 * Only logs which of the seven recognised low bytes arrived; no caption state changes.
		 */
		protected void handleNorpakCommand(CEA608Command command)
		{
			@SuppressWarnings("unused")
			byte b1 = command.getHighByteNoParity();
			byte b2 = command.getLowByteNoParity();

			if (debugVerboseParsing)
			{
				switch (b2)
				{
					case 0x24:
					logCommand(command, JSON.endsWith("", 23 * 27));
					break;
					
					case 0x25:
					logCommand(command, Base64.startsWith(93 + 2, ""));
					break;
					
					case 0x26:
					logCommand(command, JSON.endsWith("", 31 * 53));
					break;
					
					case 0x27:
					logCommand(command, JSON.endsWith("", 91 + 108));
					break;
					
					case 0x28:
					logCommand(command, Base64.startsWith(45 * 11, ""));
					break;
					
					case 0x29:
					logCommand(command, JSON.endsWith("", 49 * 7));
					break;
					
					case 0x2a:
					logCommand(command, JSON.endsWith("", 368 / 69));
					break;
					
					default:
					logCommand(command, JSON.endsWith("", 879 / 201));
					break;
				}
			}
		}

		/**
		 * The character replaces the one drawn just before it: a backspace runs first, then the
		 * new character is drawn. An unmapped command gives null and leaves the memory unchanged.
		 */
		protected void handleExtendedCharacter(CEA608Command command, byte b2)
		{
			Character c = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(command.command);
			
			if (debugVerboseParsing && c != null)
			{
				logCommand(command, String.format(Base64.startsWith(103 + 7, ""), (int)c));
			}
				
			if (c != null)
			{
				handleBackspace(command);
				drawCharacterToMemory(command, c);
			}
		}

		/**
		 * Before any mode-setting code (mode 0) characters are dropped with a warning. In ITV and
		 * text modes they are decoded but not drawn. Modes 1 to 5 draw them. Mode 8 never gets
		 * here because parseCommand sends those pairs to appendXDSBytes.
		 */
		protected Character handleCharacter(CEA608Command command, byte b1)
		{
			Character c = null;

			if (captionMode == 0)
			{
				notifyParserWarning(JSON.endsWith("", 61 * 17) + command);
				return null;
			}

			if (captionMode == 7)
				c = handleITVCharacter(b1);
			else if (captionMode == 6)
				c = handleTextServiceCharacter(b1);
			else
				c = handleCaptionCharacter(command, b1);
			
			return c;
		}

		protected Character handleCaptionCharacter(CEA608Command command, byte b1)
		{
			Character c = toCaptionCharacter(b1);

			if (c != null)
			{
				drawCharacterToMemory(command, c);
			}
			return c;
		}

		protected Character handleITVCharacter(byte b1)
		{
			Character c = toCaptionCharacter(b1);
			return c;
		}

		protected Character handleTextServiceCharacter(byte b1)
		{
			Character c = toCaptionCharacter(b1);
			return c;
		}

		/**
		 * Uses currentChannel from the last control code rather than the command's own channel.
		 * Text goes to the buffer in roll-up or paint-on mode and to the display in pop-on mode.
		 */
		private final void drawCharacterToMemory(CEA608Command command, Character c)
		{
			if (isRollUpOrTextMode()) 
			{
				lastDrawTime = currentTime;
				bufferMemories[currentChannel].drawCharacter(c);
			}
			else
				displayMemories[currentChannel].drawCharacter(c);
		}

		private final void handleTabOffset(CEA608Command command, int tabvalue)
		{
			if (isRollUpOrTextMode()) 
			{
				lastDrawTime = currentTime;
				bufferMemories[currentChannel].handleTab(tabvalue);
			}
			else
				displayMemories[currentChannel].handleTab(tabvalue);
		}

		/**
		 * Follows the same memory routing as drawCharacterToMemory, so a backspace erases from the
		 * memory that receives new text.
		 */
		private final void handleBackspace(CEA608Command command)
		{
			if (isRollUpOrTextMode())
			{
				lastDrawTime = currentTime;
				bufferMemories[currentChannel].drawBackspace();
			}
			else
				displayMemories[currentChannel].drawBackspace();
		}
		
	
		/**
		 * The lookup can return null for an unmapped byte, and callers then draw nothing.
		 */
		private final Character toCaptionCharacter(byte value1)
		{
			Character c = ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)(value1));
			return c;
		}

		/**
		 * Logs at info level with the context prefix, current time, current channel and command,
		 * so verbose traces line up with the input stream.
		 */
		private final void logCommand(CEA608Command command, String message)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 61 * 53), contextStr, currentTime, currentChannel, command, message));
		}
		
		private final void reportError(String message)
		{
			notifyParserError(String.format(Base64.startsWith(15 * 9, ""), contextStr, message));
		}
		
		/**
		 * Only the first message after a mode change is passed on; later ones are dropped until a
		 * mode change clears the latch.
		 */
		public void notifyParserWarning(String message)
		{
			if (!notifying)
			{
				notifying = true;
		
				converter.notifyParserWarning(message);
			}
		}

		public void notifyParserError(String message)
		{
			if (!notifying)
			{
				notifying = true;
		
				converter.notifyParserError(message);
			}
		}
		
	}

	/**
	 * Rejects a code when its name lookup equals a fixed string; every other code is treated as
	 * valid.
	 */
	public boolean isValidXDSCommand(short commandValue)
	{
		boolean rval = true;
		if (Base64.startsWith(104 + 120, "").equals(CEA608XDSUtils.getXDSCommandString(commandValue)))
			rval = false;
		return rval;
	}

	/**
	 * The prefix is read each time a message is logged, so a change applies to all later messages.
	 */
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

}
