/*
 * Nothing in the class locks: every field is read and written through plain accessors, so any
 * sharing between threads depends on its callers. A write loop is bracketed by enterReader and
 * leaveReader, and setInterruptPlay only raises breakLoop between those two calls. lastTC follows
 * whichever of the audio and video setters ran last, and getLastTCAdj passes it through calcTCAdj.
 * The write control object lasts as long as the cursor, while the write results object is replaced
 * on each reset.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where the play of a playlist stands, shared by the player and the media reader it reads through: the node
 * played, the timecodes last sent (by type), where a seek asked to go and where it went, what is still to be
 * sent absolute, buffer filling, packet counts, the codec configs last sent, and the write control and results
 * of the reader's next write. Timecodes of a fast play are squeezed by its multiplier (calcTCAdj).
 */
public class PlaylistCursor
{
	/**
	 * Starts at -1, and reset returns it to -1, unlike the other timecodes, which start at 0.
	 */
	private long endTC = -1;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	/**
	 * Written by setLastAudioTC and setLastVideoTC as well as by setLastTC, so it holds the latest
	 * of those writes.
	 */
	private long lastTC = 0;
	private long startTC = 0;
	private long startTCOffset = 0;
	private long realStartTime = 0;
	private long realStartTC = 0;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	/**
	 * Starts at -1, as do both sample descriptions below; reset brings all three back to -1, and
	 * resetSampleDesc does the same for the two descriptions.
	 */
	private long forceVideoTC = -1;
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;
	private int seekType = 0;
	// with no seek target set, play goes on from the key frame nearest the seek (the first pair that PlaylistPlayer sets)
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private boolean delayedFillBuffer = false;
	private boolean fillBuffer = false;
	private boolean firstStream = false;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean waitForKeyFrame = false;
	private boolean sendAbsAudioTC = false;
	private boolean sendAbsVideoTC = false;
	private boolean sendAbsBroadcastTC = false;
	private boolean lastAudioWasZero = false;
	private boolean seeking = false;
	private boolean videoCanDFrame = false;
	private boolean videoCanPFrame = false;
	private PlaylistNode node = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private FastPlaySettings fastPlaySettings = null;
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	/**
	 * Per-type packet counts, each raised by its inc method and zeroed together by
	 * resetPacketCounts.
	 */
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	/**
	 * Seek types are kept in the order added, duplicates included; getSeekTypes hands out a copy.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	/**
	 * breakLoop is only ever set true by setInterruptPlay while inReader is true, and leaveReader
	 * clears both.
	 */
	private boolean breakLoop = false;
	private boolean inReader = false;
	/**
	 * One write control for the cursor's whole life: reset clears it in place, so a reference
	 * taken earlier sees the reset, and its chunk size survives because PlaylistWriteControl.reset
	 * does not touch chunkSize.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * The write results, by contrast, are swapped for a new object on reset, so a reference taken
	 * earlier keeps the old counts and timecodes.
	 */
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	// back to the state of a new cursor; the seek targets, which the player sets from its stream's settings, stay
	public void reset()
	{
		endTC = -1;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		lastTC = 0;
		startTC = 0;
		startTCOffset = 0;
		realStartTime = 0;
		realStartTC = 0;
		seekReqLocation = 0;
		seekResLocation = 0;
		forceVideoTC = -1;
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastSendBufferTime = 0;
		sendSeqCount = 0;
		seekType = 0;
		delayedFillBuffer = false;
		fillBuffer = false;
		firstStream = false;
		playlistReset = false;
		startPlaying = false;
		waitForKeyFrame = false;
		sendAbsAudioTC = false;
		sendAbsVideoTC = false;
		sendAbsBroadcastTC = false;
		lastAudioWasZero = false;
		seeking = false;
		videoCanDFrame = false;
		videoCanPFrame = false;
		node = null;
		seekStartStreamPos = null;
		seekVideoStreamPos = null;
		fastPlaySettings = null;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
		resetPacketCounts();
		clearSeekTypes();
		// inReader is left as it is, so a reader still inside its loop can still be interrupted
		// after a reset; only a pending break request is dropped.
		breakLoop = false;
		writeControl.reset();
		writeResults = new PlaylistReaderWriteResults();
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	// the last timecode sent of a type is the last one sent
	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		this.lastTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		// The video setter moves lastTC too, so after audio at 4000 and then video at 3980, lastTC
		// is 3980 even though audio went further.
		this.lastTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		// Broadcast and fast video timecodes leave lastTC alone, unlike audio and video.
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	/**
	 * Measures a timecode from the fast start (the settings' start timecode plus its offset) and
	 * divides that distance by the multiplier: with start 1000, offset 0 and multiplier 4,
	 * timecode 9000 becomes 1000 + 8000 / 4 = 3000. With no settings, or a multiplier of zero or
	 * less, the timecode comes back unchanged.
	 */
	public long calcTCAdj(long timecode)
	{
		if (fastPlaySettings == null || fastPlaySettings.getMultiplier() <= 0)
			return timecode;
		long fastStartTC = fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		// The distance is taken as absolute, so a timecode before the fast start also maps after
		// it: with the numbers above, 600 gives 1000 + 400 / 4 = 1100.
		return fastStartTC + (long)(Math.abs(timecode - fastStartTC) / fastPlaySettings.getMultiplier());
	}

	/**
	 * The last audio or video timecode set, squeezed the same way.
	 */
	public long getLastTCAdj()
	{
		return calcTCAdj(lastTC);
	}

	/**
	 * Adds diff to the fast video timecode; a negative diff moves it back.
	 */
	public void incLastVideoFastTC(long diff)
	{
		lastVideoFastTC += diff;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	/**
	 * Puts both sample descriptions back to -1 without touching any other state, unlike reset.
	 */
	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	// true where the config is the one last sent; a new one is kept as the last one and is to be sent (false)
	public boolean compareAndSetAudioCodecConfig(byte[] config)
	{
		// Arrays.equals takes two nulls as equal and null against an array as different, so after
		// reset a first null config counts as the same and a first non-null one counts as new; the
		// array is kept by reference, not copied.
		boolean same = Arrays.equals(config, lastAudioCodecConfig);
		lastAudioCodecConfig = config;
		return same;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] config)
	{
		// Same rule for video, kept apart from audio so that each type's config is compared only
		// with its own last one.
		boolean same = Arrays.equals(config, lastVideoCodecConfig);
		lastVideoCodecConfig = config;
		return same;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public List<Integer> getSeekTypes()
	{
		// A copy, so the caller can keep it while seek types are added or cleared.
		return new ArrayList<Integer>(seekTypes);
	}

	// a shutdown, seek or new play stops the reader's write loop that runs; it ends once the loop has left
	public void setInterruptPlay()
	{
		// Outside a reader loop the request is dropped rather than kept, so it cannot stop a loop
		// that starts later.
		if (inReader)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		return breakLoop;
	}

	/**
	 * Marks a write loop as running; while it is, setInterruptPlay can set breakLoop.
	 */
	public void enterReader()
	{
		inReader = true;
	}

	public void leaveReader()
	{
		inReader = false;
		// breakLoop is cleared on leaving, so an interrupt aimed at this loop does not stop the
		// next one.
		breakLoop = false;
	}

	public PlaylistWriteControl getWriteControl()
	{
		// The same object every time, including across reset.
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		// After reset this returns a new object, so fetch it again rather than keeping the old
		// reference.
		return writeResults;
	}
}
