/*
 * Declares the methods a stream player provides. They cover binding it to its stream, naming what
 * it plays through set, stop and switch calls, and writing audio, video and data packets to an
 * output stream. They also cover seek, pause, reset, buffer time, length and size, and close and
 * shutdown.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

// the player of a play stream: writes what the stream plays (a file, a live stream ...) to the client
public interface IMediaStreamPlay
{
	/**
	 * Binds the player to the play stream that owns it and to the stream map; getParent returns
	 * that stream.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams);
	public IMediaStream getParent();
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	public boolean play();
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts);
	/**
	 * Same as the play overload above, but it also takes the stream to play from.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts);
	public void startPlay();
	public void switchPlay();
	public void interruptPlay();
	public void seek(int timecode);
	public void pause(int pause, long timecode);
	public void pauseRaw(int pause, long timecode);
	public void reset(boolean fullReset);
	public void resetNoLookup();
	/**
	 * setName, stopName and switchName share one parameter list: the new name, the previous name,
	 * the extension, the query string, the start, the length and a transition code.
	 */
	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void setBufferTime(int bufferTime);
	public double length();
	public long size();
	public void updateLoggingValues();
	public void close();
	public void shutdown();
}
