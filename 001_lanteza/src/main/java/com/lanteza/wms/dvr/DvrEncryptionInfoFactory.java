/*
 * Decodes one serialized encryption record into either a CupertinoEncInfo or a PlayReadyKeyInfo.
 * The record opens with an encryption type byte and a record type byte, plus a two-byte reserved
 * field when the encryption type is 2 or more; the remaining fields are mostly
 * short-length-prefixed, read in a fixed order. A Cupertino record may embed a whole PlayReady
 * record, decoded by calling the same method on its bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> loggerClass = DvrEncryptionInfoFactory.class;

	public static IDvrEncryptionInfo deserialize(byte[] input)
	{
		return deserialize(ByteBuffer.wrap(input));
	}

	/**
	 * ByteBuffer reads are big-endian by default, so lengths and integers must be written that
	 * way.
	 */
	public static IDvrEncryptionInfo deserialize(ByteBuffer input)
	{
		try
		{
			byte encType = input.get();
			byte recordType = input.get();

			short reserved = 0;
			if(encType >= 2)
				reserved = input.getShort();

			switch (recordType)
			{
			case 1:
			{
				int valLen = 0;
				short keyLen = 0;
				
				String licsrvrUrl = null;
				// A length of zero or below leaves the field null, and strings use the platform
				// default charset.
				valLen = input.getShort();
				if(valLen > 0)
				{
					byte[] valBuf = new byte[valLen];
					input.get(valBuf, 0, valLen);
					licsrvrUrl = new String(valBuf);
				}
				
				String iv = null;
				valLen = input.getShort();
				if(valLen > 0)
				{
					byte[] valBuf = new byte[valLen];
					input.get(valBuf, 0, valLen);
					iv = new String(valBuf);
				}
				
				byte[] decKey = null;
				keyLen = input.getShort();
				if(keyLen > 0)
				{
					decKey = new byte[keyLen];
					input.get(decKey, 0, keyLen);
				}
				
				// Older encryption types stop after URL, IV and key, so the later fields are never
				// read for them.
				if(encType < 2)
				{
					CupertinoEncInfo encInfo = new CupertinoEncInfo(licsrvrUrl, decKey, iv);
					return encInfo;
				}

				// Bit 0 of the reserved field selects the PlayReady key.
				boolean usePlayReadyKey = (reserved & 0x01) == 0x01;

				short decKeyOfs = 0;
				decKeyOfs = input.getShort();

				String keyList = null;
				valLen = input.getShort();
				if(valLen > 0)
				{
					byte[] valBuf = new byte[valLen];
					input.get(valBuf, 0, valLen);
					keyList = new String(valBuf);
				}
				
				String ivList = null;
				valLen = input.getShort();
				if(valLen > 0)
				{
					byte[] valBuf = new byte[valLen];
					input.get(valBuf, 0, valLen);
					ivList = new String(valBuf);
				}
				
				byte[] encIVBytes = null;
				valLen = input.getShort();
				if(valLen > 0)
				{
					encIVBytes = new byte[valLen];
					input.get(encIVBytes, 0, valLen);
				}
				
				PlayReadyKeyInfo drmKeyInfo = null;
				keyLen = input.getShort();
				if(keyLen > 0)
				{
					byte[] drmKeyInfoBytes = new byte[keyLen];
					input.get(drmKeyInfoBytes, 0, keyLen);
					// The nested record is kept only if it decodes to a PlayReadyKeyInfo; anything
					// else is ignored.
					IDvrEncryptionInfo encInfo = DvrEncryptionInfoFactory.deserialize(drmKeyInfoBytes);
					if(encInfo != null && encInfo instanceof PlayReadyKeyInfo)
						drmKeyInfo = (PlayReadyKeyInfo)encInfo;
				}
				
				CupertinoEncInfo encInfo = new CupertinoEncInfo(decKeyOfs, licsrvrUrl, decKey, iv, keyList, ivList, usePlayReadyKey);
				if(drmKeyInfo != null)
					encInfo.setPlayReadyKeyInfo(drmKeyInfo);
				if(encIVBytes != null)
					encInfo.setEncIVBytes(encIVBytes);
				return encInfo;
			}
			case 2:
			{
				// Algorithm id and IV length are fixed four-byte ints, unlike the length-prefixed
				// fields that follow.
				int algorithmId = input.getInt();
				int ivLen = input.getInt();
				short keyLen = 0;
				
				byte[] keyIdBytes = null;
				keyLen = input.getShort();
				if(keyLen > 0)
				{
					keyIdBytes = new byte[keyLen];
					input.get(keyIdBytes, 0, keyLen);
				}

				byte[] seedBytes = null;
				keyLen = input.getShort();
				if(keyLen > 0)
				{
					seedBytes = new byte[keyLen];
					input.get(seedBytes, 0, keyLen);
				}

				byte[] contentKeyBytes = null;
				keyLen = input.getShort();
				if(keyLen > 0)
				{
					contentKeyBytes = new byte[keyLen];
					input.get(contentKeyBytes, 0, keyLen);
				}

				byte[] checksumBytes = null;
				keyLen = input.getShort();
				if(keyLen > 0)
				{
					checksumBytes = new byte[keyLen];
					input.get(checksumBytes, 0, keyLen);
				}
				
				String licenseURL = null;
				keyLen = input.getShort();
				if(keyLen > 0)
				{
					byte[] keyBytes = new byte[keyLen];
					input.get(keyBytes, 0, keyLen);
					licenseURL = new String(keyBytes);
				}
				
				PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
				keyInfo.setAlgorithmId(algorithmId);
				keyInfo.setIvLen(ivLen);
				keyInfo.setKeyId(keyIdBytes);
				keyInfo.setSeed(seedBytes);
				keyInfo.setContentKey(contentKeyBytes);
				keyInfo.setChecksum(checksumBytes);
				keyInfo.setLicenseURL(licenseURL);

				return keyInfo;
			}
			// Unknown record types return null without logging.
			default:
				return null;
			}
		}
		catch (Exception e)
		{
			// Any read past the end of the buffer, or other failure, is logged here and falls
			// through to return null.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("BqzLdh~t~{y~|ZzsyQyzntnd0{ergqmdjnrl*",782/113), e);
		}

		return null;
	}
}
