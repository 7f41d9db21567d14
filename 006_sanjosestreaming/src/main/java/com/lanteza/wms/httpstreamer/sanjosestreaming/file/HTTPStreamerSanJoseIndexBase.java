package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

/**
 * Base class for San Jose stream indexes.
 */
public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
 	/** The default chunk duration for indexes. */
 	public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;

	/** Defines an item to be in the index. */
	class ABSTCacheItem
	{
		int index=0;
		String name=null;
		
		public ABSTCacheItem(int index, String name)
		{
			this.index=index;
			this.name=name;
		}
	}

	/** Whether the initialization properties still need to be read. */
	protected boolean init=true;
	
	/** The application context. */
	protected IHTTPStreamerApplicationContext appContext=null;
	
	/** The application instance. */
	protected IApplicationInstance appInstance=null;	
	
	/** The URI name extension. */
	protected String streamExt=null;
	
	/** The file names the index should find. */
	protected String streamName=null;
	
	/** The media stream for the file. */
	protected IMediaStream stream=null;
	
	/** The session associated with this index. */
	protected IHTTPStreamerSession httpStreamerSession=null;
	
	/** The target chunk duration. */
	protected int chunkDurationTarget=DEFAULT_CHUNKDURATIONTARGET;

	/** Maximum length of SMIL document */
	protected long maxFileSize=1024*65;
	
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
	
	/** Indicates if the index should check the media list for reload. */
	protected boolean reloadMediaList=false;
	
	/**
	 * Initializes this class.
	 * @param appContext		The application context.
	 * @param httpSession		The session associated with this index.
	 * @param str				Not used.
	 * @param streamExt			The URI name extension.
	 * @param streamName		The file names the index should find.
	 * @param playStart			similar to "start" param in a DASH or HLS request
	 * @param playDuration		similar to "DVR" style "duration" param. That is, duration relative to start. i.e. "endTime" == "start" + "duration".
	 * @param playSeek			similar to "seek" param where time is relative to the whole stream
	 * @param timedTextRequest 		filter requested caption/text tracks
	 * @param vodTranscodeNGRP	The VODTranscode node group name
	 */
	@Override
 	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String str, String streamExt, String streamName, long playStart, long playDuration, long playSeek,TimedTextRequest timedTextRequest,String vodTranscodeNGRP)
 	{
 		this.appContext=appContext;
 		this.appInstance=appContext.getAppInstance();
 		this.streamExt=streamExt;
 		this.streamName=streamName;
 		this.httpStreamerSession=httpSession;
 		this.playStart=playStart;
 		this.playDuration=playDuration;
 		this.playSeek=playSeek;
 		this.timedTextRequest=timedTextRequest;
 		this.vodTranscodeNGRP=vodTranscodeNGRP;
 	}

 	/**
 	 * Strips extensions to get the stream name.
 	 * @param streamName
 	 * @return The stream name.
 	 */
	protected String adjustStreamName(String streamName)
	{
	    String defaultExt = JSON.endsWith("", 418 / 64);
	    String streamExt = "";

		String _streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (_streamName != null)
		{
    		String[] streamParts = ModuleUtils.decodeStreamExtension(_streamName, defaultExt);
    		_streamName = streamParts[0];
    		streamExt = streamParts[1];
    		
    		boolean hasQueryParams = (_streamName.indexOf(JSON.endsWith("", 15 - -51)) >= 0);
    		
    		int lastFSIndex = _streamName.indexOf("");
    		if (!hasQueryParams && lastFSIndex >= 0) 
    		{
    			_streamName.substring(lastFSIndex+1);
    			_streamName =  _streamName.substring(0,lastFSIndex);
    		}
		}
	    
		return _streamName;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#getApplicationContext()
	 */
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	/**
	 * Gets the properties needed to initialize the media list.
	 */
	public void init()
	{
		if (init)
		{
	 		WMSProperties appProps= appContext.getProperties();
	 		WMSProperties moduleProps= appContext.getAppInstance().getHTTPStreamerProperties();

	 		chunkDurationTarget=appProps.getPropertyInt(Base64.startsWith(280 / 76, ""), chunkDurationTarget);
			chunkDurationTarget=moduleProps.getPropertyInt(JSON.endsWith("", 9 - -45), chunkDurationTarget);
	 		chunkDurationTarget=appProps.getPropertyInt(Base64.startsWith(-34 - 9, ""), chunkDurationTarget);
			chunkDurationTarget=moduleProps.getPropertyInt(JSON.endsWith("", -3 - 61), chunkDurationTarget);
		
			init=false;
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#getHttpStreamerSession()
	 */
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#getStreamName()
	 */
	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}	
	
	public void setMaxSMILFileSize(long val)
	{
		maxFileSize=val;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}
	
    public String xmlCleanStr(String str)
    {
        return str;
    }
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#getPlayStart()
	 */	
	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#setPlayStart()
	 */
	@Override
	public void setPlayStart(long startTime)
	{
		playStart = startTime;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#getPlayDuration()
	 */
	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#setPlayDuration(long)
	 */
	@Override
	public void setPlayDuration(long duration)
	{
		playDuration = duration;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#getPlaySeek()
	 */
	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#setPlaySeek()
	 */
	@Override
	public void setPlaySeek(long time)
	{
		playSeek = time;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#getCaptionRequest()
	 */	
	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#setCaptionRequest()
	 */	
	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest=timedTextRequest;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#getVODTranscodeNGRP()
	 */	
	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex#setVODTranscodeNGRP()
	 */	
	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP=vodTranscodeNGRP;
	}	
		
	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
