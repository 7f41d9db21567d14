package com.lanteza.wms.drm.playready;

/**
 * One subsample of an encrypted sample: the clear bytes that lead it and the encrypted bytes
 * that follow.
 */
public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;

	public PlayReadySubSampleInfo()
	{
	}

	public PlayReadySubSampleInfo(int bytesClear, int bytesEncrypted)
	{
		this.bytesClear = bytesClear;
		this.bytesEncrypted = bytesEncrypted;
	}
}
