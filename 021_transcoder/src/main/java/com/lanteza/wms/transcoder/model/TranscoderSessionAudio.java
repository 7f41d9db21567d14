/*
 * Tracks the audio side of a transcoding session: a bounded queue of packets for the decoder, the
 * decoder's settings, encode sessions keyed by id, and counters that limit how far decoding runs
 * ahead of encoding. sentFrames counts frames the decoder has handed on, and currentFrame counts
 * frames the encoders have finished. totalFrames is how many frames may be outstanding at once.
 * All fields are guarded by one lock, which getLock exposes so callers can combine several calls
 * atomically.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionAudio
{
	public static final int AUDIO_SEND_ALL = 0;
	public static final int AUDIO_SEND_NONE = 255;

	class EncoderFrameHolder
	{
		long frame = 0;
		int remaining = 0;
	}
	
	private Object lock = new Object();
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;
	private List<TranscoderAMFPacketHolder> packetQueue = new LinkedList<TranscoderAMFPacketHolder>();
	private long currentFrame = 0;
	private long sentFrames = 0;
	/**
	 * The default of 1 allows a single frame in flight until setDecoderTotalFrames changes it.
	 */
	private long totalFrames = 1;
	private int decoderCodec = -1;
	private int decoderFilter = AUDIO_SEND_ALL;

	private TranscoderSession session = null;
	private Map<Long, EncoderFrameHolder> encoderFrames = new HashMap<Long, EncoderFrameHolder>();
	private boolean overflowLogged = false;

	/**
	 * addEncodeSession replaces any existing encode with the same id.
	 */
	private Map<String, TranscoderSessionAudioEncode> encodes = new HashMap<String, TranscoderSessionAudioEncode>();
	
	public TranscoderSessionAudio(TranscoderSession session)
	{
		this.session = session;
	}

	public TranscoderSessionAudioEncode addEncodeSession(String uniqueId)
	{
		TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode(uniqueId);
		synchronized(lock)
		{
			encodes.put(uniqueId, encode);
		}
		return encode;
	}

	public TranscoderSessionAudioEncode getEncode(String uniqueId)
	{
		TranscoderSessionAudioEncode encode = null;
		synchronized(lock)
		{
			encode = encodes.get(uniqueId);
		}
		return encode;
	}
	
	/**
	 * Returns a new list, so callers can iterate it without holding the lock.
	 */
	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		List<TranscoderSessionAudioEncode> ret = new ArrayList<TranscoderSessionAudioEncode>();
		synchronized(lock)
		{
			ret.addAll(encodes.values());
		}
		return ret;
	}

	public Object getLock()
	{
		return lock;
	}

  public TranscoderAMFPacketHolder popPacket()
  {
    synchronized (lock)
    {
      if (packetQueue.size() > 0)
        return packetQueue.remove(0);
    }
    return null;
  }

  /**
   * Drops the packet when the queue already holds the session's maximum. The warning is logged
   * once per overflow, and the first packet accepted afterwards logs a message with the queue
   * size.
   */
  public void addPacket(TranscoderAMFPacketHolder packetHolder)
  {
  	synchronized (lock)
  	{
  		int packetCount = packetQueue.size();
      if (packetCount < session.getMaxPacketsWaiting())
      {
      	if (overflowLogged)
      	{
      		WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).info(Base64.startsWith(5 * 11, "") + session.getContextStr()  + JSON.endsWith("", 53 - -16) + packetCount);
      	}
      	overflowLogged = false;
      	packetQueue.add(packetHolder);
      }
      else
      {
      	if (!overflowLogged)
      	{
      		WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).warn(JSON.endsWith("", 47 - 63) + session.getContextStr()  + JSON.endsWith("", 1665 / 250) + packetCount + JSON.endsWith("", 333 / 69) + session.getMaxPacketsWaiting());
      	}
      	overflowLogged = true;
      }
  	}
  }

  public TranscoderAMFPacketHolder peekPacket()
  {
  	TranscoderAMFPacketHolder ret = null;
  	synchronized(lock)
  	{
  		if (packetQueue.size() > 0)
  		{
  			ret = packetQueue.get(0);
  		}
  	}
  	return ret;
  }

  public int getPacketCount()
  {
  	synchronized(lock)
  	{
  		return packetQueue.size();
   	}
  }

  public long getDecoderTotalFrames()
	{
	  synchronized(lock)
	  {
	  	return totalFrames;
	  }
	}

  /**
   * Returns the next frame number to send, or -1 when the window is full. Example: with
   * totalFrames 2, sentFrames 7 and currentFrame 5, 7-5 = 2 is not below 2, so it returns -1 until
   * an encoder finishes a frame.
   */
  public long getDecoderNextFrame()
	{
	  synchronized(lock)
	  {
	  	if (sentFrames-currentFrame >= totalFrames)
	  		return -1;
	  	else
	  		return sentFrames;
	  }
	}

  /**
   * True only when a packet is queued and the window test used by getDecoderNextFrame has room.
   */
  public boolean isDecoderWorkWaiting()
  {
		synchronized(lock)
    {
    	return (packetQueue.size() > 0 && sentFrames-currentFrame < totalFrames);
    }
  }

  public long getDecoderCurrentFrame()
	{
	  synchronized(lock)
	  {
	  	return currentFrame;
	  }
	}

	public void setDecoderCurrentFrame(long frame)
	{
	  synchronized(lock)
	  {
	  	currentFrame = frame;
	  }
	}

	public long incDecoderCurrentFrame()
	{
	  synchronized(lock)
	  {
	  	return ++currentFrame;
	  }
	}

	/**
	 * Advances the finished count by one without consulting any per-frame counter.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			currentFrame++;
		}
	}
	
	/**
	 * Counts one encoder finishing a frame registered by addEncoderFrameCounter. When the
	 * remaining count reaches zero, the finished count advances and the entry is removed. A frame
	 * that was never registered, or was already finished, is ignored.
	 */
	public void markEncoderFrameDone(long frame)
	{
		Long lFrameNumber = new Long(frame);
		synchronized(lock)
		{
			EncoderFrameHolder encoderHolder = encoderFrames.get(lFrameNumber);
			if (encoderHolder != null)
			{
				encoderHolder.remaining--;
				if (encoderHolder.remaining <= 0)
				{
					currentFrame++;
					encoderFrames.remove(lFrameNumber);
				}
			}
		}
	}
	
	
	public int getDecoderCodec()
	{
	  synchronized(lock)
	  {
	  	return decoderCodec;
	  }
	}

	public void setDecoderCodec(int decoderCodec)
	{
	  synchronized(lock)
	  {
	  	this.decoderCodec = decoderCodec;
	  }
	}

	public MediaCodecInfoAudio getCodecInfo() {
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo) {
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderTotalFrames(long totalFrames)
	{
	  synchronized(lock)
	  {
	  	this.totalFrames = totalFrames;
	  }
	}
	
	public void setEncoderCount(int encoderCount)
	{
	  synchronized(lock)
	  {
	  	this.encoderCount = encoderCount;
	   }
	}

	public int getEncoderCount()
	{
	  synchronized(lock)
	  {
	  	return encoderCount;
	   }
	}

  public void setDecoderAudioInfo(int channels, int sampleRate)
  {
	  synchronized(lock)
	  {
	  	this.decoderChannels = channels;
	  	this.decoderSampleRate = sampleRate;
	  }
  }

	public int getDecoderChannels()
	{
	  synchronized(lock)
	  {
	  	return decoderChannels;
	  }
	}

	public int getDecoderSampleRate()
	{
	  synchronized(lock)
	  {
	  	return decoderSampleRate;
	  }
	}
	
  public long incDecoderSentFrames()
	{
	  synchronized(lock)
	  {
	  	return ++sentFrames;
	  }
	}

  /**
   * Must precede markEncoderFrameDone for that frame. Registering the same frame again resets its
   * remaining count.
   */
  public void addEncoderFrameCounter(long frame, int count)
  {
  	synchronized(lock)
  	{
  		EncoderFrameHolder frameHolder = new EncoderFrameHolder();
  		frameHolder.frame = frame;
  		frameHolder.remaining = count;
  		encoderFrames.put(new Long(frame), frameHolder);
  	}
  }

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int audioValue)
	{
	  synchronized(lock)
	  {
	  	this.decoderFilter = audioValue;
	  }
	}
	
}
