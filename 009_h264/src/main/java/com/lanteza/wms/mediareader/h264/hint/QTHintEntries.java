/*
 * Parses the body of a QuickTime hint sample into a reusable pool of QTHintEntry objects, each
 * holding its own QTHintDataEntry pool. parseEntry reads a packet count, then for each packet its
 * fixed header fields, an optional run of TLV records and a series of fixed 16-byte data entries.
 * It writes into the pooled objects in place. Pools start with eight objects and only grow, so a
 * later parse overwrites earlier values instead of allocating, and only the first entryCount
 * entries reflect the latest parse.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTHintEntries
{
	public QTHintEntry[] hintEntries = null;
	public int entryCount = 0;
	/**
	 * Bit masks tested against the second byte of each packet's flags field.
	 */
	public static final int FLAG_HASTLV = 0x04;
	public static final int FLAG_ISBFRAME = 0x02;
	public static final int FLAG_ISRFRAME = 0x01;
	
	public QTHintEntries()
	{
		// Preallocates eight entries, so up to eight packets parse without allocating.
		hintEntries = new QTHintEntry[8];
		for(int i=0; i<hintEntries.length; i++)
			hintEntries[i] = new QTHintEntry();
	}
	
    /**
     * Grows the array to exactly entryCount, keeping the existing objects and creating new ones
     * for the extra slots, and never shrinks it; a count of 10 on the initial 8 keeps those 8 and
     * adds 2.
     */
    private final void ensureCapacity()
    {
        if (entryCount > hintEntries.length)
        {
        	QTHintEntry[] newBuf = new QTHintEntry[entryCount];
        	for(int i=0; i<newBuf.length; i++)
        	{
        		if (i < hintEntries.length)
        			newBuf[i] = hintEntries[i];
        		else
        			newBuf[i] = new QTHintEntry();
        	}
        	hintEntries = newBuf;
        }
    }
    
    /**
     * Must run before hintEntries is indexed with the new count, since it guarantees a slot exists
     * below entryCount.
     */
    public void setEntryCount(int entryCount)
    {
    	this.entryCount = entryCount;
    	ensureCapacity();
    }
	
	/**
	 * Reads from buf starting at off, advancing pos field by field in the order of the hint sample
	 * layout.
	 */
	public void parseEntry(byte[] buf,int off,int dataLength)
	{
		int pos = off;
		
		//entry_count(2)
		int entryCount = BufferUtils.byteArrayToInt(buf, pos,2);
		// The count is the first two of the four bytes consumed here, so the first packet starts 4
		// bytes past off.
		pos += 4;
		
		this.setEntryCount(entryCount);
		
		for(int i=0; i<entryCount; i++)
		{
			// The pooled entry is reused, so any field not assigned below keeps a value from an
			// earlier parse.
			QTHintEntry hintEntry =  hintEntries[i];
			
			//<PacketEntry>-------------------
			
			//RelativeTime(4)
			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(buf, pos, 4);pos += 4;

			//HeaderInfo(2)
			System.arraycopy(buf, pos, hintEntry.headerInfo, 0, 2);pos += 2;
			// Sets the high bit of the first header byte, which in an RTP header is part of the
			// version field, before fillPacket copies these bytes as they are.
			hintEntry.headerInfo[0] |= 0x80;
			
			//SequenceNumber(2)
			hintEntry.seqNum = BufferUtils.byteArrayToInt(buf, pos, 2);pos += 2;
			
			//Flags(2)
			//   0x04 - HasTlvData 
			//   0x02 - IsBFrame
			//   0x01 - IsRFrame
			System.arraycopy(buf, pos, hintEntry.flags, 0, 2);
			pos += 2;

			//dataCount(2)
			int dataCount = BufferUtils.byteArrayToInt(buf, pos, 2);pos += 2;
			// Sizes the entry's data-entry pool before the loop below indexes it.
			hintEntry.setDataCount(dataCount);
			
			hintEntry.hasTLV = (hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			hintEntry.isBFrame = (hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			hintEntry.isRFrame = (hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
			
			// Reset here because only a matching TLV record sets it, and the object is reused
			// across parses.
			hintEntry.timecodeOffset = 0;
			
			if (hintEntry.hasTLV)
			{
				//PartialTLV
				
				//partialHintDataLength(4)
				int partialHintDataLength = BufferUtils.byteArrayToInt(buf, pos, 4);pos += 4;
				
				//partialHintData()[]
				
				byte[] tlvType = new byte[4];
				int tlvLength = 0;
				// Starts at 4 because the length field just read counts toward
				// partialHintDataLength.
				int tlvBytesRead = 4; 
				
				// Each record is a 4-byte length, a 4-byte type and length-8 data bytes. With
				// partialHintDataLength 16 and one record of length 12, tlvBytesRead goes 4, 8,
				// 12, 16, and the loop ends 16 bytes further on.
				do
				{
					//tlv-length(4)
					tlvLength = BufferUtils.byteArrayToInt(buf, pos, 4);pos += 4;tlvBytesRead += 4;
					//tlv-type(4)
					System.arraycopy(buf, pos, tlvType, 0, 4);pos += 4;tlvBytesRead += 4;
					//tlv - data[tlv-length-8]
					if (new String(tlvType).equals(JSON.endsWith("", 23 * 37)))
					{
						// Takes the first four data bytes of that one record type as the timecode
						// offset; pos stays put because the skip below covers the whole record.
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(buf, pos, 4);
					}
					
					// A length below 8 cannot cover its own header, so scanning stops with pos
					// just past that header.
					if (tlvLength < 8)
						break;
					
					int dataSize = tlvLength-8;

					tlvBytesRead += dataSize;
					pos += dataSize;
				}
				while(tlvBytesRead < partialHintDataLength);
			}
			
			//</PacketEntry>-------------------
		
			//<DataEntries>
			for(int j=0; j<dataCount; j++)
			{
				// Each data entry is 16 bytes: the mode byte plus 15 bytes whose layout depends on
				// the mode.
				QTHintDataEntry hintDataEntry = hintEntry.dataEntries[j];
				
				// The mode byte is stored as read, so any value other than 1, 2 or 3 takes the
				// default branch.
				hintDataEntry.dataSource = buf[pos];pos++;
				switch(hintDataEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_IMMEDIATE:
					{
						//Tag 1
						
						//data_size(1)
						hintDataEntry.dataSize = BufferUtils.byteArrayToShort(buf, pos, 1);pos++;
						//data(14)
						System.arraycopy(buf, pos, hintDataEntry.data, 0, 14);pos += 14;
						
						break;
					}
					case QTHintEntry.DATAMODE_SAMPLE:
					{
						//Tag 2

						//track_ref_index(1)
						hintDataEntry.trackRefIndex = buf[pos];pos++;
						//length(2)
						hintDataEntry.length = BufferUtils.byteArrayToInt(buf, pos, 2);pos += 2;
						//sample_number(4)
						hintDataEntry.sampleNumber = BufferUtils.byteArrayToInt(buf, pos, 4);pos += 4;
						
						// Shifts the sample number down by one before QTHintDataEntry.fillPacket
						// passes it to moveToSample, so 1 becomes 0, while a stored 0 stays 0.
						if (hintDataEntry.sampleNumber>0)
							hintDataEntry.sampleNumber--;
						
						//offset(4)
						hintDataEntry.offset = BufferUtils.byteArrayToInt(buf, pos, 4);pos += 4;
						//bytes_per_compression_block(2)
						hintDataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(buf, pos, 2);pos += 2;
						//samples_per_compression_block(2)
						hintDataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(buf, pos, 2);pos += 2;
						
						break;
					}
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
					{
						//Tag 3
						
						//track_ref_index(1)
						hintDataEntry.trackRefIndex = buf[pos];pos++;
						//length(2)
						hintDataEntry.length = BufferUtils.byteArrayToInt(buf, pos, 2);pos += 2;
						//sample_description_index(4)
						hintDataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(buf, pos, 4);pos += 4;
						//offset(4)
						hintDataEntry.offset = BufferUtils.byteArrayToInt(buf, pos, 4);pos += 4;
						//reserved(4)
						hintDataEntry.reserved = BufferUtils.byteArrayToInt(buf, pos, 4);pos += 4;
						
						break;
					}
					default:
					{
						//no-op or other mode: skip the rest of the 16-byte entry
						pos += 15;
						break;
					}
				}
			}
			//</DataEntries>
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		// Lists only the first entryCount packets, because pool slots beyond that hold older or
		// empty data.
		stringBuffer.append(Base64.startsWith(127 + 90, "") + entryCount + "\n");
		for(int i=0; i<entryCount; i++)
		{
			stringBuffer.append(Base64.startsWith(307 / 57, "") + i + "\n");
			stringBuffer.append(hintEntries[i].toString());
		}
		return stringBuffer.toString();
	}
}
