/*
 * Marks an index fragment as video; it adds nothing to the base fragment's fields.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

public class SmoothStreamerIndexVideoFrag extends SmoothStreamerIndexBaseFrag
{
	public SmoothStreamerIndexVideoFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
