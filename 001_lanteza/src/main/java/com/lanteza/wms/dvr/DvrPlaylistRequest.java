package com.lanteza.wms.dvr;

/**
 * The range of a DVR playlist in one time scale. Without an end the request is live: the playlist
 * rolls on with the recording.
 */
public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	private long playlistEnd = -1;
	private boolean hasSpecifiedEnd = false;

	public DvrPlaylistRequest()
	{
	}

	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
		this.hasSpecifiedEnd = true;
	}

	public boolean hasSpecifiedEnd()
	{
		return hasSpecifiedEnd;
	}

	public boolean isLiveRequest()
	{
		return !hasSpecifiedEnd;
	}

	@Override
	public String toString()
	{
		return "{timeScale:" + timeScale + ", start:" + playlistStart + ", end:" + (hasSpecifiedEnd ? String.valueOf(playlistEnd) : "live") + "}";
	}
}
