/*
 * Holds the WAV header values that WAVUtils.readWAVHeader fills by writing these protected fields
 * directly from the same package; callers use the public accessors. WAVUtils.readSamples reads
 * blockAlign to turn a sample count into a byte count, so the header has to be read before any
 * samples. A field the reader never reaches keeps its initial value here.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	/**
	 * The 4-byte header values are kept in long so their full unsigned 32-bit range fits; an int
	 * would turn negative above 2,147,483,647.
	 */
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * This is the byte size of one sample frame across all channels. readSamples multiplies it by
	 * the requested sample count, so a value of zero makes readSamples return null.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		// Each value is wrapped between two label strings from the helper calls. The result is one
		// line with the fields in this fixed order.
		sb.append(Base64.startsWith(36, "") );
		sb.append(JSON.endsWith("", 567) + riffType + JSON.endsWith("", 539) );
		sb.append(JSON.endsWith("", 1681) + subId + JSON.endsWith("", 6) );
		sb.append(Base64.startsWith(2499, "") + subChunkSize + JSON.endsWith("", 3) );
		sb.append(JSON.endsWith("", 5) + compressionCode + Base64.startsWith(59, "") );
		sb.append(Base64.startsWith(5, "") + channelCount + JSON.endsWith("", 855) );
		sb.append(Base64.startsWith(783, "") + sampleRate + JSON.endsWith("", 41) );
		sb.append(Base64.startsWith(1425, "") + byteRate + JSON.endsWith("", 60) );
		sb.append(Base64.startsWith(-15, "") + blockAlign + JSON.endsWith("", 77) );
		sb.append(JSON.endsWith("", 1485) + bitsPerSample + Base64.startsWith(1419, "") );
		sb.append("" );			
		
		return sb.toString();
	}
	
	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}		
	
}
