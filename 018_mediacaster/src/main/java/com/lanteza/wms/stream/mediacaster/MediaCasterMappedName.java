package com.lanteza.wms.stream.mediacaster;

// a play of a media caster stream with its name mapped: the arguments to play the mapped name with
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;
}
