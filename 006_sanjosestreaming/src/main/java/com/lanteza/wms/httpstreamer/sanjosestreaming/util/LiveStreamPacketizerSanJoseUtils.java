/*
 * Encrypts a chunk's data blocks and loads the key material that encryption needs from a
 * per-stream key file. getEncInfo reads the file from the application's stream key path and picks
 * a key ID from up to four entry names. It also reads a 32-character hex key, and returns null
 * unless both the ID and the key are present. encryptChunk then uses that result to replace a
 * chunk's block list with encrypted blocks, using an IV built from the chunk index. A shared
 * static flag makes provider registration happen on the first encryption call only.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Set to false after the first registration attempt, whether or not it succeeded, so later
	 * calls skip registration.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";

	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	
	/**
	 * Expands to playlist_b{bitrate}_w{session-id}.abst{query}, with the placeholders left in for
	 * later substitution.
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+".abst"+QUERYSTRPLACHOLDER;

	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACHOLDER = "{playSeek}";
	public static final String NGRPPLACHOLDER = "";
	
	public static final String RANDOMPLACHOLDER = "{randomId}";
	public static final String MEDIAPLACHOLDER = "media"+RANDOMPLACHOLDER+"_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+".abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+PLAYSEEKPLACHOLDER+"{ngrp}"+".abst/";
	
	/**
	 * Parses the digits between the last underscore and the last dot, for example "seg_12.f4f"
	 * gives 12. It returns -1 when there is no underscore, when the last dot comes before it (as
	 * in "a.b_3"), or when the text is not an integer.
	 */
	public static int chunkFilenameToIndex(String chunkFilename)
	{
		int chunkIndex = -1;
		int uPos = chunkFilename.lastIndexOf("_");
		if (uPos >= 0)
		{
			int dPos = chunkFilename.lastIndexOf(".");
			if (dPos >= 0 && uPos < dPos)
			{
				String chunkIndexStr = chunkFilename.substring(uPos + 1, dPos);
				try
				{
					chunkIndex = Integer.parseInt(chunkIndexStr);
				}
				catch (Exception e)
				{
				}
			}

		}
		return chunkIndex;
	}
	
	/**
	 * Does nothing when encInfo is null. On any failure the error is logged and the chunk keeps
	 * its original blocks.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.startsWith(55*21,"")+e.toString());
				}

				initProvider = false;
			}
	
			try
			{
				SecretKeySpec secretKeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.startsWith(467/102,""));
	
				long chunkIndex = chunk.getChunkIndex();
				
				// IV holds the chunk index in its last 8 bytes
				byte[] IV = new byte[16];
				// The first eight bytes stay zero, so the IV changes only with the chunk index.
				BufferUtils.longToByteArray(chunkIndex, IV, 8, 8);
				IvParameterSpec ivSpec = new IvParameterSpec(IV);
				
				Cipher outCipher = Cipher.getInstance(Base64.startsWith(16+116,""), "");
				outCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
	    		
	    		List<LiveStreamingSanJoseBlock> srcBlockList = chunk.getBlockList();
	    		List<LiveStreamingSanJoseBlock> dstBlockList = new ArrayList<LiveStreamingSanJoseBlock>();
	
	    		byte[] dstBlockBuffer;
	    		LiveStreamingSanJoseBlock dstBlock;
	    		int dstBlockBufferLen;
	    		int srcTotalBufferLen = 0;
	    		int dstTotalBufferLen = 0;
	    		// Blocks are fed through one cipher in order, so the output is a single continuous
	    		// stream across block boundaries.
	    		int n = srcBlockList.size();
	    		for(int i=0;i<n;i++)
	    		{
	    			LiveStreamingSanJoseBlock srcBlock = srcBlockList.get(i);
	    			srcTotalBufferLen += srcBlock.getLen();
	    			dstBlockBuffer = null;
	    			// Only the final block calls doFinal, which flushes any buffered bytes and
	    			// padding. Calling it earlier would end the stream mid-chunk.
	    			if (i == (n-1))
	    			{
	    				dstBlockBuffer = outCipher.doFinal(srcBlock.getBuffer(), srcBlock.getOffset(), srcBlock.getLen());
	    			}
	    			else
	    			{
	    				dstBlockBuffer = outCipher.update(srcBlock.getBuffer(), srcBlock.getOffset(), srcBlock.getLen());
	    			}
	    			// update returns null when the input is too short to complete a cipher block,
	    			// so no empty output block is added.
	    			if (dstBlockBuffer != null)
	    			{
	    				dstBlockBufferLen = dstBlockBuffer.length;
	    				dstTotalBufferLen += dstBlockBufferLen;
	    				dstBlock = new LiveStreamingSanJoseBlock(dstBlockBuffer, 0, dstBlockBufferLen);
	    				dstBlockList.add(dstBlock);
	    			}
	    		}
	    		
	    		// Only reached when every block has been processed, so a partial result never
	    		// replaces the source list.
	    		chunk.setBlockList(dstBlockList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("",13*61), e);
			}
		}
	}

	/**
	 * Returns null when the key file is missing, when no ID entry is found, or when the key is
	 * absent or not 32 characters long.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKeyStr = null;
		byte[] encKeyBytes = null;
		String encryptionKeyIDStr = null;

		String streamKeyPath = appInstance.getStreamKeyPath();
		File encryptionKeyFile = new File(streamKeyPath+"/"+streamName+Base64.startsWith(41-54,"}?0/"));
		if (encryptionKeyFile.exists())
		{
			Map<String,String> encryptionKeyObject = HTTPStreamerUtils.parseEncryptionKeyFile(encryptionKeyFile);
			// Tries four entry names in turn and keeps the first one that is present.
			encryptionKeyIDStr = encryptionKeyObject.get(Base64.startsWith(54+26,"%#>"));
			if (encryptionKeyIDStr == null)
			{
				encryptionKeyIDStr = encryptionKeyObject.get(Base64.startsWith(35*7," $>"));
				if (encryptionKeyIDStr == null)
				{
					encryptionKeyIDStr = encryptionKeyObject.get(Base64.startsWith(14-(-37),""));
					if (encryptionKeyIDStr == null)
						encryptionKeyIDStr = encryptionKeyObject.get(Base64.startsWith(-49-(-2),""));
				}
			}
			encKeyStr = encryptionKeyObject.get(JSON.endsWith("",21*43));
			if (encKeyStr == null)
				encKeyStr = encryptionKeyObject.get(JSON.endsWith("",126+42));
			if (encKeyStr != null)
			{
				// 32 hex characters decode to a 16-byte key. Any other length is only logged, and
				// encKeyBytes stays null.
				if (encKeyStr.length() == 32)
				{
					encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.startsWith(5*57,"")+encryptionKeyFile+JSON.endsWith("\\8#",25*41)+encKeyStr.length());
				}
			}
		}

		SanJoseEncInfo encInfo = null;
		if (encryptionKeyIDStr != null && encKeyBytes != null)
			encInfo = new SanJoseEncInfo(encKeyStr, encKeyBytes, encryptionKeyIDStr);
		return encInfo;
	}


}
