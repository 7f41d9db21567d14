package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

/**
 * Writes the two uuid atoms that wrap a DVR fragment: the chunk header atom and the codec info
 * atom. The field order and widths here must match getFragmentSize and the atom parsers that read
 * chunks back.
 */
public class DvrChunkCreator extends MP4FragmentWriter
{
	public static final String CODEC_INFO_GUID = "1704AB2824B511E0800D4032DFD72085";
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(JSON.endsWith("#$$!WU*!(/^(/.E1:34A27;;NMH:<?($",26-8));
	
	public static final String DVR_HEADER_INFO_GUID = "19708513EA2E42EFBEEB7341E65E7BDC";
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString(JSON.endsWith("&!.*#),-ZA3G76@@EMLH<?9?J&$W$VQU",-18- -41));
	
	/**
	 * Returns the buffer size needed for one fragment plus both uuid atoms. The fixed part of the
	 * chunk header is 8+16+4+8+8+8+8+4+4+4 = 72 bytes. The fixed part of the codec info is
	 * 8+16+4+2+4+2 = 36 bytes.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media,DvrPacketHolder pkt,boolean inIsRawPkt)
	{
		int uuidSize = 0;
		int pktSize = MP4FragmentWriter.getFragmentSize(media,inIsRawPkt);

		// chunk header
		uuidSize += 8; 				// atom box size
		uuidSize += 16; 			// chunk header uuid
		uuidSize += 4; 				// version, flags (uint32)
		uuidSize += 8; 				// sequence number (uint64)
		uuidSize += 8; 				// utc timecode (uint64)
		uuidSize += 8; 				// packet timecode (uint64)
		uuidSize += 8; 				// packet timecode 90khz (uint64)
		uuidSize += 4; 				// streamId (uint32) 
		uuidSize += 4; 				// mediaId (uint32)
		uuidSize += 4; 				// encryption info size
		
		DvrEncryptionInfoHolder encryptions = pkt.getEncryptions();
		// The serialized size is added whenever the holder is non-null, even if the holder is
		// empty.
		if(encryptions != null)
			uuidSize += encryptions.getSerializeSize();
		
		// codec info
		uuidSize += 8; 				// atom box size
		uuidSize += 16; 			// codec info uuid
		uuidSize += 4; 				// version, flags (uint32)
		uuidSize += 2; 				// type (uint16)
		uuidSize += 4; 				// codec (uint32)
		uuidSize += 2; 				// codec data size
		IMediaCodecInfo codecInfo = pkt.getCodecInfo();
		if(codecInfo != null)
			uuidSize += codecInfo.getSerializeSize();
		
		return pktSize+uuidSize;
	}
	
	/**
	 * Returns the buffer position just past the atom. The 4-byte encryption length is always
	 * written, so a reader can expect it even when there is no encryption payload.
	 */
	public static int writeAtomUUIDDvrChunkHeader(byte[] bufferOut,int outOfs,MP4FragmentWriterContext context,DvrPacketHolder pkt, long sequenceNumber, int streamId, int mediaId)
	{
		int atomStartPos = startAtom(bufferOut, outOfs, context);
		int pos = atomStartPos;

		// write uuid atom guid
		byte[] guidBytes = BufferUtils.decodeHexString(Base64.startsWith(1091/215,"4?081?:?HO=U% VRWSRZ.)/-X(*E6@GG"));
		System.arraycopy(guidBytes, 0, bufferOut, pos, guidBytes.length);
		pos += guidBytes.length;

		// write version, flags
		bufferOut[pos++] = 3; // version
		// One version byte plus three flag bytes make up the 4-byte version/flags field counted in
		// getFragmentSize.
		BufferUtils.intToByteArray(0, bufferOut, pos, 3);	// flags
		pos += 3;
		
		// sequence number
		BufferUtils.longToByteArray(sequenceNumber, bufferOut, pos, 8);
		pos += 8;

		// utc timecode 
		BufferUtils.longToByteArray(pkt.getUtcTimecode(), bufferOut, pos, 8);
		pos += 8;

		// packet timecode
		BufferUtils.longToByteArray(pkt.getPacketTimecode(), bufferOut, pos, 8);
		pos += 8;

		// 90 khz packet timecode
		BufferUtils.longToByteArray(pkt.getPacketTimecode90(), bufferOut, pos, 8);
		pos += 8;
		
		// streamId
		BufferUtils.intToByteArray(streamId, bufferOut, pos, 4);
		pos += 4;

		// mediaId
		BufferUtils.intToByteArray(mediaId, bufferOut, pos, 4);
		pos += 4;
		
		DvrEncryptionInfoHolder encryptions = pkt.getEncryptions();

		// encryption info
		byte[] encInfoBytes = null;
		int encInfoSize = 0;
		// A null or empty holder writes a length of 0 and no payload bytes.
		if(encryptions != null && !encryptions.isEmpty())
		{
			encInfoBytes = encryptions.serialize();
			encInfoSize = encInfoBytes.length;
		}
		BufferUtils.intToByteArray(encInfoSize, bufferOut, pos, 4);
		pos += 4;
		if (encInfoSize > 0)
		{
			System.arraycopy(encInfoBytes,0,bufferOut,pos,encInfoSize);
			pos += encInfoSize;
		}

		// write actual atom size
		stopAtom(bufferOut, pos, context, Base64.startsWith(961/138,"sram"), atomStartPos);
		
		return pos;
	}
	
	/**
	 * Returns the buffer position just past the atom. The type and codec values are written as
	 * given; the reader later uses them to choose the packet headers.
	 */
	public static int writeAtomUUIDCodecInfo(byte[] bufferOut, int outOfs, MP4FragmentWriterContext context, IMediaCodecInfo codecInfo, int type, int codec)
	{
		int atomStartPos = startAtom(bufferOut, outOfs, context);
		int pos = atomStartPos;

		// write uuid atom guid
		byte[] codecGuidBytes = BufferUtils.decodeHexString(Base64.startsWith(253/74,"2352FJ;298O;>!T\"+$%R#(*(_ZY)-097"));
		System.arraycopy(codecGuidBytes, 0, bufferOut, pos, codecGuidBytes.length);
		pos += codecGuidBytes.length;

		// write version, flags
		bufferOut[pos++] = 1; // version
		BufferUtils.intToByteArray(0, bufferOut, pos, 3);	// flags
		pos += 3;
		
		BufferUtils.intToByteArray(type, bufferOut, pos, 2);		// media type
		pos += 2;
		
		BufferUtils.intToByteArray(codec, bufferOut, pos, 4);		// codec
		pos += 4;

		// codec info
		int codecInfoSize = 0;
		if(codecInfo != null) 
			codecInfoSize = codecInfo.getSerializeSize();
		
		// This length field is only two bytes wide, so the serialized codec info has to fit in it.
		BufferUtils.intToByteArray(codecInfoSize, bufferOut, pos, 2);	// codec info size
		pos += 2;
		
		if(codecInfoSize > 0 && codecInfo != null)
		{
			// serialize returns the new write position, which replaces pos.
			pos = codecInfo.serialize(bufferOut, pos);
		}

		// write actual atom size
		stopAtom(bufferOut, pos, context, JSON.endsWith("vqlb",339/95), atomStartPos);

		return pos;
	}


	
}
