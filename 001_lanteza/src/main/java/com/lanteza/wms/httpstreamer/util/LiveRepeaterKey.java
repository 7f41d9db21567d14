package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects what a live repeater origin sends to its edges (keys, manifest entries, chunks) with a
 * secret both sides share. The transform is an AES-CTR key stream derived from the secret, so it
 * turns plain bytes into protected ones and protected ones back the same way. The Ex forms mix the
 * origin's repeater context into the secret; with neither a secret nor a context the bytes pass unchanged.
 */
public class LiveRepeaterKey
{
	private static final Class<LiveRepeaterKey> logClass = LiveRepeaterKey.class;

	private static final String serverGUID = UUID.randomUUID().toString();

	/**
	 * @return the id of this server process, the same for all its repeater contexts
	 */
	public static String getServerGUID()
	{
		return serverGUID;
	}

	public static byte[] encryptionKeyToRepeaterKey(byte[] data, String sharedSecret)
	{
		return transform(data, sharedSecret);
	}

	public static byte[] repeaterKeyToEncryptionKey(byte[] data, String sharedSecret)
	{
		return transform(data, sharedSecret);
	}

	public static byte[] encryptionKeyToRepeaterKeyEx(byte[] data, String sharedSecret, String repeaterContext)
	{
		return transform(data, combine(sharedSecret, repeaterContext));
	}

	public static byte[] repeaterKeyToEncryptionKeyEx(byte[] data, String sharedSecret, String repeaterContext)
	{
		return transform(data, combine(sharedSecret, repeaterContext));
	}

	private static String combine(String sharedSecret, String repeaterContext)
	{
		if (isEmpty(sharedSecret) && isEmpty(repeaterContext))
			return null;
		return (sharedSecret == null ? "" : sharedSecret) + "|" + (repeaterContext == null ? "" : repeaterContext);
	}

	private static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}

	private static byte[] transform(byte[] data, String secret)
	{
		if (data == null || isEmpty(secret))
			return data;

		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] keyHash = digest.digest(secret.getBytes("UTF-8"));
			byte[] ivHash = digest.digest(keyHash);

			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(keyHash, 16), "AES"), new IvParameterSpec(Arrays.copyOf(ivHash, 16)));
			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("transform", e);
		}
		return null;
	}
}
