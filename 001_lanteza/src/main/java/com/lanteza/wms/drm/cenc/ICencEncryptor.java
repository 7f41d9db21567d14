/*
 * Set up with init from encryption info; startEncryption and encryptData return bytes, with a
 * block size given.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public interface ICencEncryptor
{
	public void init(IEncryptionInfo encryptionInfo);
	public byte[] startEncryption();
	public byte[] encryptData(byte[] data, int offset, int length);
	public int getBlockSize();
}
