package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A whole QuickTime/MP4 file: its movie atom and, for a fragmented file, the samples of its movie fragments.
 */
public class QTMediaContainer extends QTAtom
{
	QTAtommoov moovAtom = null;
	boolean fragmented = false;
	Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		QTFragmentTrakData trakData = fragmentTrakData.get(trakId);
		if (trakData == null)
		{
			trakData = new QTFragmentTrakData(trakId);
			fragmentTrakData.put(trakId, trakData);
		}
		return trakData;
	}

	// writes the samples of the movie fragments into the sample tables of their tracks
	public void flush()
	{
		if (moovAtom == null)
			return;
		for (QTFragmentTrakData trakData : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(trakData.getTrakId());
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl != null)
				trakData.flush(stbl);
		}
	}
}
