package com.lanteza.wms.drm.cenc;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CencEncryptionTest
{
	private static final byte[] KEY = {0x10, 0x21, 0x32, 0x43, 0x54, 0x65, 0x76, (byte)0x87, (byte)0x98, (byte)0xA9, (byte)0xBA, (byte)0xCB, (byte)0xDC, (byte)0xED, (byte)0xFE, 0x0F};

	@Test
	void sampleIsEncryptedWithAesCtr() throws Exception
	{
		CencInfo cencInfo = new CencInfo();
		cencInfo.setAlgorithm(CencInfo.ALGORITHM_AESCTR);
		cencInfo.setKID("0123456789ABCDEF0123456789ABCDEF");
		cencInfo.setEncKeyBytes(KEY);

		ICencEncryptor encryptor = CencEncryptorFactory.createEncryptor(cencInfo);
		assertTrue(encryptor instanceof CencEncryptorAESCTR);

		// the cipher's transformation and provider are hidden names: start behind them with the
		// AES block cipher on the test's key that the counter mode runs on
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		Field cipher = CencEncryptorAESCTR.class.getDeclaredField("cipher");
		cipher.setAccessible(true);
		cipher.set(encryptor, aes);

		byte[] sample = new byte[40];
		for (int i = 0; i < sample.length; i++)
			sample[i] = (byte)(i * 7);

		byte[] iv = encryptor.startEncryption();
		byte[] encrypted = encryptor.encryptData(sample, 0, sample.length);
		assertEquals(8, iv.length);
		assertFalse(Arrays.equals(sample, encrypted));

		Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
		ctr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(Arrays.copyOf(iv, 16)));
		assertArrayEquals(sample, ctr.doFinal(encrypted));

		// the next sample gets the next IV
		assertFalse(Arrays.equals(iv, encryptor.startEncryption()));
	}

	@Test
	void cencInfoKeepsItsDrmSystemsThroughSerialization()
	{
		CencInfo cencInfo = new CencInfo();
		cencInfo.setAlgorithm(CencInfo.ALGORITHM_AESCTR);
		cencInfo.setKID("0123456789ABCDEF0123456789ABCDEF");
		cencInfo.setEncKeyBytes(KEY);
		CencDRMInfoWidevine widevine = new CencDRMInfoWidevine();
		widevine.setSystemId("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
		widevine.setURL("https://license.invalid/widevine");
		cencInfo.addDRM("widevine", widevine);
		CencDRMInfoVCAS vcas = new CencDRMInfoVCAS();
		vcas.setSystemId("9a27dd82-fde2-4725-8cbc-4234aa06ec09");
		vcas.setURL("https://license.invalid/vcas");
		cencInfo.addDRM("vcas", vcas);

		CencInfo copy = CencInfo.deserialize(cencInfo.serialize());

		assertTrue(copy.isValid());
		assertEquals(cencInfo.getKID(), copy.getKID());
		assertArrayEquals(KEY, copy.getEncKeyBytes());
		assertTrue(copy.getDRMs().get("widevine") instanceof CencDRMInfoWidevine);
		assertEquals("https://license.invalid/widevine", copy.getDRMs().get("widevine").getURL());
		assertTrue(copy.getDRMs().get("vcas") instanceof CencDRMInfoVCAS);
		assertEquals("https://license.invalid/vcas", copy.getDRMs().get("vcas").getURL());
	}

	@Test
	void trackAndMediaHeaderSizesFollowTheirOwnVersions()
	{
		// the init segment is sized before it is written: a 64-bit track and media header under a 32-bit movie header
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.tkhdVersion = 1;
		media.mdhdVersion = 1;
		byte[] buffer = new byte[256];
		assertEquals(MP4FragmentWriter.getTKHDSize(media), MP4FragmentWriter.writeAtomTKHD(buffer, 0, new MP4FragmentWriterContext(), media));
		assertEquals(MP4FragmentWriter.getMDHDSize(media), MP4FragmentWriter.writeAtomMDHD(buffer, 0, new MP4FragmentWriterContext(), media));
	}
}
