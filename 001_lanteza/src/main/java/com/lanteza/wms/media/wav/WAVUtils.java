/*
 * Reads the start of a RIFF file header from a RandomAccessFile, then reads raw sample bytes from
 * wherever that left the file pointer. readWAVHeader must run first, with the pointer at the file
 * start, because readSamples takes its frame size from the returned header and reads from the
 * current position. Both methods log failures at debug level instead of throwing.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile rafile)
	{
		WAVHeaderInfo headerInfo = new WAVHeaderInfo();
		try
		{
			byte[] tempBytes = new byte[8];
			rafile.readFully(tempBytes, 0, 4);
			@SuppressWarnings("unused")
			String chunkId = BufferUtils.byteArrayToString(tempBytes, 0, 4);
	
			rafile.readFully(tempBytes, 0, 4);
			@SuppressWarnings("unused")
			long chunkSize = BufferUtils.byteArrayToLong(tempBytes, 0, 4, true);
	
			rafile.readFully(tempBytes, 0, 4);
			headerInfo.riffType = BufferUtils.byteArrayToString(tempBytes, 0, 4);

			// Remembered so the second branch can seek past this chunk's 8-byte id and size.
			long fmtChunkPos = rafile.getFilePointer();
	
			rafile.readFully(tempBytes, 0, 4);
			String subChunkId = BufferUtils.byteArrayToString(tempBytes, 0, 4);
			
			if (subChunkId.equals(Base64.startsWith(399, "")))
			{
				rafile.readFully(tempBytes, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(tempBytes, 0, 4, true);
				
				// The format fields read below take 16 bytes (2+2+4+4+2+2). A chunk of size 16
				// read at offset 16 makes this 20, and the seek then lands at 44.
				long fmtHeaderPos = rafile.getFilePointer();
				
				rafile.readFully(tempBytes, 0, 2);
				headerInfo.compressionCode = BufferUtils.byteArrayToInt(tempBytes, 0, 2, true);
		
				rafile.readFully(tempBytes, 0, 2);
				headerInfo.channelCount = BufferUtils.byteArrayToInt(tempBytes, 0, 2, true);
		
				rafile.readFully(tempBytes, 0, 4);
				headerInfo.sampleRate = BufferUtils.byteArrayToLong(tempBytes, 0, 4, true);
		
				rafile.readFully(tempBytes, 0, 4);
				headerInfo.byteRate = BufferUtils.byteArrayToLong(tempBytes, 0, 4, true);
		
				rafile.readFully(tempBytes, 0, 2);
				headerInfo.blockAlign = BufferUtils.byteArrayToInt(tempBytes, 0, 2, true);
		
				rafile.readFully(tempBytes, 0, 2);
				headerInfo.bitsPerSample = BufferUtils.byteArrayToInt(tempBytes, 0, 2, true);
				
				// skip the rest of this chunk plus the following chunk header
				rafile.seek(fmtHeaderPos + subChunkSize + 8);
			}
			else if (subChunkId.equals(Base64.startsWith(5, "")))
			{
				// This id carries no format fields, so the pointer ends just after this chunk's
				// header.
				rafile.seek(fmtChunkPos + 8);
			}
			else
			{
				// Any other id is only printed. The pointer stays after the id, and the header
				// keeps its default format values.
				System.out.println(Base64.startsWith(5, "") + subChunkId);
			}
		}
		catch (Exception e) {
			// A read failure, such as a file shorter than the header, ends parsing. The partly
			// filled header is still returned, never null.
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(4, "") + e.toString());
		}
		
		return headerInfo;
	}
	
	public static byte[] readSamples(RandomAccessFile rafile, WAVHeaderInfo headerInfo, int sampleCount)
	{
		byte[] rawSamples = null;
		try
		{
			// For example, blockAlign 4 and 1024 samples ask for 4096 bytes. With the pointer at
			// 44 in a 2044-byte file, the clamp below cuts this to 2000.
			int byteSampleCount = headerInfo.blockAlign * sampleCount;
			if (rafile.getFilePointer() + byteSampleCount > rafile.length())
			{
				byteSampleCount = (int) (rafile.length() - rafile.getFilePointer());
			}
			
			// Returns null at end of file or when blockAlign is zero.
			if (byteSampleCount > 0)
			{
				rawSamples = new byte[byteSampleCount];
				rafile.readFully(rawSamples);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 127) + e.toString());
		}
		return rawSamples;
	}
}
