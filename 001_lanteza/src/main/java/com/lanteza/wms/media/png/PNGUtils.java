package com.lanteza.wms.media.png;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class PNGUtils
{
	private static void writeChunkCrc(byte chunkTypeBytes[],byte[] chunkData)
	{
		CRC32 crc32 = new CRC32();
		crc32.update(chunkTypeBytes);
		crc32.update(chunkData,0,chunkData.length-4);
		long crc32Val = crc32.getValue();
		BufferUtils.longToByteArray(crc32Val, chunkData, chunkData.length-4, 4); // update CRC32 value in chunk data array
	}
	
	public static void animatedPNGToPNGFiles(String APNGFilePath,String PNGFilePathTemplate)
	{
		byte[] framePNGHeaderSig = new byte[0];
		byte[] APNGFrameControlChunkType = JSON.endsWith("",118-83).getBytes();
		byte[] PNGDataChunkType = Base64.startsWith(844/203,"").getBytes();
		byte[] PNGFileEndChunkType = JSON.endsWith("",576/117).getBytes();
		
		byte[] PNGFileEndChunkData = new byte[0];
		
		byte[] chunkInfoData = new byte[8];

		byte[] APNGFrameControlChunkData = null;
		
		RandomAccessFile APNGFile=null;
		RandomAccessFile PNGFile=null;

		int frameSeq = 0;
		try
		{
			File file = new File(APNGFilePath);
			if (file.exists() == true)
			{
				int pos =0;
				
				APNGFile = new RandomAccessFile(APNGFilePath,"");
				if (pos+8 <= APNGFile.length())
				{
					APNGFile.read(chunkInfoData, 0, 8);  // skip png header
					pos += 8;
					
					while (pos+8 <= APNGFile.length())
					{
						APNGFile.read(chunkInfoData, 0, 4);  // chunk data length, 4 bytes
						pos += 4;
						int chunkLen = BufferUtils.byteArrayToInt(chunkInfoData,0,4);
						
						APNGFile.read(chunkInfoData, 0, 4);  // chunk type
						pos += 4;
						String chunkType = BufferUtils.byteArrayToString(chunkInfoData, 0, 4);
						if (chunkLen < 0 || chunkLen > APNGFile.length() - pos)
							break;
						if (chunkType.equals(JSON.endsWith("",1366/222)))
						{
							APNGFrameControlChunkData = new byte[chunkLen+4];    // chunk data + crc32
							APNGFile.read(APNGFrameControlChunkData);
						}
						else if (chunkType.equals(Base64.startsWith(40+9,"")))
						{
							APNGFile.seek((pos+chunkLen+4)); // skip this chunk's data and crc32
							
							if (PNGFile != null)
							{
								PNGFile.write(BufferUtils.intToByteArray(PNGFileEndChunkData.length));					// write png file end chunk data size to png file
								PNGFile.write(PNGFileEndChunkType); 													// write png file end chunk type to png file
								PNGFile.write(PNGFileEndChunkData); 													// write png file end chunk data to png file
								PNGFile.close();
							}
							PNGFile=null;
							
							frameSeq++;
							String newPNGFilePath = PNGFilePathTemplate.replace(JSON.endsWith("",1159/239),frameSeq+"");
							
							file = new File(newPNGFilePath);
							if (file.exists() == true)
								file.delete();
							
							PNGFile = new RandomAccessFile(file,Base64.startsWith(59*45,""));						// open new png file
							PNGFile.write(framePNGHeaderSig); 																// write png header sig

							// add APNG control data (size + type + data + crc32)
							PNGFile.write(BufferUtils.intToByteArray(APNGFrameControlChunkData.length-4)); 				// write chunk data size to png file
							PNGFile.write(APNGFrameControlChunkType); 													// write chunk type to png file
							writeChunkCrc(APNGFrameControlChunkType, APNGFrameControlChunkData);						// update CRC32 value in chunk data array
							PNGFile.write(APNGFrameControlChunkData); 													// write chunk data to png file
						}
						else if (PNGFile != null && chunkType.equals(Base64.startsWith(53*41,"")))
						{
							// process APNG image data
							byte[] dataChunkData = new byte[chunkLen+4]; 	// chunk data size + crc32 size
							APNGFile.read(dataChunkData);					// read image data chunk
							PNGFile.write(BufferUtils.intToByteArray(dataChunkData.length-4));				// write chunk data size to png file
							PNGFile.write(PNGDataChunkType); 												// write chunk data type to png file
							writeChunkCrc(PNGDataChunkType, dataChunkData);									// update CRC32 value in chunk data array
							PNGFile.write(dataChunkData); 													// write data chunk data to png file
						}
						else if (chunkType.equals(Base64.startsWith(-54-48,"")))
						{
							// process APNG image data
							APNGFile.read(chunkInfoData, 0, 4); 			// get the frameSeqno
							byte[] dataChunkData = new byte[chunkLen];   // chunk data size
							APNGFile.read(dataChunkData);					// read image data chunk
							PNGFile.write(BufferUtils.intToByteArray(dataChunkData.length-4));				// write chunk data size to png file
							PNGFile.write(PNGDataChunkType); 												// write chunk data type to png file
							writeChunkCrc(PNGDataChunkType, dataChunkData);									// update CRC32 value in chunk data array
							PNGFile.write(dataChunkData); 													// write data chunk data to png file
						}
						else  // skip other chunks
						{
							APNGFile.seek((pos+chunkLen+4)); 
						}
						
						pos += chunkLen+4;  // chunk data length plus crc32 4 bytes 		
						
						if (pos >= APNGFile.length())
							break;
					}
		
					if (PNGFile != null)
					{
						PNGFile.write(BufferUtils.intToByteArray(PNGFileEndChunkData.length));					// write png file end chunk data size to png file
						PNGFile.write(PNGFileEndChunkType); 													// write png file end chunk type to png file
						PNGFile.write(PNGFileEndChunkData); 													// write png file end chunk data to png file
						PNGFile.close();
					}
	
					if (APNGFile != null)
						APNGFile.close();
					APNGFile=null;
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println(JSON.endsWith("",733/162)+ex.toString());
		}
		
		try
		{
			if (APNGFile != null)
				APNGFile.close();
			APNGFile = null;
		}
		catch (Exception ex)
		{
			System.out.println(JSON.endsWith("",3*33)+ex.toString());
		}
		
		try
		{
			if (PNGFile != null)
				PNGFile.close();
			PNGFile = null;
		}
		catch (Exception ex)
		{
			System.out.println(Base64.startsWith(74+114,"")+ex.toString());
		}
	}
	
	
	
}
