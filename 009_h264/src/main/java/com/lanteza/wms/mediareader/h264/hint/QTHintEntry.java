/*
 * Holds one packet entry of a QuickTime hint sample and builds the RTP packet it describes.
 * QTHintEntries.parseEntry fills the header fields and the first dataCount slots of dataEntries. A
 * caller then sizes a buffer with getPacketSize and calls fillPacket, which writes a 12-byte RTP
 * header followed by each data entry's payload in order. The mode constants here are the values
 * QTHintDataEntry switches on.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry 
{
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;

	/**
	 * Pool of data entries in which only the first dataCount are in use; the rest keep whatever
	 * they held before.
	 */
	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;; 

	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;

	public byte[] headerInfo = new byte[2]; //first byte gets 0x80 set when parsed
	public int seqNum = 0;
	public byte[] flags = new byte[2]; // 0x04-hasTLVData, 0x02-isBFrame, 0x01-isRFrame
	
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;
	
	/**
	 * Preallocates eight data entries, so packets with up to eight parse without allocating.
	 */
	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for(int i=0; i<dataEntries.length; i++)
			dataEntries[i] = new QTHintDataEntry();
	}
	
    /**
     * Grows to exactly dataCount, keeping existing objects, and never shrinks.
     */
    private final void ensureCapacity()
    {
        if (dataCount > dataEntries.length)
        {
        	QTHintDataEntry[] newBuf = new QTHintDataEntry[dataCount];
        	for(int i=0; i<newBuf.length; i++)
        	{
        		if (i < dataEntries.length)
        			newBuf[i] = dataEntries[i];
        		else
        			newBuf[i] = new QTHintDataEntry();
        	}
        	dataEntries = newBuf;
        }
    }
    
    public void setDataCount(int dataCount)
    {
    	this.dataCount = dataCount;
    	ensureCapacity();
    }
    
    public int getPacketSize()
    {
    	// Starts at 12 for the RTP header that fillPacket writes; an immediate entry of 2 bytes
    	// plus a sample reference of 1000 bytes gives 1014.
    	int packetSize = 12;
    	
    	for(int i=0; i<dataCount; i++)
    	{
    		packetSize += dataEntries[i].getPacketSize();
    	}
    	
    	return packetSize;
    }
    
    /**
     * Returns the first positive offset among the data entries, or 0 when none has one; offsets 0,
     * 64, 128 give 64.
     */
    public int getPacketOffset()
    {
    	int packetOffset = 0;
    	int entryOffset = 0;
    	
    	for(int i=0; i<dataCount; i++)
    	{
    		entryOffset = dataEntries[i].getPacketOffset();
    		if (entryOffset > 0)
    		{
    			packetOffset = entryOffset;
    			break;
    		}
    	}
    	
    	return packetOffset;
    }
    
	/**
	 * Writes the packet at packetData[off], which must have getPacketSize bytes free from off.
	 * hintOffset supplies the RTP timestamp and hintTrackId the SSRC, each written as its low 32
	 * bits, most significant byte first.
	 */
	public void fillPacket(byte[] packetData,byte[] hintData,int off,long hintOffset,int hintTrackId,RandomAccessFile ras,QTMediaCursor qtmc)
	{
		int packetPosition = 0;

		//
		//RTPHeader:
		//

		//headerInfo(2)
		System.arraycopy(headerInfo , 0, packetData, off+packetPosition, headerInfo.length);packetPosition += headerInfo.length;
		//SeqNum(2)
		packetData[off+packetPosition+0] = (byte)((seqNum >> 8)  & 0xff);
		// Only the low 16 bits of seqNum are written, high byte first.
		packetData[off+packetPosition+1] = (byte)(seqNum & 0xff);packetPosition += 2;
		//Timestamp(4)
		packetData[off+packetPosition+0] = (byte)((hintOffset >> 24)  & 0xff);
		packetData[off+packetPosition+1] = (byte)((hintOffset >> 16)  & 0xff);
		packetData[off+packetPosition+2] = (byte)((hintOffset >> 8)  & 0xff);
		packetData[off+packetPosition+3] = (byte)(hintOffset & 0xff);packetPosition += 4;
		//SSRC(4)
		packetData[off+packetPosition+0] = (byte)((hintTrackId >> 24)  & 0xff);
		packetData[off+packetPosition+1] = (byte)((hintTrackId >> 16)  & 0xff);
		packetData[off+packetPosition+2] = (byte)((hintTrackId >> 8)  & 0xff);
		packetData[off+packetPosition+3] = (byte)(hintTrackId & 0xff);packetPosition += 4;
			
		//
		//RTPPacket:
		//
		for(int i=0; i<dataCount; i++)
		{
			// each data entry appends its payload after the header
			try
			{
				// Each entry writes at the current position and returns how far to advance, so
				// payloads are packed back to back after the header.
				packetPosition += dataEntries[i].fillPacket(packetData, hintData, off+packetPosition,ras,qtmc);
			}
			catch(Exception e)
			{
				// A failing entry is logged and adds nothing to packetPosition, so the next entry
				// writes where this one would have.
				System.out.println(JSON.endsWith("", 19 * 47) + e.toString());
			}
		}
	}
	
	@Override
	public String toString()
	{
		// Prints the header fields, then each of the first dataCount data entries with its index.
		StringBuffer stringBuffer = new StringBuffer();
		
		stringBuffer.append(JSON.endsWith("", 33 + 25) + relativeTransmissionTime + "\n");
		stringBuffer.append(JSON.endsWith("", 106 / 34) + DebugUtils.formatBytesShort(headerInfo) + "\n");
		stringBuffer.append(Base64.startsWith(608 / 112, "") + seqNum + "\n");
		stringBuffer.append(JSON.endsWith("", 47 - 17) + DebugUtils.formatBytesShort(flags) + "\n");
		stringBuffer.append(JSON.endsWith("", 45 * 31) + hasTLV + "\n");
		stringBuffer.append(Base64.startsWith(185 / 37, "") + isBFrame + "\n");
		stringBuffer.append(Base64.startsWith(17 * 57, "") + isRFrame + "\n");

		stringBuffer.append(Base64.startsWith(295 / 56, "") + timecodeOffset + "\n");

		stringBuffer.append(JSON.endsWith("", 1021 / 203) + dataCount + "\n");
		
		for(int i=0; i<dataCount; i++)
		{
			stringBuffer.append(JSON.endsWith("", -58 - 7) + i + "\n");
			stringBuffer.append(dataEntries[i].toString());
		}
		
		return stringBuffer.toString();
	}
		
}
