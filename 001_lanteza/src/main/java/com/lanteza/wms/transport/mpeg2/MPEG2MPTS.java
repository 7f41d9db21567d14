/*
 * Splits caller-supplied MPEG-2 transport stream bytes into fixed 188-byte packets, parses each
 * packet's 4-byte header, and hands the packet to the processor registered for its PID. Processors
 * are registered through startStream, either directly or by helpers that build video and audio
 * processors and PAT, PMT and SIT assemblers; the assemblers receive this object and call
 * startStream and stopStream on it. listen must be called before any start method, because the
 * listener is passed to new processors and startStream logs through it. A single MPEG2Packet
 * instance is reused for every packet of a buffer, and its payload view shares the caller's array.
 * An exception stops processing of the rest of that buffer and is logged as a throttled warning.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MPEG2MPTS
{
	/**
	 * LoadPacketData requires this many unread bytes, and each payload view is 184 bytes long (188
	 * minus the 4 header bytes).
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * The "unset" marker. No parsed header field can produce -1, so it stays recognisable even
	 * when stored into the byte fields in clear().
	 */
	public static final int INVALID = -1;

	// for each PID in the mpeg stream, we keep track by processing that PID's content
	private Map<Integer, IMPEG2PacketProcessor> processors = new HashMap<Integer, IMPEG2PacketProcessor>();

	/**
	 * Counts packets whose header passed the sync check, across all buffers; nothing in this class
	 * resets it.
	 */
	public long packetCount = 0;

	// process progrqam assoc table (general assembly)
	private MPEG2PATAssembler patAssembler = new MPEG2PATAssembler();

	// process program map tables (general assembly)
	private Map<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler> pmtAssemblers = new HashMap<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler>();

	// process SCTE messages
	private Map<Integer, SITAssembler> sitAssemblers = new HashMap<Integer, SITAssembler>();

	// reference set by listen()
	private IMPEG2StreamListener streamListener = null;
	
	// store the pcr pid -- not to be confused with a stream pid
	private int pcrPid = INVALID;

	public class MPEG2MPTSBuffer
	{
		/**
		 * The position advances one packet at a time. The mark set at each packet start is what
		 * dumpPacket rewinds to.
		 */
		private ByteBuffer buffer = null;

		public class MPEG2Packet
		{
			public static final byte TS_SYNCBYTE = 0x47;

			public static final byte ADAPTATION_CONTROL_PAYLOAD_ONLY = 0x01;
			public static final byte ADAPTATION_CONTROL_ADAPATION_ONLY = 0x02;
			public static final byte ADAPTATION_CONTROL_BOTH = ADAPTATION_CONTROL_PAYLOAD_ONLY | ADAPTATION_CONTROL_ADAPATION_ONLY;

			public static final byte ADAPTATION_FIELD_PRESENT_MASK = 0x02;
			public static final byte PAYLOAD_PRESENT_MASK = 0x01;

			byte[] header = new byte[4];
			private ByteBuffer payloadBuffer = null;

			public boolean transportError, PUSI; // payload unit start indicator
			public boolean transportPriorty;
			/**
			 * A 13-bit value: the low 5 bits of header byte 1 followed by all of byte 2.
			 */
			public int PID;
			public byte transportScrambling;
			public byte adaptationFieldControl;
			public byte continuityCounter;		
			
			/**
			 * With payloadBuffer set to null, every payload method fails until the next successful
			 * load.
			 */
			public void clear()
			{
				payloadBuffer = null;

				transportError = false;
				PUSI = false;
				transportPriorty = false;
				PID = INVALID;
				transportScrambling = INVALID;
				adaptationFieldControl = INVALID;
				continuityCounter = INVALID;
			}
			
			/**
			 * Returns false when fewer than 188 bytes remain, for example after two packets of a
			 * 400-byte buffer, leaving 24 bytes. Those trailing bytes are dropped, not carried
			 * into the next buffer.
			 */
			public boolean LoadPacketData() throws IllegalArgumentException
			{
				// not enough data left for a full packet
				if (buffer.position()+TS_PACKETLEN > buffer.limit())
					return false;

				// Lets dumpPacket rewind to the first byte of this packet.
				buffer.mark();

				buffer.get(header, 0, 4);

				if (header[0] != TS_SYNCBYTE)
				{
					// Clears the fields before throwing so no stale PID survives. processNewBuffer
					// catches the exception and abandons the rest of the buffer.
					clear();
					throw new IllegalArgumentException(Base64.startsWith(1323/205, "") + Integer.toHexString(header[0] & 0xff));
				}

				transportError = (header[1] & 0x80) == 0x80;
				
				PUSI = (header[1] & 0x40) == 0x40;

				transportPriorty = (header[1] & 0x20) == 0x20;
				// Example: header bytes 0x41 0x00 set PUSI (0x40) and leave 0x01 as the high PID
				// bits. 0x01 shifted by 8 plus 0x00 gives PID 256.
				PID = header[1] & 0x1F;
				PID <<= 8;
				PID += header[2] & 0xff;
				transportScrambling = ( byte )(( header[3] & 0xc0) >> 6);
				adaptationFieldControl = ( byte )(( header[3] & 0x30) >> 4);
				continuityCounter = ( byte )(header[3] & 0x0f);

				// isolate a descrete byte buffer representing packet payload
				payloadBuffer = ByteBuffer.wrap(buffer.array(), buffer.position(), TS_PACKETLEN-header.length);

				// move past payload
				buffer.position(buffer.position()+TS_PACKETLEN-header.length);
				
				++packetCount;

				return true;
			}

			/**
			 * Expects the payload position at the adaptation field length byte, and consumes that
			 * byte. The whole field is then read into its own array, so the payload position ends
			 * just past the field however much of the optional data is parsed.
			 */
			public AdaptationField adaptationFieldRead()
			{
				AdaptationField adaptationField = new AdaptationField();
				
				int adaptationFieldLength = payloadRead();
				if (adaptationFieldLength > 0)
				{
					byte[] data = new byte[adaptationFieldLength];
					payloadRead(data, 0, adaptationFieldLength);
					ByteArrayInputStream stream = new ByteArrayInputStream(data);
					int b = stream.read();
					adaptationField.discontinuity = (b&0x80)==0x80;
					adaptationField.randomAccess = (b&0x40)==0x40;
					adaptationField.streamPriority = (b&0x20)==0x20;
					adaptationField.pcrFlag = (b&0x10)==0x10;
					adaptationField.opcrFlag = (b&0x08)==0x08;
					adaptationField.splicingPoint = (b&0x04)==0x04;
					adaptationField.privateDataFlag = (b&0x02)==0x02;
					adaptationField.extension = (b&0x01)==0x01;
					byte[] ldata = new byte[6];
					if (adaptationField.pcrFlag)
					{
						stream.read(ldata, 0, 6);
						// The shift drops the low 7 of the 40 bits read, leaving the 33-bit clock
						// base. The 9-bit extension is taken from the last two bytes with mask
						// 0x1FF.
						adaptationField.pcrClock90 = BufferUtils.byteArrayToLong(ldata, 0, 5);
						adaptationField.pcrClock90 = adaptationField.pcrClock90 >> 7;
						adaptationField.pcrClock27 = BufferUtils.byteArrayToLong(ldata, 4, 2);
						adaptationField.pcrClock27 = adaptationField.pcrClock27&0x1FF;
					}
					if (adaptationField.opcrFlag)
					{
						stream.read(ldata, 0, 6);
						adaptationField.opcrClock90 = BufferUtils.byteArrayToLong(ldata, 0, 5);
						adaptationField.opcrClock90 = adaptationField.opcrClock90 >> 7;
						adaptationField.opcrClock27 = BufferUtils.byteArrayToLong(ldata, 4, 2);
						adaptationField.opcrClock27 = adaptationField.opcrClock27&0x1FF;
					}
					if (adaptationField.splicingPoint)
						adaptationField.splicCountdown = (byte)stream.read();
					if (adaptationField.privateDataFlag)
					{
						adaptationField.privateDataLength = stream.read();
						adaptationField.privateData = new byte[adaptationField.privateDataLength];
						stream.read(adaptationField.privateData, 0, adaptationField.privateDataLength);
					}
					if (adaptationField.extension)
					{
						// Skips the extension length byte; only the flag byte and the flagged
						// fields that follow are parsed.
						stream.read();
						b = stream.read();
						adaptationField.ltwFlag = (b&0x80)==0x80;
						adaptationField.piecewiseRateFlag = (b&0x40)==0x40;
						adaptationField.seemlessSpliceFlag = (b&0x20)==0x20;
						if (adaptationField.ltwFlag)
						{
							b = stream.read();
							adaptationField.ltwValidFlag = (b&0x80)==0x80;
							// A 15-bit offset: 7 bits from the first byte plus all 8 of the next.
							adaptationField.ltwOffset = (b&0x7F)<<8;
							adaptationField.ltwOffset |= stream.read();
						}
						if (adaptationField.piecewiseRateFlag)
						{
							adaptationField.piecewiseRate = (stream.read()&0x3F)<<16;
							adaptationField.piecewiseRate |= (stream.read()<<8);
							adaptationField.piecewiseRate |= stream.read();
						}
						if (adaptationField.seemlessSpliceFlag)
						{
							b = stream.read();
							adaptationField.spliceType = (b&0xf0)>>4;
							// Rebuilds a 33-bit value. It takes 3 bits at positions 30-32, then 8
							// bits at 22-29, 7 at 15-21, 8 at 7-14 and 7 at 0-6. The masks drop
							// each part's marker bit.
							adaptationField.dtsNextAU = (b&0x0eL)<<29;
							adaptationField.dtsNextAU |= (stream.read()<<22);
							adaptationField.dtsNextAU |= ((stream.read()&0xfe)<<14);
							adaptationField.dtsNextAU |= (stream.read()<<7);
							adaptationField.dtsNextAU |= ((stream.read()&0xfe)>>1);
						}
					}
				}
				else
				{
					// A zero-length field yields null, but its length byte has still been
					// consumed.
					adaptationField = null;
				}
				return adaptationField;			
			}
			
			public int payloadRead()
			{
				// Returns 0-255. A read past the payload end throws BufferUnderflowException,
				// which ends processing of the current buffer.
				return payloadBuffer.get()&0xff;
			}

			public void payloadRead(byte[] buffer, int offset, int length)
			{
				try
				{
					// On underflow ByteBuffer transfers nothing, so the target array is left
					// unchanged and the failure is only logged.
					payloadBuffer.get(buffer, offset, length);
				}
				catch (Exception ex)
				{
					streamListener.logError(JSON.endsWith("", 58-3)+length+Base64.startsWith(23*25, "")+payloadAvailable());
				}
			}

			/**
			 * The fragment's offset is an absolute index into the shared array. A length past the
			 * payload end throws only after the fragment is built, when the position is moved.
			 */
			public PacketFragment payloadReadFragment(int length)
			{
				// the fragment references the payload buffer directly,
				// so length can not exceed what is left in the buffer

				PacketFragment packetFragment = new PacketFragment(payloadBuffer.array(), payloadBuffer.position(), length);

				payloadBuffer.position(payloadBuffer.position() + length);

				return packetFragment;

			}
			
			/**
			 * Example: size 2, bytes 0xE1 0x00 and mask 0x1FFF give 0xE100 & 0x1FFF = 0x0100 =
			 * 256.
			 */
			public int payloadReadInt(int size, int mask)
			{
				// accumulate size bytes big-endian into an int, then apply the mask
				int i = 0;
				for (int co = 0; co < size; ++co)
				{
					if (co > 0)
						i = i << 8;
					i |= payloadRead();
				}
				return i&mask;
			}
			
			public void payloadSkip(int len)
			{
				try
				{
					// A skip beyond the limit makes position() throw. The exception is caught and
					// logged, and the position stays where it was.
					payloadBuffer.position(payloadBuffer.position() + len);
				}
				catch(Exception ex)
				{
					streamListener.logError(JSON.endsWith("", -10-16)+this.PID+JSON.endsWith("", 31-9)+len+JSON.endsWith("", +732/130)+payloadAvailable());
				}
			}
			
			public int payloadAvailable()
			{
				return payloadBuffer.remaining();
			}

			public void payloadMark()
			{
				// Paired with payloadReset so a processor can peek ahead and rewind. A reset
				// without a mark on the current payload view throws InvalidMarkException.
				payloadBuffer.mark();
			}
			
			public void payloadReset()
			{
				payloadBuffer.reset();
			}

			@Override
			public String toString()
			{
				return toString("");
			}

			public String toString(String prefix)
			{
				StringBuilder b = new StringBuilder();
				
				b.append(String.format(JSON.endsWith("", 53-7), prefix, PID));
				if (PUSI)
					b.append(Base64.startsWith(-16-42, ""));
				if ((adaptationFieldControl & ADAPTATION_FIELD_PRESENT_MASK) == ADAPTATION_FIELD_PRESENT_MASK)
					b.append(JSON.endsWith("", 31+16));
				b.append(String.format(Base64.startsWith(7*37, ""), continuityCounter));
				
				for (int i = 0; i < header.length; ++i)
					b.append(String.format(JSON.endsWith("", 20+92), header[i]));
				
				return b.toString();
			}
			
			public String toString(int maxbuf)
			{
				return toString(maxbuf, "");
			}
			
			/**
			 * Reads maxbuf payload bytes and then resets to the mark. The mark must therefore have
			 * been set with payloadMark, and the bytes read are not consumed.
			 */
			public String toString(int maxbuf, String prefix)
			{
				// packet rerpesentation
				StringBuilder b = new StringBuilder();
				
				b.append(this.toString(prefix));

				for (int i = 0; i < maxbuf; ++i)
					b.append(String.format(Base64.startsWith(683/181, ""), payloadBuffer.get()));

				payloadBuffer.reset();
				
				return b.toString();
			}

			/**
			 * Dumps the 188 bytes from the packet-start mark, 16 per line (11 full lines plus 12
			 * bytes), then restores the outer position.
			 */
			public String dumpPacket(String prefix)
			{
				int resetPos = buffer.position();
				
				StringBuilder b = new StringBuilder();

				buffer.reset();

				int co = 0;

				while (co < TS_PACKETLEN)
				{
					b.append(String.format(Base64.startsWith(7-49, ""), prefix, buffer.position() ));

					for (int i = 0; i < 16; ++i)
					{
						b.append(String.format(Base64.startsWith(101+100, ""), buffer.get()));

						if (++co >= TS_PACKETLEN)
							break;
					}
					b.append("\n");
				}
				b.append("\n");

				buffer.position(resetPos);

				return(b.toString());
			}
		}
		
		/**
		 * Reused for every packet, so a processor must finish with a packet before the next
		 * readPacket call.
		 */
		private MPEG2Packet currentPacket = null;

		public MPEG2MPTSBuffer(byte[] data, int offset, int length)
		{
			buffer = ByteBuffer.wrap(data, offset, length);
		}
		
		/**
		 * Returns null once fewer than 188 bytes remain.
		 */
		public MPEG2Packet readPacket() throws IllegalArgumentException
		{
			if (currentPacket == null)
				currentPacket = new MPEG2Packet();

			currentPacket.clear();

			if (currentPacket.LoadPacketData())
				return currentPacket;

			return null;
		}
	}
	
	public MPEG2MPTS()
	{
	}

	public void listen(IMPEG2StreamListener listener)
	{
		streamListener = listener;
	}

	public void startStreamPAT()
	{
		patAssembler.monitorStart(streamListener, this);
	}

	/**
	 * One PMT assembler per program entry, used as the HashMap key. A repeat call for an entry
	 * that is already monitored does nothing.
	 */
	public void startStreamPMT(ProgramAssociationTable.ProgramEntry pat)
	{
		if (pmtAssemblers.get(pat) == null)
		{
			// general assembly of program map table responding to one program assoc table
			MPEG2PMTAssembler assembler = new MPEG2PMTAssembler();
			pmtAssemblers.put(pat, assembler);
			assembler.monitorStart(pat, streamListener, this);
		}
	}

	public void stopStreamPMT(ProgramAssociationTable.ProgramEntry pat)
	{
		MPEG2PMTAssembler assembler = pmtAssemblers.remove(pat);
		if (assembler != null)
			assembler.monitorStop();
	}
	
	// public methods for starting video stream processor
	public void startStreamVideo(int videoPID, int streamType)
	{
		// The processor gets the listener current at call time; a later listen() does not update
		// it.
		MPEG2VideoPacketProcessor finalVideo = new MPEG2VideoPacketProcessor(videoPID, streamListener);
		
		finalVideo.setCodec(streamType);		
		
		startStream(videoPID, finalVideo);
	}
	
	public void startStreamAudio(int audioPID, int streamType)
	{
		MPEG2AudioPacketProcessor audioProcessor = new MPEG2AudioPacketProcessor(audioPID, streamListener);

		audioProcessor.setCodec(streamType);		

		startStream(audioPID, audioProcessor);
	}

	// public method for PCR PID -- the pid is checked but not stored
	public void setPCRPid(int pid)
	{
		if (pid == INVALID || pid == 0x1fff)
		{
			return;
		}

		if (pcrPid != -1)
		{
		}
	}

	public int getPCRPid()
	{
		return pcrPid;
	}

	// public method for SCTE message stream processor
	public void startStreamSCTE(int scctinPid)
	{
		// A PID that already has an assembler is ignored, so repeat calls do not start a second
		// one.
		if (!sitAssemblers.containsKey(scctinPid))
		{
			// start assembler to assemble from mpeg2 delivery to slice recipient which manages fragment assembly
			SITAssembler assembly = new SITAssembler();
			sitAssemblers.put(scctinPid, assembly);
			assembly.monitorStart(scctinPid, streamListener, this);
		}
	}
	
	public void stopStreamSCTE(int scctinPid)
	{
		if (sitAssemblers.containsKey(scctinPid))
		{
			SITAssembler assembler = sitAssemblers.remove(scctinPid);
			assembler.monitorStop();
		}
	}

	/**
	 * The map keeps at most one processor per PID. Starting a second one stops the first, which is
	 * logged, before the new one is stored.
	 */
	public void startStream(int pid, IMPEG2PacketProcessor processor)
	{
		if (processors.containsKey(pid))
		{
			// 1st kill off any streams associated with this pid
			stopStream(pid);
		}

		processors.put(pid, processor);
		
		streamListener.logInfo(String.format(Base64.startsWith(28-(-58), ""), getShortClassName(), pid));
	}

	public void stopStream(int pid)
	{
		if (processors.containsKey(pid))
			processors.remove(pid);

		// Logs whether or not a processor was registered.
		streamListener.logInfo(String.format(JSON.endsWith("", 13*17), getShortClassName(), pid));
	}
	
	public void processNewBuffer(byte[] buffer, int offset, int length) throws IOException
	{	
		// wrap the incoming data as a packet buffer
		MPEG2MPTSBuffer mpeg2Buffer = new MPEG2MPTSBuffer(buffer, offset, length);

		// so they don't get lost in error state
		try
		{
			MPEG2MPTSBuffer.MPEG2Packet packet;

			// read packets from the buffer and then dispatch to each interested pid package
			while ((packet = mpeg2Buffer.readPacket()) != null)
			{
				// Packets on PIDs with no registered processor are read past and discarded.
				if (processors.containsKey(packet.PID))
				{
					IMPEG2PacketProcessor packetProcessors = processors.get(packet.PID);
					if (packetProcessors != null)
						packetProcessors.processMpeg2Packet(packet);
				}
			}
		}
		catch (Exception ex)
		{
			// Throttling limits how often a stream of failing buffers reaches the log.
			if (streamListener.logThrottleDoLog())
				streamListener.logWarn(String.format(JSON.endsWith("", 53+87), getShortClassName(), ex.toString()));
		}
	}
	
	public String getShortClassName()
	{
		// Keeps the last piece of the runtime class name, so subclasses report their own name.
		String[] shortname = this.getClass().getName().split(Base64.startsWith(-32-(-44), ""));
		return shortname[shortname.length-1];
	}
}
