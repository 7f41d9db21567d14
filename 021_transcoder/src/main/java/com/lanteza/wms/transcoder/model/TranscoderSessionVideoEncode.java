/*
 * Holds the settings and state of one encoded video output: size, frame rate, frame-skip count,
 * key-frames-only mode, codec info and a setup flag. It also tells registered encoder listeners
 * before and after each frame is encoded. The accessors synchronize on a replaceable lock object,
 * while the listener set uses its own monitor, just as in TranscoderSessionVideo.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TranscoderSessionVideoEncode
{
	private String name = null;	
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;	
	
	/**
	 * Replaceable through setLock, so this encode can share a monitor with other objects. Each
	 * accessor locks whatever object the field holds at the moment of the call.
	 */
	private Object lock=new Object();
	private int skipFrameCount = 0;
	private boolean keyFramesOnly = false;
	private int framesSkipped = 0;	
	private MediaCodecInfoVideo codecInfo = null;
	
	private boolean setup = false;

	/**
	 * Guarded by its own monitor, so setLock has no effect on listener registration.
	 */
	private Set<ITranscoderVideoEncoderNotify> frameListeners = new HashSet<ITranscoderVideoEncoderNotify>();
	
	public void addFrameListener(ITranscoderVideoEncoderNotify frameListener)
	{
		synchronized(frameListeners)
		{
			frameListeners.add(frameListener);
		}
	}
	
	public boolean removeFrameListener(ITranscoderVideoEncoderNotify frameListener)
	{
		synchronized(frameListeners)
		{
			return frameListeners.remove(frameListener);
		}
	}

	/**
	 * Returns null when no listener is registered, and a copy otherwise, so callbacks may change
	 * the set while the loop runs.
	 */
	private final List<ITranscoderVideoEncoderNotify> copyFrameListeners()
	{
		List<ITranscoderVideoEncoderNotify> listeners=null;
		synchronized(frameListeners)
		{
			if (frameListeners.size() > 0)
			{
				listeners = new ArrayList<ITranscoderVideoEncoderNotify>();
				listeners.addAll(frameListeners);
			}
		}

		return listeners;
		
	}	
	/**
	 * An exception from one listener is logged and does not stop the others or the caller.
	 */
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationStream, long frameNumber)
	{
		List<ITranscoderVideoEncoderNotify> listeners=copyFrameListeners();
		if (listeners != null)
		{
			for(ITranscoderVideoEncoderNotify listener : listeners)
			{
				try
				{
					listener.onBeforeEncodeFrame(this, destinationStream, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(Base64.startsWith(35 * 49, ""), e);
				}
			}
		}
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationStream, long frameNumber)
	{
		List<ITranscoderVideoEncoderNotify> listeners=copyFrameListeners();
		if (listeners != null)
		{
			for(ITranscoderVideoEncoderNotify listener : listeners)
			{
				try
				{
					listener.onAfterEncodeFrame(this, destinationStream, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(Base64.startsWith(60 - 17, ""), e);
				}
			}
		}
	}
	
	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}
	
	/**
	 * Threads already inside a synchronized block keep the old monitor, so replacing the lock only
	 * affects calls that start afterwards.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Not synchronized; name is set only in the constructor.
	 */
	public String getName()
	{
		return name;
	}


	public int getEncoderWidth()
	{
		synchronized(lock)
		{
			return encoderWidth;
		}
	}

	public void setEncoderWidth(int encoderWidth)
	{
		synchronized(lock)
		{
			this.encoderWidth = encoderWidth;
		}
	}

	public int getEncoderHeight()
	{
		synchronized(lock)
		{
			return encoderHeight;
		}
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized(lock)
		{
			this.encoderHeight = encoderHeight;
		}
	}

	public double getEncoderFrameRate()
	{
		synchronized(lock)
		{
			return encoderFrameRate;
		}
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized(lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}
	}

	
	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized(lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized(lock)
		{
			return keyFramesOnly;
		}
	}

	public void setKeyFramesOnly(boolean keyFramesOnly)
	{
		synchronized(lock)
		{
			this.keyFramesOnly = keyFramesOnly;
		}
	}

	public int getFramesSkipped()
	{
		synchronized(lock)
		{
			return framesSkipped;
		}
	}

	public void setFramesSkipped(int framesSkipped)
	{
		synchronized(lock)
		{
			this.framesSkipped = framesSkipped;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public boolean isSetup()
	{
		synchronized(lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}
	
}
