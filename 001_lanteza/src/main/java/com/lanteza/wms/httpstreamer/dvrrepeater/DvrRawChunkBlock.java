/*
 * Holds one DVR chunk with its index and type and converts it to and from a compact binary record.
 * serialize writes a version byte, an encryption flag, index, type and a length-prefixed chunk
 * payload, passing the payload through LiveRepeaterKey. deserialize reads the same layout back.
 * Each direction picks between the repeater-key transform and the shared-secret transform by
 * whether the repeater key is non-empty, so both sides need matching key settings. Errors are
 * logged rather than thrown.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	/** Class used for logging */
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;
	
	/**
	 * Minus one marks an unset index or type; serialize writes nothing while either is negative or
	 * chunk is null.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk = null;
	
	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	public DvrRawChunkBlock()
	{
		
	}
	
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	// format: version(1), encryptionVersion(1), index(4), type(4), chunkLen(4), [chunkBytes]
	public void serialize(DataOutputStream buffer, String encryptionKey, String sharedSecret, String key)
	{
		try
		{
			if (index < 0 || type < 0 || chunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 376 / 83)+index+JSON.endsWith("", 59 - 28)+type+JSON.endsWith("", 82 - 2)+chunk);
				return;
			}
			
			// Always writes version 2; deserialize reads the encryption byte only for versions
			// above 1.
			int version = 2;
			buffer.writeByte(version);
			
			byte encryptionVersion = 0;		// default to non encryption
			if (!StringUtils.isEmpty(encryptionKey))
				encryptionVersion = 1;
			buffer.writeByte(encryptionVersion);
			
			buffer.writeInt(index);
			buffer.writeInt(type);
			
			byte[] chunkBytes = chunk.serialize(false);
			
			// An empty or null chunk payload is written as length 0, and deserialize then leaves
			// chunk null.
			if (chunkBytes != null && chunkBytes.length > 0)
			{
				byte[] rawRepeaterKey = toRepeaterKey(chunkBytes,encryptionKey,sharedSecret,key);
				
				buffer.writeInt(rawRepeaterKey.length);
				buffer.write(rawRepeaterKey);
			}
			else
				buffer.writeInt(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(7 + 92, ""), e);
		}
	}
	
	/**
	 * When the guard in serialize returns early, the result is an empty array.
	 */
	public byte[] serialize(String encryptionKey, String sharedSecret, String key)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream buffer = new DataOutputStream(baos);
		serialize(buffer,encryptionKey,sharedSecret,key);
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] data, String encryptionKey, String sharedSecret, String key)
	{
		deserialize(ByteBuffer.wrap(data),encryptionKey,sharedSecret,key);
	}
	
	public void deserialize(ByteBuffer buffer, String sharedSecretKey, String sharedSecret, String key)
	{
		try
		{
			boolean isEncrypted = false;
			
			int version = buffer.get();
			if (version > 1)
			{
				int encryptionVersion = buffer.get();
				// Only the low bit of the encryption byte counts as the encrypted flag.
				byte version2 = (byte)(encryptionVersion&0x1);
				if (version2 == 1)
					isEncrypted = true;
			}
				
			index = buffer.getInt();
			type = buffer.getInt();
			int rawLen = buffer.getInt();
			if (rawLen > 0)
			{
				// Checking the declared length against the remaining bytes means a too-long length
				// throws before any allocation; the catch below logs it.
				if (rawLen > buffer.remaining())
					throw new BufferUnderflowException();
				
				byte[] rawRepeaterKey = new byte[rawLen];
				buffer.get(rawRepeaterKey,0,rawLen);
				
				// A mismatch between the configured key and the record's flag is only logged;
				// decoding goes on with the configured key.
				if (!StringUtils.isEmpty(sharedSecretKey) && !isEncrypted)
				{
					WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 64 + 69));
				}
				else if (StringUtils.isEmpty(sharedSecretKey) && isEncrypted)
				{
					WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 7 * 11));
				}
				
				byte[] finalBytes = toEncryptionKey(rawRepeaterKey,sharedSecretKey,sharedSecret,key);
				
				chunk = new DvrChunk();
				chunk.deserialize(finalBytes);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -46 - -60)+buffer.capacity()+""+buffer.position()+"",e);
		}
	}
	
	/**
	 * A non-empty repeater key selects the key-only transform; otherwise sharedSecret and key are
	 * used.
	 */
	private static byte[] toEncryptionKey(byte[] bytes,String sharedSecretKey, String sharedSecret, String key)
	{
		byte[] ret = null;
		if (!StringUtils.isEmpty(sharedSecretKey))
			ret = LiveRepeaterKey.repeaterKeyToEncryptionKey(bytes,sharedSecretKey);
		else
			ret = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(bytes,sharedSecret,key);
		return ret;
	}
	
	private static byte[] toRepeaterKey(byte[] bytes,String sharedSecretKey, String sharedSecret, String key)
	{
		byte[] ret = null;
		if (!StringUtils.isEmpty(sharedSecretKey))
			ret = LiveRepeaterKey.encryptionKeyToRepeaterKey(bytes,sharedSecretKey);
		else
			ret = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(bytes,sharedSecret,key);
		return ret;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.startsWith(16 + 54, ""),index,type,chunk);
	}
}
