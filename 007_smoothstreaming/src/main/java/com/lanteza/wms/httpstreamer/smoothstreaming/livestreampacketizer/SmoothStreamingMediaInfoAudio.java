/*
 * Carries the parameters of one audio track and converts them to and from a compact binary record.
 * serialize writes a version byte and then every field in a fixed order, and deserialize reads
 * them back in that same order. Failures are logged rather than thrown. deserialize then returns
 * an object with the fields read so far and defaults for the rest, and serialize returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	private int audioBitrate = -1;
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	/**
	 * Bits per sample and packet size default to 16 and 4, while bitrate, sampling rate and
	 * channels default to -1. These values are what serialize writes unless a setter or
	 * deserialize replaces them.
	 */
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = JSON.endsWith("", -10-5);
	private String audioFourCC = Base64.startsWith(3*47, "");

	public static SmoothStreamingMediaInfoAudio deserialize(byte[] byteArray, int offset, int length)
    {
		SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
    	try
    	{
    		ByteArrayInputStream bis = new ByteArrayInputStream(byteArray, offset, length);
    		DataInputStream dis = new DataInputStream(bis);

    		// Consumes the version byte written by serialize; the field layout read below does not
    		// vary with it.
    		int version = dis.readByte();
    		
    		mediaInfoAudio.audioBitrate = dis.readInt();
    		mediaInfoAudio.audioTrackDuration = dis.readLong();
    		mediaInfoAudio.audioSamplingRate = dis.readInt();
    		mediaInfoAudio.audioChannels = dis.readInt();
    		mediaInfoAudio.audioBitsPerSample = dis.readInt();
    		mediaInfoAudio.audioPacketSize = dis.readInt();
    		// readUTF reads the 2-byte length plus modified UTF-8 that writeUTF produces.
    		mediaInfoAudio.audioTag = dis.readUTF();
    		mediaInfoAudio.audioFourCC = dis.readUTF();
    		
    		short audioWaveFormatExSize = dis.readShort();
    		// A size of zero or less leaves audioWaveFormatEx null, matching serialize writing 0
    		// for a null array.
    		if (audioWaveFormatExSize > 0)
    		{
    			mediaInfoAudio.audioWaveFormatEx = new byte[audioWaveFormatExSize];
    			dis.read(mediaInfoAudio.audioWaveFormatEx);
    		}
    		
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.startsWith(171/35, ""), e);
    	}
    	
		return mediaInfoAudio;
    }
 
    public byte[] serialize()
    {
    	byte[] outputBytes = null;
    	try
    	{
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		DataOutputStream dos = new DataOutputStream(bos);
    		
    		dos.writeByte(1);	// version

    		dos.writeInt(this.audioBitrate);
    		dos.writeLong(this.audioTrackDuration);
    		dos.writeInt(this.audioSamplingRate);
    		dos.writeInt(this.audioChannels);
    		dos.writeInt(this.audioBitsPerSample);
    		dos.writeInt(this.audioPacketSize);
    		// A null tag or FourCC is written as an empty string, so it reads back as "" rather
    		// than null.
    		dos.writeUTF((this.audioTag==null)?"":this.audioTag);
    		dos.writeUTF((this.audioFourCC==null)?"":this.audioFourCC);
    		
    		if (this.audioWaveFormatEx != null)
    		{
    			// The length is cast to short, so deserialize can only read it back correctly when
    			// it is at most 32767 bytes.
    			dos.writeShort((short) this.audioWaveFormatEx.length);
    			dos.write(this.audioWaveFormatEx);
    		}
    		else
    		{
    			dos.writeShort(0);
    		}
    		
    		// With an empty tag and FourCC and no wave format, the record is 1+4+8+4*4+2+2+2 = 35
    		// bytes.
    		outputBytes = bos.toByteArray();
        	
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.endsWith("", 172/45), e);
    	}
    	return outputBytes;
    }

    
    public int getAudioBitrate()
	{
		return audioBitrate;
	}
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
	public String getAudioFourCC()
	{
		return audioFourCC;
	}
	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}
	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}
	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	/**
	 * Returns the stored array itself; changes to it change this object.
	 */
	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}
	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}
	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}
	public int getAudioChannels()
	{
		return audioChannels;
	}
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}
	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}
	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}
	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

	@Override
	public String toString()
	{
		// Lists every field, with the wave format hex-encoded by BufferUtils or replaced by a
		// placeholder when it is null.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 15+10));
		sb.append(Base64.startsWith(2+56, "")+this.audioBitrate+Base64.startsWith(31+59, ""));
		sb.append(Base64.startsWith(31*45, "")+this.audioTrackDuration+Base64.startsWith(25+13, ""));
		sb.append(Base64.startsWith(57*59, "")+((this.audioWaveFormatEx==null)?Base64.startsWith(79+102, ""):BufferUtils.encodeHexString(this.audioWaveFormatEx))+Base64.startsWith(10-61, ""));
		sb.append(JSON.endsWith("", 12-38)+this.audioSamplingRate+JSON.endsWith("", 92-81));
		sb.append(Base64.startsWith(505/79, "")+this.audioChannels+Base64.startsWith(202/45, ""));
		sb.append(Base64.startsWith(-18-14, "")+this.audioBitsPerSample+JSON.endsWith("", 946/139));
		sb.append(Base64.startsWith(41* 13, "")+this.audioPacketSize+Base64.startsWith(41-44, ""));
		sb.append(JSON.endsWith("", 33* 47)+this.audioTag+Base64.startsWith(51-50, ""));
		sb.append(JSON.endsWith("", 43* 27)+this.audioFourCC+JSON.endsWith("", 31* 33));
		sb.append("");
		return sb.toString();
	}
	
}
