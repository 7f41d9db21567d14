package com.lanteza.wms.stream.file;

// one stream of a playlist: its name, file type and query, where to start and how long to play (ms, 0 / -1:
// from the start / to the end), the play reset flag, and the start and stop timecode its file gives these
public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	private String queryStr = null;
	private double playStart = 0;
	private double playLen = 0;
	private int playReset = 0;
	private boolean sentStreamNotFound = false;
	private long startTC = 0;
	private long stopTC = 0;
	private boolean startTCValid = false;
	private boolean stopTCValid = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		this.streamExt = streamExt;
		this.queryStr = queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
		startTCValid = true;
	}

	public boolean isStartTCValid()
	{
		return startTCValid;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
		stopTCValid = true;
	}

	public boolean isStopTCValid()
	{
		return stopTCValid;
	}

	// the length of the node's file part once both ends are known, else 0
	public long getDuration()
	{
		return startTCValid && stopTCValid ? stopTC - startTC : 0;
	}

	public String toString()
	{
		return "{PlaylistNode: name:" + name + " streamExt:" + streamExt + " playStart:" + playStart + " playLen:" + playLen + " playReset:" + playReset + "}";
	}
}
