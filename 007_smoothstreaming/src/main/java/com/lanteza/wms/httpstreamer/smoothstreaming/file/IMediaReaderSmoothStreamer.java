/*
 * Declares what a Smooth Streaming file reader offers: setup with the application instance,
 * stream, reader type, base path and media name; opening a media by base path and name; taking an
 * index entry; and returning the audio or video fragment bytes for an index entry, a timecode and
 * a fragment duration. It also holds flags for smooth audio and smooth video, separate major and
 * minor version numbers, and the HTTP streamer session.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaReaderSmoothStreamer
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);

	public void open(String basePath, String mediaName);

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);

	/**
	 * Each fragment getter takes the same index entry that indexEntry receives, plus a timecode
	 * and a fragment duration, and returns the fragment's bytes.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode, int fragmentDuration);

	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode, int fragmentDuration);

	public boolean isSmoothVideo();

	public void setSmoothVideo(boolean isSmoothVideo);

	public boolean isSmoothAudio();

	public void setSmoothAudio(boolean isSmoothAudio);

	public int getSmoothStreamingMediaMajorVersion();

	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);

	public int getSmoothStreamingMediaMinorVersion();

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);

	public IHTTPStreamerSession getHttpStreamerSession();

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
