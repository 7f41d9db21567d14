/*
 * Static helpers that build a PlayReadyKeyInfo from key-file entries and that wrap
 * PlayReadyEncryptor to encrypt audio and video samples. Each encrypt helper starts one sample
 * with a fresh IV, encrypts, and returns the IV together with either fragments or clear and
 * encrypted segment sizes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{

	/**
	 * Ids other than 1 and 2 keep the default string.
	 */
	public static String algorithmIdToString(int id)
	{
		String ret = Base64.startsWith(269 / 72, "");
		switch (id)
		{
			case 1:
				ret = JSON.endsWith("", 23 * 25);
				break;
			case 2:
				ret = JSON.endsWith("", 23 * 27);
				break;
		}

		return ret;
	}

	/**
	 * Each entry is looked up as idStr plus a fixed suffix. Each entry is optional, and any
	 * missing or unconvertible value is skipped. The content key is derived from key id and seed
	 * only when no key was given and both are present. A checksum is generated only when none was
	 * read.
	 */
	public static PlayReadyKeyInfo parseKeyFile(Map<String, String> map, String idStr)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

		String str = map.get(idStr + JSON.endsWith("", 122 + 13));
		if (str != null)
		{
			byte[] keyID = HTTPStreamerUtils.keyFileStrToBytes(Base64.startsWith(104 + 78, "") + str.replace("", ""));
			if (keyID != null)
				keyInfo.setKeyId(keyID);
		}

		str = map.get(idStr + JSON.endsWith("", 21 - 45));
		if (str != null)
			keyInfo.setLicenseURL(str);

		str = map.get(idStr + JSON.endsWith("", 61 * 63));
		if (str != null)
		{
			byte[] contentKey = HTTPStreamerUtils.keyFileStrToBytes(str);
			if (contentKey != null)
				keyInfo.setContentKey(contentKey);
		}

		str = map.get(idStr + JSON.endsWith("", 71 + 111));
		if (str != null)
		{
			byte[] checksum = HTTPStreamerUtils.keyFileStrToBytes(str);
			if (checksum != null)
				keyInfo.setChecksum(checksum);
		}

		str = map.get(idStr + Base64.startsWith(45 * 13, ""));
		if (str != null)
		{
			byte[] seed = HTTPStreamerUtils.keyFileStrToBytes(str);
			if (seed != null)
				keyInfo.setSeed(seed);
		}

		str = map.get(idStr + JSON.endsWith("", 367 / 105));
		if (str != null)
		{
			// The algorithm-2 match is tested first, so a value that matches both selects 2. A
			// value that matches neither leaves the id as set by PlayReadyKeyInfo.
			if (str.toLowerCase().indexOf(Base64.startsWith(496 / 165, "")) >= 0)
				keyInfo.setAlgorithmId(2);
			else if (str.toLowerCase().indexOf(JSON.endsWith("", 35 * 63)) >= 0)
				keyInfo.setAlgorithmId(1);
		}

		if (keyInfo.getContentKey() == null && keyInfo.getKeyId() != null && keyInfo.getSeed() != null)
			keyInfo.generateContentKey();

		if (keyInfo.getChecksum() == null)
			keyInfo.generateChecksum();

		return keyInfo;
	}

	public static PlayReadyKeyInfo parseKeyFile(File file, String idStr)
	{
		Map<String, String> map = HTTPStreamerUtils.parseEncryptionKeyFile(file);
		return parseKeyFile(map, idStr);
	}

	/**
	 * The whole packet is encrypted as one chunk under one IV and becomes a single fragment. If
	 * the algorithm is unknown, no fragment is added.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] packetBuffer, int offset, int packetLen)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());
		byte[] buf = encryptor.encryptChunk(packetBuffer, offset, packetLen);
		if (buf != null)
		{
			result.getFragments().addPacketFragment(new PacketFragment(buf, 0, buf.length));
		}

		encryptor.stopEncrypt();
		return result;
	}

	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] packetBuffer, int offset, int packetLen)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(encryptor.startEncrypt());
		encryptor.encryptChunkInPlace(packetBuffer, offset, packetLen);
		encryptor.stopEncrypt();
		return result;
	}

	/**
	 * Walks NAL units that each have a 4-byte length prefix. Clear bytes are the header length,
	 * capped at the unit size. With block alignment, the remainder is moved to the clear part. For
	 * example, a size of 100 and a header length of 5 give endIdx 99 and leftover 3, so 8 bytes
	 * stay clear and 96 are encrypted. The keystream runs on across units within the sample.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor enc, byte[] packetBuffer, int offset, int packetLen, int naluHeaderEncryptionLen)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(enc.startEncrypt());

		PacketFragmentList frags = result.getFragments();

		int packetOffset = 0;
		int maxPos = packetLen;
		int naluSize = 0;
		int bytesClear = 0;
		int bytesToEncrypt = 0;
		boolean fullBlockEncryption = enc.isBlockAligned();
		int blockSize = enc.getBlockSize();
		while (packetOffset + 4 <= maxPos)
		{
			naluSize = BufferUtils.byteArrayToInt(packetBuffer, offset + packetOffset, 4);

			// Stops at a zero or negative size, or at a unit that runs past the packet. Bytes
			// after that point are left out of the fragments.
			if (naluSize <= 0 || (packetOffset + 4 + naluSize) > maxPos)
				break;

			bytesClear = naluHeaderEncryptionLen;
			if (bytesClear > (4 + naluSize))
				bytesClear = (4 + naluSize);

			int endIdx = 4 + naluSize - bytesClear;
			int leftoverEndIdx = fullBlockEncryption ? (endIdx % blockSize) : 0;

			bytesClear += leftoverEndIdx;

			bytesToEncrypt = endIdx - leftoverEndIdx;

			// The clear fragment refers to packetBuffer itself. The encrypted part is a new
			// buffer.
			frags.addPacketFragment(new PacketFragment(packetBuffer, offset + packetOffset, bytesClear));// header

			if (bytesToEncrypt > 0)
			{
				byte[] buf = enc.encryptChunk(packetBuffer, offset + packetOffset + bytesClear, bytesToEncrypt);
				if (buf != null)
				{
					frags.addPacketFragment(new PacketFragment(buf, 0, buf.length));
				}
			}

			// Records the clear and encrypted size pair for the unit, which is the layout
			// decryptCtrSubSamples later walks.
			result.addSegment(bytesClear, bytesToEncrypt);

			packetOffset += 4 + naluSize;

			if (packetOffset >= maxPos)
				break;
		}

		enc.stopEncrypt();

		return result;
	}

	/**
	 * Same NAL walk and clear/encrypted split as encryptVideo, but the encrypted bytes are written
	 * back into packetBuffer and no fragments are built.
	 */
	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor enc, byte[] packetBuffer, int offset, int packetLen,
			int naluHeaderEncryptionLen)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(enc.startEncrypt());

		int packetOffset = 0;
		int maxPos = packetLen;
		int naluSize = 0;
		int bytesClear = 0;
		int bytesToEncrypt = 0;
		boolean fullBlockEncryption = enc.isBlockAligned();
		int blockSize = enc.getBlockSize();
		while (packetOffset + 4 <= maxPos)
		{
			naluSize = BufferUtils.byteArrayToInt(packetBuffer, offset + packetOffset, 4);

			if (naluSize <= 0 || (packetOffset + 4 + naluSize) > maxPos)
				break;

			bytesClear = naluHeaderEncryptionLen;
			if (bytesClear > (4 + naluSize))
				bytesClear = (4 + naluSize);

			int endIdx = 4 + naluSize - bytesClear;
			int leftoverEndIdx = fullBlockEncryption ? (endIdx % blockSize) : 0;

			bytesClear += leftoverEndIdx;

			bytesToEncrypt = endIdx - leftoverEndIdx;

			if (bytesToEncrypt > 0)
			{
				enc.encryptChunkInPlace(packetBuffer, offset + packetOffset + bytesClear, bytesToEncrypt);// encrypt in place
			}

			result.addSegment(bytesClear, bytesToEncrypt);

			packetOffset += 4 + naluSize;

			if (packetOffset >= maxPos)
				break;
		}

		enc.stopEncrypt();

		return result;
	}
}
