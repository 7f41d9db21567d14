package com.lanteza.wms.mediareader.h264;

/**
 * A snapshot of an H264Cursor: the sample of each track, whether it is at its end, and the play direction.
 */
public class H264CursorPosition
{
	long videoSample = -1;
	long audioSample = -1;
	long dataSample = -1;
	boolean videoAtEnd = true;
	boolean audioAtEnd = true;
	boolean dataAtEnd = true;
	int direction = 1;
}
