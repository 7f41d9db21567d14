package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A movie fragment: its file position and the per track fragment headers of its track fragments.
 */
public class QTAtommoof extends QTAtom
{
	long moofFileOffset = 0;
	Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData mfhdData = fragmentTrakData.get(trakId);
		if (mfhdData == null)
		{
			mfhdData = new QTFragmentMfhdData(trakId);
			fragmentTrakData.put(trakId, mfhdData);
		}
		return mfhdData;
	}

	// runs without a data offset take their samples from the data atom, one track after the other
	public void setMdatFileOffset(long mdatOffset, QTMediaContainer qtMedia)
	{
		long offset = mdatOffset;
		for (QTFragmentMfhdData mfhdData : fragmentTrakData.values())
		{
			if (!mfhdData.doFileoffset)
				continue;
			QTFragmentTrakData trakData = qtMedia.getFragmentTrakData(mfhdData.trakId);
			trakData.addChunkFileOffset(offset);
			offset += trakData.getSampleBytes(mfhdData.startSampleOffset, mfhdData.trunSampleOffset);
			mfhdData.doFileoffset = false;
		}
	}
}
