package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;

/**
 * One rendition of a transcoded VOD stream in the HLS master playlist: its codecs and resolution strings and the
 * rendition parameter its playlist URL gets.
 */
public class HTTPStreamerCupertinoTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	public String codecStr = "";
	public String resolutionStr = "";
	public boolean addAudioOnlyParam = false;
	public boolean addVideoOnlyParam = false;
	public boolean addKeyFrameOnlyParam = false;
}
