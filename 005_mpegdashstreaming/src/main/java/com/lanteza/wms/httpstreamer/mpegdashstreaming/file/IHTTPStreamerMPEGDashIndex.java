/*
 * Declares the DASH index behind a session: it takes the application context, session, base URL,
 * extension, stream name, play start, duration, seek, caption request and VOD transcode group,
 * indexes a playlist or a file, and serves the manifest for a profile and type and chunks by chunk
 * id. The interface itself fixes no call order between init, open, the indexing methods and close.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerMPEGDashIndex
{
	/**
	 * Takes all request parameters at once; a no-argument init is declared as well, and the
	 * interface does not say how the two relate.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String baseURL, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public WMSProperties getProperties();
	public IHTTPStreamerApplicationContext getApplicationContext();
	public void init();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public long getMaxSMILFileSize();
	public void setMaxSMILFileSize(long maxFileSize);
	public IHTTPStreamerApplicationContext getAppContext();
	public IApplicationInstance getAppInstance();
	public String getStreamExt();
	public IMediaStream getStream();
	public String xmlCleanStr(String str);
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	public long getPlaySeek();
	public void setPlaySeek(long playSeek);
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest ttReq);
	public String getVODTranscodeNGRP();
	public void setVODTranscodeNGRP(String ngrp);
	public boolean isReloadMediaList();
	public int getNumStreams();
	public List<String> getStreamNamesRaw();
	public List<String> getStreamNames();
	/**
	 * Bitrates come as longs and as strings, with separate audio and video string lists; the three
	 * StrToStreamName methods map such a string back to a stream name.
	 */
	public List<Long> getBitratesLongs();
	public List<String> getBitratesStrings();
	public List<String> getBitratesAudio();
	public List<String> getBitratesVideo();
	public String bitrateStrToStreamName(String bitrateStr);
	public String bitrateAudioStrToStreamName(String bitrateStr);
	public String bitrateVideoStrToStreamName(String bitrateStr);
	public void indexPlaylist();
	/**
	 * Unlike indexPlaylist it takes a session and file path and returns a boolean, whose meaning
	 * is left to implementations.
	 */
	public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String filePath);
	public void close();
	public void open();
	public MPEGDashProfileManifest getManifest(int manifestProfile, int manifestType);
	public MPEGDashDashChunk getChunk(MPEGDashChunkId cid);
}
