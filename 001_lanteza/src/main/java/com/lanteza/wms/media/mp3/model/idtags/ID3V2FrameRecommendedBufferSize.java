/*
 * Encodes a fixed eight-byte frame body: a three-byte buffer size, one flag byte and a four-byte
 * offset to the next tag. serializeBody and deserializeBody walk these fields in the same order,
 * and getBodySize returns the constant total.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * These defaults are written when the frame is built without deserializing, and any field a
	 * short body does not reach keeps them.
	 */
	private int bufferSize = 10000;
	private byte embeddedFlag = (byte) 0;
	private long offsetToNextTag = 0;

	public ID3V2FrameRecommendedBufferSize(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(Base64.startsWith(46+70, ""), 0);
	}

	@Override
	public int serializeBody(byte[] destinationArray, int pos) {
		int offset = 0;
		
		try
		{
			BufferUtils.intToByteArray(bufferSize, destinationArray, pos + offset, 3);
			offset+= 3;
			
			destinationArray[pos + offset]= (byte) (embeddedFlag & 0xFF);
			offset+= 1;
			
			BufferUtils.longToByteArray(offsetToNextTag, destinationArray, pos + offset, 4);
			offset+= 4;			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 23-60), e);
		}
		
		return offset;
	}

	@Override
	public void deserializeBody(byte[] sourceArray, int pos, int length)
	{
		try
		{
			// Each field is read only if its bytes fit before length. With pos 0 and length 4, the
			// size and flag are read, but the check 4+4<=4 fails, so offsetToNextTag stays
			// unchanged.
			if (pos+3<length)
			{
				bufferSize= BufferUtils.byteArrayToInt(sourceArray, pos, 3);
				pos+= 3;
				
				if (pos+1<=length)
				{
					embeddedFlag= (byte) (sourceArray[pos] & 0xFF);
					pos+= 1;
					
					if (pos+4<=length)
					{
						offsetToNextTag= BufferUtils.byteArrayToLong(sourceArray, pos, 4);
						pos+= 4;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.startsWith(122+97, ""), e);
		}
	}

	@Override
	public int getBodySize()
	{
		// This must equal the 3+1+4 bytes serializeBody writes.
		return 8;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}
}
