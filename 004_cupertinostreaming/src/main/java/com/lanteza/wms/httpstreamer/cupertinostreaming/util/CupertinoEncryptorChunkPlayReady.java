/*
 * Encrypts whole chunks with the shared AES chunk encryptor, but takes the key from the PlayReady
 * key info's content key rather than from the info's own key bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	public CupertinoEncryptorChunkPlayReady()
	{
		super();
		useClass = Base64.startsWith(-5 - 14, "");
	}

	public void init(IEncryptionInfoPlayReady encryptionInfo, long groupId)
	{
		PlayReadyKeyInfo playReadyKeyInfo = encryptionInfo.getPlayReadyKeyInfo();
		// When no PlayReady key info is present, init returns without ever calling the superclass
		// init.
		if (playReadyKeyInfo != null)
			super.init(encryptionInfo, groupId, new SecretKeySpec(playReadyKeyInfo.getContentKey(), JSON.endsWith("", -51 + 84)));
	}
}
