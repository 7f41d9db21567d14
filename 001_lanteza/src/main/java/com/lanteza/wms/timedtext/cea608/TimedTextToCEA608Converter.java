/*
 * Converts timed text entries into CEA-608 command sequences, producing one result per entry in
 * list order, plus a two-command clearing caption at each gap between entries and after the last
 * one. init reads color, line width and character set from the application's timed-text
 * properties; these fields and channel then shape every conversion. Each entry's text is split at
 * HTML breaks, stripped of markup and wrapped to charsPerLine. countCommandBytes sizes the command
 * array, and buildCommands fills it by packing character bytes two per command. Both walk the
 * bytes with the same pairing and padding rule, so their counts agree.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextToCEA608Converter>	ownerClass	= TimedTextToCEA608Converter.class;
	public static final int									DEFAULT_COLOR	= 0;
	
	/**
	 * Index into the per-channel tables of ClosedCaptionCEA608Utils; it selects every control code
	 * and PAC high byte.
	 */
	protected int								channel				= 0;
	/**
	 * Widest wrapped line, passed to breakTextIntoLines; init may override it.
	 */
	protected int								charsPerLine		= 31;
	/**
	 * Row of COL0_LOWBYTE used for each PAC, so it sets the text color.
	 */
	protected int								color				= DEFAULT_COLOR;
	protected String							characterSet		= Base64.startsWith(39 * 31, "");
	
	protected ITimedTextContext					timedTextReaderContext;

	@Override
	public void init(ITimedTextContext timedTextReaderContext)
	{
		// Stored before the property read so that later conversions can still reach the conversion
		// context even if that read fails.
		this.timedTextReaderContext = timedTextReaderContext;
		try
		{
			// A null context or app instance skips the property read and keeps the field defaults;
			// each lookup falls back to the current value, so a missing property changes nothing.
			if (timedTextReaderContext != null)
			{
				IApplicationInstance appInstance = timedTextReaderContext.getAppInstance();
				if (appInstance != null)
				{
					WMSProperties props = appInstance.getTimedTextProperties();
					color = props.getPropertyInt(Base64.startsWith(119 - 32, ""), color);
					charsPerLine = props.getPropertyInt(Base64.startsWith(114 + 124, ""), charsPerLine);
					characterSet = props.getPropertyStr(Base64.startsWith(53 * 23, ""), characterSet);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure is only logged; fields already assigned keep their new values.
			WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.startsWith(51 * 21, ""), JSON.endsWith("", 1183 / 205), ex.getMessage()), ex);
		}
	}

	
	public int getChannel()
	{
		return channel;
	}

	public void setChannel(int channel)
	{
		this.channel = channel;
	}
	
	public int getCharsPerLine()
	{
		return charsPerLine;
	}

	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public String getCharacterSet()
	{
		return characterSet;
	}

	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation textRepresentation, String textForCode, List<TimedTextEntry> timedTextEntries)
	{
		List<TimedTextCEA608> result = new ArrayList<TimedTextCEA608>();

		if (timedTextEntries != null && !timedTextEntries.isEmpty())
		{
			// -1 marks that no entry has been seen yet, so the first entry never gets a leading
			// empty caption.
			long endTime = -1;
			for (TimedTextEntry entry : timedTextEntries)
			{
				// There is a gap
				if (endTime != -1 && endTime < entry.getStartTime())
				{
					// Example: entries 0–2000 and 3000–4000 give caption, empty at 2000, caption,
					// empty at 4000; touching or overlapping entries get no empty caption between
					// them.
					TimedTextCEA608 emptyCaption = createEmptyCaption(endTime);
					result.add(emptyCaption);
				}

				// Append the current caption
				result.add(toCEA608Entry(getConversionContext(timedTextReaderContext), entry));
				// Update the end time
				endTime = entry.getEndTime();

			}
			// Add the terminator
			result.add(createEmptyCaption(endTime));
		}

		// A null or empty list gives an empty result with no terminator.
		return result;
	}

	/**
	 * Gets the CEA608 conversion context.
	 * @param timedTextReaderContext
	 * @return The CEACaptionConversionContext context
	 */
	private final CEACaptionConversionContext getConversionContext(ITimedTextContext timedTextReaderContext)
	{
		// Walks context, then app instance, then vhost, and returns null at the first missing
		// link; the result goes unchanged to per-character conversion.
		CEACaptionConversionContext ctx = null;

		if (timedTextReaderContext == null)
		{
			return ctx;
		}

		IApplicationInstance appInstance = timedTextReaderContext.getAppInstance();
		if (appInstance == null)
		{
			return ctx;
		}

		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
		{
			return ctx;
		}

		ctx = vhost.getCEACaptionConversionContext();

		return ctx;
	}

	private final TimedTextCEA608 toCEA608Entry(CEACaptionConversionContext ctx, TimedTextEntry entry)
	{
		//Split the text into lines that are less than the max width
		List<String> captionLines = splitTextIntoLines(entry.getText());

		//Build the commands
		byte attributes = 0;
		// The byte value is widened to the short attributes parameter.
		CEA608Command[] commands = buildCommands(ctx, captionLines, characterSet, channel, attributes);

		if (ArrayUtils.isEmpty(commands))
		{
			return null;
		}

		// The caption spans the entry's own start and end times.
		return new TimedTextCEA608(entry.getStartTime(), entry.getEndTime(), commands);
	}

	private final List<String> splitTextIntoLines(String text)
	{
		// HTML breaks are applied first, so wrapping never joins text from across a break.
		List<String> captionLines = new ArrayList<String>();
		List<String> htmlBrokenText = TimedTextConversionUtils.breakOnHtmlBreaks(text);
		for (String htmlBreak : htmlBrokenText)
		{
			String plainText = TimedTextConversionUtils.removeHtml(htmlBreak);
			List<String> lineSplit = TimedTextConversionUtils.breakTextIntoLines(plainText, charsPerLine);
			captionLines.addAll(lineSplit);
		}

		return captionLines;
	}

	/**
	 * Builds a zero-length caption at the given time holding the ENM and EDM codes for the current
	 * channel.
	 */
	private final TimedTextCEA608 createEmptyCaption(long time)
	{
		CEA608Command[] commands = new CEA608Command[2];

		// create a empty written command - this makes the last caption disappear
		commands[0] = new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[1] = new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);

		return new TimedTextCEA608(time, time, commands);
	}

	private final CEA608Command[] buildCommands(CEACaptionConversionContext ctx, List<String> captionLines, String characterSet, int channel, short attributes)
	{
		CEA608Command[] commands;

		int commandLength = countCommandBytes(ctx, captionLines, characterSet, channel);

		// Size is 3 leading commands (ENM, RCL, first PAC), 2 per line (row PAC, BAS), the packed
		// character commands, and 2 trailing (EDM, EOC). Example: two lines of three one-byte
		// characters count as 4+4=8 bytes, giving 4 commands, so 3+4+4+2=13.
		commands = new CEA608Command[3 + 2 * captionLines.size() + commandLength / 2 + 2];
		final short hibyte = 0;

		int commandIndex = 0;
		int PACbyte = 0;

		// Lines are bottom-aligned: with 2 lines the offset is 13, so PAC entries 13 and 14 are
		// used; with more than 15 lines the offset is 0 and only the first 15 lines are written.
		int row = 15;

		int numAttrOffset = captionLines.size();

		if (row - numAttrOffset < 0)
		{
			numAttrOffset = 0;
		}
		else
		{
			numAttrOffset = row - captionLines.size();
		}

		// do a resume command without any characters (Erase Non Displayed Memory)
		commands[commandIndex++] = new CEA608Command(attributes, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);

		// Specify start position of the text
		commands[commandIndex++] = new CEA608Command(attributes, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]);
		commands[commandIndex++] = new CEA608Command(attributes, (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][PACbyte] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][PACbyte]));

		byte[] charBytes = null;

		for (int j = 0; j < Math.min(captionLines.size(), 15); j++)
		{
			// Each line gets its own PAC at table index numAttrOffset + j, combining the channel's
			// high byte with the color's low byte.
			commands[commandIndex++] = new CEA608Command(attributes, (short) (0xffff & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][numAttrOffset + j] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][numAttrOffset + j])));

			// Give a style command which will allow text to be displayed
			commands[commandIndex++] = new CEA608Command(attributes, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[hibyte]);

			// PACbyte counts the bytes placed on this line; an odd count means a command holds a
			// high byte and is waiting for its low byte.
			PACbyte = 0;

			String captionln = captionLines.get(j);
			for (int k = 0; k < captionln.length(); k++)
			{
				charBytes = charToCEA608Bytes(ctx, captionln, k, characterSet, channel);
				for (int l = 0; l < charBytes.length; l++)
				{
					// A byte below 32 must start a new command, so a pending high byte is closed
					// with 0x80 first. Example: 'A' then a character whose first byte is below 32
					// gives 'A'+0x80, and that byte starts the next command.
					if ((charBytes[l] & 0xff) < 32 && (PACbyte % 2) > 0)
					{
						commands[commandIndex].command |= 0x80;

						PACbyte++;
						commandIndex++;
					}
					// this has to be here, in case the 3rd byte moves the PAC bit
					if ((PACbyte % 2) <= 0)
					{
						// first byte
						commands[commandIndex] = new CEA608Command((short) 0, (short) charBytes[l]);
						// the command byte will be the hibyte as it is the first byte, to allow PAC checking

						PACbyte++;
						// The first byte is shifted into the high half, and the second is ORed
						// into the low half.
						commands[commandIndex].command <<= 8;
					}
					else
					{
						commands[commandIndex].command |= charBytes[l];
						PACbyte++;
						commandIndex++;
					}
				}
			}
			// A line that ends on an odd count gets 0x80 as its low byte, so the next line's PAC
			// starts a fresh command.
			if ((PACbyte % 2) > 0)
			{
				// this is the odd byte, provide an empty byte to be sure the system works
				commands[commandIndex].command |= 0x80;

				commandIndex++;
			}
		}

		// Display the written caption
		commands[commandIndex++] = new CEA608Command(attributes, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		commands[commandIndex++] = new CEA608Command(attributes, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);

		return commands;
	}

	/**
	 * Receives the whole line and the index rather than a single char, and returns one or more
	 * bytes for that position.
	 */
	private final byte[] charToCEA608Bytes(CEACaptionConversionContext ctx, String captionln, int k, String characterSet, int channel)
	{
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(ctx, captionln, k, characterSet, channel);
	}

	
	/**
	 * Runs the same pairing rule as buildCommands without writing anything; padding makes each
	 * line's count even, so half of the total is the number of character commands. Example: "AB"
	 * counts 2 and "A" counts 1+1=2. If the two loops diverge, the array size no longer matches
	 * what buildCommands writes.
	 */
	private final int countCommandBytes(CEACaptionConversionContext ctx, List<String> captionLines, String characterSet, int channel)
	{
		int commandLength = 0;
		byte[] charBytes = null;

		for (String s : captionLines)
		{
			int PACbyte = 0;

			String captionln = s;
			for (int k = 0; k < captionln.length(); k++)
			{
				charBytes = charToCEA608Bytes(ctx, captionln, k, characterSet, channel);

				for (int l = 0; l < charBytes.length; l++)
				{
					if ((charBytes[l] & 0xff) < 32 && (PACbyte % 2) > 0)
					{
						// Counts the 0x80 pad that buildCommands inserts before a control-range
						// byte.
						PACbyte++;
					}
					PACbyte++;
				}
			}

			if ((PACbyte % 2) > 0)
			{
				PACbyte++;
			}

			commandLength += PACbyte;
		}

		return commandLength;
	}

}
