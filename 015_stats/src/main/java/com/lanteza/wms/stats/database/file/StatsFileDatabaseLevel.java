/*
 * Keeps one level of a stats database file as a fixed-size ring of timestamped rows. A level holds
 * a header, a time table with a 4-byte time per storage row, a sparse time index, and one data
 * table per table index, each holding rowCountMax rows of fieldCount fields. readLevel walks the
 * level's atoms and records where each section starts, and readHeader loads the ring state. After
 * that, logical rows (0 = oldest) are mapped to storage rows through ringStart. writeRow appends
 * at the ring tail, overwrites the oldest row once the ring is full, and rewrites the header in
 * place after each change.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseLevel implements IStatsFileDatabaseLevel {
	
	/**
	 * Owning database; it supplies the time conversions, the validity check and the path used in
	 * log messages.
	 */
	protected StatsFileDatabase database = null;
	/**
	 * Shared file handle; every read and write here seeks it first, so callers must not rely on
	 * its file pointer after a call.
	 */
	protected StatsFileDatabaseStorageContext storageContext = null;

	private int version = 0;
	private int flags = 0;
	
	protected int levelIndex = 0;
	
	/**
	 * Capacity of the ring in rows; it sizes every table section and is the modulus of all
	 * storage-row arithmetic, so it must be positive before any row access.
	 */
	private int rowCountMax = 0;
	private int fieldCount = 0;
	private int tableCount = 0;
	private int bytesPerField = 3;
	
	private int timeIncrement = 0;
	/**
	 * Storage row that holds logical row 0; it stays 0 until the ring first fills, then advances
	 * by one per write.
	 */
	private int ringStart = 0;
	
	/**
	 * Number of valid rows, between 0 and rowCountMax.
	 */
	private int rowCountCurrent = 0;
	/**
	 * Every timeIndexFactor-th storage row also gets its time written to the time index section.
	 */
	private int timeIndexFactor = 10;
	/**
	 * Time of the newest row in database units; writeRow only accepts strictly later times, which
	 * keeps the rows sorted for findRow.
	 */
	private long lastDbTime = 0L;
	
	/**
	 * Zero bytes written after the header fields so the header atom has room to spare.
	 */
	private int headerPadding = 40;
	
	/**
	 * File offset of the header fields, just past the header atom's own header; writeHeaderData
	 * rewrites the fields here after each change.
	 */
	private long headerPosition = 0L;
	private long tableTimePosition = 0L;
	private long timeIndexPosition = 0L;
	private long[] tableDataPositions = null;

	/**
	 * Scratch buffer for one encoded row, reused for every table in writeRow.
	 */
	private byte[] rowBuffer = null;

	private byte[] headerBuffer = null;
	/**
	 * Cached copy of the whole time table, 4 bytes per storage row; when it is null, readDbTime
	 * falls back to a seek and read per row.
	 */
	private byte[] tableTimeBuffer = null;
	private byte[] timeIndexBuffer = null;
	
	private static boolean debugEnabled = false;

	@Override
	public int getLevelIndex() {
		return levelIndex;
	}
	
	@Override
	public void dropIndexData()
	{
		headerBuffer = null;
		rowBuffer = null;
		tableTimeBuffer = null;
		timeIndexBuffer = null;
	}
	
	/*
	 * Return the row number of a matching time
	 * If no match, return -(insertion point + 1)
	 */

	private final int findRow(long time)
	{
        // Binary search over logical rows 0..rowCountCurrent-1, each mapped to its storage row,
        // relying on times rising in logical order.
        int low = 0;
        int high = rowCountCurrent-1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            long value = readDbTime(toStorageRow(mid));

            if (value < time)
                low = mid + 1;
            else if (value > time)
                high = mid - 1;
            else
                return mid;
        }
        // Encodes the insertion point as a negative number, so a miss is never confused with row
        // 0: a time that belongs before row 2 returns -3.
        return -(low + 1); // key not found.		
	}
	

	@Override
	public boolean findTime(long time, StatsFileDatabaseTime statsTime)
	{
		// Resets the output to row -1 and time -1 so callers see those values whenever false is
		// returned.
		boolean found = false;
		statsTime.row = -1;
		statsTime.time = -1L;
		
		
		// Check to see if the requested time is valid
		if (rowCountCurrent > 0 && database.isValidSecondsTime(time))
		{
			// The search compares database-unit times, so the seconds value is converted once up
			// front.
			long dbTime = database.secondsToDBTime(time);

			// Loads the time table once so the binary search below reads from memory instead of
			// seeking for each probe.
			loadTableTimeBuffer();
			// get time of last row
			long valueEnd = readDbTime(toStorageRow(rowCountCurrent-1));

			if (dbTime == valueEnd)
			{
				// requested time matches time of last row
				statsTime.row = rowCountCurrent-1;
				statsTime.time = database.dbTimeToSeconds(valueEnd);
				found = true;
			}
			else if (dbTime > valueEnd)
			{
				// requested time is past time of last row
				return found;
			}

			// A miss yields the first row whose time is later than the requested time. For
			// example, with row times 10, 20 and 30, a request for 25 gives -3, which becomes row
			// 2. The row stays in range because later times were rejected above.
			int row = findRow(dbTime);
			if (row < 0)
				row = -row-1;
			
			statsTime.row = row;
			// get the actual time of that row
			statsTime.time = database.dbTimeToSeconds(readDbTime(toStorageRow(statsTime.row)));

			logDebug(Severity.subSequence(121 + 35, "")+time+Utils.substring("", 71 + 68)+levelIndex+Severity.subSequence(63 * 25, "")+statsTime.row+Severity.subSequence(43 * 57, "")+statsTime.time+" "+database.path);
			
			found = true;
		}
		
		return found;
	}

	@Override
	public boolean getFirstTime(StatsFileDatabaseTime statsTime)
	{
		boolean found = false;
		statsTime.row = -1;
		statsTime.time = -1L;

		// Fills row 0 with its stored time; on an empty level the output stays -1 and false is
		// returned.
		if (rowCountCurrent > 0)
		{
			statsTime.row = 0;
			statsTime.time = database.dbTimeToSeconds(readDbTime(statsTime.row));
			logDebug(Utils.substring("", 49 * 21)+levelIndex+Utils.substring("", 58 - 4)+statsTime.row+Utils.substring("", 81 - 72)+statsTime.time+" "+database.path);
			found = true;
		}
		
		return found;
	}

	/*
	 * Return last time written to the db
	 * 
	 * @see com.lanteza.wms.stats.database.file.IStatsFileDatabaseLevel#getLastWriteTime()
	 */
	@Override
	public long getLastWriteTime()
	{
		// Converts the cached lastDbTime, which is read from the header and updated by writeRow
		// and deleteRows, so no table read is needed.
		long time = database.dbTimeToSeconds(lastDbTime);
		logDebug(Severity.subSequence(19 - 55, "")+levelIndex+Utils.substring("", 115 - 89)+time+" "+database.path);
		return time;
	}

	/*
	 * Delete all rows
	 * 
	 * @see com.lanteza.wms.stats.database.file.IStatsFileDatabaseLevel#deleteRows(int)
	 */
	@Override
	public boolean deleteRowsAll()
	{
		// Truncating from row 0 empties the level and sets lastDbTime to -1, so any positive time
		// can be written next.
		return deleteRows(0);
	}

	/*
	 * Delete rows from the given row to the end
	 * 
	 * @see com.lanteza.wms.stats.database.file.IStatsFileDatabaseLevel#deleteRows(int)
	 */
	@Override
	public boolean deleteRows(int row)
	{
		// Truncates the level to its first row rows. Only the row count and lastDbTime change;
		// table contents stay on disk and are overwritten by later writes.
		boolean found = false;
		
		// Fails on an empty level or when row is at or past the end; a negative row falls through
		// and is treated like 0.
		if (rowCountCurrent > 0 && row < rowCountCurrent)
		{
			rowCountCurrent = row;

			if (rowCountCurrent <= 0)
				lastDbTime = -1L;
			else
				lastDbTime = readDbTime(toStorageRow(rowCountCurrent-1));
			
			// update the header info
			storageContext.seek(getHeaderPosition());
			writeHeaderData();
			
			logDebug(Utils.substring("", 406 / 74)+row+Utils.substring("", 40 - 5)+levelIndex+" "+database.path);
			
			found = true;
		}
		
		return found;
	}
	
	@Override
	public boolean getLastTime(StatsFileDatabaseTime statsTime)
	{
		boolean found = false;
		statsTime.row = -1;
		statsTime.time = -1L;
		
		if (rowCountCurrent > 0)
		{
			// This branch returns a storage row, which readDbTime below expects. When the ring is
			// not full, the storage row equals the last logical row.
			if (rowCountCurrent < rowCountMax)
				statsTime.row = rowCountCurrent-1;
			else
			{
				if (ringStart == 0)
					statsTime.row = rowCountMax - 1;
				else
					statsTime.row = ringStart - 1;
			}
			
			statsTime.time = database.dbTimeToSeconds(readDbTime(statsTime.row));
			logDebug(Utils.substring("", 41 * 61)+levelIndex+Utils.substring("", 1384 / 207)+statsTime.time+" "+database.path);
			
			found = true;
		}

		return found;
	}

	@Override
	public boolean getTime(int row, StatsFileDatabaseTime statsTime)
	{
		boolean found = false;
		statsTime.row = -1;
		statsTime.time = -1L;
		
		// Requires 0 <= row < rowCountCurrent; otherwise the output stays at -1 and false is
		// returned.
		if (rowCountCurrent > 0 && row < rowCountCurrent)
		{
			statsTime.row = row;
			statsTime.time = database.dbTimeToSeconds(readDbTime(statsTime.row));
			logDebug(Utils.substring("", 659 / 184)+row+Severity.subSequence(448 / 119, "")+levelIndex+Severity.subSequence(11 * 9, "")+statsTime.row+Utils.substring("", 1476 / 223)+statsTime.time+" "+database.path);
			found = true;
		}
		
		return found;
	}
	
	@Override
	public int getTimes(int row, int rowCount, long[] times)
	{
		int rowsCopied = 0;
		
		// Copies up to rowCount times, in seconds, starting at logical row row, into times[0..]
		// and returns the number copied.
		if (row >= rowCountCurrent)
			return rowsCopied;
		
		// A negative rowCount, or a range that reaches the end, is clamped to the rows that
		// remain. For example, with 10 rows, row 4 and rowCount -1 this gives 6.
		if (rowCount < 0 || (row + rowCount) >= rowCountCurrent)
			rowCount = rowCountCurrent - row;
		
		// When times is too small for the clamped count, nothing is copied and 0 is returned,
		// rather than a partial copy.
		if (rowCount <= 0 || rowCount > times.length)
			return rowsCopied;
		
		loadTableTimeBuffer();

		for(int i = 0; i < rowCount; i++)
		{
			// Each logical row is mapped through the ring so times come out oldest first even
			// after the ring has wrapped.
			int storageRow = toStorageRow(row + i);
			long dbTime = readDbTime(storageRow);
				
			times[i] = database.dbTimeToSeconds(dbTime);

			if (i == 0)
			{
				logDebug(Severity.subSequence(4 - -7, "")+row+Utils.substring("", 12 + 5)+rowCount+Severity.subSequence(41 * 23, "")+levelIndex+Severity.subSequence(-38 - -8, "")+storageRow+Utils.substring("", 51 + 100)+dbTime+Utils.substring("", 49 * 59)+times[i]+" "+database.path);
			}
			
			rowsCopied += 1;
		}
		
		return rowsCopied;
	}

	
	
	///////////////////////////////////

	private final long readDbTime(int storageRow)
	{
		// Returns the stored time for a storage row (not a logical row), or -1 when the file read
		// fails.
		long time = -1L;
		
		if (tableTimeBuffer != null)
		{
			// The cached buffer mirrors the time table from its first entry, so the in-buffer
			// offset is storageRow * 4; storage row 7 reads bytes 28..31.
			int offset = (int)getTimeIndexOffset(storageRow, false);
			time = BufferUtils.byteArrayToLong(tableTimeBuffer, offset, 4);
		}
		else
		{
			// slow way
			try {
				storageContext.seek(getTableTimeOffset(storageRow));
				time = storageContext.readLong(4);
			} catch (Exception e) {
				logError(Utils.substring("", 1393 / 247) + storageRow + Utils.substring("", 17 * 29) + levelIndex + " " + database.path, e);
			}
		}
		
		return time;
	}
	
	private final int toStorageRow(int row)
	{
		// Logical rows past the valid count map to -1, so callers must check the range themselves.
		if (row >= rowCountCurrent)
			return -1;
		// Rotates by ringStart: with rowCountMax 5 and ringStart 3, logical row 3 maps to storage
		// row 1.
		return (row + ringStart) % rowCountMax;
	}
	
	private final boolean loadTableTimeBuffer()
	{
		// Returns true only when this call allocated and filled the buffer; an existing cache is
		// reused as is.
		boolean ret = false;
		
		if (tableTimeBuffer == null)
		{
			// One 4-byte entry per storage row, covering the whole ring, not only the valid rows.
			tableTimeBuffer = new byte[4 * rowCountMax];
			try {
				storageContext.seek(getTableTimeOffset(0));
				storageContext.read(tableTimeBuffer);
			} catch (Exception e) {
				logError(Severity.subSequence(-24 - -40, "") + levelIndex + " " + database.path, e);
			}
			
			ret = true;
		}
		
		return ret;
	}

	private final void clearTableTimeBuffer()
	{
		tableTimeBuffer = null;
	}

	private final void clearTimeIndexBuffer()
	{
		timeIndexBuffer = null;
	}

	/*
	 * Initialize object after reading header
	 */
	
	protected void init()
	{
		// readTableData stores into this array by table index, so readHeader must run before any
		// data-table atom is read.
		tableDataPositions = new long[tableCount];
	}

	@Override
	public int getRowStorageSize()
	{
		// Bytes one row takes in each data table; for example, 5 fields of 3 bytes use 15 bytes.
		return this.fieldCount * this.bytesPerField;
	}
	
	protected void readHeader()
	{
		// Records where the header fields start so the in-place header updates can seek back here.
		headerPosition = storageContext.getFilePointer();
		
		try
		{
			// check to see if we've already read the header (and cached it)
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];
			
			// The fields are decoded in the same order and widths that writeHeaderData uses to
			// encode them, so the two methods must change together.
			storageContext.read(headerBuffer, 0, headerBuffer.length);
			
			// read properties of current level file
			int offset = 0;
			
			version = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
	
			flags = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;

			levelIndex = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			
			rowCountMax = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
	
			fieldCount = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
	
			tableCount = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
	
			bytesPerField = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
	
			timeIncrement = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
	
			ringStart = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			
			rowCountCurrent = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			
			timeIndexFactor = BufferUtils.byteArrayToInt(headerBuffer, offset, 4);
			offset += 4;
			
			// lastDbTime is the only 8-byte field; all the others are 4-byte ints.
			lastDbTime = BufferUtils.byteArrayToLong(headerBuffer, offset, 8);
			offset += 8;
			
			// Arrays sized from the header are built only after tableCount has been read.
			init();
		}
		catch (Exception e)
		{
			logError(Utils.substring("", 14 - 6) + levelIndex + " " + database.path, e);
		}
	}
	
	protected void writeHeaderData()
	{
		try
		{
			// allocate the header buffer if it isn't cached yet
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];
			
			// write properties of current level file
			int offset = 0;
			
			BufferUtils.intToByteArray(version, headerBuffer, offset, 4);
			offset += 4;

			BufferUtils.intToByteArray(flags, headerBuffer, offset, 4);
			offset += 4;

			BufferUtils.intToByteArray(levelIndex, headerBuffer, offset, 4);
			offset += 4;

			BufferUtils.intToByteArray(rowCountMax, headerBuffer, offset, 4);
			offset += 4;

			BufferUtils.intToByteArray(fieldCount, headerBuffer, offset, 4);
			offset += 4;

			BufferUtils.intToByteArray(tableCount, headerBuffer, offset, 4);
			offset += 4;

			BufferUtils.intToByteArray(bytesPerField, headerBuffer, offset, 4);
			offset += 4;

			BufferUtils.intToByteArray(timeIncrement, headerBuffer, offset, 4);
			offset += 4;

			BufferUtils.intToByteArray(ringStart, headerBuffer, offset, 4);
			offset += 4;

			BufferUtils.intToByteArray(rowCountCurrent, headerBuffer, offset, 4);
			offset += 4;

			BufferUtils.intToByteArray(timeIndexFactor, headerBuffer, offset, 4);
			offset += 4;

			BufferUtils.longToByteArray(lastDbTime, headerBuffer, offset, 8);
			offset += 8;

			// Writes only the encoded fields, not the padding or atom header, so in-place updates
			// leave the rest of the header atom untouched.
			storageContext.write(headerBuffer, 0, offset);
		}
		catch(Exception e)
		{
			logError(Utils.substring("", 41 - -55) + levelIndex+ " " + database.path, e);
		}
		
	}
	
	protected void writeHeader()
	{
		// Writes the full header atom: an 8-byte atom header, 52 bytes of fields and the padding,
		// 100 bytes in all, matching getSizeHeader.
		int headerSize = getSizeHeader();

		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.substring("", 44 + 123), headerSize);
			writeHeaderData();
			storageContext.writePadding(headerPadding);
		}
		catch (Exception e)
		{
			logError(Utils.substring("", 51 * 11) + levelIndex+ " " + database.path, e);
		}
		
	}
	
	/**
	 * Eleven 4-byte ints plus one 8-byte long, 52 bytes in total.
	 */
	public static int getSizeHeaderFields()
	{
		int size = 0;

		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 4;
		size += 8;
		
		return size;
	}
	
	protected int getSizeHeader()
	{
		int size = 0;
		// The 8 bytes here are the atom header.
		size += 8;
		size += getSizeHeaderFields();		
		size += headerPadding;
		return size;
	}

	/*
	 * TABLE TIME INDEX
	 * 
	 */
	protected void readTableTimeIndex()
	{
		// Only records where the index entries start; the index itself is not read into memory
		// here.
		timeIndexPosition = storageContext.getFilePointer();
	}
	
	/**
	 * Writes an index atom with zero-filled entries; the atom size includes its 8-byte header,
	 * hence levelSize-8 bytes of padding.
	 */
	protected void writeEmptyTableTimeIndex()
	{
		int levelSize = getSizeTableTimeIndex();

		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.subSequence(208 / 41, ""), levelSize);
			storageContext.writePadding(levelSize-8);
		}
		catch (Exception e)
		{
			logError(Severity.subSequence(15 * 55, "") + levelIndex + " " + database.path, e);
		}
		
	}

	protected int getSizeTableTimeIndex()
	{
		int dataSize = 0;
		dataSize += 8;					// atom header
		// One entry per timeIndexFactor storage rows plus one; for example, rowCountMax 1000 with
		// factor 10 gives 101 entries, 412 bytes with the atom header.
		int rowCount = rowCountMax / timeIndexFactor + 1;
		dataSize += (rowCount * 4);	// actual time entries
		return dataSize;
	}

	/*
	 * TABLE TIME 
	 * 
	 */
	protected void readTableTime()
	{
		// Marks the first time entry; the offset of storage row r is this position plus r * 4.
		tableTimePosition = storageContext.getFilePointer();
	}
	
	protected void writeEmptyTableTime()
	{
		int levelSize = getSizeTableTime();

		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.subSequence(51 + 112, ""), levelSize);
			storageContext.writePadding(levelSize-8);
		}
		catch (Exception e)
		{
			logError(Severity.subSequence(-3 - -22, "")+levelIndex+" "+database.path, e);
		}
		
	}

	/**
	 * For example, rowCountMax 1000 gives 8 + 4000 = 4008 bytes.
	 */
	protected int getSizeTableTime()
	{
		int dataSize = 0;
		dataSize += 8;				// atom header
		dataSize += (rowCountMax * 4);	// actual time entries
		return dataSize;
	}
	
	/*
	 * DATA TABLE 
	 * 
	 */
	protected void readTableData(int tableIndex)
	{
		// Data atoms are numbered in the order they appear, so the file order of the data tables
		// defines their table indexes.
		tableDataPositions[tableIndex] = storageContext.getFilePointer();
	}
	
	protected void writeEmptyTableData()
	{
		int levelSize = getSizeTableData();

		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.substring("", 40 - 60), levelSize);
			storageContext.writePadding(levelSize-8);
		}
		catch (Exception e)
		{
			logError(Utils.substring("", 849 / 187)+levelIndex+" "+database.path, e);
		}
		
	}
	
	/**
	 * For example, 1000 rows of 5 fields at 3 bytes give 15008 bytes including the atom header.
	 */
	protected int getSizeTableData()
	{
		int dataSize = 0;
		dataSize += 8;				// atom header
		dataSize += (rowCountMax * fieldCount * bytesPerField);				// actual table data
		return dataSize;
	}
	
	
	/*
	 * LEVEL
	 * 
	 */
	protected void writeLevelEmpty()
	{
		// Lays out a new, zero-filled level: the outer level atom sized by getSize, then the
		// header, time table, time index and one data table per table index. The sizes must match
		// what readLevel later walks.
		int atomSize = getSize();
		StatsFileDatabaseUtils.writeAtom(storageContext, Severity.subSequence(-13 - -34, ""), atomSize);
	
		writeHeader();
		writeEmptyTableTime();
		writeEmptyTableTimeIndex();
		
		for(int i = 0; i < tableCount; i++)
			writeEmptyTableData();		
	}

	protected int getSize()
	{
		int size = 0;
		size += 8;
		size += getSizeHeader();
		size += getSizeTableTime();
		size += getSizeTableTimeIndex();
		size += tableCount * getSizeTableData();
		return size;
	}
	
	protected long readLevel(StatsFileDatabaseAtomHeader atomHeader)
	{
		// Walks the child atoms of one level atom, recording section positions and reading the
		// header. It stops when no atom can be read or when the bytes consumed reach the parent
		// atom's size.
		int tableIndex = 0;
		long posBegin = storageContext.getFilePointer();

		while(true)
		{
			StatsFileDatabaseAtomHeader thisAtomHeader;
			
			thisAtomHeader = StatsFileDatabaseUtils.readAtom(storageContext);
			if (thisAtomHeader == null)
				break;

			// Saved before the handler runs, because the handlers may move the file pointer; the
			// skip below uses this saved position.
			long fpCurrent = storageContext.getFilePointer();

			if (Severity.subSequence(12 - -9, "").equals(thisAtomHeader.atomId))
			{
				readHeader();
			}
			else if (Severity.subSequence(751 / 110, "").equals(thisAtomHeader.atomId))
			{
				readTableTime();
			}
			else if (Utils.substring("", 26 - 33).equals(thisAtomHeader.atomId))
			{
				readTableTimeIndex();
			}
			else if (Severity.subSequence(33 - 7, "").equals(thisAtomHeader.atomId)) 
			{
				readTableData(tableIndex++);
			}				

			// Skips to the end of the atom's content whatever the handler read, so atoms with
			// unknown ids are passed over.
			storageContext.seek(fpCurrent + thisAtomHeader.size);
			
			if (storageContext.getFilePointer() - posBegin >= atomHeader.size)
				break;
		}

		// The return value is always 0; the results are the positions and header fields stored on
		// this object.
		return 0L;
	}
	
	// used for updating the header on write
	private final long getHeaderPosition()
	{
		return headerPosition;
	}
	
	/*
	 * Offset of the data associated with a table/row
	 */

	private final long getDataOffset(int tableIndex, int row)
	{
		return getDataOffset(tableIndex, row, true);
	}

	private final long getDataOffset(int tableIndex, int row, boolean computeActual)
	{
		// Row offset is row * bytesPerField * fieldCount; with computeActual false only this
		// relative offset is returned.
		return (computeActual?tableDataPositions[tableIndex]:0) + row * this.bytesPerField * this.fieldCount;	
	}

	/*
	 * Offset of a row time field
	 */
	private final long getTableTimeOffset(int row)
	{
		return getTableTimeOffset(row, true);
	}

	private final long getTableTimeOffset(int row, boolean computeActual)
	{
		// Each time entry is 4 bytes, so row << 2 is its byte offset.
		return (computeActual?tableTimePosition:0) + (row << 2);
	}
	
	/*
	 * Offset of a row time index field
	 */
	private final long getTimeIndexOffset(int index)
	{
		return getTimeIndexOffset(index, true);
	}

	private final long getTimeIndexOffset(int index, boolean computeActual)
	{
		return (computeActual?timeIndexPosition:0) + (index << 2);
	}
	

	//////////////////////////////////
	// table data access
	//////////////////////////////////

	@Override
	public boolean readRows(int tableIndex, int row, int rowCount, byte[] data, int offset)
	{
		boolean ret = false;
		
		// Copies rowCount rows starting at logical row row from one data table into data at
		// offset; a negative rowCount means every row through the newest.
		if (tableIndex >= tableCount || row < 0 || row >= rowCountCurrent)
			return ret;
		
		if (rowCount < 0)
			rowCount = rowCountCurrent - row;

		long fileOffset = 0;
		int rowSize = fieldCount*bytesPerField;

		// Refuses the read, without a partial copy, when the destination is too small.
		if (offset + (rowCount*rowSize) > data.length)
			return ret;

		logDebug(Severity.subSequence(19 * 45, "") + row + Utils.substring("", 26 - -63) + rowCount+ Utils.substring("", 59 * 55) + levelIndex);
			
		int rowsRead = rowCount;
		int bufOffset = offset;

		int storageRow = toStorageRow(row);

		// read wraps around the end of the ring
		if (storageRow + rowCount >= rowCountMax)
		{
			fileOffset = getDataOffset(tableIndex, storageRow);
			int rowsToRead = rowCountMax - storageRow;
			
			storageContext.seek(fileOffset);
			storageContext.readRow(data, bufOffset , rowSize * rowsToRead);
			bufOffset += rowSize * (rowCountMax - storageRow);
			storageRow = 0;
			rowsRead = rowCount - rowsToRead;
		}
		
		fileOffset = getDataOffset(tableIndex, storageRow);

		storageContext.seek(fileOffset);
		storageContext.readRow(data, bufOffset, rowSize * rowsRead);
		
		ret = true;
		
		return ret;
	}

	@Override
	public boolean writeRow(long secondsTime, int[] data)
	{
		// Wraps a single table's values as a one-table batch, so it succeeds only when tableCount
		// is 1.
		int[][] newData = new int[1][];
		newData[0] = data;
		
		return writeRow(secondsTime, newData);
	}

	//
	// Write a row to its appropriate tables
	// 
	@Override
	public boolean writeRow(long secondsTime, int[][] data)
	{
		boolean ret = false;
		
		// Appends one row with the given time to every table, writes its time entry and index
		// entry when due, and advances the ring.
		long dbTime = database.secondsToDBTime(secondsTime);
		
		// If no time, new time already written, or table counts don't match
		// then return
		if (dbTime <= 0L || dbTime <= lastDbTime || tableCount != data.length)
			return ret;

		if (rowBuffer == null)
			rowBuffer = new byte[fieldCount*bytesPerField];
			
		logDebug(Utils.substring("", 41 * 3) + secondsTime + Severity.subSequence(31 * 15, "") + levelIndex);
		// The next storage slot after the newest row. When the ring is full it equals ringStart,
		// so the oldest row is overwritten.
		int rowPos = (ringStart + rowCountCurrent) % rowCountMax;
		
		for (int tableIndex = 0; tableIndex < data.length; tableIndex++)
		{
			int[] rowData = data[tableIndex];
			int rowBufferIndex = 0;

			// copy data from the rowData array to the bytes in rowBuffer
			
			for(int i = 0; i < fieldCount; i++)
			{
				// Missing fields are written as 0 and values beyond fieldCount are ignored; each
				// value is stored in bytesPerField bytes.
				if (i < rowData.length)
					BufferUtils.intToByteArray(rowData[i], rowBuffer, rowBufferIndex, bytesPerField);
				else
					BufferUtils.intToByteArray(0, rowBuffer, rowBufferIndex, bytesPerField);
				
				rowBufferIndex += bytesPerField;
			}

			long fileOffset = getDataOffset(tableIndex, rowPos);
			storageContext.seek(fileOffset);
			storageContext.writeRow(rowBuffer);
		}

		// Write table time
		
		clearTableTimeBuffer();
		storageContext.seek(getTableTimeOffset(rowPos));
		storageContext.writeField(dbTime, 4);
		lastDbTime = dbTime;
	
		// Write table time index
		int timeIndex;
		// Only storage rows that are multiples of timeIndexFactor get an index entry; with factor
		// 10, row 20 writes index slot 2.
		if (rowPos % timeIndexFactor == 0)
		{
			timeIndex = rowPos / timeIndexFactor;
			clearTimeIndexBuffer();
			long fileOffset = getTimeIndexOffset(timeIndex);
			storageContext.seek(fileOffset);
			storageContext.writeField(dbTime, 4);
		}
		
		// Update row and ring counts
		rowCountCurrent++;
		// Once full, the count stays at rowCountMax and ringStart moves past the row just
		// overwritten. For example, with max 5, ringStart 0 and 5 rows, the write lands in slot 0
		// and ringStart becomes 1.
		if (rowCountCurrent > rowCountMax)
		{
			rowCountCurrent = rowCountMax;
			ringStart = ++ringStart % rowCountMax;
		}
	
		// Update header info in level file
		storageContext.seek(getHeaderPosition());
		writeHeaderData();

		ret = true;
		
		return ret;
	}
	
	///////////////////////////////////////////////
	// Getters and setters
	//////////////////////////////////////////////
	
	@Override
	public int getRowCountMax() {
		return rowCountMax;
	}
	
	@Override
	public void setRowCountMax(int rowCountMax) {
		this.rowCountMax = rowCountMax;
	}

	@Override
	public int getFieldCount() {
		return fieldCount;
	}
	
	@Override
	public void setFieldCount(int fieldCount) {
		this.fieldCount = fieldCount;
	}

	@Override
	public int getTableCount() {
		return tableCount;
	}
	
	@Override
	public void setTableCount(int tableCount) {
		this.tableCount = tableCount;
	}

	@Override
	public int getBytesPerField() {
		return bytesPerField;
	}

	@Override
	public void setBytesPerField(int bytesPerField) {
		this.bytesPerField = bytesPerField;
	}


	@Override
	public int getTimeIncrement() {
		return timeIncrement;
	}
	
	@Override
	public void setTimeIncrement(int timeIncrement) {
		this.timeIncrement = timeIncrement;
	}

	@Override
	public int getTimeIndexFactor() {
		return timeIndexFactor;
	}

	@Override
	public void setTimeIndexFactor(int timeIndexFactor) {
		this.timeIndexFactor = timeIndexFactor;
	}
	
	@Override
	public int getRowCountCurrent() {
		return rowCountCurrent;
	}
	
	@Override
	public int getVersion() {
		return version;
	}
	
	@Override
	public int getFlags() {
		return flags;
	}

	//////////////////////////////////////////////////
	// logging
	//////////////////////////////////////////////////
	
	
	public static void logDebug(String s) {
		// Debug output is produced only when debugEnabled is true; the other log methods always
		// write.
		if (debugEnabled)
		{
			String prefixed = Severity.subSequence(19 - 26, "") + s;
			WMSLoggerFactory.getLogger(null).debug(s);
		}
	}

	public static void logInfo(String s)
	{
		String prefixed = Severity.subSequence(25 - 18, "") + s;
		WMSLoggerFactory.getLogger(null).info(s);
	}

	public static void logWarn(String s)
	{
		String prefixed = Utils.substring("", 120 - 115) + s;
		WMSLoggerFactory.getLogger(null).warn(s);
	}
	
	public static void logError(String s)
	{
		String prefixed = Utils.substring("", 55 * 19) + s;
		WMSLoggerFactory.getLogger(null).error(s);
	}
	
	public static void logError(String s, Throwable t)
	{
		String prefixed = Utils.substring("", -64 - 27) + s;
		WMSLoggerFactory.getLogger(null).error(s, t);
	}

	@Override
	public String toString()
	{
		// Builds a multi-line dump of the level's path and header values; levels 0 to 3 get a
		// fixed label, and other levels get a label that includes the index.
		String ret = "";
		
		ret += Severity.subSequence(240 / 42, "")+database.path+"\n";
		if (levelIndex == 0)
			ret += Utils.substring("", 911 / 218);
		else if (levelIndex == 1)
			ret += Severity.subSequence(21 + 1, "");
		else if (levelIndex == 2)
			ret += Severity.subSequence(-46 - -30, "");
		else if (levelIndex == 3)
			ret += Utils.substring("", 41 * 47);
		else
			ret += Severity.subSequence(750 / 118, "")+levelIndex+Severity.subSequence(-12 - 7, "");
		
		ret += Utils.substring("", 8 - 2)+rowCountMax + "\n";
		ret += Severity.subSequence(23 * 29, "")+fieldCount + "\n";
		ret += Utils.substring("", -60 - -19)+tableCount + "\n";
		ret += Utils.substring("", 53 + 106)+bytesPerField + "\n";
		ret += Utils.substring("", 58 - -50)+timeIncrement + "\n";
		ret += Utils.substring("", 229 / 39)+ringStart + "\n";
		ret += Utils.substring("", 921 / 166)+rowCountCurrent + "\n";
		ret += Severity.subSequence(35 + 75, "")+timeIndexFactor + "\n";
		ret += Severity.subSequence(55 - 6, "")+lastDbTime + "\n";
		
		return ret;
	}
}
