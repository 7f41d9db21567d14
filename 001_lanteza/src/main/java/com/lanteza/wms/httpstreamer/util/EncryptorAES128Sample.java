package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 sample encryption (SAMPLE-AES): AES in CBC mode without padding, the chain started anew with the IV for
 * each sample. An H.264 slice NAL unit of more than 48 bytes keeps its first 32 bytes in the clear, then of every
 * 160 bytes the first 16 are encrypted while more than 16 remain; this is done on the NAL unit without its
 * emulation prevention bytes, which are put back afterwards. An audio frame (behind its ADTS header) keeps its first
 * 16 bytes and its last partial block in the clear, the full blocks between are encrypted.
 */
public class EncryptorAES128Sample
{
	protected String useClass = null;
	protected Cipher cipher = null;
	protected SecretKeySpec key = null;
	protected IvParameterSpec iv = null;

	public void init(IEncryptionInfoPlayReady encryptionInfo, long groupId, SecretKeySpec keySpec)
	{
		try
		{
			key = new SecretKeySpec(keySpec.getEncoded(), EncryptorAES128Chunk.CIPHER_ALGORITHM);
			iv = new IvParameterSpec(EncryptorAES128Chunk.getIV(encryptionInfo, groupId));
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		}
		catch (Exception e)
		{
			cipher = null;
			WMSLoggerFactory.getLogger(EncryptorAES128Sample.class).error("EncryptorAES128Sample.init[" + useClass + "]: " + e.toString());
		}
	}

	public boolean isChunkEncryptor()
	{
		return false;
	}

	public boolean isSampleEncryptor()
	{
		return true;
	}

	public byte[] encryptVideoNALUnit(byte[] buf, int offset, int length)
	{
		if (cipher == null || length <= 48)
			return null;
		byte[] nalUnit = H264Utils.unescapeRBSP(buf, offset, length);
		if (!encryptBlocks(nalUnit, 32, nalUnit.length - 17, 144))
			return null;
		return H264Utils.escapeRBSP(nalUnit, 0, nalUnit.length);
	}

	// buf holds the frame alone; flags: the size of the header that the caller writes in front of it
	public byte[] encryptAudioFrame(int codec, byte[] buf, int offset, int length, int flags)
	{
		if (cipher == null || length < 32)
			return null;
		byte[] frame = new byte[length];
		System.arraycopy(buf, offset, frame, 0, length);
		if (!encryptBlocks(frame, 16, length - 16, 0))
			return null;
		return frame;
	}

	// encrypts in place the 16 byte blocks that start from pos to lastPos, each followed by clear bytes
	private final boolean encryptBlocks(byte[] data, int pos, int lastPos, int clear)
	{
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			while (pos <= lastPos)
			{
				byte[] block = cipher.update(data, pos, 16);
				System.arraycopy(block, 0, data, pos, 16);
				pos += 16 + clear;
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128Sample.class).error("EncryptorAES128Sample.encryptBlocks[" + useClass + "]: " + e.toString());
		}
		return false;
	}

	public byte[] encryptChunk(byte[] buf, int offset, int length, boolean dispose)
	{
		return null;
	}

	public void close()
	{
		cipher = null;
	}
}
