/*
 * Accumulates one MPEG-2 section in a ByteBuffer and then hands its bytes back for parsing. write
 * appends bytes until the three header bytes plus the declared section length are stored, and the
 * header getters parse lazily from the first eight stored bytes. The same buffer switches between
 * write mode, where position counts the stored bytes, and read mode, where position is the read
 * cursor. The first read, readBytes, readInt or skip flips it to read mode, and a later write
 * compacts it back. Parsed header values are cached in int fields, with -1 meaning not parsed yet.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MPEG2Section
{

	/**
	 * Allocated on the first write with 4096 bytes; ByteBuffer.put throws BufferOverflowException
	 * for any section longer than that.
	 */
	private ByteBuffer buffer = null;
	/**
	 * True while filling, when position equals bytes stored; false after a read call has flipped
	 * the buffer.
	 */
	private boolean writeMode = true;
	protected int continuityCounter = -1;

	protected static final int LENGTH_OFFSET = 1;
	protected static final int LENGTH_SIZE = 2;
	/**
	 * Keeps the low two bits of byte 1, so together with byte 2 the section length ranges 0–1023.
	 */
	protected static final byte LENGHT_HIGH_BYTE_MASK = 0x03;

	protected static final int TABLE_ID_EXT_OFFSET = 3;
	protected static final int TABLE_ID_EXT_LENGHT = 2;

	protected static final int VERSION_OFFSET = 5;
	/**
	 * Version occupies bits 1–5 of byte 5, so masking with 0x3E and shifting right by one yields
	 * 0–31.
	 */
	protected static final byte VERSION_MASK = (byte) 0x3E;

	protected static final int CURNEXT_OFFSET = 5;
	protected static final byte CURNEXT_MASK = (byte) 0x01;

	protected static final int SECTION_OFFSET = 6;
	protected static final int LAST_SECTION_OFFSET = 7;

	private int tableId = -1;
	private int sectionLength = -1;
	private int tableIdExtension = -1;
	private int version = -1;
	private int current = -1;
	private int sectionNo = -1;
	private int lastSectionNo = -1;
	private int crcValid = -1;

	public MPEG2Section()
	{
	}

	/**
	 * Reads at most eight bytes from offset 0 and restores the caller's position afterwards. The
	 * switch enters at the number of bytes present and falls through to the lower cases, so only
	 * fields whose bytes exist are set. For example, with five bytes it sets the table id
	 * extension, then the section length, then the table id.
	 */
	private final void parseHeader()
	{
		int parseBufferMax = 8;
		int bufferPos = buffer.position();
		if(writeMode)
			buffer.flip();
		else
			buffer.position(0);

		// Takes min(limit, 8); after flip the limit equals the number of bytes stored.
		byte[] headerBytes = new byte[buffer.limit() > parseBufferMax ? parseBufferMax : buffer.limit()];
		buffer.get(headerBytes, 0, headerBytes.length);

		switch(headerBytes.length)
		{
			case 0:
				break;
			default:
				lastSectionNo = headerBytes[LAST_SECTION_OFFSET] & 0xFF;
			case 7:
				sectionNo = headerBytes[SECTION_OFFSET] & 0xFF;
			case 6:
				version = (headerBytes[VERSION_OFFSET] & VERSION_MASK) >> 1;
				current = headerBytes[CURNEXT_OFFSET] & CURNEXT_MASK;
			case 5:
				tableIdExtension = (headerBytes[TABLE_ID_EXT_OFFSET] & 0xFF) << 8;
				tableIdExtension += headerBytes[TABLE_ID_EXT_OFFSET + 1] & 0xFF;
			case 3:
			case 4:
				sectionLength = (headerBytes[LENGTH_OFFSET] & LENGHT_HIGH_BYTE_MASK) << 8;
				sectionLength += (headerBytes[LENGTH_OFFSET + 1] & 0xFF);
			case 1:
			case 2:
				tableId = headerBytes[0] & 0xFF;
				break;
		}

		// After flip, rewind followed by compact moves every stored byte back to the front, sets
		// position to their count and restores limit to capacity, returning the buffer to write
		// state.
		if(writeMode)
		{
			buffer.rewind();
			buffer.compact();		// clean up header parsing while in write mode
		}
		buffer.position(bufferPos);
	}

	// loads table section into the ByteBuffer from the input stream
	// returns number of bytes consumed from the stream input
	public int write(byte[] bytes) throws IOException
	{
		int bytesWritten = 0;

		if(buffer == null)
		{
			buffer = ByteBuffer.allocate(4*1024);
			buffer.clear();
		}

		// Compacting out of read mode drops the bytes already read and moves the unread ones to
		// the front.
		if(!writeMode)
		{
			buffer.compact();
			writeMode = true;
		}

		// Stores at most three bytes first so the length can be parsed. If fewer than three
		// arrive, the length stays -1 and the next call stores up to three more.
		if(getSectionLength() == -1)		// fill header up to the section size
		{
			if(bytes.length >= 3)
				bytesWritten = 3;
			else
				bytesWritten = bytes.length;
			buffer.put(bytes, 0, bytesWritten);
		}

		// Example: header 00 B0 0D gives length (0xB0&3)<<8 | 0x0D = 13, so the target is 16
		// bytes. Input beyond that is left unconsumed and counted out of the return value.
		int targetLength = getSectionLength() + 3;		// 3 bytes covered for header

		if(buffer.position() < targetLength)
		{
			int bytesToWrite = targetLength - buffer.position();
			if(bytesToWrite > bytes.length - bytesWritten)
				bytesToWrite = bytes.length - bytesWritten;
			buffer.put(bytes, bytesWritten, bytesToWrite);
			bytesWritten += bytesToWrite;
		}
		return bytesWritten;
	}
	// return number of bytes loaded into the section buffer
	public int bytesWritten()
	{
		if(writeMode)
			return buffer.position();
		else
			return buffer.limit();
	}

	/**
	 * Each getter reparses only while its field is still -1, so a field whose bytes had not
	 * arrived yet is retried on a later call.
	 */
	public int getTableID()
	{
		if(tableId == -1)
			parseHeader();
		return tableId;
	}

	public int getSectionLength()
	{
		if(sectionLength == -1)
			parseHeader();
		return sectionLength;
	}

	public int getTableIDExtension()
	{
		if(tableIdExtension == -1)
			parseHeader();
		return tableIdExtension;
	}

	public int getVersion()
	{
		if(version == -1)
			parseHeader();
		return version;
	}

	public boolean isCurrent()
	{
		if(current == -1)
			parseHeader();
		return current == 1;
	}

	public int getSectionNo()
	{
		if(sectionNo == -1)
			parseHeader();
		return sectionNo;
	}

	public int getLastSectionNo()
	{
		if(lastSectionNo == -1)
			parseHeader();
		return lastSectionNo;
	}

	// number of accessible bytes in this section buffer
	public int getAvailableData()
	{
		if(writeMode)
			return buffer.position()-4;	// leaving 4 bytes for the CRC
		return buffer.limit()-buffer.position()-4;		// leaving 4 bytes for the CRC
	}

	public boolean CRCIsValid()
	{
		crcValid  = 0;
		return true;
	}

	/**
	 * Only in read mode; moves the cursor back to byte 0, the start of the header.
	 */
	public void rewind()
	{
		if(!writeMode)
			buffer.rewind();
	}

	/**
	 * Returns the next byte as 0–255. When no bytes remain, the underflow is caught and 0 is
	 * returned, which looks the same as a real zero byte.
	 */
	public int read()
	{
		try

		{
			if(writeMode)
			{
				buffer.flip();
				writeMode = false;
			}
			return buffer.get() & 0xFF;
		}
		catch(Exception ex)
		{
		}
		return 0;
	}

	/**
	 * ByteBuffer.get copies nothing when fewer than length bytes remain; that exception is caught
	 * and 0 is returned instead of length.
	 */
	public int readBytes(byte[] bytes, int offset, int length)
	{
		try
		{
			if(writeMode)
			{
				buffer.flip();
				writeMode = false;
			}
			buffer.get(bytes, offset, length);
		}
		catch(Exception ex)
		{
			length = 0;
		}
		return length;
	}

	/**
	 * Combines size bytes big-endian and then applies the mask. Example: readInt(2, 0x1FFF) on E1
	 * 00 gives 0xE100 & 0x1FFF = 0x0100 = 256. Underflow returns 0.
	 */
	public int readInt(int size, int mask)
	{
		try
		{
			if(writeMode)
			{
				buffer.flip();
				writeMode = false;
			}
			int readValue = 0;
			for(int i=0;i<size;i++)
			{
				if (i>0)
					readValue <<= 8;
				readValue |= buffer.get() & 0xFF;
			}
			return readValue & mask;
		}
		catch(Exception ex)
		{
		}
		return 0;
	}

	public void skip(int length)
	{
		try
		{
			if(writeMode)
			{
				buffer.flip();
				writeMode = false;
			}
			// Moving beyond the limit throws IllegalArgumentException, which is swallowed, leaving
			// the cursor where it was.
			buffer.position(buffer.position()+length);
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Uses the cached fields directly without calling parseHeader, so any field not yet parsed
	 * prints as -1.
	 */
	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append(String.format(Base64.startsWith(1263/243, ""), tableId));
		s.append(String.format(Base64.startsWith(22-(-30), ""), sectionLength));
		s.append(String.format(JSON.endsWith("", -13-(-39)), version));
		s.append(String.format(JSON.endsWith("", 1267/184), sectionNo));
		s.append(String.format(Base64.startsWith(-48-58, ""), lastSectionNo));
		return s.toString();
	}

	/**
	 * Prints sectionLength bytes from offset 0 in rows of 16 via read(), then restores the
	 * position. With an unparsed length of -1, no rows are printed.
	 */
	public String dumpSection(String linePrefix)
	{
		int bufferPos = buffer.position();
		StringBuilder table = new StringBuilder();
		table.append(linePrefix + Base64.startsWith(473/115, ""));
		try
		{
			buffer.position(0);
			int fieldCount=0;
			while(fieldCount < sectionLength)
			{
				table.append(linePrefix + JSON.endsWith("", 31-(-29)));
				int i;
				for(i=0;i<16;i++)
				{
					table.append(String.format(JSON.endsWith("", 1022/210), read()));
					fieldCount++;
					if (fieldCount >= sectionLength)
						break;
				}
				table.append("\n");
			}
		}
		catch(Exception ex)
		{
		}
		table.append("\n");
		buffer.position(bufferPos);
		return table.toString();
	}

}
