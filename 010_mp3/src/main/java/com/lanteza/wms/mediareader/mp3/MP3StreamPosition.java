package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A play position in an MP3 file: the file position of a frame and the audio sample it starts with.
 */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	long filePos = -1;
	long sample = 0;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}

	public boolean isValid()
	{
		return filePos >= 0;
	}
}
