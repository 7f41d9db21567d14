/*
 * Rebuilds manifest entries from the binary records written by the entry classes. The first byte
 * is a version, and the next int selects the class: 8, 9 and 18 give a DvrManifestChunkEntry, 998
 * a DvrManifestTimeMapEntry, 999 a DvrManifestCodecEntry and 0 a DvrManifestOnMetadataEntry. Each
 * branch reads its fields in the order its writer emits them, and reads packet and UTC times only
 * when the version is above 1. Unknown types, metadata records without packet data and any read
 * failure all give null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	
	private static final Class<DvrManifestEntryFactory>	logClass = DvrManifestEntryFactory.class;
	/**
	 * Factory method for creating Manifest Entries 
	 * @param serializedBytes serialized data
	 * @return DvrManifestEntry subclass
	 */
	public static DvrManifestEntry deserialize(byte[] serializedBytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(serializedBytes); 
		return deserialize(buffer);
		
	}
	
	/**
	 * Reads from the buffer's current position and advances it past every byte it reads, which for
	 * a known type is the whole record.
	 */
	public static DvrManifestEntry deserialize(ByteBuffer buffer)
	{
		try
		{
			DvrManifestEntry oEntry = null;
			long startTime = 0;
			long dvrStartTime = 0, dvrStopTime = 0;
			long stime=0,utime=0;
			int chunkIndex = 0;
			int timeTrackIndex=0;
			int containerNameLength, artifactFileNameLength, artifactFileSize;
			String containerName = null, artifactFileName = null;
			TimeMapRecord record = null;
			DvrChunkArtifact artifact = null;
			// Version 1 records carry no packet or UTC time; each branch checks version>1 before
			// reading them and leaves them at 0 otherwise.
			int version = buffer.get(); // version and packet time switch
			int type = buffer.getInt();
			switch (type)
			{
				// chunk entries
				case 8:
				case 9:
				case 18:
					// Read chunk entry
					chunkIndex = buffer.getInt();
					dvrStartTime = buffer.getLong();
					dvrStopTime = buffer.getLong();
					
					// For example, a version 2 chunk record holds 1+4+4+8+8+8+8 = 41 bytes before
					// the container name length, while a version 1 record holds 25.
					if(version>1)
					{
						stime = buffer.getLong();
						utime = buffer.getLong();
					}
					// Read artifact chunk
					containerNameLength = buffer.getInt();
					containerName = null;
					if (containerNameLength > 0)
					{
						byte[] buf = new byte[containerNameLength]; 
						buffer.get(buf, 0, containerNameLength);
						containerName = new String(buf);
					}
					artifactFileNameLength = buffer.getInt();
					artifactFileName = null;
					if (artifactFileNameLength > 0)
					{
						byte[] buf = new byte[artifactFileNameLength]; 
						buffer.get(buf, 0, artifactFileNameLength);
						artifactFileName = new String(buf);
					}
					artifactFileSize = buffer.getInt();
					artifact = null;
					// An artifact is built only when both names had a positive length; otherwise
					// the size just read is discarded.
					if (containerName != null && artifactFileName != null)
						artifact = new DvrChunkArtifact(containerName, artifactFileName, artifactFileSize);
					
					// The nested encryption block is copied out and parsed by the holder, which
					// catches its own errors, so a bad block does not shift this buffer's
					// position.
					int enclen = buffer.getInt();
					DvrEncryptionInfoHolder encInfoHolder = null;
					if(enclen>0)
					{
						byte[] encByteArray = new byte[enclen];
						buffer.get(encByteArray, 0, enclen);
						encInfoHolder = new DvrEncryptionInfoHolder();
						encInfoHolder.deserialize(encByteArray);
					}
					
					// dvrStopTime goes into the constructor's originStartTime slot, which the base
					// class stores as dvrStop.
					DvrManifestChunkEntry chunkEntry = new DvrManifestChunkEntry(type,chunkIndex, dvrStartTime, dvrStopTime, stime, utime, artifact, encInfoHolder);
					oEntry = chunkEntry;
					break;
				// time map entry
				case 998:
					// Read time track index
					chunkIndex = buffer.getInt();
					dvrStartTime = buffer.getLong();
					
					// The layout differs from the other branches: an int time track index comes
					// before the two longs.
					if(version>1)
					{
						timeTrackIndex= buffer.getInt();
						dvrStopTime = buffer.getLong(); //here stopTime ==> packetTime
						startTime = buffer.getLong(); //here startTime ==> utcTime
					}
					
					// Read timemap record
					
					int timemapRecordLength = buffer.getInt();
					record = null;
					if (timemapRecordLength > 0)
					{
						byte[] buf = new byte[timemapRecordLength]; 
						buffer.get(buf, 0, timemapRecordLength);
						record = new TimeMapRecord();
						record.deserialize(buf, 0, timemapRecordLength);
					}
					// Argument order follows the DvrManifestTimeMapEntry constructor: chunk index,
					// track index, start, packet time, UTC time, then the record.
					DvrManifestTimeMapEntry timeMapEntry = new DvrManifestTimeMapEntry(chunkIndex, timeTrackIndex, dvrStartTime, dvrStopTime, startTime, record);
					oEntry = timeMapEntry;
					break;
				// codec entry
				case 999:
					chunkIndex = buffer.getInt();
					dvrStartTime = buffer.getLong();
					
					if(version>1)
					{
						stime = buffer.getLong();
						utime = buffer.getLong();
					}
					
					// Video is read before audio, the order in which
					// DvrManifestCodecEntry.serialize writes them.
					MediaCodecInfoVideo videoCodec = null;
					int videoCodecLength = buffer.getInt();
					if (videoCodecLength > 0)
					{
						byte[] buf = new byte[videoCodecLength]; 
						buffer.get(buf, 0, videoCodecLength);
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(buf, 0, videoCodecLength);
					}
					
					MediaCodecInfoAudio audioCodec = null;
					int audioCodecLength = buffer.getInt();
					if (audioCodecLength > 0)
					{
						byte[] buf = new byte[audioCodecLength]; 
						buffer.get(buf, 0, audioCodecLength);
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(buf, 0, audioCodecLength);
					}
					// The constructor takes audio before video, the reverse of the order they were
					// read in.
					DvrManifestCodecEntry codecTypeEntry = new DvrManifestCodecEntry(chunkIndex, dvrStartTime, stime, utime, audioCodec, videoCodec);
					oEntry = codecTypeEntry;
					break;
					
				// onMetadata entry
				case 0:
					chunkIndex = buffer.getInt();
					dvrStartTime = buffer.getLong();
					
					if(version>1)
					{
						stime = buffer.getLong();
						utime = buffer.getLong();
					}
					// Metadata records carry no stop time, so the container and artifact fields
					// follow the times directly.
					containerNameLength = buffer.getInt();
					containerName = null;
					if(containerNameLength>0)
					{
						byte[] buf = new byte[containerNameLength]; 
						buffer.get(buf, 0, containerNameLength);
						containerName = new String(buf);
					}
					
					artifactFileNameLength = buffer.getInt();
					artifactFileName = null;
					if(artifactFileNameLength>0)
					{
						byte[] buf = new byte[artifactFileNameLength]; 
						buffer.get(buf, 0, artifactFileNameLength);
						artifactFileName = new String(buf);
					}
					
					artifactFileSize = buffer.getInt();
					artifact = null;
					if (containerName != null && artifactFileName != null)
						artifact = new DvrChunkArtifact(containerName, artifactFileName, artifactFileSize);
					
					int packetDataLength = buffer.getInt();
					// no entry without packet data
					if (packetDataLength > 0)
					{
						byte[] packetBytes = new byte[packetDataLength]; 
						buffer.get(packetBytes, 0, packetDataLength);
						DvrManifestOnMetadataEntry dvrOnMetadatEntry = new DvrManifestOnMetadataEntry(chunkIndex, dvrStartTime, stime, utime, artifact, packetBytes);
						oEntry = dvrOnMetadatEntry;
					}
					// With no packet data oEntry stays null, so the caller gets null even though
					// the record's bytes were consumed.
					break;
			}

			return oEntry;
			
		}
		catch (Exception e)
		{
			// Any exception, including BufferUnderflowException from a truncated record, is logged
			// and turns into a null return.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -29 - 30), e);
		}
		
		return null;
	}
}
