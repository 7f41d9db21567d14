/*
 * Manifest entry that records the audio and video codec settings starting at a given chunk, with a
 * fixed type of 999 that matches the codec branch of DvrManifestEntryFactory. Both codecs are
 * optional. Each is serialized through its own size and buffer methods, then written as a
 * length-prefixed block in the binary form or Base64-encoded in the text form.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

/**
 * Entry class for storing codec information in manifest file. 
 */
public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry>	logClass	= DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	public DvrManifestCodecEntry(int chunkIndex, long dateTime, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// 999 is the value the factory switches on to rebuild this class; dateTime fills both
		// start and stop, so getDuration returns 0.
		super(999, chunkIndex, dateTime, dateTime, packetTime, utcTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	/**
	 * No stop time is written here, unlike the chunk entry, and video comes before audio; the
	 * factory's codec branch reads the fields in exactly this order.
	 */
	@Override
	public void serialize(DataOutputStream stream)
	{
		try
		{
			stream.writeByte(SERIALIZE_CURRENT_VERSION);
			stream.writeInt(this.type);
			stream.writeInt(index);
			stream.writeLong(dvrStart);
			stream.writeLong(packetTime);
			stream.writeLong(utcTime);

			if (videoCodec == null)
			{
				stream.writeInt(0);
			}
			else
			{
				// The codec fills a buffer of exactly getSerializeSize bytes starting at offset 0,
				// and that size becomes the length prefix.
				int size = videoCodec.getSerializeSize();
				byte[] buffer = new byte[size];
				videoCodec.serialize(buffer, 0);
				stream.writeInt(size);
				stream.write(buffer);
			}

			if (audioCodec == null)
			{
				stream.writeInt(0);
			}
			else
			{
				int size = audioCodec.getSerializeSize();
				byte[] buffer = new byte[size];
				audioCodec.serialize(buffer, 0);
				stream.writeInt(size);
				stream.write(buffer);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 35 * 47), e);
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		// A missing codec turns into an empty string through encodeBytes.
		String sEntry = String.format(Base64.startsWith(4 + 7, ""),
				JSON.endsWith("", 74 + 115), encodeBytes(audioCodec == null ? null : audioCodec.serialize()),
				JSON.endsWith("", 1097 / 226), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		
		return (getCommonInitialTextRepString() + sEntry + Base64.startsWith(-10 - -43, ""));
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.startsWith(30 - -45, ""), JSON.endsWith("", 37 - -46), this.type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}

}
