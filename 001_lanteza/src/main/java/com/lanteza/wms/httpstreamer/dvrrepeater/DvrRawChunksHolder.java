/*
 * Groups DvrRawChunkBlock records and frames them as one binary message. The header holds a
 * version byte, an encryption flag, a short-prefixed key string and a block count. Then come
 * length-prefixed block records. The header key is passed to every block on both write and read.
 * Methods that touch the list are synchronized on the holder. deserialize appends to the existing
 * list rather than replacing it.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrRawChunksHolder
{
	/** Class used for logging */
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;

	private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();
	
	public synchronized void addChunk(DvrRawChunkBlock chunk)
	{
		blocks.add(chunk);
	}
	
	/**
	 * Returns the held list itself, so later addChunk calls show through it.
	 */
	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}
	
	public synchronized void setBlockList(List<DvrRawChunkBlock> blocks)
	{
		this.blocks = blocks;
	}
		
	public synchronized int getNumberChunks()
	{
		// blocks can be null only after setBlockList(null).
		if (blocks == null)
			return 0;
		return blocks.size();
	}
	
	// format: version(1), encryptionVersion(1), httpProviderVersionLen(2), [httpProviderVersion], nChunks(4), [blockLen(4), DvrRawChunkBlock...]

	public synchronized void serialize(DataOutputStream buffer,String encryptionKey, String sharedSecret, String key)
	{
		try
		{
			byte encryptionVersion = 0;
			if (!StringUtils.isEmpty(encryptionKey))
				encryptionVersion = 1;
			
			// With no blocks, the header still follows the full layout: writeUTF of an empty
			// string emits the same two zero bytes as writeShort(0), followed by a zero count.
			if (blocks == null || blocks.isEmpty())
			{
				buffer.writeByte(2);						// 1 byte version number
				buffer.writeByte(encryptionVersion);		// 1 byte encryption format version number			
				buffer.writeUTF("");						// 2 byte version string len and string
				buffer.writeInt(0);							// 4 byte block len
				
				WMSLoggerFactory.getLogger(logClass).warn(Base64.startsWith(7 - 4, "")+blocks);
				return;
			}
			
			int version = 2;
			
			buffer.writeByte(version);					// 1 byte version number
			buffer.writeByte(encryptionVersion);		// 1 byte encryption format version number
			
			String httpProviderVersionStr = key;
			
			if (StringUtils.isEmpty(httpProviderVersionStr))
				buffer.writeShort(0);
			else
			{
				// Written as a length and one low byte per char, which readUTF decodes the same
				// way only while the key is ASCII.
				buffer.writeShort(httpProviderVersionStr.length());
				buffer.writeBytes(httpProviderVersionStr);
			}
			
			int nChunks = blocks.size();
			buffer.writeInt(nChunks);
			
			Iterator<DvrRawChunkBlock> it = blocks.iterator();
			while(it.hasNext())
			{
				DvrRawChunkBlock block = it.next();
				byte[] rawBlockBytes = block.serialize(encryptionKey,sharedSecret,key);
				
				// An empty block still counts in nChunks but gets length 0; e.g. three blocks with
				// an empty middle write lengths L1, 0 and L3 and read back as two blocks.
				if (rawBlockBytes == null || rawBlockBytes.length <= 0)
				{
					buffer.writeInt(0);
					continue;
				}
				
				buffer.writeInt(rawBlockBytes.length);
				buffer.write(rawBlockBytes);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 29 * 51), e);
		}
	}
	
	public byte[] serialize(String encryptionKey, String sharedSecret, String key)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream buffer = new DataOutputStream(baos);
		serialize(buffer,encryptionKey,sharedSecret,key);
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] data, String encryptionKey, String sharedSecret)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream buffer = new DataInputStream(bais);
		deserialize(buffer,encryptionKey,sharedSecret);
	}
	
	public void deserialize(DataInputStream buffer, String sharedSecretKey, String sharedSecret)
	{
		try
		{
			boolean isEncryption = false;
			
			String key = null; 
			
			// Version 1 data has no encryption byte and no key string, so blocks then decode with
			// a null key.
			int version = buffer.readByte();
			if (version > 1)
			{
				int encryptionVersion = (int) buffer.readByte();
				
				byte version2 = (byte)(encryptionVersion&0x1);
				if (version2 == 1)
					isEncryption = true;
				
				key = buffer.readUTF();
				// An empty key string becomes null for the block transforms.
				if (key != null && key.length() <= 0)
					key = null;
			}
						
			int nChunks = buffer.readInt();
			
			if (nChunks <= 0)
			{
				return;
			}
			
			for(int i = 0; i < nChunks; i++)
			{
				int rawLen = buffer.readInt();
				if (rawLen <= 0)
					continue;
				
				byte[] rawBytes = readBlockBytes(buffer, rawLen);
				
				DvrRawChunkBlock block = new DvrRawChunkBlock();				
				block.deserialize(rawBytes,sharedSecretKey,sharedSecret,key);
				
				addChunk(block);
			}

		}
		catch(Exception e)
		{
			// Blocks read before a failure stay in the list.
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(8 + 125, "")+buffer+"",e);
		}
	}
	
	/**
	 * Reads in pieces of at most 8192 bytes, so memory grows with the bytes actually present; e.g.
	 * len 20000 reads 8192, 8192 and 3616. At end of stream it returns the bytes read so far.
	 */
	private static byte[] readBlockBytes(DataInputStream buffer, int len) throws IOException
	{
		byte[] tmp = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(tmp.length);
		int remaining = len;
		while (remaining > 0)
		{
			int n = buffer.read(tmp, 0, Math.min(tmp.length, remaining));
			if (n < 0)
				break;
			out.write(tmp, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
}
