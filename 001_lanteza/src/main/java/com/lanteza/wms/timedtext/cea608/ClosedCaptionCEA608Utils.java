package com.lanteza.wms.timedtext.cea608;

/**
 * CEA-608 code tables: control codes per data channel, preamble address codes per row, the
 * basic, special and extended character sets and the parity bit.
 */
public class ClosedCaptionCEA608Utils
{
	/** Start of an ITU-T T.35 SEI payload that carries ATSC (GA94) closed caption data */
	public static final byte[] SEI_STARTCODE = {(byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	// miscellaneous control codes, by channel CC1, CC2, CC3, CC4
	public static final short[] CONTROLCODES_RCL = {0x1420, 0x1C20, 0x1520, 0x1D20};
	public static final short[] CONTROLCODES_EDM = {0x142C, 0x1C2C, 0x152C, 0x1D2C};
	public static final short[] CONTROLCODES_ENM = {0x142E, 0x1C2E, 0x152E, 0x1D2E};
	public static final short[] CONTROLCODES_EOC = {0x142F, 0x1C2F, 0x152F, 0x1D2F};

	// background and foreground attribute codes, by data channel (first and second of a field)
	public static final short[] CONTROLCODES_BWO = {0x1020, 0x1820};
	public static final short[] CONTROLCODES_BWS = {0x1021, 0x1821};
	public static final short[] CONTROLCODES_BGO = {0x1022, 0x1822};
	public static final short[] CONTROLCODES_BGS = {0x1023, 0x1823};
	public static final short[] CONTROLCODES_BBO = {0x1024, 0x1824};
	public static final short[] CONTROLCODES_BBS = {0x1025, 0x1825};
	public static final short[] CONTROLCODES_BCO = {0x1026, 0x1826};
	public static final short[] CONTROLCODES_BCS = {0x1027, 0x1827};
	public static final short[] CONTROLCODES_BRO = {0x1028, 0x1828};
	public static final short[] CONTROLCODES_BRS = {0x1029, 0x1829};
	public static final short[] CONTROLCODES_BYO = {0x102A, 0x182A};
	public static final short[] CONTROLCODES_BYS = {0x102B, 0x182B};
	public static final short[] CONTROLCODES_BMO = {0x102C, 0x182C};
	public static final short[] CONTROLCODES_BMS = {0x102D, 0x182D};
	public static final short[] CONTROLCODES_BAO = {0x102E, 0x182E};
	public static final short[] CONTROLCODES_BAS = {0x102F, 0x182F};
	public static final short[] CONTROLCODES_BT = {0x172D, 0x1F2D};
	public static final short[] CONTROLCODES_FA = {0x172E, 0x1F2E};
	public static final short[] CONTROLCODES_FAU = {0x172F, 0x1F2F};

	// preamble address code of rows 1 to 15 at column 0: first byte by channel, second byte by color
	private static final int[] ROW_FIRSTBYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	private static final int[] ROW_SECONDBYTE = {0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60};
	public static final short[][] COL0_HIBYTE = new short[4][15];
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	static
	{
		for (int row = 0; row < 15; row++)
		{
			for (int channel = 0; channel < 4; channel++)
				COL0_HIBYTE[channel][row] = (short)((ROW_FIRSTBYTE[row] | ((channel & 1) << 3)) << 8);
			for (int color = 0; color < 8; color++)
				COL0_LOWBYTE[color][row] = (short)(ROW_SECONDBYTE[row] | (color << 1));
		}
	}

	// basic characters that differ from ASCII
	private static final char[] BASIC_CODES = {0x2A, 0x5C, 0x5E, 0x5F, 0x60, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F};
	private static final char[] BASIC_CHARS = {'\u00E1', '\u00E9', '\u00ED', '\u00F3', '\u00FA', '\u00E7', '\u00F7', '\u00D1', '\u00F1', '\u2588'};

	// special characters: 0x11 0x30-0x3F
	private static final String SPECIAL_CHARS = "\u00AE\u00B0\u00BD\u00BF\u2122\u00A2\u00A3\u266A\u00E0 \u00E8\u00E2\u00EA\u00EE\u00F4\u00FB";
	// extended characters: 0x12 0x20-0x3F and 0x13 0x20-0x3F
	private static final String EXTENDED_CHARS_12 = "\u00C1\u00C9\u00D3\u00DA\u00DC\u00FC\u2018\u00A1*'\u2014\u00A9\u2120\u2022\u201C\u201D\u00C0\u00C2\u00C7\u00C8\u00CA\u00CB\u00EB\u00CE\u00CF\u00EF\u00D4\u00D9\u00F9\u00DB\u00AB\u00BB";
	private static final String EXTENDED_CHARS_13 = "\u00C3\u00E3\u00CD\u00CC\u00EC\u00D2\u00F2\u00D5\u00F5{}\\^_|~\u00C4\u00E4\u00D6\u00F6\u00DF\u00A5\u00A4\u00A6\u00C5\u00E5\u00D8\u00F8\u250C\u2510\u2514\u2518";
	// plain characters shown by receivers that do not know an extended character
	private static final String EXTENDED_FALLBACK_12 = "AEOUUu'! '-cS.\"\"AACEEEeIIiOUuU\"\"";
	private static final String EXTENDED_FALLBACK_13 = "AaIIiOoOo       AaOoBYo AaOo++++";

	public static byte calcParity(byte value)
	{
		int b = value & 0x7F;
		return (byte)((Integer.bitCount(b) % 2 == 0) ? (b | 0x80) : b);
	}

	public static boolean checkParity(short command)
	{
		return (Integer.bitCount(command & 0xFF) % 2 == 1) && (Integer.bitCount((command >> 8) & 0xFF) % 2 == 1);
	}

	public static Character cea608CharToCharUTF8(short value)
	{
		int b = value & 0x7F;
		if (b < 0x20)
			return null;
		for (int i = 0; i < BASIC_CODES.length; i++)
		{
			if (BASIC_CODES[i] == b)
				return Character.valueOf(BASIC_CHARS[i]);
		}
		return Character.valueOf((char)b);
	}

	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		int b1 = (command >> 8) & 0x77;
		int b2 = command & 0x7F;
		if (b1 == 0x11 && b2 >= 0x30 && b2 <= 0x3F)
			return Character.valueOf(SPECIAL_CHARS.charAt(b2 - 0x30));
		if (b1 == 0x12 && b2 >= 0x20 && b2 <= 0x3F)
			return Character.valueOf(EXTENDED_CHARS_12.charAt(b2 - 0x20));
		if (b1 == 0x13 && b2 >= 0x20 && b2 <= 0x3F)
			return Character.valueOf(EXTENDED_CHARS_13.charAt(b2 - 0x20));
		return null;
	}

	/**
	 * Encodes the character at pos of text: one byte for a basic character, a control byte pair for
	 * a special character, and a plain fallback byte followed by a control byte pair for an
	 * extended character. A character that CEA-608 cannot show becomes a space.
	 */
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext ctx, String text, int pos, String characterSet, int channel)
	{
		char c = text.charAt(pos);
		if (ctx != null)
		{
			CEAUTF8CharacterMapping mapping = ctx.getCharacterMapping().get(Character.valueOf(c));
			if (mapping != null && mapping.getTo() != null)
				c = mapping.getTo().charValue();
		}

		int channelBit = (channel & 1) << 3;
		for (int i = 0; i < BASIC_CHARS.length; i++)
		{
			if (BASIC_CHARS[i] == c)
				return new byte[] {(byte)BASIC_CODES[i]};
		}
		int idx = SPECIAL_CHARS.indexOf(c);
		if (idx >= 0 && c != ' ')
			return new byte[] {(byte)(0x11 | channelBit), (byte)(0x30 + idx)};
		if (c >= 0x20 && c < 0x7F && !isReplacedBasicCode(c))
			return new byte[] {(byte)c};
		idx = EXTENDED_CHARS_12.indexOf(c);
		if (idx >= 0)
			return new byte[] {(byte)EXTENDED_FALLBACK_12.charAt(idx), (byte)(0x12 | channelBit), (byte)(0x20 + idx)};
		idx = EXTENDED_CHARS_13.indexOf(c);
		if (idx >= 0)
			return new byte[] {(byte)EXTENDED_FALLBACK_13.charAt(idx), (byte)(0x13 | channelBit), (byte)(0x20 + idx)};
		return new byte[] {(byte)' '};
	}

	private static boolean isReplacedBasicCode(char c)
	{
		for (char code : BASIC_CODES)
		{
			if (code == c)
				return true;
		}
		return false;
	}
}
