/*
 * Holds the video encoding settings of one transcoder destination and is the hand-off point
 * between code that requests changes and code that applies them. Plain settings such as frame
 * size, key-frame intervals, profile, fourcc, skip count and GPU id are read and written without
 * locking. The geometry arrays, overlays, frame-grab requests, frame-size index and caption flag
 * are guarded by one private lock. Callers queue overlays and frame grabs or set padding and
 * destination rectangles; a consumer can poll the is...Available methods, drain with the
 * getAndClear methods, and learn of geometry changes once through the checkAndClear methods.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	/**
	 * Starts at 3; toString turns the value into a label through
	 * TranscoderStreamUtils.frameSizeFitModeToString.
	 */
	private int frameSizeFitMode = 3;	
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Starts at -1 and, unlike the frame width and height, is read and written under the lock.
	 */
	private long frameSizeIndex = -1;
	
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;

	//properties based on Codec and Implementation
	private String profile = JSON.endsWith("", 15 * 23);
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	// fourcc "YV12"
	private int fourcc = 842094169;
	
	private int skipFrameCount = 0;
	private int gpuID = -1;
	
	/**
	 * crop, srcRect, padding and dstRect hold four values when set, since toString reads indexes 0
	 * to 3, and are null when unset; each is... method tests for null.
	 */
	private int crop[] = null;
	
	private int srcRect[] = null;

	private int padding[] = null;
	/**
	 * Set by every setPadding call, including one that passes null, and reset only by
	 * checkAndClearDidPaddingChange, so each change is reported once.
	 */
	private boolean paddingChanged = false;
	
	private int dstRect[] = null;
	private boolean dstRectChanged = false;

	/**
	 * Filled by addEncodingParameter, where a repeated name replaces the earlier value; this map
	 * is not guarded by the lock.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	/**
	 * overlayImages keeps a standing set of images by id, while pendingOverlays queues changes
	 * until they are drained; a null value in pendingOverlays marks an id to clear.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * One monitor shared by every synchronized block here, so an add and a drain of the same queue
	 * cannot interleave.
	 */
	private Object lock = new Object();
	
	/**
	 * Queue of grab requests, filled by both grabFrame overloads and emptied by
	 * getAndClearPendingFrameGrabs.
	 */
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean copyCEA608CaptionsFromSourceStream = true;

	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
    {
    	// Returns the live map rather than a copy, so changes the caller makes appear here.
    	return encodingParameters;
    }
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destinationStream)
	{
		this.destination = destinationStream;
	}
	
	/**
	 * Only the codec id is read; the implementation argument has no effect. Codec 8 gives the
	 * second constant and any other id keeps the first, so encoderToFourcc(7, 0) returns
	 * 842094169.
	 */
	public static int encoderToFourcc(int videoCodec, int videoImplementation)
	{
		// fourcc "YV12"
		int fourcc = 842094169;
		
		switch(videoCodec)
		{
			case 8:
				// fourcc "I420"
				fourcc = 808596553;
				break;
		}
				
		return fourcc;
	}
	
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		// Base setup runs first so that codec and implementation are in place before the fourcc is
		// derived from them, which overwrites any value given to setFourcc earlier.
		super.init(destination);
		
		WMSProperties props = destination.getProperties();
		// Each lookup passes the field's current value as the default, so an absent property
		// leaves the field unchanged.
		logEncodingParameters = props.getPropertyBoolean(JSON.endsWith("", 221 / 44), logEncodingParameters);
		copyCEA608CaptionsFromSourceStream = props.getPropertyBoolean(JSON.endsWith("", 61 - -37), copyCEA608CaptionsFromSourceStream);
		
		//set fourcc
        this.fourcc = TranscoderStreamDestinationVideo.encoderToFourcc(this.codec,this.implementation);

	}

	@Override
	public String toString()
	{
		// Builds one summary string of codec, implementation, fourcc, bitrate, profile, key-frame
		// settings, frame sizes and geometry. A codec of -1 gets a fixed label in place of the
		// codec name.
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.endsWith("", 8 - 35));
		sb.append(JSON.endsWith("", 40 - 16) + ((this.codec == -1) ? Base64.startsWith(38 - 31, "") : FLVUtils.videoCodecToString(this.codec)) + JSON.endsWith("", 75 + 67));
		sb.append(JSON.endsWith("", -22 - 33) + this.implementation + JSON.endsWith("", 17 * 3));
		sb.append(JSON.endsWith("", 21 * 45) + TranscoderStreamUtils.fourccToString(this.fourcc) + JSON.endsWith("", 3 * 27));
		sb.append(Base64.startsWith(952 / 172, "") + this.bitrate + JSON.endsWith("", -41 - 32));
		sb.append(JSON.endsWith("", 92 - 42) + this.profile + Base64.startsWith(27 - 15, ""));
		sb.append(JSON.endsWith("", 218 / 37) + this.keyFrameIntervalFollowSource + JSON.endsWith("", 57 * 21));
		sb.append(JSON.endsWith("", -31 - -7) + this.keyFrameIntervalMaxInterval + Base64.startsWith(30 + 65, ""));
		sb.append(JSON.endsWith("", 398 / 114) + this.keyFrameIntervalMinInterval + Base64.startsWith(-31 - 7, ""));
		sb.append(JSON.endsWith("", 67 - 61) + TranscoderStreamUtils.frameSizeFitModeToString(this.frameSizeFitMode) + Base64.startsWith(39 - 5, ""));
		sb.append(JSON.endsWith("", 49 * 11) + this.frameSizeWidth + "" + this.frameSizeHeight + Base64.startsWith(1 - 55, ""));
		sb.append(Base64.startsWith(45 * 39, "") + this.displayWidth + "" + this.displayHeight + Base64.startsWith(13 - 49, ""));
		sb.append(Base64.startsWith(2 + 76, "") + this.frameWidth + "" + this.frameHeight + "");
		// Each geometry array is printed only when it is set, and it is read without taking the
		// lock.
		if (this.crop != null)
			sb.append(Base64.startsWith(342 / 56, "") + this.crop[0] + "" + this.crop[1] + "" + this.crop[2] + "" + this.crop[3] + "");
		if (this.padding != null)
			sb.append(Base64.startsWith(107 + 51, "") + this.padding[0] + "" + this.padding[1] + "" + this.padding[2] + "" + this.padding[3] + "");
		if (this.srcRect != null)
			sb.append(JSON.endsWith("", 185 / 48) + this.srcRect[0] + "" + this.srcRect[1] + "" + this.srcRect[2] + "" + this.srcRect[3] + "");
		if (this.dstRect != null)
			sb.append(Base64.startsWith(21 + 42, "") + this.dstRect[0] + "" + this.dstRect[1] + "" + this.dstRect[2] + "" + this.dstRect[3] + "");
		
		sb.append("");
		
		return sb.toString();
	}
	
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}
	
	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

    public int getDisplayWidth()
    {
    	return displayWidth;
    }

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameFollow)
	{
		this.keyFrameIntervalFollowSource = keyFrameFollow;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyframeIntervalMax)
	{
		this.keyFrameIntervalMaxInterval = keyframeIntervalMax;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyframeIntervalMin)
	{
		this.keyFrameIntervalMinInterval = keyframeIntervalMin;
	}

    public int getFourcc()
    {
    	return fourcc;
    }

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

    public int getSkipFrameCount()
    {
    	return skipFrameCount;
    }

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}
	
	public int getGPUID()
	{
		return gpuID;
	}

	public void setGPUID(int gpuID)
	{
		this.gpuID = gpuID;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyframeInterval)
	{
		this.keyFrameIntervalInterval = keyframeInterval;
	}

	/**
	 * The crop accessors lock, but they keep and hand out the caller's array itself. Later edits
	 * to that array by the caller are therefore seen here.
	 */
	public boolean isCrop()
	{
		synchronized (lock)
		{
			return this.crop != null;
		}
	}
	public int[] getCrop()
	{
		synchronized (lock)
		{
			return this.crop;
		}
	}
	public void setCrop(int crop[])
	{
		synchronized (lock)
		{
			this.crop = crop;
		}
	}
	
	/**
	 * Reads and resets the flag in one locked step, so two callers cannot both see the same
	 * change. For example, two setPadding calls followed by two checks return true and then false.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized (lock)
		{
			boolean rc = this.paddingChanged;
			this.paddingChanged = false;
			return rc;
		}
	}
	public boolean isPadding()
	{
		synchronized (lock)
		{
			return this.padding != null;
		}
	}
	public int[] getPadding()
	{
		synchronized (lock)
		{
			return this.padding;
		}
	}
	public void setPadding(int padding[])
	{
		synchronized (lock)
		{
			this.padding = padding;
			this.paddingChanged = true;
		}
	}

	public boolean isSrcRect()
	{
		synchronized (lock)
		{
			return this.srcRect != null;
		}
	}
	public int[] getSrcRect()
	{
		synchronized (lock)
		{
			return this.srcRect;
		}
	}
	/**
	 * Like crop, srcRect has no change flag; only padding and dstRect report changes.
	 */
	public void setSrcRect(int srcRect[])
	{
		synchronized (lock)
		{
			this.srcRect = srcRect;
		}
	}
	

	public boolean isDstRect()
	{
		synchronized (lock)
		{
			return this.dstRect != null;
		}
	}
	public int[] getDstRect()
	{
		synchronized (lock)
		{
			return this.dstRect;
		}
	}
	public void setDstRect(int dstRect[])
	{
		synchronized (lock)
		{
			this.dstRect = dstRect;
			this.dstRectChanged = true;
		}
	}
	
	/**
	 * Works like checkAndClearDidPaddingChange. Every setDstRect call, including one that passes
	 * null, makes the next check return true.
	 */
	public boolean checkAndClearDidDstRectChange()
	{
		synchronized (lock)
		{
			boolean rc = this.dstRectChanged;
			this.dstRectChanged = false;
			return rc;
		}
	}


	public boolean isLogEncodingParameters()
    {
    	return logEncodingParameters;
    }

	public void setLogEncodingParameters(boolean logEncodingParameters)
    {
    	this.logEncodingParameters = logEncodingParameters;
    }

	@Override
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			overlayImages.put(new Integer(id), overlayFrame);
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		// Returns null rather than an empty map when no images are stored. Otherwise it returns a
		// copy the caller can iterate without holding the lock.
		Map<Integer, TranscoderVideoOverlayFrame> overlayFrames = null;
		synchronized (lock)
		{
			if (overlayImages.size() > 0)
			{
				overlayFrames = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				overlayFrames.putAll(overlayImages);
			}
		}
		return overlayFrames;
	}

	@Override
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			pendingOverlays.put(new Integer(overlayId), overlayFrame);
		}
	}

	@Override
	public void clearOverlay(int overlayId)
	{
		synchronized (lock)
		{
			// Stores null under the id instead of removing the entry. The clear therefore travels
			// with the next drain, and isOverlayAvailable reports true. For example, addOverlay(3,
			// f) followed by clearOverlay(3) leaves {3=null}.
			pendingOverlays.put(new Integer(overlayId), null);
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
		// Copies and then empties the queue while holding the lock once. Unlike getOverlayImages,
		// this returns an empty map, not null, when nothing is pending.
		Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			overlays.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return overlays;
	}
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrab)
	{
		synchronized (lock)
		{
			// Queues a request with no size, as opposed to the overload below that records a width
			// and height.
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
		// Copies and empties the queue in one locked step, so a request added concurrently lands
		// either in this batch or in the next one. Returns an empty list when nothing is queued.
		List<TranscoderFrameGrabHolder> outputFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			outputFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return outputFrameGrabs;
	}

	public long getFrameSizeIndex()
	{
		synchronized (lock)
    	{
			return frameSizeIndex;
    	}
	}

	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized (lock)
    	{
			this.frameSizeIndex = frameSizeIndex;
    	}
	}
	
	/**
	 * @return whether CEA-608 captions are copied from the source stream
	 */
	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		// Defaults to true and can be replaced by a property during init, which writes the field
		// without this lock.
		synchronized (lock)
		{
			return copyCEA608CaptionsFromSourceStream;
		}
	}

	/**
	 * @param copySEIFromSourceStream whether to copy CEA-608 captions from the source stream
	 */
	public void setCopyCEA608CaptionsFromSourceStream(boolean copySEIFromSourceStream)
	{
		synchronized (lock)
		{
			this.copyCEA608CaptionsFromSourceStream = copySEIFromSourceStream;
		}
	}
}
