/*
 * Models a character grid for building CEA-608 captions. Cursor moves, drawing and backspace write
 * into cells; attribute calls record the current colours and styles; doCR rolls the grid up;
 * getCaption reads the filled rows back as text. The cursor is always clamped inside the grid, so
 * writes stay in bounds. Cells hold characters only, and colours and styles are kept per memory,
 * not per cell.
 */
package com.lanteza.wms.timedtext.cea608;

/**
 * One CEA-608 caption memory of 15 rows (1 to 15, row 0 is the top position of text mode) of 32
 * columns with its cursor and current attributes.
 */
public class CEA608DisplayMemory
{
	public static final int ROWS = 16;
	public static final int COLUMNS = 32;

	private short channel = 0;
	private CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter fieldConverter = null;
	/**
	 * Empty cells are null, and every scan below uses that to tell a blank cell from one holding a
	 * drawn space.
	 */
	private Character[][] cells = new Character[ROWS][COLUMNS];
	/**
	 * The cursor starts on the bottom row, row 15.
	 */
	private int cursorRow = 15;
	private int cursorColumn = 0;
	private long foregroundColor = 0xFFFFFFFFL;
	private int backgroundColor = 0xFF000000;
	private boolean italics = false;
	private boolean underline = false;

	public CEA608DisplayMemory(short channel, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter fieldConverter)
	{
		this.channel = channel;
		this.fieldConverter = fieldConverter;
	}

	public void moveCursor(int row, int column)
	{
		// Clamps to rows 0 to 15 and columns 0 to 31; for example, moveCursor(20, -3) puts the
		// cursor at row 15, column 0.
		cursorRow = Math.max(0, Math.min(row, ROWS - 1));
		cursorColumn = Math.max(0, Math.min(column, COLUMNS - 1));
	}

	public void drawCharacter(Character c)
	{
		cells[cursorRow][cursorColumn] = c;
		// At column 31 the cursor stays put, so further characters overwrite the last cell of the
		// row.
		if (cursorColumn < COLUMNS - 1)
			cursorColumn++;
	}

	public void drawBackspace()
	{
		// At column 0 this clears the cell under the cursor without moving.
		if (cursorColumn > 0)
			cursorColumn--;
		cells[cursorRow][cursorColumn] = null;
	}

	public void handleTab(int columns)
	{
		// Clamped like any other move, so a tab past column 31 stops there.
		moveCursor(cursorRow, cursorColumn + columns);
	}

	public void handlePreambleControl(PreambleAddressCode pac)
	{
		moveCursor(pac.row, pac.column);
		foregroundColor = pac.color;
		italics = pac.italics;
		underline = pac.underline;
	}

	public void handleForegroundControl(long color, boolean italics, boolean underline)
	{
		this.foregroundColor = color;
		this.italics = italics;
		this.underline = underline;
	}

	public void handleBackgroundControl(int color)
	{
		this.backgroundColor = color;
	}

	/** Carriage return: the rows roll up by one and the cursor goes to the start of its row */
	public void doCR()
	{
		// Row arrays are shifted by reference: the top row is dropped and a fresh empty bottom row
		// is added. The cursor row does not change.
		for (int row = 0; row < ROWS - 1; row++)
			cells[row] = cells[row + 1];
		cells[ROWS - 1] = new Character[COLUMNS];
		cursorColumn = 0;
	}

	public void clearDisplay()
	{
		// The cursor and attributes stay as they are.
		cells = new Character[ROWS][COLUMNS];
	}

	public boolean hasCharacters()
	{
		return getMinRow() != -1;
	}

	/** @return the rows that hold characters, top to bottom, one line each, or null if there are none */
	public String getCaption()
	{
		StringBuilder caption = null;
		for (int row = 0; row < ROWS; row++)
		{
			StringBuilder line = new StringBuilder();
			boolean hasCharacter = false;
			for (int column = 0; column < COLUMNS; column++)
			{
				Character c = cells[row][column];
				// Gaps inside a row are kept as spaces; the trim below removes only leading and
				// trailing ones.
				line.append(c == null ? ' ' : c.charValue());
				hasCharacter |= (c != null);
			}
			if (!hasCharacter)
				continue;
			if (caption == null)
				caption = new StringBuilder();
			else
				caption.append('\n');
			// For example, a row with HI at columns 10 and 11 yields the line HI. Two such rows
			// are joined by one newline, and empty rows between them add no blank line.
			caption.append(line.toString().trim());
		}
		return caption == null ? null : caption.toString();
	}

	public int getMinRow()
	{
		for (int row = 0; row < ROWS; row++)
		{
			if (rowHasCharacters(row))
				return row;
		}
		return -1;
	}

	public int getMaxRow()
	{
		for (int row = ROWS - 1; row >= 0; row--)
		{
			if (rowHasCharacters(row))
				return row;
		}
		return -1;
	}

	/**
	 * Scans column by column across all rows, so the result is the leftmost filled column of any
	 * row, or -1 if the grid is empty.
	 */
	public int getMinColumn()
	{
		for (int column = 0; column < COLUMNS; column++)
		{
			for (int row = 0; row < ROWS; row++)
			{
				if (cells[row][column] != null)
					return column;
			}
		}
		return -1;
	}

	public int getMaxColumn()
	{
		for (int column = COLUMNS - 1; column >= 0; column--)
		{
			for (int row = 0; row < ROWS; row++)
			{
				if (cells[row][column] != null)
					return column;
			}
		}
		return -1;
	}

	private boolean rowHasCharacters(int row)
	{
		for (int column = 0; column < COLUMNS; column++)
		{
			if (cells[row][column] != null)
				return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		return "{CEA608DisplayMemory: channel:" + channel + " row:" + cursorRow + " column:" + cursorColumn + "}";
	}
}
