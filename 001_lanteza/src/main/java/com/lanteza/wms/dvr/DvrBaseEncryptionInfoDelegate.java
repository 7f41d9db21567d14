package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Hands out the encryption info a chunk was recorded with: the entry's encryption of the requested
 * type (1 HLS, 2 PlayReady, 3 CENC). Subclasses may supply other keys.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public DvrBaseEncryptionInfoDelegate()
	{
	}

	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry dvrManifestEntry, IHTTPStreamerApplicationContext appContext,
			IDvrStreamStore storeContext)
	{
		if (!(dvrManifestEntry instanceof DvrManifestChunkEntry))
			return null;

		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry) dvrManifestEntry).getEncryptions();
		if (encryptions == null)
			return null;

		return encryptions.getEncryption(encryptionType);
	}
}
