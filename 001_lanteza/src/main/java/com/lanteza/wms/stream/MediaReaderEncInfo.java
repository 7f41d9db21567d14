package com.lanteza.wms.stream;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

// how the media a reader opened is encrypted (0: not), and the PlayReady key that decrypts it
public class MediaReaderEncInfo
{
	private int encMethod = 0;
	private PlayReadyKeyInfo playReadyDecryptorKey = null;

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public PlayReadyKeyInfo getPlayReadyDecryptorKey()
	{
		return playReadyDecryptorKey;
	}

	public void setPlayReadyDecryptorKey(PlayReadyKeyInfo playReadyDecryptorKey)
	{
		this.playReadyDecryptorKey = playReadyDecryptorKey;
	}
}
