package com.lanteza.wms.dvr;

/**
 * The UTC start times of the audio (a), video (v) and data (d) chunks of one chunk set.
 */
public class DvrRelatedTimecodes
{
	public long a = -1;
	public long v = -1;
	public long d = -1;

	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a = a;
		this.v = v;
		this.d = d;
	}
}
