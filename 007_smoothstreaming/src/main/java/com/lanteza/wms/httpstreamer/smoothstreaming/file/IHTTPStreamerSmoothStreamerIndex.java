/*
 * Declares the Smooth Streaming index behind a session: init gives it the session, application
 * context, extension, stream name, play start, duration, seek and VOD transcode group, indexFile
 * builds its entries, and it then serves the playlist text, title and fragments, along with
 * PlayReady key info and separate audio and video PlayReady encryptors.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Set;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public List<String> getStreamNames();
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP);
	public void indexFile();
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries();
	public void close();
	public void open();
	public String getPlaylistStr();
	public String getTitleStr();
	public void setTitleStr(String titleStr);
	/**
	 * A fragment list is requested by media type, track and timecode, with the chunkedTransfer
	 * flag as part of the same request.
	 */
	public SmoothStreamerFileFragmentList getFragment(int type, int track, long timecode, boolean chunkedTransfer);
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
	public long getIndexVideoStartTimecode();
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);
	public IHTTPStreamerApplicationContext getAppContext();
	public String getVODTranscodeNGRP();
	public void setVODTranscodeNGRP(String vodTranscodeNGRP);
	public boolean isReloadMediaList();
}
