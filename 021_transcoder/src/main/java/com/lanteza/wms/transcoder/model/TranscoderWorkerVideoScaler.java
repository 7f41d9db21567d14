/*
 * Moves each decoded video frame into the encoder buffers through native calls, first applying
 * pending overlay, destination-rectangle and padding changes. addDecodedFrame and
 * markEncoderFrameDone update the session video under its lock and then call runIfNeeded. run
 * loops, pairing the next free encoder slot with a queued decoded frame. It scales that frame
 * either in one native call or by submitting one ParallelRunner per true video encode to the vhost
 * handler pool and waiting for all of them. Afterwards it serves pending frame grabs, advances the
 * decoder and encoder counters, and hands the frame to every non-pass-through encoder worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;	
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	/**
	 * Count of real encodes; decides in init whether parallel runners are built and how many.
	 */
	private int trueVideoEncodeCount = 0;
	/**
	 * Consulted in init and again on every frame in run, which picks the parallel or the
	 * single-call path from it.
	 */
	private boolean multiThreadScaler = true;

	private ThreadPool threadPool = null;

	/**
	 * Guards pendingRunners, the number of runners not yet finished with the current frame.
	 */
	private Object runLock = new Object();
	private int pendingRunners = 0;
	/**
	 * One instance per encode index, reused for every frame; run overwrites decodedFrame and
	 * encoderFrameIndex before each submission.
	 */
	class ParallelRunner implements Runnable
	{
		int index = -1;
		TranscoderDecodedFrame decodedFrame = null;
		long encoderFrameIndex = 0;
		
		public ParallelRunner(int index)
		{
			this.index = index;
		}
		public void run()
		{        
			try
	    	{
    			// Slot indices wrap modulo the buffer totals; for example decoderNextFrame 10 with
    			// 4 decoder frames reads slot 2.
    			nativeSession.videoDecoderTransferFrameSingle(nativeObj, decodedFrame.decoderNextFrame%sessionVideo.getDecoderTotalFrames(),
    					encoderFrameIndex%sessionVideo.getEncoderTotalFrames(), index);
    				
    			doNativeLogging();
        	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error(JSON.endsWith("", 11 * 3)+getContextStr()+Base64.startsWith(102 - 45, ""),e);
	    	}

			// The decrement runs even after an exception, so the waiting loop in run still ends.
			synchronized(runLock)
			{
				pendingRunners--;
				runLock.notify();
			}
		}
		
	}
	
	private ParallelRunner[] parallelRunners = null;
	
	
	public TranscoderWorkerVideoScaler()
	{
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamSourceVideo sourceVideo)
	{
		this.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		// Uses the session video's lock, so state kept here and in sessionVideo is guarded by one
		// monitor.
		this.lock = sessionVideo.getLock();

		
		this.sourceVideo = sourceVideo;
		
		videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();

		trueVideoEncodeCount = liveStreamTranscoder.getTranscodingStream().getCountOfTrueVideoEncodes();
		// Runners are built only for more than one true encode; for example, 3 encodes give
		// runners with indices 0, 1 and 2.
		if (multiThreadScaler && trueVideoEncodeCount > 1)
		{
			threadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
			parallelRunners = new ParallelRunner[trueVideoEncodeCount];
			
			for(int i=0;i<parallelRunners.length;i++)
			{
				parallelRunners[i] = new ParallelRunner(i);
			}
	
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).info(JSON.endsWith("", 72 - 6)+this.getContextStr()+JSON.endsWith("", 33 * 51)+trueVideoEncodeCount);
		}
	}

	public void addDecodedFrame(TranscoderDecodedFrame frame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(frame);
			runIfNeeded();
		}
	}
	
	public void markEncoderFrameDone(long frameIndex)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(frameIndex);
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return sessionVideo.isScalerWorkWaiting();
		}
	}

	@Override
	public void run()
	{			
		int cycleCount = 0;
		while(true)
		{
        	try
        	{
				TranscoderDecodedFrame decodedFrame = null;
				long encoderNextFrame = -1;
				synchronized(lock)
				{
	
					// Stopping after maxCycleCount frames bounds one run; isRunning is cleared
					// before runIfNeeded so that call sees the worker as stopped.
					if (!active || cycleCount>maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				
					// A negative value means no free encoder slot; it is checked before popping so
					// a decoded frame is not removed without a slot.
					encoderNextFrame = sessionVideo.getEncoderNextFrame();
					if (encoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
		
					decodedFrame = sessionVideo.popScalerDecodedFrame();
					if (decodedFrame == null)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}

					cycleCount++;
				}				
				
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo,frameCount);
				
				if (sourceVideo.isOverlayAvailable())
				{
					// A null entry clears overlay slot key, disabled or not-ready frames leave the
					// slot unchanged, and a transparent frame clears the slot.
					Map<Integer,TranscoderVideoOverlayFrame> pendingOverlays = sourceVideo.getAndClearPendingOverlays();
					Set<Integer> pendingKeys = pendingOverlays.keySet();
					
					for(int key:pendingKeys)
					{
						TranscoderVideoOverlayFrame frame = pendingOverlays.get(key);
						if (frame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, key,null);
							continue;
						}
						
						if (!frame.isEnabled())
							continue;
						
						TranscoderNativeVideoFrame videoFrame = frame.getVideoFrame();
						if (!videoFrame.a())
							continue;
							
						// overlays smaller than 4 pixels in any dimension are skipped
						if (videoFrame.getWidth() < 4 || videoFrame.getDstWidth() < 4 || videoFrame.getHeight() < 4 || videoFrame.getDstHeight() < 4 )
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.endsWith("", 57 - 5)+getContextStr()+""+Base64.startsWith(1309 / 217, "")+JSON.endsWith("", 779 / 254)+videoFrame.getWidth()+""+videoFrame.getHeight()+Base64.startsWith(-50 - 23, "")+videoFrame.getDstWidth()+""+videoFrame.getDstHeight());						
							continue;
						}
						
						boolean deleteOverlay = frame.isTransparent();	
						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, key,deleteOverlay?null:videoFrame);
					}
				}
				
				List<TranscoderStreamDestination> destinations = liveStreamTranscoder.getTranscodingStream().getDestinations();
				for(TranscoderStreamDestination destination : destinations)
				{
					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					// A negative frame-size index marks a destination without its own encoder
					// buffer, so it is skipped.
					long encoderIndex = destinationVideo.getFrameSizeIndex();
					if (encoderIndex < 0)
						continue;

					if (destinationVideo.checkAndClearDidDstRectChange())
					{
						// The int rectangle is widened to long[4] for the native call, and a null
						// rectangle is passed on as null; the copy reads four entries, so a
						// non-null rectangle needs at least four.
						int dstRect[] = destinationVideo.getDstRect();
						long dstRectLong[] = null;
						if (dstRect != null)
						{
							dstRectLong = new long[4];
							for(int i=0;i<4;i++)
							{
								dstRectLong[i] = dstRect[i];
							}
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, encoderIndex,dstRectLong);
					}
					
					if (destinationVideo.checkAndClearDidPaddingChange())
					{
						int padding[] = destinationVideo.getPadding();
						long paddingLong[] = null;
						if (padding != null)
						{
							paddingLong = new long[4];
							for(int i=0;i<4;i++)
							{
								paddingLong[i] = padding[i];
							}
						}
						
						nativeSession.videoEncoderBufferSetPadding(nativeObj, encoderIndex, paddingLong);
					}
					
					if (destinationVideo.isOverlayAvailable())
					{
						Map<Integer,TranscoderVideoOverlayFrame> pendingOverlays = destinationVideo.getAndClearPendingOverlays();
						Set<Integer> pendingKeys = pendingOverlays.keySet();
						
						for(int key:pendingKeys)
						{
							TranscoderVideoOverlayFrame frame = pendingOverlays.get(key);
							if (frame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderIndex, key, null);
								continue;
							}
							
							if (!frame.isEnabled())
								continue;
							
							TranscoderNativeVideoFrame videoFrame = frame.getVideoFrame();
							if (!videoFrame.a())
								continue;
								
							if (videoFrame.getWidth() < 4 || videoFrame.getDstWidth() < 4 || videoFrame.getHeight() < 4 || videoFrame.getDstHeight() < 4 )
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.endsWith("", 82 + 12)+getContextStr()+Base64.startsWith(601 / 110, "")+videoFrame.getWidth()+""+videoFrame.getHeight()+Base64.startsWith(33 * 25, "")+videoFrame.getDstWidth()+""+videoFrame.getDstHeight());						
								continue;
							}
							
							boolean deleteOverlay = frame.isTransparent();	
							// Same overlay rules as for the source, but applied to this
							// destination's encoder buffer.
							nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderIndex, key,deleteOverlay?null:videoFrame);
						}
					}
				}

			
				if (multiThreadScaler)
				{
					synchronized(runLock)
					{
						// The count is set before any runner is submitted, so an early finisher
						// cannot decrement a stale value.
						pendingRunners = parallelRunners.length;
					}
					for(int i=0;i<parallelRunners.length;i++)
					{
						// Every runner gets the same frame and encoder slot and differs only by
						// its own index.
						parallelRunners[i].encoderFrameIndex = encoderNextFrame;
						parallelRunners[i].decodedFrame = decodedFrame;
						threadPool.execute(parallelRunners[i]);
					}
					// wait until every parallel runner has finished this frame
					while(true)
					{
						synchronized(runLock)
						{
							if (pendingRunners <=0)
								break;
							// Because the count is rechecked under runLock before each wait, a
							// notify sent before waiting, or a spurious wakeup, cannot stall the
							// loop.
							runLock.wait();
						}
					}
				}
				else
				{
			    	try
			    	{
		    			// The single-thread path transfers the frame for all encodes in one native
		    			// call.
		    			nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame%sessionVideo.getDecoderTotalFrames(),
		    					encoderNextFrame%sessionVideo.getEncoderTotalFrames());
		    				
		    			doNativeLogging();
		        	}
			    	catch(Exception e)
			    	{
			    		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 59 * 63)+getContextStr()+Base64.startsWith(58 - 44, ""),e);
			    	}
				}
				
				if (sourceVideo.isFrameGrabAvailable())
				{
					// Each grab reads the same decoder slot just scaled, and it is handed to a
					// pool runner only when the native call filled bytes.
					List<TranscoderFrameGrabHolder> holders = sourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder holder : holders)
					{
						TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
						frame.setWidth(holder.width);
						frame.setHeight(holder.height);
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame%sessionVideo.getDecoderTotalFrames(), frame);
						
						if (frame.bytes != null)
						{
							TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(holder,frame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
						}
					}
				}

				sessionVideo.notifyOnAfterScaleFrame(sourceVideo,frameCount);
				
				frameCount++;

				synchronized(lock)
				{
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();

					int doneCount = 0;
					for(TranscoderWorkerVideoEncoder workerVideoEncoder : videoEncoderWorkers)
					{
						// Pass-through encoders neither receive the frame nor count toward
						// doneCount.
						if (workerVideoEncoder.isPassThrough())
							continue;
						
						doneCount++;
						// Every encoder receives the same decodedFrame object, carrying the
						// encoder slot it was scaled into.
						decodedFrame.encoderNextFrame = encoderNextFrame;
						workerVideoEncoder.preprocessEncoderFrame(decodedFrame);
						workerVideoEncoder.addEncoderFrame(decodedFrame);
					}
					
					if (doneCount>0)
					{
						// With two encoding workers and one pass-through, the slot is recorded
						// with a count of 2.
						sessionVideo.addEncoderFrameCounter(encoderNextFrame,doneCount);
					}
				}
			}
        	catch(Exception e)
        	{
        		// The frame is logged and skipped, and the loop continues with the next cycle; if
        		// the failure happens before the final locked block, the counters are not
        		// advanced.
        		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.startsWith(11 * 23, "")+getContextStr()+JSON.endsWith("", 435 / 130),e);
        	}
        	
		}

	}

	public boolean isMultiThreadScaler() {
		return multiThreadScaler;
	}

	public void setMultiThreadScaler(boolean multiThreadScaler) {
		this.multiThreadScaler = multiThreadScaler;
	}

}
