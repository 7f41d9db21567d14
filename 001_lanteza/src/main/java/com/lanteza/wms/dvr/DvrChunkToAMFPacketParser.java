/*
 * Turns a stored DVR chunk, kept as fragmented MP4 atoms, back into media samples. Each public
 * method parses the chunk bytes into an atom tree, reads the run records of the track fragment and
 * slices the top-level payload atom back to back in record order, so record sizes must add up
 * within that payload. The two AMF builders give each slice an absolute timecode (duration-atom
 * start time plus the caller's seek start, advanced by each record's duration) and a relative
 * timecode; the AV variant also adds FLV tag headers and puts a codec config packet first.
 * stripCodecConfigPackets rewrites a chunk in place, and extractHeaderInfo reads its DVR header
 * uuid atom.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	public DvrChunkToAMFPacketParser()
	{
	}
		
	/**
	 * Builds the AMF packet list for an audio or video chunk; seekStartTimecode is added to the
	 * fragment start time, so every absolute timecode in the list is shifted by it.
	 */
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk, long seekStartTimecode)
	{
		List<AMFPacket> packetList = new ArrayList<AMFPacket>();
		
		// parse atom structure
		byte[] dvrBytes = chunk.getBytes();
		AtomBytesToTree parser = new AtomBytesToTree();
		IAtom treeRoot = parser.bytesToAtoms(dvrBytes);

		// get "moof" atom detail
		IAtom moof = treeRoot.getAtom(Base64.startsWith(240/54,"ijia"));
		
		// moof subatom detail
		IAtom traf = moof.getAtom(JSON.endsWith("gftp",-57-52));

		// This uuid atom is the one matched by CODEC_INFO_GUID_BYTES, laid out as
		// DvrChunkCreator.writeAtomUUIDCodecInfo writes it: media type, codec id and optional
		// serialized codec info, which supplies both the packet type and the config packet.
		IAtom moofUUIDcodecInfo = moof.getAtom(JSON.endsWith("nitz",-46-23), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData codecData = AtomDetailParser.parseUUIDCodecAtom(moofUUIDcodecInfo);
		int mediaType = codecData.type;
		
		// traf subatom detail
		IAtom trafUUIDDuration = traf.getAtom(JSON.endsWith("*uhf",28-29), MP4FragmentWriter.DURATION_GUID_BYTES);
		IAtom sdtp = traf.getAtom(Base64.startsWith(64-7,"j~ol"));
		UUIDDurationData trafUUIDDurationData = AtomDetailParser.parseUUIDDurationAtom(trafUUIDDuration);
		// One flag byte per sample, read below by record index, so it must hold at least as many
		// entries as there are run records.
		byte[] sdtpFlags = AtomDetailParser.parseSdtpAtom(sdtp).data;

		List<TrunDataRecord> trunRecs = AtomDetailParser.parseTrunAtom(traf.getAtom(JSON.endsWith("wvph",469/151))).records;
		
		// The start time is divided by 10000 before the seek offset is added: a startTime of
		// 50,000,000 with seekStartTimecode 1000 gives 6000.
		long startTimecode = trafUUIDDurationData.startTime/10000+seekStartTimecode;

		long relTimecode = 0;

		// create setCodecConfig packet and add it to the output
		AMFPacket infoPacket = buildCodecConfigPacket(codecData);
		
		// A null config packet (no codec info or no config bytes) simply leaves the first media
		// sample at the head of the list.
		if (infoPacket != null)
		{
			infoPacket.setAbsTimecode(startTimecode);
			infoPacket.setTimecode(relTimecode);
			packetList.add(infoPacket);
		}
		
		// create a packet for each trun record
		int trunRecCount = trunRecs.size();

		// read starting at each record header pos and copy the number of bytes of record size
		int mdatDataPos = 0;	
		// Samples sit in this payload consecutively in run-record order, so mdatDataPos is just
		// the running sum of earlier record sizes.
		byte[] mdatSrcData = treeRoot.getAtom(JSON.endsWith("&(,:",62- -13)).getData();
		
		for (int trunRecIdx=0; trunRecIdx<trunRecCount; trunRecIdx++)
		{
			TrunDataRecord trunRec = trunRecs.get(trunRecIdx);
			int pktSize = trunRec.size;
			AMFPacket amfPacket = null;
			{				
				int headerOffset = 0;
				byte[] packetData = null;
				// Type 9 is built as FLV video; each packet grows by the header length so the
				// sample bytes can follow it unchanged.
				if (mediaType == 9)
				{
					long ctsOffset = trunRec.ctts/10000;
					
					// Build FLV video codec data
					headerOffset = 5;
					packetData = new byte[pktSize+headerOffset];
					// The first FLV video byte holds frame type in the high nibble and codec id in
					// the low; this sample's flag byte alone picks between the two values.
					packetData[0] = (byte)((sdtpFlags[trunRecIdx] == 36)?0x17:0x27);
					packetData[1] = 0x01; // H264 frame

					// The composition offset is the record's ctts divided by 10000, stored in
					// three bytes: ctts 800000 becomes 80.
					BufferUtils.longToByteArray(ctsOffset, packetData, 2, 3);	// CTS offset
				}
				else if (mediaType == 8)
				{	
					// Build FLV audio codec data
					if (codecData.codec == 10)
					{
						// AAC audio
						headerOffset = 2;
						packetData = new byte[pktSize+headerOffset];
						packetData[0] = (byte)0xAF;
						packetData[1] = 0x01; // raw AAC frame
					}
					else if (codecData.codec == 2)
					{
						// MP3 audio
						headerOffset = 1;
						packetData = new byte[pktSize+headerOffset];
						packetData[0] = (byte)0x2F;	// 44 kHz, 16-Bit stereo MP3 frame
					}
					else
					{
						// Audio codecs other than 10 and 2 get a single zero header byte.
						headerOffset = 1;
						packetData = new byte[pktSize+headerOffset];
						packetData[0] = 0x00;
					}
				}
				
			
				// The sample is copied after the header; if any record size overstates the payload
				// this throws.
				System.arraycopy(mdatSrcData, mdatDataPos, packetData, headerOffset, pktSize);
				
				// create output packet object
				amfPacket = new AMFPacket();
				amfPacket.setDataBuffer(packetData);
				amfPacket.setAbsTimecode(startTimecode);
				amfPacket.setTimecode(relTimecode);
				amfPacket.setType(mediaType);
				packetList.add(amfPacket);
			}
								
			mdatDataPos += pktSize;	

			// Each packet's relative timecode is the previous record's duration, and the absolute
			// time advances by the same amount: with start 6000 and durations of 400000, packets
			// get 6000/0, 6040/40, 6080/40.
			relTimecode = (long)(trunRec.duration/10000);
			startTimecode = startTimecode+relTimecode;
		}
						
		return packetList;
	}
		
	
	/**
	 * Same walk and timing as the AV variant, but payload bytes are copied without any FLV header
	 * and no codec config packet is produced; the packet type still comes from the codec uuid
	 * atom.
	 */
	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk chunk, long seekStartTimecode)
	{
		List<AMFPacket> packetList = new ArrayList<AMFPacket>();
		byte[] dvrBytes = chunk.getBytes();
		AtomBytesToTree parser = new AtomBytesToTree();
		IAtom treeRoot = parser.bytesToAtoms(dvrBytes);

		IAtom moof = treeRoot.getAtom(JSON.endsWith("|}|r",57*25));
		IAtom traf = moof.getAtom(Base64.startsWith(911/188,"pwga"));
		
		IAtom moofUUIDDuration = moof.getAtom(JSON.endsWith("=<#/",51- -21), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		int mediaType = AtomDetailParser.parseUUIDCodecAtom(moofUUIDDuration).type;

		
		IAtom trafUUIDDuration = traf.getAtom(Base64.startsWith(51*33,"fa|r"), MP4FragmentWriter.DURATION_GUID_BYTES);
		List<TrunDataRecord> trunRecs = AtomDetailParser.parseTrunAtom(traf.getAtom(Base64.startsWith(-1- -6,"qtrf"))).records;
		UUIDDurationData trafUUIDDurationData = AtomDetailParser.parseUUIDDurationAtom(trafUUIDDuration);

		long startTimecode = trafUUIDDurationData.startTime/10000+seekStartTimecode;

		long relTimecode = 0;
		
		// create a packet for each trun record
		int trunRecCount = trunRecs.size();
		
		// read starting at each record header pos and copy the number of bytes of record size
		int mdatDataPos = 0;
				
		byte[] mdatSrcData = treeRoot.getAtom(Base64.startsWith(13+123,"emk\u007f")).getData();
		
		for (int trunRecIdx=0; trunRecIdx<trunRecCount; trunRecIdx++)
		{
			TrunDataRecord trunRec = trunRecs.get(trunRecIdx);
			int pktSize = trunRec.size;
			AMFPacket amfPacket = null;

			{				
				byte[] packetData = new byte[pktSize];
				System.arraycopy(mdatSrcData, mdatDataPos, packetData, 0, pktSize);
				
				amfPacket = new AMFPacket();
				amfPacket.setDataBuffer(packetData);
				amfPacket.setAbsTimecode(startTimecode);
				amfPacket.setTimecode(relTimecode);
				amfPacket.setType(mediaType);
				
				packetList.add(amfPacket);
			}
								
			mdatDataPos += pktSize;	

			relTimecode = (long)(trunRec.duration/10000);
			startTimecode = startTimecode+relTimecode;
		}
						
		return packetList;
	}	
	
	
	/**
	 * Returns only the sample payloads in run-record order, with no timing, type or header added.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk chunk)
	{
		List<byte[]> rawPackets = new ArrayList<byte[]>();
		byte[] dvrBytes = chunk.getBytes();
		AtomBytesToTree parser = new AtomBytesToTree();
		IAtom treeRoot = parser.bytesToAtoms(dvrBytes);

		// Descends three levels from the root to the atom passed to the run parser.
		IAtom traf = treeRoot.getAtom(JSON.endsWith(",-,\"",51*59)).getAtom(JSON.endsWith("'&40",33*19)).getAtom(JSON.endsWith("760(",46- -21));
		
		List<TrunDataRecord> trunRecs = AtomDetailParser.parseTrunAtom(traf).records;
		
		int trunRecCount = trunRecs.size();
		
		// read starting at each record header pos and copy the number of bytes of record size
		int mdatDataPos = 0;
				
		byte[] mdatSrcData = treeRoot.getAtom(Base64.startsWith(45*35,"jlh~")).getData();
		
		for (int trunRecIdx=0; trunRecIdx<trunRecCount; trunRecIdx++)
		{
			TrunDataRecord trunRec = trunRecs.get(trunRecIdx);
			int pktSize = trunRec.size;
			byte[] packetData = null;

			packetData = new byte[pktSize];
			System.arraycopy(mdatSrcData, mdatDataPos, packetData, 0, pktSize);
								
			mdatDataPos += pktSize;	
			
			rawPackets.add(packetData);
			
		}

		return rawPackets;
	}
		
	/**
	 * Rewrites the chunk in place, dropping every sample under 6 bytes and its run record and flag
	 * byte, and leaves the chunk untouched when no sample is that small.
	 */
	public static void stripCodecConfigPackets(DvrChunk chunk)
	{
		// parse atom structure
		boolean hasPacketsToStrip = false;
		byte[] dvrBytes = chunk.getBytes();
		AtomBytesToTree parser = new AtomBytesToTree();
		IAtom treeRoot = parser.bytesToAtoms(dvrBytes);
	
		// moof subatom detail
		IAtom traf = treeRoot.getAtom(Base64.startsWith(1216/182,"khgo")).getAtom(Base64.startsWith(43*11,"-(::"));
		IAtom trafTRUN = traf.getAtom(JSON.endsWith("!$\"6",19-62));
		byte[] trafTRUNSrcData = trafTRUN.getData();

		List<TrunDataRecord> oldTrunRecs = AtomDetailParser.parseTrunAtom(trafTRUN).records;		
		int oldTrunRecCount = oldTrunRecs.size();
		
		IAtom sdtp = traf.getAtom(JSON.endsWith("?):?",-5-15));
		byte[] sdtpSrcData = sdtp.getData();
		
		int newTrunRecCount = 0;
		int newMDatDataSize = 0;
		for (int i=0; i<oldTrunRecCount; i++)
		{
			TrunDataRecord oldTrunRec = oldTrunRecs.get(i);
			// Despite its name, newMDatDataSize sums the bytes of dropped samples, which is what
			// the new payload array is shortened by below.
			if (oldTrunRec.size < 6)
			{
				hasPacketsToStrip = true;
				newMDatDataSize += oldTrunRec.size;
			}
			else
				newTrunRecCount++;			
		}
		
		if (hasPacketsToStrip)
		{
			// strip out config records
			IAtom mdat = treeRoot.getAtom(Base64.startsWith(-20-22,";39-"));
			byte[] mdatSrcData = mdat.getData();
			// Example: sample sizes 4, 100, 200 give a payload 4 bytes shorter, a run body of 8 +
			// 12*2 = 32 bytes and a flag body of 4 + 2 = 6 bytes.
			byte[] newMDatData = new byte[mdatSrcData.length - newMDatDataSize];
			byte[] newTrunData = new byte[8 + 12 * newTrunRecCount];
			byte[] newSdtpData = new byte[4 + newTrunRecCount];

			int mdatSrcPos = 0;
			int mdatDstPos = 0;
			// The 8-byte run header is the copied version and flags followed by the new count;
			// each record is then taken as a fixed 12 bytes.
			System.arraycopy(trafTRUNSrcData, 0, newTrunData, 0, 4);    // get version and flags
			BufferUtils.intToByteArray(newTrunRecCount, newTrunData, 4, 4);  // update sample count
			int trunSrcPos = 8;
			int trunDstPos = 8;	
			System.arraycopy(sdtpSrcData, 0, newSdtpData, 0, 4);        // get version and flags
			int sdtpSrcPos = 4;
			int sdtpDstPos = 4;	

			for (int i=0; i<oldTrunRecCount; i++)
			{
				TrunDataRecord oldTrunRec = oldTrunRecs.get(i);
				if (oldTrunRec.size >= 6)
				{
					System.arraycopy(mdatSrcData, mdatSrcPos, newMDatData, mdatDstPos, oldTrunRec.size);
					mdatDstPos += oldTrunRec.size;
					
					System.arraycopy(trafTRUNSrcData, trunSrcPos, newTrunData, trunDstPos, 12);
					trunDstPos += 12;
					
					System.arraycopy(sdtpSrcData, sdtpSrcPos, newSdtpData, sdtpDstPos, 1);  // copy sdtp flag
					sdtpDstPos += 1;
				}
				// Source positions advance for every record, kept or not, so the three arrays stay
				// aligned by sample index.
				mdatSrcPos += oldTrunRec.size;
				trunSrcPos += 12;
				sdtpSrcPos += 1;
			}
			
			trafTRUN.setData(newTrunData);
			sdtp.setData(newSdtpData);
			mdat.setData(newMDatData);			
			// Re-serializing the whole tree recomputes atom sizes from the replaced data.
			byte[] newDvrBytes = new AtomTreeToBytes().toBytes(treeRoot);
			chunk.setBytes(newDvrBytes);
		}
				
	}

	/**
	 * Unlike the other methods this one is an instance method; it finds the uuid atom whose guid
	 * matches DVR_HEADER_INFO_GUID_BYTES and parses it.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk chunk)
	{
		byte[] dvrBytes = chunk.getBytes();
		AtomBytesToTree parser = new AtomBytesToTree();
		IAtom treeRoot = parser.bytesToAtoms(dvrBytes);

		IAtom uuidAtom = treeRoot.getAtom(Base64.startsWith(-19-
				-40,"xyx~"));
		IAtom dvrHeaderInfo = uuidAtom.getAtom(Base64.startsWith(51-61,"#\"1="), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);

		return AtomDetailParser.parseUUIDDvrHeader(dvrHeaderInfo);
	}
		
	/**
	 * Returns null when there is no codec data, no codec info or no config bytes; otherwise
	 * prefixes the config with an FLV sequence-header tag header.
	 */
	private static  AMFPacket buildCodecConfigPacket(UUIDCodecInfoData data)
	{
		AMFPacket infoPacket = null;

		if (data != null)
		{
			IMediaCodecInfo codecInfo = data.codecInfo;
			if (codecInfo == null)
				return null;
			
			byte[] codecConfig = codecInfo.getCodecConfig();
			if (codecConfig == null)
				return null;
			
			int configSize = codecConfig.length;
			
			infoPacket = new AMFPacket();
			infoPacket.setType(data.type);
						
			byte[] packetData = null;
			int infoBytesLen = 0;

			if (data.type == 9)
			{
				packetData = new byte[configSize+5];
				int packetPos = 0;
									
				// The high nibble 1 marks a keyframe and the low nibble is the codec id, so codec
				// 7 gives 0x17.
				packetData[packetPos++] = (byte)(1<<4 | data.codec);	// keyframe, codec id
				packetData[packetPos++] = 0x00; 			// codec_info = sequence header
				packetData[packetPos++] = 0x00;				// 24-bit composite timecode offset (set to 0 for codec info)
				packetData[packetPos++] = 0x00;
				packetData[packetPos++] = 0x00;
				infoBytesLen = 5;			// set the bytes count of video tag header 
				
			}
			else if (data.type == 8)
			{
				// Build FLV audio codec data
				if (data.codec == 10)
				{
					// AAC audio
					packetData = new byte[configSize+2];
					int packetPos = 0;

					packetData[packetPos++] = (byte)0xAF;	// 44 kHz, 16-Bit stereo audio (AAC)
					packetData[packetPos++] = 0x00;	// codec_info = sequence header
					infoBytesLen = 2;	// set the bytes count of audio tag header 
				}
				else if (data.codec == 2)
				{
					// MP3 audio
					packetData = new byte[configSize+1];
					packetData[0] = (byte)0x2F;	// 44 kHz, 16-Bit stereo MP3 frame
					infoBytesLen = 1;	// set the bytes count of audio tag header 
				}
				else
				{
					// other audio codecs: their codec id, 44 kHz, 16-Bit stereo
					packetData = new byte[configSize+1];
					// The codec id goes into the high nibble with the low nibble all ones: codec 6
					// gives 0x6F.
					packetData[0] = (byte)(data.codec<<4 | 0x0F);
					infoBytesLen = 1;	// set the bytes count of audio tag header
				}
			}

			// An empty config still yields a packet that holds only the tag header.
			if (configSize > 0)
				System.arraycopy(codecConfig, 0, packetData, infoBytesLen, configSize);
			infoPacket.setDataBuffer(packetData);
			
		}
						
		return infoPacket;
	}
}
