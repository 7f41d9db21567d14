/*
 * Encrypts and decrypts media samples with one content key, using either a hand-built counter mode
 * (algorithm 1) or the cipher's own chaining with an IV (algorithm 2). Call init or initDecrypt
 * first to pick the algorithm, build the key and create the cipher. Then call startEncrypt or
 * startDecrypt once per sample to fix its IV and reset the block counter, and then one or more
 * chunk calls. In counter mode the chunk calls share counterBlock, blockCounter and keystream, so
 * successive chunks of one sample continue one keystream. The class keeps per-sample state, so one
 * instance serves one stream at a time.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{

	/**
	 * Cleared after the first initProvider call, even if registration threw, so registration is
	 * never retried.
	 */
	public static boolean initProvider = true;
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Per-sample IV counter: startEncrypt turns it into the sample IV and then increments it.
	 */
	private long iv = 0;
	/**
	 * Index of the next keystream block within the current sample; written into the low bytes of
	 * counterBlock.
	 */
	private int blockCounter = 0;
	private byte[] currentIv = null;
	private int algorithmId = 1;
	private int blockSize = 16;
	/**
	 * Counter block fed to the cipher: bytes 0–7 hold the sample IV and the block counter goes in
	 * the last bytes.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keystream = new byte[16];
	/**
	 * Running byte position in the keystream, used only by encryptChunkCTRChunk so that a chunk
	 * can resume in the middle of a block.
	 */
	private int keystreamOffset = 0;

	public static void initProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(JSON.endsWith("", 124 - 10) + e.toString());
			}
			initProvider = false;
		}
	}

	/**
	 * Prepares for decryption without seeding iv, since the IV comes from each sample through
	 * startDecrypt. Algorithm 1 runs the cipher in encrypt mode because counter mode decrypts by
	 * XOR with the same forward keystream. Algorithm 2 inits the cipher per chunk instead. An
	 * unknown id or a failure is only logged and leaves cipher unchanged.
	 */
	public void initDecrypt(PlayReadyKeyInfo baseKeyInfo)
	{
		keyInfo = baseKeyInfo;
		algorithmId = keyInfo.getAlgorithmId();

		initProvider();
		byte[] skey = baseKeyInfo.getContentKey();
		keySpec = new SecretKeySpec(skey, JSON.endsWith("", 123 + 9));

		try
		{
			switch (algorithmId)
			{

				case 1:
					cipher = Cipher.getInstance(JSON.endsWith("", 23 * 21), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				case 2:
					cipher = Cipher.getInstance(Base64.startsWith(20 + 68, ""), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 93 - 56) + algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 57 * 29), e);
		}
	}

	public void init(PlayReadyKeyInfo baseKeyInfo)
	{
		init(baseKeyInfo, null);
	}

	/**
	 * A non-null fixedSeed makes the IV sequence repeatable. Otherwise the first IV is 8 bytes
	 * from SecureRandom.
	 */
	public void init(PlayReadyKeyInfo baseKeyInfo, byte[] fixedSeed)
	{
		keyInfo = baseKeyInfo;

		algorithmId = keyInfo.getAlgorithmId();

		initProvider();
		if (fixedSeed != null)
			iv = BufferUtils.byteArrayToLong(fixedSeed);
		else
		{
			SecureRandom rand = new SecureRandom();
			byte[] myIv = new byte[8];
			rand.nextBytes(myIv);
			iv = BufferUtils.byteArrayToLong(myIv);
		}

		byte[] skey = baseKeyInfo.getContentKey();
		keySpec = new SecretKeySpec(skey, Base64.startsWith(43 * 21, ""));

		try
		{
			switch (algorithmId)
			{
				case 1:
					cipher = Cipher.getInstance(Base64.startsWith(3 * 51, ""), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				case 2:
					cipher = Cipher.getInstance(JSON.endsWith("", 121 + 84), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", -30 - 29) + algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 43 + 49), e);
		}
	}

	/**
	 * A null argument is ignored and the current counter is kept.
	 */
	public void setIV(byte[] iv)
	{
		if (iv != null)
			this.iv = BufferUtils.byteArrayToLong(iv);
	}

	/**
	 * Algorithm 1 gives the 8-byte form of the counter. Algorithm 2 gives 16 bytes with the same 8
	 * bytes written twice. Any other id returns null.
	 */
	private final byte[] ivFromCounter(long iv)
	{
		byte[] ret = null;

		switch (algorithmId)
		{
			case 1:
				ret = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(iv, ret, 0, 8);
				break;
			case 2:
				ret = new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(iv, ret, 0, 8);
				BufferUtils.longToByteArray(iv, ret, 8, 8);
				break;
		}

		return ret;
	}

	/**
	 * For example, with iv at 5 this returns the IV for 5 and leaves iv at 6, so every sample gets
	 * a distinct IV. It also resets both keystream positions for the new sample.
	 */
	public byte[] startEncrypt()
	{
		this.currentIv = ivFromCounter(iv);
		System.arraycopy(currentIv, 0, counterBlock, 0, 8);
		iv++;
		blockCounter = 0;
		keystreamOffset = 0;
		return currentIv;
	}

	/**
	 * Uses the caller's IV without advancing the internal counter. Only the first 8 bytes enter
	 * counterBlock.
	 */
	public byte[] startEncrypt(byte[] iv)
	{
		currentIv = iv;
		System.arraycopy(currentIv, 0, counterBlock, 0, 8);
		blockCounter = 0;
		keystreamOffset = 0;
		return iv;
	}

	/**
	 * Resets blockCounter but not keystreamOffset.
	 */
	public void startDecrypt(byte[] iv)
	{
		currentIv = iv;
		System.arraycopy(iv, 0, counterBlock, 0, 8);
		blockCounter = 0;
	}

	public void stopEncrypt()
	{

	}

	public void stopDecrypt()
	{

	}

	/**
	 * Copies the input first, then encrypts only the whole-block prefix over the copy, so a
	 * trailing partial block stays in clear. For example, length 37 encrypts 32 bytes and leaves 5
	 * clear. The cipher is re-initialised with currentIv on every call.
	 */
	private final byte[] encryptCbc(byte[] src, int offset, int length)
	{
		byte[] data = new byte[length];
		System.arraycopy(src, offset, data, 0, data.length);
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(currentIv));
			int cbcLen = length - length % 16;
			cipher.doFinal(src, offset, cbcLen, data, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.startsWith(15 - 29, ""), e);
		}
		return data;
	}

	private final void decryptCbcInPlace(byte[] src, int offset, int length)
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(currentIv));
			int cbcLen = length - length % 16;
			cipher.doFinal(src, offset, cbcLen, src, offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", -24 - -49), e);
		}
	}

	/**
	 * Allocates a fresh output of exactly length bytes.
	 */
	public byte[] encryptChunkCTRChunk(byte[] src, int offset, int length)
	{
		return encryptChunkCTRChunk(src, offset, length, new byte[length], 0);
	}

	public byte[] encryptChunkCTRChunk(byte[] src, int offset, int length, byte[] dest, int destOffset)
	{
		try
		{
			int i = 0;
			int orgi = offset;
			int desti = destOffset;
			while (i < length)
			{

				// A new keystream block is generated only when the running offset reaches a block
				// boundary. For example, two calls of 10 bytes use bytes 0–9 of block 0, then
				// bytes 10–15, then bytes 0–3 of block 1.
				if ((keystreamOffset % blockSize) == 0)
				{
					counterBlock[12] = (byte) ((blockCounter >> 24) & (byte) 0xff);
					counterBlock[13] = (byte) ((blockCounter >> 16) & (byte) 0xff);
					counterBlock[14] = (byte) ((blockCounter >> 8) & (byte) 0xff);
					counterBlock[15] = (byte) ((blockCounter) & (byte) 0xff);
					cipher.update(counterBlock, 0, 16, keystream, 0);
					blockCounter++;
				}
				dest[desti] = (byte) (keystream[keystreamOffset % blockSize] ^ (src[orgi]));
				desti++;
				orgi++;
				i++;
				keystreamOffset++;

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.startsWith(-51 - -35, ""), e);
		}
		return dest;
	}

	/**
	 * Each call starts at the current blockCounter and consumes one block per started 16 bytes.
	 * Unused keystream in the last partial block is discarded. For example, length 20 uses
	 * counters 0 and 1 and leaves blockCounter at 2. Because of the do-while, a zero length still
	 * consumes one block.
	 */
	private final byte[] encryptCtr(byte[] src, int offset, int length)
	{
		byte[] dst = new byte[length];
		try
		{
			counterBlock[12] = (byte) ((blockCounter >> 24) & (byte) 0xff);
			counterBlock[13] = (byte) ((blockCounter >> 16) & (byte) 0xff);
			counterBlock[14] = (byte) ((blockCounter >> 8) & (byte) 0xff);
			counterBlock[15] = (byte) ((blockCounter) & (byte) 0xff);
			int i = 0;
			int orgi = offset;
			do
			{
				int end = blockSize;
				if ((i + end) > length)
					end = length - i;

				cipher.update(counterBlock, 0, 16, keystream, 0);
				for (int n = 0; n < end; n++)
					dst[i + n] = (byte) (keystream[n] ^ (src[orgi + n]));

				blockCounter++;
				counterBlock[12] = (byte) ((blockCounter >> 24) & (byte) 0xff);
				counterBlock[13] = (byte) ((blockCounter >> 16) & (byte) 0xff);
				counterBlock[14] = (byte) ((blockCounter >> 8) & (byte) 0xff);
				counterBlock[15] = (byte) ((blockCounter) & (byte) 0xff);

				i += end;
				orgi += end;
			}
			while (i < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 16 - 40), e);
		}
		return dst;
	}

	/**
	 * Same keystream steps as encryptCtr, but the result is written back over src.
	 */
	private final void encryptCtrInPlace(byte[] src, int offset, int length)
	{
		try
		{
			counterBlock[12] = (byte) ((blockCounter >> 24) & (byte) 0xff);
			counterBlock[13] = (byte) ((blockCounter >> 16) & (byte) 0xff);
			counterBlock[14] = (byte) ((blockCounter >> 8) & (byte) 0xff);
			counterBlock[15] = (byte) ((blockCounter) & (byte) 0xff);
			int i = 0;
			int orgi = offset;
			do
			{
				int end = blockSize;
				if ((i + end) > length)
					end = length - i;

				cipher.update(counterBlock, 0, 16, keystream, 0);
				for (int n = 0; n < end; n++)
					src[orgi + n] = (byte) (keystream[n] ^ (src[orgi + n]));

				blockCounter++;
				counterBlock[12] = (byte) ((blockCounter >> 24) & (byte) 0xff);
				counterBlock[13] = (byte) ((blockCounter >> 16) & (byte) 0xff);
				counterBlock[14] = (byte) ((blockCounter >> 8) & (byte) 0xff);
				counterBlock[15] = (byte) ((blockCounter) & (byte) 0xff);

				i += end;
				orgi += end;
			}
			while (i < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 302 / 57), e);
		}
	}

	/**
	 * Decrypts only the encrypted ranges of each subsample. i starts past the first clear run and
	 * jumps over each later clear run, while the keystream continues across the gap. For example,
	 * with {5 clear, 20 enc} and {3 clear, 10 enc}, block 0 covers bytes 5–20. Block 1 covers
	 * bytes 21–24, then skips 25–27 and resumes at 28. Only bytes 13–15 of the counter are written
	 * here.
	 */
	private final void decryptCtrSubSamples(byte[] src, int offset, int length, PlayReadySubSampleInfo[] subSamples)
	{
		try
		{
			counterBlock[13] = (byte) ((blockCounter >> 16) & (byte) 0xff);
			counterBlock[14] = (byte) ((blockCounter >> 8) & (byte) 0xff);
			counterBlock[15] = (byte) ((blockCounter) & (byte) 0xff);
			int end = 0;
			int n = 0;

			int subSampleIndex = 0;
			int subcnt = 0;
			int i = subSamples[subSampleIndex].bytesClear;
			do
			{
				end = blockSize;
				if ((i + end) > length)
					end = length - i;

				cipher.update(counterBlock, 0, 16, keystream, 0);
				for (n = 0; n < end; n++)
				{
					src[offset + i + n] = (byte) (keystream[n] ^ (src[offset + i + n]));
					subcnt++;

					if (subcnt >= subSamples[subSampleIndex].bytesEncrypted)
					{
						subSampleIndex++;
						// The break ends only the byte loop. The while condition then stops the
						// outer loop.
						if (subSampleIndex >= subSamples.length)
							break;
						subcnt = 0;
						i += subSamples[subSampleIndex].bytesClear;
					}

				}

				blockCounter++;
				counterBlock[13] = (byte) ((blockCounter >> 16) & (byte) 0xff);
				counterBlock[14] = (byte) ((blockCounter >> 8) & (byte) 0xff);
				counterBlock[15] = (byte) ((blockCounter) & (byte) 0xff);

				i += end;
			}
			while (subSampleIndex < subSamples.length && i < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 56 - 51), e);
		}
	}

	/**
	 * Counter-mode decryption of the whole range in place; it writes the counter into bytes 13–15.
	 */
	private final void decryptCtrInPlace(byte[] src, int offset, int length)
	{
		try
		{
			counterBlock[13] = (byte) ((blockCounter >> 16) & (byte) 0xff);
			counterBlock[14] = (byte) ((blockCounter >> 8) & (byte) 0xff);
			counterBlock[15] = (byte) ((blockCounter) & (byte) 0xff);
			int i = 0;
			int end = 0;
			int n = 0;

			do
			{
				end = blockSize;
				if ((i + end) > length)
					end = length - i;

				cipher.update(counterBlock, 0, 16, keystream, 0);
				for (n = 0; n < end; n++)
					src[offset + i + n] = (byte) (keystream[n] ^ (src[offset + i + n]));

				blockCounter++;
				counterBlock[13] = (byte) ((blockCounter >> 16) & (byte) 0xff);
				counterBlock[14] = (byte) ((blockCounter >> 8) & (byte) 0xff);
				counterBlock[15] = (byte) ((blockCounter) & (byte) 0xff);

				i += end;
			}
			while (i < length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.endsWith("", 61 * 13), e);
		}
	}

	/**
	 * Returns a new array. An unknown algorithm id returns null.
	 */
	public byte[] encryptChunk(byte[] src, int offset, int length)
	{
		switch (algorithmId)
		{
			case 1:
				return encryptCtr(src, offset, length);
			case 2:
				return encryptCbc(src, offset, length);
		}
		return null;
	}

	public void encryptChunkInPlace(byte[] src, int offset, int length)
	{
		switch (algorithmId)
		{
			case 1:
				encryptCtrInPlace(src, offset, length);
				break;
			case 2:
				// The partial tail comes back unchanged from encryptCbc, so copying the whole
				// result back is correct.
				byte[] dst = encryptCbc(src, offset, length);
				if (dst != null)
					System.arraycopy(dst, 0, src, offset, dst.length);
				break;
		}
	}

	public void decryptChunk(byte[] src, int offset, int length)
	{
		switch (algorithmId)
		{
			case 1:
				decryptCtrInPlace(src, offset, length);
				break;
			case 2:
				decryptCbcInPlace(src, offset, length);
				break;
		}
	}

	/**
	 * A null subSamples falls back to decrypting the whole range. Algorithm 2 ignores subsamples.
	 */
	public void decryptChunk(byte[] src, int offset, int length, PlayReadySubSampleInfo[] subSamples)
	{
		switch (algorithmId)
		{
			case 1:
				if (subSamples == null)
					decryptCtrInPlace(src, offset, length);
				else
					decryptCtrSubSamples(src, offset, length, subSamples);
				break;
			case 2:
				decryptCbcInPlace(src, offset, length);
				break;
		}
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	/**
	 * Always true, which makes the utilities trim encrypted ranges to whole blocks.
	 */
	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * counterBlock and keystream stay 16 bytes and the cipher always gets 16-byte blocks. This
	 * value only sets how many keystream bytes each block supplies.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}

}
