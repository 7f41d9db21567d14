/*
 * Encrypts chunks for the PlayReady envelope method. init builds a custom-data string around the
 * group id and starts a PlayReady encryptor with a random 8-byte seed. encryptChunk then runs each
 * chunk through CTR encryption and places a protection envelope, built from that same custom data
 * and seed, in front of the result. The per-sample methods return null because this encryptor only
 * works on chunks. close stops the PlayReady encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;

public class CupertinoEncryptorEnvelopePlayReady implements ICupertinoEncryptor
{
	private String customData = JSON.endsWith("", 110 - 97);
	
	private byte[] envelopeSeed = new byte[8];
	
	private PlayReadyEncryptor playReadyEncryptor = null;

	private boolean envelopePending = true;
	
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	public void init(IEncryptionInfoPlayReady encryptionInfo, long groupId)
	{
		customData = Base64.startsWith(606 / 100, "") + groupId + Base64.startsWith(106 + 71, "");
		
		playReadyKeyInfo = encryptionInfo.getPlayReadyKeyInfo();
		// Without PlayReady key info no encryptor is created, so encryptChunk returns null for
		// every chunk.
		if (playReadyKeyInfo != null)
		{
			playReadyEncryptor = new PlayReadyEncryptor();
			playReadyEncryptor.init(playReadyKeyInfo);
			
			SecureRandom r = new SecureRandom();
			envelopeSeed = new byte[8];
			r.nextBytes(envelopeSeed);
			playReadyEncryptor.startEncrypt(envelopeSeed);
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

	public byte[] encryptAudioFrame(int percent, byte[] buf, int offset, int length, int flags)
	{
		return null;
	}
	
	public void close()
	{
	    if (playReadyEncryptor != null)
			playReadyEncryptor.stopEncrypt();
		// Nulling the encryptor after stopping it makes later encryptChunk calls return null and
		// makes a second close do nothing.
		playReadyEncryptor = null;
	}
	
	public byte[] encryptChunk(byte[] buf, int offset, int length, boolean dispose)
	{
		byte[] retBuf = null;
		if (playReadyEncryptor != null)
		{
			byte[] envelopeBytes = null;
			// the protection envelope is prepended to the first encrypted chunk only
			if (envelopePending)
			{
				envelopeBytes = playReadyKeyInfo.getProtectionEnvelopeBytes(customData, envelopeSeed);
				envelopePending = false;
			}
			retBuf = playReadyEncryptor.encryptChunkCTRChunk(buf, offset, length);
			if (retBuf != null && envelopeBytes != null)
			{
				// For example, a 100-byte envelope and a 188-byte encrypted chunk give a 288-byte
				// buffer with the envelope first.
				byte[] resBuf = new byte[envelopeBytes.length + retBuf.length];
				int resOfs = 0;
				System.arraycopy(envelopeBytes, 0, resBuf, resOfs, envelopeBytes.length);
				resOfs += envelopeBytes.length;
				System.arraycopy(retBuf, 0, resBuf, resOfs, retBuf.length);
				resOfs += retBuf.length;
				retBuf = resBuf;
			}
		}

		return retBuf;
	}
}
