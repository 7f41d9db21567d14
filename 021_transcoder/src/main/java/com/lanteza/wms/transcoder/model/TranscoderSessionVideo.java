/*
 * Holds the shared video state of one transcoder session and coordinates its decode, scale and
 * encode stages. Incoming packets wait in a bounded queue until the decoder takes them. Decoded
 * frames wait in a list for the scaler. Sent/current/total counter pairs form sliding windows that
 * cap how many frames each stage may have in flight. Almost every field is guarded by the single
 * lock object, which getLock exposes. Frame listeners are kept in their own set under its own
 * monitor and are called on snapshots.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSessionVideo
{
	/**
	 * Decoder filter modes for setDecoderFilter; a change from VIDEO_SEND_KEY or VIDEO_SEND_NONE
	 * back to VIDEO_SEND_ALL forces waitForKeyFrame.
	 */
	public static final int VIDEO_SEND_ALL = 0;
	public static final int	VIDEO_SEND_KEY = 1;
	public static final int	VIDEO_SEND_NONE = 255;

	/**
	 * Counts how many encodes still have to finish one frame; markEncoderFrameDone decrements
	 * pendingCount and retires the frame at zero.
	 */
	class EncoderFrameHolder
	{
		long frameNumber = 0;
		int pendingCount = 0;
	}



	/**
	 * Monitor for all mutable state except frameListeners, so a caller holding getLock() can run
	 * several accessor calls as one atomic step.
	 */
	private Object lock=new Object();
	
	// codec config
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoVideo codecInfo = null;
	private ICodecConfigInfoVideo decoderConfigInfo = null;

	
	// packet processing
	private List<TranscoderAMFPacketHolder> amfPackets = new LinkedList<TranscoderAMFPacketHolder>();
	private boolean packetInProcess = false;

	// decoder
	private long decoderCurrentFrame = 0;
	/**
	 * decoderSentFrames minus decoderCurrentFrame is the number of frames in the decoder; it may
	 * not reach decoderTotalFrames, which starts at 1 so that by default only one frame is in
	 * flight.
	 */
	private long decoderSentFrames = 0;
	private long decoderTotalFrames = 1;
	private int decoderCodec = -1;

	// scaler
	private List<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();

	// encoder
	private Map<Long, EncoderFrameHolder> encoderFrameCounters = new HashMap<Long, EncoderFrameHolder>();
	/**
	 * The encoder window follows the same rule: encoderSentFrames minus encoderCurrentFrame must
	 * stay below encoderTotalFrames.
	 */
	private long encoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	private long encoderTotalFrames = 1;
	
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;
	private int decoderFilter = 0;
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = true;

	/**
	 * Set while addPacket is dropping packets, so the warning and the recovery message are each
	 * logged once per overflow run rather than once per packet.
	 */
	private boolean packetQueueFull=false;
	
	private TranscoderSession session = null;

	private Map<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder> encoderFrameSizes = new HashMap<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodeSessions = new HashMap<String, TranscoderSessionVideoEncode>();
	
	/**
	 * Guarded by its own monitor rather than lock, so registering a listener never waits on frame
	 * processing.
	 */
	private Set<ITranscoderVideoDecoderNotify> frameListeners = new HashSet<ITranscoderVideoDecoderNotify>();
	
	public TranscoderSessionVideo(TranscoderSession session)
	{
		this.session = session;
	}

	public void addFrameListener(ITranscoderVideoDecoderNotify frameListener)
	{
		synchronized(frameListeners)
		{
			frameListeners.add(frameListener);
		}
	}
	
	public boolean removeFrameListener(ITranscoderVideoDecoderNotify frameListener)
	{
		synchronized(frameListeners)
		{
			return frameListeners.remove(frameListener);
		}
	}

	/**
	 * Returns null instead of an empty list when nobody is registered, which spares an allocation
	 * on every frame; callers must check for null. The copy lets listeners add or remove
	 * themselves during a callback without a ConcurrentModificationException.
	 */
	private final List<ITranscoderVideoDecoderNotify> copyFrameListeners()
	{
		List<ITranscoderVideoDecoderNotify> listeners=null;
		synchronized(frameListeners)
		{
			if (frameListeners.size() > 0)
			{
				listeners = new ArrayList<ITranscoderVideoDecoderNotify>();
				listeners.addAll(frameListeners);
			}
		}

		return listeners;
		
	}	
	/**
	 * Calls each listener on the snapshot; an exception from one listener is logged and the rest
	 * are still called.
	 */
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo decoderStream, long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> listeners=copyFrameListeners();
		if (listeners != null)
		{
			for(ITranscoderVideoDecoderNotify listener : listeners)
			{
				try
				{
					listener.onBeforeDecodeFrame(this, decoderStream, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.startsWith(44 - -38, ""), e);
				}
			}
		}
	}
	
	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo decoderStream, long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> listeners=copyFrameListeners();
		if (listeners != null)
		{
			for(ITranscoderVideoDecoderNotify listener : listeners)
			{
				try
				{
					listener.onAfterDecodeFrame(this, decoderStream, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.startsWith(10 - 50, ""), e);
				}
			}
		}
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo decoderStream, long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> listeners=copyFrameListeners();
		if (listeners != null)
		{
			for(ITranscoderVideoDecoderNotify listener : listeners)
			{
				try
				{
					listener.onBeforeScaleFrame(this, decoderStream, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(JSON.endsWith("", 7 * 31), e);
				}
			}
		}
	}
	
	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo decoderStream, long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> listeners=copyFrameListeners();
		if (listeners != null)
		{
			for(ITranscoderVideoDecoderNotify listener : listeners)
			{
				try
				{
					listener.onAfterScaleFrame(this, decoderStream, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.startsWith(69 + 113, ""), e);
				}
			}
		}
	}

	
	/**
	 * The session is built outside the lock; an existing entry with the same encodeID is replaced,
	 * not merged.
	 */
	public TranscoderSessionVideoEncode addEncodeSession(String encodeID)
	{
		TranscoderSessionVideoEncode encodeSession = new TranscoderSessionVideoEncode(encodeID);
		synchronized(lock)
		{
			encodeSessions.put(encodeID, encodeSession);
		}
		return encodeSession;
	}
	
	public TranscoderSessionVideoEncode getEncode(String encodeID)
	{
		synchronized(lock)
		{
			return encodeSessions.get(encodeID);
		}
	}

	/**
	 * Returns a copy so callers can iterate while other threads add sessions.
	 */
	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		List<TranscoderSessionVideoEncode> encodesCopy = new ArrayList<TranscoderSessionVideoEncode>();
		synchronized(lock)
		{
			encodesCopy.addAll(encodeSessions.values());
		}
		return encodesCopy;
	}

	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Registers how many encodes must report a frame before it counts as encoded; a second call
	 * with the same frameNumber replaces the earlier holder and its count.
	 */
	public void addEncoderFrameCounter(long frameNumber, int pendingCount)
	{
		synchronized(lock)
		{
			EncoderFrameHolder encoderFrameHolder = new EncoderFrameHolder();
			encoderFrameHolder.frameNumber = frameNumber;
			encoderFrameHolder.pendingCount = pendingCount;
			
			encoderFrameCounters.put(new Long(frameNumber), encoderFrameHolder);
		}
	}

	/**
	 * Increments decoderCurrentFrame, not an encoder counter, which frees one slot in the decoder
	 * window used by getDecoderNextFrame and isDecoderWorkWaiting.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			decoderCurrentFrame++;
		}
	}
	
	/**
	 * Example: after addEncoderFrameCounter(7, 3), the first two calls with 7 only lower the
	 * count, and the third advances encoderCurrentFrame and drops the entry. Unknown frame numbers
	 * are ignored, so extra calls after removal do nothing.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		Long frameNumberLong = new Long(frameNumber);
		synchronized(lock)
		{
			EncoderFrameHolder encoderFrameHolder = encoderFrameCounters.get(frameNumberLong);
			if (encoderFrameHolder != null)
			{
				encoderFrameHolder.pendingCount--;
				if (encoderFrameHolder.pendingCount <= 0)
				{
					encoderCurrentFrame++;
					encoderFrameCounters.remove(frameNumberLong);
				}
			}
		}
	}

	/**
	 * Takes frames in FIFO order; returns null when the list is empty.
	 */
	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		TranscoderDecodedFrame decodedFrame = null;
		synchronized(lock)
		{
			if (scalerDecodedFrames.size() > 0)
			{
				decodedFrame = scalerDecodedFrames.remove(0);
			}
		}
		return decodedFrame;
	}
	
	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerDecodedFrames.add(decodedFrame);
		}
	}
	
	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		List<TranscoderVideoFrameSizeHolder> listCopy=new ArrayList<TranscoderVideoFrameSizeHolder>();
		synchronized(lock)
		{
			listCopy.addAll(encoderFrameSizes.values());
		}
		
		return listCopy;
	}
	
	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize encodeFrameSize)
	{
		synchronized(lock)
		{
			return encoderFrameSizes.get(encodeFrameSize);
		}
	}

	/**
	 * Replaces any existing holder for an equal frame size, so per-size state kept in the old
	 * holder is lost.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize encodeFrameSize)
	{
		synchronized(lock)
		{
			TranscoderVideoFrameSizeHolder fsh = new TranscoderVideoFrameSizeHolder(encodeFrameSize);
			encoderFrameSizes.put(encodeFrameSize, fsh);
		}
	}
	
	
	/**
	 * Returns the number the next decoded frame should get, or -1 when the window is full. With
	 * total 1, sent 5 and current 4, 5-4 >= 1 gives -1; after current reaches 5 the method returns
	 * 5.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			
			return decoderSentFrames;
		}
	}

	/**
	 * Same window rule as getDecoderNextFrame, applied to the encoder counters.
	 */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			if (encoderSentFrames - encoderCurrentFrame >= encoderTotalFrames)
				return -1;
		
			return encoderSentFrames;
		}
	}

	/**
	 * True only when a decoded frame is queued and the encoder window has room, so the scaler does
	 * not run ahead of the encoders.
	 */
	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			if (scalerDecodedFrames.size() > 0 && encoderSentFrames - encoderCurrentFrame < encoderTotalFrames)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// A packet already being decoded counts as pending work even when the queue is empty.
			if ((packetInProcess || amfPackets.size() > 0) && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Bounded by session.getMaxPacketsWaiting(); once the queue holds that many, new packets are
	 * dropped, not queued.
	 */
	public void addPacket(TranscoderAMFPacketHolder holder)
	{
		synchronized(lock)
		{
			int packetCount = amfPackets.size();
			if (packetCount < session.getMaxPacketsWaiting())
			{
				// Reaching here with the flag still set means the queue has drained after an
				// overflow, so recovery is logged once.
				if (packetQueueFull)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).info(JSON.endsWith("", -12 - -15) + session.getContextStr() + JSON.endsWith("", 25 * 31) + packetCount);

				packetQueueFull=false;
				amfPackets.add(holder);
			}
			else
			{
				// The warning is logged only on the first drop of a run; later drops are silent
				// until the queue has room again.
				if (!packetQueueFull)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).warn(JSON.endsWith("", 34 - -3) + session.getContextStr() + Base64.startsWith(809 / 198, "") + packetCount + JSON.endsWith("", 9 - 21) + session.getMaxPacketsWaiting());
				
				packetQueueFull=true;
			}
		}
	}
	/**
	 * Returns the head without removing it, or null when the queue is empty.
	 */
	public TranscoderAMFPacketHolder peekPacket()
	{
		TranscoderAMFPacketHolder result=null;
		synchronized(lock)
		{
			if (amfPackets.size() > 0)
			{
				result = amfPackets.get(0);
			}
		}
		
		return result;
	}
	
	/**
	 * The check and the removal happen under one lock, so two consumers cannot take the same
	 * packet.
	 */
	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			if (amfPackets.size() > 0)
			{
				return amfPackets.remove(0);
			}
			return null;
		}
	}
	
	public int getPacketCount()
	{
		synchronized(lock)
		{
			return amfPackets.size();
		}
	}

	
	public long getDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return decoderCurrentFrame;
		}
	}


	public void setDecoderCurrentFrame(long decoderCurrentFrame)
	{
		synchronized(lock)
		{
			this.decoderCurrentFrame = decoderCurrentFrame;
		}
	}

	/**
	 * Pre-increment, so the returned value is the updated counter; the same holds for the other
	 * inc methods.
	 */
	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++this.decoderCurrentFrame;
		}
	}

	
	public long getDecoderSentFrames()
	{
		synchronized(lock)
		{
			return decoderSentFrames;
		}
	}

	public void setDecoderSentFrames(long decoderSentFrames)
	{
		synchronized(lock)
		{
			this.decoderSentFrames = decoderSentFrames;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			return ++this.decoderSentFrames;
		}
	}
	
	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}
	
	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getDecoderCodec()
	{
		synchronized(lock)
		{
			return decoderCodec;
		}
	}

	public void setDecoderCodec(int codec)
	{
		synchronized(lock)
		{
			this.decoderCodec = codec;
		}
	}

	public long getEncoderCurrentFrame()
	{
		synchronized(lock)
		{
			return encoderCurrentFrame;
		}
	}


	public void setEncoderCurrentFrame(long encoderCurrentFrame)
	{
		synchronized(lock)
		{
			this.encoderCurrentFrame = encoderCurrentFrame;
		}
	}

	public long incEncoderCurrentFrame()
	{
		synchronized(lock)
		{
			return ++this.encoderCurrentFrame;
		}
	}

	
	public long getEncoderSentFrames()
	{
		synchronized(lock)
		{
			return encoderSentFrames;
		}
	}

	public void setEncoderSentFrames(long encoderSentFrames)
	{
		synchronized(lock)
		{
			this.encoderSentFrames = encoderSentFrames;
		}
	}

	public long incEncoderSentFrames()
	{
		synchronized(lock)
		{
			return ++this.encoderSentFrames;
		}
	}
		
	public long getEncoderTotalFrames()
	{
		synchronized(lock)
		{
			return encoderTotalFrames;
		}
	}
	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		synchronized(lock)
		{
			this.encoderTotalFrames = encoderTotalFrames;
		}
	}

	public ICodecConfigInfoVideo getDecoderConfigInfo()
	{
		synchronized(lock)
		{
			return decoderConfigInfo;
		}
	}
	public void setDecoderConfigInfo(ICodecConfigInfoVideo decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}
	
	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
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

	public int getDecoderWidth()
	{
		synchronized(lock)
		{
			return decoderWidth;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized(lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public int getDecoderHeight()
	{
		synchronized(lock)
		{
			return decoderHeight;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized(lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized(lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	/**
	 * Only the move to VIDEO_SEND_ALL from VIDEO_SEND_KEY or VIDEO_SEND_NONE sets waitForKeyFrame;
	 * the flag is never cleared here, and other transitions leave it as it is.
	 */
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			if (decoderFilter == TranscoderSessionVideo.VIDEO_SEND_ALL
					&& (this.decoderFilter == TranscoderSessionVideo.VIDEO_SEND_KEY
							|| this.decoderFilter == TranscoderSessionVideo.VIDEO_SEND_NONE))
			{
				this.waitForKeyFrame = true;
			}
			this.decoderFilter = decoderFilter;
		}
	}
	
	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}
	
	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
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

	
}
