/*
 * Adapts the shared AES chunk encryptor to the AES-128 method by handing it the encryption info's
 * raw key bytes wrapped as a secret key.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	public CupertinoEncryptorAES128()
	{
		super();
		useClass = Base64.startsWith(-17 - -48, "");
	}

	public void init(IEncryptionInfoPlayReady encryptionInfo, long groupId)
	{
		// Needs non-null, non-empty key bytes, since SecretKeySpec throws an
		// IllegalArgumentException for a null or empty key.
		super.init(encryptionInfo, groupId, new SecretKeySpec(encryptionInfo.getEncKeyBytes(), JSON.endsWith("", 288 / 65)));
	}
	
}
