/*
 * Represents one audio or video entry of a Smooth Streaming index. It carries the stream name and
 * extension, bitrate strings, per-track bitrates, media and codec info, fragment maps, a play
 * window and PlayReady settings. open builds a disconnected stream and asks the reader factory for
 * a media reader. If that reader implements IMediaReaderSmoothStreamer, open configures it, opens
 * it, hands this entry to it and then stores it under mediaReaderLock. The fragment getters
 * delegate to that reader and return null until open has succeeded; close releases the reader, and
 * open can run again afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo				= false;
	protected boolean isAudio				= false;
	protected String streamName				= null;
	protected String streamExt				= null;
	protected String bitrate				= null;
	protected String playlistBitrate		= null;
	protected int entryBitrateAudio			= 0;
	protected int entryBitrateVideo			= 0;
	protected int entryBitrateTotal			= 0;
	protected int entryType					= 9;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected SortedMap<Long,SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long,SmoothStreamerIndexBaseFrag> audioFrags = null;

	protected IMediaStream stream = null;
	/**
	 * The reader object as returned by the factory, kept so that close can call close on it.
	 */
	protected IMediaReader baseReader = null;
	/**
	 * The same object as baseReader, seen through the Smooth Streamer interface; it is non-null
	 * exactly when the entry counts as open.
	 */
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader; isOpen, open, close and both fragment getters synchronize
	 * on it.
	 */
	protected Object mediaReaderLock = new Object();
	
	protected int index					= 0; 
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	protected long playStart			= 0;
	protected long playDuration			= -1;
	protected long playSeek				= 0;
	protected String vodTranscodeNGRP	= null;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName=streamName;
		this.streamExt=streamExt;
		this.bitrate=bitrate;
	}

	/**
	 * Returns false when this entry's name or extension is null; otherwise both must be equal to
	 * the other entry's, which therefore must not be null.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry e)
	{
		if (streamName == null)
			return false;
		if (streamExt == null)
			return false;
		return streamName.equals(e.streamName) && streamExt.equals(e.streamExt);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public SortedMap getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * Errors from the reader's own close are swallowed, and both references are still cleared, so
	 * isOpen reports false afterwards; the outer catch only logs.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (baseReader != null)
				{
					try {baseReader.close();} catch (Exception x) {}
				}
				baseReader = null;
				mediaReader = null;			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.endsWith("",7 * 49), e);
		}
	}
	
	public boolean isOpen()
	{
		// Reads under the lock so it sees the reference that open stores at the end of its work.
		synchronized(mediaReaderLock)
		{
			return mediaReader != null;		
		}
	}

	/**
	 * The entry's video and audio flags must already be set, because they are passed to the reader
	 * before it is initialized.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothStreamingMediaMajorVersion, int smoothStreamingMediaMinorVersion)
	{
		try
		{
			String streamName = getStreamName();
			String streamExt = getStreamExt();
	
			MediaStreamMap vhostStreams = appInstance.getStreams();
			// A disconnected stream is initialized against the application's stream map and named
			// after this entry so that the reader has a stream object to work with.
			stream = new MediaStreamDisconnected();
			stream.init(vhostStreams, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpSession);
	
			// The extension followed by a fixed suffix; this one name is used both to choose the
			// reader from the factory and to initialize it.
			String fullStreamName = this.streamExt + JSON.endsWith("",207);
			
			IMediaReader mediaReaderBase = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), fullStreamName);
			// A reader that does not implement the Smooth Streamer interface is never stored, so
			// the entry stays closed and its flags are cleared below.
			if (mediaReaderBase != null && mediaReaderBase instanceof IMediaReaderSmoothStreamer)
			{
				IMediaReaderSmoothStreamer mediaReaderSmoothStreamer = (IMediaReaderSmoothStreamer)mediaReaderBase;
				String streamStoragePath = appInstance.getStreamStoragePath();

				// The flags, versions and session are set before init and open, and
				// indexEntry(this) comes last, after the reader has opened the file.
				mediaReaderSmoothStreamer.setSmoothVideo(isVideo);
				mediaReaderSmoothStreamer.setSmoothAudio(isAudio);
				mediaReaderSmoothStreamer.setSmoothStreamingMediaMajorVersion(smoothStreamingMediaMajorVersion);
				mediaReaderSmoothStreamer.setSmoothStreamingMediaMinorVersion(smoothStreamingMediaMinorVersion);
				mediaReaderSmoothStreamer.setHttpStreamerSession(httpSession);
				mediaReaderSmoothStreamer.init(appInstance, stream, fullStreamName, streamStoragePath, streamName);
				mediaReaderSmoothStreamer.open(streamStoragePath, streamName);
				mediaReaderSmoothStreamer.indexEntry(this);
				
				// This reads entryBitrateAudio and entryBitrateVideo after indexEntry has run; a
				// bitrate of zero means that track's source info is not passed to the transcoder
				// session.
				TranscoderVODSession transcodeSession = httpSession.getTranscoderVODSession();
				if (transcodeSession != null)
				{
					if (entryBitrateAudio>0)
						transcodeSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);

					if (entryBitrateVideo>0)
						transcodeSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);

				}

				// The references are stored only after the reader is fully set up, so a concurrent
				// fragment getter never sees a half-configured reader.
				synchronized(mediaReaderLock)
				{
					baseReader = mediaReaderBase;
					mediaReader = mediaReaderSmoothStreamer;
				}
			}

			boolean isMediaReaderAvailable = false;
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					isMediaReaderAvailable = true;
			}

			// Without a reader, both flags are cleared so the entry reports neither audio nor
			// video.
			if (!isMediaReaderAvailable)
			{
				setVideo(false);
				setAudio(false);
				
			}
		}
		catch (Exception e)
		{
			// An exception thrown before the references are stored leaves the entry closed, and
			// isOpen returns false.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.endsWith("",86), e);
		}
	}
	
	/**
	 * Builds a new list holding at most one fragment: the first input fragment without its last 8
	 * bytes, using the same buffer and offset. For example, offset 100 and length 500 become
	 * offset 100 and length 492. Later fragments are dropped. An empty list, or a first fragment
	 * of 8 bytes or fewer, gives an empty list.
	 */
	private  final PacketFragmentList stripFragmentHeader(PacketFragmentList fragmentList)
	{
		PacketFragmentList packetFragmentList = new PacketFragmentList();
		List<IPacketFragment> packetList = fragmentList.getFragments();
		int listSize = packetList.size();

    	if (listSize > 0)
    	{
			IPacketFragment firstFragment = packetList.get(0);
			if (firstFragment.getLen() > 8)
			{ 
				IPacketFragment pf = new PacketFragment(firstFragment.getBuffer(), firstFragment.getOffset(), firstFragment.getLen()-8);
				packetFragmentList.addPacketFragment(pf);
			}			
    	}

    	return packetFragmentList;
	}
	
	/**
	 * Returns null when the entry is not open or the reader finds nothing. The reader call runs
	 * while holding the lock, so close cannot clear the reader during the call. With
	 * stripMoofMdat, the returned object's fragment list is replaced in place, outside the lock.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(long timecode, int fragmentDuration, boolean stripMoofMdat)
	{
		SmoothStreamerFileFragmentList ret = null;
		
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				ret = mediaReader.getAudioFragment(this, timecode, fragmentDuration);				
		}

		if (ret != null && stripMoofMdat)
		{
			ret.fragmentList = stripFragmentHeader(ret.fragmentList);
		}
		
		return ret;
	}

	/**
	 * Same flow as getAudioFragment, but the reader is asked for the video fragment at the given
	 * timecode.
	 */
	public SmoothStreamerFileFragmentList getVideoFragment(long timecode, int fragmentDuration, boolean stripMoofMdat)
	{
		SmoothStreamerFileFragmentList ret = null;
		
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				ret = mediaReader.getVideoFragment(this, timecode, fragmentDuration);				
		}

		if (ret != null && stripMoofMdat)
		{
			ret.fragmentList = stripFragmentHeader(ret.fragmentList);
		}
		
		return ret;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers only need to test for null to find that no
	 * playlist bitrate is set.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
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

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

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
}
