/*
 * Encrypts chunk data through a JCE Cipher. init builds the key from encInfo and a 16-byte IV
 * whose last eight bytes carry encCounter. encryptChunk then passes data through update, or
 * through doFinal when close is true. The static flag makes only the first init in the process
 * register the BouncyCastle provider. Failures are logged rather than thrown, so a failed init
 * leaves cipher unusable and encryptChunk returns null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	public static boolean initProvider = true;
	SecretKeySpec keySpec = null;
	Cipher cipher = null;

	
	public void init(SanJoseEncInfo encInfo, int encCounter)
	{
		if(initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.startsWith(126 + 14, "").concat(e.toString()));				
			}
			// Cleared even if registration failed, so it is never tried again.
			initProvider = false;
		}
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.startsWith(439 / 82, ""));

		byte[] ivBytes = new byte[16];
		// Bytes 0 to 7 of the IV stay zero, and the counter fills bytes 8 to 15, so each
		// encCounter value gives its own IV.
		BufferUtils.longToByteArray(encCounter, ivBytes, 8, 8);
		IvParameterSpec iv = new IvParameterSpec(ivBytes);
		try
		{
			cipher = Cipher.getInstance(JSON.endsWith("", 25 * 33), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 126 - 124), e);				
		}
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	/**
	 * Needs a successful init first. When close is false the cipher may keep back a partial block
	 * and return fewer bytes than len. When close is true it pads and flushes what remains.
	 * Returns null on any exception.
	 */
	public byte[] encryptChunk(byte[] b, int off, int len, boolean close)
	{
		byte[] enc = null;
		try
		{
			if(close)
			{
				enc = cipher.doFinal(b, off, len);
			}
			else
			{
				enc = cipher.update(b, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 39 - 42), e);				
		}
		return enc;
	}

}
