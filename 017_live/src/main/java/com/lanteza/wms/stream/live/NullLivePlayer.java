/*
 * An ILivePlayer that plays nothing: its play methods report 0 or false and its other calls do
 * nothing. It only records the stream and map passed to init, and it holds a lock object that
 * setLock can replace, so a player taking over from another can share that player's lock.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

// a live player that sends nothing: the live repeater players build on it and send what their packetizers hold
public class NullLivePlayer implements ILivePlayer
{
	protected IMediaStream stream = null;
	protected MediaStreamMap streams = null;
	/**
	 * Each instance gets its own lock unless setLock hands it one, as MediaStreamLivePlay does
	 * before init.
	 */
	protected Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replaces the lock object; code that already holds the old object keeps using that one.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		this.stream = stream;
		this.streams = streamMap;
	}

	/**
	 * Writes nothing to out, leaves sendCounts untouched and reports 0; the overload without a
	 * stream does the same.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj inAudioObj, AMFObj inVideoObj, AMFObj dataObj, long[] sendCounts)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj inAudioObj, AMFObj inVideoObj, AMFObj dataObj, long[] sendCounts)
	{
		return 0;
	}

	/**
	 * Both play overloads without an output stream report false, meaning nothing was started.
	 */
	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void pauseRaw(int playState, long timecode)
	{
	}

	public void close()
	{
	}

	public void shutdown()
	{
	}

	public void reset(boolean reset)
	{
	}

	public void resetNoLookup()
	{
	}

	public void seek(int timecode)
	{
	}

	public void pause(int pause, long timecode)
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public void updateLoggingValues()
	{
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void switchPlay()
	{
	}

	public void startPlay()
	{
	}

	public void interruptPlay()
	{
	}
}
