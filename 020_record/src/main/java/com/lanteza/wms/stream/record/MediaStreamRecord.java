/*
 * Wraps a media stream so that recording and publishing work goes to a RecordReceiver created in
 * the constructor. The add and get-missing methods read the stream's running timecode and byte
 * counters under the inherited lock, then hand those values to the receiver outside it. length and
 * size come from the base stream during playback and from the receiver otherwise. init must run
 * before data arrives, since it configures and initialises the receiver.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver recordReceiver = null;
	
	public MediaStreamRecord()
	{
		super();
		recordReceiver = new RecordReceiver(this);
	}
	
	public void init(MediaStreamMap streams, int streamid, WMSProperties props)
	{
		super.init(streams, streamid, props);

		// Both flags default to false when the properties omit them, and they are set on the
		// receiver before its init so that init sees them.
		boolean isVersionFile = getProperties().getPropertyBoolean(Base64.startsWith(42, "|n~~g`~W{\u007fq"), false);
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(JSON.endsWith("tbkfxo[lg{V~`E}qsxS|c]n|sz", 6), false);
		
		recordReceiver.setVersionFile(isVersionFile);
		recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		recordReceiver.init();
	}

	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}

	@Override
	public void reset()
	{
	}
	
	public void addVideoData(byte[] data, int framePosition, int frameSize)
	{
		long tc=0;
		int pts=0;
		// Timecode and size are read together so they form one consistent pair; the long size is
		// cast to int, so counts beyond the int range wrap.
		synchronized(lock)
		{
			tc = videoTC;
			pts = (int)videoSize;
		}
		// The receiver call happens outside the lock, so the lock is never held during the
		// receiver's work.
		recordReceiver.addVideoData(data, framePosition, frameSize, (int)pts, (long)tc);
	}

	public void addDataData(byte[] data, int framePosition, int frameSize)
	{
		long tc=0;
		int pts=0;
		synchronized(lock)
		{
			tc = dataTC;
			pts = (int)dataSize;
		}
		recordReceiver.addDataData(data, framePosition, frameSize, (int)pts, (long)tc);
	}

	public void addAudioData(byte[] data, int framePosition, int frameSize)
	{
		long tc=0;
		int pts=0;
		synchronized(lock)
		{
			tc = audioTC;
			pts = (int)audioSize;
		}
		recordReceiver.addAudioData(data, framePosition, frameSize, (int)pts, (long)tc);
	}

	public int getAudioMissing()
	{
		int t;
		synchronized(lock)
		{
			t = (int)audioSize;
		}
		return recordReceiver.getAudioMissing(t);
	}

	public int getVideoMissing()
	{
		int t;
		synchronized(lock)
		{
			t = (int)videoSize;
		}
		return recordReceiver.getVideoMissing(t);
	}

	public int getDataMissing()
	{
		int t;
		synchronized(lock)
		{
			t = (int)dataSize;
		}
		return recordReceiver.getDataMissing(t);
	}

	public void publish()
	{
		// The receiver publishes first, and only then does the base reset clear the stream's
		// counters.
		recordReceiver.publish();
		super.reset();
	}

	public boolean play()
	{
		return false;
	}

	public void trim()
	{
	}

	public void resetNoLookup()
	{
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if(!isPlay())
			recordReceiver.updateLoggingValues();
	}

	public double length()
	{
		double d = 0;
		// During playback the base stream's own length applies; while publishing, the receiver's
		// recorded length is reported instead.
		if(isPlay())
			d = super.length();
		else
			d = recordReceiver.length();
		return d;
	}

	public long size()
	{
		long size=0;
		if(isPlay())
			size = super.size();
		else
			size = recordReceiver.size();
		return size;
	}

	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}

	public void stopPublishing()
	{
		recordReceiver.stopPublishing();
	}
	
	public void setVersionFile(boolean isVersionFile)
	{
		recordReceiver.setVersionFile(isVersionFile);
	}
	
	public void startAudioPacket()
	{
		recordReceiver.startAudioPacket();
	}
	
	public void startVideoPacket()
	{
		recordReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		recordReceiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		recordReceiver.setVideoCodecId(videoCodecId);
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		recordReceiver.setAudioCodecId(audioCodecId);
	}
}
