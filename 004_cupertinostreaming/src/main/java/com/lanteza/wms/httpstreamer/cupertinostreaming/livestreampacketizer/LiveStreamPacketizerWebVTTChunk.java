/*
 * Chunk variant for WebVTT captions that keeps one TimedTextWebVTTDataSet per language key in a
 * HashMap. Adding a key again replaces the earlier set, and getRendition returns null for a key
 * never added.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.HashMap;
import java.util.Map;

public class LiveStreamPacketizerWebVTTChunk extends LiveStreamPacketizerCupertinoChunk
{
	private Map<String, TimedTextWebVTTDataSet> renditions = new HashMap<String, TimedTextWebVTTDataSet>();

	public LiveStreamPacketizerWebVTTChunk(int chunkIndex)
	{
		super(chunkIndex);
	}

	public void addRendition(String languageKey, TimedTextWebVTTDataSet dataSet)
	{
		renditions.put(languageKey, dataSet);
	}

	public TimedTextWebVTTDataSet getRendition(String languageKey)
	{
		return renditions.get(languageKey);
	}
}
