/*
 * Plain state with no methods: callers fill the fragment list and keep size and count themselves,
 * while codec and both timecodes start at -1 and size and count at 0.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio frames gathered into one PES packet.
 */
public class CupertinoTransportStreamWaitingAudio
{
	public List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	public int size = 0;
	public int codec = -1;
	public int count = 0;
	public long timecode = -1L;
	public long lastTimecode = -1L;
}
