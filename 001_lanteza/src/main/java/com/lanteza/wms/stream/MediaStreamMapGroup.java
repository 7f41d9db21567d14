package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

import java.util.Set;
import java.util.TreeSet;

// a name group of a stream map: a group name standing for a set of stream names (the renditions of a
// media list), with the id the map gives it (-1: none yet)
public class MediaStreamMapGroup
{
	private long id = -1;
	private String name = null;
	private Set<String> names = new TreeSet<String>();
	private MediaList mediaList = null;
	private boolean transcodeResult = false;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public synchronized void add(String streamName)
	{
		names.add(streamName);
	}

	public synchronized Set<String> getNames()
	{
		return new TreeSet<String>(names);
	}

	public synchronized void addNamesToSet(Set<String> set)
	{
		set.addAll(names);
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public boolean isTranscodeResult()
	{
		return transcodeResult;
	}

	public void setTranscodeResult(boolean transcodeResult)
	{
		this.transcodeResult = transcodeResult;
	}

	// the same name and stream names give the same string
	public synchronized String toHashString()
	{
		return name + ":" + names.toString();
	}
}
