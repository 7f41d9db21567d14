/*
 * Forwards every play, pause, seek, naming and lifecycle call of a live play stream to the one
 * ILivePlayer held in livePlayer, and returns that player's results unchanged. The player starts
 * as a LivePlayer built on this object. initLiveStreamRepeating can replace it with the repeater
 * player class named in the packetizer definition of the repeater. That player is initialised with
 * parent and streams and takes over the current player's lock, so init should run before the
 * replacement.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.io.OutputStream;

// the player of a play stream of a live stream: a LivePlayer, or the player of the live repeater whose
// packetizer the stream plays from
public class MediaStreamLivePlay extends MediaStreamPlay
{
	/**
	 * Every delegating method reads this field at call time, so calls made after
	 * initLiveStreamRepeating replaces it reach the repeater player.
	 */
	protected ILivePlayer livePlayer = new LivePlayer(this);

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		// The default player gets the same stream and stream map that the base class was given.
		livePlayer.init(stream, streams);
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		// The definition is looked up by the repeater name; with no definition or no player class
		// set, the method returns and the current player stays.
		LiveStreamPacketizerItem item = streams.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(liveStreamRepeater);
		if (item == null || item.getLiveRepeaterPlayerClass() == null)
			return;
		try
		{
			// The player is created by reflection from its class name, so the class needs a public
			// no-argument constructor and must implement ILivePlayer; otherwise the exception
			// lands in the catch below.
			ILivePlayer repeaterPlayer = (ILivePlayer) Class.forName(item.getLiveRepeaterPlayerClass()).newInstance();
			// Sharing the lock keeps the repeater synchronising on the same object as the player
			// it replaces.
			repeaterPlayer.setLock(livePlayer.getLock());
			repeaterPlayer.init(parent, streams);
			// The field is assigned only after init returns, so a failure in any earlier step
			// leaves the previous player in place.
			livePlayer = repeaterPlayer;
		}
		catch (Exception e)
		{
			// The failure is only logged, and play continues through the player that was already
			// set.
			WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).error("MediaStreamLivePlay.initLiveStreamRepeating[" + liveStreamRepeater + "]: " + e.toString());
		}
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj inAudioObj, AMFObj inVideoObj, AMFObj dataObj, long[] sendCounts)
	{
		return livePlayer.play(stream, out, inAudioObj, inVideoObj, dataObj, sendCounts);
	}

	public int play(OutputStream out, AMFObj inAudioObj, AMFObj inVideoObj, AMFObj dataObj, long[] sendCounts)
	{
		return livePlayer.play(out, inAudioObj, inVideoObj, dataObj, sendCounts);
	}

	public boolean play(IMediaStream stream)
	{
		return livePlayer.play(stream);
	}

	public boolean play()
	{
		return livePlayer.play();
	}

	public void pauseRaw(int playState, long timecode)
	{
		livePlayer.pauseRaw(playState, timecode);
	}

	public void close()
	{
		livePlayer.close();
	}

	public void shutdown()
	{
		livePlayer.shutdown();
	}

	public void reset(boolean reset)
	{
		livePlayer.reset(reset);
	}

	public void resetNoLookup()
	{
		livePlayer.resetNoLookup();
	}

	public void seek(int timecode)
	{
		livePlayer.seek(timecode);
	}

	public void pause(int pause, long timecode)
	{
		livePlayer.pause(pause, timecode);
	}

	public double length()
	{
		return livePlayer.length();
	}

	public long size()
	{
		return livePlayer.size();
	}

	public void updateLoggingValues()
	{
		livePlayer.updateLoggingValues();
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		livePlayer.setName(name, oldName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		livePlayer.stopName(name, oldName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		livePlayer.switchName(name, oldName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void setBufferTime(int bufferTime)
	{
		livePlayer.setBufferTime(bufferTime);
	}

	public void switchPlay()
	{
		livePlayer.switchPlay();
	}

	public void startPlay()
	{
		livePlayer.startPlay();
	}

	public void interruptPlay()
	{
		livePlayer.interruptPlay();
	}
}
