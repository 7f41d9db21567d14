package com.lanteza.wms.stream;

// base of the players: the play stream it belongs to and the stream map
public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	public IMediaStream parent = null;
	protected MediaStreamMap streams = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		return parent;
	}
}
