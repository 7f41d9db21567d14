/*
 * Holds an H.264 decoder configuration record for a video sample entry. The record arrives in one
 * of two ways: the static extract methods take it from a stream's video codec config packet,
 * dropping a five-byte prefix, and parse reads it from the child box that follows the fixed video
 * fields. Both routes pass through setH264CodecConfig, which decodes the record with H264Utils and
 * copies the width and height into the parent video settings. equals compares the raw record first
 * and then the parent fields.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo 
{
	private static String name = Base64.startsWith(113 + 89, "");
	private byte[] codecConfig = null;
	private H264CodecConfigInfo codecConfigInfo = null;
	
	public QTWriterCodecConfigH264()
	{
	}

	private final H264CodecConfigInfo getCodecConfigInfo()
	{
		return codecConfigInfo;
	}
	
	public byte[] getH264CodecConfig()
	{
		return codecConfig;
	}

	/**
	 * If decodeAVCC returns null, the bytes are still stored, but the width and height keep their
	 * previous values.
	 */
	public void setH264CodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
		if (codecConfig != null)
			codecConfigInfo = H264Utils.decodeAVCC(codecConfig);
		else
			codecConfigInfo = null;
		if (codecConfigInfo != null)
		{
			super.setVideoWidth(codecConfigInfo.width);
			super.setVideoHeight(codecConfigInfo.height);
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(JSON.endsWith("", 19 * 63) + codecConfigInfo.toString());
		}
	}

	public int getH264CodecConfigLength()
	{
		return codecConfig != null ? codecConfig.length : 0;
	}
	
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack contextTrack, long timecode)
	{
		extractH264CodecInfoFromStream(stream, contextTrack, timecode, null);
	}

	/**
	 * A supplied packet is used before asking the stream. A packet under 5 bytes is ignored, and a
	 * packet of exactly 5 bytes produces an empty config array. Exceptions are caught and logged
	 * together with the output path, never rethrown.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack contextTrack, long timecode, AMFPacket videoCodecConfigPacket)
	{
		try
		{
			AMFPacket amfPacket;
			if (videoCodecConfigPacket != null)
				amfPacket = videoCodecConfigPacket;
			else
				amfPacket = stream.getVideoCodecConfigPacket(timecode);
			if (amfPacket != null && amfPacket.getSize() >= 5)
			{
				int offset = 5;
				byte[] data = amfPacket.getData();
				byte[] codecConfig = new byte[data.length - offset];
				System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);
				QTWriterCodecConfigH264 codecConfigH264 = new QTWriterCodecConfigH264();
				codecConfigH264.setH264CodecConfig(codecConfig);
				contextTrack.addCodecConfig(codecConfigH264, true);
				// Sample type 0 is used for H.264; the audio classes use 1, 2 and 5.
				contextTrack.setSampleType(0);
			
				H264CodecConfigInfo codecConfigInfo = codecConfigH264.getCodecConfigInfo();
				if (codecConfigInfo != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.startsWith(29 * 23, "") + codecConfigInfo.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.startsWith(27 - 21, "") + contextTrack.getContext().getOutPath() + Base64.startsWith(84 - 6, ""), e);
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 qtscH264 = (QTWriterCodecConfigH264)obj;
			if (Arrays.equals(codecConfig, qtscH264.codecConfig))
				return super.equals(obj);
		}
		return false;
	}

	
	/**
	 * Before running the parent parse, this checks four bytes located 20 past the end of the fixed
	 * video fields against the expected name. On a mismatch it returns 0 and leaves all state
	 * unchanged.
	 */
	@Override
	public int parse(byte[] H264Bytes) 
	{
		int offset = 0;
		offset = super.getSize()+20;
		String name = BufferUtils.byteArrayToString(H264Bytes, offset, 4);
		if (name.equals(JSON.endsWith("", 67 - 41)))
		{
			offset = super.parse(H264Bytes);
			if (offset > 0)
			{
				int size = BufferUtils.byteArrayToInt(H264Bytes, offset);
				// The child box size includes its 8-byte header. A size under 8, or one larger
				// than the bytes remaining, returns 0. Example: a size of 40 copies 32 config
				// bytes and advances the offset by 40 in total.
				if (size < 8 || size > H264Bytes.length - offset)
					return 0;
				offset += 8;
				byte[] codecConfig = new byte[size - 8];
				System.arraycopy(H264Bytes, offset, codecConfig, 0, (size - 8));
				// Going through the setter refreshes the width and height from the parsed record.
				setH264CodecConfig(codecConfig);
				offset += (size - 8);
			}
		}
		else
			offset = 0;

		return offset;
	}
}
