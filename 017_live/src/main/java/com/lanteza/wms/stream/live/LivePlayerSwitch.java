package com.lanteza.wms.stream.live;

// a pending switch of a live play to another stream: the stream and transition asked for, then where the
// switch stands (mode -1 not chosen yet, 0 / 1; last packet seq of the new stream, its key frame and the
// timecode from which it takes over)
public class LivePlayerSwitch
{
	private String name = null;
	private String streamExt = null;
	private int playerTransition = 0;

	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String streamExt, int playerTransition)
	{
		this.name = name;
		this.streamExt = streamExt;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
