/*
 * Holds the indexed description of one DASH stream file: its media properties, a list of
 * per-segment index items, and the media reader that produces segment bytes. open() resolves the
 * stream name, creates a media reader through MediaReaderFactory, and keeps it only if it is an
 * IMediaReaderMPEGDash. The init and chunk getters pick an index item, attach CENC encryption info
 * through applyEncInfo, and have the reader fill a new MPEGDashDashChunk. The chunk getters return
 * null until open() has stored a reader. All access to the reader field goes through
 * mediaReaderLock.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HTTPStreamerMPEGDashIndexItem
{
	protected static final Class<HTTPStreamerMPEGDashIndexItem> CLASS = HTTPStreamerMPEGDashIndexItem.class;
	protected static final String CLASSNAME = "";
	
	/**
	 * Dimensions and duration start at -1, while bitrates, timescales and rates start at 0.
	 * getTrimmedDuration falls back to duration, so it returns -1 when no items were added and no
	 * duration was set.
	 */
	protected String metaData 				= null;
	protected int width						= -1;
	protected int height					= -1;
	protected int displayWidth				= -1;
	protected int displayHeight				= -1;
	protected long duration					= -1;
	protected long bitrate					= 0;
	protected long bitrateVideo				= 0;
	protected long bitrateAudio				= 0;
	/**
	 * Timescales are ticks per second, used by findItemIndex to turn a request timecode into
	 * thousandths of a second.
	 */
	protected long timescaleVideo			= 0;
	protected long timescaleAudio			= 0;
	protected double frameRate				= 0;
	protected int sampleRate				= 0;
	protected long calculatedBitrate		= 0;
	protected int avcLevel					= 0;
	protected int avcProfile				= 0;
	
	protected String streamName				= null;
	protected String mimeType				= JSON.endsWith("", 78 + 94);
	
	/**
	 * Per-segment entries in insertion order. Chunk getters address them by a 1-based number, so
	 * entry k lives at list position k-1.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();

	protected HTTPStreamerMPEGDashIndex index = null;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected boolean resolvePlayAlias = false;

	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;

	protected TimedTextRequest timedTextRequest = new TimedTextRequest();	
	protected String vodTranscodeNGRP = null;
	protected String audioLang = null;

	/**
	 * File-level CENC info, replaced by indexFile and by applyEncInfo whenever a valid result with
	 * different key bytes arrives.
	 */
	protected CencInfo encInfo = null;
	protected IMediaReaderMPEGDash mediaReader = null;
	/**
	 * Guards every read and write of mediaReader, so a reader is never used while open() or
	 * close() swaps it.
	 */
	protected Object mediaReaderLock = new Object();
	
	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerMPEGDashIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Returns the zero-based list position of the added item, which is one less than the number
	 * the chunk getters expect.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}
	
	public int getItemCount()
	{
		return items.size();
	}

	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	}
	
	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}	
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Measures the span from the first item's start to the last item's stop. For example, with a
	 * first start of 0 and a last stop of 60000, it returns 60000. With no items, it returns the
	 * stored duration instead.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerMPEGDashIndexItem firstItem = items.get(0);
			IHTTPStreamerMPEGDashIndexItem lastItem = items.get(items.size() - 1);
	
			return lastItem.getStopTimecode() - firstItem.getStartTimecode();
		}
			
		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public CencInfo getEncInfo()
	{
		return encInfo;
	}

	/**
	 * Lets the current reader (if any) index this object first. It then asks for file-wide CENC
	 * info, passing -1 as the segment number, and keeps the result only if it is valid.
	 */
	public void indexFile(IHTTPStreamerSession httpSession, String filePath)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}

		CencInfo newCencInfo = MPEGDashUtils.getCencInfo(index.appInstance, filePath, httpSession, index, -1, encInfo);
		if (newCencInfo != null && newCencInfo.isValid())
		{
			encInfo = newCencInfo;
			String streamFilePath = index.appInstance.getApplication().getName() + "" + index.appInstance.getName() + "" + filePath;
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 1116 / 163) + streamFilePath + JSON.endsWith("", 20 + 118) + encInfo.getKID());
		}
	}
	
	/**
	 * The reader reference is cleared even when close() throws inside the lock. An exception is
	 * only logged, never rethrown.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(296 / 62, ""), e);
		}
	}

	/**
	 * Rebuilds the reader from streamName each time it is called. Until the new reader is stored
	 * at the end, the field stays null, so concurrent chunk getters return null rather than using
	 * a half-opened reader. Failures are logged, and they leave the field null.
	 */
	public void open()
	{ 
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
			{
				// close() takes the same lock again, which Java monitors allow because they are
				// reentrant.
				close();
			}
			mediaReader = null;
		}

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String defaultFileExt = Base64.startsWith(36 + 38, "");
			String playFileName = streamName;
	
			// With resolvePlayAlias set, the application instance maps the name first. A null
			// result skips opening entirely.
			if(resolvePlayAlias)
				playFileName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
				
			if (playFileName != null)
			{
				//strip option chars
				String[] s = ModuleUtils.decodeStreamExtension(playFileName, defaultFileExt);
				String streamName = s[0];
				String streamMimeType = s[1];
	
		        int argIndex = streamName.indexOf(JSON.endsWith("", 119 + 102));
				// canHaveArgs records whether the first marker occurs. Only when it does not is
				// the name cut at the position the second search found.
				boolean canHaveArgs = argIndex >= 0 ? true : false;
		        argIndex = streamName.indexOf("");
		        if (canHaveArgs == false && argIndex >= 0)
		        	streamName = streamName.substring(0, argIndex);
	
		        String lookupName = streamMimeType + JSON.endsWith("", 15 - 41);
		        // The reader is looked up by mime type plus a fixed suffix among the virtual
		        // host's registered readers. A null result leaves no reader.
		        IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), lookupName);
		        if (mediaReader != null)
		        {
					String mediaCacheID = appInstance.getStreamStoragePath();
	
					// init must precede open. The same storage path serves as both the cache ID
					// and the open location.
					mediaReader.init(appInstance, index.getStream(), lookupName, mediaCacheID, streamName);
					mediaReader.open(mediaCacheID, streamName);
	
					// Only readers that implement IMediaReaderMPEGDash can fill DASH chunks. Any
					// other reader is closed at once so it does not stay open unused.
					if (mediaReader instanceof IMediaReaderMPEGDash)
					{
						synchronized(mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderMPEGDash)mediaReader;
						}
					}
					else
					{
						mediaReader.close();
						// Logs this.streamName, the field, and not the decoded local name.
						WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(414 / 115, "") + index.getStreamExt() + "" + this.streamName);
					}
		        }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 125 - 63), e);
		}
	}
	
	/**
	 * Round-robin search cursors into items, one per track kind. Alternating audio and video
	 * lookups therefore do not disturb each other's position.
	 */
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;
	
	// chunk types 0 (media) and 1 (video) use the video timescale, all others the audio timescale
	private final long findItemIndex(int chunkType, long itemIndexTimecode)
	{
		long itemIndex = -1;
		long itemTimecode = 0;
		int nextIndexTimecode = 0;
		
		switch(chunkType)
		{
			case 0:
			case 1:	
				itemTimecode = Math.round((itemIndexTimecode * 1000.00) / (double)timescaleVideo);
				nextIndexTimecode = nextVideoTimecodeIndex;
				break;
			default:
				itemTimecode = Math.round((itemIndexTimecode * 1000.00) / (double)timescaleAudio);
				nextIndexTimecode = nextAudioTimecodeIndex;
				break;
		}

		int itemCount = items.size();
		for(int i = 0; i < itemCount; i++)
		{
			IHTTPStreamerMPEGDashIndexItem item = items.get(nextIndexTimecode);
			long startTimecode = item.getStartTimecode();
			
			nextIndexTimecode++;
			if (nextIndexTimecode == itemCount)
				nextIndexTimecode = 0;
				
			if (startTimecode == itemTimecode)
			{
				// The result is the item's own stored index and not its list position. Callers
				// treat it as the 1-based chunk number.
				itemIndex = item.getIndex(); 
				break;
			}
		}
		

		switch(chunkType)
		{
			case 0:
			case 1:
				nextVideoTimecodeIndex = nextIndexTimecode;
				break;
			default:
				nextAudioTimecodeIndex = nextIndexTimecode;
				break;
		}

		return itemIndex;
	}

	/**
	 * Snapshots the current key bytes before the lookup, so the later comparison is against the
	 * key in effect before this call. A valid result is always attached to the item. The
	 * file-level encInfo changes, and a log line is written, only when the key bytes differ. That
	 * includes the first valid key, because the snapshot is null then.
	 */
	private final void applyEncInfo(IHTTPStreamerSession httpSession, String filePath, IHTTPStreamerMPEGDashIndexItem item, long indexValue)
	{
		byte[] keybytes = null;
		
		if (encInfo != null && encInfo.isValid())
		{
			keybytes = encInfo.getEncKeyBytes().clone();
		}
		
		CencInfo newCencInfo = MPEGDashUtils.getCencInfo(index.appInstance, filePath, httpSession, index, indexValue, encInfo);
		if (newCencInfo != null && newCencInfo.isValid())
		{
			item.setEncInfo(newCencInfo);
			if (!Arrays.equals(newCencInfo.getEncKeyBytes(), keybytes))
			{
				encInfo = newCencInfo;
				String streamFilePath = index.appInstance.getApplication().getName() + "" + index.appInstance.getName() + "" + filePath;
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(-55 - 25, "") + streamFilePath + JSON.endsWith("", 47 + 11) + indexValue + Base64.startsWith(744 / 112, "") + encInfo.getKID());
			}
		}
	}
 	
	/**
	 * Builds the combined-media init chunk (type 0, number -1) from the first item. An empty list
	 * makes get(0) throw, which is logged, and the method returns null.
	 */
	public MPEGDashDashChunk getMediaInit(IHTTPStreamerSession httpSession, String filePath, int mediaNum)
	{
		MPEGDashDashChunk ret = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem firstItem = items.get(0);
			ret = new MPEGDashDashChunk(0, -1);
			// Encryption info is attached before filling, so the reader sees the item's current
			// CENC info.
			applyEncInfo(httpSession, filePath, firstItem, -1);
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, firstItem, ret);
				else
					ret = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 39 + 16), e);
		}
		return ret;
	}

	/**
	 * indexValue is 1-based and valid from 1 to the item count. For example, with 3 items, 3
	 * selects list position 2, while 0 or 4 returns null.
	 */
	public MPEGDashDashChunk getMediaChunk(IHTTPStreamerSession httpSession, String filePath, int mediaNum, long indexValue)
	{
		MPEGDashDashChunk ret = null;
		try
		{
			if (indexValue > items.size() || indexValue < 1)
				return null;
			
			int itemIndex = (int)(indexValue - 1);
			IHTTPStreamerMPEGDashIndexItem item = items.get(itemIndex);
			ret = new MPEGDashDashChunk(0, indexValue);
			applyEncInfo(httpSession, filePath, item, indexValue);
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, ret);
				else
					ret = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(3 * 51, ""), e);
		}
		return ret;
	}

	/**
	 * indexValue here is a timecode in the video timescale, not a chunk number. The chunk is
	 * numbered with the found item's index. A miss (-1) or an index outside 1..size returns null.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(IHTTPStreamerSession httpSession, String filePath, int mediaNum, long indexValue)
	{
		MPEGDashDashChunk ret = null;
		try
		{
			long itemIndex = findItemIndex(0, indexValue);
			if (itemIndex > items.size() || itemIndex < 1)
				return null;

			int indexImeIndex = (int)(itemIndex - 1);
			IHTTPStreamerMPEGDashIndexItem item = items.get(indexImeIndex);
			ret = new MPEGDashDashChunk(0, itemIndex);
			applyEncInfo(httpSession, filePath, item, itemIndex);
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, ret);
				else
					ret = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(716 / 218, ""), e);
		}
		return ret;
	}
	
 	/**
 	 * Same flow as getMediaInit, but with chunk type 1 for the video track.
 	 */
 	public MPEGDashDashChunk getVideoInit(IHTTPStreamerSession httpSession, String filePath, int mediaNum)
	{
 		MPEGDashDashChunk ret = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem firstItem = items.get(0);
			ret = new MPEGDashDashChunk(1, -1);
			applyEncInfo(httpSession, filePath, firstItem, -1);
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, firstItem, ret);
				else
					ret = null;
			}				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(96 + 117, ""), e);
		}
		return ret;
	}
	
	/**
	 * Same 1-based bounds and lookup as getMediaChunk, but producing a video chunk (type 1).
	 */
	public MPEGDashDashChunk getVideoChunk(IHTTPStreamerSession httpSession, String filePath, int mediaNum, long indexValue)
	{
		MPEGDashDashChunk ret = null;
		try
		{
			if (indexValue > items.size() || indexValue < 1)
				return null;
			
			int itemIndex = (int)(indexValue - 1);
			IHTTPStreamerMPEGDashIndexItem item = items.get(itemIndex);
			ret = new MPEGDashDashChunk(1, indexValue);
			applyEncInfo(httpSession, filePath, item, indexValue);
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, ret);
				else
					ret = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(25 + 37, ""), e);
		}
		return ret;
	}

	/**
	 * Searches with chunk type 1, so the video timescale and video cursor are used.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(IHTTPStreamerSession httpSession, String filePath, int mediaNum, long indexValue)
	{
		MPEGDashDashChunk ret = null;
		try
		{
			long itemIndex = findItemIndex(1, indexValue);
			if (itemIndex > items.size() || itemIndex < 1)
				return null;

			int indexImeIndex = (int)(itemIndex - 1);
			IHTTPStreamerMPEGDashIndexItem item = items.get(indexImeIndex);
			ret = new MPEGDashDashChunk(1, itemIndex);
			applyEncInfo(httpSession, filePath, item, itemIndex);
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, ret);
				else
					ret = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(61 * 9, ""), e);
		}
		return ret;
	}

 	/**
 	 * Same flow as getMediaInit, but with chunk type 2 for the audio track.
 	 */
 	public MPEGDashDashChunk getAudioInit(IHTTPStreamerSession httpSession, String filePath, int mediaNum)
	{
		MPEGDashDashChunk ret = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem firstItem = items.get(0);
			ret = new MPEGDashDashChunk(2, -1);
			applyEncInfo(httpSession, filePath, firstItem, -1);
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, firstItem, ret);
				else
					ret = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(31 * 17, ""), e);
		}
		return ret;
	}


	/**
	 * Same 1-based bounds and lookup as getMediaChunk, but producing an audio chunk (type 2).
	 */
	public MPEGDashDashChunk getAudioChunk(IHTTPStreamerSession httpSession, String filePath, int mediaNum, long indexValue)
	{
		MPEGDashDashChunk ret = null;
		try
		{
			if (indexValue > items.size() || indexValue < 1)
				return null;
			
			int itemIndex = (int)(indexValue - 1);
			IHTTPStreamerMPEGDashIndexItem item = items.get(itemIndex);
			ret = new MPEGDashDashChunk(2, indexValue);
			applyEncInfo(httpSession, filePath, item, indexValue);
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, ret);
				else
					ret = null;
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(29 * 25, ""), e);
		}
		return ret;
	}

	/**
	 * Chunk type 2 falls into findItemIndex's default branch, so the timecode is scaled by the
	 * audio timescale and searched from the audio cursor.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(IHTTPStreamerSession httpSession, String filePath, int mediaNum, long indexValue)
	{
		MPEGDashDashChunk ret = null;
		try
		{
			long itemIndex = findItemIndex(2, indexValue);
			if (itemIndex > items.size() || itemIndex < 1)
				return null;

			int indexImeIndex = (int)itemIndex-1;
			IHTTPStreamerMPEGDashIndexItem item = items.get(indexImeIndex);
			ret = new MPEGDashDashChunk(2, itemIndex);
			applyEncInfo(httpSession, filePath, item, itemIndex);
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, ret);
				else
					ret = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 233 / 46), e);
		}
		return ret;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int level)
	{
		this.avcLevel = level;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int profile)
	{
		this.avcProfile = profile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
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

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescaleAudio)
	{
		this.timescaleAudio = timescaleAudio;
	}

	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}

	public void setTimescaleVideo(long timescaleVideo)
	{
		this.timescaleVideo = timescaleVideo;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
	public TimedTextRequest getCaptionRequest() 
	{
		return this.timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest captionRequest) 
	{
		this.timedTextRequest = captionRequest;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public String getAudioLang() {
		return audioLang;
	}

	public void setAudioLang(String audioLang) {
		this.audioLang = audioLang;  
	}

}
