package com.lanteza.wms.mediareader.h264.atom;

/**
 * The track fragment header values of one track in one movie fragment, and where its samples start.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long startSampleOffset = 0;
	public long trunSampleOffset = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 0;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	// the run has no data offset: its samples start at the data atom that follows the fragment
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
