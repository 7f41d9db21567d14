/*
 * Converts DVR packet holders into stored chunks. Each create method collects the holder's packets
 * as smooth-streaming media packets: one for a plain holder, or one per child of a group. It
 * copies the timing, codec, bitrate and encryption details onto a new DvrChunk. It then sets the
 * chunk's bytes to a fragment header followed by the packets' payload fragments. Packet timecodes
 * and durations are multiplied by 10000 before they reach the fragment writer. OnMetadata chunks
 * carry only a header that wraps the metadata packet, with no payload appended.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so every chunk is built only from the arguments of the call.
 */
public class DvrPacketConverter implements IDvrPacketConverter {

	@Override
	public DvrChunk createDvrAudioChunk(long outgoingStartTime, int sequenceNumber, int duration, DvrPacketHolder holder) {
		
		DvrChunk outChunk = new DvrChunk();
		
		// A group with null or empty children gives an empty list here, and a packet of an
		// unhandled type gives a null entry.
		List<DvrMediaPacket> mediaPackets = getMediaPackets(holder);
		
		long inPacketStartTime = holder.getPacketTimecode();
		long inPacketStartTime90 = holder.getPacketTimecode90();
		long inChunkStartTime = holder.getUtcTimecode();

		outChunk.setDvrStart(outgoingStartTime);
		outChunk.setDuration(duration);
		outChunk.setUtcStart(inChunkStartTime);
		outChunk.setPacketStart(inPacketStartTime);
		outChunk.setPacketStart90(inPacketStartTime90);
		// The holder's codec info must be a MediaCodecInfoAudio, or this cast throws
		// ClassCastException.
		outChunk.setMediaInfoAudio((MediaCodecInfoAudio) holder.getCodecInfo());
		
		// Example: packets totalling 50,000 bytes over a duration of 2000 give 50000*8*1000/2000 =
		// 200,000.
		int bitrate = calculateBitrate(duration, mediaPackets);
		outChunk.setBitrate(bitrate);
		
		// The encryption entries go into a new holder, so the chunk and the input holder do not
		// share one holder object; the entries themselves are the same objects.
		DvrEncryptionInfoHolder outEncryptInfo = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder inEncryptInfo = holder.getEncryptions();
		
		if (null != inEncryptInfo && !CollectionUtils.isEmpty(inEncryptInfo.getEncrypts())) {
			for (IDvrEncryptionInfo encryptInfo : inEncryptInfo.getEncrypts()) {
				outEncryptInfo.addEncryption(encryptInfo);
			}
			
		}
		outChunk.setEncrypts(outEncryptInfo);
		
		// Create the chunk header and append each 
		// of the media packets into a single chunk.
		DvrChunkHeader chunkHeader = buildChunkHeader(outgoingStartTime, sequenceNumber, duration, bitrate, holder);
		// The payload is appended after the header in packet order, which is the order the
		// header's track run describes.
		byte[] chunkData = buildChunkData(mediaPackets, chunkHeader);
		
		outChunk.setBytes(chunkData);
		return outChunk;

	}
	
	/**
	 * Puts the header fragment first, then every fragment of every packet in list order, and
	 * flattens them into one byte array.
	 */
	private final byte[] buildChunkData(List<DvrMediaPacket> mediaPackets, DvrChunkHeader chunkHeader) {
		PacketFragmentList mpfl = new PacketFragmentList();
		mpfl.addPacketFragment(chunkHeader.getHeaderData());

		List<IPacketFragment> fragments;
		for (DvrMediaPacket mp : mediaPackets) {
			// Only payload bytes are copied here; each packet's timing and frame type reach the
			// chunk only through the header atoms.
			fragments = mp.getSmoothMediaPacket().getFragmentList().getFragments();
			for(IPacketFragment fragment : fragments) {
				mpfl.addPacketFragment(fragment);
			}
		}
		
		return mpfl.toByteArray();
	}
	
