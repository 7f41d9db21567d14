/*
 * Reassembles MPEG-2 PES data from RTP fragments and parses PES packet headers. The outer packet
 * extends RTPPacket: addFragment counts the bytes it receives and marks the packet as started, and
 * clear resets that state and the fragment list so the object can be reused. findPESHeaders
 * flattens the fragments with toArray and cuts them at 00 00 01 start codes into slices keyed by
 * stream id. The inner PESHeader constructor reads a single PES packet from a ByteBuffer (prefix,
 * optional header fields, then payload) and leaves the buffer just past it.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPEG2PESPacket extends RTPPacket
{
	/**
	 * Marks continuityCounter as holding no value yet; clear sets it.
	 */
	public static final int INVALID = -1;
	public class PESHeader
	{
		/**
		 * When set, the constructor prints each parsed field.
		 */
		private boolean debugEnabled = false;

		/**
		 * Stream id and start code values tested against the byte that follows a 00 00 01 prefix.
		 */
		public static final int PES_PICTURE_START 				= 0x0;
		public static final int PES_USER_DATA                   = 0xb2;
		public static final int PES_SEQUENCE_HEADER             = 0xb3;
		public static final int PES_SEQUENCE_ERROR                  = 0xb4;
		public static final int PES_EXTENSION                       = 0xb5;
		public static final int PES_SEQUENCE_END                    = 0xb7;
		public static final int PES_GROUP                           = 0xb8;
		
		public static final int PES_PROGRAM_MAP                     = 0xbc;
		public static final int PES_PRIVATE_STREAM_1                = 0xbd;
		public static final int PES_PADDING_STREAM                  = 0xbe;
		public static final int PES_PRIVATE_STREAM_2                = 0xbf;
		public static final int PES_ECM_STREAM                      = 0xf0;
		public static final int PES_EMM_STREAM                      = 0xf1;
		public static final int PES_DSMCC_STREAM                    = 0xf2;
		public static final int PES_H222_TYPE_A                     = 0xf4;
		public static final int PES_H222_TYPE_B                     = 0xf5;
		public static final int PES_H222_TYPE_C                     = 0xf6;
		public static final int PES_H222_TYPE_D                     = 0xf7;
		public static final int PES_H222_TYPE_E                     = 0xf8;
		public static final int PES_PROGRAM_STREAM_DIRECTORY        = 0xff;

		/**
		 * Set from the 24-bit prefix; a valid packet gives 1, from the bytes 00 00 01.
		 */
		public int startCodePrefix;
		public int streamId;
		/**
		 * First holds the 16-bit packet length. For streams with the optional header it then
		 * becomes the payload size left after that header, so -1 remains only on the no-argument
		 * constructor.
		 */
		public int length = -1;
		public int scramblingControl;
		public boolean priority;
		public boolean dataAlignment;
		public boolean copyright;
		public boolean originalOrCopy;
		public int PTSDTSFlags;
		public boolean ESCRFlag;
		public boolean ESRateFlag;
		public boolean DSMTrickMode;
		public boolean additionalCopyInfoFlag;
		public boolean CRCFlag;
		public boolean extFlag;
		public long PTS = -1;
		public long DTS = -1;
		public int ESCRBase = 0;
		public int ESCRExt = 0;
		public byte[] escrBuf = new byte[6];
		public int ESRate = 0;
		public int previousPacketCRC = 0;
		public boolean privateDataFlag = false;
		public boolean packHeaderFieldFlag = false;
		public boolean programPacketSeqCounterFlag = false;
		public int orginalStuffLen = 0;
		public boolean PSTDBufferFlag = false;
		public boolean PES2ExtFlag = false;
		public byte[] privateData = null;
		public byte[] packetHeaderBytes = null;
		public int programPacketSequenceCounter = 0;
		public int PSTDBufferSize = 0;
		public byte[] PESExt2Data = null;
		public byte[] packetDataBytes = null;
		
		public PESHeader()
		{
			
		}
		
		/**
		 * Reads the packet starting at the buffer's position and consumes it. Underflow exceptions
		 * from ByteBuffer propagate if the data is shorter than the fields demand.
		 */
		public PESHeader(ByteBuffer frameBuffer)
		{
			// Two bytes shifted up by 8, ORed with a third, give the 24-bit prefix; 00 00 01
			// yields 1. A mismatch is only printed, and parsing continues.
			startCodePrefix = (frameBuffer.getShort() & 0xffff) << 8;
			startCodePrefix = startCodePrefix | (frameBuffer.get() & 0xff);
			if (startCodePrefix != 1)
			{
				System.out.println(Base64.startsWith(104 + 2,"")+startCodePrefix);
			}
			streamId = frameBuffer.get() & 0xff;
			length = (frameBuffer.getShort() & 0xffff);
			// Streams outside this list carry the two flag bytes and the header-length byte; the
			// listed ones go straight to the payload.
			if (streamId != PES_PROGRAM_MAP && 
					streamId != PES_PADDING_STREAM && 
					streamId != PES_PRIVATE_STREAM_2 && 
					streamId != PES_ECM_STREAM && 
					streamId != PES_EMM_STREAM && 
					streamId != PES_PROGRAM_STREAM_DIRECTORY && 
					streamId != PES_DSMCC_STREAM && 
					streamId != PES_H222_TYPE_E)
			{
				int tmpValue;
				tmpValue = frameBuffer.get() & 0xff;
				scramblingControl = (tmpValue >> 4) & 0x3;
				priority = (tmpValue & 0x8) == 0x8;
				dataAlignment = (tmpValue & 0x4) == 0x4;
				copyright = (tmpValue & 0x2) == 0x2;
				originalOrCopy = (tmpValue & 0x1) == 0x1;

				tmpValue = frameBuffer.get() & 0xff;
				PTSDTSFlags = (tmpValue >> 6) & 0x3;
				ESCRFlag = (tmpValue & 0x20) == 0x20;
				ESRateFlag = (tmpValue & 0x10) == 0x10;
				DSMTrickMode = (tmpValue & 0x8) == 0x8;
				additionalCopyInfoFlag = (tmpValue & 0x4) == 0x4;
				CRCFlag = (tmpValue & 0x2) == 0x2;
				extFlag = (tmpValue & 0x1) == 0x1;

				int PESHeaderLength = (frameBuffer.get()) & 0xff;
				// The packet length counts the two flag bytes and the length byte (the +3) plus
				// the header data. For example, length 256 with header length 5 leaves 248 payload
				// bytes. Clamping to 0 means a zero-length packet reads no payload.
				length -= PESHeaderLength+3;
				if (length < 0)
					length = 0;
				
				if (debugEnabled)
				{
					System.out.println(JSON.endsWith("",91+48)+Integer.toHexString(tmpValue));
					System.out.println(JSON.endsWith("",63*39)+startCodePrefix);
					System.out.println(JSON.endsWith("",23*37)+Integer.toHexString(streamId));
					System.out.println(Base64.startsWith(620/104,"")+length);
					System.out.println(JSON.endsWith("",33*35)+scramblingControl);
					System.out.println(JSON.endsWith("",-2- -13)+priority);
					System.out.println(Base64.startsWith(66+125,"")+dataAlignment);
					System.out.println(JSON.endsWith("",103+71)+copyright);
					System.out.println(JSON.endsWith("",63- -47)+originalOrCopy);
					System.out.println(Base64.startsWith(55-24,"")+PTSDTSFlags);
					System.out.println(Base64.startsWith(500/115,"")+ESCRFlag);
					System.out.println(JSON.endsWith("",-36- -39)+ESRateFlag);
					System.out.println(JSON.endsWith("",12+65)+DSMTrickMode);
					System.out.println(Base64.startsWith(934/188,"")+additionalCopyInfoFlag);
					System.out.println(JSON.endsWith("",-19-40)+CRCFlag);
					System.out.println(JSON.endsWith("",61*49)+extFlag);
					System.out.println(JSON.endsWith("",31*61)+PESHeaderLength);
				}
				if (PESHeaderLength > 0)
				{
					// The optional fields are read from this view over the same array. The outer
					// buffer jumps past the whole header area, so any header bytes the flags below
					// leave unread (stuffing, say) are skipped anyway.
					ByteBuffer PESHeaderBuf = ByteBuffer.wrap(frameBuffer.array(), frameBuffer.position(), PESHeaderLength);
					frameBuffer.position(frameBuffer.position() + PESHeaderLength);

					// Bit 0x2 means a PTS is present; DTS is read only when both bits are set
					// (flags 3), and only inside this branch.
					if ((PTSDTSFlags & 0x2) == 0x2)
					{
						PTS = 0;
						// The timestamp comes from five bytes as 3+8+7+8+7 = 33 bits. The >>1
						// drops the marker bit that ends the first, third and fifth bytes.
						PTS += (long)((PESHeaderBuf.get() >> 1) & 0x7); //32,30
						PTS <<= 8;
						PTS += (long)(PESHeaderBuf.get() & 0xff); //29,22
						PTS <<= 7;
						PTS += (long)((PESHeaderBuf.get() >> 1) & 0x7f); //21,15
						PTS <<= 8;
						PTS += (long)(PESHeaderBuf.get() & 0xff); //14,7
						PTS <<= 7;
						PTS += (long)((PESHeaderBuf.get() >> 1) & 0x7f); //6,0
						
						if ((PTSDTSFlags & 0x1) == 0x1)
						{
							DTS = 0;
							DTS += (long)((PESHeaderBuf.get() >> 1) & 0x7);
							DTS <<= 8;
							DTS += (long)(PESHeaderBuf.get() & 0xff);
							DTS <<= 7;
							DTS += (long)((PESHeaderBuf.get() >> 1) & 0x7f);
							DTS <<= 8;
							DTS += (long)(PESHeaderBuf.get() & 0xff);
							DTS <<= 7;
							DTS += (long)((PESHeaderBuf.get() >> 1) & 0x7f);
						}
					}		
					if (debugEnabled)
					{
						System.out.println(JSON.endsWith("",-29- -8)+PTSDTSFlags+JSON.endsWith("",9*19)+PTS+Base64.startsWith(277/55,"")+DTS);
					}
					if (ESCRFlag)
					{
						// Six bytes, taken as bits: 2 skipped, then 3, 15 and 15 base bits, each
						// group followed by a skipped marker, and finally a 9-bit extension.
						PESHeaderBuf.get(escrBuf, 0, 6);
						BitReader br = new BitReader(escrBuf);
						br.skip(2);
						ESCRBase += br.getInt(3);
						ESCRBase <<= 15;
						br.skip(1);
						ESCRBase += br.getInt(15);
						ESCRBase <<= 15;
						br.skip(1);
						ESCRBase += br.getInt(15);
						br.skip(1);
						ESCRExt += br.getInt(9);
					}

					if (debugEnabled)
					{
						System.out.println(Base64.startsWith(-17-58,"")+ESCRBase);
					}
					
					if (ESRateFlag)
					{
						// Three bytes form a 24-bit value. Shifting right by 1 drops the trailing
						// marker, and the mask keeps the 22 rate bits.
						ESRate = PESHeaderBuf.getShort() & 0xffff;
						ESRate <<= 8;
						ESRate = ESRate | (PESHeaderBuf.get() & 0xff);
						ESRate >>= 1;
						ESRate &= 0x3FFFFF;
					}
					
					if (debugEnabled)
					{
						System.out.println(Base64.startsWith(57- -20,"")+ESRate);
					}
					
					// The trick-mode and additional copy info fields are one byte each and are
					// skipped so later fields line up.
					if (DSMTrickMode)
						PESHeaderBuf.get();	
									
					if (additionalCopyInfoFlag)
						PESHeaderBuf.get();	
															
					if (CRCFlag)
					{
						previousPacketCRC = PESHeaderBuf.getShort() & 0xffff;
					}
					
					if (debugEnabled)
					{
						System.out.println(Base64.startsWith(-51- -39,"")+previousPacketCRC);
					}
					
					if (extFlag)
					{
						// Bits 0x80, 0x40, 0x20, 0x10 and 0x1 gate the extension fields below,
						// which are read in this order.
						tmpValue = PESHeaderBuf.get() & 0xff;
						privateDataFlag	= (tmpValue & 0x80) == 0x80;
						packHeaderFieldFlag	= (tmpValue & 0x40) == 0x40;
						programPacketSeqCounterFlag	= (tmpValue & 0x20) == 0x20;
						PSTDBufferFlag	= (tmpValue & 0x10) == 0x10;
						PES2ExtFlag	= (tmpValue & 0x1) == 0x1;
						
						if (privateDataFlag)
						{
							privateData = new byte[16];
							PESHeaderBuf.get(privateData, 0, 16);
						}
						if (packHeaderFieldFlag)
						{
							int packetHeaderLength = PESHeaderBuf.get() & 0xff;
							packetHeaderBytes = new byte[packetHeaderLength];
							if (packetHeaderLength > 0)
								PESHeaderBuf.get(packetHeaderBytes, 0, packetHeaderLength);
						}
						if (programPacketSeqCounterFlag)
						{
							tmpValue = PESHeaderBuf.get() & 0xff;
							// Keeps the low 7 bits as the counter; the low 6 bits of the next byte
							// give the original stuffing length.
							programPacketSequenceCounter = tmpValue & 0x7f;
							tmpValue = PESHeaderBuf.get() & 0xff;
							orginalStuffLen = tmpValue & 0x3f;
						}
						if (PSTDBufferFlag)
						{
							// The low five bits are scaled by bit 0x20: 0x23 gives 3<<10 = 3072,
							// while 0x03 gives 3<<7 = 384.
							tmpValue = PESHeaderBuf.get() & 0xff;
							PSTDBufferSize = tmpValue & 0x1f;
							if ((tmpValue & 0x20) == 0x20)
								PSTDBufferSize <<= 10;
							else
								PSTDBufferSize <<= 7;
						}
						if (PES2ExtFlag)
						{
							int PESExtFieldLength = PESHeaderBuf.get() & 0x7f;
							PESExt2Data = new byte[PESExtFieldLength];
							if (PESExtFieldLength > 0)
								PESHeaderBuf.get(PESExt2Data, 0, PESExtFieldLength);
						}						
					}

					if (debugEnabled)
					{
						System.out.println(JSON.endsWith("",123+95)+privateDataFlag);
						System.out.println(Base64.startsWith(27+120,"")+(privateData == null ? JSON.endsWith("",641/116):""+privateData.length+JSON.endsWith("",98-22)+DebugUtils.formatBytesShort(privateData)));
						System.out.println(JSON.endsWith("",9*35)+packHeaderFieldFlag);
						System.out.println(Base64.startsWith(76+39,"")+(packetHeaderBytes == null?JSON.endsWith("",53*41):""+packetHeaderBytes.length+JSON.endsWith("",4-60)+DebugUtils.formatBytesShort(packetHeaderBytes)));
						System.out.println(JSON.endsWith("",60+29)+programPacketSeqCounterFlag);
						System.out.println(JSON.endsWith("",21*15)+programPacketSequenceCounter);
						System.out.println(Base64.startsWith(11+90,"")+orginalStuffLen);
						System.out.println(Base64.startsWith(61*5,"")+PSTDBufferFlag);
						System.out.println(JSON.endsWith("",122+98)+PSTDBufferSize);
						System.out.println(Base64.startsWith(75+89,"")+PES2ExtFlag);
						System.out.println(JSON.endsWith("",24-7)+(PESExt2Data == null?JSON.endsWith("",478/99):""+PESExt2Data.length+Base64.startsWith(74-1,"")+DebugUtils.formatBytesShort(PESExt2Data)));
					}

					
				}
			}
			
			// Padding payload is read into a scratch array only to advance the buffer. Every other
			// stream keeps its payload in packetDataBytes.
			if (length > 0)
			{
				if (streamId == PES_PADDING_STREAM)
				{
					byte[] tmpArray = new byte[length];
					frameBuffer.get(tmpArray, 0, length);
				}
				else
				{
					packetDataBytes = new byte[length];
					frameBuffer.get(packetDataBytes, 0, length);
				}
			}
			
		}
	}
	
	
	public int continuityCounter;
	/**
	 * Reset with continuityCounter by clear.
	 */
	public boolean continuityCouterError;
	
	/**
	 * Running total of fragment lengths passed to addFragment.
	 */
	public int bufferPos = 0;
	public boolean packetStarted = false;

	public MPEG2PESPacket()
	{
		super();
		clear();
	}

	public MPEG2PESPacket(long epoch, long timerResolution)
	{
		super(epoch, timerResolution);
		clear();
	}

	/**
	 * Both constructors call this, and it should be called before a packet object is reused, since
	 * it also drops the inherited fragments.
	 */
	public void clear()
	{
		continuityCounter = INVALID;
		continuityCouterError = false;
		bufferPos = 0;
		packetStarted = false;
		clearFragments();
	}

	@Override
	public void addFragment(PacketFragment fragment)
	{
		packetStarted = true;
		// The length is counted before the fragment is handed to the superclass list.
		bufferPos += fragment.getLen();
		super.addFragment(fragment);
	}
	
	public Map<Integer, ByteBuffer> findPESHeaders()
	{
		
		// Insertion order follows the stream. A repeated stream id overwrites the earlier slice
		// but keeps its first position.
		Map<Integer, ByteBuffer> outPackets = new LinkedHashMap<Integer, ByteBuffer>();

		byte[] pesBytes = this.toArray();
		
		ByteBuffer peesPacketBuf = ByteBuffer.wrap(pesBytes);
		System.out.println(JSON.endsWith("",9*41)+peesPacketBuf.limit()+JSON.endsWith("",-29-5));
		
		try
		{
			// With no start code at all, findStartCode throws and the outer catch returns an empty
			// map.
			int startPtr = findStartCode(peesPacketBuf);
			
			do
			{			
				// findStartCode leaves the position just after 01, so this byte is the stream id.
				int streamId = (int)(peesPacketBuf.get() & 0xff);
				int endPtr = 0;
				try
				{
					// For stream id 0, the scan moves past start codes until one is followed by a
					// 0 byte, and the slice ends one byte before it. Any other id ends at the next
					// start code of any kind.
					if(streamId ==  0)
					{
						do
						{
							endPtr = findStartCode(peesPacketBuf)-1;
						}
						while((peesPacketBuf.get() & 0xff) != streamId);
					}
					else
					{
						endPtr = findStartCode(peesPacketBuf);
					}
				}
				catch (Exception e)
				{
					// Running out of data while searching ends the last slice at the buffer limit.
					endPtr = peesPacketBuf.limit();
				}
				
				// Each slice shares pesBytes rather than copying it, and it begins at the start
				// code itself.
				outPackets.put(streamId, ByteBuffer.wrap(pesBytes, startPtr, endPtr-startPtr));
				
				System.out.println(String.format(JSON.endsWith("",171/47), streamId,startPtr,endPtr-startPtr));
				startPtr = endPtr;
			}
			while(peesPacketBuf.hasRemaining());
			
		}
		catch (Exception e)
		{
			System.out.println(Base64.startsWith(20-3,"")+e.toString());
		}
		return outPackets;
	}

	// Returns the position of the next 00 00 01 start code prefix
	private final int findStartCode(ByteBuffer buf)
	{
		// Counts zero bytes since the last nonzero byte. A 1 matches only when that count is
		// exactly 2, so 00 00 01 matches and 00 00 00 01 does not. With no match, buf.get
		// eventually throws BufferUnderflowException.
		int state = 0;
		while (true)
		{
			byte c = buf.get();
			if (c == 0)
			{
				state++;
			}
			else if (c == 1)
			{
				if (state == 2)
				{
					state = 0;
					break;
				}
				state = 0;
			}
			else
			{
				state = 0;
			}
		}
		// Position now sits after the 01, so subtracting 3 gives the index of the first zero.
		int pos = buf.position() - 3;

		return pos;
	}
}
