/*
 * Carries the parameters of one video track and converts them to and from a binary record, in the
 * same way as the audio counterpart. serialize always writes version 2, which appends display
 * width and height after the codec private data. deserialize also accepts version 1 records, which
 * lack those two fields, by falling back to the coded size. Failures are logged; deserialize
 * returns whatever was read so far, and serialize returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = -1;				
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long videoTrackDuration = 0;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;
	
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] byteArray, int offset, int length)
    {
		SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
    	try
    	{
    		ByteArrayInputStream bis = new ByteArrayInputStream(byteArray, offset, length);
    		DataInputStream dis = new DataInputStream(bis);
    		
    		int version = dis.readByte();
    		mediaInfoVideo.videoBitrate = dis.readInt();
    		// The chained assignment starts the display size equal to the coded size. A version 1
    		// record of 1280x720 therefore reports a display size of 1280x720.
    		mediaInfoVideo.videoWidth = mediaInfoVideo.displayWidth = dis.readInt();
    		mediaInfoVideo.videoHeight = mediaInfoVideo.displayHeight = dis.readInt();
    		mediaInfoVideo.videoTrackDuration = dis.readLong();
    		mediaInfoVideo.videoFourCC = dis.readUTF();
    		
    		short videoCodecPrivateDataSize = dis.readShort();
    		// A size of zero or less leaves videoCodecPrivateData null, matching the 0 that
    		// serialize writes for a null array.
    		if (videoCodecPrivateDataSize > 0)
    		{
    			mediaInfoVideo.videoCodecPrivateData = new byte[videoCodecPrivateDataSize];
    			dis.read(mediaInfoVideo.videoCodecPrivateData);
    		}
    		
    		// Only version 2 and later records carry a separate display size, which overrides the
    		// fallback set above.
    		if (version > 1)
    		{
    			mediaInfoVideo.displayWidth = dis.readInt();
    			mediaInfoVideo.displayHeight = dis.readInt();
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.endsWith("", 15*9), e);
    	}
    	
		return mediaInfoVideo;
    }
 
    public byte[] serialize()
    {
    	byte[] outputBytes = null;
    	try
    	{
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		DataOutputStream dos = new DataOutputStream(bos);
    		
    		dos.writeByte(2);	// version
    		dos.writeInt(this.videoBitrate);
    		dos.writeInt(this.videoWidth);
    		dos.writeInt(this.videoHeight);
    		dos.writeLong(this.videoTrackDuration);
    		dos.writeUTF((this.videoFourCC==null)?"":this.videoFourCC);
    			
    		if (this.videoCodecPrivateData != null)
    		{
    			// The length is cast to short, so codec private data must be at most 32767 bytes
    			// to read back correctly.
    			dos.writeShort((short) this.videoCodecPrivateData.length);
    			dos.write(this.videoCodecPrivateData);
    		}
    		else
    		{
    			dos.writeShort(0);
    		}
    		
			// The display size is written as stored. setVideoWidth and setVideoHeight do not
			// update it, so it stays -1 unless it is set or deserialized. With an empty FourCC and
			// no private data, the record is 1+4+4+4+8+2+2+4+4 = 33 bytes.
			dos.writeInt(this.displayWidth);
			dos.writeInt(this.displayHeight);
    		
    		outputBytes = bos.toByteArray();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.endsWith("", 3+44), e);
    	}
    	return outputBytes;
    }
    
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	public String getVideoFourCC()
	{
		return videoFourCC;
	}
	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}
	public int getVideoWidth()
	{
		return videoWidth;
	}
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	public int getVideoHeight()
	{
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}
	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}
	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int width)
	{
		this.displayWidth = width;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int height)
	{
		this.displayHeight = height;
	}
}
