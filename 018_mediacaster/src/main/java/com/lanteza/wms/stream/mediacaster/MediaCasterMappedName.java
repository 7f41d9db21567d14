package com.lanteza.wms.stream.mediacaster;

// the stream name a media caster stream is mapped to, with the play range of the source it came from
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = 0;
	public int playTransition = 0;
}
