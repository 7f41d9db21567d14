package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

/**
 * Protection scheme info atom: the original format and the PlayReady track encryption found in it.
 */
public class QTAtomsinf extends QTAtom
{
	PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(QTAtom atom)
	{
		super(atom);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
