/*
 * Holds the video decoder settings and is the shared store between callers that add overlays,
 * frame grabs and per-frame info and the decoding side that takes them. Overlay changes and frame
 * grabs build up until a getAndClear method hands over a copy and empties the store in one locked
 * step. Frame info is stored by timecode, and trimFrameInfo drops the oldest entries beyond
 * frameInfoMax. The lock field guards those collections, while logStop uses the object's monitor
 * instead.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * How the incoming video is decoded, the overlays laid on the decoded picture, the frame grabs
 * (thumbnails) waiting for the next decoded picture, and what each source frame carries besides
 * its picture (kept by timecode for the encoders; the last frameInfoMax frames, a source
 * property, 100 by default). The source property logDecodingParameters logs the decoder's
 * parameters.
 */
public class TranscoderStreamSourceVideo implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	/**
	 * Guards overlayImages, pendingOverlays, frameGrabs and frameInfos; the other fields are not
	 * guarded by it.
	 */
	private Object lock = new Object();
	private int implementation = TranscoderStream.DECODING_VIDEO_IMPLEMENTATION_DEFAULT;
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int gpuID = -1;
	private boolean deinterlace = false;
	private boolean logDecodingParameters = false;
	private boolean logStop = false;
	private int frameInfoMax = 100;
	/**
	 * getEncodingParameters returns this map itself, so callers edit it in place.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Overlay changes not yet taken by the decoding side; a null value marks an id to be cleared.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private TreeMap<Long, TranscoderVideoFrameInfo> frameInfos = new TreeMap<Long, TranscoderVideoFrameInfo>();

	public void init(WMSProperties properties)
	{
		logDecodingParameters = properties.getPropertyBoolean("logDecodingParameters", logDecodingParameters);
		// Set from the source properties through TranscoderStreamSource.init; 100 stays when the
		// property is absent.
		frameInfoMax = properties.getPropertyInt("frameInfoMax", frameInfoMax);
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuID;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	@Override
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			overlayImages.put(Integer.valueOf(id), overlayFrame);
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		synchronized (lock)
		{
			// An empty store yields null rather than an empty map, so callers must check for null.
			if (overlayImages.size() <= 0)
				return null;
			return new HashMap<Integer, TranscoderVideoOverlayFrame>(overlayImages);
		}
	}

	@Override
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			pendingOverlays.put(Integer.valueOf(overlayId), overlayFrame);
		}
	}

	@Override
	public void clearOverlay(int overlayId)
	{
		synchronized (lock)
		{
			// Stores null instead of removing the id, so the clear itself is pending and
			// isOverlayAvailable reports it; a later addOverlay for the same id before the drain
			// overrides it.
			pendingOverlays.put(Integer.valueOf(overlayId), null);
		}
	}

	@Override
	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return pendingOverlays.size() > 0;
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		synchronized (lock)
		{
			// Copy and clear happen under one lock hold, so an overlay added at the same time
			// lands in either this batch or the next, never in neither.
			Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>(pendingOverlays);
			pendingOverlays.clear();
			return overlays;
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrab)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrab));
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrab, int width, int height)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrab, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		synchronized (lock)
		{
			List<TranscoderFrameGrabHolder> grabs = new ArrayList<TranscoderFrameGrabHolder>(frameGrabs);
			frameGrabs.clear();
			return grabs;
		}
	}

	public void putFrameInfo(long timecode, TranscoderVideoFrameInfo frameInfo)
	{
		synchronized (lock)
		{
			// A second frame with the same timecode replaces the first.
			frameInfos.put(Long.valueOf(timecode), frameInfo);
		}
	}

	public TranscoderVideoFrameInfo getFrameInfo(long timecode)
	{
		synchronized (lock)
		{
			// Null if nothing was stored for that timecode or it was already trimmed.
			return frameInfos.get(Long.valueOf(timecode));
		}
	}

	public void trimFrameInfo()
	{
		synchronized (lock)
		{
			// The TreeMap keeps timecodes sorted, so pollFirstEntry drops the lowest; with
			// frameInfoMax 100 and 103 entries the three oldest go. A frameInfoMax of 0 or less
			// empties the map.
			while (frameInfos.size() > frameInfoMax)
				frameInfos.pollFirstEntry();
		}
	}

	@Override
	public String toString()
	{
		return "{TranscoderStreamSourceVideo: implementation:" + implementation + " fourcc:" + fourcc + " deinterlace:" + deinterlace + "}";
	}
}
