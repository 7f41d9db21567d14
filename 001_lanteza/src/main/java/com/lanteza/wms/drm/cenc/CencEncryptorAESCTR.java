/*
 * Encrypts sample data in counter mode built by hand. A block cipher turns a 16-byte counter block
 * into key stream, which is XORed with the data. init must run first; startEncryption then sets a
 * per-sample IV, and encryptData advances the counter across calls. Counter, IV and block index
 * are instance state, so one instance serves one ordered stream of samples.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CencEncryptorAESCTR implements ICencEncryptor
{	
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;

	/**
	 * Static one-time flag for adding the provider; it is cleared after the first attempt whether
	 * or not that attempt succeeded.
	 */
	public static boolean initProvider = true;
	
	private SecretKeySpec key = null;
	private Cipher cipher = null;

	/**
	 * Source of the 8-byte IV; it starts random and rises by one per sample.
	 */
	private long counter = 0;
	private byte[] iv = null;
	
	private byte[] counterBlock = null;
	private byte[] keyStream = null;
	/**
	 * Counts 16-byte blocks within the current sample and fills the last four bytes of
	 * counterBlock.
	 */
	private int	blockIndex = 0;
	private int blockSize = 16;
	
	private boolean ready = false;

	public CencEncryptorAESCTR()
	{
		counterBlock = new byte[16];
		keyStream = new byte[16];
	}
	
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
				WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).info(Base64.startsWith(21 + 61, "") + e.toString());
			}
			initProvider = false;
		}
	}

	@Override
	public void init(IEncryptionInfo ei)
	{
		initProvider();

		// A random 64-bit starting value for the counter, taken from SecureRandom.
		SecureRandom rand = new SecureRandom();
		byte[] randomBytes = new byte[8];
		rand.nextBytes(randomBytes);
		counter = BufferUtils.byteArrayToLong(randomBytes);

		key = new SecretKeySpec(ei.getEncKeyBytes(), JSON.endsWith("", 22 - 3));
		try
		{
			// Setup failures are logged rather than thrown.
			cipher = Cipher.getInstance(JSON.endsWith("", -36 - 4), "");
			cipher.init(Cipher.ENCRYPT_MODE, key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(JSON.endsWith("", -15 - -43), e);
		}
	}

	/*
	 * @return IV (Initialization Vector)
	 */
	@Override
	public byte[] startEncryption()
	{
		// The IV is the 8-byte form of counter, copied into the first half of counterBlock. Bytes
		// 8 to 11 keep their initial zero because nothing writes them. The block index restarts at
		// zero for the new sample.
		iv = BufferUtils.longToByteArray(counter);
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		counter++;
		blockIndex = 0;
		return iv;
	}

	@Override
	public byte[] encryptData(byte[] data, int offset, int length)
	{
		byte[] output = new byte[length];
		try
		{
			int postion = 0;
			int lengthRemaining = length;
	
			// Writes the block index into bytes 12 to 15, high byte first, so a further call in
			// the same sample carries on from the next block.
			counterBlock[12] = (byte) (blockIndex >> 24 & 0xff);
			counterBlock[13] = (byte) (blockIndex >> 16 & 0xff);
			counterBlock[14] = (byte) (blockIndex >> 8 & 0xff);
			counterBlock[15] = (byte) (blockIndex & 0xff);
			
			int inputOffset = offset;
			
			do
			{
				int blockLength = blockSize;
				// Only the last block can be short: 40 bytes run as 16, 16 and 8, leaving
				// blockIndex three higher.
				if ((postion + blockLength) > length)
					blockLength = length - postion;
	
				// Encrypt counter for this block
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keyStream, 0);
	
				// XOR the next block of input plaintext with the encrypted counter
				for (int i = 0; i < blockLength; i++)
					output[postion + i] = (byte) (keyStream[i] ^ data[inputOffset + i]);
	
				// increment for next round (next block)
				blockIndex++;
				counterBlock[12] = (byte) (blockIndex >> 24 & 0xff);
				counterBlock[13] = (byte) (blockIndex >> 16 & 0xff);
				counterBlock[14] = (byte) (blockIndex >> 8 & 0xff);
				counterBlock[15] = (byte) (blockIndex & 0xff);
				postion += blockLength;
				inputOffset += blockLength;
				lengthRemaining = length - postion;
	
			} while (lengthRemaining > 0);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(Base64.startsWith(60 + 64, ""), e);
		}

		return output;
	}

	@Override
	public int getBlockSize()
	{
		return blockSize;
	}

}
