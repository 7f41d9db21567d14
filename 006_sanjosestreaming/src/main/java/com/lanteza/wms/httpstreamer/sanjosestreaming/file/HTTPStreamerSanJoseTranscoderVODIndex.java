package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/**
 * The renditions of a transcoded VOD stream taken together: the largest frame size among them.
 */
public class HTTPStreamerSanJoseTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	public int maxWidth = 0;
	public int maxHeight = 0;
}