	@Override
	public DvrChunk createDvrVideoChunk(long outgoingStartTime, int sequenceNumber, int duration, DvrPacketHolder holder) {
		
		List<DvrMediaPacket> mediaPackets = getMediaPackets(holder);
		
		// Process the input packet holder
		DvrChunk outChunk = new DvrChunk();
		
		long inPacketStartTime = holder.getPacketTimecode();
		long inPacketStartTime90 = holder.getPacketTimecode90();
		long inChunkStartTime = holder.getUtcTimecode();

		outChunk.setDvrStart(outgoingStartTime);
		outChunk.setDuration(duration);
		outChunk.setUtcStart(inChunkStartTime);
		outChunk.setPacketStart(inPacketStartTime);
		outChunk.setPacketStart90(inPacketStartTime90);
		// The holder's codec info must be a MediaCodecInfoVideo, or this cast throws
		// ClassCastException.
		outChunk.setMediaInfoVideo((MediaCodecInfoVideo) holder.getCodecInfo());
		
		int bitrate = calculateBitrate(duration, mediaPackets);
		outChunk.setBitrate(bitrate);
		
		DvrEncryptionInfoHolder outEncryptInfo = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder inEncryptInfo = holder.getEncryptions();
		
		if (null != inEncryptInfo && !CollectionUtils.isEmpty(inEncryptInfo.getEncrypts())) {
			for (IDvrEncryptionInfo encryptInfo : inEncryptInfo.getEncrypts()) {
				outEncryptInfo.addEncryption(encryptInfo);
			}
			
		}
		outChunk.setEncrypts(outEncryptInfo);
		
		// Create the chunk header and append each 
		// of the media packets into a single chunk.
		DvrChunkHeader chunkHeader = buildChunkHeader(outgoingStartTime, sequenceNumber, duration, bitrate, holder);
		byte[] chunkData = buildChunkData(mediaPackets, chunkHeader);
		
		outChunk.setBytes(chunkData);
		return outChunk;
	}

	/**
	 * Constructs a DvrChunkHeader out of the specified data. If an exception occurs, the method returns null.
	 * @param outgoingStartTime start timecode for the chunk to be written to storage
	 * @param sequenceNumber fragment sequence number
	 * @param duration duration of the chunk to be written to storage
	 * @param bitrate bitrate of the media data
	 * @param holder the <code>DvrPacketHolder</code> that contains the packets to be written as a single chunk.
	 * @return a <code>DvrChunkHeader</code> for the list of data.
	 */
	private final DvrChunkHeader buildChunkHeader(long outgoingStartTime, int sequenceNumber, int duration, int bitrate, DvrPacketHolder holder) {
		DvrChunkHeader chunkHeader = null;
		
		try {
			// Reads the packets from the holder again, so the header describes the same packets
			// that the create method appends as payload.
			List<DvrMediaPacket> mps = getMediaPackets(holder);
			
			ArrayList<IMP4MediaPacket> smps = new ArrayList<IMP4MediaPacket>(mps.size());
			
			for (DvrMediaPacket mp : mps) {
				smps.add(mp.getSmoothMediaPacket());
			}
			
			MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia mediaObj = new MP4FragmentWriterMedia();
			mediaObj.packets = smps;
			// Example: a first packet timecode of 20,000,000 and a duration of 2000 give a last
			// timecode of 40,000,000. An empty packet list throws here, and the catch below turns
			// that into a null header.
			mediaObj.lastTimecode = smps.get(0).getTimecode() + (duration*10000);
			mediaObj.timescaleAdjust =1L;
			mediaObj.sequenceNumber = sequenceNumber;
			// Multiplied as a long, so large start times do not overflow int arithmetic.
			mediaObj.startTimecode = outgoingStartTime * 10000L;
			mediaObj.duration = duration * 10000;
			
			IMediaCodecInfo codecInfo = holder.getCodecInfo();

			int codec = holder.getCodec();
			int mediaType = holder.getType();
			
			// The buffer is sized once from this value. The writers below fill it in place and do
			// not check the final index against it.
			int fragmentSize = DvrChunkCreator.getFragmentSize(mediaObj, holder, false);
			// The media data size goes only into the mdat box header; the media bytes themselves
			// are added later by buildChunkData.
			int mdatSize = DvrChunkCreator.getMediaSize(mediaObj);
			byte[] chunkWriter = new byte[fragmentSize];
			
			// Initialize index with 0, this is the default offset position.
			int index = 0;
			// Each writer returns the offset after what it wrote, so the calls must stay in this
			// order. The traf box sits inside moof and is closed before moof is closed.
			index = DvrChunkCreator.writeStartMOOF(chunkWriter, index, ctx);
			index = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(chunkWriter, index, ctx, holder, outgoingStartTime, duration, bitrate);
			index = DvrChunkCreator.writeAtomUUIDCodecInfo(chunkWriter, index, ctx, codecInfo, mediaType, codec);
			index = DvrChunkCreator.writeAtomMFHD(chunkWriter, index, ctx, mediaObj);
			index = DvrChunkCreator.writeStartTRAF(chunkWriter, index, ctx);
			index = DvrChunkCreator.writeAtomTFHD(chunkWriter, index, ctx, mediaObj);
			index = DvrChunkCreator.writeAtomTRUN(chunkWriter, index, ctx, mediaObj);
			index = DvrChunkCreator.writeAtomSDTP(chunkWriter, index, ctx, mediaObj);
			index = DvrChunkCreator.writeAtomUUID(chunkWriter, index, ctx, mediaObj);
			index = DvrChunkCreator.writeStopTRAF(chunkWriter, index, ctx);
			index = DvrChunkCreator.writeStopMOOF(chunkWriter, index, ctx);
			// Starting and stopping mdat with nothing between leaves the header ending in the mdat
			// box header, so the appended payload becomes its contents.
			index = DvrChunkCreator.writeStartMDAT(chunkWriter, index, ctx);
			index = DvrChunkCreator.writeStopMDAT(chunkWriter, index, ctx, mdatSize);
			
			chunkHeader = new DvrChunkHeader();
			chunkHeader.setHeaderData(new PacketFragment(chunkWriter, 0, fragmentSize));
		} 
		catch(Exception e) {
			// Any exception is logged under the DvrPacketHandler logger, and the method then
			// returns null.
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.startsWith(606 / 123, ""), e);
		}
		
