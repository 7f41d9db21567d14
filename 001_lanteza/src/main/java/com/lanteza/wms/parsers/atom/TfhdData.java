/*
 * Holds the fields of a tfhd entry, each starting at 0 and set by direct assignment; toString
 * prints all seven on one line.
 */
package com.lanteza.wms.parsers.atom;

public class TfhdData
{
	public int flags = 0;
	public int trackId = 0;
	public long baseDataOffset = 0;
	public int sampleDescriptionIndex = 0;
	public int defaultSampleDuration = 0;
	public int defaultSampleSize = 0;
	public int defaultSampleFlags = 0;

	public String toString()
	{
		return "tfhd flags:" + flags + " trackId:" + trackId + " baseDataOffset:" + baseDataOffset + " sampleDescriptionIndex:" + sampleDescriptionIndex
				+ " defaultSampleDuration:" + defaultSampleDuration + " defaultSampleSize:" + defaultSampleSize + " defaultSampleFlags:" + defaultSampleFlags;
	}
}
