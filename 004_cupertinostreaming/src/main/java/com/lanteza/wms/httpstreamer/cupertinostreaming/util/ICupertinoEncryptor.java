/*
 * Declares an encryptor for Cupertino transport streams that is set up from PlayReady encryption
 * info and a group id, reports whether it works on whole chunks or on samples, encrypts chunks,
 * video NAL units or audio frames, and is closed.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

public interface ICupertinoEncryptor
{
	public void init(IEncryptionInfoPlayReady encryptionInfo, long groupId);

	public boolean isChunkEncryptor();

	public boolean isSampleEncryptor();

	public byte[] encryptVideoNALUnit(byte[] buf, int offset, int length);

	public byte[] encryptAudioFrame(int codec, byte[] buf, int offset, int length, int flags);

	public byte[] encryptChunk(byte[] buf, int offset, int length, boolean dispose);

	public void close();
}
