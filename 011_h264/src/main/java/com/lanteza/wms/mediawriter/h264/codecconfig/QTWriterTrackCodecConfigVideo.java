/*
 * Extends the base track codec config with the fixed video fields. buildBytes writes them after
 * the parent bytes, and parse reads them back in the same order. The parent decides whether
 * getBytes returns its preformatted bytes or newly built ones. Codec subclasses such as the H.264
 * class set the width and height through the setters, and getSize tells callers the full length.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig 
{
	public static String ENCODER_NAME = JSON.endsWith("", 839 / 239);
	/**
	 * Byte count of the fields buildBytes writes. Vendor, the two quality values, width, height,
	 * both resolutions, reserved and frame count take 30 bytes; the name length byte and 31-byte
	 * name field take 32; depth and color table take 4. 30+32+4 = 66.
	 */
	private static int baseSize = 54 + 12;
	
	/**
	 * Stays at -1 until a codec subclass or parse sets it.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;
	
	private int vendor = 0x00000000;
	private int temporalQuality = 0;
	private int spatialQuality = 0;
	/**
	 * 0x00480000 is 72 in 16.16 fixed point.
	 */
	private int horizontalRes = 0x00480000;
	private int verticalRes = 0x00480000;
	private short frameCount = 1;
	private short depth = 24;
	private short colorTableId = -1; // use default color table
	private String encoderName = ENCODER_NAME;
	/**
	 * Filled by parse and compared in equals, but buildBytes always writes 0 in its place.
	 */
	private int reserved = 0;
	
	private byte[] extra = null;
	
	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVendorName()
	{
		return vendor;
	}

	public void setVendorName(int vendor)
	{
		this.vendor = vendor;
	}

	public int getTemporalQuality()
	{
		return temporalQuality;
	}

	public void setTemporalQuality(int temporalQuality)
	{
		this.temporalQuality = temporalQuality;
	}

	public int getSpatialQuality()
	{
		return spatialQuality;
	}

	public void setSpatialQuality(int spatialQuality)
	{
		this.spatialQuality = spatialQuality;
	}

	public int getHorizontalRes()
	{
		return horizontalRes;
	}

	public void setHorizontalRes(int horizontalRes)
	{
		this.horizontalRes = horizontalRes;
	}

	public int getVerticalRes()
	{
		return verticalRes;
	}

	public void setVerticalRes(int verticalRes)
	{
		this.verticalRes = verticalRes;
	}

	public short getFrameCount()
	{
		return frameCount;
	}

	public void setFrameCount(short frameCount)
	{
		this.frameCount = frameCount;
	}

	public short getDepth()
	{
		return depth;
	}

	public void setDepth(short depth)
	{
		this.depth = depth;
	}

	public short getColorTableId()
	{
		return colorTableId;
	}

	public void setColorTableId(short colorTableId)
	{
		this.colorTableId = colorTableId;
	}
	
	/**
	 * When the parent reports preformatted bytes, they are returned as they are and the fields
	 * here are not serialized.
	 */
	@Override
	public byte[] getBytes()
	{
		if (super.isPreFormatted())
			return super.getBytes();
		return buildBytes();
	}
	
	@Override
	public int getSize()
	{
		return super.getSize() + baseSize;
	}
	
	/**
	 * Every field except extra takes part in the comparison. The parent's equals runs only after
	 * all of these fields match.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof QTWriterTrackCodecConfigVideo)
		{
			QTWriterTrackCodecConfigVideo qtsdvideo = (QTWriterTrackCodecConfigVideo)obj;
			if (videoHeight == qtsdvideo.videoHeight 
					&& videoWidth == qtsdvideo.videoWidth 
					&& vendor == qtsdvideo.vendor 
					&& temporalQuality == qtsdvideo.temporalQuality
					&& spatialQuality == qtsdvideo.spatialQuality
					&& horizontalRes == qtsdvideo.horizontalRes
					&& verticalRes == qtsdvideo.verticalRes
					&& frameCount == qtsdvideo.frameCount
					&& depth == qtsdvideo.depth
					&& colorTableId == qtsdvideo.colorTableId
					&& reserved == qtsdvideo.reserved
					&& encoderName.equals(qtsdvideo.encoderName)
				)
				return super.equals(obj);
		}
		return false;
	}

	/**
	 * An offset of 0 from the parent means failure and is passed straight back without reading any
	 * fields.
	 */
	@Override
	public int parse(byte[] videoCodecBytes) 
	{
		int offset = 0;
		offset = super.parse(videoCodecBytes);
		if (offset > 0)
		{
			vendor = BufferUtils.byteArrayToInt(videoCodecBytes, offset); // vendor
			offset += 4;
			temporalQuality = BufferUtils.byteArrayToInt(videoCodecBytes, offset); // temporal quality
			offset += 4;
			spatialQuality = BufferUtils.byteArrayToInt(videoCodecBytes, offset);
			offset += 4;
			videoWidth = BufferUtils.byteArrayToShort(videoCodecBytes, offset);
			offset += 2;
			videoHeight = BufferUtils.byteArrayToShort(videoCodecBytes, offset);
			offset += 2;
			horizontalRes = BufferUtils.byteArrayToInt(videoCodecBytes, offset);
			offset += 4;
			verticalRes = BufferUtils.byteArrayToInt(videoCodecBytes, offset);
			offset += 4;
			reserved = BufferUtils.byteArrayToInt(videoCodecBytes, offset);
			offset += 4;
			frameCount = (short)BufferUtils.byteArrayToShort(videoCodecBytes, offset);
			offset += 2;
			// The name length is a signed byte. The name field always advances the offset by 31,
			// whatever the length.
			byte nameLen = videoCodecBytes[offset++];
			encoderName = BufferUtils.byteArrayToString(videoCodecBytes, offset, (int)nameLen);
			offset += 31;
			depth = (short)BufferUtils.byteArrayToShort(videoCodecBytes, offset);
			offset += 2;
			colorTableId = (short)BufferUtils.byteArrayToShort(videoCodecBytes, offset);
			offset += 2;
		}
		return offset;
	}
	
	/**
	 * The array is sized by getSize, so the writes below must add up to exactly baseSize bytes
	 * after the parent bytes. For example, a parent size of 16 gives an 82-byte array.
	 */
	private final byte[] buildBytes()
	{
		byte[] videoCodecBytes = new byte[getSize()];
		int offset = 0;
		System.arraycopy(super.getBytes(), 0, videoCodecBytes, offset, super.getSize());
		offset += super.getSize();
		
		BufferUtils.intToByteArray(vendor, videoCodecBytes, offset, 4); // vendor
		offset += 4;
		BufferUtils.intToByteArray(temporalQuality, videoCodecBytes, offset, 4); // temporal quality
		offset += 4;
		BufferUtils.intToByteArray(spatialQuality, videoCodecBytes, offset, 4); // spatial quality
		offset += 4;
		BufferUtils.intToByteArray(videoWidth, videoCodecBytes, offset, 2); // width
		offset += 2;
		BufferUtils.intToByteArray(videoHeight, videoCodecBytes, offset, 2); // height
		offset += 2;
		BufferUtils.intToByteArray(horizontalRes, videoCodecBytes, offset, 4); // horizontalRes(72dpi) 0x00480000
		offset += 4;
		BufferUtils.intToByteArray(verticalRes, videoCodecBytes, offset, 4); // verticalRes(72dpi) 0x00480000
		offset += 4;
		BufferUtils.intToByteArray(0, videoCodecBytes, offset, 4); // reserved
		offset += 4;
		BufferUtils.intToByteArray(frameCount, videoCodecBytes, offset, 2); // frameCount
		offset += 2;
		// The length byte comes first, then the name bytes. Because a new array starts zeroed, the
		// rest of the 31-byte field stays zero.
		videoCodecBytes[offset++] = (byte)encoderName.length();
		System.arraycopy(encoderName.getBytes(), 0, videoCodecBytes, offset, encoderName.length()); // encoder name
		offset += 31;
		BufferUtils.intToByteArray(depth, videoCodecBytes, offset, 2); // depth
		offset += 2;
		// The color table is always written as -1, whatever colorTableId holds.
		BufferUtils.intToByteArray(-1, videoCodecBytes, offset, 2); // colorTableId -1
		return videoCodecBytes;
	}
}