		return chunkHeader;
	}
	
	/**
	 * Writes only a moof that wraps a UUID atom built from the packet; there are no track or mdat
	 * boxes.
	 */
	private final DvrChunkHeader buildMetadataChunkHeader(long outgoingStartTime, long duration, AMFPacket packet) {
		DvrChunkHeader chunkHeader = null;
		
		try {
			MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();

			int fragmentSize = DvrOnMetadataChunkWriter.getFragmentSize(packet);
			byte[] chunkWriter = new byte[fragmentSize];
			
			// Initialize index with 0, this is the default offset position.
			int index = 0;
			index = DvrOnMetadataChunkWriter.writeStartMOOF(chunkWriter, index, ctx);
			index = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(chunkWriter, index, ctx, packet);
			index = DvrOnMetadataChunkWriter.writeStopMOOF(chunkWriter, index, ctx);
			
			chunkHeader = new DvrChunkHeader();
			chunkHeader.setHeaderData(new PacketFragment(chunkWriter, 0, fragmentSize));
		} 
		catch(Exception e) {
			// On failure, logs the exception and returns null.
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.startsWith(126 - 70, ""), e);
		}
		
		return chunkHeader;
	}
	
	/**
	 * If the holder represents a group, take each of the child holders and construct into <code>DvrMediaPacket</code>.
	 * Otherwise, construct a single <code>DvrMediaPacket</code> from this holder.
	 * 
	 * @param holder the packet holder to convert
	 * @return the list of converted media packets
	 */
	private final List<DvrMediaPacket> getMediaPackets(DvrPacketHolder holder) {
		List<DvrMediaPacket> mediaPackets = new ArrayList<DvrMediaPacket>();

		if(holder.isGroup()) {
			List<DvrPacketHolder> children = holder.getHolders();
			
			// A group with null or empty children gives an empty list.
			if(null != children && !children.isEmpty()) {
				for(DvrPacketHolder ph : children) {
					DvrMediaPacket mp = toMediaPacket(ph);
					mediaPackets.add(mp);
				}
			}
		} 
		else {
			DvrMediaPacket mp = toMediaPacket(holder);
			mediaPackets.add(mp);
		}

		return mediaPackets;
	}
	
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder holder) {
		DvrMediaPacket mp = null;
		// A holder that is itself a group gives null, so groups are only flattened one level deep.
		if(!holder.isGroup()) {
			SmoothStreamingMediaPacket smp = toSmoothPacket(holder.getPacket());
			
			long timecode90 = holder.getPacketTimecode90();

			// toSmoothPacket returns null for packet types it does not handle; the null is still
			// returned and added by getMediaPackets.
			if (null != smp) {
				mp = new DvrMediaPacket(smp);
				mp.setTimecode90(timecode90);
			}
		}
		return mp;
	}

	/**
	 * Handles packet types 9, 8 and 18 and returns null for any other type. The first two read
	 * video and audio flags respectively.
	 */
	private final SmoothStreamingMediaPacket toSmoothPacket(AMFPacket packet) {
		SmoothStreamingMediaPacket smp = null;
		
		int packetType = packet.getType();
		int packetSize = packet.getSize();
		// Example: an absolute timecode of 2000 becomes 20,000,000.
		long timestamp = packet.getAbsTimecode() * 10000L;
		byte[] buffer = packet.getData();
		
		// The first data byte holds the flags, so an empty buffer throws here.
		int flags = buffer[0] & 0xFF;
	
		if (packetType == 9) {

			int frameType = FLVUtils.getFrameType(flags);
			int videoCodec = FLVUtils.getVideoCodec(flags);
			int ctts = 0;

			// The timecode offset is read only for video codec 7 or 12 when the packet is at least
			// 5 bytes long. It is scaled by 10000 like the timestamp; otherwise it stays 0.
			if ((videoCodec == 7 || videoCodec == 12) && packetSize >= 5)
				ctts = FLVUtils.getVideoTimecodeOffset(buffer) * 10000;

			byte[] prefix = null;

			PacketFragmentList fragmentList = new PacketFragmentList();
			// Skips the first 5 bytes, so a packet of exactly 5 bytes gives an empty fragment.
			fragmentList.addPacketFragment(new PacketFragment(buffer, 5, packetSize - 5));

			smp = new SmoothStreamingMediaPacket();
			smp.setType(9);
			smp.getFragmentList().addPacketFragments(fragmentList);
			smp.setTimecode(timestamp);
			smp.setCTTS(ctts);
			smp.setFrameType(frameType);
		} else if (packetType == 8) {
			
			// The payload starts after 1 byte, or after 2 bytes for audio codec 10. Example: a
			// 200-byte codec 10 packet gives a 198-byte fragment starting at offset 2.
			int ssize = 1;

			int audioCodec = FLVUtils.getAudioCodec(flags);

			if (audioCodec == 10)
				ssize = 2;

			smp = new SmoothStreamingMediaPacket();
			smp.setType(packetType);
			smp.setTimecode(timestamp);

			PacketFragment p = new PacketFragment(buffer, ssize, packetSize - ssize);
			smp.getFragmentList().addPacketFragment(p);

		} else if (packetType == 18) {
			smp = new SmoothStreamingMediaPacket();
			smp.setType(packetType);
			smp.setTimecode(timestamp);

			// Type 18 packets keep the whole buffer, with no bytes skipped.
			PacketFragment p = new PacketFragment(buffer, 0, packetSize);
			smp.getFragmentList().addPacketFragment(p);
		}
		
		return smp;
	}

	@Override
	public DvrChunk createDvrDataChunk(long outgoingStartTime, int sequenceNumber, int duration, DvrPacketHolder holder) {
		
		long inPacketStartTime = holder.getPacketTimecode();
		long inPacketStartTime90 = holder.getPacketTimecode90();
		long inChunkStartTime = holder.getUtcTimecode();
		// No codec info is set on data chunks, unlike the audio and video methods.
		List<DvrMediaPacket> mediaPackets = getMediaPackets(holder);
		
		// Process the input packet holder
		DvrChunk outChunk = new DvrChunk();
		outChunk.setDvrStart(outgoingStartTime);
		outChunk.setDuration(duration);
		outChunk.setUtcStart(inChunkStartTime);
		outChunk.setPacketStart(inPacketStartTime);
		outChunk.setPacketStart90(inPacketStartTime90);
		
		int bitrate = calculateBitrate(duration, mediaPackets);
		outChunk.setBitrate(bitrate);
		
		DvrEncryptionInfoHolder outEncryptInfo = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder inEncryptInfo = holder.getEncryptions();
		
		if (null != inEncryptInfo && !CollectionUtils.isEmpty(inEncryptInfo.getEncrypts())) {
			for (IDvrEncryptionInfo encryptInfo : inEncryptInfo.getEncrypts()) {
				outEncryptInfo.addEncryption(encryptInfo);
			} // end for
			
		}
		outChunk.setEncrypts(outEncryptInfo);
		
		// Create the chunk header and append each 
		// of the media packets into a single chunk.
		DvrChunkHeader chunkHeader = buildChunkHeader(outgoingStartTime, sequenceNumber, duration, bitrate, holder);
		byte[] chunkData = buildChunkData(mediaPackets, chunkHeader);
		
		outChunk.setBytes(chunkData);
		return outChunk;
	}
	
	/**
	 * Sums the packet sizes as a long and returns size*8*1000/duration, cast to int. A duration of
	 * zero or less returns 0 instead of dividing.
	 */
	private final int calculateBitrate(long duration, List<DvrMediaPacket> mediaPackets) {
		int bitrate = 0;
		long size = 0;
		
		for(DvrMediaPacket mp : mediaPackets) {
			SmoothStreamingMediaPacket ssmp = mp.getSmoothMediaPacket();
			size += (long) ssmp.getSize();
		}
		
		if (duration > 0)
			bitrate = (int) ((size * 8 * 1000) / duration);
		
		return bitrate;
	}

	@Override
	public DvrChunk createDvrOnMetadataChunk(long outgoingStartTime, long packetTimestamp, AMFPacket packet) {
		DvrChunk outChunk = new DvrChunk();
		
		outChunk.setPacketStart(packetTimestamp);
		// The 90-based start is the timestamp times 90; for example, 2000 gives 180,000.
		outChunk.setPacketStart90(packetTimestamp * 90L);
		outChunk.setDvrStart(outgoingStartTime);
		// Metadata chunks have zero duration and no bitrate or encryption info.
		outChunk.setDuration(0);
		
		DvrChunkHeader chunkHeader = buildMetadataChunkHeader(outgoingStartTime, packetTimestamp, packet);
		// The chunk bytes are the header buffer itself, with no payload appended. This dereference
		// throws if the header could not be built.
		byte[] chunkData = chunkHeader.getHeaderData().getBuffer();
	
		outChunk.setBytes(chunkData);
				
		return outChunk;
		
	}

}
