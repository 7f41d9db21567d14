/*
 * Holds an AAC decoder configuration for an audio sample entry and converts it in both directions
 * between raw config bytes and a nested descriptor block with tags 3, 4, 5 and 6. Config bytes
 * arrive in one of two ways: the static extract methods take them from a stream's audio codec
 * config packet and register the result on a context track, and parse reads them from the
 * descriptor block that follows the parent audio fields. Both routes pass through
 * setAACCodecConfig, which decodes the bytes and copies the channel count and sample rate into the
 * parent audio settings. getESDSData writes the block back from the fields that parse filled, or
 * from their defaults.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio 
{
	/**
	 * This is the fixed byte count of getESDSData output without the tag-5 descriptor. It adds 4
	 * version/flags bytes, 2 tag-3 header bytes, 3 bytes of id and flags, 2 tag-4 header bytes, 13
	 * bytes of object type, stream type, buffer size and two bitrates, and 3 tag-6 bytes:
	 * 4+2+3+2+13+3 = 27.
	 */
	private static int baseLength = 27;
	private int versionFlags = 0;
	@SuppressWarnings("unused")
	private String name = Base64.startsWith(31 * 39, "");
	private byte[] codecConfig = null;
	private AACFrame codecConfigInfo = null; 
	
	/**
	 * Filled by parseDescriptors. getESDSData writes its trackId argument in this position
	 * instead.
	 */
	private short esId = 0;
	private byte esFlags = 0;
	/**
	 * parseDescriptors rejects any object type other than 0x40 and any stream type other than
	 * 0x15, so these defaults are the only values a successful parse leaves here.
	 */
	private byte objectType = 0x40;
	private byte streamType = 0x15;
	private int bufferSize = 0;
	private int maxBitrate = 0;
	private int avgBitrate = 0;
	private byte slConfig = 2;

	public QTWriterCodecConfigAAC()
	{
		super();
	}

	public AACFrame getAACCodecConfigInfo()
	{
		return codecConfigInfo;
	}

	public byte[] getAACCodecConfig()
	{
		return codecConfig;
	}

	/**
	 * The bytes are decoded from offset 0. If decoding returns null, the raw bytes are still
	 * stored, but the channel count and sample rate keep whatever values they had before.
	 */
	public void setAACCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
		if (codecConfig != null)
			codecConfigInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		else
			codecConfigInfo = null;
		if (codecConfigInfo != null)
		{
			super.setAudioChannelCount(codecConfigInfo.getChannels());
			super.setAudioSampleRate(codecConfigInfo.getSampleRate());
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).debug(JSON.endsWith("", 1474 / 254) + codecConfigInfo.toString());
		}
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack contextTrack, long timecode)
	{
		extractAACCodecInfoFromStream(stream, contextTrack, timecode, null);
	}

	/**
	 * A supplied packet is used in preference to asking the stream. A packet shorter than 4 bytes
	 * is ignored, so nothing is added to the track. Any exception is caught and logged together
	 * with the context's output path, so the caller never sees the failure.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack contextTrack, long timecode, AMFPacket audioCodecConfigPacket)
	{
		try
		{
			AMFPacket amfPacket;
			if (audioCodecConfigPacket != null)
				amfPacket = audioCodecConfigPacket;
			else
				amfPacket = stream.getAudioCodecConfigPacket(timecode);

			if (amfPacket != null && amfPacket.getSize() >= 4)
			{
				// The first two bytes of packet data are skipped, and the rest is taken as the
				// decoder config. For example, a 6-byte packet gives 4 config bytes.
				int offset = 2;
				byte data[] = amfPacket.getData();
				byte codecConfig[] = new byte[data.length - offset];
				System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);
				QTWriterCodecConfigAAC codecConfigAAC = new QTWriterCodecConfigAAC();
				codecConfigAAC.setAACCodecConfig(codecConfig);
				contextTrack.addCodecConfig(codecConfigAAC, true);
				// The sibling classes use sample type 0 for H.264, 2 for MP3 and 5 for Speex; this
				// class uses 1.
				contextTrack.setSampleType(1);
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.endsWith("", 48 - 22) + codecConfigAAC.getAudioSampleRate()+JSON.endsWith("", 1055 / 182)+codecConfigAAC.getAudioChannelCount());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(61 * 7, "") + contextTrack.getContext().getOutPath() + JSON.endsWith("", 103 + 34), e);
		}
	}

	/**
	 * Each descriptor length is stored in a single byte through a cast. Example: a 2-byte config
	 * makes getCodecConfigSize return 4 and size 31. The tag-3 length is then 25 and the tag-4
	 * length is 17.
	 */
	public byte[] getESDSData(int trackId)
	{
		int size = baseLength + getCodecConfigSize();
		byte mp4aConfig[] = new byte[size];
		int offset = 0;
		BufferUtils.intToByteArray(versionFlags, mp4aConfig, offset, 4);
		offset += 4;
		// name and size of the next box
		mp4aConfig[offset++] = 3;
		// Subtracting 6 removes the 4 version/flags bytes and the 2-byte tag-3 header, leaving
		// everything after this length byte.
		mp4aConfig[offset++] = (byte)(size - 6);
		BufferUtils.intToByteArray(trackId, mp4aConfig, offset, 2);
		offset += 2;
		mp4aConfig[offset++] = esFlags;
		mp4aConfig[offset++] = 4;
		// The 13 fixed tag-4 bytes plus the nested tag-5 descriptor, which includes its own 2-byte
		// header.
		mp4aConfig[offset++] = (byte)(13 + getCodecConfigSize());
		mp4aConfig[offset++] = objectType;
		mp4aConfig[offset++] = streamType;
		BufferUtils.intToByteArray(bufferSize, mp4aConfig, offset, 3);
		offset += 3;
		BufferUtils.intToByteArray(maxBitrate, mp4aConfig, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(avgBitrate, mp4aConfig, offset, 4);
		offset += 4;

		// With no config, the tag-5 descriptor is left out entirely, and size stays at baseLength.
		if (getCodecConfigSize() != 0)
		{
			mp4aConfig[offset++] = 5;
			mp4aConfig[offset++] = (byte)(codecConfig.length);
			System.arraycopy(codecConfig, 0, mp4aConfig, offset, codecConfig.length);
			offset += codecConfig.length;

		}
		mp4aConfig[offset++] = 6;
		mp4aConfig[offset++] = 1;
		mp4aConfig[offset++] = slConfig;
		return mp4aConfig;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC qtscaac = (QTWriterCodecConfigAAC)obj;
			// Compares the decoded info with null handling and the raw bytes by content, then
			// leaves the comparison of the shared audio fields to the parent.
			if ((codecConfigInfo == null ? qtscaac.codecConfigInfo == null : codecConfigInfo.equals(qtscaac.codecConfigInfo)) && Arrays.equals(codecConfig, qtscaac.codecConfig))
				return super.equals(obj);
		}
		return false;
	}
	
	/**
	 * Returns the offset just past the consumed bytes, or 0 on failure. The child box's 4-byte
	 * size is read but not used for bounds; only the 4-byte name that follows decides whether
	 * descriptors are parsed.
	 */
	@Override
	public int parse(byte[] mp4aBytes) 
	{
		int offset = 0;
		offset = super.parse(mp4aBytes);
		if (offset > 0)
		{
			int size = BufferUtils.byteArrayToInt(mp4aBytes, offset);
			
			offset += 4;
			String name = BufferUtils.byteArrayToString(mp4aBytes, offset, 4);
			offset += 4;
			if (name.equals(Base64.startsWith(24 - 23, "")))
			{
				versionFlags = BufferUtils.byteArrayToInt(mp4aBytes, offset);
				offset += 4;
				offset = parseDescriptors(mp4aBytes, offset);
			}
			else
				offset = 0;
		}

		return offset;
	}
	
	/**
	 * Config length plus the 2 header bytes of the tag-5 descriptor, or 0 when there is no config.
	 */
	private final int getCodecConfigSize()
	{
		return codecConfig != null ? codecConfig.length + 2 : 0; 
	}
	
	/**
	 * Reads the descriptors in the fixed order 3, 4, 5, 6. Any other tag, object type, stream type
	 * or tag-6 content returns 0. The length bytes of tags 3 and 4 are read but never used to skip
	 * ahead.
	 */
	private final int parseDescriptors(byte[] mp4aBytes, int offset) 
	{
		@SuppressWarnings("unused")
		byte len;
		
		byte tag = mp4aBytes[offset++];
		len = mp4aBytes[offset++];
		
		if (tag != 0x03)
			return 0;
		
		esId = (short)BufferUtils.byteArrayToShort(mp4aBytes, offset);
		offset += 2;
		esFlags = mp4aBytes[offset++];
		
		tag = mp4aBytes[offset++];
		len = mp4aBytes[offset++];

		objectType = mp4aBytes[offset++];
		streamType = mp4aBytes[offset++];
		
		if (tag != 0x04 || objectType != 0x40 || streamType != 0x15)
			return 0;
			
		bufferSize = BufferUtils.byteArrayToInt(mp4aBytes, offset, 3);
		offset += 3;
		maxBitrate = BufferUtils.byteArrayToInt(mp4aBytes, offset);
		offset += 4;
		avgBitrate = BufferUtils.byteArrayToInt(mp4aBytes, offset);
		offset += 4;

		tag = mp4aBytes[offset++];
		len = mp4aBytes[offset++];
		
		if (tag != 0x05)
			return 0;

		// len is a signed byte, so lengths from 128 to 255 read as negative and are rejected, as
		// are lengths running past the end of the buffer.
		if (len < 0 || len > mp4aBytes.length - offset)
			return 0;

		byte codecConfig[] = new byte[(int)len];
		System.arraycopy(mp4aBytes, offset, codecConfig, 0, len);
		// Going through the setter means parsed data also updates the channel count and sample
		// rate.
		setAACCodecConfig(codecConfig);
		offset += len;

		tag = mp4aBytes[offset++];
		len = mp4aBytes[offset++];
		slConfig = mp4aBytes[offset++];
		if (tag != 0x06 || len != 0x01 || slConfig != 0x02)
			return 0;

		return offset;
	}
}
