package com.lanteza.wms.timedtext.cea608;

/**
 * A decoded preamble address code: the row (1 to 15) and column a caption row starts at, and its
 * color, underline and italics.
 */
public class PreambleAddressCode
{
	private static final int[][] ROWS = {
		{11, -1},	// 0x10
		{1, 2},		// 0x11
		{3, 4},		// 0x12
		{12, 13},	// 0x13
		{14, 15},	// 0x14
		{5, 6},		// 0x15
		{7, 8},		// 0x16
		{9, 10},	// 0x17
	};
	private static final long[] COLORS = {0xFFFFFFFFL, 0xFF00FF00L, 0xFF0000FFL, 0xFF00FFFFL, 0xFFFF0000L, 0xFFFFFF00L, 0xFFFF00FFL};

	public short channel = 0;
	public int row = 0;
	public int column = 0;
	public long color = 0xFFFFFFFFL;
	public boolean underline = false;
	public boolean italics = false;

	public static PreambleAddressCode getPreambleAddressCode(CEA608Command cmd)
	{
		int b1 = cmd.getHighByteNoParity();
		int b2 = cmd.getLowByteNoParity();
		if (b1 < 0x10 || b1 > 0x1F || b2 < 0x40)
			return null;

		int row = ROWS[b1 & 0x07][(b2 & 0x20) >> 5];
		if (row < 0)
			return null;

		PreambleAddressCode pac = new PreambleAddressCode();
		pac.channel = cmd.getCCChannel();
		pac.row = row;
		pac.underline = (b2 & 0x01) != 0;
		int attribute = (b2 & 0x1E) >> 1;
		if (attribute < 7)
			pac.color = COLORS[attribute];
		else if (attribute == 7)
			pac.italics = true;
		else
			pac.column = (attribute - 8) * 4;
		return pac;
	}
}
