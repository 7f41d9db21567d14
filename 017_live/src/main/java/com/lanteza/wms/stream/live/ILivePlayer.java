/*
 * Declares the calls a live player answers: setup through init with a stream and a stream map,
 * play in several forms, name changes, seek, pause, reset, close and shutdown, and a lock object
 * that can be read or replaced.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

// plays a live stream to a play stream (what MediaStreamLivePlay hands its calls to)
public interface ILivePlayer
{
	public Object getLock();
	public void setLock(Object lock);
	public void init(IMediaStream stream, MediaStreamMap streamMap);
	/**
	 * The two int-returning play forms differ only in whether the stream is passed in; both write
	 * to out and take an array of send counts.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj inAudioObj, AMFObj inVideoObj, AMFObj dataObj, long[] sendCounts);
	public int play(OutputStream out, AMFObj inAudioObj, AMFObj inVideoObj, AMFObj dataObj, long[] sendCounts);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void pauseRaw(int playState, long timecode);
	public void close();
	public void shutdown();
	public void reset(boolean reset);
	public void resetNoLookup();
	public void seek(int timecode);
	public void pause(int pause, long timecode);
	public double length();
	public long size();
	public void updateLoggingValues();
	/**
	 * setName, stopName and switchName take the same name, file type, query, start, length and
	 * transition values.
	 */
	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void setBufferTime(int bufferTime);
	public void switchPlay();
	public void startPlay();
	public void interruptPlay();
}
