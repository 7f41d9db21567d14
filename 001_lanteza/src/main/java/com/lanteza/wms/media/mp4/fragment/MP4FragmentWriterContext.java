package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayDeque;

// the start locations of the atoms that a fragment writer has opened and not yet closed
public class MP4FragmentWriterContext
{
	private ArrayDeque<Integer> startLocs = new ArrayDeque<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.push(startLoc);
	}

	public int popStartLoc()
	{
		return startLocs.pop();
	}
}
