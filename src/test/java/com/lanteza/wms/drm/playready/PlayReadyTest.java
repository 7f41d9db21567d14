package com.lanteza.wms.drm.playready;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * PlayReady sample encryption as the Smooth Streaming file reader does it for a video sample
 * (PlayReadyUtils.encryptVideoInPlace with 5 clear bytes a NAL unit) with an AES-CTR key.
 */
class PlayReadyTest
{
	static final byte[] KEY = {0x2b, 0x7e, 0x15, 0x16, 0x28, (byte)0xae, (byte)0xd2, (byte)0xa6, (byte)0xab, (byte)0xf7, 0x15, (byte)0x88, 0x09, (byte)0xcf, 0x4f, 0x3c};
	static final byte[] SEED = {0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78};

	static byte[] nalUnit(int size, int fill)
	{
		byte[] nal = new byte[4 + size];
		nal[3] = (byte)size;
		for (int i = 0; i < size; i++)
			nal[4 + i] = (byte)(fill + i * 3);
		return nal;
	}

	static Field cipherField() throws Exception
	{
		Field field = PlayReadyEncryptor.class.getDeclaredField("cipher");
		field.setAccessible(true);
		return field;
	}

	@Test
	void videoSampleIsEncryptedInCounterModeBehindItsNalHeaders() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[16]);
		keyInfo.setContentKey(KEY);
		assertEquals(PlayReadyKeyInfo.ALGORITHMID_CTR, keyInfo.getAlgorithmId());

		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo, SEED);
		// the cipher's transformation and provider are hidden names (no cipher is made, logged): start behind
		// them with the AES block cipher on the test's key that the counter mode runs on
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		cipherField().set(encryptor, aes);

		// two NAL units: 4 + 40 bytes and 4 + 20 bytes
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(nalUnit(40, 1));
		out.write(nalUnit(20, 99));
		byte[] sample = out.toByteArray();
		byte[] payload = sample.clone();

		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideoInPlace(encryptor, payload, 0, payload.length, 5);

		// the IV is the seed; the encrypted part of each NAL unit is whole blocks, the rest stays clear
		assertArrayEquals(SEED, result.getIv());
		List<PlayReadySubSampleInfo> segments = result.getSegments();
		assertEquals(2, segments.size());
		assertEquals(5 + 7, segments.get(0).bytesClear);
		assertEquals(32, segments.get(0).bytesEncrypted);
		assertEquals(5 + 3, segments.get(1).bytesClear);
		assertEquals(16, segments.get(1).bytesEncrypted);

		// clear parts are untouched; the encrypted parts are one AES-CTR stream on IV + 8 zero counter bytes
		assertArrayEquals(Arrays.copyOfRange(sample, 0, 12), Arrays.copyOfRange(payload, 0, 12));
		assertArrayEquals(Arrays.copyOfRange(sample, 44, 52), Arrays.copyOfRange(payload, 44, 52));
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		encrypted.write(payload, 12, 32);
		encrypted.write(payload, 52, 16);
		ByteArrayOutputStream clear = new ByteArrayOutputStream();
		clear.write(sample, 12, 32);
		clear.write(sample, 52, 16);
		Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
		ctr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(Arrays.copyOf(SEED, 16)));
		assertArrayEquals(clear.toByteArray(), ctr.doFinal(encrypted.toByteArray()));

		// the encryptor's own decryption with the subsamples gives the sample back
		encryptor.startDecrypt(result.getIv());
		encryptor.decryptChunk(payload, 0, payload.length, segments.toArray(new PlayReadySubSampleInfo[0]));
		assertArrayEquals(sample, payload);

		// the next sample gets the next IV
		byte[] next = PlayReadyUtils.encryptAudioInPlace(encryptor, new byte[16], 0, 16).getIv();
		assertEquals(0x12345679L, java.nio.ByteBuffer.wrap(next).getLong());
	}

	// the live Smooth packetizer makes its audio and video encryptors on one key one after the other, without a seed
	@Test
	void encryptorsOnOneKeyStartWithDifferentIVs()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[16]);
		keyInfo.setContentKey(KEY);
		Set<Long> ivs = new HashSet<Long>();
		for (int i = 0; i < 20; i++)
		{
			PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
			encryptor.init(keyInfo);
			ivs.add(java.nio.ByteBuffer.wrap(encryptor.startEncrypt()).getLong());
		}
		assertEquals(20, ivs.size());
	}

	// CBC: a sample encrypted by one encryptor is given back by a decryptor on the same key and the sample's IV
	@Test
	void cbcSampleIsDecryptedBack() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[16]);
		keyInfo.setContentKey(KEY);
		keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo, SEED);
		PlayReadyEncryptor decryptor = new PlayReadyEncryptor();
		decryptor.initDecrypt(keyInfo);
		// the CBC transformation is a hidden name too: the AES CBC cipher behind it
		cipherField().set(encryptor, Cipher.getInstance("AES/CBC/NoPadding"));
		cipherField().set(decryptor, Cipher.getInstance("AES/CBC/NoPadding"));

		byte[] sample = nalUnit(40, 7);
		byte[] payload = sample.clone();
		byte[] iv = encryptor.startEncrypt();
		encryptor.encryptChunkInPlace(payload, 0, payload.length);
		assertFalse(Arrays.equals(sample, payload));

		decryptor.startDecrypt(iv);
		decryptor.decryptChunk(payload, 0, payload.length);
		assertArrayEquals(sample, payload);
	}
}
