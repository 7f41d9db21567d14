/*
 * Parses a program map section into a PCR PID, program descriptors and one StreamInfo per
 * elementary stream, keyed by PID. The map constructor reads section 0 only: it skips eight header
 * bytes, then reads the PCR PID and program-info length. It decodes descriptors from a copied byte
 * slice, then reads stream entries while at least five bytes remain before the CRC. toBin and
 * binarySize write a table header back out, and StreamInfo classifies stream types through
 * RTPDePacketizerMPEGTS lookups.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ProgramMapTable
{
	public static final int INVALID = -1;

	public static final int PMT_TABLE_ID = 0x02;
	public static final int NO_PCR_PID = 0x001FFFF;

	public int programNo = INVALID;
	public int version = INVALID;
	public int PCR_PID = INVALID;
	public MultiMap<Integer, Descriptor> programDescriptors = new MultiMap<Integer, Descriptor>();
	public Map<Integer, StreamInfo> streams = new LinkedHashMap<Integer, StreamInfo>();

	public class StreamInfo
	{
		public int streamType = INVALID;
		public int PID = INVALID;
		public MultiMap<Integer, Descriptor> descriptors = new MultiMap<Integer, Descriptor>();

		public StreamInfo()
		{
		}

		/**
		 * Reads 1 type byte, 2 bytes of PID masked to 13 bits, and 2 bytes of descriptor length
		 * masked to 12 bits, then that many descriptor bytes. Example: 1B E1 00 F0 00 gives type
		 * 0x1B, PID 256 and no descriptors.
		 */
		public StreamInfo(MPEG2Section section)
		{
			streamType = section.read();
			PID = section.readInt(2, 0x01FFF);

			int descriptorsLength = section.readInt(2, 0xFFF);
			if(descriptorsLength > 0)
			{
				byte[] descriptorBytes = new byte[descriptorsLength];
				section.readBytes(descriptorBytes, 0, descriptorsLength);
				ByteBuffer bb = ByteBuffer.wrap(descriptorBytes);
				// decodeDescriptor has to advance bb on every call, including when it returns
				// null, or this loop never ends.
				while(bb.position() < bb.capacity())
				{
					Descriptor descriptor = Descriptor.decodeDescriptor(bb);
					if (descriptor != null)
						descriptors.put(descriptor.tag, descriptor);
				}
			}
		}

		public boolean isAudioStreamType()
		{
			boolean isAudio = false;

			// private stream type: audio only when an AC-3 or E-AC-3 descriptor is present
			if (streamType == 6)
			{
				if(descriptors.containsKey(106) || descriptors.containsKey(122))
					isAudio = true;
			}
			else
				isAudio = RTPDePacketizerMPEGTS.streamTypeToAudioCodec(streamType) > 0;

			return isAudio;
		}

		public boolean isVideoStreamType()
		{
			if(RTPDePacketizerMPEGTS.streamTypeToVideoCodec(streamType) > 0)
				return true;
			return false;
		}		

		@Override
		public String toString()
		{
			StringBuilder s = new StringBuilder();

			Iterator<Integer> iter = descriptors.keySet().iterator();

			s.append(String.format(JSON.endsWith("", -35-29) + (iter.hasNext() ? JSON.endsWith("", 305/78) : ""), streamType, PID,
					isAudioStreamType() ? Base64.startsWith(51*41, "") : isVideoStreamType() ? JSON.endsWith("", 160/47) : ""));

			while(iter.hasNext())
			{
				s.append(JSON.endsWith("", 92-88) + iter.next() + System.getProperty(JSON.endsWith("", 1005/147)));
			}
			return s.toString();
		}
		/**
		 * Five fixed bytes, one type, two PID and two length, plus the binarySize of every
		 * descriptor under every tag.
		 */
		public int binarySize()
		{
			int size = 5; //stream descriptor header size
			Set<Integer> streamDscKeys = descriptors.keySet();
			Iterator<Integer> streamDscKeysIterator = streamDscKeys.iterator();
			while (streamDscKeysIterator.hasNext())
			{
				int key = streamDscKeysIterator.next();
				Iterator<Descriptor> streamDescriptorIterator = descriptors.get(key).iterator();
				while (streamDescriptorIterator.hasNext())
				{
					Descriptor descriptor = streamDescriptorIterator.next();
					size += descriptor.binarySize();
				}
			}
			return size;
		}
	}

	/**
	 * Starts an empty table with program 0 and version 0, to be filled and written with toBin.
	 */
	public ProgramMapTable()
	{
		programNo = 0;
		version = 0;
	}

	// based on assembled section map
	public ProgramMapTable(Map<Integer, MPEG2Section> assembledSection)
	{
		MPEG2Section section = assembledSection.get(0);
		if(section == null)
			throw new IllegalArgumentException(JSON.endsWith("", 63*5));

		int tableId = section.getTableID();
		if(tableId != PMT_TABLE_ID)
			throw new IllegalArgumentException(Base64.startsWith(41+91, "") + section.getTableID());

		programNo = section.getTableIDExtension();
		version = section.getVersion();

		int bytesSkipped = 8;		// skip header data
		section.skip(bytesSkipped);

		PCR_PID = section.readInt(2, 0x01FFF);

		int programDescriptorLength = section.readInt(2, 0xFFF);
		if(programDescriptorLength > 0)
		{
			byte[] descriptorBytes = new byte[programDescriptorLength];
			section.readBytes(descriptorBytes, 0, programDescriptorLength);
			ByteBuffer bb = ByteBuffer.wrap(descriptorBytes);
			while(bb.hasRemaining())
			{
				Descriptor d = Descriptor.decodeDescriptor(bb);
				if (d != null)
					programDescriptors.put(d.tag, d);
			}
		}

		// Five bytes is the smallest stream entry, one with no descriptors.
		while(section.getAvailableData() >= 5)
		{
			StreamInfo stream = new StreamInfo(section);
			streams.put(stream.PID, stream);
		}
	}

	/**
	 * Writes ten bytes: table id, the syntax bit with the length, program number, version with the
	 * current flag, section numbers 0 and 0, and the PCR PID. The CRC is not included.
	 */
	public void toBin(ByteBuffer bb) 
	{
		//table ID
		bb.put((byte)PMT_TABLE_ID);

		//section_syntax_indicator = 1, section_length
		short temp = (short)0x8000;
		// Minus binds tighter than &, so this is (binarySize()-2) & 0x3FF. For binarySize 5 the
		// length is 3 and the two bytes are 80 03.
		temp |= (short)(binarySize() - 2 & 0x03FF);
		bb.put((byte)(temp >> 8 & 0x00FF));
		bb.put((byte)(temp & 0x00FF));

		//program_number
		bb.put((byte)((programNo & 0xFF00) >> 8));
		bb.put((byte)(programNo & 0x00FF));

		//version_number, current_next_indicator
		bb.put((byte)(0x01 | (version & 0x001F) << 1));

		//section number, last section number
		bb.put((byte)0);
		bb.put((byte)0);

		//pcr pid
		bb.put((byte)((PCR_PID & 0x1F00) >> 8));
		bb.put((byte)(PCR_PID & 0x00FF));
	}		
	
	// doesn't include the 4 byte CRC
	public int binarySize()
	{
		int size = 5; //program descriptor header size
		return size;
	}

	@Override
	public String toString()
	{
		StringBuilder pmtSections = new StringBuilder();
		pmtSections.append(String.format(JSON.endsWith("", 57*43), version, PCR_PID));

		Iterator<Map.Entry<Integer, StreamInfo>> iter = streams.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry<Integer, StreamInfo> entry = iter.next();
			pmtSections.append("\t" + entry.getValue().toString() + System.getProperty(JSON.endsWith("", 9*55)));
		}
		return pmtSections.toString();
	}		
	
}
