/*
 * Declares the HDS index behind a session: it takes the application context, session, str,
 * extension, stream name, play start, duration, seek, caption request and VOD transcode group,
 * indexes a playlist or the session's file, and then serves the playlist text, bootstrap info
 * bytes per stream name and chunks by bitrate tag and segment.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String str, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public IHTTPStreamerApplicationContext getApplicationContext();
	public void init();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public long getMaxSMILFileSize();
	public void setMaxSMILFileSize(long val);
	public IHTTPStreamerApplicationContext getAppContext();
	public IApplicationInstance getAppInstance();
	public String getStreamExt();
	public IMediaStream getStream();
	public String xmlCleanStr(String str);
	public long getPlayStart();
	public void setPlayStart(long startTime);
	public long getPlayDuration();
	public void setPlayDuration(long duration);
	public long getPlaySeek();
	public void setPlaySeek(long time);
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest timedTextRequest);
	public String getVODTranscodeNGRP();
	public void setVODTranscodeNGRP(String vodTranscodeNGRP);
	public boolean isReloadMediaList();
	public List<String> getStreamNamesRaw();
	public List<String> getStreamNames();
	/**
	 * Bitrates come only as longs here, and bitrateStrToStreamName maps a bitrate written as text
	 * back to a stream name.
	 */
	public List<Long> getBitrates();
	public String bitrateStrToStreamName(String bitrateStr);
	public void indexPlaylist();
	public void indexFile(IHTTPStreamerSession httpSession);
	public void close();
	public void open();
	/**
	 * Returns the bootstrap info bytes for one stream name.
	 */
	public byte[] getABSTData(String streamName);
	public String getPlaylistStr();
	/**
	 * Chunks are addressed by a bitrate tag and a segment number rather than by stream name.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrateTag, long segment);
}
