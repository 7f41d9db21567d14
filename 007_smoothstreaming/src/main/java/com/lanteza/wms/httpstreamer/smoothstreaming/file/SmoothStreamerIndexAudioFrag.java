/*
 * Marks an index fragment as audio; it adds nothing to the base fragment's fields.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

public class SmoothStreamerIndexAudioFrag extends SmoothStreamerIndexBaseFrag
{
	public SmoothStreamerIndexAudioFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
