package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

/**
 * Key material of an HTTP streaming encryption that may be PlayReady: the content key, the initialization vector
 * given for it (null: the chunk's sequence number is used) and the PlayReady key.
 */
public interface IEncryptionInfoPlayReady extends IEncryptionInfo
{
	public byte[] getEncIVBytes();

	public PlayReadyKeyInfo getPlayReadyKeyInfo();
}
