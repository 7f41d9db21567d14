package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 encryption of whole chunks: AES in CBC mode with PKCS7 padding over all bytes of a chunk, block after
 * block, the last one finishing it. The IV is the one given with the key, else the chunk's sequence number
 * (groupId) as a 128 bit big-endian number.
 */
public class EncryptorAES128Chunk
{
	public static final String CIPHER_ALGORITHM = "AES";
	public static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

	protected String useClass = null;
	protected Cipher cipher = null;

	public static byte[] getIV(IEncryptionInfoPlayReady encryptionInfo, long groupId)
	{
		byte[] iv = encryptionInfo.getEncIVBytes();
		if (iv != null && iv.length == 16)
			return iv;
		iv = new byte[16];
		BufferUtils.longToByteArray(groupId, iv, 8, 8);
		return iv;
	}

	public void init(IEncryptionInfoPlayReady encryptionInfo, long groupId, SecretKeySpec keySpec)
	{
		try
		{
			cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keySpec.getEncoded(), CIPHER_ALGORITHM), new IvParameterSpec(getIV(encryptionInfo, groupId)));
		}
		catch (Exception e)
		{
			cipher = null;
			WMSLoggerFactory.getLogger(EncryptorAES128Chunk.class).error("EncryptorAES128Chunk.init[" + useClass + "]: " + e.toString());
		}
	}

	public boolean isChunkEncryptor()
	{
		return true;
	}

	public boolean isSampleEncryptor()
	{
		return false;
	}

	public byte[] encryptVideoNALUnit(byte[] buf, int offset, int length)
	{
		return null;
	}

	public byte[] encryptAudioFrame(int codec, byte[] buf, int offset, int length, int flags)
	{
		return null;
	}

	// dispose: the last block of the chunk, which gets the padding
	public byte[] encryptChunk(byte[] buf, int offset, int length, boolean dispose)
	{
		if (cipher == null)
			return null;
		try
		{
			return dispose ? cipher.doFinal(buf, offset, length) : cipher.update(buf, offset, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128Chunk.class).error("EncryptorAES128Chunk.encryptChunk[" + useClass + "]: " + e.toString());
		}
		return null;
	}

	public void close()
	{
		cipher = null;
	}
}
