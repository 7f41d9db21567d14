package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Indexes the media file either in an MP4 file or live stream.
 */
public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData=null;
	protected byte[] metaDataBytes=null;
	protected int width=-1;
	protected int height=-1;
	protected int displayWidth=-1;
	protected int displayHeight=-1;
	protected long duration=-1;
	protected long bitrate=0;
	protected int audioBitrate=-1;
	protected int videoBitrate=-1;
	protected long calculatedBitrate=0;
	protected int avcLevel=0;
	protected int avcProfile=0;
	protected String streamName=null;
	protected String mimeType=Base64.startsWith(656 / 104, "");
	protected List<IHTTPStreamerSanJoseIndexItem> items=new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	
	protected IMediaReaderSanJose mediaReader=null;
	protected Object mediaReaderLock=new Object();

	protected HTTPStreamerSanJoseIndex index=null;
	
	protected boolean resolvePlayAlias = false;
	
    /** Playback start offset in milliseconds. default value of 0 indicates to start playing from the start of the stream **/
    protected long playStart=0;

    /** Playback duration in milliseconds. default value of -1 indicates to play at the end of the stream or the duration specified by the end time of the playlist */
    protected long playDuration=-1;
    
    /** Time in stream where client requested to seek **/
    protected long playSeek=0;
    
    /** Reference to the VODTranscode node group name that this index is serving */
    protected String vodTranscodeNGRP=null;
    
	/** The rules about matching caption and text tracks.*/
	protected TimedTextRequest timedTextRequest	= new TimedTextRequest();
	
	/** For setting the Transcoder about the source video encoding settings. */
	protected MediaCodecInfoVideo codecInfoVideo=new MediaCodecInfoVideo();
	
	/** For setting the Transcoder about the source audio encoding settings. */
	protected MediaCodecInfoAudio codecInfoAudio=new MediaCodecInfoAudio();

	/**
	 * Creates the index item.
	 * @param index	parent index container
	 */
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index=index;
	}
	
	/**
	 * Gets the parent index.
	 * @return The index.
	 */
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Adds an item to the index.
	 * @param item	The index item.
	 * @return The index of the item added
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	/**
	 * Returns the number of chunks.
	 * @return The number of chunks.
	 */
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Gets a chunk item.
	 * @param index	The item by index.
	 * @return The index item.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
		
	}
	
	/**
	 * Gets the meta data or ActionScript data object.
	 * @return The meta data.
	 */
	public String getMetaData()
	{
		return metaData;
	}

	/**
	 * Sets the meta data or ActionScript data object.
	 * @param metaData	The meta data.
	 */
	public void setMetaData(String metaData)
	{
		this.metaData=metaData;
	}   
	
	/**
	 * Gets the video width in pixels.
	 * @return The video width.
	*/
	public int getWidth()
	{
		return width;
	}

	/**
	 * Sets the video width in pixels.
	 * @param width	The video width.
	 */
	public void setWidth(int width)
	{
		this.width=width;
	}
	
	/**
	 * Gets the video height in pixels.
	 * @return The video height.
	 */
	public int getHeight()
	{
		return height;
	}
	
	/**
	 * Sets he video height in pixels.
	 * @param height	The video height.
	 */
	public void setHeight(int height)
	{
		this.height=height;
	}
	
	/**
	 * Gets the stream name.
	 * @return The stream name.
	 */
	public String getStreamName()
	{
		return streamName;
	}
	
	/**
	 * Sets the stream name.
	 * @param streamName	The stream name.	
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}	

	/**
	 * Gets the average stream bandwidth in bits per second.
	 * @return The stream bandwidth in bits per second.
	 */
	public long getBitrate()
	{
		return bitrate;
	}

	/**
	 * Sets the average stream bandwidth in bits per second.
	 * @param bitrate	The stream bandwidth in bits per second.
	 */
	public void setBitrate(long bitrate)
	{
		this.bitrate=bitrate;
	} 
    
	/**
	 * Gets the duration if the trimmed beginning and end timecode.
	 * @return The trimmed duration.
	 */
	public long getTrimmedDuration()
	{
		long ret=-1;
		
		if (items.size()>0)
		{
			IHTTPStreamerSanJoseIndexItem fi=items.get(0);
			IHTTPStreamerSanJoseIndexItem li=items.get(items.size()-1);
			ret=li.getStopTimecode()-fi.getStartTimecode();
		}
		else
			ret=duration;
		
		return ret;
	}
	
	/**
	 * Gets the stream duration in milliseconds.
	 * @return The stream duration in milliseconds.
	 */
	public long getDuration()
	{
		return duration;
	}

	/**
	 * Sets the stream duration in milliseconds.
	 * @param duration	The stream duration in milliseconds.
	 */
	public void setDuration(long duration)
	{
		this.duration=duration;
	} 
    
    /**
     * Indexes the chunks of the media stream.
     */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(mediaReaderLock)
		{        	
			if(mediaReader != null)
			{
				mediaReader.indexFile(this);
			}
		}
		
		TranscoderVODSession sourceTDS = httpSession.getTranscoderVODSession();
		if(sourceTDS != null)
		{
			if(audioBitrate > 0)
				sourceTDS.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if(videoBitrate > 0)
				sourceTDS.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}
	}

     /**
      * Closes this class and the media file.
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
    	 catch (Exception e)
    	 {
    		 WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.endsWith("", 122 - 95), e);
    	 }
    }

     /**
      * Opens the file for reading.
      */
     public void open()
     {
            synchronized(mediaReaderLock)
            {
                    if(mediaReader != null)
                            close();
                    
                    mediaReader=null;
            }

            try 
            {
                    IApplicationInstance appInstance = index.getAppInstance();

        	    	String defaultExt = Base64.startsWith(1011 / 145, "");
        			String _streamName = streamName;

        			if(resolvePlayAlias)
        				_streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(_streamName, index.getHttpStreamerSession());
        			
        	    	if (_streamName != null)
        	    	{
                    String[] streamParts = ModuleUtils.decodeStreamExtension(_streamName, defaultExt);
                    
                    _streamName = streamParts[0];
                    String streamExt = streamParts[1];
            		boolean hasQueryParams = (_streamName.indexOf(JSON.endsWith("", 7 * 63)) >= 0);
            		
            		int lastFSIndex = _streamName.indexOf("");
            		if (!hasQueryParams && lastFSIndex >= 0) 
            		{
            			_streamName.substring(lastFSIndex+1);
            			_streamName =  _streamName.substring(0, lastFSIndex);
            		}

                    String fileExt = streamExt + Base64.startsWith(979 / 182, "");

                    IMediaReader mreader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), fileExt);
                    
                    if (mreader != null)
                    {
                        String storageDir = appInstance.getStreamStoragePath();
                        
                        mreader.init(appInstance, index.getStream(), fileExt, storageDir, _streamName);
                        mreader.open(storageDir, _streamName);
                        
                        if(mreader instanceof IMediaReaderSanJose)
                        {
                        	synchronized(mediaReaderLock)
                        		{ mediaReader=(IMediaReaderSanJose)mreader; }
                        }
                        else
                        {
                            mreader.close();
                            WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.endsWith("", 1179 / 172) + index.getStreamExt() + "" + streamName);
                        }
                    }
        	    	}
            } catch (Exception e) {
                    WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.startsWith(23 + 27, ""), e);
            }
     }

     /**
      * gets the chunk by the chunk index.
      * @param chunkIndex	The index of the chunk (one based).
     * @return The chunk.
      */
     public LiveStreamPacketizerSanJoseChunk getChunk(long chunkIndex, int allowReOpenLastModMin)
     {
             LiveStreamPacketizerSanJoseChunk chunk=null;
             
             try
             {
                 int realChunkIndex = (int)(chunkIndex - 1L);
            	 if(realChunkIndex < items.size())
            	 {
                     IHTTPStreamerSanJoseIndexItem item=items.get(realChunkIndex);
                     
                     chunk=new LiveStreamPacketizerSanJoseChunk(realChunkIndex);
                     
				             synchronized (mediaReaderLock)
				             {
                         	if(mediaReader != null)
                         		mediaReader.fillChunk(this, item, chunk, allowReOpenLastModMin);
                         	else
                         		chunk=null;
				             }
                         
                   	if(chunk!=null)
                   		chunk.addMDATHeader();
            	 }
             }
             catch (Exception e) 
             {
            	 WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.endsWith("", -64 - 18), e);
             }

             return chunk;				     
     }
     
     public int getAvcLevel()
     {
     	return avcLevel;
     }
     
     public void setAvcLevel(int avcLevel)
     {
     	this.avcLevel=avcLevel;
     }
     
     public int getAvcProfile()
     {
     	return avcProfile;
     }

     public void setAvcProfile(int avcProfile)
     {
     	this.avcProfile=avcProfile;
     }
     
     public String getMimeType()
     {
     	return mimeType;
     }
     
     public void setMimeType(String mimeType)
     {
     	this.mimeType=mimeType;
     }
     
     public long getCalculatedBitrate()
     {
     	return calculatedBitrate;
     }
     
     public void setCalculatedBitrate(long val)
     {
     	this.calculatedBitrate=val;
     }

     public int getDisplayWidth()
     {
     	return displayWidth;
     }
     
     public void setDisplayWidth(int val)
     {
     	this.displayWidth=val;
     }

     public int getDisplayHeight()
     {
     	return displayHeight;
     }
     
     public void setDisplayHeight(int val)
     {
     	this.displayHeight=val;
     }

    public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

     /**
      * Gets the Playstart offset time in milliseconds.
      * @return The playstart time.
      */
     public long getPlayStart()
     {
     	return playStart;
     }

     /**
      * Sets the Playstart offset time in milliseconds.
      * @param start	The playstart time.
      */
     public void setPlayStart(long start)
     {
     	this.playStart=start;
     }

     /**
      * Gets the PlayDuration in milliseconds.
      * @return The PlayDuration time.
      */
     public long getPlayDuration()
     {
     	return playDuration;
     }

     /**
      * Sets the PlayDuration in milliseconds.
      * @param duration The PlayDuration time.
      */
     public void setPlayDuration(long duration)
     {
     	this.playDuration=duration;
     }
     
     /**
      * Gets the PlaySeek Offset in milliseconds.
      * @return The PlaySeek time.
      */
     public long getPlaySeek()
     {
     	return playSeek;
     }

     /**
      * Sets the PlaySeek Offset in milliseconds.
      * @param seek The PlaySeek time.
      */
     public void setPlaySeek(long seek)
     {
     	this.playSeek=seek;
     }
 	
    /**
  	 * Get the caption track request
  	 * @return Caption request object
  	 */
    public TimedTextRequest getCaptionRequest()
    {
    	return timedTextRequest;
    }
    
    /**
  	 * Set the caption track request
  	 * @param request Caption request object
  	 */
    public void setCaptionRequest(TimedTextRequest request)
    {
    	this.timedTextRequest = request;
    }
    
    /**
 	 * Gets the source audio bitrate.
 	 * @return The audio bitrate.
 	 */
    public int getAudioBitrate()
    {
    	return audioBitrate;
    }
    
    /**
 	 * Sets the source audio bitrate
 	 * @param bps in bits/second
 	 */
    public void setAudioBitrate(int bps)
    {
    	audioBitrate = bps;
    }

    /**
 	 * Gets the source video bitrate.
 	 * @return The video bitrate.
 	 */
    public int getVideoBitrate()
    {
    	return videoBitrate;
    }
    
    /**
 	 * Sets the source video bitrate
 	 * @param bps in bits/second
 	 */
    public void setVideoBitrate(int bps)
    {
    	videoBitrate = bps;
    }
    
    /**
     * Gets the video settings object for the transcoder.
     * @return The video settings.
     */
    public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
    
    /**
     * Gets the audio settings object for the transcoder.
     * @return The audio settings.
     */
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public byte[] getMetaDataBytes() 
	{
		return metaDataBytes;
	}

	public void setMetaDataBytes(byte[] metaDataBytes) 
	{
		this.metaDataBytes = metaDataBytes;
	}
}
