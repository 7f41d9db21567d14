/*
 * Built with the timecode being searched for, then filled in by setResults with the position,
 * timecode, type and flags found. The separate video position and video timecode are set through
 * their own setters.
 */
package com.lanteza.wms.stream;

// what a media reader's seek found: the position to read from, the timecode it stands at and, where the
// video key frame lies elsewhere, its position and timecode
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	/**
	 * Stays -1 until setResultVideoTimecode is called.
	 */
	private long resultVideoTimecode = -1;
	/**
	 * Null until setResults is called.
	 */
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	/**
	 * Type and flags start at 0 and change only through setResults. Their codes are not
	 * interpreted in this class.
	 */
	private int resultType = 0;
	private int resultFlags = 0;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	/**
	 * Sets four fields at once. It leaves the video position and the video timecode untouched, so
	 * earlier values for those remain.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int resultFlags)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.resultFlags = resultFlags;
	}

	public long getSearchTimecode()
	{
		return searchTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}

	public int getResultType()
	{
		return resultType;
	}

	public int getResultFlags()
	{
		return resultFlags;
	}
}
