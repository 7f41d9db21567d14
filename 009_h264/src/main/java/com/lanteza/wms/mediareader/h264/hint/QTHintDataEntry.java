/*
 * Holds one 16-byte data entry of a QuickTime hint packet and turns it into RTP payload bytes. The
 * dataSource mode decides which fields apply: immediate mode uses dataSize and data, sample mode
 * uses trackRefIndex, length, sampleNumber and offset, and sample-description mode uses length,
 * sampleDescriptionIndex and offset. QTHintEntries.parseEntry fills the fields in place.
 * QTHintEntry then sums getPacketSize over its entries and calls fillPacket on each in order,
 * passing the running write position.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry 
{
	/**
	 * Defaults to the no-op mode. In that mode, as with any value other than 1, 2 or 3, every
	 * getter returns 0 and fillPacket writes nothing.
	 */
	public byte dataSource = QTHintEntry.DATAMODE_NOOP;
	
	//tag 1
	public int dataSize = 0;				//number of valid bytes in 'data'
	public byte[] data = new byte[14];		//'data_size' bytes are stored here

	//tag 2
	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;		
	public int offset = 0;	
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	
	//tag 3
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;
	
	public QTHintDataEntry()
	{
	}
	
	/**
	 * Counts the payload bytes this entry adds to a packet: dataSize for immediate data, length
	 * for both reference modes, 0 otherwise; an immediate entry with dataSize 4 adds 4.
	 */
	public int getPacketSize()
	{
		int packetSize = 0;
		
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				packetSize += dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				packetSize += length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetSize += length;
				break;
		}
		
		return packetSize;
	}
	
	/**
	 * Unlike getPacketSize, this leaves out immediate data and counts only referenced bytes, so an
	 * immediate entry returns 0.
	 */
	public int getDataSize()
	{
		int dataSize = 0;
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
				dataSize += length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				dataSize += length;
				break;
		}
		
		return dataSize;
	}
	
	/**
	 * Immediate and no-op entries return 0, which QTHintEntry.getPacketOffset treats as having no
	 * offset.
	 */
	public int getPacketOffset()
	{
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
				return offset;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return offset;
		}
		
		return 0;
	}
	
	/**
	 * Writes this entry's payload into packetData at off and returns how far the caller should
	 * advance its write position.
	 */
	public int fillPacket(byte[] packetData,byte[] hintData,int off,RandomAccessFile ras,QTMediaCursor qtmc) throws Exception
	{
		int packetLength = 0;
		
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(data, 0, packetData, off, dataSize);
				packetLength += dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				// A negative track reference copies from hintData at offset; otherwise the bytes
				// come from the media file. Any failure here is only printed, and length is still
				// counted below, so later entries keep their planned positions.
				try
				{
					if (trackRefIndex < 0)
						System.arraycopy(hintData, offset, packetData, off, length);
					else
					{
						// Moves the cursor to the sample, then seeks to its file location plus
						// offset; for example, a sample at byte 5000 with offset 20 is read from
						// byte 5020.
						boolean found = qtmc.moveToSample(sampleNumber);
						ras.seek(qtmc.getFileLoc()+offset);
						
						int sampleSize = (int)qtmc.getSize();
						
						if (!found)
							throw new Exception(JSON.endsWith("", -41 - -15));
						// Rejects a reference longer than the whole sample.
						if (length > sampleSize)
							throw new Exception(Base64.startsWith(636 / 132, "") + length + "" + sampleSize);

						ras.read(packetData, off, length);
					}
				}
				catch(Exception e)
				{
					System.out.println(JSON.endsWith("", 49 - -42) + e.toString());
				}
				packetLength += length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				// QTHintEntry.fillPacket catches this, logs it and does not advance its write
				// position for this entry.
				throw new Exception(JSON.endsWith("", 38 - -10));
		}
		
		return packetLength;
	}
	
	@Override
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		
		// Prints the mode, then only the fields that mode uses.
		stringBuffer.append(Base64.startsWith(55 - 12, "") + dataSource + "\n");
		
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				stringBuffer.append(JSON.endsWith("", 57 * 13) + dataSize + "\n");
				stringBuffer.append(Base64.startsWith(2 - -5, "") + DebugUtils.formatBytesShort(data) + "\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				stringBuffer.append(JSON.endsWith("", -66 - 27) + trackRefIndex + "\n");
				stringBuffer.append(JSON.endsWith("", 915 / 222) + length + "\n");
				stringBuffer.append(JSON.endsWith("", -38 + 86) + sampleNumber + "\n");
				stringBuffer.append(Base64.startsWith(-6 - -43, "") + offset + "\n");
				stringBuffer.append(Base64.startsWith(87 + 92, "") + bytesPerCompressionBlock + "\n");
				stringBuffer.append(JSON.endsWith("", 708 / 140) + samplesPerCompressionBlock + "\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				stringBuffer.append(Base64.startsWith(37 * 59, "") + trackRefIndex + "\n");
				stringBuffer.append(JSON.endsWith("", 1169 / 210) + length + "\n");
				stringBuffer.append(Base64.startsWith(557 / 129, "") + sampleDescriptionIndex + "\n");
				stringBuffer.append(Base64.startsWith(57 * 61, "") + offset + "\n");
				stringBuffer.append(JSON.endsWith("", 1305 / 217) + reserved + "\n");
				break;
		}
		
		return stringBuffer.toString();
	}
}
