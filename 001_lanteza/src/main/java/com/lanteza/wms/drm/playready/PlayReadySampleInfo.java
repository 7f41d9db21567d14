package com.lanteza.wms.drm.playready;

/**
 * The encryption of one sample of an encrypted MP4 file: algorithm, key id, IV and subsamples.
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;
}
