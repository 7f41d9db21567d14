package com.lanteza.wms.stream;

// a stream with no client and nothing published: what readers and writers are handed where a file is
// opened outside of a play (metadata, durations, indexes)
public class MediaStreamDisconnected extends MediaStream
{
	public void publish()
	{
	}

	public void trim()
	{
	}
}
