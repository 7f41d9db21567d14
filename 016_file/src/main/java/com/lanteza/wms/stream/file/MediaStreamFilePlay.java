/*
 * Plays files for a stream by keeping a playlist of nodes and forwarding playback calls to a
 * PlaylistPlayer built over that playlist at init. setName and stopName edit the playlist, while
 * switchName, play, seek, pause, reset and shutdown go straight to the player. init must run
 * first, because the player is null until then and any method that forwards to it would throw a
 * NullPointerException.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

// the player of a play stream of files: a playlist (a play with reset starts it anew, one without adds to it)
// played by a PlaylistPlayer
public class MediaStreamFilePlay extends MediaStreamPlay
{
	/**
	 * The playlist is passed to the player at init, and setName and stopName change it after that.
	 */
	protected Playlist playlist = new Playlist();
	protected PlaylistPlayer playlistPlayer = null;
	protected boolean throttled = false;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		playlistPlayer = new PlaylistPlayer(playlist, stream);
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		// Reset values 1 and 3 start a new playlist; any other value, such as 0 or 2, appends the
		// new node after those already queued.
		if (playReset == 1 || playReset == 3)
			playlist.clear();
		playlist.add(new PlaylistNode(name, streamExt, queryStr, playStart, playLen, playReset));
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		// Removes by stream name only; the other arguments are not used.
		playlist.remove(name);
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		playlistPlayer.switchName(name, queryStr, streamExt, oldName, playStart, playLen, playReset);
	}

	public boolean play()
	{
		return playlistPlayer.play();
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		// Without a stream argument, the inherited parent stream is the one played.
		return playlistPlayer.play(parent, out, audioObj, videoObj, dataObj, sendCounts);
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		return playlistPlayer.play(stream, out, audioObj, videoObj, dataObj, sendCounts);
	}

	public void startPlay()
	{
		playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		playlistPlayer.switchPlay();
	}

	public void interruptPlay()
	{
		playlistPlayer.interruptPlay();
	}

	public void seek(int timecode)
	{
		playlistPlayer.seek(timecode);
	}

	public void pause(int pause, long timecode)
	{
		playlistPlayer.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		playlistPlayer.pauseRaw(pause, timecode);
	}

	public void reset(boolean fullReset)
	{
		playlistPlayer.reset(fullReset);
	}

	public void resetNoLookup()
	{
		playlistPlayer.reset(false);
	}

	public void setBufferTime(int bufferTime)
	{
		playlistPlayer.setBufferTime(bufferTime);
	}

	public double length()
	{
		return playlistPlayer.length();
	}

	public long size()
	{
		return playlistPlayer.size();
	}

	public void updateLoggingValues()
	{
		playlistPlayer.updateLoggingValues();
	}

	/**
	 * close and shutdown both do nothing but shut the player down.
	 */
	public void close()
	{
		playlistPlayer.shutdown();
	}

	public void shutdown()
	{
		playlistPlayer.shutdown();
	}
}
