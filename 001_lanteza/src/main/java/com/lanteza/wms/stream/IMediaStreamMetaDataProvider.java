package com.lanteza.wms.stream;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	/**
	 * Adds the packets (metadata) that a player sends first when it starts to play the stream.
	 */
	public void onStreamStart(List packets, long timecode);
}
