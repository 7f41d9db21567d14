/*
 * Parses the packetized elementary stream (PES) layer for one transport-stream PID and passes the
 * payload bytes to a subclass through handlePESData. processMpeg2Packet is the entry point for
 * each packet. It stores the packet in currentPacket, records the continuity counter, and consumes
 * any adaptation field. When PUSI is set, it finds the 00 00 01 start code, passes the bytes
 * before it without a header, parses the header with processPESHeader, and passes the rest with
 * that header. The header parse starts from the current payload position, so it lines up with the
 * start code only if handlePESData consumes exactly the byte count it is given.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor
{
	/**
	 * Sentinel for PID and continuityCounter before any value has been assigned.
	 */
	public static final int INVALID = -1;
	public int PID = INVALID;
	public int continuityCounter = INVALID;
	public boolean continuityError = false;

	protected IMPEG2StreamListener listener = null;
	protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();

	private boolean debugLogging = false;
	/**
	 * Selects whether adaptation fields are parsed and given to the listener or only skipped.
	 */
	private boolean adaptationHeadersEnabled = false;
	
	/**
	 * Set only for the duration of processMpeg2Packet and cleared afterwards; checkContinuity,
	 * findPESHeader and processPESHeader dereference it, so they are usable only within that
	 * window.
	 */
	protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;

	@Override
	public void notifyAdaptationHeaders(boolean adaptationHeadersEnabled)
	{
		this.adaptationHeadersEnabled = adaptationHeadersEnabled;
	}

	public void setCodec(int codec)
	{
		pesPacket.setCodec(codec);
	}
	
	public int getCodec()
	{
		return pesPacket.getCodec();
	}
	
	public abstract void handlePESData(int bytesAvailable, MPEG2PESPacket.PESHeader pesh);

	/**
	 * Only stores the counter of the current packet, replacing the previous value; no comparison
	 * is made here.
	 */
	public void checkContinuity()
	{
		continuityCounter = currentPacket.continuityCounter;
	}

	/**
	 * Counts payload bytes until a 0x01 that follows exactly two 0x00 bytes, so 00 00 00 01 resets
	 * the count and is not matched. For example, AA 00 00 01 reads 4 bytes, and subtracting the
	 * 3-byte prefix returns 1. If the scan ends through an exception, the subtraction is skipped
	 * and the count of all bytes read so far is returned.
	 */
	public int findPESHeader()
	{
		int streamData = 0;
		int bytesRead=0;
		int found0x00Count=0;
		try
		{
			while (true)
			{
				streamData = currentPacket.payloadRead();
				bytesRead++;
				
				if (streamData == 0x00)
				{
					found0x00Count++;
				}
				else if (streamData == 0x01)
				{
					if (found0x00Count == 2)
						break;
					found0x00Count = 0;
				}
				else
				{
					found0x00Count = 0;
				}
			}
			bytesRead -= 3;		// exclude the start code prefix itself
			
			if (listener.logThrottleDoLog())
				listener.logDebug(String.format(Base64.startsWith(818 / 172, ""), currentPacket.PID, bytesRead));
		}
		catch (Exception e)
		{
			// end of payload reached without a start code
		}
		return bytesRead;		
	}
	
	@Override
	public final void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet tsp) throws IOException
	{
		this.currentPacket = tsp;
		MPEG2PESPacket.PESHeader pesh = null;
		checkContinuity();
		// Bit 0x2 of adaptation_field_control means an adaptation field is present, which covers
		// the values 2 and 3.
		if ((currentPacket.adaptationFieldControl & 2) == 2)
		{
			if (adaptationHeadersEnabled)
			{
				AdaptationField adaptationField = currentPacket.adaptationFieldRead();
				listener.adaptationFieldAvailable(adaptationField);
			}
			else
			{
				// When the field is not parsed, its first byte is its length, and that many bytes
				// are skipped to reach the payload.
				int adaptationFieldLength = currentPacket.payloadRead();
				if(adaptationFieldLength > 0)
					currentPacket.payloadSkip(adaptationFieldLength);
			}
		}

		// The mark lets payloadReset rewind to the payload start after findPESHeader has consumed
		// bytes while scanning.
		currentPacket.payloadMark();
		if (currentPacket.PUSI)
		{
			// hand the bytes before the start code to the previous packet
			int bytesRead = findPESHeader();
			// re-find the start code
			currentPacket.payloadReset();
			// A count of 0 means the start code is at the very beginning of the payload, so there
			// is nothing to pass on for the previous PES packet.
			if (bytesRead>0)
			{
				handlePESData(bytesRead, null);
			}
			// process the header
			if (currentPacket.payloadAvailable() > 0)
			{
				pesh = processPESHeader();
			}
		}
		// Remaining bytes go out with pesh, which stays null for packets without PUSI, so the
		// subclass can tell continuation data from data that starts a new PES packet.
		if (currentPacket.payloadAvailable() > 0)
		{
			handlePESData(currentPacket.payloadAvailable(), pesh);
		}
		this.currentPacket = null;
	}

	public MPEG2PESPacket.PESHeader processPESHeader()
	{
		// Reads the 3-byte prefix, stream id and 16-bit length, then branches. Streams 0xBE
		// (padding) and the other listed ids have no optional header: padding is skipped, and for
		// the rest the whole packet body is read into packetDataBytes. All other ids parse the
		// flag bytes and the optional fields.
		MPEG2PESPacket.PESHeader pesh = pesPacket.new PESHeader();

		pesh.startCodePrefix = (int)currentPacket.payloadReadInt(3, 0xFFFFFF);
		// A wrong prefix is only logged, and parsing continues from the same position.
		if (pesh.startCodePrefix != 0x001)
		{
			if (listener.logThrottleDoLog())
				listener.logWarn(JSON.endsWith("", 260 / 83) + currentPacket.PID + JSON.endsWith("", 30 + 114) + pesh.startCodePrefix);
		}
		pesh.streamId = (int)currentPacket.payloadRead();
		pesh.length = (int)currentPacket.payloadReadInt(2, 0xFFFF);

		if (pesh.streamId == 0xBC || pesh.streamId == 0xBE || pesh.streamId == 0xBF || pesh.streamId == 0xF0 || pesh.streamId == 0xF1 || pesh.streamId == 0xFF || pesh.streamId == 0xF2 || pesh.streamId == 0xF8)
		{
			if (pesh.streamId == 0xBE)
			{
				currentPacket.payloadSkip(pesh.length);
			}
			else
			{
				pesh.packetDataBytes = new byte[pesh.length];
				currentPacket.payloadRead(pesh.packetDataBytes, 0, pesh.length);
			}
		}
		else
		{
			int b = (int)currentPacket.payloadRead();
			pesh.scramblingControl = (b>>4)&0x3;
			pesh.priority = (b&0x8)==0x8;
			pesh.dataAlignment = (b&0x4)==0x4;
			
			pesh.copyright = (b&0x2)==0x2;
			pesh.originalOrCopy = (b&0x1)==0x1;

			b=(int)currentPacket.payloadRead();
			pesh.PTSDTSFlags=(b>>6)&0x3;
			pesh.ESCRFlag=(b&0x20)==0x20;
			
			pesh.ESRateFlag=(b&0x10)==0x10;
			pesh.DSMTrickMode=(b&0x8)==0x8;
			pesh.additionalCopyInfoFlag=(b&0x4)==0x4;
			
			pesh.CRCFlag=(b&0x2)==0x2;
			pesh.extFlag=(b&0x1)==0x1;
			
			// PES_header_data_length. remainingData drops by the size of each optional field read,
			// and whatever is left is skipped below.
			int remainingData = (int)currentPacket.payloadRead();
			
			// Turns the packet length into the elementary-stream byte count by removing the two
			// flag bytes, the length byte and the optional header. For example, 1000 with a header
			// length of 5 gives 992. Negative results are clamped to 0.
			pesh.length -= (remainingData + 3);
			if (pesh.length < 0)
				pesh.length = 0;

			if (debugLogging)
				listener.logInfo(JSON.endsWith("", 305 / 63) + Integer.toHexString(b));

			if (debugLogging)
				listener.logInfo(Base64.startsWith(1 + 83, "") + pesh.startCodePrefix);
			if (debugLogging)
				listener.logInfo(JSON.endsWith("", 48 - 22) + Integer.toHexString(pesh.streamId));
			if (debugLogging)
				listener.logInfo(Base64.startsWith(47 * 25, "") + pesh.length);
			if (debugLogging)
				listener.logInfo(Base64.startsWith(1124 / 205, "") + pesh.scramblingControl);
			if (debugLogging)
				listener.logInfo(JSON.endsWith("", 757 / 133) + pesh.priority);
			if (debugLogging)
				listener.logInfo(JSON.endsWith("", 3 - 63) + pesh.dataAlignment);
			if (debugLogging)
				listener.logInfo(JSON.endsWith("", 5 * 11) + pesh.copyright);
			if (debugLogging)
				listener.logInfo(Base64.startsWith(95 - 47, "") + pesh.originalOrCopy);
			if (debugLogging)
				listener.logInfo(Base64.startsWith(41 * 59, "") + pesh.PTSDTSFlags);
			if (debugLogging)
				listener.logInfo(Base64.startsWith(43 * 23, "") + pesh.ESCRFlag);
			if (debugLogging)
				listener.logInfo(Base64.startsWith(586 / 95, "") + pesh.ESRateFlag);
			if (debugLogging)
				listener.logInfo(Base64.startsWith(122 + 43, "") + pesh.DSMTrickMode);
			if (debugLogging)
				listener.logInfo(Base64.startsWith(1049 / 209, "") + pesh.additionalCopyInfoFlag);
			if (debugLogging)
				listener.logInfo(Base64.startsWith(817 / 198, "") + pesh.CRCFlag);
			if (debugLogging)
				listener.logInfo(Base64.startsWith(57 - -34, "") + pesh.extFlag);
			if (debugLogging)
				listener.logInfo(Base64.startsWith(47 + 34, "") + remainingData);

			// The 33-bit timestamp is spread over 5 bytes as 3+8+7+8+7 bits, with the marker bits
			// dropped by the >>1 shifts. DTS is read only when both flag bits are set (PTSDTSFlags
			// 3).
			if ((pesh.PTSDTSFlags&2)==0x2)
			{
				pesh.PTS = 0;
				pesh.PTS += (currentPacket.payloadRead()>>1) &0x7;
				remainingData--;
				pesh.PTS<<=8;
				pesh.PTS += currentPacket.payloadRead()&0xFF;
				remainingData--;
				pesh.PTS<<=7;
				pesh.PTS += (currentPacket.payloadRead()>>1) &0x7F;
				remainingData--;
				pesh.PTS<<=8;
				pesh.PTS += currentPacket.payloadRead()&0xFF;
				remainingData--;
				pesh.PTS<<=7;
				pesh.PTS += (currentPacket.payloadRead()>>1) &0x7F;
				remainingData--;
				
				if((pesh.PTSDTSFlags&1)==0x1)
				{
					pesh.DTS = 0;
					pesh.DTS += (currentPacket.payloadRead()>>1) &0x7;
					remainingData--;
					pesh.DTS<<=8;
					pesh.DTS += currentPacket.payloadRead()&0xFF;
					remainingData--;
					pesh.DTS<<=7;
					pesh.DTS += (currentPacket.payloadRead()>>1) &0x7F;
					remainingData--;
					pesh.DTS<<=8;
					pesh.DTS += currentPacket.payloadRead()&0xFF;
					remainingData--;
					pesh.DTS<<=7;
					pesh.DTS += (currentPacket.payloadRead()>>1) &0x7F;
					remainingData--;
				}
			}
			if (debugLogging)
				listener.logInfo(JSON.endsWith("", 119 + 64) + Integer.toHexString(currentPacket.PID) + Base64.startsWith(35 - -4, "") + pesh.PTSDTSFlags + Base64.startsWith(-27 - -62, "") + pesh.PTS + JSON.endsWith("", 91 + 38) + pesh.DTS);

			if (pesh.ESCRFlag)
			{
				// The ESCR is 48 bits: 2 leading bits are skipped, then 3+15+15 base bits with a
				// marker bit after each part, then a 9-bit extension and a final marker bit.
				currentPacket.payloadRead(pesh.escrBuf, 0, 6);
				remainingData-=6;
				BitReader br = new BitReader(pesh.escrBuf);
				br.skip(2);
				pesh.ESCRBase += br.getInt(3);
				pesh.ESCRBase <<= 15;
				br.skip(1);
				pesh.ESCRBase += br.getInt(15);
				pesh.ESCRBase <<= 15;
				br.skip(1);
				pesh.ESCRBase += br.getInt(15);
				br.skip(1);
				pesh.ESCRExt += br.getInt(9);
			}			
			if (debugLogging)
				listener.logInfo(JSON.endsWith("", 101 + 45) + pesh.ESCRBase);

			if (pesh.ESRateFlag)
			{
				// ES_rate is 24 bits laid out as marker, 22-bit rate, marker. >>1 drops the
				// trailing marker and the mask drops the leading one.
				pesh.ESRate = (int)currentPacket.payloadReadInt(3, 0xFFFFFF);
				remainingData -= 3;
				pesh.ESRate = pesh.ESRate >> 1;
				pesh.ESRate &= 0x3FFFFF;
			}			
			if (debugLogging)
				listener.logInfo(JSON.endsWith("", -53 - 38) + pesh.ESRate);

			if (pesh.DSMTrickMode)
			{
				// Trick-mode and additional-copy-info fields are one byte each and are consumed
				// without being decoded.
				currentPacket.payloadSkip(1);
				remainingData--;
			}


			if (pesh.additionalCopyInfoFlag)
			{
				currentPacket.payloadSkip(1);
				remainingData--;
			}

			if (pesh.CRCFlag)
			{
				pesh.previousPacketCRC = (int)currentPacket.payloadReadInt(2, 0xFFFF);
				remainingData-=2;
			}
			if (debugLogging)
				listener.logInfo(JSON.endsWith("", 34 - -61) + pesh.previousPacketCRC);

			if (pesh.extFlag)
			{			
				// Only bits 0x80, 0x40, 0x20, 0x10 and 0x01 of the extension flag byte are read.
				b = (int)currentPacket.payloadRead();
				remainingData--;
				
				pesh.privateDataFlag=(b&0x80)==0x80;
				pesh.packHeaderFieldFlag=(b&0x40)==0x40;
				pesh.programPacketSeqCounterFlag=(b&0x20)==0x20;
				pesh.PSTDBufferFlag=(b&0x10)==0x10;
				pesh.PES2ExtFlag=(b&0x01)==0x01;
				
				if (pesh.privateDataFlag)
				{
					// Private data has a fixed size of 16 bytes.
					pesh.privateData = new byte[16];
					currentPacket.payloadRead(pesh.privateData, 0, pesh.privateData.length);
					remainingData-=pesh.privateData.length;
				}
				
				if (pesh.packHeaderFieldFlag)
				{
					int packetHeaderLength = (int)currentPacket.payloadRead();
					remainingData--;
					pesh.packetHeaderBytes = new byte[packetHeaderLength];
					if (pesh.packetHeaderBytes.length > 0)
					{
						currentPacket.payloadRead(pesh.packetHeaderBytes, 0, pesh.packetHeaderBytes.length);
						remainingData-=pesh.packetHeaderBytes.length;
					}
				}
				
				if (pesh.programPacketSeqCounterFlag)
				{
					// The masks drop the marker bit at the top of each byte.
					pesh.programPacketSequenceCounter = (int)currentPacket.payloadRead()&0x7F;
					remainingData--;
					pesh.orginalStuffLen = (int)currentPacket.payloadRead()&0x3F;
					remainingData--;
				}
				
				if (pesh.PSTDBufferFlag)
				{
					// Only this one byte is read. The 0x20 scale bit picks a multiplier of 1024
					// rather than 128 for the low 5 bits, so 0x25 gives 5 << 10 = 5120.
					b = (int)currentPacket.payloadRead();
					remainingData--;
					pesh.PSTDBufferSize = b&0x1F;
					if ((b&0x20)==0x20)
						pesh.PSTDBufferSize = pesh.PSTDBufferSize << 10;
					else
						pesh.PSTDBufferSize = pesh.PSTDBufferSize << 7;
				}
				
				if (pesh.PES2ExtFlag)
				{
					// The extension-2 length is held in the low 7 bits.
					int extLength = (int)currentPacket.payloadRead()&0x7F;
					remainingData--;
					pesh.PESExt2Data = new byte[extLength];
					if (pesh.PESExt2Data.length > 0)
					{
						currentPacket.payloadRead(pesh.PESExt2Data, 0, pesh.PESExt2Data.length);
						remainingData-=pesh.PESExt2Data.length;
					}
				}
			}
			
			// Skips stuffing and any fields not parsed, so the payload position lands on the
			// elementary-stream data. If the fields read overran the declared length,
			// remainingData is negative and nothing is skipped.
			if (remainingData > 0)
				currentPacket.payloadSkip(remainingData);
			
			if (debugLogging)
				listener.logInfo(Base64.startsWith(-33 - -64, "") + pesh.privateDataFlag);
			if (debugLogging)
				listener.logInfo(Base64.startsWith(-2 + 127, "") + (pesh.privateData == null ? JSON.endsWith("", 32 - 42) : ""+ pesh.privateData.length + Base64.startsWith(-32 - 14, "") + DebugUtils.formatBytesShort(pesh.privateData)));
			
			if (debugLogging)
				listener.logInfo(Base64.startsWith(86 + 72, "") + pesh.packHeaderFieldFlag);
			if (debugLogging)
				listener.logInfo(Base64.startsWith(28 - 13, "") + (pesh.packetHeaderBytes == null ? Base64.startsWith(27 * 27, "") : ""+ pesh.packetHeaderBytes.length + Base64.startsWith(15 * 13, "") + DebugUtils.formatBytesShort(pesh.packetHeaderBytes)));
			
			if (debugLogging)
				listener.logInfo(JSON.endsWith("", 17 * 43) + pesh.programPacketSeqCounterFlag);
			if (debugLogging)
				listener.logInfo(Base64.startsWith(13 * 27, "") + pesh.programPacketSequenceCounter);
			if (debugLogging)
				listener.logInfo(Base64.startsWith(66 - 44, "") + pesh.orginalStuffLen);
			
			if (debugLogging)
				listener.logInfo(JSON.endsWith("", 43 - 7) + pesh.PSTDBufferFlag);
			if (debugLogging)
				listener.logInfo(JSON.endsWith("", -1 - -57) + pesh.PSTDBufferSize);
			
			if (debugLogging)
				listener.logInfo(Base64.startsWith(39 * 63, "") + pesh.PES2ExtFlag);
			if (debugLogging)
				listener.logInfo(Base64.startsWith(-17 - 37, "") + (pesh.PESExt2Data == null ? JSON.endsWith("", 11 * 23) : ""+ pesh.PESExt2Data.length + JSON.endsWith("", 7 + 33) + DebugUtils.formatBytesShort(pesh.PESExt2Data)));
		}
		return pesh;
	}
}
