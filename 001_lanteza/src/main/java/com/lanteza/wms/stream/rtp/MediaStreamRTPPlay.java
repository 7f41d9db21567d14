/*
 * Adapts the generic play interface to RTP output. init creates an RTPPlayer on the stream. Both
 * play overloads send through it unless paused and return the byte count, or 0 while paused. pause
 * sets the flag from its argument and startPlay clears it. reset and shutdown both reset the
 * RTPPlayer. Many other play controls do nothing, and length and size report 0.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

// the player of a play stream of an RTSP session: its RTPPlayer sends the live stream or the file as RTP
// each time the session asks it to play
public class MediaStreamRTPPlay extends MediaStreamPlay
{
	protected RTPPlayer rtpPlayer = null;
	protected long rtpTargetAudioPacketSeq = -1;
	protected long rtpTargetVideoPacketSeq = -1;
	protected boolean paused = false;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		// Created only after super.init, so every method below that uses rtpPlayer needs init to
		// have run first.
		rtpPlayer = new RTPPlayer(stream);
	}

	public RTPPlayer getInternalPlayer()
	{
		return rtpPlayer;
	}

	// the sequence numbers the play's RTP-Info announced
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		rtpTargetAudioPacketSeq = seq;
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		rtpTargetVideoPacketSeq = seq;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public boolean play()
	{
		return !paused;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		// While paused, the player is not called at all and no bytes are counted.
		return paused ? 0 : rtpPlayer.play(out);
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sendCounts)
	{
		// The stream argument is ignored; output always comes from the stream given at init.
		return play(out, audioObj, videoObj, dataObj, sendCounts);
	}

	public void startPlay()
	{
		paused = false;
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void seek(int timecode)
	{
	}

	public void pause(int pause, long timecode)
	{
		// Any nonzero value pauses and 0 resumes; the timecode is ignored.
		paused = pause != 0;
	}

	public void pauseRaw(int pause, long timecode)
	{
		pause(pause, timecode);
	}

	public void reset(boolean fullReset)
	{
		// fullReset makes no difference here; RTPPlayer.reset keeps the file read position if
		// packets were already peeked.
		rtpPlayer.reset();
	}

	public void resetNoLookup()
	{
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void setBufferTime(int bufferTime)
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

	public void close()
	{
	}

	public void shutdown()
	{
		rtpPlayer.reset();
	}
}
